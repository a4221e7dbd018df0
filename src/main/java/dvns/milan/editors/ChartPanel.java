/*
 * Outer tabbed pane of a chart: one tab per editor, titled with its name and added in the order of
 * the names array, with the editors kept in a map under those titles. The save-state calls run
 * over the editors in tab order. hasChanges signals unapplied changes by throwing, and callers use
 * the exception's message as their prompt text. The static addRow helpers lay out the labelled
 * text areas of the chart editors.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.util.GBC;
import dvns.util.ValidationException;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class ChartPanel extends JTabbedPane
{
    private Chart _chart;
    // Drafts (TxPlanDialog) are checked leniently, the main chart strictly.
    private boolean _isDraft;
    // editors by tab title, in tab order
    private LinkedHashMap<String, Editor> _editors;

    /**
     * Empty panel; the chart and its editors come with setPanel.
     */
    public ChartPanel()
    {
        this(null, false);
    }

    /**
     * The chart is known before setPanel, because the editors built for this panel ask it for the
     * chart.
     */
    public ChartPanel(Chart chart, boolean isDraft)
    {
        _chart = chart;
        _isDraft = isDraft;
        _editors = new LinkedHashMap<String, Editor>();
    }

    /**
     * Adds a tab for each name that has an editor, in the order of names.
     */
    public void setPanel(Chart chart, Map<String, Editor> editors, String[] names)
    {
        removeAll();
        _editors.clear();
        _chart = chart;
        for (String name : names) {
            Editor ed = editors.get(name);
            if (ed == null) continue;
            _editors.put(name, ed);
            add(name, ed.getComponent());
        }
    }

    public Chart getChart()
    {
        return _chart;
    }

    /**
     * Returns null when no tab has that title.
     */
    public Editor getEditor(String name)
    {
        return _editors.get(name);
    }

    public void setFocus(String name) throws Exception
    {
        if (name == null || _editors.get(name) == null)
            throw new Exception("Unknown tab: " + name);
        setSelectedIndex(indexOfTab(name));
    }

    /**
     * Applies every editor with changes. Each editor reads its screen in a lenient checkValues
     * first, because its hasChanges and apply work on what that call read.
     */
    public void apply() throws Exception
    {
        for (Map.Entry<String, Editor> e : _editors.entrySet()) {
            Editor ed = e.getValue();
            check(e.getKey(), ed.checkValues(true));
            if (ed.hasChanges()) ed.apply();
        }
    }

    /**
     * Full check of every editor (lenient for drafts). The first error selects its tab and is
     * thrown.
     */
    public void checkValues() throws Exception
    {
        for (Map.Entry<String, Editor> e : _editors.entrySet())
            check(e.getKey(), e.getValue().checkValues(_isDraft));
    }

    /**
     * Throws when an editor has unapplied changes or cannot read its screen, and passes an
     * editor's own exception (a running scanner) through. Returns false otherwise.
     */
    public boolean hasChanges() throws Exception
    {
        for (Map.Entry<String, Editor> e : _editors.entrySet()) {
            check(e.getKey(), e.getValue().checkValues(true));
            if (e.getValue().hasChanges())
                throw new Exception(e.getKey() + " has unapplied changes.");
        }
        return false;
    }

    public void revert()
    {
        for (Editor ed : _editors.values())
            ed.revert();
    }

    /**
     * True when nothing is left unapplied; otherwise the user is told to save or discard first.
     */
    public boolean checkSaved()
    {
        try {
            hasChanges();
            return true;
        } catch (Exception e) {
            MsgDlg.showError(this, e.getMessage() + "\nPlease save or discard the changes first.", "Unsaved Changes");
            return false;
        }
    }

    // An Exception result is thrown as is; any other result selects the tab and is thrown as a
    // ValidationException naming it.
    private void check(String name, Object err) throws Exception
    {
        if (err == null) return;
        if (err instanceof Exception) throw (Exception) err;
        setSelectedIndex(indexOfTab(name));
        throw new ValidationException(name + ": " + err);
    }

    public static void addRow(int row, JPanel panel, String label, JTextArea area)
    {
        addRow(row, panel, label, area, 0);
    }

    /**
     * Puts the label on grid row 2*row and the scrolled area below it on 2*row+1. The mnemonic is a
     * key code (0 for none) that moves the focus to the area.
     */
    public static void addRow(int row, JPanel panel, String label, JTextArea area, int mnemonic)
    {
        Insets ins = new Insets(1, 5, 1, 5);
        JLabel lbl = new JLabel(label);
        lbl.getAccessibleContext().setAccessibleName(label);
        lbl.setLabelFor(area);
        if (mnemonic != 0) lbl.setDisplayedMnemonic(mnemonic);
        panel.add(lbl, new GBC(0, row * 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, ins));
        panel.add(new JScrollPane(area), new GBC(0, row * 2 + 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, ins));
    }
}
