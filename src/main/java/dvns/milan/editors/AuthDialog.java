/*
 * Modal Swing editor for one Authorization under a prior auth on a patient chart. The constructor
 * keeps a copy of the authorization as a baseline. It enables each field according to the
 * prior-auth status and the session permissions, then lays out the form; picking a payor rebuilds
 * the service codes through getCodes. OK runs save, which writes the screen into the authorization
 * with readScreen, checks it, and may align other authorizations in the same bundle. Cancel, Close
 * and closing the window run cancel, which compares a throwaway read of the screen against the
 * baseline; the _canceled flag carries the outcome back to showDialog.
 */
package dvns.milan.editors;

import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.AuthBundle;
import dvns.milan.data.AuthUsage;
import dvns.milan.data.Authorization;
import dvns.milan.data.Authorization.AuthStatus;
import dvns.milan.data.Chart;
import dvns.milan.data.Code;
import dvns.milan.data.CodePayor;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.PALevel;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.PriorAuth.PAStatus;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.IdUtils;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.joda.time.LocalDate;

/**
 The AuthDialog class provides a dialog for handling and maintaining
 Authorization
 */
public class AuthDialog extends JDialog {

    /**
     * Its id is passed to AuthBundle.getAuthBundle when save picks the bundle.
     */
    private PALevel _level;    /* level for auth query */
    /**
     * Prior-auth status; almost every enable rule, the status choices and the layout branch on it.
     */
    private PAStatus _pas;    /* current prior auth status */
    private Chart _chart;    /* chart we're working on */
    private ProgramType _progType; /* current program type */
    private Session _session;    /* current session */
    /**
     * Date for code lookup and validation: the prior auth's effective date, replaced by the
     * authorization's own effective date when that is set.
     */
    private LocalDate _effective;
    private Patient _patient;
    private Facility _facility;

    /**
     * Copy taken before any edit; cancel compares against it, and statusChanged and save read its
     * id, usages, bundle and status from it.
     */
    private Authorization _origAuth;
    /**
     * The caller's object itself; readScreen writes into it at the start of save, so it holds
     * screen values even when save then stops.
     */
    private Authorization _auth;
    private JSpinner _proposed;
    private JSpinner _granted;
    private JTextField _paNumber;
    private DateTimeEditor _from;
    private DateTimeEditor _thru;
    private JCheckBox _userWait;
    private JComboBox _code;
    private JComboBox _status;
    private JComboBox _payor;
    private LinkBox _origTherapist;
    /**
     * Built only for FINAL, or PREAPPROVED with a nonzero proposed count; while null, readScreen
     * stores the original therapist as the current one.
     */
    private LinkBox _currTherapist;
    /**
     * Created only when the Edit button is shown; edit() later turns it into OK.
     */
    private JButton _edit;
    /**
     * Set true only by cancel; showDialog returns its negation, so a dialog closed by a successful
     * save reports true.
     */
    boolean _canceled;

    /**
     * When true, getCodes does not filter codes by the allowed services.
     */
    private boolean _isProposed;
    /**
     * The caller's list; after a successful bundle sync its entries are replaced in place by
     * index.
     */
    private List<Authorization> _otherAuths;
    /**
     * Service ids accepted by getCodes when the prior auth is not PROPOSED.
     */
    private Set<Integer> _services;

    /**
     Shows the dialog; returns true unless the user canceled.
     */
    public static boolean showDialog(Dialog owner, Session session, Chart chart, PriorAuth pa, List<Payor> payors, List<Authorization> otherAuths, Authorization auth, boolean edit) {

        AuthDialog qd = new AuthDialog(owner, session, chart, pa, payors, otherAuths, auth, edit);
        qd.pack();
        // When UIUtils.forceFit returns false, the dialog is placed here instead: by
        // UIUtils.center without a parent, otherwise relative to the owner.
        if (!UIUtils.forceFit(qd)) {
            if (qd.getParent() == null) {
                UIUtils.center(qd);
            } else {
                qd.setLocationRelativeTo(qd.getParent());
            }
        }
        // The dialog is modal, so this call blocks until save or cancel disposes it.
        qd.setVisible(true);
        return (!qd._canceled);
    }

    private AuthDialog(Dialog owner, final Session session, Chart chart, PriorAuth pa, List<Payor> payors, List<Authorization> otherAuths, final Authorization auth, boolean edit) {
        super(owner, "Authorization Editor", true);

        int i;
        int txPlanId;
        int max;
        ArrayList<Therapist> therapists;
        Object[] statuses;
        BoxListModel model;

        _auth = auth;
        _session = session;
        _patient = chart.getPatient();
        _chart = chart;
        _otherAuths = otherAuths;

        _pas = pa.getStatus();
        _level = pa.getPALevel();
        _facility = pa.getFacility();
        _progType = pa.getProgramType();
        _origAuth = new Authorization(auth);

        _effective = pa.getEffective().toLocalDate();
        if (pa.getStatus() == PAStatus.PROPOSED) {
            _isProposed = true;
        }
        _services = new HashSet<Integer>();
        if (auth != null && auth.getEffective() != null)
            _effective = auth.getEffective();

        /* proposed and granted, go easy on spinners */
        if (_pas == PAStatus.PREAPPROVED || _pas == PAStatus.FINAL) {
            max = auth.getProposed();
            _proposed = new JSpinner(new SpinnerNumberModel(max, max, 9999, 1));
        } else {
            max = Math.max(1, auth.getProposed());
            _proposed = new JSpinner(new SpinnerNumberModel(max, 1, 9999, 1));
        }
        boolean usages = (_origAuth.getAuthUsages() != null && _origAuth.getAuthUsages().size() > 0);
        // Editing needs the edit argument and CHARTPAEDIT, and is refused under NERF.
        boolean canEdit = (edit && session.hasPerm(Session.Perm.CHARTPAEDIT) && !session.hasPerm(Session.Perm.NERF));
        // CLERK users on DEFUNCT or FINAL prior auths get the Edit button instead of OK.
        boolean canManage = (canEdit && (_pas == PAStatus.DEFUNCT || _pas == PAStatus.FINAL) && session.hasPerm(Session.Perm.CLERK));
        // The && binds tighter than ||, so this reads PROPOSED, or PREAPPROVED with a proposed
        // count of 0.
        boolean editPayor = (canEdit && (_pas == PAStatus.PROPOSED || (_pas == PAStatus.PREAPPROVED) && max == 0));
        boolean finalize = (canEdit && session.hasPerm(Session.Perm.CHARTPAFINAL));

        // Sorts the caller's payor list in place.
        if (payors.size() > 0)
            Collections.sort(payors);

        // Proposed units are editable only while the prior auth is PROPOSED.
        _proposed.setEnabled(canEdit && (_pas == PAStatus.PROPOSED));
        _proposed.setToolTipText("Units per PA");
        // With usages the shown granted count is their sum, skipping non-positive entries: usages
        // granting 5, 0 and 3 show 8.
        i = auth.getGranted();
        if (auth.getAuthUsages() != null && auth.getAuthUsages().size() > 0) {
            i = 0;  /* must tally usages */
            for (AuthUsage use : auth.getAuthUsages()) {
                if (use.getGranted() > 0) {
                    i += use.getGranted();
                }
            }
        }
        // The value must lie in 0..9999, or the SpinnerNumberModel constructor throws.
        _granted = new JSpinner(new SpinnerNumberModel(i, 0, 9999, 1));
        _granted.setEnabled(finalize && (_pas == PAStatus.PREAPPROVED) && !usages);
        _granted.setToolTipText("Units per PA");
        _paNumber = UIUtils.createTextField(auth.getPANumber(), 10);
        _paNumber.setEnabled(finalize && (_pas == PAStatus.PREAPPROVED));
        _from = new DateTimeEditor(auth.getEffective(), "Effective");
        _from.setEnabled(finalize && (_pas == PAStatus.PREAPPROVED));
        _thru = new DateTimeEditor(auth.getThru(), "Through");
        _thru.setEnabled(finalize && (_pas == PAStatus.PREAPPROVED));
        // All three statuses by default, then narrowed: a null status offers only REQUESTED;
        // PREAPPROVED offers APPROVED or DENIED; FINAL keeps all three only for a REQUESTED
        // authorization; otherwise APPROVED stays fixed, and any prior-auth status but PAUW or
        // DEFUNCT offers only REQUESTED.
        statuses = new Object[]{AuthStatus.REQUESTED, AuthStatus.APPROVED, AuthStatus.DENIED};
        if (auth.getStatus() == null)
            statuses = new Object[]{AuthStatus.REQUESTED};
        else if (_pas == PAStatus.PREAPPROVED)
            statuses = new Object[]{AuthStatus.APPROVED, AuthStatus.DENIED};
        else if (_pas == PAStatus.FINAL) {
            if (auth.getStatus() != AuthStatus.REQUESTED)
                statuses = new Object[]{AuthStatus.APPROVED, AuthStatus.DENIED};
        } else if (auth.getStatus() == AuthStatus.APPROVED)
            statuses = new Object[]{AuthStatus.APPROVED};
        else if (_pas != PAStatus.PAUW && _pas != PAStatus.DEFUNCT)
            statuses = new Object[]{AuthStatus.REQUESTED};

        /* services always allowed, plus those of the treatment plan */
        _services.add(1);
        _services.add(16);
        // The authorized treatment plan wins over the requested one; 0 means none. A plan id
        // missing from the chart leaves only the two base services.
        txPlanId = pa.getTxPlanAuth();
        if (txPlanId == 0) {
            txPlanId = pa.getTxPlanReq();
        }
        if (txPlanId != 0) {
            TxPlan plan = IdUtils.find(_chart.getTxPlans(), txPlanId);
            if (plan != null) {
                for (TxService service : plan.getTxServices()) {
                    _services.add(service.getId());
                }
            }
        }
        _status = new JComboBox(statuses);
        _status.setSelectedItem(auth.getStatus());
        // Existing usages lock the status as well as the granted count.
        _status.setEnabled(finalize && (_pas == PAStatus.PREAPPROVED) && !usages);
        // The listener is added after the initial selection, so it does not fire before _payor and
        // the other boxes it touches exist. Reacting only to SELECTED skips the DESELECTED event
        // of the same change.
        _status.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    statusChanged();
                }
            }
        });

        _payor = new JComboBox(payors.toArray());
        // Selected before the listener below is attached, so the listener, which reads _code,
        // never runs before _code is built.
        _payor.setSelectedItem(auth.getPayor());
        _payor.setEnabled(editPayor);
        _payor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Payor payor = (Payor) _payor.getSelectedItem();
                Code origcode = (Code) _code.getSelectedItem();
                // The codes are rebuilt for the new payor. The previous code is selected again;
                // getCodes always lists the authorization's stored code, so that code stays
                // available under every payor.
                List<Code> codes = getCodes(session, payor, auth);
                _code.setModel(new BoxListModel<String, Code>(codes));
                if (origcode != null) {
                    _code.setSelectedItem(origcode);
                }
            }
        });

        List<Code> codes = getCodes(session, auth.getPayor(), auth);
        _code = new JComboBox();
        _code.setModel(new BoxListModel<String, Code>(codes));
        _code.setSelectedItem(auth.getCode());
        _code.setEnabled(editPayor);

        _userWait = new JCheckBox("UserWait", auth.hasUserWait());
        _userWait.setEnabled(finalize && (_pas == PAStatus.PREAPPROVED));

        // Therapists for the patient as of today. Stored original and current therapists are added
        // when missing, so they can still be shown and selected.
        therapists = new ArrayList<Therapist>(session.getPatientTherapists(_patient.getId(), new LocalDate()));
        if (auth.getOrigTherapist() != null && !therapists.contains(auth.getOrigTherapist()))
            therapists.add(auth.getOrigTherapist());
        if (auth.getCurrTherapist() != null && !therapists.contains(auth.getCurrTherapist()))
            therapists.add(auth.getCurrTherapist());
        Collections.sort(therapists);
        model = new BoxListModel(therapists);
        _origTherapist = new LinkBox(model);
        _origTherapist.setSelectedItem(auth.getOrigTherapist());
        _origTherapist.setEnabled(editPayor);

        // The current-therapist box is built only here; its absence picks the single-row layout
        // and the readScreen fallback.
        if (_pas == PAStatus.FINAL || (_pas == PAStatus.PREAPPROVED && max != 0)) {
            model = new BoxListModel(therapists);
            _currTherapist = new LinkBox(model);
            _currTherapist.setSelectedItem(auth.getCurrTherapist());
            _currTherapist.setEnabled((finalize && (_pas == PAStatus.PREAPPROVED)));
        }

        Container c = getContentPane();
        c.setLayout(new GridBagLayout());

        JPanel jp = new JPanel(new GridBagLayout());
        jp.setBorder(BorderFactory.createTitledBorder("Authorization Information"));

        jp.add(new JLabel("Service"), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
        jp.add(_code, new GBC(1, 0, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

        // Without a current-therapist box there is a single Therapist row; otherwise a titled
        // sub-panel holds both therapists.
        if (_currTherapist == null) {
            jp.add(new JLabel("Therapist"), new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
            jp.add(_origTherapist, new GBC(1, 1, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
        } else {
            JPanel ptjp = new JPanel(new GridBagLayout());
            ptjp.setBorder(BorderFactory.createTitledBorder("Therapist"));

            ptjp.add(new JLabel("Original"), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
            ptjp.add(_origTherapist, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
            ptjp.add(new JLabel("Current"), new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
            ptjp.add(_currTherapist, new GBC(1, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
            jp.add(ptjp, new GBC(0, 1, 4, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL, GridBagConstants.NO_INSETS));
        }

        jp.add(new JLabel("Payor"), new GBC(0, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
        jp.add(_payor, new GBC(1, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
        jp.add(_userWait, new GBC(3, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
        jp.add(new JLabel("Proposed"), new GBC(0, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
        jp.add(_proposed, new GBC(1, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
        // For PROPOSED and COMPLETED these rows are left off the form, but the widgets still exist
        // and readScreen still reads them, the status included.
        if (_pas != PAStatus.PROPOSED && _pas != PAStatus.COMPLETED) {
            jp.add(new JLabel("From"), new GBC(2, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
            jp.add(_from, new GBC(3, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
            jp.add(new JLabel("Granted"), new GBC(0, 4, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
            jp.add(_granted, new GBC(1, 4, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
            jp.add(new JLabel("Through"), new GBC(2, 4, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
            jp.add(_thru, new GBC(3, 4, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
            jp.add(new JLabel("Status"), new GBC(0, 5, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
            jp.add(_status, new GBC(1, 5, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
            jp.add(new JLabel("PA#"), new GBC(2, 5, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
            jp.add(_paNumber, new GBC(3, 5, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
        }
        c.add(jp, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.CENTER, GBC.BOTH, new Insets(0, 0, 0, 0)));

        // OK appears only for PROPOSED or PREAPPROVED with editPayor or finalize. Otherwise Edit
        // appears when canManage holds. The last button is labelled Cancel or Close to match.
        boolean finalEnabled = ((editPayor || finalize) && ((_pas == PAStatus.PROPOSED) || (_pas == PAStatus.PREAPPROVED)));
        JPanel bsjp = new JPanel();
        if (finalEnabled) {
            Action a = new AbstractAction("OK") {
                public void actionPerformed(ActionEvent e) {
                    save();
                }
            };
            JButton jb = new JButton(a);
            jb.setMnemonic(KeyEvent.VK_O);
            bsjp.add(jb);
        } else if (canManage) {
            Action a = new AbstractAction("Edit") {
                public void actionPerformed(ActionEvent e) {
                    edit();
                }
            };
            _edit = new JButton(a);
            _edit.setMnemonic(KeyEvent.VK_E);
            bsjp.add(_edit);
        }
        Action a = new AbstractAction((finalEnabled ? "Cancel" : "Close")) {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        };
        JButton jb = new JButton(a);
        jb.setMnemonic(KeyEvent.VK_C);
        bsjp.add(jb);
        // The Cancel/Close button is the default, so Enter routes to cancel, not to save.
        getRootPane().setDefaultButton(jb);

        // Closing the window goes through cancel, so changes on screen bring up the discard
        // prompt.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        c.add(bsjp, new GBC(0, 1, 1, 1, 1.0, 1.0, GBC.CENTER, GBC.NONE, new Insets(0, 0, 0, 0)));
    }

    /**
     * Unlocks a FINAL or DEFUNCT authorization for a clerk. statusChanged applies the enable rules
     * for the current status choice, then the same button is rebound to save under the label OK.
     */
    private void edit() {

        if (_currTherapist != null && (_pas != PAStatus.DEFUNCT)) {
            _currTherapist.setEnabled(true);
        }
        statusChanged();
        Action a;
        a = new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        };
        // The same button gets a new action, so its mnemonic must be set again, from E to O.
        _edit.setAction(a);
        _edit.setMnemonic(KeyEvent.VK_O);
    }


    /**
     * Lists the service codes offered for a payor, with the authorization's own code first. The
     * lookup date is the authorization's effective date, else _effective. With no FacilityPayorSet
     * for facility, payor and date, only the stored code is returned.
     */
    private List<Code> getCodes(Session session, Payor payor, Authorization auth) {

        List<Code> rtc = new ArrayList<Code>();
        FacilityPayorSet fps;
        LocalDate date = _effective;

        if (auth.getCode() != null)
            rtc.add(auth.getCode());
        if (auth.getEffective() != null)
            date = auth.getEffective();
        fps = session.getFacilityPayorSet(_facility, payor, date, 0);
        if (fps != null) {
            for (CodePayor cp : session.getCodePayors()) {

                // Payor and rate set are matched by reference, not equals. The service filter
                // applies only when the prior auth is not PROPOSED.
                if ((cp.getPayor() != payor) || (cp.getRateSet() != fps.getRateSet()) || (!_isProposed && !_services.contains(cp.getTxService())))
                    continue;
                // Each kept code-payor link must cover the date, ends included. The code must not
                // be flagged PREAUTH, must be flagged REQ_AUTH, and must be valid for the program
                // type and the patient's age on that date; duplicates are dropped.
                if (DateUtils.betweenClosed(date, cp.getEffective(), cp.getExpires())) {
                    Code code = session.getCode(cp.getCode());
                    if (code != null && !rtc.contains(code) && !code.getFlag(Code.Flags.PREAUTH)
                            && code.getFlag(Code.Flags.REQ_AUTH) && code.hasProgramType(session, _progType, date) &&
                            code.ageValid(date, _patient.getDoB()))
                        rtc.add(code);
                }
            }
        }
        if (rtc.size() > 0)
            Collections.sort(rtc);
        return (rtc);
    }

    /**
     * Recomputes which fields are editable from the selected status. An authorization is open for
     * PA data when APPROVED is selected or it has never been saved (id 0 or less). DEFUNCT keeps
     * PA data locked, and usages keep the granted count locked.
     */
    private void statusChanged() {
        boolean origUsed;
        boolean editPA;
        boolean defunct;
        boolean edit;
        boolean usages;
        AuthBundle prepay = _origAuth.getAuthBundle();
        int i;

        i = (_origAuth.getAuthUsages() != null) ? _origAuth.getAuthUsages().size() : 0;
        usages = (i > 0);

        origUsed = (_origAuth.getId() > 0);
        defunct = (_pas == PAStatus.DEFUNCT);
        // Example: a saved authorization (id 7) with DENIED selected gives edit false, so the
        // status box is enabled and the PA fields are disabled and cleared. Choosing APPROVED then
        // disables the status box itself.
        edit = (_status.getSelectedItem() == AuthStatus.APPROVED || !origUsed);
        editPA = (edit && !defunct);

        _status.setEnabled(!edit && !defunct);
        _paNumber.setEnabled(editPA);
        _from.setEnabled(editPA);
        _thru.setEnabled(editPA);
        _granted.setEnabled(edit && !usages);
        _userWait.setEnabled(edit);
        // Clearing means readScreen later stores an empty PA number, 0 granted and null dates.
        if (edit == false) {
            _paNumber.setText("");
            _granted.setValue(new Integer(0));
            _from.setDate(null);
            _thru.setDate(null);
        }
        // A saved authorization outside PROPOSED keeps payor, proposed units, code and original
        // therapist fixed. Otherwise those four are enabled.
        if (origUsed && _pas != PAStatus.PROPOSED) {
            _payor.setEnabled(false);
            _proposed.setEnabled(false);
            _code.setEnabled(false);
            _origTherapist.setEnabled(false);
        } else {
            _payor.setEnabled(true);
            _proposed.setEnabled(true);
            _code.setEnabled(true);
            _origTherapist.setEnabled(true);
        }
    }

    /**
     * Writes the screen into _auth and runs the checks in order: Approved-to-Denied on FINAL,
     * over-granting, bundle choice, validation, bundle sync, then the UserWait prompt. The dialog
     * closes only when every step passes. A non-null retVal is the error text shown to the user.
     */
    private void save() {
        int i;
        Object retVal = null;
        boolean usages;
        List<Authorization> synced = null;

        i = (_origAuth.getAuthUsages() != null) ? _origAuth.getAuthUsages().size() : 0;
        usages = (i > 0);
        try {
            // Any exception here, such as a bad PA number, ends up in the catch and its message
            // becomes the error.
            readScreen();
            if (_pas == PAStatus.FINAL && _auth.getStatus().equals(AuthStatus.DENIED) && _origAuth.getStatus().equals(AuthStatus.APPROVED)) {
                MsgDlg.showError(this, "Changing the status from Approved to Denied is not allowed.");
                return;
            }
            // Example: proposed 10, granted 12 asks for confirmation; with usages the check is
            // skipped.
            if (_auth.getGranted() > _auth.getProposed() && !usages) {
                if (JOptionPane.showConfirmDialog(this, "Do you really want to grant " +
                        "more than the proposed?", "Warning", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                    return;
            }
            // The bundle before recomputing; it is also used below to find the companion
            // authorizations.
            AuthBundle origBundle = _auth.getAuthBundle();
            AuthBundle bundle = AuthBundle.getAuthBundle(_session, _auth, _progType, _effective, _patient.getDoB(), _level.getId());
            // The bundle is replaced only when one side is null or the ids differ.
            if (((origBundle == null && bundle != null) || (origBundle != null && bundle == null)) || (origBundle != null && bundle != null && origBundle.getId() != bundle.getId())) {
                _auth.setAuthBundle(bundle);
            }
            /* Update other auths in bundle. */
            retVal = _auth.validate(_session, _facility, new LocalDate(_effective));
            if (retVal == null && origBundle != null) {
                boolean sync = false;
                Authorization otherAuth;
                List<Authorization> companion = new ArrayList<Authorization>();
                // Companions are other list entries in the original bundle. Unsaved entries (id 0)
                // always count; saved ones count unless they share this authorization's id.
                for (Authorization other : _otherAuths) {
                    if (other.getAuthBundle() != null && other.getAuthBundle().getId() == origBundle.getId()) {
                        if (other.getId() == 0 || other.getId() != _auth.getId()) {
                            companion.add(other);
                        }
                    }
                }
                /* Make sure all in bundle have the same effective, expires and PAnum. */
                if (companion.size() > 0) {
                    for (Authorization other : companion) {
                        // Objects.equals makes two null dates, or two null PA numbers, count as
                        // matching.
                        if (!Objects.equals(other.getEffective(), _auth.getEffective()) || !Objects.equals(other.getExpires(), _auth.getExpires()) ||
                                !Objects.equals(other.getPANumber(), _auth.getPANumber())) {
                            sync = true;
                            break;
                        }
                    }
                }
                if (sync) {
                    if (JOptionPane.showConfirmDialog(this, "The Effective, Expires, and PANum must match for all Authorizations in the same bundle.\n" +
                            "Update remaining Authorizations to match?", "Update Remaining Authorizations", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        // Declining stops the whole save and leaves the dialog open.
                        return;
                    }
                    // Every list entry in the original bundle is replaced by a validated copy
                    // carrying this authorization's dates and PA number; the first validation
                    // failure stops the loop, and the caller's list is updated only once the
                    // save succeeds.
                    synced = new ArrayList<Authorization>(_otherAuths);
                    for (i = 0; i < _otherAuths.size(); i++) {
                        otherAuth = _otherAuths.get(i);
                        if (otherAuth.getAuthBundle() != null && otherAuth.getAuthBundle().getId() == origBundle.getId()) {
                            otherAuth = new Authorization(otherAuth);
                            otherAuth.setEffective(_auth.getEffective());
                            otherAuth.setExpires(_auth.getExpires());
                            otherAuth.setPANumber(_auth.getPANumber());
                            retVal = otherAuth.validate(_session, _facility, _effective);
                            if (retVal != null) {
                                // The failing authorization's id is put in front of its validation
                                // message.
                                retVal = "Error updating Authorization " + otherAuth.getId() + " to match: " + retVal;
                                break;
                            }
                            synced.set(i, otherAuth);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            retVal = ex.getMessage();
        }
        // Saving an APPROVED authorization without UserWait needs one more confirmation; No leaves
        // the dialog open.
        if (retVal == null && _auth.getStatus() == AuthStatus.APPROVED && !_auth.hasUserWait()) {
            if (JOptionPane.showConfirmDialog(this, "Are you sure that you want to\n" +
                    "skip UserWait for claims billed\n" +
                    "for this authorization?", "Skip UserWait?", JOptionPane.YES_NO_OPTION) !=
                    JOptionPane.YES_OPTION)
                return;
        }
        if (retVal == null) {
            // Synced copies replace the caller's entries index for index; the list keeps its size.
            if (synced != null) {
                for (i = 0; i < synced.size(); i++) {
                    _otherAuths.set(i, synced.get(i));
                }
            }
            _canceled = false;
            dispose();
        } else {
            MsgDlg.showError(this, retVal);
        }
    }

    /**
     * Reads the screen into a throwaway copy of the baseline by swapping _auth for the read and
     * restoring it in finally, so the caller's object is not touched. Unchanged screens close at
     * once. A read that throws, such as on a bad PA number, counts as changed and brings up the
     * prompt.
     */
    private void cancel() {

        boolean screenRead = true;
        Authorization auth = _auth;
        Authorization screen = new Authorization(_origAuth);

        _auth = screen;
        try {
            readScreen();
        } catch (Exception ex) {
            screenRead = false;
        } finally {
            _auth = auth;
        }
        if (screenRead && screen.equals(_origAuth)) {
            _canceled = true;
            dispose();
            return;
        }
        if (JOptionPane.showConfirmDialog
                (this, "Discard Changes?", "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            _canceled = true;
            dispose();
        }
    }

    /**
     * Copies every widget into _auth. It throws before any field is written when the PA number
     * fails the rule for approved authorizations.
     */
    private void readScreen() throws Exception {
        int granted;
        Code code;
        Payor payor;
        Therapist origth;
        Therapist currth;
        String str;
        AuthStatus status;

        str = _paNumber.getText();
        payor = (Payor) _payor.getSelectedItem();
        code = (Code) _code.getSelectedItem();
        origth = (Therapist) _origTherapist.getSelectedItem();
        // Without a current-therapist box, the original therapist is stored as the current one
        // too.
        currth = (_currTherapist == null) ? origth : (Therapist) _currTherapist.getSelectedItem();
        status = (AuthStatus) _status.getSelectedItem();
        // For an APPROVED status with a payor whose bill type id is above 999, the PA number must
        // be exactly ten digits: "12345-6789" fails on the dash, and "123456789" fails on its
        // length.
        if (status == AuthStatus.APPROVED && payor.getBillType().getId() > 999) {
            Pattern p = Pattern.compile("\\D");
            if (p.matcher(str).find() || str.length() != 10)
                throw (new Exception("PA Number must be a 10 digit number"));
        }
        _auth.setProposed((Integer) _proposed.getValue());
        /*
               Granted units only apply to an approved authorization
         */
        granted = (status != AuthStatus.APPROVED) ? 0 : ((Integer) _granted.getValue());
        _auth.setGranted(granted);
        _auth.setPayor(payor);
        _auth.setUserWait(_userWait.isSelected());
        _auth.setPANumber(str);
        // Dates may be null, for instance after statusChanged cleared them.
        _auth.setEffective(_from.getDate());
        _auth.setThru(_thru.getDate());
        _auth.setCode(code);
        _auth.setOrigTherapist(origth);
        _auth.setCurrTherapist(currth);
        _auth.setStatus(status);
    }
}
