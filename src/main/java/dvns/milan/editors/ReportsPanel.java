/*
 * Holds the application's reports as tabs and routes requests to run them. setPanel must be called
 * first: it stores the report map keyed by type, adds tabs, and selects the note-detail tab when
 * that report exists, and runReport and getMenu read the same map. runReport adds a tab on demand
 * for a runnable report that was not shown, selects it, and forwards any query to that report.
 * doModalRpt instead shows a single report in its own modal dialog.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.UIUtils;
import dvns.milan.MilanApp;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ReportStruct.ReportType;
import dvns.milan.reports.Report;
import dvns.util.CallBack;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

public class ReportsPanel extends JTabbedPane
{
    /**
     * Also used to open charts and returned by getDlgParent.
     */
    private MilanApp _parent;
    // available reports by type
    private HashMap<ReportType, Report> _reports;

    public ReportsPanel(MilanApp parent) {
        super();
        _parent = parent;
        // Stays null until setPanel is called; getMenu returns an empty menu while it is null.
        _reports = null;
    }

    public void setPanel(HashMap<ReportType, Report> rpts) {
        _reports = rpts;
        // with fewer than nine reports show every runnable one;
        // otherwise only eligibility, note detail, CI detail and RA
        if (_reports.values().size() < 9) {
            // Tabs follow the order of ReportStruct.getRunnable().
            for (ReportType rt : ReportStruct.getRunnable()) {
                // Types in the map that are not runnable get no tab.
                if (_reports.get(rt) != null) {
                    add(rt.toString(), _reports.get(rt).getComponent());
                }
            }
        } else {
            if (_reports.get(ReportType.ELIGIBILITY) != null) {
                add(ReportType.ELIGIBILITY.toString(),
                    _reports.get(ReportType.ELIGIBILITY).getComponent());
            }
            if (_reports.get(ReportType.NOTEDETAILED) != null) {
                add(ReportType.NOTEDETAILED.toString(),
                    _reports.get(ReportType.NOTEDETAILED).getComponent());
            }
            if (_reports.get(ReportType.CIDETAILED) != null) {
                add(ReportType.CIDETAILED.toString(),
                    _reports.get(ReportType.CIDETAILED).getComponent());
            }
            if (_reports.get(ReportType.RA) != null) {
                add(ReportType.RA.toString(), _reports.get(ReportType.RA).getComponent());
            }
        }
        // Runs after all tabs are added so indexOfTab can find the note-detail tab by its title.
        if (_reports.get(ReportType.NOTEDETAILED) != null) {
            setSelectedIndex(this.indexOfTab(ReportType.NOTEDETAILED.toString()));
        }
    }

    /**
     * Checks run in order: null type, type missing from the map, then type not in
     * ReportStruct.getRunnable(), each throwing a plain Exception. For example, with nine or more
     * reports a runnable type outside the four defaults has no tab yet, so the first call appends
     * one and later calls reuse it.
     */
    public void runReport(ReportType rt, Query q) throws Exception {
        if (rt == null) throw new Exception("Null report type!");
        if (_reports.get(rt) == null) throw new Exception(
            "Unknown report type: " + rt.toString());
        boolean found = false;
        for (ReportType r : ReportStruct.getRunnable()) {
            if (r == rt) found = true;
        }
        if (!found) throw new Exception("Invalid report: " + rt.toString());
        if (this.indexOfTab(rt.toString()) < 0) {
            add(rt.toString(), _reports.get(rt).getComponent());
        }
        setSelectedIndex(this.indexOfTab(rt.toString()));
        // A null query only shows and selects the tab without running anything.
        if (q != null) {
            _reports.get(rt).runQuery(q);
        }
    }

    public void openChart(Patient p) throws Exception {
        _parent.openChart(p);
    }

    /**
     * The callback lets the report close its own dialog; setVisible blocks on this modal dialog
     * until it is disposed, by that callback or the window close button. rptObject must be a
     * Container or the cast throws ClassCastException.
     */
    public static void doModalRpt(java.awt.Component parent, String title,
                                  Report rptObject) {
        final JDialog dialog = UIUtils.createDialog(parent, title, true);
        rptObject.setCallBack(new CallBack() {
            public void perform() {
                dialog.dispose();
            }
        });
        dialog.setContentPane((Container)rptObject);

        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        MilanApp.forceFit(dialog, true);
        dialog.setVisible(true);
    }

    public JMenu getMenu(final MilanApp ma) {
        JMenu reportMenu = new JMenu("Reports");
        reportMenu.setMnemonic(KeyEvent.VK_R);
        reportMenu.getAccessibleContext().setAccessibleDescription(
            "Run A Report");
        // Items follow the runnable order and are built only for types that have a report; each
        // action captures its own final rt and passes a null query to ma.runReport.
        List<ReportType> runnable = ReportStruct.getRunnable();
        JMenuItem item;
        if (_reports != null) {
            for (final ReportType rt : runnable) {
                if (_reports.get(rt) == null) continue;
                item  = new JMenuItem(new AbstractAction(rt.toString()) {
                    public void actionPerformed(ActionEvent ae) {
                    ma.runReport(rt, null);
                    }
                });
                item.getAccessibleContext().setAccessibleDescription(
                        rt.toString());
                item.setEnabled(true);
                reportMenu.add(item);
            }
        }
        return reportMenu;
    }

    public Frame getDlgParent() { return _parent; }
    

    public JComponent getComponent() { return this; }
}
