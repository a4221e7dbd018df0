/*
 * Shows a modal dialog listing one patient's invoices and payments with summary totals, and lets
 * the user post an invoice for uninvoiced items, post a payment, apply the patient's cash credit,
 * print either list, or open one invoice's entries. init builds the layout from an InvoicesDialog
 * row and the session's patient record; setView loads both tables through InvoiceTransaction and
 * recomputes the totals; updateView then enables or disables buttons from the selection and those
 * totals. Each write action goes through InvoiceTransaction, updates the patient or the row, and
 * then calls setView again so the tables and totals show the change. The nested InvoiceEntryDialog
 * lists and prints the entries of a single invoice.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.table.TableObjectModel;
import dvns.gui.table.TableObjectUtils;
import dvns.milan.MilanApp;
import dvns.milan.data.InvoiceEntry;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientInvoice;
import dvns.milan.data.PatientPayment;
import dvns.milan.data.Session;
import dvns.milan.io.InvoiceTransaction;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.joda.time.LocalDate;

/**
 * Both constructors are private, so the static show method is the only way to open this dialog.
 */
public class PatientInvoiceDialog extends JDialog {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private JButton _view;
    private JButton _post;
    private JButton _pay;
    private JButton _print;
    private JButton _apply;

    private JTable _invoices;
    private JTable _payments;

    private JTextField _creditBalance;
    private JTextField _amountDue;
    private JTextField _needInvoice;
    private JTextField _uninvAmtDue;

    /**
     * Row handed in by the invoices dialog. Its item count and uninvoiced amount seed the summary,
     * and postInvoice sets both to zero on this same object, so the caller's row shows the change.
     */
    private InvoicesDialog.InvoiceRow _row;
    private MilanIO _io;
    private Session _session;
    private Patient _patient;
    private Date _date;
    private float _totalPaid = 0.0f;
    /**
     * Patient cash credit in currency units: the stored value divided by 100 in setView.
     */
    private float _credit = 0.0f;
    /**
     * Uninvoiced amount due, read from the row again on every setView.
     */
    private float _uninvDue = 0.0f;
    /**
     * Sum over the loaded invoices of amount due minus amount paid. It stays 0 until the first
     * setView.
     */
    private float _invDue = 0.0f;
    /**
     * Uninvoiced item count. It gates the post button and the body of postInvoice.
     */
    private int _numItems;

    private TableObjectModel<PatientInvoice> _invoiceModel;
    private TableObjectModel<PatientPayment> _payModel;
    private ListSelectionListener _itemListener;
    private ListSelectionListener _payListener;

    /**
     * Two decimals with at least one integer digit, so 0.5 prints as "0.50".
     */
    private DecimalFormat _df = new DecimalFormat("#0.00");

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public static void show(Component parent, MilanIO io, Session session, int patientID,
        InvoicesDialog.InvoiceRow row)
    {
        PatientInvoiceDialog comp;

        // Picks the JDialog constructor that matches the owner type. A null parent takes the Frame
        // branch because casting null is allowed, giving an ownerless dialog.
        if(parent instanceof Dialog){
            comp = new PatientInvoiceDialog((Dialog)parent, io, session, patientID, row);
        }else if((parent == null) || (parent instanceof Frame)){
            comp = new PatientInvoiceDialog((Frame)parent, io, session, patientID, row);
        }else if(parent instanceof JComponent){
            // Any other Swing component is resolved to its top-level window and the call starts
            // over with that window. Only a window that is neither a Dialog nor a Frame, and not
            // null, reaches the exception below.
            show(((JComponent)parent).getTopLevelAncestor(), io, session, patientID, row);

            return;
        }else{
            throw new RuntimeException("Invalid parent component");
        }

        MilanApp.forceFit(comp, false);
        // The dialog is modal, so this call blocks until the dialog is disposed by Close.
        comp.setVisible(true);
    }

    private PatientInvoiceDialog(Dialog parent, 
            MilanIO io, Session session, int patientID,
            InvoicesDialog.InvoiceRow row)
    {
        // The final true makes the dialog modal to its owner.
        super(parent, "Patient Invoices and Payments", true);

        init(io, session, patientID, row);
    }

    private PatientInvoiceDialog(Frame parent,
            MilanIO io, Session session, int patientID,
            InvoicesDialog.InvoiceRow row)
    {
        super(parent, "Patient Invoices and Payments", true);

        init(io, session, patientID, row);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    protected void init(MilanIO io, Session session, int patientID,
        InvoicesDialog.InvoiceRow row)
    {
        _io = io;
        _session = session;
        _row = row;
        // Count and due amount are copied before the fields are built, because the initial field
        // text is taken from them.
        _numItems = _row.getItems();
        _uninvDue = _row.getDue();
        // Every later action uses this patient; applyCredit and postPayment also write its cash
        // credit.
        _patient = session.getPatient(patientID);

        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());

        // constants
        final int NOTHING = GBC.WEST;

        JPanel sum = new JPanel(new GridBagLayout());
        // Labels and read-only fields alternate across one summary row, each label followed by its
        // field. None of the fields can be edited, so setView alone sets their text.
        JTextField pTxt = UIUtils.createTextField(_patient.toString(), 20);
        _uninvAmtDue = UIUtils.createTextField("" + _uninvDue, 5);
        _amountDue = UIUtils.createTextField("" + _invDue, 5);
        _needInvoice = UIUtils.createTextField("" + _numItems, 5);

        pTxt.setEditable(false);
        _uninvAmtDue.setEditable(false);
        _amountDue.setEditable(false);
        _needInvoice.setEditable(false);

        sum.add(new JLabel("Patient"),
            new GBC(0, 0, 1, 1, 1.0, 0.0, NOTHING, GBC.NONE));
        sum.add(pTxt, new GBC(1, 0, 1, 1, 0.0, 0.0, NOTHING, GBC.HORIZONTAL));
        sum.add(new JLabel("Invoiced Amount Due"),
            new GBC(2, 0, 1, 1, 1.0, 0.0, NOTHING, GBC.NONE));
        sum.add(_amountDue,
            new GBC(3, 0, 1, 1, 0.0, 0.0, NOTHING, GBC.HORIZONTAL));
        sum.add(new JLabel("Uninvoiced Items"),
            new GBC(4, 0, 1, 1, 1.0, 0.0, NOTHING, GBC.NONE));
        sum.add(_needInvoice,
            new GBC(5, 0, 1, 1, 0.0, 0.0, NOTHING, GBC.HORIZONTAL));
        sum.add(new JLabel("Uninvoiced Amount Due"),
            new GBC(6, 0, 1, 1, 1.0, 0.0, NOTHING, GBC.NONE));
        sum.add(_uninvAmtDue,
            new GBC(7, 0, 1, 1, 0.0, 0.0, NOTHING, GBC.HORIZONTAL));

        // overview in row 0
        pane.add(sum, new GBC(0, 0, 1, 1, 0.0, 0.0, NOTHING, GBC.HORIZONTAL));

        //// PATIENT INVOICES

        _invoiceModel = new TableObjectModel<PatientInvoice>((Class)PatientInvoice.class,
                (List<PatientInvoice>)new ArrayList<PatientInvoice>());
        // The model starts with an empty list. setView fills it with setList once all components
        // exist.
        _invoices = _invoiceModel.createTable();
        _invoices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // table in row 1
        JPanel base1 = new JPanel(new GridBagLayout());
        base1.setBorder(BorderFactory.createTitledBorder("Patient Invoices"));

        JScrollPane scroller1 = new JScrollPane(_invoices);

        base1.add(scroller1,
            new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.CENTER, GBC.BOTH,
                GridBagConstants.NO_INSETS));

        // Keeps the default preferred width but fixes the height at 200 pixels, so the table opens
        // at that height and not at its default.
        Dimension scrollSize1 = scroller1.getPreferredSize();
        Dimension scrollNew1 = new Dimension(scrollSize1.width, 200);
        scroller1.setPreferredSize(scrollNew1);
        scroller1.setSize(scrollNew1);
        pane.add(base1, new GBC(0, 1, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

        // button panel in row 2
        JPanel butt1 = new JPanel(new GridBagLayout());
        _view = new JButton(new AbstractAction("View Invoice") {
                    public void actionPerformed(ActionEvent e) {
                        viewInvoice();
                    }
                });
        _view.setMnemonic(KeyEvent.VK_V);
        butt1.add(_view);                
        _post = new JButton(new AbstractAction("Post Invoice") {
                    public void actionPerformed(ActionEvent e) {
                        postInvoice();
                    }
                });
        _post.setMnemonic(KeyEvent.VK_I);
        // When the session is offline the post button is created but never added. It must still
        // exist because updateView always sets its enabled state.
        if(_session.isOnline()){
            butt1.add(_post);
        }
        _print = new JButton(new AbstractAction("Print Invoice List") {
                    public void actionPerformed(ActionEvent e) {
                        printInvoices();
                    }
                });
        _print.setMnemonic(KeyEvent.VK_P);
        butt1.add(_print);
        // Each panel is added to its own pane row, so the order of this layout is summary, invoice
        // table, invoice buttons, credit, payment table, payment buttons.
        pane.add(butt1, new GBC(0, 2, 1, 1, 1.0, 1.0, GBC.CENTER, GBC.NONE));

        JPanel credit = new JPanel(new GridBagLayout());
        // Starts as the raw float; setView then replaces it with the formatted value.
        _creditBalance = UIUtils.createTextField("" + _credit, 30);
        _creditBalance.setEditable(false);

        credit.add(new JLabel("Patient Credit"),
            new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
        credit.add(_creditBalance,
            new GBC(1, 0, 1, 1, 0.5, 0.0, GBC.WEST, GBC.HORIZONTAL));
        pane.add(credit, new GBC(0, 3, 1, 1, 1.0, 1.0, GBC.WEST, GBC.HORIZONTAL));

        //// PATIENT PAYMENTS

        // table in row 4
        _payModel = new TableObjectModel<PatientPayment>((Class)PatientPayment.class,
                (List<PatientPayment>)new ArrayList<PatientPayment>());
        _payments = _payModel.createTable();
        _payments.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel base2 = new JPanel(new GridBagLayout());
        base2.setBorder(BorderFactory.createTitledBorder("Patient Payments"));

        JScrollPane scroller2 = new JScrollPane(_payments);

        base2.add(scroller2,
            new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.CENTER, GBC.BOTH,
                GridBagConstants.NO_INSETS));

        Dimension scrollSize2 = scroller2.getPreferredSize();
        Dimension scrollNew2 = new Dimension(scrollSize2.width, 200);
        scroller2.setPreferredSize(scrollNew2);
        scroller2.setSize(scrollNew2);
        pane.add(base2, new GBC(0, 4, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

        // button panel in row 5
        JPanel butt2 = new JPanel(new GridBagLayout());
        _apply = new JButton(new AbstractAction("Apply Credit") {
                    public void actionPerformed(ActionEvent e) {
                        applyCredit();
                    }
                });
        butt2.add(_apply);
        _pay = new JButton(new AbstractAction("Post Payment") {
                    public void actionPerformed(ActionEvent e) {
                        postPayment();
                    }
                });
        butt2.add(_pay);
        _print = new JButton(new AbstractAction("Print Payment List") {
                    public void actionPerformed(ActionEvent e) {
                        printPayments();
                    }
                });
        butt2.add(_print);
        JButton close = new JButton(new AbstractAction("Close") {
                    public void actionPerformed(ActionEvent e) {
                        dispose();
                    }
                });
        // Close is the default button, so Enter disposes the dialog unless another component
        // consumes the key.
        getRootPane().setDefaultButton(close);
        butt2.add(close);
        pane.add(butt2, new GBC(0, 5, 1, 1, 1.0, 1.0, GBC.CENTER, GBC.NONE));

        _itemListener = new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        updateView();
                    }
                };

        // Any change of invoice selection recomputes the button states.
        _invoices.getSelectionModel().addListSelectionListener(_itemListener);
        _invoices.setColumnSelectionAllowed(false);

        _invoices.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // A double-click, or any click with the middle button, opens the invoice
                        // under the current selection.
                        if((e.getClickCount() == 2) || (e.getButton() == MouseEvent.BUTTON2)){
                            viewInvoice();
                        }
                    }
                });

        _payListener = new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        updateView();
                    }
                };

        // Payment selection changes also trigger updateView. The payment buttons do not depend on
        // the selection, so this has the same effect as for invoices.
        _payments.getSelectionModel().addListSelectionListener(_payListener);
        _payments.setColumnSelectionAllowed(false);

        // Runs last because it needs the table models, text fields and buttons that were created
        // above.
        setView();
    }

    /**
     * Reloads both lists from storage and rebuilds every total from them. Each action calls it
     * after writing, so the shown amounts always come from a fresh load and not from incremental
     * updates.
     */
    private void setView() {
        _invoiceModel.setList(InvoiceTransaction.getPatientInvoices(_io,
                _session, _patient));
        _payModel.setList(InvoiceTransaction.getPatientPayments(_io, _session,
                _patient));
        _uninvDue = _row.getDue();
        _invDue = 0.0f;
        _credit = _patient.getCashCredit();
        // Cash credit is stored in hundredths; for example, a stored 1250 becomes 12.5 and is
        // shown as "12.50".
        _credit = _credit / 100.00f;

        // Example: invoices of 50.00 due with 20.00 paid and 30.00 due with 30.00 paid give
        // _invDue = 30.00. An empty list leaves it at 0.
        if(_invoiceModel.getList().size() > 0){
            for(PatientInvoice inv : _invoiceModel.getList()){
                _invDue = _invDue + inv.getAmountDue() - inv.getPaid();
            }
        }

        _amountDue.setText("" + _df.format(_invDue));
        _creditBalance.setText("" + _df.format(_credit));
        _needInvoice.setText("" + _numItems);
        // Unlike the two fields above, this one shows the raw float without the two-decimal
        // format.
        _uninvAmtDue.setText("" + _uninvDue);
        // Called after the totals are recomputed, because the apply button depends on _credit and
        // _invDue.
        updateView();
    }

    /**
     * Rules: View needs a selected invoice. Post needs a selected invoice or at least one
     * uninvoiced item. Payment is always enabled. Apply needs both positive credit and a positive
     * invoiced amount due.
     */
    private void updateView() {
        int selInv = _invoices.getSelectedRow();
        List<PatientInvoice> invoices = _invoiceModel.getList();
        // selInv is the table's view row index, used directly as an index into the model list.
        PatientInvoice inv =
            (selInv == -1) ? null : invoices.get(selInv);

        _view.setEnabled(inv != null);
        _post.setEnabled((inv != null) || (_numItems > 0));
        _pay.setEnabled(true);
        _apply.setEnabled((_credit > 0.0f) && (_invDue > 0.0f));
    }

    /**
     * Pays the whole credit balance against the invoiced amount due as a CREDIT payment at the
     * row's facility. The int that makePayment returns becomes the patient's new cash credit in
     * hundredths.
     */
    private void applyCredit(){
        if(_patient == null){
            return;
        }

        // Float.toString formats the amount, so a credit of 12.5 is sent as "12.5".
        String amount = new Float(_credit).toString();
        PaymentEntryDialog.PayMethod method = PaymentEntryDialog.PayMethod.CREDIT;
        String code = "applied credit";
        int facID = _row.getFacility().getId();
        int crd = InvoiceTransaction.makePayment(_io, _patient, facID,
            amount, _invDue, method, code);
        // The returned value is stored before setView, which reads getCashCredit to rebuild the
        // credit field and the apply button state.
        _patient.setCashCredit(crd);
        setView();
        MsgDlg.showInfo(this, "Credit was applied.");
    }

    /**
     * Creates an invoice for this patient alone. The list is empty if the patient is null.
     */
    private void postInvoice() {
        List<Patient> pats = new ArrayList<Patient>();

        if(_patient != null){
            pats.add(_patient);
        }

        // With no uninvoiced items nothing is written and only a message is shown.
        if(_numItems > 0){
            InvoiceTransaction.createInvoice(_session, _io, pats);
            // The row and the local count are set to zero before setView. setView reads the due
            // amount back from the row, so both summary fields then show zero.
            _row.setItems(0);
            _row.setDue(0.00f);
            _numItems = 0;
            setView();
            MsgDlg.showInfo(this, "Invoice successfully created.");
        }else{
            MsgDlg.showInfo(this, "No uninvoiced items to post.");
        }
    }

    /**
     * Opens the payment entry dialog and records the payment it returns, using the current
     * invoiced amount due, then stores the credit returned by makePayment.
     */
    private void postPayment() {
        if(_patient == null){
            return;
        }

        PatientPayment pay = PaymentEntryDialog.show(this, _patient,
                _row.getFacility());
        // A null result from the entry dialog ends the method without posting anything.
        if(pay == null){
            return;
        }
        String amount = new Float(pay.getAmountPaid()).toString();
        PaymentEntryDialog.PayMethod method = pay.getPaymentMethod();
        // The payor name is passed in the position where applyCredit passes its fixed "applied
        // credit" text.
        String code = pay.getPayorName();
        // The facility comes from the entered payment and not from the row, so it can differ from
        // the one applyCredit uses.
        int facID = pay.getFacility().getId();
        int crd = InvoiceTransaction.makePayment(_io, _patient, facID,
            amount, _invDue, method, code);
        _patient.setCashCredit(crd);
        setView();
        MsgDlg.showInfo(this, "Payment posted.");
    }

    /**
     * Does nothing when no invoice is selected. Both the View button and the mouse listener route
     * here.
     */
    private void viewInvoice() {
        int selInv = _invoices.getSelectedRow();
        List<PatientInvoice> invoices = _invoiceModel.getList();
        PatientInvoice inv =
            (selInv == -1) ? null : invoices.get(selInv);

        if(inv != null){
            // The invoice id is passed as the entryID argument, and the nested dialog stores it as
            // the invoice id to load.
            InvoiceEntryDialog.show(this, _io, _session, inv.getId(),
                _patient.getId());
        }
    }

    /**
     * Prints the invoice table with the patient name as its header. Any exception is caught and
     * reported in an error message box, so a print failure never escapes the button handler.
     */
    private void printInvoices() {
        try{
            String header = "PATIENT NAME: " + _patient;

            TableObjectUtils.print((TableObjectModel<?>)_invoiceModel, 0, 1,
                header);
        }catch(Exception ex){
            MsgDlg.showError(this, "Printing failure!");
        }
    }

    private void printPayments() {
        try{
            String header = "PATIENT NAME: " + _patient;

            // Same as printInvoices but for the payment model, with a different first numeric
            // argument to print.
            TableObjectUtils.print((TableObjectModel<?>)_payModel, 1, 1,
                header);
        }catch(Exception ex){
            MsgDlg.showError(this, "Printing failure!");
        }
    }

    //~ Inner Classes --------------------------------------------------------------------------------------------------

    public static class InvoiceEntryDialog extends JDialog {
        //~ Instance fields --------------------------------------------------------------------------------------------

        private int _entryID;
        /**
         * Id of the invoice whose entries are listed. It is shown in the header field and used to
         * load the entries.
         */
        private int _invoiceID;
        private int _claimResultID;
        private float _amount;

        private JTable _invoices;

        private MilanIO _io;
        private Session _session;
        private Patient _patient;
        private LocalDate _date;

        private TableObjectModel<InvoiceEntry> _invoiceModel;
        private ListSelectionListener _itemListener;

        //~ Constructors -----------------------------------------------------------------------------------------------

        public static void show(Component parent, MilanIO io, Session session, int entryID, int patientID) {
            // The owner dispatch works the same way as PatientInvoiceDialog.show: null or a Frame,
            // a Dialog, or a component's top-level ancestor.
            InvoiceEntryDialog comp;

            if(parent instanceof Dialog){
                comp = new InvoiceEntryDialog((Dialog)parent, io, session, entryID, patientID);
            }else if((parent == null) || (parent instanceof Frame)){
                comp = new InvoiceEntryDialog((Frame)parent, io, session, entryID, patientID);
            }else if(parent instanceof JComponent){
                show(((JComponent)parent).getTopLevelAncestor(), io, session, entryID, patientID);

                return;
            }else{
                throw new RuntimeException("Invalid parent component");
            }

            MilanApp.forceFit(comp, false);
            comp.setVisible(true);
        }

        private InvoiceEntryDialog(Dialog parent, MilanIO io, Session session, int entryID, int patientID) {
            // Modal, so the opening call in viewInvoice blocks until this dialog closes.
            super(parent, "Invoice Detail", true);

            init(io, session, entryID, patientID);
        }

        private InvoiceEntryDialog(Frame parent, MilanIO io, Session session, int entryID, int patientID) {
            super(parent, "Invoice Detail", true);

            init(io, session, entryID, patientID);
        }

        //~ Methods ----------------------------------------------------------------------------------------------------

        private void init(MilanIO io, Session session, int entryID, int patientID) {
            _io = io;
            _session = session;
            // The entryID argument holds an invoice id, as passed from viewInvoice.
            _invoiceID = entryID;
            // The patient is looked up again from the session by id and is used only for the name
            // in the header and print title.
            _patient = _session.getPatient(patientID);

            Container pane = getContentPane();
            pane.setLayout(new GridBagLayout());

            // constants
            final int NOTHING = GBC.WEST;

            JPanel sum = new JPanel(new GridBagLayout());
            JTextField pTxt = UIUtils.createTextField(_patient.toString(), 30);
            pTxt.setEditable(false);

            // Read-only field that shows the invoice id next to the patient name.
            JTextField eTxt = UIUtils.createTextField("" + _invoiceID, 10);
            eTxt.setEditable(false);

            sum.add(new JLabel("Patient"), new GBC(0, 0, 1, 1, 0.0, 0.0, NOTHING, GBC.NONE));
            sum.add(pTxt, new GBC(1, 0, 2, 1, 1.0, 0.0, NOTHING, GBC.HORIZONTAL));
            sum.add(new JLabel("Invoice #"), new GBC(3, 0, 1, 1, 0.0, 0.0, NOTHING, GBC.NONE));
            sum.add(eTxt, new GBC(4, 0, 1, 1, 1.0, 0.0, NOTHING, GBC.HORIZONTAL));

            pane.add(sum, new GBC(0, 0, 1, 1, 0.0, 0.0, NOTHING, GBC.HORIZONTAL));

            _invoiceModel = new TableObjectModel<InvoiceEntry>((Class)InvoiceEntry.class, (List<InvoiceEntry>)new ArrayList<InvoiceEntry>());
            _invoices = _invoiceModel.createTable();
            _invoices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            JPanel base = new JPanel(new GridBagLayout());
            base.setBorder(BorderFactory.createTitledBorder("Invoice Entries"));

            JScrollPane scroller = new JScrollPane(_invoices);
            base.add(scroller, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.CENTER, GBC.BOTH, GridBagConstants.NO_INSETS));

            Dimension scrollSize = scroller.getPreferredSize();
            // Same fixed 200-pixel table height as the tables in the outer dialog.
            Dimension scrollNew = new Dimension(scrollSize.width, 200);
            scroller.setPreferredSize(scrollNew);
            scroller.setSize(scrollNew);
            pane.add(base, new GBC(0, 1, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

            JPanel buttons = new JPanel(new GridBagLayout());
            JButton print = new JButton(new AbstractAction("Print Invoice") {
                    public void actionPerformed(ActionEvent e) {
                        print();
                    }
                });
            print.setMnemonic(KeyEvent.VK_P);
            buttons.add(print);
            
            JButton close = new JButton(new AbstractAction("Close") {
                    public void actionPerformed(ActionEvent e) {
                        dispose();
                    }
                });
            close.setMnemonic(KeyEvent.VK_C);
            // Enter closes the dialog through the default button.
            getRootPane().setDefaultButton(close);
            buttons.add(close);
            pane.add(buttons, new GBC(0, 2, 1, 1, 1.0, 0.0, GBC.CENTER, GBC.NONE));

            _itemListener = new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {
                            updateView();
                        }
                    };

            _invoices.getSelectionModel().addListSelectionListener(_itemListener);
            _invoices.setColumnSelectionAllowed(false);

            // Loads the entries only after the table and its listener exist.
            setView();
        }

        /**
         * Prints the entry table with a title made of the patient name and invoice id. Any
         * exception shows an error message instead of propagating.
         */
        private void print(){
            try{
                String header = "PATIENT NAME: " + _patient + " (INVOICE ID " + _invoiceID + ")";
                TableObjectUtils.print((TableObjectModel<?>)_invoiceModel, 0, 1, header);
            }catch(Exception ex){
                MsgDlg.showError(this, "Printing failure!");
            }
        }
        
        private void setView() {
            // Entries are fetched by invoice id on each call; this method only runs when the
            // dialog is opened.
            _invoiceModel.setList(InvoiceTransaction.getInvoiceEntries(_io, _session, _invoiceID));
            updateView();
        }

        private void updateView() {
            int selInv = _invoices.getSelectedRow();
            List<InvoiceEntry> invoices = _invoiceModel.getList();
            InvoiceEntry inv = (selInv == -1) ? null : invoices.get(selInv);
        }
    }
}
