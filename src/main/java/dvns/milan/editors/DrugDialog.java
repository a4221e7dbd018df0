/*
 * A modal Swing dialog for viewing or editing a single Drug record. showDialog builds the dialog
 * from a Drug and the Session lookups, shows it, and blocks until it is disposed, then returns
 * whatever is left in _result. The constructor fills three combo boxes from the session and seeds
 * every control from the Drug. Listeners then keep the free-text fields and the first/last-use
 * editors enabled or disabled to match the current choices. okay and cancel both call readScreen,
 * which builds a fresh Drug from the controls. okay keeps that Drug only when its validate returns
 * null, and every path through cancel clears _result to null before disposing.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Drug;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugMethod;
import dvns.milan.data.lookups.DrugUsed;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import org.joda.time.LocalDate;

public class DrugDialog extends JDialog
{
    /**
     * The Drug passed in. cancel compares it with the on-screen values, and the change listeners
     * copy its drug name or frequency text back when the special lookup ids are selected again.
     */
    private Drug _origDrug;
    /**
     * Stays null until readScreen fills it, and showDialog returns it. It is cleared when
     * validation fails and on every cancel path, so a non-null return means OK was pressed with
     * valid data.
     */
    private Drug _result;
    /**
     * Free-text drug name, editable only while the selected drug type has id 16.
     */
    private JTextField _drug;
    private JTextField _dose;
    /**
     * Free-text frequency, editable only while the selected frequency has id 6.
     */
    private JTextField _frequency;
    /**
     * Text used for first use when the "Other" choice is selected; the matching field for last use
     * is _lastUse.
     */
    private JTextField _firstUse;
    private JTextField _lastUse;
    /**
     * These combos hold the session lookup objects themselves, and readScreen casts the selected
     * items back to DrugUsed, DrugMethod and DrugFreq.
     */
    private JComboBox _drugType;
    private JComboBox _drugAdminRoute;
    private JComboBox _drugFrequency;
    /**
     * Each group makes its Date/Age/Other buttons mutually exclusive, so exactly one value editor
     * per use is active.
     */
    private ButtonGroup _firstusegroup;
    private ButtonGroup _lastusegroup;
    private JRadioButton _datebuttonfu;
    private JRadioButton _datebuttonlu;
    private JRadioButton _agebuttonfu;
    private JRadioButton _agebuttonlu;
    private JRadioButton _otherbuttonfu;
    private JRadioButton _otherbuttonlu;

    /**
     * One value editor per mode; the radio-button handlers enable only the editor that matches the
     * selected mode.
     */
    private DateTimeEditor _firstUseDateEditor;
    private DateTimeEditor _lastUseDateEditor;
    private JSpinner _firstUseAgeEditor;
    private JSpinner _lastUseAgeEditor;

    /**
     * When false, the inputs are disabled and no OK button is created, so the dialog is view-only.
     */
    private boolean _rw;


    /**
     * Show the dialog                                               <br>
     *                                                               <br>
     * @param parent
     * @param drug
     * @param rw
     * @param session
     * @return
     */
    public static Drug showDialog(JDialog parent, Drug drug, boolean rw, Session session)
    {
        DrugDialog dlg = new DrugDialog(parent, drug, rw, session);
        dlg.pack();
        // When UIUtils.forceFit returns false, the dialog is placed here instead: centered when it
        // has no parent, otherwise relative to the parent.
        if (!UIUtils.forceFit(dlg)) {
            if (dlg.getParent() == null)
                UIUtils.center(dlg);
            else dlg.setLocationRelativeTo(dlg.getParent());
        }
        // The dialog is modal, so this call blocks until okay or cancel disposes it.
        dlg.setVisible(true);
        
        // Null after cancel, after Close in read-only mode, or when the window is closed without a
        // successful OK.
        return dlg._result;
    }

    /**
     * Constructor. Use one of the showDialog methods to invoke this          
     * dialog.                                                                
     * <br>                                                               
     * @param parent
     * @param drug
     * @param rw
     * @param session
     */
    private DrugDialog(JDialog parent, Drug drug, boolean rw, Session session)
    {
        // The true argument makes the dialog modal, which is what lets showDialog block on
        // setVisible.
        super(parent, "Drug Editor", true);
        _origDrug = drug;
        _rw = rw;
        // Each session lookup collection is copied into a list and then an array, because this
        // JComboBox constructor takes an array.
        List<DrugUsed> drugs = new ArrayList<DrugUsed>();
        drugs.addAll(session.getDrugsUsed());
        _drugType = new JComboBox(drugs.toArray());
        List<DrugMethod> methods = new ArrayList<DrugMethod>();
        methods.addAll(session.getDrugMethods());
        _drugAdminRoute = new JComboBox(methods.toArray());
        List<DrugFreq> freqs = new ArrayList<DrugFreq>();
        freqs.addAll(session.getDrugFreqs());
        _drugFrequency = new JComboBox(freqs.toArray());
        _drug = new JTextField(drug.getDrug(), 10);
        _dose = new JTextField(drug.getDose(), 10);
        _frequency = new JTextField(drug.getFrequency(), 10);
        // The first-use text starts empty and is filled only by the default branch of the
        // first-use switch below.
        _firstUse = new JTextField("", 10);
        _firstUseDateEditor = new DateTimeEditor(null, true, "");
        // Both age spinners start at 0, with a range of 0 to 123 in steps of 1.
        _firstUseAgeEditor = new JSpinner(new SpinnerNumberModel(0, 0, 123, 1));
        _lastUse = new JTextField(drug.getLastUse(), 10);
        _lastUseDateEditor = new DateTimeEditor(null, true, "");
        _lastUseAgeEditor = new JSpinner(new SpinnerNumberModel(0, 0, 123, 1));

        // listeners for the other along-side components
        _drugType.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e) { drugTypeChanged();}});
        _drugFrequency.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e) { drugFreqChanged();}});

        _drugType.setSelectedItem(drug.getDrugType());
        // This re-applies the id 16 rule directly, because the listener only runs when the
        // selection actually changes.
        _drug.setEnabled(_rw && (drug.getDrugType().getId() == 16));
        _drugFrequency.setSelectedItem(drug.getDrugFrequency());
        // This applies the same rule for the frequency text, keyed on id 6.
        _frequency.setEnabled(_rw && (drug.getDrugFrequency().getId() == 6));
        _drugAdminRoute.setSelectedItem(drug.getDrugAdminRoute());

        // setup the button groups
        _firstusegroup = new ButtonGroup();
        // A single action is shared by all three first-use buttons, so selecting any of them calls
        // firstUseTypeChanged.
        AbstractAction a = new AbstractAction() {
            public void actionPerformed(ActionEvent e){firstUseTypeChanged();}};
        _datebuttonfu = new JRadioButton(a);
        _datebuttonfu.setText("Date");
        _agebuttonfu = new JRadioButton(a);
        _agebuttonfu.setText("Age");
        _otherbuttonfu = new JRadioButton(a);
        _otherbuttonfu.setText("Other");
        _firstusegroup.add(_datebuttonfu);
        _firstusegroup.add(_agebuttonfu);
        _firstusegroup.add(_otherbuttonfu);
        
        _lastusegroup = new ButtonGroup();
        // The variable is reused for a separate action that routes the last-use buttons to
        // lastUseTypeChanged.
        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e){lastUseTypeChanged();}};
        _datebuttonlu = new JRadioButton(a);
        _datebuttonlu.setText("Date");
        _agebuttonlu = new JRadioButton(a);
        _agebuttonlu.setText("Age");
        _otherbuttonlu = new JRadioButton(a);
        _otherbuttonlu.setText("Other");
        _lastusegroup.add(_datebuttonlu);
        _lastusegroup.add(_agebuttonlu);
        _lastusegroup.add(_otherbuttonlu);

        // set the defaults
        switch (drug.getDrugFirstUse()) {
            case DATE:
                _datebuttonfu.setSelected(true);
                LocalDate d = null;
                try {
                    // A parse failure is ignored, so d stays null and the date editor keeps the
                    // default it was constructed with.
                    d = DateUtils.JODA_LOCALDATE.parseLocalDate(drug.getFirstUse());
                } catch (Exception e) {
                }
                if (d != null)
                    _firstUseDateEditor.setLocalDate(d);
                _firstUseDateEditor.setEnabled(_rw);
                _firstUseAgeEditor.setEnabled(false);
                _firstUse.setEnabled(false);
                break;
            case AGE:
                _agebuttonfu.setSelected(true);
                Integer i = null;
                try {
                    // For example, "42" loads 42 into the spinner, while non-numeric text leaves
                    // it at 0.
                    i = Integer.parseInt(drug.getFirstUse());
                } catch (Exception e) {
                }
                if (i != null)
                    _firstUseAgeEditor.setValue(i);
                _firstUseDateEditor.setEnabled(false);
                _firstUseAgeEditor.setEnabled(_rw);
                _firstUse.setEnabled(false);
                break;
            default:
                _otherbuttonfu.setSelected(true);
                // Any other mode shows the stored string unchanged in the text field.
                _firstUse.setText(drug.getFirstUse());
                _firstUseDateEditor.setEnabled(false);
                _firstUseAgeEditor.setEnabled(false);
                _firstUse.setEnabled(_rw);
                break;
        }

        // This mirrors the first-use switch for the last-use controls.
        switch (drug.getDrugLastUse()) {
            case DATE:
                _datebuttonlu.setSelected(true);
                LocalDate d = null;
                try {
                    d = DateUtils.JODA_LOCALDATE.parseLocalDate(drug.getLastUse());
                } catch (Exception e) {
                }
                if (d != null)
                    _lastUseDateEditor.setLocalDate(d);
                _lastUseDateEditor.setEnabled(_rw);
                _lastUseAgeEditor.setEnabled(false);
                _lastUse.setEnabled(false);
                break;
            case AGE:
                _agebuttonlu.setSelected(true);
                Integer i = null;
                try {
                    i = Integer.parseInt(drug.getLastUse());
                } catch (Exception e) {
                }
                if (i != null)
                    _lastUseAgeEditor.setValue(i);
                _lastUseDateEditor.setEnabled(false);
                _lastUseAgeEditor.setEnabled(_rw);
                _lastUse.setEnabled(false);
                break;
            default:
                _otherbuttonlu.setSelected(true);
                _lastUse.setText(drug.getLastUse());
                _lastUseDateEditor.setEnabled(false);
                _lastUseAgeEditor.setEnabled(false);
                _lastUse.setEnabled(_rw);
                break;
        }


        // construct the dialog
        java.awt.Container dialogBox = getContentPane();
        // The rows run in this order: drug, dose, frequency, admin route, the first/last-use
        // panel, and the buttons.
        dialogBox.setLayout(new java.awt.GridBagLayout());

        // Drug Type line
        dialogBox.add(new JLabel("Drug"), new GBC(0, 0, 1, 1, 0.0, 0.0, 
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        dialogBox.add(_drugType, new GBC(1, 0, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL));
        dialogBox.add(_drug, new GBC(2, 0, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL));

        // Drug Dose line
        dialogBox.add(new JLabel("Dose"), new GBC(0, 1, 1, 1, 0.0, 0.0, 
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        dialogBox.add(_dose, new GBC(1, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL));

        // Drug Freq line
        dialogBox.add(new JLabel("Frequency"), new GBC(0, 2, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        dialogBox.add(_drugFrequency, new GBC(1, 2, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL));
        dialogBox.add(_frequency, new GBC(2, 2, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL));

        // Drug Method line
        dialogBox.add(new JLabel("Admin Route"), new GBC(0, 3, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        dialogBox.add(_drugAdminRoute, new GBC(1, 3, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));

        // First / last use
        JPanel firstlast = new JPanel(new java.awt.GridBagLayout());
        
        // Inside the First Use panel, each radio button sits on the same row as the editor it
        // controls.
        JPanel fu = new JPanel(new java.awt.GridBagLayout());
        fu.setBorder(new TitledBorder("First Use"));
        fu.add(_datebuttonfu, new GBC(0, 0, 1, 1, 0.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        fu.add(_firstUseDateEditor, new GBC(1, 0, 1, 1, 1.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        fu.add(_agebuttonfu, new GBC(0, 1, 1, 1, 0.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        fu.add(_firstUseAgeEditor, new GBC(1, 1, 1, 1, 1.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        fu.add(_otherbuttonfu, new GBC(0, 2, 1, 1, 0.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        fu.add(_firstUse, new GBC(1, 2, 1, 1, 1.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        firstlast.add(fu, new GBC(0, 0, 1, 1, 0.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));

        JPanel lu = new JPanel(new java.awt.GridBagLayout());
        lu.setBorder(new TitledBorder("Last Use"));
        lu.add(_datebuttonlu, new GBC(0, 0, 1, 1, 0.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        lu.add(_lastUseDateEditor, new GBC(1, 0, 1, 1, 1.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        lu.add(_agebuttonlu, new GBC(0, 1, 1, 1, 0.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        lu.add(_lastUseAgeEditor, new GBC(1, 1, 1, 1, 1.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        lu.add(_otherbuttonlu, new GBC(0, 2, 1, 1, 0.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        lu.add(_lastUse, new GBC(1, 2, 1, 1, 1.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));
        firstlast.add(lu, new GBC(1, 0, 1, 1, 1.0, 0.0,
            java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE));

        dialogBox.add(firstlast, new GBC(0, 4, 3, 1, 1.0, 1.0,
                java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE));

        // enable the components as dictated by rw
        _dose.setEnabled(rw);
        // The per-mode editors were already enabled or disabled by the switches; this step covers
        // the radio buttons, the dose field and the combos.
        _datebuttonfu.setEnabled(rw);
        _agebuttonfu.setEnabled(rw);
        _otherbuttonlu.setEnabled(rw);
        _datebuttonlu.setEnabled(rw);
        _agebuttonlu.setEnabled(rw);
        _otherbuttonfu.setEnabled(rw);
        _drugType.setEnabled(rw);
        _drugFrequency.setEnabled(rw);
        _drugAdminRoute.setEnabled(rw);

        // the buttons
        JPanel buttonPanel = null;
        buttonPanel = new JPanel();
        // In read-only mode there is no OK button, and the remaining button is labelled Close but
        // still runs cancel.
        if (rw) {
            JButton okayButton = new JButton(new AbstractAction("OK"){
                public void actionPerformed(ActionEvent e) { okay(); }});
            okayButton.setMnemonic(java.awt.event.KeyEvent.VK_O);
            buttonPanel.add(okayButton);
        }
        JButton cancelButton = new JButton(new AbstractAction(rw ? "Cancel" : "Close"){
            public void actionPerformed(ActionEvent e) { cancel(); }});
        cancelButton.setMnemonic(java.awt.event.KeyEvent.VK_C);
        buttonPanel.add(cancelButton);
        dialogBox.add(buttonPanel, new GBC(0, 5, 3, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE));
    }

    /**
     * This builds a new Drug from the current controls whether they are enabled or not. Each use
     * type defaults to OTHER unless the Date or Age button is selected.
     */
    private void readScreen()
    {
        Drug.TimeUseType ftype = Drug.TimeUseType.OTHER;
        Drug.TimeUseType ltype = Drug.TimeUseType.OTHER;
        String firstUse = null, lastUse = null;
        if (_datebuttonfu.isSelected()) {
                ftype = Drug.TimeUseType.DATE;
                try {
                    // Any exception while printing the date is printed to the console and leaves
                    // firstUse null, while ftype stays DATE; validate then decides whether that is
                    // acceptable.
                    firstUse = DateUtils.JODA_LOCALDATE.print(_firstUseDateEditor.getDate());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (_agebuttonfu.isSelected()) {
                ftype = Drug.TimeUseType.AGE;
                // The spinner value is stored as text, so 42 becomes "42".
                firstUse = "" + _firstUseAgeEditor.getValue();
            }
            else { firstUse = _firstUse.getText(); }

            if (_datebuttonlu.isSelected()) {
                ltype = Drug.TimeUseType.DATE;
                try {
                    lastUse = DateUtils.JODA_LOCALDATE.print(_lastUseDateEditor.getDate());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (_agebuttonlu.isSelected()) {
                ltype = Drug.TimeUseType.AGE;
                lastUse = "" + _lastUseAgeEditor.getValue();
            }
            else { lastUse = _lastUse.getText(); };

            // The drug and frequency texts are passed even when their fields are disabled; the
            // change listeners empty them when the special ids are deselected.
            _result = new Drug(
                (DrugUsed)_drugType.getSelectedItem(),
                (DrugMethod)_drugAdminRoute.getSelectedItem(),
                (DrugFreq)_drugFrequency.getSelectedItem(),
                _drug.getText(),
                _dose.getText(),
                _frequency.getText(),
                firstUse,
                lastUse,
                ftype, ltype);
    }
    
    /**
     * validate returns null on success. Otherwise its result is shown as an error, _result is
     * cleared, and the dialog stays open for correction.
     */
    private void okay()
    {
        readScreen();
        Object o = _result.validate();
        if (o != null) {
            _result = null;
            MsgDlg.showError(this, o);
        }
        else dispose();
        return;
    }

    /**
     * This reads the screen so it can tell whether anything changed. A valid result that equals
     * the original Drug closes the dialog at once; any other case asks for confirmation.
     */
    private void cancel()
    {
        readScreen();
        if (_result.validate() == null) {
            if (_result.equals(_origDrug)) {
                _result = null;
                dispose();
                return;
            }
        }
        // If the user answers No, the dialog stays open with _result cleared, and showDialog
        // cannot return until the dialog is disposed.
        int outcome = 0;
        // Answering No leaves the dialog open with _result cleared; showDialog cannot return until
        // the dialog is disposed.
        _result = null;
        outcome = JOptionPane.showConfirmDialog(this, "Discard Changes?","Confirm", JOptionPane.YES_NO_OPTION);
        if (outcome == JOptionPane.YES_OPTION) {
            _result = null;
            dispose();
            return;
        }
    }

    /**
     * With id 16 selected, the drug field is enabled (when _rw) and refilled from _origDrug; any
     * other id, or no selection, clears and disables it. For example, text typed under id 16 is
     * lost on switching away, and switching back restores the original name rather than the typed
     * text.
     */
    private void drugTypeChanged()
    {
        DrugUsed item = (DrugUsed)_drugType.getSelectedItem();
        if (item == null || (item.getId() != 16)) {
            _drug.setText("");
            _drug.setEnabled(false);
        }
        else {
            _drug.setText(_origDrug.getDrug());
            _drug.setEnabled(_rw);
        }
    }

    /**
     * This follows the same pattern as drugTypeChanged for the frequency text, keyed on id 6.
     */
    private void drugFreqChanged()
    {
        DrugFreq item = (DrugFreq)_drugFrequency.getSelectedItem();
        if (item == null || (item.getId() != 6)) {
            _frequency.setText("");
            _frequency.setEnabled(false);
        }
        else {
            _frequency.setText(_origDrug.getFrequency());
            _frequency.setEnabled(_rw);
        }
    }

    /**
     * All three first-use editors are disabled first, then only the one for the selected button is
     * re-enabled, and only when _rw is true.
     */
    private void firstUseTypeChanged()
    {
        _firstUseDateEditor.setEnabled(false);
        _firstUseAgeEditor.setEnabled(false);
        _firstUse.setEnabled(false);
        if (_datebuttonfu.isSelected())
            _firstUseDateEditor.setEnabled(_rw);
        if (_agebuttonfu.isSelected())
            _firstUseAgeEditor.setEnabled(_rw);
        if (_otherbuttonfu.isSelected())
            _firstUse.setEnabled(_rw);
    }

    /**
     * This does the same for the last-use editors.
     */
    private void lastUseTypeChanged()
    {
        _lastUseDateEditor.setEnabled(false);
        _lastUseAgeEditor.setEnabled(false);
        _lastUse.setEnabled(false);
        if (_datebuttonlu.isSelected())
            _lastUseDateEditor.setEnabled(_rw);
        if (_agebuttonlu.isSelected())
            _lastUseAgeEditor.setEnabled(_rw);
        if (_otherbuttonlu.isSelected())
            _lastUse.setEnabled(_rw);
    }
}
