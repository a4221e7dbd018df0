/*
 * A modal dialog that creates, shows, edits or accepts a letter of collaboration for one patient,
 * tied to a prior authorization on the patient's chart. showDialog picks a constructor from the
 * parent's type, and init loads the chart. setPanel then chooses the prior authorization and fills
 * the form, either from an existing letter or with blank values, and init sets which fields can be
 * edited, which buttons appear, and the layout. The Editing, Draft and Accept buttons go through
 * readScreen, which builds a new LetterOfCollab from the widgets and the PA fields that setPanel
 * stored; save or accept then store it through MilanIO and close the dialog on success. Order
 * matters: the chart must load before setPanel runs, and setPanel must run before the layout and
 * readScreen read its fields.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.milan.MilanApp;
import dvns.milan.data.AuthBundle;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Facility;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.PAExtra;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TherapistPayorSet;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class LOCDialog extends JDialog
{
    /**
     * Index i of this array lines up with _servicesHome[i], _servicesAway[i] and the loaded
     * letter's getServiceHome(i)/getServiceAway(i), so reordering or inserting entries changes
     * which stored flag shows under which label.
     */
    private final static String[] SERVICES = { "Individual Psychotherapy",
        "Group Psychotherapy", "Family Psychotherapy", "Individual Rehab",
        "Group Rehab", "Case Management"
    };
  
  // Fields
    private Session _session;
    /**
     * Null while a new letter is being created; save compares the letter built from the screen
     * against it, and readScreen takes the record id from it only when saving in Editing status.
     */
    private LetterOfCollab _loc;
    private LinkBox _npiHome;
    private JTextField _npiAway;
    private JTextArea _comments;
    private JTextField _amountHome;
    private JTextField _amountAway;
    private MilanIO _io;
    /**
     * Parallel to SERVICES, one check box per service for each agency; readScreen turns each array
     * into a VBitSet.
     */
    private JCheckBox[] _servicesHome;
    private JCheckBox[] _servicesAway;
    /**
     * Only read by save for a Draft save, where it is passed to the letter's validation; setPanel
     * clears it every time the dialog opens.
     */
    private JCheckBox _allowAboveLevelCap;
  
  // Set from PA
    private Patient _patient;
    private Chart _chart;
    private PriorAuth _priorAuth;
    /**
     * Total of the chosen AuthBundle in pennies; the screen and validation use _amount / 100,
     * which drops any cents.
     */
    private int _amount;
    private AuthBundle _bundle;
    /**
     * Stays 0 unless setPanel finds a CDC extra for the new letter's PA or copies the key from an
     * existing letter.
     */
    private int _cdcKey;
    private String _paNumber;
    private String _source;
    private DateTime _lastUpdate;
    private String _facname;
    private Facility _facility;
    private String _recipientID;
    /**
     * Set only when an existing letter is loaded, so it is still null when readScreen builds a
     * brand-new letter.
     */
    private CustomTimeZone _dateTZ;
    
  // Made up on first screen when LOC created
    private JTextField _name;
    private JTextField _phone;
    private JTextField _emailHome;
    private JTextField _emailAway;

/*************************************************************************/
    /** showDialog - static method, always use this rather than calling
        a private constructor directly. */
    public static void showDialog(Component parent, MilanIO io, 
                                  Session session, 
                                  Patient pat, LetterOfCollab loc) {
        LOCDialog dlg;
        // A JComponent parent is resolved to its top-level window and the method recurses once. A
        // component with no window ancestor gets null, which takes the Frame branch and makes an
        // unowned dialog. Any other kind of window is rejected with an exception.
        if(parent instanceof java.awt.Dialog) {
            dlg = new LOCDialog((java.awt.Dialog)parent, io, session, pat, loc);
        } else if(parent==null || parent instanceof java.awt.Frame) {
            dlg = new LOCDialog((java.awt.Frame)parent, io, session, pat, loc);
        } else if(parent instanceof JComponent) {
            showDialog(((JComponent)parent).getTopLevelAncestor(), io, session, 
                       pat, loc);
            return;
        } else {
            throw new RuntimeException("Invalid parent component");
        }
        // init has already reported a chart that could not be loaded, or a new letter with no
        // current prior auth; the dialog is then not shown.
        if(dlg._chart == null || (loc == null && dlg._priorAuth == null)) {
            dlg.dispose();
            return;
        }
        MilanApp.forceFit(dlg, false);
        // The dialog is modal, so this call blocks until one of the buttons or the window close
        // disposes it.
        dlg.setVisible(true);
    }
           
/*************************************************************************/
    /** Private constructor called by showDialog */
    private LOCDialog(Frame parent, MilanIO io, 
                      Session session, Patient patient, LetterOfCollab loc){
        // The third argument makes the dialog modal.
        super(parent, "Letter of Collaboration", true);

        init(io, session, patient, loc);
    }    
    
/*************************************************************************/
    /** Private constructor called by showDialog */
    private LOCDialog(Dialog parent, MilanIO io, 
                      Session session, Patient patient, LetterOfCollab loc){
        super(parent, "Letter of Collaboration", true);
        
        init(io, session, patient, loc);
    }

/*************************************************************************/
    /** Builds the dialog */
    private void init(MilanIO io, Session session, 
                      Patient patient, LetterOfCollab loc) {

        // Reset here so that a new letter without a CDC extra is saved with key 0.
        _cdcKey = 0;
        _loc = loc;
        
        _name = new JTextField(20);
        _phone = new JTextField(20);
        _emailHome = new JTextField(20);
        _emailAway = new JTextField(20);

        // find() matches a token anywhere in the credential string, so a credential that merely
        // contains one of these letters, such as "LPCC", still qualifies the therapist.
        Pattern p = Pattern.compile("(LPC|LMFT|LADC|LP|LCSW|LBP|LCPC|PDOC|PSYD)");
        List<Therapist> therList = new ArrayList<Therapist>();
        // Credentials are checked as of today, so the box lists only the patient's therapists who
        // hold a matching credential now.
        for(Therapist t : session.getPatientTherapists(patient.getId())) {
            if(p.matcher(t.getCredentials(session, new LocalDate())).find())
                therList.add(t);
        }
        _npiHome = new LinkBox<Therapist>(therList, true);

        _npiAway = new JTextField(20);
        _amountHome = new JTextField(20);
        _amountAway = new JTextField(20);
        _comments = new JTextArea(6, 30);
        _comments.setBorder(new TitledBorder("System Comments"));

        // One check box per service for each side. They are all created before setPanel runs,
        // because setPanel sets their selection.
        _servicesHome = new JCheckBox[SERVICES.length];
        _servicesAway = new JCheckBox[SERVICES.length];
        _allowAboveLevelCap = 
            new JCheckBox("Sum of proposed dollar amounts exceeds level cap");
        for(int i=0; i<SERVICES.length; i++) {
            _servicesHome[i] = new JCheckBox(SERVICES[i]);
            _servicesAway[i] = new JCheckBox(SERVICES[i]);
        }

        _session = session;
        _patient = patient;
        _io = io;
        _chart  = null;
        // A failed chart load is reported and _chart stays null; the form is not built and
        // showDialog does not show it.
        try {
            _chart = _session.getChart(_io, _patient.getId());
        } catch(Exception ex) {
            ex.printStackTrace();
            MsgDlg.showError(this, "Unable to load the patient's chart.", "Error");
            return;
        }
        
        // setPanel needs _chart and fills the PA fields (_bundle, _amount, _facname, _recipientID
        // and so on) that the layout below prints.
        setPanel(_loc);
        // An existing letter brings its own prior auth, so only a new letter can end up here
        // without one.
        if(_loc == null && _priorAuth == null) {
            MsgDlg.showError(this, "This chart has no current prior authorization; " +
                             "a letter of collaboration cannot be created.", "Error");
            return;
        }

        // Users with the NERF permission never get an editable form. For an existing letter, any
        // status other than EDITING makes the form read-only, except a DRAFT that this agency
        // created. For example, an internal DRAFT stays editable, while an INCOMING letter is
        // read-only.
        boolean editable = !_session.hasPerm(Session.Perm.NERF);
        if(_loc != null) {
            if(_loc.getStatus() != LetterOfCollab.LOCStatus.EDITING) {
                if(!(_loc.getStatus() == LetterOfCollab.LOCStatus.DRAFT 
                              && _loc.isInternal())) {
                    editable = false;
                }
            }
        }
        _name.setEditable(editable);
        _phone.setEditable(editable);
        _emailHome.setEditable(editable);
        _emailAway.setEditable(editable);
        _npiHome.setEnabled(editable);
        _npiAway.setEditable(editable);
        _amountHome.setEditable(editable);
        _amountAway.setEditable(editable);
        for(int i=0; i<SERVICES.length; i++) {
            _servicesHome[i].setEnabled(editable);
            _servicesAway[i].setEnabled(editable);
        }
        // System comments are never typed by the user: setPanel fills them from the letter, and
        // readScreen replaces them with a creation note when it builds a new letter.
        _comments.setEditable(false);

        // Saves with editing = true, which keeps the existing letter's id and skips validation and
        // the draft-plan check in save.
        Action acSubmitEdit = new AbstractAction("Editing") {
                public void actionPerformed(ActionEvent evt) {
                    save(true); // true -> editing
                }
            };
        JButton btnSubmitEdit = new JButton(acSubmitEdit);

        // Saves with editing = false: the letter gets DRAFT status and id 0, and must pass the
        // draft-plan check and validation first.
        Action acSubmitDraft = new AbstractAction("Draft") {
                public void actionPerformed(ActionEvent evt) {
                    save(false); // false -> draft
                }
            };
        JButton btnSubmitDraft = new JButton(acSubmitDraft);

        Action acAccept = new AbstractAction("Accept") {
                public void actionPerformed(ActionEvent evt) {
                    accept();
                }
            };
        JButton btnAccept = new JButton(acAccept);

        // The same action only disposes the dialog; only its label changes, to "Close" on a
        // read-only form.
        final String cancelLabel = editable ? "Cancel" : "Close";
        Action acCancel = new AbstractAction(cancelLabel) {
                public void actionPerformed(ActionEvent evt) {
                    dispose();
                }
            };
        JButton btnCancel = new JButton(acCancel);

        JPanel botPanel = new JPanel();
        // Both save buttons are hidden on a read-only form, so save can only run while the fields
        // are editable.
        if(editable) {
            botPanel.add(btnSubmitEdit);
            botPanel.add(btnSubmitDraft);
        }
        // Accept does not depend on editability: it appears only for an INCOMING letter that
        // reports itself acceptable.
        if(_loc != null && _loc.getStatus() == LetterOfCollab.LOCStatus.INCOMING 
                        && _loc.isAcceptable()) {
            botPanel.add(btnAccept);
        }
        botPanel.add(btnCancel);

        // Going by the grid positions below, panCenter (contact) and panRight (patient info) are
        // stacked in columns 0 to 2, and panLeft (services and comments) spans columns 3 to 8 to
        // their right.
        JPanel outerPanel = new JPanel(new GridBagLayout());

        JPanel panLeft = new JPanel(new GridBagLayout());
        JPanel panCenter = new JPanel(new GridBagLayout());
        JPanel panRight = new JPanel(new GridBagLayout());
        
        JLabel label = new JLabel("Please enter your contact information:");
        JLabel labEmail = new JLabel("Other agency email (optional):");
        panCenter.setBorder(new TitledBorder("Contact Information"));
        panCenter.add(label, new GBC(0, 0, 3, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panCenter.add(new JLabel("Name"), new GBC(0, 1, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panCenter.add(_name,              new GBC(0, 2, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panCenter.add(new JLabel("Phone"), new GBC(0, 3, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panCenter.add(_phone,              new GBC(0, 4, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panCenter.add(new JLabel("Email"), new GBC(0, 5, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panCenter.add(_emailHome,          new GBC(0, 6, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panCenter.add(labEmail, new GBC(0, 7, 3, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panCenter.add(_emailAway, new GBC(0, 8, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 

        // Integer division drops cents: a bundle total of 123456 pennies is shown as "1234".
        String amount = Integer.toString(_amount / 100); // dollars
        String sLastUpdate = DateUtils.formatJodaDateTimeNoTime(_lastUpdate);
        panRight.setBorder(new TitledBorder("Verify patient information"));
        panRight.add(new JLabel("Recipient ID:"), 
                              new GBC(0, 0, 1, 1,  1,0,  GBC.WEST, GBC.BOTH)); 
        panRight.add(new JLabel(_recipientID), 
                              new GBC(2, 0, 1, 1,  0,0,  GBC.EAST, GBC.BOTH)); 
        panRight.add(new JLabel("Location:"), 
                              new GBC(0, 1, 1, 1,  1,0,  GBC.WEST, GBC.BOTH)); 
        panRight.add(new JLabel(_facname), 
                              new GBC(2, 1, 1, 1,  0,0,  GBC.EAST, GBC.BOTH)); 
        panRight.add(new JLabel("PA Group:"), 
                              new GBC(0, 2, 1, 1,  1,0,  GBC.WEST, GBC.BOTH)); 
        panRight.add(new JLabel(_bundle.getTitle()), 
                              new GBC(2, 2, 1, 1,  0,0,  GBC.EAST, GBC.BOTH)); 
        panRight.add(new JLabel("PA Amount (dollars):"), 
                              new GBC(0, 3, 1, 1,  1,0,  GBC.WEST, GBC.BOTH)); 
        panRight.add(new JLabel(amount), 
                              new GBC(2, 3, 1, 1,  0,0,  GBC.EAST, GBC.BOTH)); 
        panRight.add(new JLabel("Last Update:"), 
                              new GBC(0, 4, 1, 1,  1,0,  GBC.WEST, GBC.BOTH)); 
        panRight.add(new JLabel(sLastUpdate), 
                              new GBC(2, 4, 1, 1,  0,0,  GBC.EAST, GBC.BOTH)); 
        panRight.add(new JLabel("PA Number:"), 
                              new GBC(0, 5, 1, 1,  1,0,  GBC.EAST, GBC.BOTH)); 
        panRight.add(new JLabel(_paNumber), 
                              new GBC(2, 5, 1, 1,  0,0,  GBC.EAST, GBC.BOTH)); 
        panRight.add(new JLabel("Source:"), 
                              new GBC(0, 6, 1, 1,  0,0,  GBC.EAST, GBC.BOTH)); 
        panRight.add(new JLabel(_source), 
                              new GBC(2, 6, 1, 1,  0,0,  GBC.EAST, GBC.BOTH)); 
        // This check box sits in row 8 of the verify panel, and row 7 stays empty.
        panRight.add(_allowAboveLevelCap, 
                              new GBC(0, 8, 2, 1,  0,0,  GBC.EAST, GBC.BOTH)); 

        JPanel panServicesHome = new JPanel(new GridBagLayout());
        JPanel panServicesAway = new JPanel(new GridBagLayout());
        panServicesHome.setBorder(new TitledBorder("Our Agency"));
        panServicesAway.setBorder(new TitledBorder("Other Agency"));
        panLeft.setBorder(new TitledBorder("Collaboration Proposal: " + 
                                           "check services to be provided"));
        panServicesHome.add(new JLabel("Dollars"), 
                              new GBC(0, 0, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panServicesHome.add(_amountHome, 
                              new GBC(1, 0, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panServicesHome.add(new JLabel("Therapist"), 
                              new GBC(0, 1, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panServicesHome.add(_npiHome, 
                              new GBC(1, 1, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        // Service check boxes start at row 3, below the Dollars and Therapist rows.
        for(int i=0; i<SERVICES.length; i++)
            panServicesHome.add(_servicesHome[i], 
                               new GBC(0, 3+i, 3, 1,  0,0,  GBC.WEST, GBC.BOTH)); 

        panServicesAway.add(new JLabel("Dollars"), 
                               new GBC(0, 0, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panServicesAway.add(_amountAway, 
                               new GBC(1, 0, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panServicesAway.add(new JLabel("NPI (optional)"), 
                               new GBC(0, 1, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        panServicesAway.add(_npiAway, 
                               new GBC(1, 1, 1, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        for(int i=0; i<SERVICES.length; i++)
            panServicesAway.add(_servicesAway[i], 
                               new GBC(0, 3+i, 3, 1,  0,0,  GBC.WEST, GBC.BOTH)); 
        
        // Our Agency occupies columns 0 and 1 and Other Agency starts at column 6; both span rows
        // 0 to 3, so the comments at row 5 sit below them.
        panLeft.add(panServicesHome, 
                               new GBC(0, 0, 2, 4,  0,0,  GBC.WEST, GBC.BOTH)); 
        panLeft.add(panServicesAway, 
                               new GBC(6, 0, 2, 4,  0,0,  GBC.WEST, GBC.BOTH)); 

        panLeft.add(_comments, new GBC(0, 5, 8, 4,  0,0,  GBC.WEST, GBC.BOTH)); 

        outerPanel.add(panCenter, new GBC(0, 0, 3, 3,  0,0,  GBC.WEST, GBC.BOTH)); 
        outerPanel.add(panRight, new GBC(0, 3, 3, 3,  0,0,  GBC.WEST, GBC.BOTH)); 
        outerPanel.add(panLeft, new GBC(3, 0, 6, 6,  0,0,  GBC.WEST, GBC.BOTH)); 
        
        setLayout(new GridBagLayout());
        Container contentPane = getContentPane();
        // The scroll pane gets all extra width and height (weights 1,1), while the button row
        // keeps its preferred size and is centered.
        contentPane.add(new JScrollPane(outerPanel),  
                                new GBC(0, 0, 1, 1,  1,1,  GBC.WEST, GBC.BOTH)); 
        contentPane.add(botPanel, new GBC(0, 4, 12, 1,  1,0,  
                                          GBC.CENTER, GBC.NONE)); 
    }

/*************************************************************************/
    private void save(boolean editing) {
        // A Draft save is refused while any PAExtra on the chart has status "draft" in any letter
        // case. The message names the first such extra's type, and the user can still save in
        // Editing status.
        if(!editing) {
            for(PAExtra xp : _chart.getPAExtras()) {
                if(xp.getStatus().equalsIgnoreCase("draft")) {
                    String type = xp.getType().toString();
                    String msg = 
                        "There is already a Draft treatment plan transaction " +
                        "(type " + type + ")\n" + 
                        "on this chart.  This LOC can only be saved " +
                        "in Editing status.";
                    MsgDlg.showError(this, msg, "Error");
                    return;
                }
            }
        }
        
        LetterOfCollab newLOC = null;
        try {
            // A null result means readScreen already showed its own message (no therapist, or a
            // non-numeric amount).
            newLOC = readScreen(editing);
            if(newLOC == null) return;
        } catch(Exception ex) {
            ex.printStackTrace();
            // Some exceptions carry no message, so the exception's text is shown instead of
            // "null".
            MsgDlg.showError(this, ex.getMessage() != null ? ex.getMessage() : ex.toString(), 
                             "Error!");
            return;
        }
        // If the new letter equals the loaded one, nothing is saved and the dialog stays open.
        if(!newLOC.equals(_loc)) {
            String sMsg = null;
            boolean allowAboveLevelCap = _allowAboveLevelCap.isSelected();
            if(!editing) {
                // Validation runs only for drafts, with the PA amount in whole dollars and the
                // level-cap override; a null result means it passed, and any other result is shown
                // as the error text.
                sMsg = (String)newLOC.validate(_amount/100, allowAboveLevelCap);
            }
            if(sMsg == null) {
                try {
                    // The second argument is false here and true in accept, which is the only
                    // thing that separates a save from an accept in this call.
                    newLOC.save(editing, false, _io);
                    // Dispose only after a successful save; on failure an error is shown
                    // and the dialog stays open with the user's input.
                    dispose();
                } catch(Exception ex) {
                    ex.printStackTrace();
                    MsgDlg.showError(this, "Unable to save the letter of collaboration:\n" +
                                     ex.getMessage(), "Error");
                }
            } else {
                MsgDlg.showError(this, sMsg, "Validation failed");
            }
        }
    }

/*************************************************************************/
    private void accept() {
        // Reading with editing = false gives the letter DRAFT status and id 0, so readScreen also
        // replaces its comments with a creation note.
        LetterOfCollab newLOC = null;
        try {
            newLOC = readScreen(false);
            if(newLOC == null) return;
        } catch(Exception ex) {
            // Exceptions from readScreen, such as the amount warning for an out-of-range number,
            // are only printed here, and the dialog stays open.
            ex.printStackTrace();
            return;
        }

        try {
            newLOC.save(false, true, _io); // accept
            // Like save, the dialog closes only after the call returns without an exception.
            dispose();
        } catch(Exception ex) {
            ex.printStackTrace();
            MsgDlg.showError(this, "Unable to accept the letter of collaboration:\n" +
                             ex.getMessage(), "Error");
        }
    }

/*************************************************************************/
    private void setPanel(LetterOfCollab loc) {
        //See if there is a valid PA.
        for(PriorAuth pa : _chart.getPAs()) {
            // A PA with no expiry date never counts as expired, and one that expires today is
            // still valid, because isAfter is strict.
            boolean expired = false;
            if(pa.getExpires() != null) {
                expired = new LocalDate().isAfter(pa.getExpires());
            }
            
            if(!expired) {
                // Only INITIAL, MODIFICATION and EXTENSION authorizations can become the current
                // PA.
                if(pa.getPAType() == PriorAuth.PAType.INITIAL ||
                   pa.getPAType() == PriorAuth.PAType.MODIFICATION ||
                   pa.getPAType() == PriorAuth.PAType.EXTENSION) {
                    
                    DateTime effective = pa.getEffective();

                    // The PA is taken when it has an effective date and today is either after that
                    // date or before the date 16 days after it.
                    if(effective != null && 
                       (new LocalDate().isAfter(effective.toLocalDate()) ||
                        new LocalDate().isBefore(effective.toLocalDate().plusDays(16)))) {
                        
                        // Later matches overwrite earlier ones, so the last qualifying PA in the
                        // chart's list is kept.
                        _priorAuth = pa;
                    }
                }
            }
        }
  
        PAExtra paxCDC = null;

        // For an existing letter, everything shown comes from the letter itself, and its own prior
        // auth replaces the one chosen from the chart above.
        if(loc != null) {
            for(int i=0; i<SERVICES.length; i++) {
                _servicesHome[i].setSelected(loc.getServiceHome(i));
                _servicesAway[i].setSelected(loc.getServiceAway(i));
            }
            // The level-cap override is never stored with a letter, so it always starts cleared.
            _allowAboveLevelCap.setSelected(false);

            _priorAuth = loc.getPriorAuth();
            _comments.setText(loc.getComments());

            // Therapists and payor sets are looked up as of the letter's date, not today, so the
            // NPI match reflects what was valid when the letter was written.
            LocalDate letterDate = loc.getDate().toLocalDate();
            String snpih = loc.getNPIHome();
            List<Therapist> allTherapists = 
                _session.getPatientTherapists(_patient.getId(), letterDate);
            Therapist selectTher = null;
            for(Therapist ther : allTherapists) {
                Payor payor = _priorAuth.getMainPayor();
                // Each therapist's payor-set Account1 under the PA's main payor is compared with
                // the NPI stored in the letter, and the first exact match is selected. With no
                // match, the box selection is left unchanged.
                String npi = _session.getTherapistPayorSet(ther, payor, letterDate, 
                                                           0).getAccount1();
                if(npi.equals(snpih)) {
                    selectTher = ther;
                    break;
                }
            }
            if(selectTher != null) _npiHome.setSelectedItem(selectTher);
            _npiAway.setText(loc.getNPIAway());
            // Amounts are stored and shown in whole dollars, unlike _amount, which is in pennies.
            _amountHome.setText(Integer.toString(loc.getAmountHome()));
            _amountAway.setText(Integer.toString(loc.getAmountAway()));

            _name.setText(loc.getName());
            _phone.setText(loc.getPhone());
            _emailHome.setText(loc.getEmailHome());
            _emailAway.setText(loc.getEmailAway());

            // For an existing letter, "Last Update" shows the letter's own date.
            _lastUpdate = loc.getDate();
            _source = loc.isInternal() ? "This Agency" : "Outside Agency";

            _cdcKey = loc.getCDCKey();
            _facname = loc.getLocation();
            _priorAuth = loc.getPriorAuth();
            _dateTZ = loc.getDateTZ();
            _paNumber = loc.getPANumber();
            _bundle = loc.getBundle();
            // The PA amount comes from the letter's bundle, not from the chart's current
            // authorizations.
            _amount = _bundle.getTotal();
            _recipientID = loc.getRecipientID();
        } else {
            if(_priorAuth != null) {
                // For a new letter the location is the facility payor set's Account4 as of today,
                // for the PA's facility and main payor.
                _facname = 
                    _session.getFacilityPayorSet(_priorAuth.getFacility(), 
                                                 _priorAuth.getMainPayor(), 
                                                 new DateTime().toLocalDate())
                            .getAccount4();
                paxCDC = 
                    _chart.getPAExtraCDCFromPA(_priorAuth.getId());
                _recipientID = _priorAuth.getPPS().getAccount1();

                // Each authorization overwrites _paNumber, so the last one's number is kept. The
                // bundle and amount come from the last authorization that has a bundle. For
                // example, with auths A (bundle X) then B (no bundle), the PA number is B's and
                // the bundle is X.
                for(Authorization a : _priorAuth.getAuths()) {
                    _paNumber = a.getPANumber();
                    if(a.getAuthBundle() != null) {
                        _bundle = a.getAuthBundle();
                        if(_bundle != null) {
                            _amount = _bundle.getTotal(); // pennies
                        }
                    }
                }
            }

            // Without a CDC extra for this PA, _cdcKey keeps the 0 set in init.
            if(paxCDC != null) _cdcKey = paxCDC.getKey();

            // A new letter starts with every service unchecked, no therapist selected and all text
            // fields empty, so readScreen makes the user pick a therapist before saving.
            for(int i=0; i<SERVICES.length; i++) {
                _servicesHome[i].setSelected(false);
                _servicesAway[i].setSelected(false);
            }
            _allowAboveLevelCap.setSelected(false);

            _npiHome.setSelectedIndex(-1);
            _npiAway.setText("");
            _amountHome.setText("");
            _amountAway.setText("");

            _name.setText("");
            _phone.setText("");
            _emailHome.setText("");
            _emailAway.setText("");

            // A new letter requires a valid prior auth on the chart; init reports its absence.
            if(_priorAuth != null)
                _lastUpdate = new DateTime(_priorAuth.getFacility().getTimeZone().getZone());
        }
    }
    
/*************************************************************************/
    private int getNewSequence() {
        // The next sequence is one above the highest on the chart: sequences 1, 3 and 2 give 4,
        // and a null or empty list gives 1.
        int max = 0;
        if(_chart.getLOCs() != null) {
            for(LetterOfCollab loc : _chart.getLOCs()) {
                if(loc.getSequence() > max) max = loc.getSequence();
            }
        }
        return (max + 1);
    }

/*************************************************************************/
/* This only happens when the user clicks a button.
 */
    private LetterOfCollab readScreen(boolean editing) throws Exception {
        
        // The bit sets are taken from the check boxes in SERVICES order.
        VBitSet homeServices = new VBitSet(_servicesHome);
        VBitSet awayServices = new VBitSet(_servicesAway);
        LetterOfCollab.LOCStatus status = 
            editing ? LetterOfCollab.LOCStatus.EDITING : 
                      LetterOfCollab.LOCStatus.DRAFT;
        // The user must choose a therapist; without one the error is shown and null is returned.
        Therapist therapist = (Therapist)_npiHome.getSelectedItem();
        if(therapist == null) {
            MsgDlg.showError(this, "Please select a therapist.");
            return null;
        }

        TherapistPayorSet tps = null;
        if(therapist != null) {
            // The home NPI is the chosen therapist's payor-set Account1 under the PA's main payor
            // as of today. It is compared against the stored NPI in setPanel, which uses the
            // letter's date.
            tps = _session.getTherapistPayorSet(therapist, 
                                                _priorAuth.getMainPayor(), 
                                                new LocalDate(), 0);
        }
        String npih = (tps != null) ? tps.getAccount1() : "";
        String npia = _npiAway.getText();
        // Only an Editing save of an existing letter keeps its id; a Draft save, an accept, or any
        // new letter gets id 0.
        int id = (_loc == null || !editing) ? 0 : _loc.getId();
        // A fresh sequence is taken on every build, including edits of an existing letter.
        int sequence = getNewSequence();
        int amountHome = 0;
        int amountAway = 0;
        String sAmountWarning = 
            "Invalid amount (must be numeric; use whole dollars, with no decimal point).";
        // An empty field counts as 0 dollars. "12.50" or "-5" fails isNumeric, so the warning is
        // shown and null is returned. "99999999999" passes the digit check but overflows parseInt,
        // and the caught exception is rethrown with the same warning as its message, which save
        // then shows.
        try {
            String scurrent = _amountHome.getText();
            if(scurrent.length() > 0) {
                if(!isNumeric(scurrent)) {
                    MsgDlg.showError(this, sAmountWarning, "Error!");
                    return null;
                }
                amountHome = Integer.parseInt(scurrent); // dollars
            } 
        } catch(Exception ex) {
            throw new Exception(sAmountWarning);
        }
        try {
            String scurrent = _amountAway.getText();
            if(scurrent.length() > 0) {
                if(!isNumeric(scurrent)) {
                    MsgDlg.showError(this, sAmountWarning, "Error!");
                    return null;
                }
                amountAway = Integer.parseInt(scurrent); // dollars
            } 
        } catch(Exception ex) {
            throw new Exception(sAmountWarning);
        }
        String emailHome = _emailHome.getText();
        String emailAway = _emailAway.getText();
        String contactName = _name.getText();
        String contactPhone = _phone.getText();
        // The letter is dated today (taken from the JVM's default zone by new LocalDate()) at the
        // start of that day in the PA facility's time zone.
        CustomTimeZone tz = _priorAuth.getFacility().getTimeZone();
        LocalDate ld = new LocalDate();
        DateTime dateTime = ld.toDateTimeAtStartOfDay(tz.getZone());
        String sdate = DateUtils.JODA_LOCALDATE.print(ld);
        String comments = _comments.getText();
        // With id 0, the comments text is replaced with a creation note naming today's date and
        // the session.
        if(id == 0) {
            comments = "Collaboration request created on " + sdate +
                    " by " + _session.toString();
        }
        
        return new LetterOfCollab(true, id, sequence, amountHome, amountAway, 
                                status, dateTime, _dateTZ,
                                _cdcKey, _patient, _priorAuth, _bundle, comments,
                                _facname, _paNumber, _recipientID, 
                                npih, npia, emailHome, emailAway, 
                                contactName, contactPhone, 
                                homeServices, awayServices);
    }

/*************************************************************************/
    private boolean isNumeric(String val) {
        // The string must be one or more ASCII digits in full: an empty string, a sign, spaces or
        // a decimal point all fail.
        return Pattern.matches("\\d+", val);
    }
}
