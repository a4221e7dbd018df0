/*
 * Builds a modal Swing dialog that shows or creates one of three record kinds (a source referral,
 * an external referral, or a referral release log entry), plus a table-backed editor for each kind
 * that opens it. Each static show method builds the dialog with the matching constructor, packs,
 * centers and shows it, then returns whatever the dialog left in its result field once it closes.
 * The save handlers build a new record from the widgets and call its validate method; only a
 * record that passes is kept and closes the dialog. Cancel clears all three result fields, so a
 * cancelled dialog returns null. The nested editors call the show methods to view or add rows and
 * remove rows from their table model.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.TableObjectEditor;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.Referral;
import dvns.milan.data.ReferralExternal;
import dvns.milan.data.ReferralReleaseLogEntry;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.joda.time.LocalDate;

/**
 * One class serves all three record kinds; which panel is built depends on which constructor runs,
 * and only the result field for that kind is ever filled.
 */
public class ReferralDialog
    extends JDialog
    implements GridBagConstants
{
    /**
     * Created in refInit rather than here because its items are the sorted source types; it stays
     * null for the other two dialog kinds.
     */
    private JComboBox _sourceType;
    private JComboBox _extSourceType;
    /**
     * Text fields for all three kinds are created for every dialog, but only the ones added to the
     * panel built by the chosen init method are shown or read.
     */
    private JTextField _name = UIUtils.createTextField(25);
    private JTextField _extName = UIUtils.createTextField(25);
    private JTextField _info = UIUtils.createTextField(40);
    private JTextField _extInfo = UIUtils.createTextField(40);
    private JTextField _releasedTo = UIUtils.createTextField(80);
    
    /**
     * Result fields read by the static show methods after the modal dialog closes; each is set by
     * its save handler and set back to null on a validation error or by cancel.
     */
    private Referral _referral;
    private ReferralExternal _extReferral;
    private ReferralReleaseLogEntry _entry;
    
    /**
     * Shared start value for all three date editors, so a new record's date defaults to the day
     * the dialog was created.
     */
    LocalDate today = new LocalDate();
    private DateTimeEditor _referralDate = new DateTimeEditor(today, true, "Date of Referral");
    private DateTimeEditor _extReferralDate = new DateTimeEditor(today, true, "Date of Referral");
    private DateTimeEditor _releaseDate = new DateTimeEditor(today, true, "Date of Release");
    
    /**
     * The true argument makes the dialog modal; refInit then lays out the source referral panel
     * before the show method calls pack.
     */
    private ReferralDialog(Dialog d, Referral referral, boolean editable)
    {
        super(d, getTitle(referral), true);
        refInit(referral, editable);
    }
    
    private ReferralDialog(Dialog d, ReferralExternal extReferral, boolean editable)
    {
        super(d, getTitle(extReferral), true);
        extInit(extReferral, editable);
    }
    
    private ReferralDialog(Dialog d, ReferralReleaseLogEntry entry, boolean editable)
    {
        super(d, getTitle(entry), true);
        relInit(entry, editable);
    }
    
    /**
     * Returns the title only when a record is passed in; for a new record (null) the dialog gets a
     * null title.
     */
    private static String getTitle(Object referral)
    {
        if (referral != null)
            return "Referral Editor Dialog";
        else
            return null;
    }
    
    /**
     * Returns the saved referral, or null if the dialog was cancelled, closed from the window
     * frame, or never passed validation.
     */
    public static Referral showRefDialog(JDialog dialog, Referral referral, boolean editable)
    {
        ReferralDialog refDialog = new ReferralDialog(dialog, referral, editable);
        refDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // pack must run before center so the dialog's final size is known when its position is
        // worked out.
        refDialog.pack();
        UIUtils.center(refDialog);
        // Blocks here because the dialog is modal; control comes back only after dispose in
        // saveRef or cancel, or a window close.
        refDialog.setVisible(true);
        return refDialog._referral;
    }
    
    public static ReferralExternal showExtDialog(JDialog dialog, ReferralExternal extReferral, boolean editable)
    {
        ReferralDialog extDialog = new ReferralDialog(dialog, extReferral, editable);
        extDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        extDialog.pack();
        UIUtils.center(extDialog);
        extDialog.setVisible(true);
        return extDialog._extReferral;
    }
    
    public static ReferralReleaseLogEntry showRelDialog(JDialog dialog, ReferralReleaseLogEntry entry, boolean editable)
    {
        ReferralDialog relDialog = new ReferralDialog(dialog, entry, editable);
        relDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        relDialog.pack();
        UIUtils.center(relDialog);
        relDialog.setVisible(true);
        return relDialog._entry;
    }
    
    /**
     * Lays out the date, source, name and info widgets in a two-row grid inside a titled panel,
     * fills them from an existing referral, and adds the button row under it.
     */
    private void refInit(Referral referral, boolean editable)
    {
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        JPanel p = new JPanel();
        Referral.SourceType[] values = Referral.SourceType.values();
        // Arrays.asList is backed by the values array, so sorting the list reorders the array that
        // the combo box is then built from.
        Collections.sort(Arrays.asList(values), new OrderByToStringIgnoreCase());
        _sourceType = new JComboBox(values);
        // Source Referral Subpanel
        JPanel referralPanel = new JPanel();
        referralPanel.setLayout(new GridBagLayout());
        referralPanel.setBorder(BorderFactory.createTitledBorder("Source Referral"));
        referralPanel.add(new JLabel("Date"), new GBC(0, 0, 1, 1, 0.0, 0.0, WEST, NONE));
        referralPanel.add(_referralDate, new GBC(1, 0, 1, 1, 0.0, 0.0, WEST, NONE));
        referralPanel.add(new JLabel("Source"), new GBC(2, 0, 1, 1, 0.0, 0.0, WEST, NONE));
        referralPanel.add(_sourceType, new GBC(3, 0, 1, 1, 0.0, 0.0, WEST, NONE));
        referralPanel.add(new JLabel("Name"), new GBC(0, 1, 1, 1, 0.0, 0.0, WEST, NONE));
        referralPanel.add(_name, new GBC(1, 1, 1, 1, 0.0, 0.0, WEST, NONE));
        referralPanel.add(new JLabel("Info"), new GBC(2, 1, 1, 1, 0.0, 0.0, WEST, NONE));
        referralPanel.add(_info, new GBC(3, 1, 1, 1, 0.0, 0.0, WEST, NONE));
        // An existing referral is loaded into the widgets and every widget is locked, so only a
        // new (null) referral can be typed in.
        if (referral != null) {
            _sourceType.setSelectedItem(referral.getSource());
            _referralDate.setLocalDate(referral.getReferralDate());
            _name.setText(referral.getName());
            _info.setText(referral.getInfo());
            _sourceType.setEnabled(false);
            _referralDate.setEnabled(false);
            _name.setEditable(false);
            _info.setEditable(false);
            }
        // button panel
        JPanel bPanel = new JPanel();
        // Both labels run saveRef, so even the OK of a view-only dialog builds and validates a new
        // record before closing.
        String bText = editable ? "Save" : "OK";
        JButton save = new JButton(new AbstractAction(bText)
            {
            public void actionPerformed(ActionEvent e)
                {
                saveRef();
                }
            });
        save.setMnemonic(KeyEvent.VK_S);
        bPanel.add(save);
        JButton cancel = new JButton(new AbstractAction("Cancel")
            {
            public void actionPerformed(ActionEvent e)
                {
                cancel();
                }
            });
        cancel.setMnemonic(KeyEvent.VK_C);
        // Cancel is offered only when editable; otherwise the window close (set to dispose by the
        // show method) also leaves the result null.
        if (editable)
            bPanel.add(cancel);
        cp.add(new JScrollPane(referralPanel), new GBC(0, 3, 4, 1, 1, 0.5, WEST, BOTH));
        cp.add(bPanel, new GBC(0, 4, 4, 1, 0, 0, CENTER, BOTH));
    }
    
    /**
     * Same layout and locking rules as refInit, applied to the external referral widgets and wired
     * to saveExt.
     */
    private void extInit(ReferralExternal extReferral, boolean editable)
    {
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        JPanel p = new JPanel();
        Referral.SourceType[] values = Referral.SourceType.values();
        Collections.sort(Arrays.asList(values), new OrderByToStringIgnoreCase());
        _extSourceType = new JComboBox(values);
        // External Referral Subpanel
        JPanel extRefPanel = new JPanel();
        extRefPanel.setLayout(new GridBagLayout());
        extRefPanel.setBorder(BorderFactory.createTitledBorder("External Referral"));
        extRefPanel.add(new JLabel("Date"), new GBC(0, 0, 1, 1, 0.0, 0.0, WEST, NONE));
        extRefPanel.add(_extReferralDate, new GBC(1, 0, 1, 1, 0.0, 0.0, WEST, NONE));
        extRefPanel.add(new JLabel("Source"), new GBC(2, 0, 1, 1, 0.0, 0.0, WEST, NONE));
        extRefPanel.add(_extSourceType, new GBC(3, 0, 1, 1, 0.0, 0.0, WEST, NONE));
        extRefPanel.add(new JLabel("Name"), new GBC(0, 1, 1, 1, 0.0, 0.0, WEST, NONE));
        extRefPanel.add(_extName, new GBC(1, 1, 1, 1, 0.0, 0.0, WEST, NONE));
        extRefPanel.add(new JLabel("Info"), new GBC(2, 1, 1, 1, 0.0, 0.0, WEST, NONE));
        extRefPanel.add(_extInfo, new GBC(3, 1, 1, 1, 0.0, 0.0, WEST, NONE));
        if (extReferral != null) {
            _extSourceType.setSelectedItem(extReferral.getSource());
            _extReferralDate.setLocalDate(extReferral.getReferralDate());
            _extName.setText(extReferral.getName());
            _extInfo.setText(extReferral.getInfo());
            _extSourceType.setEnabled(false);
            _extReferralDate.setEnabled(false);
            _extName.setEditable(false);
            _extInfo.setEditable(false);
        }
        // button panel
        JPanel bPanel = new JPanel();
        String bText = editable ? "Save" : "OK";
        JButton save = new JButton(new AbstractAction(bText)
            {
            public void actionPerformed(ActionEvent e)
                {
                saveExt();
                }
            });
        save.setMnemonic(KeyEvent.VK_S);
        bPanel.add(save);
        JButton cancel = new JButton(new AbstractAction("Cancel")
            {
            public void actionPerformed(ActionEvent e)
                {
                cancel();
                }
            });
        cancel.setMnemonic(KeyEvent.VK_C);
        if (editable)
            bPanel.add(cancel);
        cp.add(new JScrollPane(extRefPanel), new GBC(0, 3, 4, 1, 1, 0.5, WEST, BOTH));
        cp.add(bPanel, new GBC(0, 4, 4, 1, 0, 0, CENTER, BOTH));
    }
    
    /**
     * Lays out only a date and a released-to field; the released-to field spans two grid cells to
     * fit its wider text box.
     */
    private void relInit(ReferralReleaseLogEntry entry, boolean editable)
    {
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        JPanel p = new JPanel();
        // Referral Release Entry Subpanel
        JPanel relPanel = new JPanel();
        relPanel.setLayout(new GridBagLayout());
        relPanel.setBorder(BorderFactory.createTitledBorder("Release Log Entry"));
        relPanel.add(new JLabel("Date"), new GBC(0, 0, 1, 1, 0.0, 0.0, WEST, NONE));
        relPanel.add(_releaseDate, new GBC(1, 0, 1, 1, 0.0, 0.0, WEST, NONE));
        relPanel.add(new JLabel("Released to"), new GBC(0, 1, 1, 1, 0.0, 0.0, WEST, NONE));
        relPanel.add(_releasedTo, new GBC(1, 1, 2, 1, 0.0, 0.0, WEST, NONE));
        // As in the other init methods, an existing entry is shown locked.
        if (entry != null) {
            _releaseDate.setLocalDate(entry.getReleasedDate());
            _releasedTo.setText(entry.getReleasedTo());
            _releaseDate.setEnabled(false);
            _releasedTo.setEditable(false);
        }
        // button panel
        JPanel bPanel = new JPanel();
        String bText = editable ? "Save" : "OK";
        JButton save = new JButton(new AbstractAction(bText)
            {
            public void actionPerformed(ActionEvent e)
                {
                saveRel();
                }
            });
        save.setMnemonic(KeyEvent.VK_S);
        bPanel.add(save);
        JButton cancel = new JButton(new AbstractAction("Cancel")
            {
            public void actionPerformed(ActionEvent e)
                {
                cancel();
                }
            });
        cancel.setMnemonic(KeyEvent.VK_C);
        if (editable)
            bPanel.add(cancel);
        cp.add(new JScrollPane(relPanel), new GBC(0, 3, 4, 1, 1, 0.5, WEST, BOTH));
        cp.add(bPanel, new GBC(0, 4, 4, 1, 0, 0, CENTER, BOTH));
    }
    
    /**
     * Builds a referral from the current widgets; a non-null result from validate is shown as the
     * error text, the result is reset to null and the dialog stays open for correction.
     */
    private void saveRef()
    {
        boolean closeIt = false;
        // Any exception from reading the date or building the record lands in the catch and shows
        // the missing-field message; closeIt stays false, so the dialog stays open.
        try {
            _referral = new Referral(_referralDate.getDate(), (Referral.SourceType)_sourceType.getSelectedItem(),
                                     _name.getText(), _info.getText(), true);
            Object obj = _referral.validate();
            if (obj != null) {
                MsgDlg.showError(this, "Invalid referral: " + obj);
                _referral = null;
                }
            else
                closeIt = true;
        } catch (Exception e) {
            MsgDlg.showError(this, "New referral creation FAILED: A required field is missing (probably the date).");
        }
        // dispose is called only after a record passed validation, which lets the blocked show
        // method return it.
        if (closeIt)
            dispose();
    }
    
    /**
     * Same steps as saveRef, applied to the external referral widgets and result field.
     */
    private void saveExt()
    {
        boolean closeIt = false;
        try {
            _extReferral = new ReferralExternal(_extReferralDate.getDate(), (Referral.SourceType)_extSourceType.getSelectedItem(),
                                     _extName.getText(), _extInfo.getText(), true);
            Object obj = _extReferral.validate();
            if (obj != null) {
                MsgDlg.showError(this, "Invalid external referral: " + obj);
                _extReferral = null;
            }
            else
                closeIt = true;
        } catch (Exception e) {
            MsgDlg.showError(this, "New referral creation FAILED: A required field is missing (probably the date).");
        }
        if (closeIt)
            dispose();
    }
    
    /**
     * Same steps as saveRef with only the release date and released-to text.
     */
    private void saveRel()
    {
        boolean closeIt = false;
        try {
            _entry = new ReferralReleaseLogEntry(_releaseDate.getDate(), _releasedTo.getText(), true);
            Object obj = _entry.validate();
            if (obj != null) {
                MsgDlg.showError(this, "Invalid release entry: " + obj);
                _entry = null;
            }
            else
                closeIt = true;
        } catch (Exception e) {
            MsgDlg.showError(this, "New release creation FAILED: A required field is missing (probably the date).");
        }
        if (closeIt)
            dispose();
    }

    /**
     * Clears every result field, not just the one for this dialog kind, so the show method always
     * returns null after cancel.
     */
    private void cancel()
    {
        _referral = null;
        _extReferral = null;
        _entry = null;
        dispose();
    }

    /**
     * Table editor for source referrals; it supplies the dialog calls and the view, add and delete
     * actions that TableObjectEditor drives.
     */
    public static class ReferralSourceEditor
            extends TableObjectEditor<Referral>
    {
        public ReferralSourceEditor(boolean editable, List<String> selected)
        {
            super(Referral.class, editable, selected);
        }
        
        /**
         * Opens the dialog on an existing row; in this class it is reached from view with editable
         * false.
         */
        protected Referral showDialog(JDialog dialog, Referral src, boolean editable)
        {
            return showRefDialog(dialog, src, editable);
        }
        
        /**
         * Opens an empty, editable dialog so the user can enter a new referral.
         */
        protected Referral showDialog(JDialog dialog)
        {
            return ReferralDialog.showRefDialog(dialog, null, true);
        }
        
        protected TableObjectModel<Referral> getTableModel()
        {
            return _tableModel;
        }
        
        /**
         * Refuses an empty list first, then requires exactly one selected row; the selected row
         * index is used directly as the index into the model list.
         */
        protected void view(boolean editable)
        {
            if (_tableModel.getList().size() == 0)
                {
                MsgDlg.showError(this, "Nothing to view.", "Error");
                return;
                }
            if (_table.getSelectedRowCount() == 1)
                {
                int index = _table.getSelectedRow();
                Referral s = _tableModel.getList().get(index);
                // The returned referral is ignored, so viewing never changes the table.
                showDialog(null, s, false);
                }
            else
                MsgDlg.showError(this, "Single selection required.", "Error");
        }
        
        /**
         * A null result (cancel or close) adds nothing; otherwise the record is appended to the
         * model's list.
         */
        protected void makeNew()
        {
            Referral rslt = showDialog(null);
            if (rslt != null)
                {
                List<Referral> rescs = _tableModel.getList();
                rescs.add(rslt);
                // Reports just the new last row; with three rows before, the list now has four and
                // rows 3 to 3 are reported.
                _tableModel.fireTableRowsInserted(rescs.size()-1, rescs.size()-1);
                }
        }
        
        /**
         * Deletes every selected row after checking that the list is not empty and that something
         * is selected.
         */
        protected void delete()
        {
            if (_tableModel.getList().size() == 0)
                {
                MsgDlg.showError(this, "Nothing to delete.", "Error");
                return;
                }
            if (_table.getSelectedRowCount() == 0)
                {
                MsgDlg.showError(this, "Selection required.", "Error");
                return;
                }
            int[] indices = _table.getSelectedRows();
            List<Referral> sList = _tableModel.getList();
            // Walks the selected indices from last to first; JTable returns them in ascending
            // order, so removing from the end keeps the lower indices valid. For rows 1 and 3, row
            // 3 goes first and row 1 still points at the same record; going forward, index 3 would
            // hit what was row 4.
            for (int x = indices.length-1;x >= 0;x--)
                {
                // Flags are set on the record itself before it leaves the list.
                sList.get(indices[x]).setDeleted(true);
                sList.get(indices[x]).setDirty();
                sList.remove(indices[x]);
                }
            // Several non-adjacent rows may have gone, so the whole table is refreshed rather than
            // single rows.
            _tableModel.fireTableDataChanged();
        }
    }
    
    /**
     * Table editor for external referrals; the view, add and delete rules match
     * ReferralSourceEditor and open the external referral dialog.
     */
    public static class ReferralExtEditor
            extends TableObjectEditor<ReferralExternal>
    {
        public ReferralExtEditor(boolean editable, List<String> selected)
        {
            super(ReferralExternal.class, editable, selected);
        }
        
        protected ReferralExternal showDialog(JDialog dialog, ReferralExternal src, boolean editable)
        {
            return showExtDialog(dialog, src, editable);
        }
        
        protected ReferralExternal showDialog(JDialog dialog)
        {
            return ReferralDialog.showExtDialog(dialog, null, true);
        }
        
        protected TableObjectModel<ReferralExternal> getTableModel()
        {
            return _tableModel;
        }
        
        /**
         * One row must be selected; the returned record is ignored.
         */
        protected void view(boolean editable)
        {
            if (_tableModel.getList().size() == 0)
                {
                MsgDlg.showError(this, "Nothing to view.", "Error");
                return;
                }
            if (_table.getSelectedRowCount() == 1)
                {
                int index = _table.getSelectedRow();
                ReferralExternal s = _tableModel.getList().get(index);
                showDialog(null, s, false);
                }
            else
                MsgDlg.showError(this, "Single selection required.", "Error");
        }
        
        /**
         * A cancelled dialog returns null and adds nothing; otherwise the new row is appended and
         * reported at the last index.
         */
        protected void makeNew()
        {
            ReferralExternal rslt = showDialog(null);
            if (rslt != null)
                {
                List<ReferralExternal> rescs = _tableModel.getList();
                rescs.add(rslt);
                _tableModel.fireTableRowsInserted(rescs.size()-1, rescs.size()-1);
                }
        }
        
        protected void delete()
        {
            if (_tableModel.getList().size() == 0)
                {
                MsgDlg.showError(this, "Nothing to delete.", "Error");
                return;
                }
            if (_table.getSelectedRowCount() == 0)
                {
                MsgDlg.showError(this, "Selection required.", "Error");
                return;
                }
            int[] indices = _table.getSelectedRows();
            List<ReferralExternal> sList = _tableModel.getList();
            // Removes from the highest selected index down so the earlier indices still point at
            // the same records.
            for (int x = indices.length-1;x >= 0;x--)
                {
                sList.get(indices[x]).setDeleted(true);
                sList.get(indices[x]).setDirty();
                sList.remove(indices[x]);
                }
            _tableModel.fireTableDataChanged();
        }
    }
    
    /**
     * Table editor for release log entries; it follows the same view, add and delete rules as the
     * other two editors and opens the release dialog.
     */
    public static class ReferralRelEditor
            extends TableObjectEditor<ReferralReleaseLogEntry>
    {
        public ReferralRelEditor(boolean editable, List<String> selected)
        {
            super(ReferralReleaseLogEntry.class, editable, selected);
        }
        
        protected ReferralReleaseLogEntry showDialog(JDialog dialog, ReferralReleaseLogEntry src, boolean editable)
        {
            return showRelDialog(dialog, src, editable);
        }
        
        protected ReferralReleaseLogEntry showDialog(JDialog dialog)
        {
            return ReferralDialog.showRelDialog(dialog, null, true);
        }
        
        protected TableObjectModel<ReferralReleaseLogEntry> getTableModel()
        {
            return _tableModel;
        }
        
        /**
         * One row must be selected; the returned entry is ignored.
         */
        protected void view(boolean editable)
        {
            if (_tableModel.getList().size() == 0)
                {
                MsgDlg.showError(this, "Nothing to view.", "Error");
                return;
                }
            if (_table.getSelectedRowCount() == 1)
                {
                int index = _table.getSelectedRow();
                ReferralReleaseLogEntry s = _tableModel.getList().get(index);
                showDialog(null, s, false);
                }
            else
                MsgDlg.showError(this, "Single selection required.", "Error");
        }
        
        /**
         * Appends the new entry only when the dialog returned one and reports it as the last row.
         */
        protected void makeNew()
        {
            ReferralReleaseLogEntry rslt = showDialog(null);
            if (rslt != null)
                {
                List<ReferralReleaseLogEntry> rescs = _tableModel.getList();
                rescs.add(rslt);
                _tableModel.fireTableRowsInserted(rescs.size()-1, rescs.size()-1);
                }
        }
        
        protected void delete()
        {
            if (_tableModel.getList().size() == 0)
                {
                MsgDlg.showError(this, "Nothing to delete.", "Error");
                return;
                }
            if (_table.getSelectedRowCount() == 0)
                {
                MsgDlg.showError(this, "Selection required.", "Error");
                return;
                }
            int[] indices = _table.getSelectedRows();
            List<ReferralReleaseLogEntry> sList = _tableModel.getList();
            // Reverse order keeps the remaining selected indices valid as rows are removed.
            for (int x = indices.length-1;x >= 0;x--)
                {
                sList.get(indices[x]).setDeleted(true);
                sList.get(indices[x]).setDirty();
                sList.remove(indices[x]);
                }
            _tableModel.fireTableDataChanged();
        }
    }
}
