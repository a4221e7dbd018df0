/*
 * Shows a modal Swing dialog that displays a notice or builds a new one from the user's input, and
 * returns that notice to the caller. The static show method picks a constructor from the kind of
 * parent it is given, and both of those constructors call init. Init fills the choice lists from
 * the session, lays out the fields and wires the buttons. State passes through two static fields:
 * init stores the session and a Result holding the incoming notice, the OK and Cancel actions and
 * the window-closing listener overwrite that Result, and show reads it once the modal setVisible
 * call returns. Because the fields are static, each dialog built replaces the values left by the
 * one before.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.data.LinkItem;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.MultiLook;
import dvns.milan.MilanApp;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.Notice;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * GUI for create or modification of a <code>Notice</code>.
 * 
 */
public class NoticeDialog extends JDialog {
    
    /**
     * Result class
     */
    class Result {
        
        /**
         * Holds the notice that show hands back; null means the caller gets no notice.
         */
        private Notice _n = null;
        
        /** Constructor for Result. */
        public Result () {
            this._n = null;
        }
        
        /** Constructor for Result.
         * @param n Notice. */
        public Result ( Notice n ) {
            this._n = n;
        }

        /** Set result.
         * @param n Notice. */
        public void setResult ( Notice n ) {
            this._n = n;
        }

        /** Get result.
         * @return Notice. */
        public Notice getResult () {
            return this._n;
        }
    }
    
    /**
     * Shared by every dialog instance: init replaces it, the OK, Cancel and window-closing
     * handlers set its notice, and show reads it after the dialog closes.
     */
    private static Result _result;
    /**
     * Set by init before the facility list is built; read there and by the OK action to look up
     * the default time zone.
     */
    private static Session _session;

    /**
     * Show editor dialog
     * @param comp parent component
     * @param s Session
     * @param n Notice
     * @param editable is editable
     * @return Notice
     */
    public static Notice show ( Component comp, 
    		                    Session   s, 
    		                    Notice    n,
    		                    boolean   editable
    		                  ) {
    	
    	// Every branch that goes on to forceFit below assigns a dialog built by one of the
    	// constructors that call init; the other branches return or throw.
    	NoticeDialog dialog = new NoticeDialog();
        if ( comp instanceof Dialog ) {
            // A Dialog parent makes the new dialog modal over that dialog.
            dialog = new NoticeDialog((Dialog)comp, s, n, editable);
        } else if ( comp == null || comp instanceof Frame ) {
            // A null parent is cast to Frame so the Frame constructor is chosen; Swing then gives
            // the dialog its shared hidden owner frame.
            dialog = new NoticeDialog((Frame)comp, s, n, editable);
        } else if ( comp instanceof JComponent ) {
            // Any other Swing component recurses with its top-level ancestor; a component not yet
            // placed in a window has a null ancestor and so reaches the Frame branch on the second
            // call.
            return NoticeDialog.show (  ((JComponent)comp).getTopLevelAncestor(),
                                        s, n, editable );
        } else {
            // Any other parent, such as a plain AWT component or a window that is neither a frame
            // nor a dialog, ends here.
            throw new RuntimeException("Invalid parent component");
        }
        
        MilanApp.forceFit ( dialog , true );
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Closing from the window frame clears the shared result just as Cancel does;
        // DISPOSE_ON_CLOSE then disposes the dialog.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                NoticeDialog._result.setResult(null);
            }
        });
        // The dialog is modal, so this call blocks until OK or Cancel disposes it or the window is
        // closed, and only then is the result read.
        dialog.setVisible(true);
        // Returns null after Cancel or closing the window frame, and the newly built notice after
        // a valid OK.
        return NoticeDialog._result.getResult();
    }

    /**
     * Calls no init, so it builds no fields; used only for the placeholder in show.
     */
    private NoticeDialog () {}
    
    /** Constructor for NoticeDialog. 
     * @param dialog the dialog 
     * @param s Session 
     * @param n Notice
     * @param editable is editable*/
    private NoticeDialog ( Dialog dialog, Session s, Notice n, boolean editable ) {
        // Modal over the parent; the title shows whether the user may edit.
        super ( dialog, (editable ? "Edit Notice" : "View Notice"), true );
        init( s, n, editable );
    }
    
    /** Constructor for NoticeDialog.
     * @param frame the frame 
     * @param s Session
     * @param n Notice
     * @param editable is editable*/
    private NoticeDialog ( Frame frame, Session s, Notice n, boolean editable ) {
        super ( frame, (editable ? "Edit Notice" : "View Notice"), true );
        init( s, n, editable );
    }
    
    /**
     * initialize
     * @param s Session
     * @param n Notice
     * @param editable is editable
     */
    private void init ( Session s, Notice n, boolean editable ) {
        
        // Stored before any list is built because the facility loop below reads the static field,
        // not the parameter.
        NoticeDialog._session = s;
        // Seeds the result with the incoming notice, whose id OK reuses; Cancel and closing the
        // window frame clear it.
        NoticeDialog._result = new Result(n);
        
        // build selection lists
        List<Client> clients = new ArrayList<Client>(2);
        // Only two clients are offered, the bogus client first and the user's own client second; a
        // new notice in a system session selects index 0, the bogus one.
        clients.add(Client.getBogus());
        clients.add(s.getUser().getClient());
        
        List<User> postBys = new ArrayList<User>(10);
        postBys.addAll(s.getUsers());
        // The default poster is the session user, or for a system session the user looked up by
        // the system id.
        User me = s.getUser();
        if ( s.isSystem() ) {
            me = s.getUser(s.getSysId());
        }

        // An existing notice's poster is added when absent from the session users so the combo box
        // can select it below; indexOf compares with equals.
        if ( n != null && postBys.indexOf(n.getPostedBy()) < 0 ) {
            postBys.add(n.getPostedBy());
        }
        // The default poster is added the same way so the editable branch can select it.
        if ( me != null && postBys.indexOf(me) < 0 ) {
            postBys.add(me);
        }
        // Sorted case-insensitively by toString after the extra entries are added, so they take
        // their place among the rest.
        Collections.sort(postBys, new OrderByToStringIgnoreCase());
        
        List<LinkItem> facilities = new ArrayList<LinkItem>(10);
        // The bogus facility is added first; the facilities after it are sorted, so it stays first.
        facilities.add(Facility.getBogus());
        // Only facilities the session gives the user for today, a LocalDate in the default zone,
        // are offered; each becomes a LinkItem carrying the facility id.
        for (Facility f : _session.getUserFacilities(new LocalDate())) {
            facilities.add(new LinkItem(f.getId(), f.toString()));
        }
        // subList is a view, so sorting it reorders the backing list from index 1 on; with only
        // the bogus entry the view is empty and nothing moves.
        Collections.sort(facilities.subList(1, facilities.size()), new OrderByToStringIgnoreCase());
        
        List<LinkItem> roles = new ArrayList<LinkItem>(10);
        for (User.MainRole r : User.MainRole.values()) {
            // Each role is listed with its id; the OK action turns a selected id back into a role
            // by indexing MainRole.values() with it.
            roles.add(new LinkItem(r.getId(), r.toString()));
        }
        Collections.sort(roles, new OrderByToStringIgnoreCase());

        // fields
        JPanel fieldsPanel = new JPanel(new GridBagLayout());
        
        // Bounds shared by all four date editors and defaults for a new notice: the start of day,
        // in the default zone, of the DateUtils end and begin dates.
        DateTime farAhead = DateUtils.LOCALTIMEENDS.toDateTimeAtStartOfDay();
        DateTime farBehind = DateUtils.LOCALTIMEBEGINS.toDateTimeAtStartOfDay();
        
        JComboBox appTypes = new JComboBox(ProgramType.AppType.values());
        JComboBox clientList = new JComboBox(clients.toArray());
        JComboBox postByList = new JComboBox(postBys.toArray());
        JComboBox severities = new JComboBox(Notice.Severity.values());
        JComboBox statuses = new JComboBox(Notice.Status.values());
        JTextArea text = UIUtils.createTextArea(10, 40);
        JTextField subject = UIUtils.createTextField(0);
        // All four editors share the range, the session's time-zone flag, user zone and facility
        // zones; the lock editor differs only in its sixth argument.
        DateTimeEditor postedDate   = new DateTimeEditor( null, farBehind, farAhead, true,
        			      false, true, s.isDifferentTimeZone(),
        			      "Posted On", s.getUserCustomTZ(), s.getFacZones() );
        DateTimeEditor effectDate   = new DateTimeEditor( null, farBehind, farAhead, true,
        			      false, true, s.isDifferentTimeZone(),
        			                  "Effective", s.getUserCustomTZ(), s.getFacZones() );
        DateTimeEditor lockDate     = new DateTimeEditor( null, farBehind, farAhead, true,
        			      false, false, s.isDifferentTimeZone(),
        			                  "Locked", s.getUserCustomTZ(), s.getFacZones() );
        DateTimeEditor expiresDate = new DateTimeEditor( null, farBehind, farAhead, true,
        			         false, true, s.isDifferentTimeZone(),
        			      "Expires", s.getUserCustomTZ(), s.getFacZones() );
        
        // Each label is tied to its field with setLabelFor and given a longer accessible name for
        // screen readers.
        JLabel appTypesLabel = new JLabel("AppType");
        appTypesLabel.setLabelFor(appTypes);
        appTypesLabel.getAccessibleContext().setAccessibleName("application type");
        JLabel clientsLabel = new JLabel("Client");
        clientsLabel.setLabelFor(clientList);
        clientsLabel.getAccessibleContext().setAccessibleName("client");
        JLabel statusLabel = new JLabel("Status");
        statusLabel.setLabelFor(statuses);
        statusLabel.getAccessibleContext().setAccessibleName("status");
        JLabel postByLabel = new JLabel("Posted By");
        postByLabel.setLabelFor(postByList);
        postByLabel.getAccessibleContext().setAccessibleName("posted by");
        JLabel postedDateLabel = new JLabel("Posted On");
        postedDateLabel.setLabelFor(postedDate);
        postedDateLabel.getAccessibleContext().setAccessibleName("date of notice");
        JLabel severitiesLabel = new JLabel("Severity");
        severitiesLabel.setLabelFor(severities);
        severitiesLabel.getAccessibleContext().setAccessibleName("severity");
        JLabel effectDateLabel = new JLabel("Effective");
        effectDateLabel.setLabelFor(effectDate);
        effectDateLabel.getAccessibleContext().setAccessibleName("effective date");
        JLabel lockDateLabel = new JLabel("Locked");
        lockDateLabel.setLabelFor(lockDate);
        lockDateLabel.getAccessibleContext().setAccessibleName("locked");
        JLabel expiresDateLabel = new JLabel("Expires");
        expiresDateLabel.setLabelFor(expiresDate);
        expiresDateLabel.getAccessibleContext().setAccessibleName("expiration date");
        JLabel subjectLabel = new JLabel("Subject");
        subjectLabel.setLabelFor(subject);
        subjectLabel.getAccessibleContext().setAccessibleName("subject of notice");
        
        fieldsPanel.add ( appTypesLabel  , new GBC(0,0,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        fieldsPanel.add ( appTypes       , new GBC(1,0,1,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL) );
        fieldsPanel.add ( clientsLabel   , new GBC(2,0,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        fieldsPanel.add ( clientList     , new GBC(3,0,1,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL) );
        fieldsPanel.add ( statusLabel    , new GBC(4,0,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        fieldsPanel.add ( statuses       , new GBC(5,0,1,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL) );

        fieldsPanel.add ( postByLabel    , new GBC(0,1,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        fieldsPanel.add ( postByList     , new GBC(1,1,1,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL) );
        fieldsPanel.add ( postedDateLabel, new GBC(2,1,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        fieldsPanel.add ( postedDate     , new GBC(3,1,1,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL) );
        fieldsPanel.add ( severitiesLabel, new GBC(4,1,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        fieldsPanel.add ( severities     , new GBC(5,1,1,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL) );
        
        fieldsPanel.add ( effectDateLabel, new GBC(0,2,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        fieldsPanel.add ( effectDate     , new GBC(1,2,1,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL) );
        fieldsPanel.add ( lockDateLabel  , new GBC(2,2,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        fieldsPanel.add ( lockDate       , new GBC(3,2,1,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL) );
        fieldsPanel.add ( expiresDateLabel , new GBC(4,2,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        fieldsPanel.add ( expiresDate      , new GBC(5,2,1,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL) );
 
        fieldsPanel.add ( subjectLabel   , new GBC(0,3,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        fieldsPanel.add ( subject        , new GBC(1,3,5,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL) );
        
        // roles
        JPanel rolePanel = new JPanel(new GridBagLayout());
        // Both selectors take LinkItem lists; their selections are set as LinkItems below and read
        // back as LinkItems by the OK action.
        MultiLook roleSel = new MultiLook( this,
                          0,
                          roles );
        rolePanel.setBorder( BorderFactory.createTitledBorder("Recipient Roles"));
        rolePanel.add ( roleSel , new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH) );
        
        // facilities
        JPanel facPanel = new JPanel ( new GridBagLayout() );
        MultiLook facSel = new MultiLook( this,
                          0,
                          facilities );
        facPanel.setBorder( BorderFactory.createTitledBorder("Recipient Facilities"));
        facPanel.add ( facSel , new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH) );

        // body
        JPanel bodyPanel = new JPanel ( new GridBagLayout() );
        bodyPanel.setBorder( BorderFactory.createTitledBorder("Notice") );
        bodyPanel.add ( new JScrollPane(text) , new GBC (0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH) );
        
        
        // populate fields
        if ( n == null ) {
            // expires to far ahead, effective to far back
            expiresDate.setDateTime(farAhead);
            // A new notice runs from the earliest to the latest date the editors allow; the lock
            // date is not set here.
            effectDate.setDateTime(farBehind);
            
            // set status to unread
            statuses.setSelectedItem(Notice.Status.UNREAD);
            
            // A system session picks the first client, which is the bogus one, and the first app
            // type, and posts at SYSTEM severity; other sessions use the user's own client and its
            // app type at INFO.
            if ( s.isSystem() ) {
                clientList.setSelectedIndex(0);
                appTypes.setSelectedIndex(0);
                severities.setSelectedItem(Notice.Severity.SYSTEM);
            } else {
                // configure for current user
                Client userClient = s.getUser().getClient();
                
                clientList.setSelectedItem(userClient);
                appTypes.setSelectedItem(userClient.getAppType());
                severities.setSelectedItem(Notice.Severity.INFO);
            }
            
            List<LinkItem> selFacs = new ArrayList<LinkItem>(1);
            List<LinkItem> selRoles = new ArrayList<LinkItem>(1);

            // Id 0 marks the any-entry: the OK action turns a facility with id 0 into the bogus
            // facility, and a role with id 0 into the first MainRole in values().
            selFacs.add ( new LinkItem(0," *ANY*") );
            selRoles.add ( new LinkItem(0,"*ANY*") );
                
            roleSel.setSelected(selRoles);
            facSel.setSelected(selFacs);
            
        } else {
            // view existing
            appTypes.setSelectedItem(n.getAppType());
            // Fields come from the existing notice; the selectors get LinkItems built the same way
            // as the choice lists, id plus toString.
            clientList.setSelectedItem(n.getClient());
            postByList.setSelectedItem(n.getPostedBy());
            severities.setSelectedItem(n.getSeverity());
            postedDate.setDateTime(n.getPostedOn());
            effectDate.setDateTime(n.getEffective());
            lockDate.setDateTime(n.getLocked());
            expiresDate.setDateTime(n.getExpires());
            subject.setText(n.getSubject());
            text.setText(n.getBody());
            statuses.setSelectedItem(n.getStatus());
            
            List<LinkItem> selRoles = new ArrayList<LinkItem>(n.getRoles().size());
            for ( User.MainRole r : n.getRoles() ) {
                selRoles.add(new LinkItem(r.getId(), r.toString()));
            }
            roleSel.setSelected(selRoles);
            
            List<LinkItem> selFacs = new ArrayList<LinkItem>(n.getFacilities().size());
            for ( Facility f : n.getFacilities() ) {
                selFacs.add(new LinkItem(f.getId(), f.toString()));
            }
            facSel.setSelected(selFacs);
        }
        
        // Editing restamps the posting date to now and the poster to the current or system user,
        // even for an existing notice, since OK builds the notice from these fields.
        if ( editable ) {
            // use current date and current user
            postedDate.setDateTime(new DateTime());
            if ( s.isSystem() ) {
                postByList.setSelectedItem(s.getUser(s.getSysId()));
            } else {
                postByList.setSelectedItem(s.getUser());
            }
        }
        
        // manage edit-ability
        appTypes.setEnabled(editable && s.isSystem());
        // Poster, posting date and status are never editable; app type, client and lock date are
        // editable only in a system session.
        clientList.setEnabled(editable && s.isSystem());
        postByList.setEnabled(false);
        severities.setEnabled(editable);
        postedDate.setEnabled(false);
        effectDate.setEnabled(editable);
        lockDate.setEnabled(editable && s.isSystem());
        expiresDate.setEnabled(editable);
        subject.setEditable(editable);
        text.setEditable(editable);
        statuses.setEnabled(false);
        roleSel.setEnabled(editable);
        facSel.setEnabled(editable);
        
        // Final copies so the anonymous button actions can capture them.
        final MultiLook _facilities = facSel;
        final MultiLook _roles = roleSel;
        final JComboBox _client = clientList;
        final JComboBox _appType = appTypes;
        final JComboBox _severity = severities;
        final DateTimeEditor _effective = effectDate;
        final DateTimeEditor _expires = expiresDate;
        final DateTimeEditor _postedOn = postedDate;
        final DateTimeEditor _locked = lockDate;
        final JComboBox _postedBy = postByList;
        final JTextArea _body = text;
        final JTextField _subject = subject;
        
        // build button panel
        JPanel buttonPanel = new JPanel();
        JButton ok = new JButton(new AbstractAction ("OK") {
            @Override
			public void actionPerformed(ActionEvent e) {
                // Id 0 is passed for a new notice; when the dialog was opened on an existing
                // notice the Result still holds it, so its id is reused.
                int id = 0;
                if ( NoticeDialog._result.getResult() != null ) {
                    // edit existing
                    id = NoticeDialog._result.getResult().getId();
                }
                
                List<LinkItem> selFacs = _facilities.getSelected();
                List<Facility> theseFacs = new ArrayList<Facility>(selFacs.size());
                for ( LinkItem li : selFacs ) {
                    // Id 0 is the any-entry and maps to the bogus facility; any other id is looked
                    // up in the session.
                    if ( li.getId() == 0) {
                        theseFacs.add(Facility.getBogus());
                    } else {
                        theseFacs.add(s.getFacility(li.getId()));
                    }
                }
                
                List<LinkItem> selRoles = _roles.getSelected();
                List<User.MainRole> theseRoles = new ArrayList<User.MainRole>(selRoles.size());
                for ( LinkItem li : selRoles ) {
                    // Each selected id indexes MainRole.values() directly; for example an id of 2
                    // yields the third declared role.
                    theseRoles.add(User.MainRole.values()[li.getId()]);
                }
                
                // The default zone is found by the ID of the JVM default zone; a default of
                // Europe/Paris, say, looks up the CustomTimeZone by that canonical name.
                String canonID = new DateTime().getZone().getID();
                CustomTimeZone defTZ = _session.getTimeZoneByCanonicalName(canonID);
                // Each date keeps the zone chosen in its editor, falling back to that default when
                // the editor reports none.
                CustomTimeZone postedOnTZ = _postedOn.getEditorTimeZone() == null? 
                        defTZ : _postedOn.getEditorTimeZone();
            	CustomTimeZone effectTZ = _effective.getEditorTimeZone() == null? 
             			defTZ : _effective.getEditorTimeZone();
            	CustomTimeZone lockTZ = _locked.getEditorTimeZone() == null? 
             			defTZ : _locked.getEditorTimeZone();
            	CustomTimeZone expireTZ = _expires.getEditorTimeZone() == null? 
             			defTZ : _expires.getEditorTimeZone();
                 
                try {
                    // The status combo box is not read: every notice built here is UNREAD.
                    Notice newNot = new Notice(id,
                            (ProgramType.AppType)_appType.getSelectedItem(),
                            (Client)_client.getSelectedItem(),
                            (User)_postedBy.getSelectedItem(),
                            Notice.Status.UNREAD,
                            (Notice.Severity)_severity.getSelectedItem(),
                            _postedOn.getDateTime(),
                            _effective.getDateTime(),
                            _locked.getDateTime(),
                            _expires.getDateTime(),
                            postedOnTZ, effectTZ, lockTZ, expireTZ,
                            _subject.getText(),
                            _body.getText(),
                            theseRoles,
                            theseFacs,
                            true);
                    // A null reason means the notice passed; otherwise the reason is shown and the
                    // dialog stays open so the user can correct the input.
                    Object reason = newNot.validate(s);
                    if ( reason == null ) {
                        // The result is set before dispose, which ends the modal wait in show, so
                        // show returns this notice.
                        NoticeDialog._result.setResult(newNot);
                        NoticeDialog.this.dispose();
                    } else {
                        MsgDlg.showError(NoticeDialog.this, reason);
                    }
                    
                } catch (Exception xcp) {
                    // Any exception from building or validating is printed and shown; the dialog
                    // stays open and the result is left as it was.
                    xcp.printStackTrace();
                    MsgDlg.showError(NoticeDialog.this, xcp.getMessage());
                }
            }            
        });
        ok.setMnemonic(KeyEvent.VK_O);
        // OK is built in every case but added only when editable, so a view-only dialog shows
        // Close alone.
        if ( editable ) {
            buttonPanel.add(ok);
        }
        
        String txt = "Close";
        if ( editable ) {
            txt = "Cancel";
        }
        
        // Cancel and Close share one action that clears the result so show returns null.
        JButton cancel = new JButton(new AbstractAction (txt) {
            @Override
			public void actionPerformed(ActionEvent e) {
                NoticeDialog._result.setResult(null);
                NoticeDialog.this.dispose();
            }            
        });
        cancel.setMnemonic(KeyEvent.VK_C);
        buttonPanel.add(cancel);
        // Enter triggers Cancel rather than OK, since the cancel button is the root pane's default
        // button.
        getRootPane().setDefaultButton(cancel);

        // build dialog
        Container contents = this.getContentPane();
        contents.setLayout(new GridBagLayout());
        contents.add ( fieldsPanel , new GBC (0,0,2,1,0.0,0.0,GBC.WEST,GBC.BOTH) );
        contents.add ( rolePanel   , new GBC (0,1,1,1,1.0,0.0,GBC.WEST,GBC.BOTH) );
        contents.add ( facPanel    , new GBC (1,1,1,1,1.0,0.0,GBC.WEST,GBC.BOTH) );
        contents.add ( bodyPanel   , new GBC (0,2,2,1,1.0,1.0,GBC.WEST,GBC.BOTH) );
        contents.add ( buttonPanel , new GBC (0,3,1,1,0.0,0.0,GBC.WEST,GBC.NONE) );
        // The cancel button is made focusable and asked for initial focus.
        cancel.setFocusable(true);
        cancel.requestFocus();
    }
}
