/*
 * Runs a modal Swing editor for one prior authorization (PA): its header fields, its list of
 * authorizations (or, for reviews, first contacts and preauths, the chart reviewers), and a usage
 * report. showDlg picks a constructor by parent type, and the constructor calls init2, which
 * builds the facility, second-facility, complexity, level and reviewer controls before calling
 * init for everything else. Control listeners write into the caller's PriorAuth as the user edits
 * and cascade into checkAuths, which recomputes the level list, the facility-payor set and
 * durations, and may generate or adjust authorizations. OK runs save (readScreen, validate,
 * optional unit maximizing); Cancel and window closing run cancel, which compares against the
 * snapshot in _origPA, and showDlg returns the negation of _canceled.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.TableObjectModel;
import dvns.milan.MilanApp;
import dvns.milan.data.ACL;
import dvns.milan.data.ASI;
import dvns.milan.data.AuthBundle;
import dvns.milan.data.Authorization;
import dvns.milan.data.Authorization.AuthStatus;
import dvns.milan.data.CAR;
import dvns.milan.data.Chart;
import dvns.milan.data.ChartReview;
import dvns.milan.data.Client;
import dvns.milan.data.ClientCodeGroup;
import dvns.milan.data.Code;
import dvns.milan.data.CodePayor;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.PALevel;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientTherapist;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.PriorAuth.Complexity;
import dvns.milan.data.PriorAuth.PALength;
import dvns.milan.data.PriorAuth.PAStatus;
import dvns.milan.data.PriorAuth.PAType;
import dvns.milan.data.Program;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Service;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.AuthUsageReport;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * The PriorAuth in _pa is the caller's object and is changed in place, both by control listeners
 * during editing and by readScreen, not only when OK is pressed.
 */
public class PriorAuthDialog
    extends JDialog
{
  private ChartPanel     _patientEditor;
  private AuthUsageReport _usage;
  private MilanIO        _io;
  /**
   * Holds the authorization table, the reviewers table for review-style PAs, or null when a
   * review-style PA has no chart review entry, in which case no table panel is built.
   */
  private JTable         _table;
  private Session        _session;
  /**
   * Wraps the PA's authorization list; it is created for every PA, even when the visible table
   * shows chart reviewers, because checkAuths, readScreen and the action buttons read it.
   */
  private TableObjectModel<Authorization> _tableModel;
  private JComboBox      _reviewer;
  private JComboBox      _review;
  private JComboBox      _status;
  private JComboBox      _type;
  private JComboBox      _level;
  private LinkBox        _writer;
  private LinkBox        _contact;
  private JComboBox      _duration;
  private JComboBox      _facility;
  private JComboBox      _facilityCM;
  private JComboBox      _payor;
  private JComboBox      _complexity;
  private JTextArea      _comments;
  private JTextArea      _subComments;
  private JTextArea      _internalComments;
  private DateTimeEditor _effective;
  private DateTimeEditor _expires;
  private DateTimeEditor _completed;
  private DateTimeEditor _submitted;
  private Chart          _chart;
  private PriorAuth      _pa;
  /**
   * Snapshot from setPrevPA that cancel compares _pa against and restores into _pa when changes
   * are discarded.
   */
  private PriorAuth      _origPA;
  /**
   * Facility-payor set for the selected facility, payor and effective date; it drives the duration
   * choices, the reviewer default and the placeholder PA number in editAuth, and is refreshed by
   * checkAuthsNoLevels and readScreen.
   */
  private FacilityPayorSet _fps;
  /**
   * True only when the I/O layer is online and the session has the CHARTPAEDIT permission; most
   * controls are enabled only when this is set.
   */
  private boolean        _rw;
  /**
   * Stays false unless cancel runs; showDlg returns its negation once the modal dialog is
   * disposed.
   */
  private boolean        _canceled;
  private JCheckBox      _showEmpty;
  private JButton        _editExtent;
  private JButton        _showNotes;
  /**
   * Filled by init2 before init builds the primary facility combo, so init2 must run first.
   */
  private List<Facility> _facilities;
  /**
   * Passed to the usage report when notes are requested; when it is null the usage panel is never
   * added.
   */
  private List<Service>  _services;

  /**
     * Brings up a modal PA editor dialog, allowing the caller to edit the
     * supplied prior authorization.
     *
     * @param parent The parent component for the dialog (may be null)
     * @param session The session data for the calling application
     * @param chart  The patient's chart
     * @param pa     The prior authorization to be edited
     *
     * @return true if successful; false otherwise
     */
    public static boolean showDlg(Component parent, MilanIO io,
    		Session session, Chart chart, ChartPanel patientEditor, PriorAuth pa) {
    	// Passes a null service list, so the usage panel and the "Show empty usages" box stay
    	// hidden for this call.
    	return showDlg(parent, io, session, chart, patientEditor, pa, null);
    }

    /**
     * Brings up a modal PA editor dialog, allowing the caller to edit the
     * supplied prior authorization.
     *
     * @param parent The parent component for the dialog (may be null)
     * @param session The session data for the calling application
     * @param chart  The patient's chart
     * @param pa     The prior authorization to be edited
     *
     * @return true if successful; false otherwise
     */
    public static boolean showDlg(Component parent, MilanIO io,
                                  Session session, Chart chart, ChartPanel patientEditor, PriorAuth pa, List<Service> services)
    {
        PriorAuthDialog dlg;

        // A Dialog or Frame owner is used directly; any other JComponent recurses with its
        // top-level ancestor, and every other component type is rejected.
        if (parent instanceof Dialog) {
            dlg = new PriorAuthDialog((Dialog) parent, io, session, chart, patientEditor, pa, services, false);
        } else if (parent == null || parent instanceof Frame) {
            // A null parent is cast to Frame, which gives an ownerless modal dialog.
            dlg = new PriorAuthDialog((Frame) parent, io, session, chart, patientEditor, pa, services, false);
        } else if (parent instanceof JComponent) {
            return showDlg(((JComponent) parent).getTopLevelAncestor(), io, session,
                chart, patientEditor, pa, services);
        } else {
            throw new RuntimeException("Invalid parent component");
        }

        // Review-style PAs show the reviewers layout and are fitted with forceFit's flag false;
        // every other PA is fitted with the flag true.
        if (pa.getStatus() == PAStatus.REVIEW ||
        	pa.getPAType() == PAType.FIRSTCONTACT ||
        	pa.getPAType() == PAType.PREAUTH) {
        	MilanApp.forceFit(dlg, false);
        } else {
        	MilanApp.forceFit(dlg, true);
        }
        // Blocks here because the dialog is modal, until save or cancel calls dispose.
        dlg.setVisible(true);
        return !dlg._canceled;
    }

    /**
     * Each constructor is modal and titled with the PA's toString; both showDlg paths pass noInit
     * false, so init2 always runs.
     */
    private PriorAuthDialog(Frame parent, MilanIO io, Session session, Chart chart, ChartPanel patientEditor, PriorAuth pa, List<Service> services, boolean noInit) {
    	super(parent, pa.toString(), true);
    	if (!noInit)
    	  init2(io, session, chart, patientEditor, pa, services);
    }

    private PriorAuthDialog(Dialog parent, MilanIO io, Session session, Chart chart, ChartPanel patientEditor, PriorAuth pa, List<Service> services, boolean noInit) {
    	super(parent, pa.toString(), true);
    	if (!noInit)
    	  init2(io, session, chart, patientEditor, pa, services);
    }

    /**
     * Builds the remaining controls, the table, buttons and layout, and seeds _pa from the
     * controls. It relies on init2 having already created _facilities, _facilityCM, _complexity,
     * _level and _reviewer, because listeners and addTopItems use them.
     */
    private void init(MilanIO io,
                      Session session,
                      Chart chart,
                      ChartPanel patientEditor,
                      PriorAuth pa,
                      List<Service> services)
    {
        // Closing the window is routed through the window listener below to cancel, so the
        // discard-changes prompt also applies to the close box.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // User permission info
        boolean editable = (pa.getStatus() == PAStatus.REVIEW || pa.getStatus() == PAStatus.PROPOSED || pa.getStatus() == PAStatus.COMPLETED);


        _rw = io.isOnline() &&
            session.hasPerm(Session.Perm.CHARTPAEDIT);

        _pa = pa;
        _io = io;
        _session = session;
        _chart = chart;
        _patientEditor = patientEditor;
        _services = services;
        // The snapshot must be taken before the listeners and the end of init write control values
        // into pa; otherwise cancel would compare against already modified data.
        setPrevPA(pa);
        // does this PA have existing authorizations?
        List<Authorization> auths = pa.getAuths();
        // A null or empty list is replaced by a fresh list that belongs only to the table model;
        // readScreen later stores the table's list back into the PA.
        if (auths == null || auths.size() == 0)
            auths = new ArrayList<Authorization>();
        _tableModel = new TableObjectModel<Authorization>(
            Authorization.class, auths);
        // Review-style PAs list the ChartReview rows recorded for this PA in the chart's review
        // map; with no entry, _table remains null.
        if (pa.getStatus() == PAStatus.REVIEW ||
        	pa.getPAType() == PAType.PREAUTH ||
        	pa.getPAType() == PAType.FIRSTCONTACT) {
        	List<ChartReview> chartReviews = chart.getReviewInfo()._map.get(pa);
        	if (chartReviews != null) {
        		TableObjectModel<ChartReview> rtableModel = new TableObjectModel<ChartReview>(
        					ChartReview.class, chartReviews);
        		_table = new JTable(rtableModel);
        		rtableModel.enableSorting(_table);
        		TableObjectModel.setTableRenderers(_table);
        	}
        } else {
        	// Double-click or a middle-button click opens the single-selection editor, and each
        	// selection change reloads the usage report for the selected rows.
        	_table = _tableModel.createTable();
        	_table.addMouseListener(new MouseAdapter() {
        		public void mouseClicked(MouseEvent ev) {
        			if (ev.getClickCount() == 2 || ev.getButton() == MouseEvent.BUTTON2)
        				editAuth();
        		}
        	});
            _table.getSelectionModel().
                setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            _table.setRowSelectionAllowed(true);
            _table.setColumnSelectionAllowed(false);
            _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            	public void valueChanged(ListSelectionEvent e) {
            		refreshUsage();
            	}
            });
        }
        
        // Type and status are shown read-only; status changes happen elsewhere.
        _type = new JComboBox(PAType.values());
        _type.setSelectedItem(pa.getPAType());
        _type.setEnabled(false);

        _status = new JComboBox(PAStatus.values());
        _status.setSelectedItem(pa.getStatus());
        _status.setEnabled(false);

        // Facility
        Patient pat = chart.getPatient();
        int patid = pat.getId();
	      // The initial selection is set before the listener is attached, so construction does not
	      // reach the listener, which uses _payor before that combo exists.
	      _facility = new JComboBox(new BoxListModel<String, Facility>(_facilities));
        _facility.setSelectedItem(pa.getFacility());
    	  _facility.setEnabled(_rw && editable);
    	  _facility.addActionListener(new ActionListener() {
      	  public void actionPerformed(ActionEvent evt) {
      		  if (_facility.getSelectedItem() != null) {
          	  if (_pa.getFacility() == null || (Facility)_facility.getSelectedItem() != _pa.getFacility())
          		  _pa.setFacility((Facility)_facility.getSelectedItem());
              }
      	  	// The payor list depends on the facility, so a facility change rebuilds the payor
      	  	// model.
      	  	_payor.setModel(new BoxListModel<String, Payor>(getPayors()));
      	  }
      	});
        
        // getPayors reads _payor's selection, which is still null here, so the PA's main payor
        // seeds the list.
        _payor = new JComboBox();
        _payor.setModel(new BoxListModel<String, Payor>(getPayors()));
        _payor.setPrototypeDisplayValue("XXXXXXXX");
        if (pa.getMainPayor() != null)
          _payor.setSelectedItem(pa.getMainPayor());
        _payor.setEnabled(_rw && editable);
        _payor.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            checkAuths();
          }
        });

        // getProgramTypes calls getReview, and with this new combo still empty that falls back to
        // the PA's program type; with no type on the PA, the first patient program type is chosen.
        _review = new JComboBox();
        _review.setModel(new BoxListModel<String, ProgramType>(getProgramTypes()));
        _review.setPrototypeDisplayValue("XXXXXXXX");
        if (pa.getProgramType() != null)
          _review.setSelectedItem(pa.getProgramType());
        else if (getProgramTypes().size() > 0)
          _review.setSelectedItem(getProgramTypes().get(0));
        _review.setEnabled(_rw && editable);
        // A program type change writes into _pa, rebuilds the payor list (the courtesy payor
        // depends on the type) while keeping the previous payor, then reruns checkAuths.
        _review.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
        	if (_review.getSelectedItem() != null) {
        	  Payor mp = (Payor) _payor.getSelectedItem();
        	  ProgramType pt = (ProgramType)_review.getSelectedItem();
        	  if (_pa.getProgramType() == null || pt != _pa.getProgramType())
        	    _pa.setProgramType((ProgramType)_review.getSelectedItem());
        	  _payor.setModel(new BoxListModel<String, Payor>(getPayors()));
        	  if (mp != null)
        		_payor.setSelectedItem(mp);
        	}
            checkAuths();
          }
        });

        _completed = new DateTimeEditor(pa.getCompleted(), "Completed");
        // Completed date is editable only for a COMPLETED PA.
        _completed.setEnabled(_rw && (pa.getStatus() == PAStatus.COMPLETED));
        
        CustomTimeZone cz;

        // Submitted and effective editors show their stored zone when the PA has one, otherwise
        // the user's zone; submitted is never editable.
        cz = pa.getSubmittedTZ() == null ? _session.getUserCustomTZ() : pa.getSubmittedTZ();
      	_submitted = new DateTimeEditor(pa.getSubmitted(), null, null, true, false, true,
        				_session.isDifferentTimeZone(), "Submitted", cz, _session.getFacZones());
        _submitted.setEnabled(false);

        cz = pa.getEffectiveTZ() == null ? _session.getUserCustomTZ() : pa.getEffectiveTZ();
      	_effective = new DateTimeEditor(pa.getEffective(), null, null, true, false, true,
      				_session.isDifferentTimeZone(), "Effective", cz, _session.getFacZones());
        // Effective date is editable in the editable statuses, or for PREAPPROVED and FINAL PAs
        // when the user also has CHARTPAFINAL.
        _effective.setEnabled(_rw && (editable || (session.hasPerm(Session.Perm.CHARTPAFINAL) &&
        			(pa.getStatus() == PAStatus.PREAPPROVED || pa.getStatus() == PAStatus.FINAL))));
        // Each document change, including every keystroke, runs effectiveChanged.
        _effective.addDocumentListener(new DocumentListener() {
        	public void changedUpdate(DocumentEvent e) {
        		effectiveChanged();
        	}
        	public void insertUpdate(DocumentEvent e) {
        		effectiveChanged();
        	}
        	public void removeUpdate(DocumentEvent e) {
        		effectiveChanged();
        	}
        	
        	// Parse errors are ignored, so partial input leaves the PA's effective date unchanged;
        	// the program types are then rebuilt for the new date, the old selection is kept, and
        	// authorizations are rechecked.
        	public void effectiveChanged() {
        		DateTime eff = null;
        		try {
        		  eff = _effective.getDateTime();
        		} catch (Exception e) {}
        	  if (eff != null) {
        		if (_pa.getEffective() == null || eff != _pa.getEffective()) {
        		  _pa.setEffective(eff);
        		  _pa.setEffectiveTZ(_session.getUserCustomTZ());
        		}
        	  }
        	  
        	  ProgramType pt = getReview();
        	  _review.setModel(new BoxListModel<String, ProgramType>(getProgramTypes()));
        	  _review.setPrototypeDisplayValue("XXXXXXXX");
        	  if (pt != null)
        	    _review.setSelectedItem(pt);

        	  checkAuths();
        	}
        });
        
        // _fps is seeded from the PA's main payor before updateDurations, so the first duration
        // list reflects that payor's set.
        if (pa != null && pa.getMainPayor() != null &&
        		_fps == null)
        	_fps = pa.getFacilityPayorSet(_session, pa.getMainPayor());
        _duration = new JComboBox();
        updateDurations();
        _duration.setSelectedItem(pa.getDuration());
        _duration.setEnabled(_rw && editable);
        _expires = new DateTimeEditor(pa.getExpires(), false, "Expires");

        // A preapproved preauth with no expiry defaults to 90 days after its effective day, so
        // effective day d gives day d+90.
        if (pa.getPAType() == PAType.PREAUTH &&
        	pa.getStatus() == PAStatus.PREAPPROVED &&
        	pa.getExpires() == null)
      	  _expires.setLocalDate(pa.getEffective().toLocalDate().plusDays(90));
        // A first contact with no expiry expires on its effective day.
        if (pa.getPAType() == PAType.FIRSTCONTACT &&
          	pa.getExpires() == null)
          	  _expires.setLocalDate(pa.getEffective().toLocalDate());
        // Expiry can be changed only with CHARTPAFINAL on a PREAPPROVED or FINAL PA.
        _expires.setEnabled(_rw && session.hasPerm(Session.Perm.CHARTPAFINAL) &&
        (pa.getStatus() == PAStatus.PREAPPROVED || pa.getStatus() == PAStatus.FINAL));
        
        // One sorted user list backs both the writer and contact models; the writer defaults to
        // the current user when the PA has none.
        ArrayList<User> users = new ArrayList<User>(session.getUsers());
        Collections.sort(users);
        _writer = new LinkBox<User>(new BoxListModel<String, User>(users));
        _writer.setSelectedItem(pa.getWriter());
        if (pa.getWriter() == null)
          _writer.setSelectedItem(session.getUser());
        _writer.setEnabled(_rw && editable);

        _contact = new LinkBox<User>(new BoxListModel<String, User>(users));

        List<PatientTherapist> patientTherapists;
        Map<Integer,List<PatientTherapist>> patTherapists = _session.getPatientTherapist();
        // With no contact on the PA, the current user is the default, but any QA or BOTH therapist
        // of the patient whose therapist ACL entry (itemA equal to the therapist id) expires after
        // the effective date replaces it with the user from itemB; the last match wins.
        if (pa.getContact() == null) {
        	_contact.setSelectedItem(session.getUser());
        	patientTherapists = patTherapists.get(_chart.getPatient().getId());
        	for (PatientTherapist pt : patientTherapists) {
        		if (pt.getRole() == PatientTherapist.Role.QA || pt.getRole() == PatientTherapist.Role.BOTH) {
        			for(ACL therapistACL : session.getTherapistUser()) {
        				if (therapistACL.getItemA() == pt.getTherapist().getId() &&
        							therapistACL.getExpires().isAfter(pa.getEffective().toLocalDate()))
          			 _contact.setSelectedItem(session.getUser(therapistACL.getItemB()));
        			}
        		}
        	}
        }
        else
          _contact.setSelectedItem(pa.getContact());
        _contact.setEnabled(_rw && editable);

        // Public comments follow the editable rules, review comments need only _rw, and system
        // comments are never editable.
        _comments = UIUtils.createTextArea(pa.getComments(), 3, 10);
        _comments.setLineWrap(true);
        _comments.setWrapStyleWord(true);
        _comments.setEditable(_rw && editable);
        
        _internalComments = UIUtils.createTextArea(pa.getInternalComments(), 3, 10);
        _internalComments.setLineWrap(true);
        _internalComments.setWrapStyleWord(true);
        _internalComments.setEditable(_rw);

        _subComments = UIUtils.createTextArea(pa.getSubmitComments(), 3, 10);
        _subComments.setLineWrap(true);
        _subComments.setWrapStyleWord(true);
        _subComments.setEditable(false);

        JButton okButton = null;
        JPanel buttonPanel = new JPanel();

        // The OK button is withheld from users with the NERF permission; otherwise it appears for
        // read-write users or users holding EXTENTEDIT.
        if (!_session.hasPerm(Session.Perm.NERF) && (_rw || (_tableModel != null && _session.hasPerm(Session.Perm.EXTENTEDIT)))) {
        	okButton = new JButton(
        	new AbstractAction("OK") {
        		public void actionPerformed(ActionEvent evt) {
        			save();
        		}
        	} );
        	okButton.setMnemonic(KeyEvent.VK_O);
              buttonPanel.add(okButton);
          }

        // The label reads Cancel or Close depending on _rw, but both run cancel.
        JButton cancelButton = new JButton(
        new AbstractAction(_rw ? "Cancel" : "Close") {
        	public void actionPerformed(ActionEvent evt) {
        		cancel();
        	}
        } );
        cancelButton.setMnemonic(KeyEvent.VK_C);
        buttonPanel.add(cancelButton);

        // Making Cancel the default button means Enter goes through cancel and its change check
        // rather than saving.
        getRootPane().setDefaultButton(cancelButton);
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    cancel();
                }
            });

        _completed.setToolTipText("Completion date");
        _submitted.setToolTipText("Submission date");
        _expires.setToolTipText("Last valid day of PA");
        _effective.setToolTipText("First valid day of PA");

        // Grid rows 0 to 4 come from addTopItems, rows 5 to 7 hold the comment areas, row 8 the
        // table, then the optional usage panel, then the buttons.
        JPanel panel = new JPanel();

        addTopItems(panel);
        panel.add(new JLabel("<html>Public<br>Comments</html>"),
                  new GBC( 0, 5,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
        JScrollPane commentsPanel = new JScrollPane(_comments);
        // A zero-width minimum with the preferred height keeps the comment area from collapsing
        // vertically when space is short.
        commentsPanel.setMinimumSize(new Dimension(0, commentsPanel.getPreferredSize().height));
        panel.add(commentsPanel,
                  new GBC( 1, 5,  7, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
        panel.add(new JLabel("<html>Review<br>Comments</html>"),
                new GBC( 0, 6,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
        JScrollPane internalCommentsPanel = new JScrollPane(_internalComments);
        internalCommentsPanel.setMinimumSize(new Dimension(0, internalCommentsPanel.getPreferredSize().height));
        panel.add(internalCommentsPanel,
                new GBC( 1, 6,  7, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
        panel.add(new JLabel("<html>System<br>Comments</html>"),
                  new GBC( 0, 7,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
        JScrollPane subCommentsPanel = new JScrollPane(_subComments);
        subCommentsPanel.setMinimumSize(new Dimension(0, subCommentsPanel.getPreferredSize().height));
        panel.add(subCommentsPanel,
                  new GBC( 1, 7,  7, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
        
        JPanel originalPanel;
        originalPanel = new JPanel(new GridBagLayout());
        originalPanel.setBorder(BorderFactory.createTitledBorder("Usage"));
        JScrollPane jspUsage = new JScrollPane();
        List<Authorization> authList = new ArrayList<Authorization>();
        // The usage report starts with an empty authorization list; rows are supplied later
        // through refreshUsage and showEmptyUsagesChanged.
        _usage = new AuthUsageReport(this, session, _io, authList);
        // When the report edits table values, the whole table is refreshed; JTable clears its
        // selection on a full data change, so the selected rows are re-added afterwards, which
        // also refires the usage refresh.
        _usage.addPropertyChangeListener("TableValuesEdited", new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent event) {
            if (_tableModel != null) {
              int[] rows = _table.getSelectedRows();
              _tableModel.fireTableDataChanged();
              for (int i = 0; i < rows.length; i++) {
                int row = rows[i];
                _table.addRowSelectionInterval(row, row);
              }
            }
          }
        });
        jspUsage.setViewportView(_usage);
        originalPanel.add(jspUsage,
                new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
        
        // The checkbox stays hidden unless the usage panel is added further down.
        _showEmpty = new JCheckBox(new AbstractAction("Show empty usages") {
          public void actionPerformed(ActionEvent e) {
            showEmptyUsagesChanged();
          }
        });
        _showEmpty.setVisible(false);

        // Authorizations
        int row = 8;
        if (_table != null) {
          JPanel tablePanel = new JPanel(new GridBagLayout());
          JScrollPane scroll = new JScrollPane(_table);
          scroll.setPreferredSize(new Dimension(0, 128));
          tablePanel.add(scroll,
            new GBC( 0, 0,  8, 1, 1, 1, GBC.WEST,  GBC.BOTH));
          panel.add(tablePanel, new GBC( 0, row++,  8, 1, 1, 1, GBC.WEST,  GBC.BOTH));

          // reviews, first contacts and preauths show reviewers instead of authorizations
        if (pa.getStatus() == PAStatus.REVIEW ||
    		pa.getPAType() == PAType.FIRSTCONTACT ||
        	pa.getPAType() == PAType.PREAUTH) {
        	tablePanel.setBorder(BorderFactory.createTitledBorder("Reviewers"));
            	
        } else {
          // Authorizations can be changed on PROPOSED and PREAPPROVED PAs, and on DEFUNCT or FINAL
          // ones only with RETROAUTH; this also needs _rw.
          boolean bAuthRW = pa.getStatus() == PAStatus.PROPOSED ||
        		  pa.getStatus() == PAStatus.PREAPPROVED ||
        		  (session.hasPerm(Session.Perm.RETROAUTH) &&
        		   (pa.getStatus() == PAStatus.DEFUNCT || pa.getStatus() == PAStatus.FINAL)) ? true : false;
          JPanel buttonEdit = new JPanel();
          JPanel buttonPanel2 = new JPanel();
          
          // The same editAuth runs for Edit and View; AuthDialog receives _rw and decides
          // editability.
          JButton jb = new JButton(new AbstractAction(_rw && bAuthRW ? "Edit" : "View") {
            public void actionPerformed(ActionEvent evt) {
              editAuth();
            }
          });
          jb.setMnemonic(KeyEvent.VK_E);
          buttonEdit.add(jb);
          
          if (_rw && bAuthRW) {
            jb = new JButton(new AbstractAction("New") {
              public void actionPerformed(ActionEvent evt) {
                newAuth();
              }
            });
            jb.setMnemonic(KeyEvent.VK_N);
            buttonEdit.add(jb);
          }
          
          // Clone and Delete are offered only while the PA is still PROPOSED.
          if (_rw && pa.getStatus() == PAStatus.PROPOSED) {
            jb = new JButton(new AbstractAction("Clone") {
              public void actionPerformed(ActionEvent evt) {
                cloneAuth();
              }
            });
            jb.setMnemonic(KeyEvent.VK_L);
            buttonEdit.add(jb);
            
            jb = new JButton(new AbstractAction("Delete") {
              public void actionPerformed(ActionEvent evt) {
                deleteAuth();
              }
            });
            jb.setMnemonic(KeyEvent.VK_D);
            buttonEdit.add(jb);
          }

          buttonEdit.add(_showEmpty);
          tablePanel.setBorder(BorderFactory.createTitledBorder("Authorizations"));
          
          // Notes can be shown once the PA is final or preapproved.
          if (pa.getStatus() == PAStatus.FINAL || pa.getStatus() == PAStatus.PREAPPROVED) {
            _showNotes = new JButton(new AbstractAction("Show Notes") {
              public void actionPerformed(ActionEvent evt) {
                showNotes();
              }
            });
            buttonPanel2.add(_showNotes);
            
            // Allow extent to be edited
            if (!_session.hasPerm(Session.Perm.NERF) && pa.getExtents().size() > 0) {
              _editExtent = new JButton(new AbstractAction("Edit Extent") {
                public void actionPerformed(ActionEvent evt) {
                  _usage.editExtent();
                }
              });
              _editExtent.setMnemonic(KeyEvent.VK_U);
              buttonPanel2.add(_editExtent);
            }
          }

          tablePanel.add(buttonEdit, new GBC( 0, 1,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
          tablePanel.add(buttonPanel2, new GBC( 7, 1,  1, 1, 0, 0, GBC.EAST,  GBC.NONE));
          }
        }
        
        PAStatus status = pa.getStatus();
        // The usage report appears only for authorization-style PAs (not preauth or first contact)
        // when a service list was given and the PA is FINAL, PREAPPROVED, TERMINATED or SUSPENDED.
        if (pa.getPAType() != PAType.PREAUTH && services != null &&
        		pa.getPAType() != PAType.FIRSTCONTACT &&
        		(status == PAStatus.FINAL || status == PAStatus.PREAPPROVED ||
        		status == PAStatus.TERMINATED || status == PAStatus.SUSPENDED)) {
        	_showEmpty.setVisible(true);
        	panel.add(originalPanel, new GBC(0, row++,  8, 1, 1, 1, GBC.WEST,  GBC.BOTH));
        }
        
        panel.add(buttonPanel, new GBC( 0, row,  8, 1, 0, 0, GBC.CENTER,  GBC.NONE));

        getContentPane().add(new JScrollPane(panel));

        // initialize the effective date used on Authorization dialog
        DateTime eff = null;
        // Mirrors effectiveChanged, so a parse failure keeps the PA's stored effective date.
        try {
      		eff = _effective.getDateTime();
    	} catch (Exception e) {}
    	if (eff != null) {
    		if (_pa.getEffective() == null || eff != _pa.getEffective()) {
    			_pa.setEffective(eff);
    			_pa.setEffectiveTZ(_session.getUserCustomTZ());
    		}
    	}

        // initialize the facility used on Authorization dialog
    	if (_facility.getSelectedItem() != null) {
    		Facility fac = (Facility) _facility.getSelectedItem();
    		if (_pa.getFacility() == null || fac != _pa.getFacility())
    			_pa.setFacility((Facility) _facility.getSelectedItem());
    	}
    	
    	// initialize the program type used on Authorization dialog
      	if (_review.getSelectedItem() != null) {
      		ProgramType prog = (ProgramType)_review.getSelectedItem();
      		if (_pa.getProgramType() == null || prog != _pa.getProgramType())
      			_pa.setProgramType((ProgramType)_review.getSelectedItem());
      	}

      	// A PA with no authorizations gets a full check, which for a PROPOSED PA may generate rows
      	// from the treatment plan.
      	if (_tableModel.getList().size() == 0)
      	  checkAuths();
        // Loads the usage report once with the initial checkbox state.
        showEmptyUsagesChanged();
    }
    
    /**
     * Runs first: builds the patient's facility list at the PA's effective date, adding the PA's
     * own facility and second facility when missing, then the combos init needs, then calls init
     * and finally checkLevels. A PA without an effective date cannot be opened, since toLocalDate
     * is called on it.
     */
    private void init2(MilanIO io,
            Session session,
            Chart chart,
            ChartPanel patientEditor,
            PriorAuth pa,
            List<Service> services) 
    {
       _rw = io.isOnline() &&
      	   session.hasPerm(Session.Perm.CHARTPAEDIT);
       boolean editable = (pa.getStatus() == PAStatus.REVIEW || pa.getStatus() == PAStatus.PROPOSED || pa.getStatus() == PAStatus.COMPLETED);

      	Patient pat = chart.getPatient();
        int patid = pat.getId();
        _facilities = session.getPatientFacilities(patid, pa.getEffective().toLocalDate());
        if (pa.getFacility() != null)
        	if (!_facilities.contains(pa.getFacility()))
        		_facilities.add(pa.getFacility());
        if (pa.getCMFacility() != null)
        	if (!_facilities.contains(pa.getCMFacility()))
        		_facilities.add(pa.getCMFacility());

        // Sorted after the PA's facilities are appended, so they appear in order rather than at
        // the end.
        if (_facilities.size() > 1)
          Collections.sort(_facilities);
      
        // The second facility defaults to the primary facility when the PA has none.
        Facility fac = pa.getCMFacility();
          if (fac == null)
            fac = pa.getFacility();
          _facilityCM = new JComboBox(new BoxListModel<String, Facility>(_facilities));
          _facilityCM.setSelectedItem(fac);
        _facilityCM.setEnabled(_rw && editable);
          _complexity = new JComboBox(Complexity.values());
          _complexity.setSelectedItem(pa.getComplexity());
        _complexity.setEnabled(editable && _rw);
          PALevel lvl = pa.getPALevel();
          ArrayList<PALevel> lvls = new ArrayList<PALevel>(session.getPALevels());
          _level = new JComboBox(new BoxListModel<String, PALevel>(lvls));
          if (lvl == null) {
            // find the default
            lvl = session.getPALevel(18);
          }
          _level.setSelectedItem(lvl);
        // Level is fixed for REVIEW PAs; checkLevels forces level 18 for them.
        _level.setEnabled(editable && _rw && pa.getStatus() != PAStatus.REVIEW);
          // Calls checkAuthsNoLevels rather than checkAuths because checkLevels sets this combo's
          // model and selection, which would fire this listener again.
          _level.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
              checkAuthsNoLevels();
            }
          });

          // Index -1 leaves no reviewer selected; the combo is enabled only when _fps exists and
          // its SUBMIT flag is set.
          _reviewer = new JComboBox(PriorAuth.REVIEWERS);
          if (pa.getReviewer() == null)
            _reviewer.setSelectedIndex(-1);
          else
            _reviewer.setSelectedItem(pa.getReviewer());
          if (_fps == null ||
            (_fps != null && !_fps.getPAFlags().get(FacilityPayorSet.PAFlags.SUBMIT.getId())))
        	  _reviewer.setEnabled(false);

          init(io, session, chart, patientEditor, pa, services);
          
          PALevel pl = (PALevel) _level.getSelectedItem();
          // Runs after init because it reads _status, _review and the chart set up there.
          checkLevels();
    }

    /**
     * The copy is built from pa plus Authorization.copy of its authorizations, so the table's
     * later edits are compared against it in cancel.
     */
    private void setPrevPA(PriorAuth pa) {
    	_origPA = new PriorAuth(pa, Authorization.copy(pa.getAuths(), null));
    }
    
    /**
     * A null result does nothing; a leading null entry means no notes exist; a non-empty list
     * opens the summary; an empty list means the notes fall outside the report's window.
     */
    public void showNotes() {
		List<Service> list = _usage.getNotes(_services);
		if (list != null) {
			if (list.size() > 0 && list.get(0) == null) {
				MsgDlg.showError(PriorAuthDialog.this,
					"No notes written against this extent.");
				return;
			} else if (list.size() > 0) {
				ServiceSummaryDialog.showDialog(PriorAuthDialog.this, _io, _session, _chart, list);
			} else {
				MsgDlg.showError(PriorAuthDialog.this,
						"Notes written against this extent are more than seven\n" +
						"months old.  Please use the View All button on the Notes\n" +
						"tab or run the NoteDetail report to view these notes.");
			}
		}
    }
    
    /**
     * Lays out a six-column grid of label/control pairs over rows 0 to 4; the comment rows added
     * by init start at 5.
     */
    private void addTopItems(JPanel panel) {
        panel.setLayout(new GridBagLayout());

        int row = 0;

        // Status
        panel.add(new JLabel("Status"),
              new GBC( 0, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
        panel.add(_status,
              new GBC( 1, row,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
        panel.add(new JLabel("Facility1"),
        	        new GBC( 2, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
    	panel.add(_facility,
    	          new GBC( 3, row,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
    	panel.add(new JLabel("Facility2"),
  	              new GBC( 4, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
    	panel.add(_facilityCM,
    	          new GBC( 5, row++, 1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));

      panel.add(new JLabel("Level"),
      new GBC( 0, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_level,
       new GBC( 1, row,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
      // Payor
      panel.add(new JLabel("MainPayor"),
              new GBC( 2, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_payor,
    	      new GBC( 3, row,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
      panel.add(new JLabel("Duration"),
              new GBC( 4, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_duration,
              new GBC( 5, row++,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));

      // Writer
      panel.add(new JLabel("Writer"),
              new GBC( 0, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_writer,
              new GBC( 1, row,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
      // Contact
      panel.add(new JLabel("Contact"),
    	      new GBC( 2, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_contact,
              new GBC( 3, row,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
      panel.add(new JLabel("Request"),
              new GBC( 4, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_type,
              new GBC( 5, row++,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));

      // Program type (i.e. Review)
      panel.add(new JLabel("TxPlan Type"),
              new GBC( 0, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_review,
              new GBC( 1, row,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));

      // Reviewer
      panel.add(new JLabel("Reviewer"),
              new GBC( 2, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_reviewer,
              new GBC( 3, row,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));

      // Completed Date
      panel.add(new JLabel("Completed"),
              new GBC( 4, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_completed,
              new GBC( 5, row++,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
      
      // Submitted
      panel.add(new JLabel("Submitted"),
              new GBC( 0, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_submitted,
              new GBC( 1, row,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));

      // Effective Date
      panel.add(new JLabel("Effective"),
              new GBC( 2, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_effective,
    	      new GBC( 3, row,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
      
      // Expiration Date
      panel.add(new JLabel("Expires"),
              new GBC( 4, row,  1, 1, 0, 0, GBC.WEST,  GBC.NONE));
      panel.add(_expires,
              new GBC( 5, row++,  1, 1, 1, 0, GBC.WEST,  GBC.HORIZONTAL));
    }

    /**
     * Level 18 serves as the fallback level. For a REVIEW or unknown status it is simply selected.
     * Otherwise the model is rebuilt from the levels whose criteria match this PA and chart,
     * sorted by name without case, keeping the old selection if it is still offered.
     */
    private void checkLevels() {
    	PALevel pa1 = _session.getPALevel(18);
    	PAStatus status = _pa.getStatus();
    	if (status == null)
    		status = (PAStatus) _status.getSelectedItem();
    	if (status == null || status == PAStatus.REVIEW) {
    		_level.setSelectedItem(pa1);
    		return;
    	}

        PALevel		level = (PALevel) _level.getSelectedItem();
        PALevel 	lvl;
        ArrayList<PALevel> lvls = new ArrayList<PALevel>();
        for (PALevel l : _session.getPALevels())
          if (l.criteriaMatches(_pa, _chart))
            lvls.add(l);
        Collections.sort(lvls, new OrderByToStringIgnoreCase());
        _level.setModel(new BoxListModel<String, PALevel>(lvls));
        if (level != null && lvls.contains(level))
          _level.setSelectedItem(level);
        else
        	level = pa1;

        // When the selection was missing, dropped or already level 18, PALevel.calcBestLevel picks
        // one for the current program type; a null result leaves the combo as it is.
        if (level == null || level.getId() == pa1.getId()) {
          ProgramType programType = (ProgramType) _review.getSelectedItem();
          lvl = PALevel.calcBestLevel(_session, _pa, _chart, programType);

          if (lvl != null)
        	  _level.setSelectedItem(lvl);
        }
    }
    
    private void updateReviewer(Payor payor) {
    }
    
    /**
     * cancel uses this against the snapshot, so the result rests entirely on PriorAuth.equals.
     */
    private boolean comparePA(PriorAuth pa1, PriorAuth pa2) {
    	return pa1.equals(pa2);
    }
    
    /**
     * Returns null or an error object from PriorAuth.validate. For a PROPOSED PA with a main payor
     * and an OPBH program type, the patient details, payor sets, and the last CAR (plus the last
     * ASI unless the type is mental health) are first captured into the PA.
     */
    private Object validate(Session session, Patient pat, PriorAuth pa) {
    		if (pa.getMainPayor() != null &&
          	pa.getStatus() == PAStatus.PROPOSED &&
          	pa.getProgramType().isOPBH()) {
    			
                CAR car = null;
                ASI asi = null;
            	List<CAR> lstCars = _chart.getCARs();
            	if (lstCars != null && lstCars.size() > 0) 
            		car = lstCars.get(lstCars.size()-1);
                if (!pa.getProgramType().isMentalHealth()) {
                	List<ASI> lstASIs = _chart.getASIs();
                	if (lstASIs != null && lstASIs.size() > 0) 
                		asi = lstASIs.get(lstASIs.size() - 1);
            	}
	            pa.capture(PAStatus.PROPOSED, pa.getPAType(), pat.getNName(), pat.getSSN(), pat.getDoB(), pat.getAdmitted(), pat.getGender(),
	              pa.getDiagnosis(), pa.getResidence(), pa.getTxPlanReq(),
	              pa.getPatientPayorSet(session, pa.getMainPayor()),
	              pa.getFacilityPayorSet(session, pa.getMainPayor()),
	              pa.getFacilityPayorSetCM(session, pa.getMainPayor()),
	              car, asi, pa.getTFC(), pa.getBasic1(), pa.getBasic2(), pa.getAddendum(),
	              pa.getTesting());
    		}
    		return pa.validate(session, pat);
    }
    
    /**
     * Levels are refreshed first because checkAuthsNoLevels reads the selected level.
     */
    private void checkAuths() {
    	checkLevels();
    	checkAuthsNoLevels();
    }
    
    /**
     * Recomputes _fps and durations, then adjusts the authorization list when a payor is selected
     * and a table exists: it generates rows for an empty PROPOSED PA, adds treatment plan review
     * rows when the level needs them, and refits bundles and review codes on new or requested
     * rows.
     */
    private void checkAuthsNoLevels() {
        // "today" here is the PA's effective date, not the current date; later it is reassigned
        // per authorization.
        LocalDate today = getEffective().toLocalDate();
        LocalDate doB;
        boolean psychiatric = false;
        Set<Payor> tprPayors = new HashSet<Payor>();
        Patient pat = _chart.getPatient();
        
        PALevel level = (PALevel) _level.getSelectedItem();
        Payor payor = (Payor) _payor.getSelectedItem();
        Facility fac = (Facility) _facility.getSelectedItem();
        ProgramType programType = (ProgramType) _review.getSelectedItem();

        if (fac != null && payor != null && today != null) {
        	_fps = _session.getFacilityPayorSet(fac, payor, today, 0);
        }
        
        updateDurations();
        updateReviewer(payor);
        
        if (payor != null && _table != null) {
          List<Authorization> auths;
          auths = _tableModel.getList();
          // Only an empty list on a PROPOSED PA is generated from the latest treatment plan, so
          // existing rows are never replaced.
          if ((auths == null || auths.size() == 0) &&
            payor != null &&
            _pa.getStatus() == PAStatus.PROPOSED) {
            auths = getAuthsFromTxPlan(_session, _chart, getReview(), today, getPayors(), _pa);
            boolean bChanged = true;
            _tableModel.setList(auths);
            _tableModel.fireTableDataChanged();
          }
          // Substance abuse mode starts from the program type and is switched on when any
          // non-review authorization code is substance abuse; review codes instead mark their
          // payor as already covered.
          boolean substanceAbuse = programType.isSubstanceAbuse();

          if (auths != null && auths.size() > 0)
        	for (Authorization auth : auths)
                if (auth.getCode().isTreatmentPlanReview(_session, today))
                	tprPayors.add(auth.getPayor());
                else if (!substanceAbuse && auth.getCode().isSubstanceAbuse(_session, today))
                    substanceAbuse = true;
        	
          // should treatment plan review be automatically added?
          if (tprPayors.size() == 0 &&
              getReview().tprRequired(level.getId())) {
            // Adds at most one review row per payor, taking the first code-payor entry active on
            // the date whose code is a review code valid for the patient's age and matching the
            // substance abuse or mental health mode; two such payors give two new rows.
            for (Payor newPayor : getPayors())
              for (CodePayor codePayor : _session.getCodePayors())
                if (!tprPayors.contains(newPayor) &&
                    codePayor.getPayor() == newPayor &&
                    DateUtils.betweenClosed(
                      today, codePayor.getEffective(), codePayor.getExpires())) {
                  Code code = _session.getCode(codePayor.getCode());
                  if (code != null &&
                      code.isTreatmentPlanReview(_session, today) &&
                      code.ageValid(today, pat.getDoB()) &&
                      ((substanceAbuse && code.isSubstanceAbuse(_session, today)) ||
                      (!substanceAbuse && code.isMentalHealth(_session, today)))) {
                    tprPayors.add(newPayor);
                    auths.add(new Authorization(0, 0, 0, null, null, null, code,
                      null, null, null, AuthStatus.REQUESTED,
                      pat, newPayor, true, _pa));
                    _tableModel.setList(auths);
                    _tableModel.fireTableDataChanged();
                  }
                }
          }
          
          doB = pat.getDoB();
    	    if (auths != null && auths.size() > 0) {
              for (int row = auths.size() - 1; row >= 0; row--) {
                // If a requested authorization needs a different bundle, fix it up.
                Authorization auth = auths.get(row);
                // Only unsaved rows (id 0) and REQUESTED rows are adjusted, walking from the end
                // of the list.
                if (auth.getId() == 0 || auth.getStatus() == AuthStatus.REQUESTED) {
                  int levelId = 0;
                  if (level != null)
                    levelId = level.getId();
                  // Each row's bundle is looked up for its own effective date when it has one,
                  // otherwise for the PA's.
                  today = getEffective().toLocalDate();
                  if (auth.getEffective() != null)
                    today = auth.getEffective();
                  AuthBundle bundle = AuthBundle.getAuthBundle(_session, auth, programType, today, doB, levelId);
                  if ((bundle == null && auth.getAuthBundle() != null) ||
                      (bundle != null && auth.getAuthBundle() == null) ||
                      (bundle != null && !bundle.equals(auth.getAuthBundle()))) {
                    if (bundle == null)
                      auth.setAuthBundle(null);
                    else {
                      // A new bundle is attached only if one of its details carries this row's
                      // code; otherwise the row keeps its previous bundle. A null bundle always
                      // clears the row's bundle.
                      for (AuthBundle.Detail detail : bundle.details())
                        if (detail.getCode() != null &&
                          detail.getCode().getId() == auth.getCode().getId()) {
                        	auth.setAuthBundle(bundle);
                          _tableModel.fireTableRowsUpdated(row, row);
                        }
                    }
                  }
                  // A review row whose code is of the wrong kind for the mode (for example a
                  // substance abuse review code when the mode is mental health) is switched to an
                  // active, age-valid review code of the right kind for the same payor.
                  if (tprPayors.size() > 0) {
                    if (auth.getCode().isTreatmentPlanReview(_session, today))
                    for (CodePayor codePayor : _session.getCodePayors())
                      if (codePayor.getPayor() == auth.getPayor() &&
                          DateUtils.betweenClosed(
                            today, codePayor.getEffective(), codePayor.getExpires())) {
                        Code code = _session.getCode(codePayor.getCode());
                        if (code != null &&
                            code.isTreatmentPlanReview(_session, today) &&
                            code.ageValid(today, doB) &&
                            code != auth.getCode() &&
                            ((!substanceAbuse &&
                                auth.getCode().isSubstanceAbuse(_session, today)) ||
                             (substanceAbuse &&
                                auth.getCode().isMentalHealth(_session, today))) &&
                            ((substanceAbuse && code.isSubstanceAbuse(_session, today)) ||
                            (!substanceAbuse && code.isMentalHealth(_session, today)))) {
                          boolean found = false;
                          // With no bundle any replacement code is accepted; with a bundle the
                          // replacement must appear among its details.
                          if (auth.getAuthBundle() == null)
                        	found = true;
                          else
                          	for (AuthBundle.Detail detail : auth.getAuthBundle().details())
                              if (detail.getCode() != null &&
                                  detail.getCode().getId() == code.getId())
                                found = true;
                          if (found) {
                            auth.setCode(code);
                            _tableModel.fireTableRowsUpdated(row, row);
                          }
                        }
                    }
                  }
              }
            }
          }
        }
    }
    
    /**
     * Loads data from the screen into the prior authorization.  An exception
     * is thrown if a field contains invalid data.
     */
    private void readScreen(boolean force) throws Exception {
        // The effective date is always required; the completed date is required for every status
        // except REVIEW and PROPOSED.
        DateTime eff = _effective.getDateTime();
        if (eff == null)
        	throw new Exception("Invalid Effective Date (Format: mm/dd/yyyy)");

        LocalDate completed = _completed.getDate();
        if (completed == null &&
        	_pa.getStatus() != PAStatus.REVIEW && _pa.getStatus() != PAStatus.PROPOSED)
        	throw new Exception("Invalid Completed Date (Format: mm/dd/yyyy)");
        
        PALevel level = (PALevel) _level.getSelectedItem();
        Payor payor = (Payor) _payor.getSelectedItem();
        Facility fac = (Facility) _facility.getSelectedItem();
        Facility cmFac = (Facility) _facilityCM.getSelectedItem();
        ProgramType programType = (ProgramType) _review.getSelectedItem();

        CustomTimeZone ptz = null;
		// The date is moved into the editor's chosen zone, and first contacts are truncated to the
		// start of that day.
		if (_effective.getEditorTimeZone() != null) {
		  ptz = _effective.getEditorTimeZone();
		  eff = eff.withZone(ptz.getZone());
		}
		if (_pa.getPAType() == PAType.FIRSTCONTACT)
		  _pa.setEffective(eff.withTimeAtStartOfDay());
		else
		  _pa.setEffective(eff);
		_pa.setEffectiveTZ(ptz == null ? _session.getUserCustomTZ() : ptz);
		
		// A missing facility only warns, but a facility whose zone differs from the editor's zone
		// aborts the read.
		if (fac == null) {
		  MsgDlg.showWarning(this, "No facility has been selected; defaulting to Central time zone for effective date/time.");
		} else if (!fac.getTimeZone().equals(_effective.getZone())) {
		  throw new Exception("Effective date's time zone does not match facility's time zone!");
		}
		
		// Today is taken in the PA's effective zone so the age checks below match the facility's
		// calendar.
		LocalDate today = new LocalDate(DateTimeZone.forID(_pa.getEffectiveTZ().getCanonicalName()));
		// PAs of program type 14, 33 or 34 get the 30-day lateness warning; other proposed PAs,
		// except preauths and first contacts, get the 5-day one. An effective date 31 days back on
		// type 14 warns; 4 days back on another type does not.
		boolean cmFlag = _pa.getProgramType().getId() == 14 ||
						 _pa.getProgramType().getId() == 33 ||
						 _pa.getProgramType().getId() == 34;
		
		if (cmFlag && _rw && _pa.getStatus() == PAStatus.PROPOSED &&
		  _pa.getEffective().toLocalDate().isBefore(today.minusDays(30))) {
		  // These messages are warnings only; reading continues after each.
		  MsgDlg.showWarning(this, "This PA's effective date is more than 30 days in\n" +
			    "the past; this will likely, result in a denied request.");
		} else if (!cmFlag && _pa.getPAType() != PAType.PREAUTH && _rw && _pa.getPAType() != PAType.FIRSTCONTACT &&
		  _pa.getStatus() == PAStatus.PROPOSED && 
		  _pa.getEffective().toLocalDate().isBefore(today.minusDays(5))) {
		  MsgDlg.showWarning(this, "This PA's effective date is more than five days in\n" +
				"the past; this will likely result in a rejected request.");
		}

		// Proposed PAs dated more than two weeks ahead also warn but are still saved.
		if (_pa.getEffective().toLocalDate().isAfter(today.plusWeeks(2)) && _rw && _pa.getStatus() == PAStatus.PROPOSED) {
		  MsgDlg.showWarning(this, "This PA's effective date is more than two weeks from today.\n" +
				"It will not be uploaded until 14 days from today's date.");
		}
		
		if (_pa.getPAType() == PAType.FIRSTCONTACT &&
		  _pa.getEffective().toLocalDate().isBefore(today.minusDays(5)) && _rw &&
		  _pa.getStatus() != PAStatus.FINAL && _pa.getStatus() != PAStatus.PREAPPROVED) {
		  MsgDlg.showWarning(this, "This DH519's effective date is more than seven days in the past; there might be billing\n" +
		            "issues if there has been any billing for preauth services after this PA's effective date.");
		}
		  
        _pa.setCompleted(completed);
        
        _pa.setDuration((PALength)_duration.getSelectedItem());
        
        // The through date is written only when the expiry editor is enabled, so other users
        // cannot change it.
        if (_expires.isEnabled())
        	_pa.setThru(_expires.getDate());

        // Recomputed from the screen's facility, payor and date so the reviewer logic below uses
        // the current set.
        if (fac != null && payor != null && eff != null) {
          _fps = _session.getFacilityPayorSet(fac, payor, eff.toLocalDate(), 0);
        }

        // PA information
        _pa.setMainPayor(payor);
        _pa.setFacility(fac);
        _pa.setProgramType(programType);
        
        _pa.setCMFacility(cmFac);
        _pa.setWriter((User) _writer.getSelectedItem());
        _pa.setContact((User) _contact.getSelectedItem());
        _pa.setComments(_comments.getText());
        _pa.setSubmitComments(_subComments.getText());
        _pa.setInternalComments(_internalComments.getText());
        // REVIEW PAs keep their authorization list, since their table shows reviewers.
        if (_pa.getStatus() != PAStatus.REVIEW)
          _pa.setAuths(_tableModel.getList());
               
        // A disabled reviewer combo keeps the PA's reviewer; an enabled one yields null unless the
        // SUBMIT flag is set, and then defaults to the last entry of REVIEWERS when nothing is
        // selected.
        String reviewer = _pa.getReviewer();
        if (_reviewer.isEnabled()) {
        	reviewer = null;
        	if (_fps != null && _fps.getPAFlags().get(FacilityPayorSet.PAFlags.SUBMIT.getId())) {
        		// default to the last reviewer when none is selected
        		if (_reviewer.getSelectedIndex() < 0)
        			_reviewer.setSelectedIndex(PriorAuth.REVIEWERS.length-1);
        		reviewer = (String)_reviewer.getSelectedItem();
        	}
        }
        _pa.setReviewer(reviewer);

        _pa.setLevel((PALevel) _level.getSelectedItem());
        _pa.setComplexity((Complexity) _complexity.getSelectedItem());
    }
    
    /**
     * Falls back to the PA's program type while the combo is missing or empty, which happens
     * during construction.
     */
    private ProgramType getReview() {
      ProgramType pt = null;
      if (_review != null)
        pt = (ProgramType) _review.getSelectedItem();
      if (pt == null)
        pt = _pa.getProgramType();
      return pt;
    }

    private Facility getFacility() {
        Facility fac = null;
        if (_facility != null)
          fac = (Facility) _facility.getSelectedItem();
        if (fac == null)
          fac = _pa.getFacility();
        return fac;
      }

    /**
     * Parse errors fall back to the PA's stored effective date.
     */
    private DateTime getEffective() {
    	DateTime eff = null;
    	try {
      	  eff = _effective.getDateTime();
    	} catch (Exception e) {}
    	if (eff == null) {
    	  if (_pa != null)
            eff = _pa.getEffective();
    	}
    	return eff;
    }
    
    /**
     * Starts from the selected payor or the PA's main payor, adds the client's courtesy payor when
     * it has a facility-payor set, the program type is OPBH and it is not already the main payor,
     * then lets the session filter the list to the patient's payors at that facility and date.
     */
    private List<Payor> getPayors() {
    	ArrayList<Payor> basePayors = new ArrayList<Payor>();
    	Payor fpp = null;
    	FacilityPayorSet fps = null;
    	LocalDate today = getEffective().toLocalDate();
    	if (today == null)
    		today = new LocalDate();
    	
    	Payor payor = (Payor) _payor.getSelectedItem();
    	if (payor == null)
    		payor = _pa.getMainPayor();
    	if (payor != null)
    		basePayors.add(payor);
        Facility fac = getFacility();
        Client cli = _session.getUser().getClient();
        Patient pat = _chart.getPatient();
        
        // If several payors share the courtesy id, the last one found is used.
        for (Payor p : _session.getPayors()) {
        	if (p.getId() == _session.getUser().getClient().getCourtesyPA()) {
                fpp = p;
                fps = _session.getFacilityPayorSet(fac, fpp, today, 0);
            }
        }
    	
        if (fps != null && cli != null &&
            getReview() != null &&
            getReview().isOPBH() && fpp != payor) {
          basePayors.add(fpp);
        }
        
        return _session.getPatientPayors(fac, pat, basePayors, today);
    }
    
    /**
     * The current type is listed first, then every distinct type from the patient's programs on
     * the effective date; the result is sorted, so the current type does not stay first.
     */
    private List<ProgramType> getProgramTypes() {
        LocalDate effective = getEffective().toLocalDate();
        if (effective == null)
        	effective = new LocalDate();
        ProgramType programType = getReview();
        Patient pat = _chart.getPatient();
    	List<ProgramType> programTypes = new ArrayList<ProgramType>();
        if (programType != null)
          programTypes.add(programType);
        List<Program> lstPrograms = _session.getPatientPrograms(pat.getId(), effective);
        for (Program prog : lstPrograms)
          if (!programTypes.contains(prog.getProgramType()))
        	  programTypes.add(prog.getProgramType());
        if (programTypes.size() > 0)
          Collections.sort(programTypes);
        return programTypes;
    }
    
    /**
     * Choices come from _fps, with a default of six months, or twelve for HBT program types.
     */
    private void updateDurations() {
    	List<PALength> durations = PALength.getList(_fps);
    	boolean found = false;
        PALength defLength = PALength.SIX_M;
        if (getReview() != null && getReview().isHBT())
          defLength = PALength.TWELVE_M;
      	for (PALength duration : durations)
      		if (duration.equals(defLength))
      			found = true;
      	PALength oldDuration = (PALength) _duration.getSelectedItem();
      	if (oldDuration == null)
      		oldDuration = _pa.getDuration();
      	// A previously chosen duration that the set no longer offers is appended to a copy and
      	// sorted in, so switching payors never silently drops the user's choice.
      	if (oldDuration != null
      		&& !durations.contains(oldDuration)) {
      			List<PALength> newDurations = new ArrayList<PALength>();
      			newDurations.addAll(durations);
      	    durations = newDurations;
      	    durations.add(oldDuration);
      	    Collections.sort(durations);
      	}
      	_duration.setModel(new BoxListModel<String, PALength>(durations));
      	// The default is selected only when nothing was chosen and the set offers it; otherwise
      	// the earlier choice stays.
      	if (oldDuration == null && found)
      		_duration.setSelectedItem(defLength);
      	else if (oldDuration != null)
      		_duration.setSelectedItem(oldDuration);

    }
    
    /**
     * Counts each authorization's current therapist, or its original one when there is none, and
     * returns the most frequent. With A on three rows and B on two, A is returned; ties go to
     * whichever id the map iterates first, and no therapists gives null.
     */
    private Therapist getDefaultTherapist() {
    	Map<Integer,Integer> therapistCnt = new HashMap<Integer,Integer>();
    	List<Authorization> auths = _tableModel.getList();
    	Therapist most = null;
    	int max = 0;
    	
    	for (Authorization auth : auths) {
    		Therapist therapist = auth.getCurrTherapist();
    		if (therapist == null)
    			therapist = auth.getOrigTherapist();
    		if (therapist != null) {
    		  Integer tid = new Integer(therapist.getId());
    		  if (therapistCnt.containsKey(tid))
    		    therapistCnt.put(tid, new Integer(therapistCnt.get(tid).intValue() + 1));
    		  else
    		    therapistCnt.put(tid, new Integer(1));
    		}
    	}

    	for (Integer id : therapistCnt.keySet()) {
    		if (therapistCnt.get(id).intValue() > max) {
    			max = therapistCnt.get(id).intValue();
    			most = _session.getTherapist(id);
    		}
    	}
    	
    	return most;
    }

    private void refreshUsage() {
      List<Authorization> auths = new ArrayList<Authorization>();
      // Selected row indexes are used directly as list positions in the table model.
      int[] rows = _table.getSelectedRows();
      for (int i = 0; i < rows.length; i++)
          auths.add(_tableModel.getList().get(rows[i]));
      handleAuthSelectionChanged(auths);
    }
    
    /**
     * Sets a wait cursor and defers the report update with invokeLater so the cursor can show
     * first; the report receives the earlier cursor.
     */
    private void handleAuthSelectionChanged(final List<Authorization> auths) {
        final Cursor prevCursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            _usage.setAuths(auths, prevCursor);
          }
        });
      }

      private void showEmptyUsagesChanged() {
        final Cursor prevCursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            _usage.setShowEmpty(_showEmpty.isSelected(), prevCursor);
          }
        });
      }
    
    /**
     * Adds a new Authorization to the list, then brings up a dialog allowing
     * it to be edited.  Called via user intervention from the New button.
     */
    private void newAuth() {
    	String paNumber = null;
    	LocalDate eff=null, expires=null;
    	AuthBundle bundle = null;
    	AuthStatus status = AuthStatus.REQUESTED;

    	List<Authorization> auths = _tableModel.getList();
    	// Only the first row decides the defaults, except on DEFUNCT, PREAPPROVED or FINAL PAs,
    	// where rows without a PA number are skipped (marking the status DENIED) until one with a
    	// number supplies its number, bundle and dates as APPROVED. With rows [no number, number
    	// X], the new row gets X and APPROVED.
    	for (Authorization a : auths) {
    		if (_pa.getStatus() == PAStatus.DEFUNCT ||
    			_pa.getStatus() == PAStatus.PREAPPROVED ||
    			_pa.getStatus() == PAStatus.FINAL) {
    			if (a.getPANumber() == null ||
    				a.getPANumber().length() == 0) {
    			  	status = AuthStatus.DENIED;
    			  	continue;
    			} else {
    			  paNumber = a.getPANumber();
    			  status = AuthStatus.APPROVED;
    			  bundle = a.getAuthBundle();
    			  eff = a.getEffective();
    			  expires = a.getExpires();
    			}
    		}
    		break;
    	}

    	Authorization newAuth = new Authorization(0, 0, 0, paNumber, eff, expires, null, bundle,
    			getDefaultTherapist(), null, status,
                _chart.getPatient(), _pa.getMainPayor(), true, _pa);
    	// The row is added only when AuthDialog returns true, so cancelling leaves the list
    	// unchanged.
    	if (AuthDialog.showDialog(this, _session, _chart, _pa, getPayors(), auths, newAuth, _rw)) {
    		auths.add(newAuth);
    		_tableModel.fireTableRowsInserted(auths.size() - 1, auths.size() - 1);
    		checkAuths();
    		// checkAuths can change other rows sharing the new row's bundle, so dirty rows in that
    		// bundle are repainted.
    		if (newAuth.getAuthBundle() != null) {
    		  for (int i = 0; i < auths.size(); i++) {
    			  Authorization auth = auths.get(i);
    			  if (auth != null &&
    			      auth.getAuthBundle() != null &&
    			      auth.getAuthBundle().getId() == newAuth.getAuthBundle().getId() &&
    			      auth.isDirty())
    				  _tableModel.fireTableRowsUpdated(i, i);
    		  }
    		}
    		refreshUsage();
    	}
    }
    
    /**
     * Brings up a dialog allowing an existing Authorization
     * to be edited.   Called via user intervention from the Edit button,
     * or upon double-click on the selected row.
     */
    private void editAuth() {
    	if (_table.getSelectedRowCount() == 1) {
    		int row = _table.getSelectedRow();
    		List<Authorization> auths = _tableModel.getList();
    		// Edits a copy so that cancelling the dialog leaves the row untouched; the copy
    		// replaces the row only on OK.
    		Authorization editedAuth = new Authorization(auths.get(row));
    		// An undated row on a PREAPPROVED PA defaults to the PA's effective date through
    		// effective plus duration minus one day; a six-month duration from day d ends the day
    		// before d plus six months.
    		if (_pa.getStatus() == PAStatus.PREAPPROVED && editedAuth.getEffective() == null && editedAuth.getExpires() == null) {
    			editedAuth.setEffective(getEffective().toLocalDate());
    			if (_pa.getDuration().getField().equals("M") || _pa.getDuration().getField().equals("D")) {
    			  LocalDate endDate = null;
    			  LocalDate beginDate = getEffective().toLocalDate();
    			  if (_pa.getDuration().getField().equals("M"))
    				endDate = beginDate.plusMonths(_pa.getDuration().getAmount()).minusDays(1);
    			  else if (_pa.getDuration().getField().equals("D"))
    				  endDate = beginDate.plusDays(_pa.getDuration().getAmount()).minusDays(1);
    			  editedAuth.setExpires(endDate);
    			}
    			// Without the SUBMIT flag on the facility-payor set, the row gets a placeholder PA
    			// number instead of one from submission.
    			if (!_fps.getPAFlags().get(FacilityPayorSet.PAFlags.SUBMIT.getId()))
    				editedAuth.setPANumber("---n/a---");
    		}
    		// A missing original therapist gets the default therapist; otherwise a missing current
    		// therapist does.
    		if (editedAuth.getOrigTherapist() == null)
    			editedAuth.setOrigTherapist(getDefaultTherapist());
    		else if (editedAuth.getCurrTherapist() == null)
    			editedAuth.setCurrTherapist(getDefaultTherapist());
    		if (AuthDialog.showDialog(this, _session, _chart, _pa, getPayors(), auths, editedAuth, _rw)) {
    			auths.set(row, editedAuth);
    			// On a PREAPPROVED PA the edit spreads to every APPROVED row of the same payor:
    			// each is flagged with setUserWait and gets any missing effective date, through
    			// date or PA number from the edited row.
    			if (_pa.getStatus() == PAStatus.PREAPPROVED) {
    				for (Authorization auth : auths) {
    					if (auth.getStatus() == AuthStatus.APPROVED &&
    						auth.getPayor().equals(editedAuth.getPayor())) {
    						auth.setUserWait(true);
    						if (auth.getEffective() == null)
    							auth.setEffective(editedAuth.getEffective());
    						if (auth.getThru() == null)
    							auth.setThru(editedAuth.getThru());
    						if (auth.getPANumber() == null ||
    							auth.getPANumber().length() == 0)
    							auth.setPANumber(editedAuth.getPANumber());
    					}
    				}
    				
    				try {
    				// An empty expiry field takes the edited row's through date.
    				if (_expires.getDate() == null)
    					_expires.setLocalDate(editedAuth.getThru());
    				} catch (Exception ex) {
    					System.out.println(ex);
    				}

    				// Several rows may have changed, so the whole table is refreshed rather than
    				// one row.
    				_tableModel.fireTableDataChanged();
    			} else
    				_tableModel.fireTableRowsUpdated(row, row);
    			checkAuths();
        		if (editedAuth.getAuthBundle() != null) {
      		  for (int i = 0; i < auths.size(); i++) {
      			  Authorization auth = auths.get(i);
      			  if (auth != null &&
      			      auth.getAuthBundle() != null &&
      			      auth.getAuthBundle().getId() == editedAuth.getAuthBundle().getId() &&
      			      auth.isDirty())
      				  _tableModel.fireTableRowsUpdated(i, i);
      		  }
      	        }
      			refreshUsage();
      		}
    	} else
    		MsgDlg.showError(this, "Single selection required.");
    }
    
    /**
     * Removes the selected Authorization from the list.  Called via user
     * intervention from the Delete button.
     */
    private void deleteAuth() {
    	if (_table.getSelectedRowCount() == 0) {
            MsgDlg.showError(this, "Selection required.");
            return;
        }
	
        int[] rows = _table.getSelectedRows();
        List<Authorization> auths = _tableModel.getList();

        // Checks every selected row first, so a PREAPPROVED PA with any submitted row (nonzero
        // proposed) loses none of the selection.
        Authorization[] toBeRemoved = new Authorization[rows.length];
        for (int i = 0; i < rows.length; i++) {
            toBeRemoved[i] = auths.get(rows[i]);
            if (_pa.getStatus() == PAStatus.PREAPPROVED &&
            		toBeRemoved[i].getProposed() != 0) {
            	MsgDlg.showError(this, "Submitted authorizations cannot be deleted.");
            	return;
            }
        }
        // removeAll drops every list element equal to a selected one.
        auths.removeAll(Arrays.asList(toBeRemoved));

        _tableModel.fireTableDataChanged();
        checkAuths();
    }
    
    /**
     * Clones an Authorization and allows it to be edited for changes.
     */
    private void cloneAuth() {
    	if (_table.getSelectedRowCount() == 1) {
    		List<Authorization> auths = _tableModel.getList();
    		Authorization editedAuth = auths.get(_table.getSelectedRow());
    		// clone it!
    		editedAuth = new Authorization(editedAuth);
    		// Clearing the id makes the copy a new row, which checkAuthsNoLevels treats as
    		// adjustable.
    		editedAuth.clearId();
    		// On a PREAPPROVED PA the copy is marked unsubmitted, so deleteAuth will accept it.
    		if (_pa.getStatus() == PAStatus.PREAPPROVED)
    			editedAuth.setProposed(0);
    		if (AuthDialog.showDialog(this, _session, _chart, _pa, getPayors(), auths, editedAuth, _rw)) {
    			auths.add(editedAuth);
    			_tableModel.fireTableRowsInserted(auths.size() - 1, auths.size() - 1);
    			checkAuths();
    			if (editedAuth.getAuthBundle() != null) {
    			  // Stops before the last row, which is the clone itself.
    			  for (int i = 0; i < auths.size() - 1; i++) {
      			  Authorization auth = auths.get(i);
      			  if (auth != null &&
      			      auth.getAuthBundle() != null &&
      			      auth.getAuthBundle().getId() == editedAuth.getAuthBundle().getId() &&
      			      auth.isDirty())
      				  _tableModel.fireTableRowsUpdated(i, i);
    			  }
    			}
    			refreshUsage();
    		}
    	} else
    		MsgDlg.showError(this, "Single selection required.");
    }
    
    /**
     * Saves all data to the underlying PA and closes the dialog.
     */
    private void save() {
    	// Reads the screen into _pa and validates; an exception from either becomes the error
    	// shown to the user.
    	Object error = null;
        try {
            readScreen(true);
            error = validate(_session, _chart.getPatient(), _pa);
        } catch (Exception ex) {
        	ex.printStackTrace();
            if (error == null)
            	error = ex;
            else
            	error = ex.getMessage();
        }

        // This one rehab error from validate can be waived by answering Yes to the eligibility
        // prompt; any other error blocks saving.
        if (error == "\nRemove Rehab Authorizations from Request.\n" +
"Remove Rehab from Goals and Objectives on TxPlan." &&
        	JOptionPane.showConfirmDialog(PriorAuthDialog.this,
   					"\nAre MEDICAID Mental Health Rehab requirements met for this Patient?\n\n" +
   					"This Prior Authorization Request includes Mental Health Rehabilitation Services (Rehab MH).\n" +
   					"As of 08/01/2014 MEDICAID patient eligibility criteria for Rehab MH are as follows: \n" +
   					"Adults must: \n" +
   					"- have a history of psychiatric hospitalization or admissions to crisis centers; \n" +
   					"- have been determined disabled by the Social Security Administration for mental health reasons; \n" +
   					"- reside in residential care facilities; or \n" +
   					"- be receiving services through a specialty court program. \n\n" +
   					"Children must have: \n" +
   					"- a history of psychiatric hospitalization or admissions to crisis centers; \n" +
   					"- been determined disabled by the Social Security Administration for mental health reasons; \n" +
   					"- a current Individual Education Plan (IEP) or 504 Plan for emotional disturbance; or \n" +
   					"- been evaluated by a school psychologist, licensed psychologist, or psychiatrist and determined to be 'at risk'.",
   					"MEDICAID Rehab Requirements Met for Patient?",
   					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
   				error = null;
        
        // The dialog stays open after an error so the user can correct the fields.
        if (error != null) {
        	MsgDlg.showError(this, "Error saving PriorAuth: " + error);
          return;
        }
        
        // For PAs other than REVIEW and FINAL, each bundle whose amounts come out under is
        // reported, and a Yes maximizes the amounts across the PA for its effective date.
        if (_pa.getStatus() != PAStatus.REVIEW && _pa.getStatus() != PAStatus.FINAL) {
          Object underAmount;
          Map authAmounts = _pa.getAuthAmounts(_session);
          for (AuthBundle authBundle : (Set<AuthBundle>) authAmounts.keySet()) {
            underAmount = _pa.checkUnder(_session, _chart.getPatient(), authAmounts, authBundle);
            if (underAmount != null && JOptionPane.showConfirmDialog(PriorAuthDialog.this,
                underAmount.toString() + "\nDo you want to maximize the units?",
                "Maximize Units?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
              _pa.maxAuthAmounts(_session, _pa.getEffective().toLocalDate());
          }
        }
        
        // Only a successful save reaches this point; showDlg then returns true.
        _canceled = false;
        dispose();
    }
    
    /**
     * Closes the dialog without changing anything.  If readScreen succeeds,
     * then comparePA is used to determine if anything was changed.  If anything
     * was changed, then the user is prompted to see if they want to discard
     * those changes.
     */
    private void cancel() {
    	boolean error = false;
		try {
			// readScreen writes the controls into _pa first, so the comparison reflects what is on
			// screen; a failed read always prompts.
			readScreen(false);
		} catch (Exception e) {
			error = true;
		}
		
    	// Unchanged data closes at once; otherwise Yes discards by restoring the snapshot and No
    	// keeps the dialog open.
    	if ((!error && comparePA(_pa, _origPA)) ||
    		JOptionPane.showConfirmDialog(PriorAuthDialog.this,
    		"Discard Changes?", "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
    		_pa = _origPA;
    		_canceled = true;
    		dispose();
    		return;
    	}
    }
    
    /**
     * Generates REQUESTED authorizations from the chart's last treatment plan for each payor; with
     * no plans it returns an empty list. Rows need a service with objectives required, a
     * code-payor entry for that payor and service active on the date, a code carrying the program
     * type, an AUTOGEN code group and a valid patient age.
     */
    static List<Authorization> getAuthsFromTxPlan(Session session, Chart chart, ProgramType pt, LocalDate eff, List<Payor> payors, PriorAuth pa) {
      List<TxPlan> txPlans = chart.getTxPlans();
      List<Authorization> authList = new ArrayList<Authorization>();
      if (txPlans.size() == 0)
        return authList;
      // Patient information
      Patient pat = chart.getPatient();
      // TxPlan Services
      Set<TxService> txServices = txPlans.get(txPlans.size() - 1).getTxServices();
      List<ProgramType> programTypes = new ArrayList<ProgramType>();
      // Create a list of program types
      List<Program> lstPrograms = session.getPatientPrograms(pat.getId(), eff);
      for (Program prog : lstPrograms)
        if (!programTypes.contains(prog.getProgramType()))
          programTypes.add(prog.getProgramType());
      
      boolean subsetBuild = false;
      Set<TxService> origTxServices = new HashSet<TxService>();
      // Modifications, reconsiderations and responses rebuild only part of the list from the
      // original PA.
      if (pa.getPAType() == PAType.MODIFICATION ||
        pa.getPAType() == PAType.RECONSIDERATION ||
        pa.getPAType() == PAType.RESPONSE) {
      	subsetBuild = true;
      }
      // The original PA's plan is its authorized plan when that id is positive, otherwise its
      // requested plan.
      if (subsetBuild)
      	origTxServices = chart.getTxPlan(pa.getOriginalPA().getTxPlanAuth() > 0 ? pa.getOriginalPA().getTxPlanAuth()
      		: pa.getOriginalPA().getTxPlanReq()).getTxServices();
      
      // Build a list of auths based on the txplan and txservice codes
      for (Payor payor : payors)
        for (ProgramType progType : programTypes)
          for (TxService ts : txServices) {
            for (CodePayor codePayor : session.getCodePayors())
              if (ts.objsRequired() &&
                  codePayor.getPayor() == payor &&
                  pt.getId() == progType.getId() &&
                  ts.getId() == codePayor.getTxService() &&
                  DateUtils.betweenClosed(
                    eff, codePayor.getEffective(), codePayor.getExpires())) {
                Code code = session.getCode(codePayor.getCode());
                 if ((code != null &&
                     code.hasProgramType(session, progType, eff) &&
                     session.getCCGByCode(code, payor, eff) != null &&
                     session.getCCGByCode(code, payor, eff).getFlag(ClientCodeGroup.Flags.AUTOGEN)) &&
                     code.ageValid(eff, pat.getDoB())) {
                  boolean processAuth = false;
                  Authorization auth = new Authorization(0, 0, 0, null, null, null, code,
                    null, null, null, AuthStatus.REQUESTED,
                    pat, payor, true, pa);
                  // Duplicates are skipped by equals; services already on the original plan carry
                  // over only codes the original PA had for the same payor, code number and
                  // modifiers, while new services are always added.
                  if (!authList.contains(auth)) {
                    // services already on the original PA's tx plan only carry over existing auths
                    if (subsetBuild && origTxServices.contains(ts)) {
                      for (Authorization origAuth: pa.getOriginalPA().getAuths())
                        if (auth.getPayor().equals(origAuth.getPayor()) &&
                          auth.getCode().getCodeNum().equals(origAuth.getCode().getCodeNum()) &&
                          auth.getCode().getModifiers().equals(origAuth.getCode().getModifiers()))
                          processAuth = true;
                    } else
                      processAuth = true;
                    if (processAuth)
                      authList.add(auth);
                  }
                }
              }
          }

      // Now, if the PA level requires it,
      // add the treatment plan review code for all payors
      if (pt.tprRequired(pa.getPALevel().getId())) {
        Set<Payor> tprPayors = new HashSet<Payor>();
        for (Payor payor : payors)
          for (ProgramType progType : programTypes)
            for (CodePayor codePayor : session.getCodePayors())
              if (codePayor.getPayor() == payor &&
                  pt.getId() == progType.getId() &&
                  !tprPayors.contains(payor) &&
                  DateUtils.betweenClosed(
                    eff, codePayor.getEffective(), codePayor.getExpires())) {
                Code code = session.getCode(codePayor.getCode());
                if (code != null &&
                    code.isTreatmentPlanReview(session, eff) &&
                    code.hasProgramType(session, progType, eff) &&
                    code.ageValid(eff, pat.getDoB())) {
                  ClientCodeGroup ccg = session.getCCGByCode(code, payor, eff);
                  FacilityPayorSet fps = session.getFacilityPayorSet(pa.getFacility(),
                    payor, eff);
                  if (ccg != null &&
                      ccg.getFlag(ClientCodeGroup.Flags.AUTOGEN) &&
                      fps.getRateSet().equals(codePayor.getRateSet())) {
                    tprPayors.add(payor);
                    authList.add(new Authorization(0, 0, 0, null, null, null, code,
                      null, null, null, AuthStatus.REQUESTED,
                      pat, payor, true, pa));
                  }
                }
              }
      }

      // Sorted by the authorizations' natural order before returning.
      if (authList.size() > 0)
        Collections.sort(authList);
      return authList;
    }
}
