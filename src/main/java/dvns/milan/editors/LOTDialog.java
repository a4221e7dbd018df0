/*
 * Builds a modal form for a letter of termination: patient, therapist, CDC key and recipient id
 * fields, the letter text, and one checkbox per reason. showDialog resolves the owner and
 * constructs the dialog. init loads the chart, builds the controls, and calls setPanel, which
 * fills values either from an existing letter or from the chart's prior authorizations. The Print
 * button runs readScreen to validate the form and build a LetterOfTerm, then prints it with
 * PrintLOT. Only a new letter gets the PDF bytes stored and is saved. If the chart cannot be
 * loaded, init stops early and showDialog disposes the dialog without showing it.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.MilanApp;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.PAExtra;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintLOT;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

//******************************************************************************

/** Dialog for creating, viewing and printing a letter of termination. */
public class LOTDialog extends JDialog
{

  /**
   * Order matters: index i is checkbox i and bit i of the saved reasons, and the last entry is the
   * "other" reason that drives the text field. With 8 entries the checkboxes fill rows 7 to 14,
   * matching the other field's fixed row 14.
   */
  private static final String[] REASONS =
  {
    "Inconvenient location/hours",
    "Concerns about the quality of services received",
    "Does not have a good relationship with staff",
    "Unaware of other agency",
    "Provider doesn't offer all desired services",
    "Moved or new provider is closer or more convenient",
    "Declined to respond",
    "Other (fill in blank)"
  };

  /** Checkboxes of reasons */
  private JCheckBox[] _reasons;
  private JLabel _dateLabel;
  private JTextField _patientField;
  private JTextField _cdcField;
  /** Text field for situation "other". */
  private JTextField _otherField;
  private JTextField _recipientIDField;
  private LinkBox<Therapist> _therapist;

  /**
   * Zero until setPanel takes it from an existing letter or from the chart's CDC record for the
   * chosen prior authorization.
   */
  private int _cdcKey;

  private Chart _chart;
  /**
   * Today's date, replaced by the stored date when an existing letter is shown.
   */
  private LocalDate _date;
  /**
   * Null means a new letter; this decides the button label and whether printing also saves.
   */
  private LetterOfTerm _lot;
  private MilanIO _io;
  private Patient _patient;
  /**
   * Chosen in setPanel and used by readScreen for the time zone, main payor and the letter's link.
   */
  private PriorAuth _priorAuth;
  private Session _session;

  //The text strings
  private String _printedName;
  /**
   * Starts with a comma because it is shown right after "I, " and the patient's printed name.
   */
  private String _line1;
  private String _line2;
  private String _line3;
  private String _line4;
  private String _line5;
  private String _other;
  private String _sig1;
  private String _sig2;
  private String _dateSig;
  private String _otherText;
  private String _recipientID;
  private String _disclaim1;
  private String _disclaim2;
  private String _memSig;
  private String _guardSig;
  private String _therSig;
  private String _therName;

  public static void showDialog(Component parent, MilanIO site, Session session,
          Patient patient, LetterOfTerm lot)
  {
    //Determine the parent
    LOTDialog dialog;

    if (parent instanceof Dialog)
    {
      dialog = new LOTDialog((Dialog)parent, site, session, patient, lot);
    }
    else if (parent instanceof Frame || parent == null)
    {
      dialog = new LOTDialog((Frame)parent, site, session, patient, lot);
    }
    else if (parent instanceof JComponent)
    {
      showDialog(((JComponent)parent).getTopLevelAncestor(), site, session, patient, lot);
      return;
    }
    else throw new RuntimeException("Invalid parent component");

    // A null chart means loading failed in init and the components were never built.
    if (dialog._chart == null)
    {
      dialog.dispose();
      return;
    }

    MilanApp.forceFit(dialog, false);
    dialog.setVisible(true);
  }//**********************************************************************************************

  private LOTDialog(Frame parent, MilanIO site, Session session, Patient patient,
          LetterOfTerm lot)
  {
    super(parent, "Letter of Termination", true);
    init(site, session, patient, lot);
  }//**********************************************************************************************

  private LOTDialog(Dialog parent, MilanIO site, Session session, Patient patient,
          LetterOfTerm lot)
  {
    super(parent, "Letter of Termination", true);
    init(site, session, patient, lot);
  }//**********************************************************************************************

  private void init(MilanIO site, Session session, Patient patient, LetterOfTerm lot)
  {
    // Defaults set before setPanel, which may overwrite both for a new or existing letter.
    _cdcKey = 0;
    _recipientID = "";

    _io = site;
    _session = session;
    _patient = patient;
    _lot = lot;

    _date = new LocalDate();

    // For example, an existing letter whose status is not DRAFT is read-only for everyone, and a
    // session with NERF sees every letter read-only; the cancel button then reads Close.
    final boolean editable = !_session.hasPerm(Session.Perm.NERF)
            && (lot == null || lot.getStatus() == LetterOfTerm.LOTStatus.DRAFT);

    _chart = null;
    try
    {
      // If loading the chart fails, the error is shown, _chart stays null and the dialog is left
      // unbuilt and is not shown.
      _chart = _session.getChart(_io, _patient.getId());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // getOwner is used because this dialog has no content yet.
      MsgDlg.showException(getOwner(), e);
      return;
    }

    _otherField = UIUtils.createTextField(20);
    _otherText = "";
    _otherField.setEnabled(editable);

    //Create a list of therapists
    Pattern pat = Pattern.compile("(LPC|LMFT|LADC|LP|LCSW|LBP|PDOC|PSYD)");
    // A therapist is kept when today's credentials contain any listed token anywhere, since find
    // matches substrings; for example "LPC, LADC" matches.
    List<Therapist> therapists = new ArrayList<>();

    // Admins see the patient's therapists, and therapist users see their own. Anyone else gets an
    // empty list, so readScreen always reports that no therapist is selected.
    if (_session.hasPerm(Session.Perm.ADMIN))
    {
      for (Therapist t : _session.getPatientTherapists(_patient.getId()))
        if (pat.matcher(t.getCredentials(session, new LocalDate())).find()) therapists.add(t);
    }
    else if (_session.getUser().getMainRole() == User.MainRole.THERAPIST)
    {
      for (Therapist t : _session.getUserTherapists())
        if (pat.matcher(t.getCredentials(session, new LocalDate())).find()) therapists.add(t);
    }
    _therapist = new LinkBox<>(therapists, true);

    _printedName = _patient.getFirstName() + " " + _patient.getLastName();

    //Create a checkbox for each reason; the last one ("other") controls the other text field

    _reasons = new JCheckBox[REASONS.length];
    for (int i = 0; i < REASONS.length; ++i)
    {
      _reasons[i] = new JCheckBox(REASONS[i]);
      _reasons[i].setEnabled(editable);
    }

    // Checking the last reason enables the other field only when the form is editable; unchecking
    // disables it and clears its text.
    _reasons[REASONS.length - 1].addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (_reasons[REASONS.length - 1].isSelected()) _otherField.setEnabled(editable);
        else
        {
          _otherField.setEnabled(false);
          _otherField.setText("");
        }
      }
    });

    // Must run after the other field, therapist box and checkboxes exist, since it writes to them.
    // It must also run before the fields below, which show the _cdcKey and _recipientID it sets.
    setPanel(lot);

    _therapist.setEnabled(editable);

    _patientField = new JTextField(_patient.toString());
    _cdcField = new JTextField(String.valueOf(_cdcKey));
    _recipientIDField = new JTextField(_recipientID);
    _patientField.setEditable(false);
    _recipientIDField.setEditable(false);
    _cdcField.setEditable(false);

    //Letter text
    _line1 = ", have discussed my services with the clinician identified below and understand that";
    _line2 = "the billing system reflects that I have been receiving services at another agency. After discussing my service";
    _line3 = "options with the clinician, including the possibility of receiving designated services from both agencies, I have";
    _line4 = "decided that I would like to discontinue receiving services from the other agency, and begin receiving services";
    _line5 = "My reason for ending services with the other agency is as follows (check all that apply):";
    _disclaim1 = "I understand that by signing this form I will be ending all of the services previously received at the other";
    _disclaim2 = "agency (including any medication services).";

    _memSig = "Member Signature (14 and over must sign)";
    _guardSig = "Legal Guardian Signature";
    _therName = "Name of Clinician, Credentials";
    _therSig = "Clinician Signature";
    _dateSig = "Date Signed";

    _sig1 = "__________________________________________________________";
    _sig2 = "____________________";

    JPanel bodyPanel = new JPanel(new GridBagLayout());
    JPanel midPanel = new JPanel(new GridBagLayout());
    JPanel endPanel = new JPanel(new GridBagLayout());
    JPanel panel = new JPanel(new GridBagLayout());

    String cmd = (_lot == null) ? "Save and Print" : "Print";
    JButton printButton = new JButton(new AbstractAction(cmd)
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Captured before readScreen, so an existing letter is only reprinted and never saved
        // again.
        boolean exists = (_lot != null);

        // Null means readScreen already showed an error; the dialog stays open for correction.
        LetterOfTerm lot = readScreen();
        if (lot != null)
        {
          try
          {
            MsgDlg.showWarning(LOTDialog.this,
                    "Be sure to print the form from the next screen and fax it to DMH (888-972-7691) once "
                    + "it has been signed.");
            // PrintLOT returns the rendered document bytes; for a new letter they are attached and
            // the letter is saved.
            byte[] data = PrintLOT.print(LOTDialog.this, _session, _chart, lot);
            if (!exists)
            {
              lot.setPDFData(data);
              lot.save(_io);
            }
          }
          catch (Exception ex)
          {
            MsgDlg.showException(LOTDialog.this, ex);
          }
          // The dialog closes after printing even when printing or saving failed and the exception
          // was shown.
          dispose();
        }
      }
    });

    String cmd1 = (editable) ? "Cancel" : "Close";
    JButton cancelButton = new JButton(new AbstractAction(cmd1)
    {
      @Override
      public void actionPerformed(ActionEvent ev)
      {
        dispose();
      }
    });

    //Button panel
    JPanel MiddleButtons = new JPanel();
    MiddleButtons.add(printButton);
    MiddleButtons.add(cancelButton);

    bodyPanel.add(new JLabel("Patient"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    bodyPanel.add(_patientField, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    bodyPanel.add(new JLabel("Therapist"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    bodyPanel.add(_therapist, new GBC(3, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    bodyPanel.add(new JLabel("DMH CDC ID"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    bodyPanel.add(_cdcField, new GBC(1, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    bodyPanel.add(new JLabel("Recipient ID"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    bodyPanel.add(_recipientIDField, new GBC(3, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

    midPanel.add(new JLabel("BODY OF LETTER:"), new GBC(0, 0, 8, 1, 0, 0, GBC.WEST, GBC.BOTH));
    //Add to the panel
    midPanel.add(new JLabel("I, " + _printedName + _line1), new GBC(0, 1, 8, 1, 0, 0, GBC.WEST,
            GBC.BOTH));
    midPanel.add(new JLabel(_line2), new GBC(0, 2, 8, 1, 0, 0, GBC.WEST, GBC.BOTH));
    midPanel.add(new JLabel(_line3), new GBC(0, 3, 8, 1, 0, 0, GBC.WEST, GBC.BOTH));
    midPanel.add(new JLabel(_line4), new GBC(0, 4, 8, 1, 0, 0, GBC.WEST, GBC.BOTH));
    midPanel.add(new JLabel("from " + _patient.getClient().getTitle() + " as of " + "(DATE WILL PRINT HERE)"),
            new GBC(0, 5, 8, 1, 0, 0, GBC.WEST, GBC.BOTH));
    midPanel.add(new JLabel(_line5), new GBC(0, 6, 8, 1, 0, 0, GBC.WEST, GBC.BOTH));
    int x = 0;
    int y = 7;
    // Each reason takes one row, advancing y from 7, spanning three columns.
    for (int i = 0; i < REASONS.length; ++i, ++y)
    {
      midPanel.add(_reasons[i], new GBC(x, y, 3, 1, 0, 0, GBC.WEST, GBC.BOTH));
    }
    // Placed at column 4 of row 14, beside the last ("other") checkbox.
    midPanel.add(_otherField, new GBC(4, 14, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

    endPanel.add(new JLabel(_disclaim1), new GBC(0, 0, 10, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_disclaim2), new GBC(0, 1, 10, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_sig1), new GBC(0, 3, 5, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_sig2), new GBC(9, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_memSig), new GBC(0, 4, 5, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_dateSig), new GBC(9, 4, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_sig1), new GBC(0, 5, 5, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_sig2), new GBC(9, 5, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_guardSig), new GBC(0, 6, 5, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_dateSig), new GBC(9, 6, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_sig1), new GBC(0, 8, 5, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_therName), new GBC(0, 9, 5, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_sig1), new GBC(0, 10, 5, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_sig2), new GBC(9, 10, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_therSig), new GBC(0, 11, 5, 1, 0, 0, GBC.WEST, GBC.BOTH));
    endPanel.add(new JLabel(_dateSig), new GBC(9, 11, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

    endPanel.add(new JLabel("(clinician name and credentials will be filled in on printed form)"), new GBC(0, 13, 8, 1, 0, 0, GBC.WEST, GBC.NONE));

    // On a JDialog the layout goes to the content pane, which holds only the scroll pane below.
    setLayout(new GridBagLayout());

    panel.add(bodyPanel, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    panel.add(midPanel, new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    panel.add(endPanel, new GBC(0, 4, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    // Buttons sit in row 5 with horizontal weight 1 and no fill, so they stay centered as the
    // window widens.
    panel.add(MiddleButtons, new GBC(0, 5, 8, 1, 1, 0, GBC.CENTER, GBC.NONE));

    //Layout usage 0-9 columns and 0-14 rows (-rows on panel)
    add(new JScrollPane(panel), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
  }//**********************************************************************************************

  /**
   * Picks the prior authorization: the last one in the chart's list of type INITIAL, MODIFICATION
   * or EXTENSION whose effective date is strictly before today. Later matches overwrite earlier
   * ones, so list order decides, and a PA effective today is skipped.
   */
  private void setPanel(LetterOfTerm lot)
  {
    for (PriorAuth pa : _chart.getPAs())
    {
      if ((pa.getPAType() == PriorAuth.PAType.INITIAL || pa.getPAType() == PriorAuth.PAType.MODIFICATION
              || pa.getPAType() == PriorAuth.PAType.EXTENSION) && pa.getEffective() != null
              && new LocalDate().isAfter(pa.getEffective().toLocalDate()))
      {
        _priorAuth = pa;
      }
    }

    if (lot != null)
    {
      // An existing letter's own prior authorization and saved values replace everything found
      // above.
      _priorAuth = lot.getPriorAuth();
      _recipientID = lot.getRecipientID();
      _cdcKey = lot.getCDCKey();
      _otherText = lot.getOtherText();
      _otherField.setText(_otherText);
      _therapist.setSelectedItem(lot.getTherapist());
      _date = lot.getDate().toLocalDate();
      for (int i = 0; i < _reasons.length; ++i)
      {
        // Bit i of the saved reasons sets checkbox i, following REASONS order.
        _reasons[i].setSelected(lot.getReason(i));
      }
    }
    else
    {
      // With no qualifying PA, the prior authorization of the last CDC record with status
      // "Pending" is used.
      if (_priorAuth == null)
      {
        for (PAExtra pae : _chart.getPAExtras())
        {
          if (pae.getType() == PAExtra.Type.CDC && pae.getStatus().equals("Pending"))
          {
            _priorAuth = pae.getPriorAuth();
          }
        }
      }

      // For a new letter the recipient id comes from the PA's first PPS account. The CDC key comes
      // from that PA's CDC record when one exists, otherwise it stays 0.
      _recipientID = _priorAuth.getPPS().getAccount1();
      PAExtra pae1 = _chart.getPAExtraCDCFromPA(_priorAuth.getId());
      if (pae1 != null) _cdcKey = pae1.getKey();
    }
    _dateLabel = new JLabel(DateUtils.JODA_LOCALDATE.print(_date));
  }//**********************************************************************************************

  private LetterOfTerm readScreen()
  {
    // Id 0 marks a new letter; an existing letter keeps its id.
    int id = 0;
    if (_lot != null) id = _lot.getId();

    VBitSet reasons = new VBitSet(_reasons);

    CustomTimeZone ctz = null;
    // The time zone comes from the existing letter first, then from the prior authorization; with
    // neither, only a warning is shown.
    if (_lot != null) ctz = _lot.getDateTZ();
    else if (_priorAuth != null) ctz = _priorAuth.getEffectiveTZ();
    else MsgDlg.showWarning(this, "Unable to find PA; this request may fail.", "Warning!");

    LetterOfTerm lot = null;

    LocalDate now = new LocalDate();
    // The letter is dated at the start of today in that zone, including when an existing letter is
    // rebuilt for reprinting.
    DateTime dt = now.toDateTimeAtStartOfDay(ctz.getZone());
    String sdate = DateUtils.JODA_LOCALDATE.print(now);

    Therapist ther = _therapist.getSelectedItem();
    String other = _otherField.getText();
    String recID = _recipientIDField.getText();

    String comment = "Termination request created on " + sdate + " by " + _session.toString();
    // For example, 61 characters are rejected and 60 are accepted; on either error no letter is
    // built and null is returned.
    if (other.length() > 60)
    {
      MsgDlg.showError(this, "Text in \"Other\" field cannot be more than 60 characters in length.");
    }
    else if (ther == null) MsgDlg.showError(this, "No therapist selected.");
    else
    {
      // recID is read from its non-editable field, which holds the _recipientID chosen in
      // setPanel.
      lot = new LetterOfTerm(id, _cdcKey, recID, dt, ctz, _patient, _priorAuth.getMainPayor(),
              _priorAuth, other, ther, reasons, comment);
    }

    return lot;
  }//**********************************************************************************************
}
