/*
 * Shows and edits a chart's addendums, which are kept as a history in _list, where the last entry
 * is the one on screen. Editing never changes an existing entry. checkValues reads the screen into
 * a new Addendum held in _updatedAddendum, and hasChanges compares that with the last entry. apply
 * then appends it to the list. Calls must run in the order checkValues, hasChanges, apply: without
 * a prior checkValues, _updatedAddendum is null and apply adds nothing. revert redraws the last
 * entry and drops any pending Addendum. Whether the fields can be edited depends on both the rw
 * flag and the session's CHARTEDIT permission.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Addendum;
import dvns.milan.data.Chart;
import dvns.milan.data.Lookup;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * Editor for Chart Addendums
 */
public class AddendumEditor extends JPanel implements Editor {
    private List<Addendum>      _list;          //List of all Addendums for a chart, most recent is last item
    private List<JTextComponent> _fields;         //List of text fields.
    private Addendum            _updatedAddendum;  //Data from last checkValues

    // UI Components
    private DateTimeEditor _disDate;
    private DateTimeEditor _rights;
    private JComboBox      _postDischarge;
    private JTextArea _strengths;
    private JTextArea _liabilities;
    private JTextArea _integration;
    private JTextArea _schoolCollab;
    private JTextArea _commRefs;
    private JTextArea _resources;
    private JTextArea _gains;
    private JTextArea _abilities;
    private JTextArea _needs;
    private JTextArea _discharge;
    private JTextArea _aftercare;
    private JTextArea _clientPrefs;


    private boolean _rw;
    /**
     * Create an Addendum Editor
     * @param session       Active user session
     * @param addendum      Addendum to show
     * @param rw            Is editor read/write
     */
    public AddendumEditor(Session session, Addendum addendum, boolean rw) {
        // A one-item list, so this editor treats the given addendum as the whole history and apply
        // appends after it.
        _list = new ArrayList<Addendum>(1);
        _list.add(addendum);
        init(session, rw);
    }

    /**
     * Create an Addendum Editor
     * @param chartPanel    Parent Panel
     * @param session       Active user session
     * @param chart         Chart to use
     * @param rw            Is editor read/write
     */
    public AddendumEditor(ChartPanel chartPanel, Session session, Chart chart, boolean rw) {
        // apply adds new addendums to this same list object, the one returned by
        // chart.getAddendums().
        _list = chart.getAddendums();
        init(session, rw);
    }

    /**
     * Initialize the editor
     * @param session   Active user session
     * @param rw        Is editor read/write
     */
    private void init(Session session, boolean rw) {
        // Must be built before revert runs at the end of init, since setData and isEmpty use the
        // areas added here.
        _fields = new ArrayList<JTextComponent>();
        _rw = rw;
        // Create Components
        _strengths    = UIUtils.createTextArea(3, 40);
        _abilities    = UIUtils.createTextArea(3, 40);
        _liabilities    = UIUtils.createTextArea(3, 40);
        _needs      = UIUtils.createTextArea(3, 40);
        _integration    = UIUtils.createTextArea(3, 40);
        _schoolCollab = UIUtils.createTextArea(3, 40);
        _commRefs   = UIUtils.createTextArea(3, 40);
        _resources  = UIUtils.createTextArea(3, 40);
        _gains      = UIUtils.createTextArea(3, 40);
        _clientPrefs      = UIUtils.createTextArea(3, 40);
        _discharge  = UIUtils.createTextArea(3, 40);
        _aftercare  = UIUtils.createTextArea(3, 40);
        // _fields takes the areas in this fixed order, which is the order getFields returns them
        // in, and it differs from the on-screen order set below.
        _fields.add(_strengths);
        _fields.add(_abilities);
        _fields.add(_liabilities);
        _fields.add(_needs);
        _fields.add(_integration);
        _fields.add(_schoolCollab);
        _fields.add(_commRefs);
        _fields.add(_resources);
        _fields.add(_gains);
        _fields.add(_clientPrefs);
        _fields.add(_discharge);
        _fields.add(_aftercare);

        _disDate        = new DateTimeEditor(false, "Estimated Discharge");
        _rights         = new DateTimeEditor(false, "Client Rights Updated");
        _postDischarge  = new JComboBox(Lookup.YesNo.values());

        // Place Components
        Insets lblInsets = new Insets(1, 5, 1, 5);
        setLayout(new GridBagLayout());
        // Create contents of the ScrollPane in a subPanel
        JPanel subPanel = new JPanel();
        subPanel.setLayout(new GridBagLayout());
        JScrollPane scrollPane = new JScrollPane(subPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(30);
        // Add fields
        int row=0;
        ChartPanel.addRow(row++, subPanel, "Community Integration", _integration, KeyEvent.VK_I);
        ChartPanel.addRow(row++, subPanel, "Caregiver Resources",    _resources, KeyEvent.VK_R);
        ChartPanel.addRow(row++, subPanel, "Client Strengths",       _strengths, KeyEvent.VK_H);
        ChartPanel.addRow(row++, subPanel, "Client Abilities",       _abilities, KeyEvent.VK_A);
        ChartPanel.addRow(row++, subPanel, "Client Liabilities",     _liabilities, KeyEvent.VK_L);
        ChartPanel.addRow(row++, subPanel, "Client Needs",           _needs, KeyEvent.VK_N);
        ChartPanel.addRow(row++, subPanel, "School Collaboration",   _schoolCollab, KeyEvent.VK_B);
        ChartPanel.addRow(row++, subPanel, "Community Service Referrals", _commRefs, KeyEvent.VK_F);
        ChartPanel.addRow(row++, subPanel, "Client Preferences for Treatment", _clientPrefs, KeyEvent.VK_P);
        ChartPanel.addRow(row++, subPanel, "Gains Achieved",         _gains, KeyEvent.VK_G);
        ChartPanel.addRow(row++, subPanel, "Discharge Criteria",     _discharge, KeyEvent.VK_K);
        ChartPanel.addRow(row++, subPanel, "Discharge AfterCare",    _aftercare, KeyEvent.VK_D);

        // Add Dates
        JPanel datePanel = new JPanel();
        datePanel.setLayout(new GridBagLayout());

        JLabel rightsLbl = new JLabel("Client Rights Updated");
        rightsLbl.getAccessibleContext().setAccessibleName("the date the client's rights were updated");
        rightsLbl.setLabelFor(_rights); // the mnemonic moves focus to the control
        rightsLbl.setDisplayedMnemonic(KeyEvent.VK_U); // the label shows the mnemonic underlined
        datePanel.add(rightsLbl,  new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        datePanel.add(_rights,    new GBC(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        JLabel dischargeLbl = new JLabel("Estimated Discharge");
        dischargeLbl.getAccessibleContext().setAccessibleName("estimated discharge date");
        dischargeLbl.setLabelFor(_disDate); // the mnemonic moves focus to the control
        dischargeLbl.setDisplayedMnemonic(KeyEvent.VK_E); // the label shows the mnemonic underlined
        datePanel.add(dischargeLbl,   new GBC(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        datePanel.add(_disDate,       new GBC(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        JLabel postDischargeLbl = new JLabel("Post Discharge Contact");
        postDischargeLbl.getAccessibleContext().setAccessibleName("can the client be contacted post discharge?");
        postDischargeLbl.setLabelFor(_postDischarge); // the mnemonic moves focus to the control
        postDischargeLbl.setDisplayedMnemonic(KeyEvent.VK_T); // the label shows the mnemonic underlined
        datePanel.add(postDischargeLbl, new GBC(4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL));
        datePanel.add(_postDischarge, new GBC(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE));
        // row is 12 after the twelve text rows, so the date panel is placed at grid row 24 of the
        // sub-panel, below all of them.
        subPanel.add(datePanel, new GBC(0, row * 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, lblInsets));

        // Place the scrollPane into this panel
        add(scrollPane, new GBC(0, 0, 1, 1, 1.0, 1.5, GridBagConstraints.WEST, GridBagConstraints.BOTH, lblInsets));

        // Set editable
        if (!rw || !session.hasPerm(Session.Perm.CHARTEDIT)){
            _strengths.setEditable(false);
            _abilities.setEditable(false);
            _liabilities.setEditable(false);
            _needs.setEditable(false);
            _integration.setEditable(false);
            _schoolCollab.setEditable(false);
            _commRefs.setEditable(false);
            _resources.setEditable(false);
            _gains.setEditable(false);
            _discharge.setEditable(false);
            _aftercare.setEditable(false);
            _clientPrefs.setEditable(false);
            _disDate.setEnabled(false);
            _rights.setEnabled(false);
            _postDischarge.setEnabled(false);
        }

        // This will revert and also set _updatedAddendum = null so hasChanges() returns false.
        revert();

    }
    /**
     * Get the list of text fields
     * @return the text fields, or null if there are none
     */
    @Override
    public List<JTextComponent> getFields() {
        // init always adds twelve areas, so for editors built by these constructors the null
        // branch is never taken.
        if (_fields.size()==0) return null;
        return _fields;
    }
    /**
     * Does this Editor have any changes that can be applied?
     * @return true or false
     * @throws java.lang.Exception
     */
    @Override
    public boolean hasChanges() throws Exception {
        // false when nothing has been read from the screen since the last revert or apply.
        Addendum last = null;
        if (_updatedAddendum == null) return false;
        // With an empty list, any checked Addendum counts as a change; otherwise it is a change
        // only when Addendum.equals says it differs from the last entry.
        if (_list.size()>0) last = _list.get(_list.size()-1);
        if (last != null && last.equals(_updatedAddendum)) return false;
        return true;
    }
    /**
     * Revert any changes to the current Addendum.
     */
    @Override
    public void revert() {
        // Only the latest addendum is ever shown; earlier entries in _list stay in the history.
        if (_list.size()>0) setData(_list.get(_list.size()-1));
        else                setData(null);
        _updatedAddendum = null;
    }
    /**
     * Apply any changes to the list of Addendums
     * @throws Exception that cannot be resolved
     */
    @Override
    public void apply() throws Exception {
        // An unchanged screen appends nothing, so calling apply twice in a row adds at most one
        // entry.
        if (hasChanges()) _list.add(_updatedAddendum);
        _updatedAddendum = null;
    }
    /**
     * Check the values in this editor before applying.
     * Must allow a completely empty chart!
     * @param emptyOK       Allow values to be empty?
     * @return errMsg       Null==OK otherwise an error message string or object with a toString() method
     */
    @Override
    public Object checkValues(boolean emptyOK) {
        // An empty screen with emptyOK passes without reading the screen, so _updatedAddendum
        // is cleared and apply adds nothing.
        if (isEmpty() && emptyOK) { _updatedAddendum = null; return null; } // OK

        // Failures while building the Addendum, for example from reading a date editor, become the
        // returned error message instead of being thrown.
        try { _updatedAddendum = readScreen(); }
        catch (Exception ex) { return ex.getMessage(); }

        // The final verdict comes from Addendum.validate: null means the values can be applied.
        return _updatedAddendum.validate(emptyOK);
    }
    /**
     * Check if changes to the screen can be discarded
     * @param ok    true = just check ... don't query user
     * @return true if the screen was OK to clobber
     */
    @Override
    public boolean clobberCheck(boolean ok) { 
        // ok = true skips both the check and the dialog.
        if (ok) return true;

        // Is the current data valid?
        Object errMsg = checkValues(false);  // Check swallows exceptions. (no empty fields)
        if (errMsg == null) return true;
        // Otherwise ask user
        else return JOptionPane.showConfirmDialog(this, "Error: "+errMsg.toString()+"\nDiscard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        
    }

    @Override
    public JComponent getComponent() { return this; }

    @Override
    public void runReport(ReportStruct.ReportType reportType, Query query) { }
    /**
     * Both are empty: this editor has no report and nothing to reset on a client change.
     */
    @Override
    public void changeClient() {}

    /**
     * Is the editor read/write?
     */
    @Override
    public boolean isEditable() { return _rw; }
    /**
     * Is the screen empty?
     * @return true if all text fields and dates are empty and no post discharge contact is selected
     */
    private boolean isEmpty() {
        // Any non-blank text area, a chosen post-discharge value or an entered date makes the
        // screen non-empty.
        boolean empty = true;
        try {
            if (_disDate.getDate() != null || _rights.getDate() != null) {
                return false;}
        } catch (Exception ex) {
            return false;}
        if (_strengths.getText().length() > 0) {
            return false;}
        if (_abilities.getText().length() > 0) {
            return false;}
        if (_liabilities.getText().length() > 0) {
            return false;}
        if (_needs.getText().length() > 0) {
            return false;}
        if (_integration.getText().length() > 0) {
            return false;}
        if (_schoolCollab.getText().length() > 0) {
            return false;}
        if (_commRefs.getText().length() > 0) {
            return false;}
        if (_resources.getText().length() > 0) {
            return false;}
        if (_gains.getText().length() > 0) {
            return false;}
        if (_discharge.getText().length() > 0) {
            return false;}
        if (_aftercare.getText().length() > 0) {
            return false;}
        if (_clientPrefs.getText().length() > 0) {
            return false;}
        if (_postDischarge.getSelectedItem() != null) {
            return false;}
        return empty;
    }
     /**
     * Set data to the screen
     * @param addendum  Addendum to show, or null to clear the screen
     */
    private void setData(Addendum addendum) {
        if (addendum != null) {
            _strengths.setText(addendum.getStrengths());
            _abilities.setText(addendum.getAbilities());
            _liabilities.setText(addendum.getLiabilities());
            _needs.setText(addendum.getNeeds());
            _integration.setText(addendum.getIntegration());
            _schoolCollab.setText(addendum.getSchoolCollab());
            _commRefs.setText(addendum.getCommRefs());
            _resources.setText(addendum.getResources());
            _gains.setText(addendum.getGains());
            _discharge.setText(addendum.getDischarge());
            _aftercare.setText(addendum.getAftercare());
            _clientPrefs.setText(addendum.getClientPrefs());
            _disDate.setLocalDate(addendum.getDischargeDate());
            _rights.setLocalDate(addendum.getRightsUpdated());
            // Text and dates are copied straight from the addendum, and the combo selects the
            // stored YesNo value.
            _postDischarge.setSelectedItem(addendum.getPostDischarge());

        }
        else {
            // No previous data
            JTextArea[] textAreas = {_strengths, _abilities, _liabilities, _needs, _integration, _schoolCollab,
                                     _commRefs, _resources, _gains, _discharge, _aftercare, _clientPrefs};
            int  arrlength = textAreas.length;
            for (int i=0; i<arrlength; i++){
            textAreas[i].setText("");
            }
            _disDate.setLocalDate(null);
            _rights.setLocalDate(null);
            // Index -1 leaves the combo with no selection, which isEmpty needs in order to treat a
            // cleared screen as empty.
            _postDischarge.setSelectedIndex(-1);
        }
    }
        /**
     * Build an Addendum from the values on the screen.
     * @return the new Addendum
     */
    private Addendum readScreen() throws Exception {
        // The id is always 0, the third date is today's date at the moment of reading, and the
        // final argument is always true; the post-discharge cast yields null when nothing is
        // selected.
        return new Addendum(0, _disDate.getDate(), _rights.getDate(), new LocalDate(),
            _strengths.getText(), _abilities.getText(), _liabilities.getText(), _needs.getText(), _integration.getText(),
            _schoolCollab.getText(), _commRefs.getText(), _resources.getText(), _gains.getText(), _discharge.getText(),
            _aftercare.getText(), _clientPrefs.getText(), (Lookup.YesNo) _postDischarge.getSelectedItem(), true);
            
    }
}
