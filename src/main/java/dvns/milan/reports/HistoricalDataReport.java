/*
 * Provides an abstract Swing panel for a report with a region filter, a start/stop date range,
 * action buttons and a results table. Subclasses add widgets in reserved grid rows and implement
 * readScreen to build a Query from them. search takes that query, runs it through MilanIO with a
 * wait cursor, loads the first result set into the table and row count, and enables Print/Export
 * only when rows came back. Cancel stays hidden until setCallBack supplies the callback it
 * invokes. defaults calls clear and then sets a one-month date range ending today.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.Query.QueryType;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Region;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.joda.time.LocalDate;

public abstract class HistoricalDataReport extends JPanel implements Report {
    /**
     * Invoked by Cancel; unset until setCallBack, which is also when Cancel becomes visible.
     */
    protected CallBack _dispose;
    protected DateTimeEditor _start;
    protected DateTimeEditor _stop;
    protected JButton _print;
    protected JButton _clear;
    protected JButton _defaults;
    protected JButton _search;
    protected JButton _cancel;
    protected JComboBox _region;

    protected JLabel _totalRows;
    protected JTable _table;
    /**
     * Region choices: entry 0 is Region.getBogusA(), followed by the session's regions.
     */
    protected List<Region> _regions;
    protected MilanIO _milanIO;
    /**
     * The query last built by readScreen or placed by a subclass; clear() resets it to
     * Query.getBogus(), and print() exports or prints through it.
     */
    protected Query _query;

    protected ReportsPanel _rp;
    protected Session _session;
    protected TableListModel _tableModel;

    /**
     * extraRows is how many grid rows a subclass reserves below row 0; buttons go on row 2 +
     * extraRows and results on the next row, so 3 gives rows 5 and 6.
     */
    public HistoricalDataReport(ReportsPanel rp, Session session, MilanIO milanIO, QueryType type, int extraRows) {
        _rp = rp;
        _session = session;
        _milanIO = milanIO;
        _totalRows = new JLabel("Results: 0");
        _regions = new ArrayList<Region>(100);

        // The extra region is placed first and stays there, as only the regions after it are
        // sorted; clear() relies on the list size being 2 when the session has exactly one region.
        _regions.add(Region.getBogusA());
        _regions.addAll(_session.getRegions());
        // Sorted case-insensitively by toString text.
        Collections.sort(_regions.subList(1, _regions.size()), new OrderByToStringIgnoreCase());
        // Table columns come from the query type's R1 struct, so type cannot be null here.
        _tableModel = new TableListModel(type.getR1Struct());
        _table = new JTable(_tableModel);
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);

        _region = new JComboBox(_regions.toArray());
        _start = new DateTimeEditor(false, false, "Start");
        _stop = new DateTimeEditor(false, false, "Stop");

        _clear = new JButton(new AbstractAction("Clear") {
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });

        _defaults = new JButton(new AbstractAction("Defaults") {
            public void actionPerformed(ActionEvent e) {
                defaults();
            }
        });

        _search = new JButton(new AbstractAction("Search") {
            public void actionPerformed(ActionEvent e) {
                search();
            }
        });

        _print = new JButton(new AbstractAction("Print/Export") {
            public void actionPerformed(ActionEvent event) {
                print();
            }
        });

        _cancel = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                _dispose.perform();
            }
        });

        _clear.setMnemonic(KeyEvent.VK_C);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _search.setMnemonic(KeyEvent.VK_S);
        _print.setMnemonic(KeyEvent.VK_P);
        // Cancel uses N, since C is already taken by Clear.
        _cancel.setMnemonic(KeyEvent.VK_N);

        _cancel.setVisible(false);

        this.setLayout(new GridBagLayout());
        add(new JLabel("Region"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(_region, new GBC(1, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(new JLabel("Start Date"), new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(_start, new GBC(3, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(new JLabel("End Date"), new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(_stop, new GBC(5, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        Insets filledBox = new Insets(0, 0, 0, 0);
        // The post-increments place the buttons row and then the results row.
        int gridy = 2 + extraRows;
        JLabel blank = new JLabel("");

        JPanel buttons = new JPanel(new GridBagLayout());
        buttons.add(_search, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        buttons.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        buttons.add(_clear, new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        // The spacer has x-weight 1, pushing Print/Export and Cancel to the right edge.
        buttons.add(blank, new GBC(3, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
        // Runs after the spacer is added; each subclass picks its own grid positions within this
        // panel.
        addButtons(buttons);
        buttons.add(_print, new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        buttons.add(_cancel, new GBC(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        add(buttons, new GBC(0, gridy++, 6, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, filledBox));

        JPanel results = new JPanel(new GridBagLayout());
        results.setBorder(BorderFactory.createTitledBorder("Results"));
        results.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        // Called from this constructor, before subclass field initializers run, so a footer can
        // use only fields already set here.
        addFooter(results);
        add(results, new GBC(0, gridy++, 6, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, filledBox));
    }

    protected abstract void addButtons(JPanel buttons);

    protected abstract void addFooter(JPanel footer);

    protected abstract void setResults2(List<List<Object>> results);

    protected abstract Query readScreen() throws Exception;

    public abstract boolean runQuery(Query query);

    public JComponent getComponent() {
        return this;
    }

    public void setCallBack(CallBack cb) {
        _dispose = cb;
        _cancel.setVisible(true);
    }

    /**
     * Joda's minusMonths clamps to a valid day, so on March 31 the start becomes the last day of
     * February.
     */
    protected void defaults() {
        clear();
        LocalDate a = (new LocalDate()).minusMonths(1);
        LocalDate b = new LocalDate();
        _start.setLocalDate(a);
        _stop.setLocalDate(b);
    }

    /**
     * Resets the base widgets and disables printing; subclasses extend this for their own filters.
     */
    protected void clear() {
        _query = Query.getBogus();
        // With exactly one real region, it is preselected at index 1 instead of the entry at 0.
        if (_regions.size() == 2) {
            _region.setSelectedIndex(1);
        } else {
            _region.setSelectedIndex(0);
        }
        _start.setDateTime(null);
        _stop.setDateTime(null);
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList());
        _print.setEnabled(false);
    }

    /**
     * Runs the on-screen query and shows its rows, returning true only when at least one row came
     * back.
     */
    public boolean search() {
        // Starts empty, so a failed run still clears the table and shows "Results: 0".
        List rows = new ArrayList();
        List results2 = new ArrayList();

        try {
            try {
                _query = readScreen();
            } catch (Exception se) {
                MsgDlg.showError(this, se.getMessage());
                return false;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The cursor is reset even if runQuery throws.
            try {
                _milanIO.runQuery(_query, false);
            } finally {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

            rows = _query.getResult1();
            results2 = _query.getResult2();
        } catch (Exception e) {
            e.printStackTrace();
            MsgDlg.showException(this, e);
        }

        // Reached even after a query exception, with the empty lists.
        setResults2(results2);
        _print.setEnabled(false);
        _totalRows.setText("Results: " + rows.size());
        _tableModel.setValues(rows);

        if (rows.size() > 0) {
            _print.setEnabled(true);
            return true;
        }

        return false;
    }

    private void print() {
        String[] options = new String[]{"Export", "Report", "Cancel"};
        // "Report" is the default option shown to the user.
        int choice = JOptionPane.showOptionDialog(this, "Export saves the report to a CSV file and "
                + "Report prints the report.\n"
                + "Use the Print button at the bottom of the screen to print the actual progress notes.",
                "Print/Export Options", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, "Report");
        // Option index 0 ("Export") is returned as YES_OPTION and index 1 ("Report") as NO_OPTION.
        // Cancel or closing the dialog does nothing.
        if (choice == JOptionPane.YES_OPTION) {
            // Exports the rows currently held by the table model rather than running a new query.
            _query.saveMe(_tableModel.getValues());
        } else if (choice == JOptionPane.NO_OPTION) {
            try {
                _query.print(_tableModel.getValues());
            } catch (Exception e) {
                MsgDlg.showException(this, e);
            }
        }
    }
}
