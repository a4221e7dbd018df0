/*
 * Shows a modal Swing editor for one patient payor set and returns the edited copy, or null when
 * the user cancels or closes it. show picks a constructor from the parent window type, and each
 * constructor calls init. init builds three panels (patient, insured, other insured), and
 * listeners on three combos switch groups of fields between editable and locked-and-blank. The OK
 * action reads every field, checks the NPI and dates, joins the insured and other-insured details
 * into colon-separated strings, builds a new PatientPayorSet and stores it in the static _result
 * before disposing. Because _result and _session are static and set in init, each dialog that is
 * built replaces what the previous one left.
 */
package dvns.milan.editors;

import dvns.data.Gender;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.Lookup;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.Relation;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.joda.time.LocalDate;

public class PatientPayorSetDialog extends JDialog {


    /**
     * Holds the value show returns. It is static, so init of every new dialog replaces it, and
     * show reads it only after the modal setVisible call returns.
     */
    private static Result _result;
    /**
     * Session of the most recently built dialog. init reads it for the permission check, and the
     * OK action reads it for the user's client app type.
     */
    private static Session _session;

    /*
     * Handles returned data
     */
    class Result {
        /**
         * Result is an inner, non-static class, so creating one needs an enclosing dialog
         * instance. That is why init creates it rather than a static initializer.
         */
        private PatientPayorSet _pps = null;
        public Result() { _pps = null; }
        public Result( PatientPayorSet pps ) { _pps = pps; }
        public void setResult( PatientPayorSet pps ) { _pps = pps; }
        public PatientPayorSet getResult() { return _pps; }
    }

    /*
     * Displays the modal dialog. Returns modified patient payor set if user clicked OK.
     */
    public static PatientPayorSet show(
            Component parent,
            Session session,
            PatientPayorSet pps,
            boolean allowEdit
            )
    {
        PatientPayorSetDialog   d;
        PatientPayorSetDialog p = new PatientPayorSetDialog();
        // Dialog owners are checked first, then Frame owners, then Swing components; only these
        // three cases are accepted.
        if ( parent instanceof java.awt.Dialog ) {
            d = new PatientPayorSetDialog( (java.awt.Dialog)parent, session, pps, allowEdit );
        }
        else if ( parent == null || parent instanceof java.awt.Frame ) {
            // A null parent also reaches this branch. Casting null to Frame is legal, and JDialog
            // accepts a null owner.
            d = new PatientPayorSetDialog( (java.awt.Frame)parent, session, pps, allowEdit );
        }
        else if ( parent instanceof JComponent ) {
            // Any other Swing component is swapped for its top-level ancestor and routed again. If
            // that ancestor is null, the call lands in the null branch above.
            return show(((JComponent)parent).getTopLevelAncestor(), session, pps, allowEdit );
        }
        else {
            // Other AWT components, such as a plain Window, end here.
            throw new RuntimeException( "Invalid parent component" );
        }
        // Sizing happens before setVisible. For a modal dialog setVisible(true) blocks until
        // dispose() is called by OK, Cancel or the window's close button.
        d.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        d.addWindowListener( new WindowAdapter() {
            // Window-closing listeners run before the DISPOSE_ON_CLOSE action, so the result is
            // already null by the time dispose unblocks setVisible.
            public void windowClosing( WindowEvent ev ) {
                _result.setResult( null );
            }
        } );
        MilanApp.forceFit( d, false );
        d.setVisible( true );
        // _result starts as the set passed in, but OK, Cancel and the close button all overwrite
        // it. Cancel and the close button set null.
        return _result.getResult();

    }


    /**
     * Builds a dialog with no owner, title or content; init is not called.
     */
    private PatientPayorSetDialog() { }
    /**
     * Both owner-specific constructors create a modal dialog and then call init. Modality is what
     * makes setVisible in show block.
     */
    private PatientPayorSetDialog(  java.awt.Dialog parent, Session session, PatientPayorSet pps, boolean allowEdit ) {
        super(parent, "Edit Patient Payor", true );
        init(session, pps, allowEdit );
    }
    private PatientPayorSetDialog(  java.awt.Frame parent, Session session, PatientPayorSet pps, boolean allowEdit ) {
        super(parent, "Edit Patient Payor", true );
        init(session, pps, allowEdit );
    }


    /*
     * Builds dialog
     */
    private void init( Session session, PatientPayorSet pps, boolean allowEdit )
    {
        // Kept in static fields so the anonymous OK and Cancel actions can reach the session and
        // result after init returns.
        _session = session;
        _result = new Result( pps );
        // True only when the caller allows editing, the session is online and the user holds
        // EDITPATIENTPAYOR. Nearly every enable or editable decision below is and-ed with it;
        // _account4 is the exception and is read-only in every case.
        boolean _calcRW = allowEdit && _session.isOnline() && _session.hasPerm( Session.Perm.EDITPATIENTPAYOR );

        // The payors are copied into a new list before sorting, so the collection returned by
        // getPayors is not reordered.
        List payors = new ArrayList();
        payors.addAll( session.getPayors() );
        Collections.sort( payors, new OrderByToStringIgnoreCase() );

        // The relations are copied the same way before sorting, leaving the collection from
        // Relation.get() in its own order.
        List relations = new ArrayList();
        relations.addAll( Relation.get() );
        Collections.sort( relations, new OrderByToStringIgnoreCase() );


        JPanel Patpanel = new JPanel( new GridBagLayout() );
        Patpanel.setBorder( BorderFactory.createTitledBorder( "Patient" ) );

        final JComboBox _payor = new JComboBox( payors.toArray() );
        final JComboBox _relation = new JComboBox( relations.toArray() );
        // Copay runs from 0 to 50 in steps of 1, and the sliding percent runs from 1 to 100,
        // starting at 100. Priority starts at 1 with step 100: one up-arrow gives 101, but down
        // from 1 would reach -99, below the minimum of 0, so the model refuses and the value stays
        // 1.
        final JSpinner _copay = new JSpinner( new SpinnerNumberModel( 0, 0, 50, 1 ) );
        final JSpinner _sliding = new JSpinner( new SpinnerNumberModel( 100, 1, 100, 1 ) );
        final JSpinner _priority = new JSpinner( new SpinnerNumberModel( 1, 0, 1000, 100 ) );
        final JTextField _fName = UIUtils.createTextField( 0 );
        final JTextField _lName = UIUtils.createTextField( 0 );
        final JTextField _account1 = UIUtils.createTextField( 0 );
        final JTextField _account2 = UIUtils.createTextField( 0 );
        final JTextField _account4 = UIUtils.createTextField( 0 );
        final DateTimeEditor _effective = new DateTimeEditor( true, "Effective" );
        final DateTimeEditor _expires = new DateTimeEditor( true, "Expires" );

        /*
         * Enable sliding scale only when SELF PAY is selected
         */
        _payor.addActionListener( new ActionListener() {
            // Disables the percent spinner first, then re-enables it only when a SELFPAY payor is
            // chosen and the dialog is editable. A null selection leaves it disabled. The listener
            // runs only when the combo fires an action, such as setSelectedItem while loading pps.
            public void actionPerformed(ActionEvent ev) {
                _sliding.setEnabled( false );
                Payor p = (Payor)_payor.getSelectedItem();
                if ( p!= null && p.getBillType() == Payor.BillType.SELFPAY ) {
                    _sliding.setEnabled( _calcRW );
                }
            }
        } );

        // Patient rows hold payor, copay and percent; then relation and the patient's name; then
        // priority and two account fields; then account4 and the date range.
        Patpanel.add( new JLabel( "Payor" ),            new GBC( 0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _payor,                           new GBC( 1, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Patpanel.add( new JLabel( "Copay" ),            new GBC( 2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _copay,                           new GBC( 3, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Patpanel.add( new JLabel( "Percent" ),          new GBC( 4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _sliding,                         new GBC( 5, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );

        Patpanel.add( new JLabel( "Relation" ),         new GBC( 0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _relation,                        new GBC( 1, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Patpanel.add( new JLabel( "First Name" ),       new GBC( 2, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _fName,                           new GBC( 3, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Patpanel.add( new JLabel( "Last Name" ),        new GBC( 4, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _lName,                           new GBC( 5, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );

        Patpanel.add( new JLabel( "Priority" ),         new GBC( 0, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _priority,                        new GBC( 1, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        // _account1 is shown as Payor ID and _account2 as Referring NPI. The OK action checks
        // _account2 against the NPI rule.
        Patpanel.add( new JLabel( "Payor ID" ),         new GBC( 2, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _account1,                        new GBC( 3, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Patpanel.add( new JLabel( "Referring NPI" ),    new GBC( 4, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _account2,                        new GBC( 5, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );

        // _account4 is labelled with its own name and is never editable (see the permission
        // block).
        Patpanel.add( new JLabel( "Account4" ),         new GBC( 0, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _account4,                        new GBC( 1, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Patpanel.add( new JLabel( "Effective" ),        new GBC( 2, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _effective,                       new GBC( 3, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Patpanel.add( new JLabel( "Expires" ),          new GBC( 4, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Patpanel.add( _expires,                         new GBC( 5, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );


        JPanel Inspanel = new JPanel( new GridBagLayout() );
        Inspanel.setBorder( BorderFactory.createTitledBorder( "Insured" ) );

        // The relation listener locks and blanks name, address, city, state, ZIP, phone, DOB and
        // sex. _insPolicy, _account3 and _insJob fall outside that group and follow _calcRW only.
        final JTextField _insFName = UIUtils.createTextField( 0 );
        final JTextField _insLName = UIUtils.createTextField( 0 );
        final JTextField _insAddr = UIUtils.createTextField( 0 );
        final JTextField _insCity = UIUtils.createTextField( 0 );
        final JTextField _insState = UIUtils.createTextField( 0 );
        final JTextField _insZip = UIUtils.createTextField( 0 );
        final JTextField _insPhone = UIUtils.createTextField( 0 );
        final JTextField _insPolicy = UIUtils.createTextField( 0 );
        final JTextField _account3 = UIUtils.createTextField( 0 );
        final JTextField _insJob = UIUtils.createTextField( 0 );

        final DateTimeEditor _insDOB = new DateTimeEditor( false, "Insured DOB" );
        // Items are the Gender constants. setSelectedIndex(-1) elsewhere leaves no sex chosen, and
        // getSelectedItem then returns null.
        final JComboBox _insMF = new JComboBox( Gender.values() );


        /*
         * When RELATION=SELF we disable entering insured information since
         * patient and insured are self
         */
        _relation.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // A self relation makes the insured identity fields read-only and blanks them,
                // since patient and insured are the same person. Choosing a non-self relation
                // reopens them only when _calcRW holds and does not restore blanked text.
                boolean self = ((Relation)_relation.getSelectedItem()).isSelf();

                _insFName.setEditable( _calcRW && !self );
                _insLName.setEditable( _calcRW && !self );
                _insAddr.setEditable( _calcRW && !self );
                _insCity.setEditable( _calcRW && !self );
                _insState.setEditable( _calcRW && !self );
                _insZip.setEditable( _calcRW && !self );
                _insPhone.setEditable( _calcRW && !self );
                _insDOB.setEnabled( _calcRW && !self );
                _insMF.setEnabled( _calcRW && !self );

                if ( self ) {
                    _insFName.setText( "" );
                    _insLName.setText( "" );
                    _insAddr.setText( "" );
                    _insCity.setText( "" );
                    _insState.setText( "" );
                    _insZip.setText( "" );
                    _insPhone.setText( "" );
                    _insMF.setSelectedIndex(-1);
                    _insDOB.setLocalDate( null );
                }
            }
        } );

        Inspanel.add( new JLabel( "Phone" ),        new GBC( 0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insPhone,                    new GBC( 1, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Inspanel.add( new JLabel( "First Name" ),   new GBC( 2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insFName,                    new GBC( 3, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Inspanel.add( new JLabel( "Last Name" ),    new GBC( 4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insLName,                    new GBC( 5, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );

        // _account3 is shown as Plan Name and passed on its own. _insPolicy is shown as Group Name
        // and becomes the first piece of insKey.
        Inspanel.add( new JLabel( "Plan Name" ),    new GBC( 0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _account3,                    new GBC( 1, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Inspanel.add( new JLabel( "Employer" ),     new GBC( 2, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insJob,                      new GBC( 3, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Inspanel.add( new JLabel( "Group Name" ),   new GBC( 4, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insPolicy,                   new GBC( 5, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );

        Inspanel.add( new JLabel( "Address" ),      new GBC( 0, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insAddr,                     new GBC( 1, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Inspanel.add( new JLabel( "City" ),         new GBC( 2, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insCity,                     new GBC( 3, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Inspanel.add( new JLabel( "State" ),        new GBC( 4, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insState,                    new GBC( 5, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );

        Inspanel.add( new JLabel( "ZIP" ),          new GBC( 0, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insZip,                      new GBC( 1, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Inspanel.add( new JLabel( "DOB" ),          new GBC( 2, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insDOB,                      new GBC( 3, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Inspanel.add( new JLabel( "Sex" ),          new GBC( 4, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Inspanel.add( _insMF,                       new GBC( 5, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );


        JPanel Othpanel = new JPanel( new GridBagLayout() );
        Othpanel.setBorder( BorderFactory.createTitledBorder( "Other Insured" ) );
        // Yes/No switch for a second coverage. The other-insured fields next to it depend on its
        // value.
        final JComboBox _othInsured = new JComboBox( Lookup.YesNo.values() );
        final JTextField _othFName = UIUtils.createTextField( 0 );
        final JTextField _othLName = UIUtils.createTextField( 0 );
        final JTextField _othPolicy = UIUtils.createTextField( 0 );
        final JTextField _othPlan = UIUtils.createTextField( 0 );
        final JTextField _othJob = UIUtils.createTextField( 0 );
        final DateTimeEditor _othDOB = new DateTimeEditor( false, "Other Insured DOB" );
        final JComboBox _othMF = new JComboBox( Gender.values() );

       /*
        * When OTHER INSURED is selected we enable the remaining fields
        */
       _othInsured.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Yes opens the other-insured fields when _calcRW holds. Any other value makes
                // them read-only and blanks them, so OK then leaves othKey empty.
                boolean othSelected = (((Lookup.YesNo)_othInsured.getSelectedItem()) == Lookup.YesNo.YES) ? true : false;

                _othFName.setEditable( _calcRW && othSelected );
                _othLName.setEditable( _calcRW && othSelected );
                _othPolicy.setEditable( _calcRW && othSelected );
                _othPlan.setEditable( _calcRW && othSelected );
                _othJob.setEditable( _calcRW && othSelected );
                _othDOB.setEnabled( _calcRW && othSelected );
                _othMF.setEnabled( _calcRW && othSelected );

                if ( ! othSelected ) {
                    _othFName.setText( "" );
                    _othLName.setText( "" );
                    _othPolicy.setText( "" );
                    _othPlan.setText( "" );
                    _othJob.setText( "" );
                    _othMF.setSelectedIndex(-1);
                    _othDOB.setLocalDate( null );
                }
            }
        } );


        Othpanel.add( new JLabel( "Other Plan" ),   new GBC( 0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Othpanel.add( _othInsured,                  new GBC( 1, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Othpanel.add( new JLabel( "First Name" ),   new GBC( 2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Othpanel.add( _othFName,                    new GBC( 3, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Othpanel.add( new JLabel( "Last Name" ),    new GBC( 4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Othpanel.add( _othLName,                    new GBC( 5, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );

        Othpanel.add( new JLabel( "Plan Name" ),    new GBC( 0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Othpanel.add( _othPlan,                     new GBC( 1, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Othpanel.add( new JLabel( "Employer" ),     new GBC( 2, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Othpanel.add( _othJob,                      new GBC( 3, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Othpanel.add( new JLabel( "Group Name" ),   new GBC( 4, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Othpanel.add( _othPolicy,                   new GBC( 5, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );

        Othpanel.add( new JLabel( "DOB" ),          new GBC( 2, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Othpanel.add( _othDOB,                      new GBC( 3, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );
        Othpanel.add( new JLabel( "Sex" ),          new GBC( 4, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE ) );
        Othpanel.add( _othMF,                       new GBC( 5, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL ) );


        /*
         * Set default for other insurance
         */
        _othInsured.setSelectedItem( Lookup.YesNo.NO );



        /*
         * Initialize fields based on pps
         */
        if ( pps != null ) {
            // Each setSelectedItem on a combo fires its action listener. So choosing the payor
            // sets the percent spinner's enabled state, and choosing the relation locks or opens
            // the insured fields before they are filled below.
            _payor.setSelectedItem( pps.getPayor() );
            _copay.setValue( pps.getCopay() );
            _sliding.setValue( pps.getSliding() );
            _priority.setValue( pps.getPriority() );
            _effective.setLocalDate( pps.getEffective() );
            _expires.setLocalDate( pps.getExpires() );
            _fName.setText( pps.getFirstName() );
            _lName.setText( pps.getLastName() );
            _insPolicy.setText( pps.getInsPolicy() );
            _insJob.setText( pps.getInsJob() );
            _account1.setText( pps.getAccount1() );
            _account2.setText( pps.getAccount2() );
            _account3.setText( pps.getAccount3() );
            _account4.setText( pps.getAccount4() );
            _relation.setSelectedItem( pps.getRelation() );

            // Insured DOB gets null and sex gets no selection before the optional fill. For a self
            // relation, whose insured details are not loaded, they therefore stay empty.
            _insDOB.setDate( null );
            _insMF.setSelectedIndex(-1);
            if ( !pps.getRelation().isSelf() ) {
                _insFName.setText( pps.getInsFName() );
                _insLName.setText( pps.getInsLName() );
                _insAddr.setText( pps.getInsAddr() );
                _insCity.setText( pps.getInsCity() );
                _insState.setText( pps.getInsState() );
                _insZip.setText( pps.getInsZip() );
                _insPhone.setText( pps.getInsPhone() );
                _insMF.setSelectedItem( pps.getGender() );
                _insDOB.setLocalDate( pps.getInsDOB() );
            }

            _othDOB.setDate( null );
            _othMF.setSelectedIndex(-1);
            // A non-empty getOthInsured() string counts as having other insurance. Selecting Yes
            // fires the listener, which opens the fields before they are filled. With an empty
            // string, the default No set above remains.
            if ( pps.getOthInsured().length() > 0 ) {
                _othInsured.setSelectedItem( Lookup.YesNo.YES );
                _othFName.setText( pps.getOthFName() );
                _othLName.setText( pps.getOthLName() );
                _othPolicy.setText( pps.getOthPolicy() );
                _othPlan.setText( pps.getOthPlan() );
                _othJob.setText( pps.getOthJob() );
                _othMF.setSelectedItem( pps.getOthGender() );
                _othDOB.setLocalDate( pps.getOthDOB() );
            }
        }

        /*
         * Apply read-only permission
         */
        _othInsured.setEnabled( _calcRW );
        // These fields follow _calcRW directly. The percent spinner and the insured and
        // other-insured groups are left to their listeners, and _account4 is read-only whatever
        // the permissions.
        _payor.setEnabled( _calcRW );
        _copay.setEnabled( _calcRW );
        _relation.setEnabled( _calcRW );
        _priority.setEnabled( _calcRW );
        _effective.setEnabled( _calcRW );
        _expires.setEnabled( _calcRW );
        _fName.setEditable( _calcRW );
        _lName.setEditable( _calcRW );
        _insPolicy.setEditable( _calcRW );
        _insJob.setEditable( _calcRW );
        _account1.setEditable( _calcRW );
        _account2.setEditable( _calcRW );
        _account3.setEditable( _calcRW );
        _account4.setEditable( false );


        /*
         * OK button
         */
        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton( new AbstractAction( "OK" ) {

            /*
             * User clicks OK
             */
            public void actionPerformed(ActionEvent ev) {

                /*
                 * Get originating patient payor set ID and patient ID
                 */
                int  setId = _result.getResult().getSet();
                // The set ID and patient come from the set given to show, so the new set carries
                // the same set ID and patient as the one being edited.
                int  patient = _result.getResult().getPatient();

                // Spinner values come back as Integer because the models were built from int
                // arguments.
                int             copay = ((Integer)_copay.getValue()).intValue();
                int      sliding = ((Integer)_sliding.getValue()).intValue();
                int       priority = ((Integer)_priority.getValue()).intValue();
                Payor             payor = (Payor)_payor.getSelectedItem();
                Relation relation = (Relation)_relation.getSelectedItem();
                LocalDate effective = null;
                LocalDate expires = null;
                String insKey  = "";
                String othKey = "";
                // Holds the error to show. Later checks overwrite it, so only the last failure is
                // reported: for example, a 5-digit NPI followed by a date exception shows only the
                // date message.
                Object errMsg = null;

                /*
                 * Check properties values
                 */
                if ( Pattern.compile( "\\D" ).matcher( _account2.getText() ).find()
                        || ( _account2.getText().length() > 0 && _account2.getText().length() != 10 ) ) {
                    // Rejects the NPI if any non-digit appears or if it is non-empty and not
                    // exactly 10 characters long. An empty value passes, and so does 1234567890;
                    // 12345 fails on length, and 12345678A0 fails on the non-digit.
                    errMsg = "Referring NPI for must be blank or have 10 digits";
                }

                // This warning appears whenever an NPI is entered and the client's app type is not
                // HBT, even if a later check fails. It is shown with no parent window.
                if ( _account2.getText().length() != 0 && _session.getUser().getClient().getAppType() != ProgramType.AppType.HBT  ) {
            	    MsgDlg.showWarning(null, "Entering a referring NPI may result in denied claims." );
                }

                /*
                 * Check dates
                 */
                try {
                    // expires is read before effective. If the expires editor throws, effective is
                    // never read and stays null, and the exception message becomes the error.
                    expires = _expires.getDate();
                    effective = _effective.getDate();
                }
                catch ( Exception ex ) {
                    errMsg = ex.getMessage();
                }

                /*
                 * If relation is not self, append insured info to the field
                 */
                insKey =  _insPolicy.getText() + ":" + _insJob.getText();
                // insKey always starts with group name and employer, for example G1:Shop for a
                // self relation. For other relations nine more colon-separated pieces follow: DOB,
                // sex ID, first name, last name, address, city, state, ZIP and phone.
                if ( !relation.isSelf() ) {
                    try {
                        // Any exception thrown while the right side is built lands in the catch.
                        // Because += assigns only once the right side is complete, insKey then
                        // stays at group name and employer.
                        insKey += ((":" + DateUtils.formatSQLDate( _insDOB.getDate() ))
                                + ":" + ((Gender)_insMF.getSelectedItem()).getId()
                                + ":" + _insFName.getText()
                                + ":" + _insLName.getText()
                                + ":" + _insAddr.getText()
                                + ":" + _insCity.getText()
                                + ":" + _insState.getText()
                                + ":" + _insZip.getText()
                                + ":" + _insPhone.getText());
                    }
                    catch ( Exception ex ) {
                        errMsg = ex.getMessage();
                    }
                }

                /*
                 * Construct other insured info field
                 */
                if ( (Lookup.YesNo)_othInsured.getSelectedItem() == Lookup.YesNo.YES ) {
                    // Built only when Yes is selected, as seven colon-separated pieces: DOB, sex
                    // ID, first name, last name, group name, plan name and employer. Otherwise
                    // othKey stays an empty string.
                    try {
                        othKey = (
                                DateUtils.formatSQLDate( _othDOB.getDate() )
                                + ":" + ((Gender)_othMF.getSelectedItem()).getId()
                                + ":" + _othFName.getText()
                                + ":" + _othLName.getText()
                                + ":" + _othPolicy.getText()
                                + ":" + _othPlan.getText()
                                + ":" + _othJob.getText()
                                );
                    }
                    catch ( Exception ex ) {
                        errMsg = ex.getMessage();
                    }
                }

                /*
                 * Create a PatientPayorSet using specified information and verify.
                 * ( This is a new set, even if editing. This new set will have same PPS ID as the original set )
                 */
                PatientPayorSet pps = new PatientPayorSet(
                        patient,
                        priority,
                        setId,                  // pps ID
                        sliding,
                        copay,
                        effective,
                        expires,
                        payor,
                        relation,
                        _account1.getText(),
                        _account2.getText(),
                        _account3.getText(),
                        _account4.getText(),
                        _fName.getText(),
                        _lName.getText(),
                        insKey,
                        othKey,
                        true);
                // validate runs only when no earlier check failed, and a null return is treated as
                // success.
                if ( errMsg == null ) errMsg = pps.validate();
                if ( errMsg == null ) {
                    // The new set is stored before dispose, and that stored set is what show
                    // returns once setVisible unblocks. On error the dialog stays open so the user
                    // can correct the fields.
                    _result.setResult( pps );
                    PatientPayorSetDialog.this.dispose();
                }
                else {
                    MsgDlg.showError( PatientPayorSetDialog.this, errMsg );
                }
            }

        } );
        // Alt+S triggers OK. The button is added only to an editable dialog, so a read-only one
        // offers Close alone.
        okButton.setMnemonic( KeyEvent.VK_S );
        if (_calcRW) buttonPanel.add( okButton );

        /*
         * Cancel button
         */
        String clabel = "Cancel";
        // Read-only dialogs label the same action Close; it still sets the result to null.
        if ( !_calcRW ) clabel = "Close";
        JButton cancelButton = new JButton( new AbstractAction( clabel ) {

            public void actionPerformed(ActionEvent ev) {
                _result.setResult( null );
                PatientPayorSetDialog.this.dispose();
            }

        } );

        cancelButton.setMnemonic( KeyEvent.VK_C );

        buttonPanel.add( cancelButton );
        // Cancel, not OK, is the root pane's default button, so Enter activates Cancel from
        // components that pass Enter on to the default button.
        getRootPane().setDefaultButton( cancelButton );


        /*
         * Displays the panels
         */
        Container contentPane = getContentPane();
        // The patient, insured and other-insured panels stack from top to bottom, with the button
        // row last.
        contentPane.setLayout( new GridBagLayout() );

        contentPane.add(  Patpanel, new GBC( 0, 0, 1, 1, 1, 0, GBC.WEST, GBC.BOTH ) );
        contentPane.add(  Inspanel, new GBC( 0, 1, 1, 1, 1, 0, GBC.WEST, GBC.BOTH ) );
        contentPane.add(  Othpanel, new GBC( 0, 2, 1, 1, 1, 0, GBC.WEST, GBC.BOTH ) );
        contentPane.add( buttonPanel, new GBC( 0, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH ) );

    }
}
