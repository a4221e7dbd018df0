/*
 * Shows a chart's source referrals, external referrals and referral release log as three titled
 * table editors stacked in one scrolling panel. The constructor keeps the three lists the chart
 * returns as the originals, and init builds the editors from them, so those lists must be read
 * before init runs. hasChanges scans the rows the editors currently hold for dirty entries. apply
 * copies the edited table contents back into the original lists in place, and revert hands the
 * originals back to the editors and refreshes their tables.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.data.Chart;
import dvns.milan.data.Referral;
import dvns.milan.data.ReferralExternal;
import dvns.milan.data.ReferralReleaseLogEntry;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class ReferralsEditor extends JPanel implements Editor {
    private ChartPanel _chartPanel;
    private Session _session;
    private Chart _chart;
    /**
     * Requested writability; editing is enabled only when this is true and the session also holds
     * CHARTEDIT permission (see init).
     */
    private boolean _rw;

    private ReferralDialog.ReferralSourceEditor _rse;
    private ReferralDialog.ReferralExtEditor _ree;
    private ReferralDialog.ReferralRelEditor _rle;

    /**
     * Hold the list references the chart returned; apply refills these same list objects in place
     * rather than replacing them.
     */
    protected List<Referral> _origRefList;
    protected List<ReferralExternal> _origExtRefList;
    protected List<ReferralReleaseLogEntry> _origRelList;


    public ReferralsEditor(ChartPanel chartPanel,
                           Session session,
                           Chart chart,
                           boolean rw) {
        super(new GridBagLayout());
        _chartPanel = chartPanel;
        _session = session;
        _chart = chart;
        _rw = rw;

        // Must be set before init, which reads these fields to fill the editors.
        _origRefList = _chart.getReferrals();
        _origExtRefList = _chart.getExtReferrals();
        _origRelList = _chart.getReferralReleaseLog();
        init(_session, _rw);
    }



    /**
     * A null original is shown as an empty list so each editor gets a non-null list, while the
     * original field itself stays null.
     */
    protected void init(Session session, boolean editable) {
        boolean editOk = editable &&
                session.hasPerm(Session.Perm.CHARTEDIT);
        List<Referral> referrals = (_origRefList == null) ? Collections.<Referral>emptyList()
                                                          : _origRefList;
        List<ReferralExternal> extReferrals = (_origExtRefList == null) ?
                                              Collections.<ReferralExternal>emptyList() : _origExtRefList;
        List<ReferralReleaseLogEntry> relLog = (_origRelList == null) ?
                                         Collections.<ReferralReleaseLogEntry>emptyList() : _origRelList;
        JPanel inPanel = new JPanel();
        add(new JScrollPane(inPanel),
                            new GBC(0, 0, 1, 1, 1.0, 1.0,
                                    GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        inPanel.setLayout(new GridBagLayout());
        // The sections sit at grid rows 3, 6 and 9, each two rows tall, so stepping by three
        // leaves an empty row between them; the equal 0.5 weighty values make them share extra
        // height evenly.
        int row = 3;
        JPanel panel = new JPanel(new GridBagLayout());
        JPanel panel2 = new JPanel(new GridBagLayout());
        JPanel panel3 = new JPanel(new GridBagLayout());
        Border b = BorderFactory.createTitledBorder("Source Referrals");
        panel.setBorder(b);
        b = BorderFactory.createTitledBorder("External Referrals");
        panel2.setBorder(b);
        b = BorderFactory.createTitledBorder("Referral Release Log");
        panel3.setBorder(b);

        // The same action list is handed to all three editors, so each offers New, Delete, Print
        // and Export.
        List<String> actions = new ArrayList<String>();
        actions.add("New");
        actions.add("Delete");
        actions.add("Print");
        actions.add("Export");
        _rse = new ReferralDialog.ReferralSourceEditor(editOk, actions);
        _ree = new ReferralDialog.ReferralExtEditor(editOk, actions);
        _rle = new ReferralDialog.ReferralRelEditor(editOk, actions);

        panel.add(_rse,
                  new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        panel2.add(_ree,
                   new GBC(0, 0, 1, 1, 1.0, 1.0,
                           GridBagConstraints.WEST, GridBagConstraints.BOTH));
        panel3.add(_rle,
                   new GBC(0, 0, 1, 1, 1.0, 1.0,
                           GridBagConstraints.WEST, GridBagConstraints.BOTH));
        inPanel.add(panel, new GBC(0, row, 4, 2, 1.0, 0.5, GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH));
        row += 3;
        inPanel.add(panel2, new GBC(0, row, 4, 2, 1.0, 0.5, GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH));
        row += 3;
        inPanel.add(panel3, new GBC(0, row, 4, 2, 1.0, 0.5, GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH));
        _rse.setData(referrals);
        _ree.setData(extReferrals);
        _rle.setData(relLog);
    }

    /**
     * These Editor methods carry no behaviour here: no text fields are exposed, the editor reports
     * itself as not editable, and client changes and report requests are ignored.
     */
    public List<JTextComponent> getFields() { return null; }

    public boolean isEditable() { return false; }

    public void changeClient() { ;}

    public void runReport(ReportStruct.ReportType rt, Query q) { ;}

    /**
     * Each table model fires fireTableDataChanged so the visible rows are redrawn from the
     * restored lists.
     */
    public void revert() {
        // revert the current values to the original
        _rse.setData(_origRefList);
        _ree.setData(_origExtRefList);
        _rle.setData(_origRelList);
        _rse.getTableModel().fireTableDataChanged();
        _ree.getTableModel().fireTableDataChanged();
        _rle.getTableModel().fireTableDataChanged();
    }

    public JComponent getComponent() { return this; }

    /**
     * No validation is done; null is returned whatever the silent flag is.
     */
    public Object checkValues(boolean silent) { return null; }

    /**
     * Runs only when some row is dirty; each original list is then emptied and refilled from its
     * editor's table model, so the constructor's list objects stay the ones holding the data. With
     * no dirty row nothing is copied.
     */
    public void apply() throws Exception {
        if (hasChanges()) {
            _origRefList.clear();
            _origExtRefList.clear();
            _origRelList.clear();
            _origRefList.addAll(_rse.getTableModel().getList());
            _origExtRefList.addAll(_ree.getTableModel().getList());
            _origRelList.addAll(_rle.getTableModel().getList());
        }
    }

    /**
     * Returns true at the first dirty row, checking source, external and release-log editors in
     * that order; a null list from an editor counts as unchanged, and with no dirty row the result
     * stays false.
     */
    public boolean hasChanges() {
        boolean result = false;

        List<Referral> refList = _rse.getData();
        List<ReferralExternal> extList = _ree.getData();
        List<ReferralReleaseLogEntry> relList = _rle.getData();
        if (refList != null) {
            for (Referral r : refList) {
                if (r.isDirty()) return true;
            }
        }
        if (extList != null) {
            for (ReferralExternal rx : extList) {
                if (rx.isDirty()) return true;
            }
        }
        if (relList != null) {
            for (ReferralReleaseLogEntry rle : relList) {
                if (rle.isDirty()) return true;
            }
        }
        return result;
    }

    /**
     * Returns true whatever the refresh flag is.
     */
    public boolean clobberCheck(boolean refresh) { return true; }
}
