/*
 * Drives progress-note actions from a typed or scanned identifier and keeps an on-screen log of
 * the results. okay() parses an optional 'N' prefix and an "id[-revision]" body, then loads the
 * patient and service through ServiceIO into shared fields. It checks the chosen ServiceOp against
 * that note and then performs it. The op reaches the note through BCRSource, whose callbacks save
 * or delete and call addHistory to log a row, so _service, _patient and _actionOp must be set
 * before perform runs. View reopens a logged note in the editor, and Print/Export hands the logged
 * rows to a Query for CSV export or printing.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.ServiceOp;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;

import org.joda.time.DateTime;

/**
 * BarcodeReport enables viewing and editing progress notes via barcode scanner.
 */
public class BarcodeReport extends JPanel implements Report
{
    /**
     * Current session, used for op permission checks and for the time zones the print query needs.
     */
    private Session _session;
    private ServiceIO _serviceIO;
    private MilanIO _milanIO;
    /**
     * _actionOp, _service and _patient hold the note that okay() or view() last loaded; BCRSource
     * callbacks and addHistory read them.
     */
    private ServiceOp _actionOp;
    private Service _service;
    private Patient _patient;

    private JTextField _input;
    private JComboBox _action;
    private JButton _view, _print, _okay, _clear, _defaults;

    private TableListModel _tableModel;
    private JTable _table;
    private JLabel _totalRows;
    /**
     * Log rows, newest first; element 0 of each row is the service id as an Integer, which
     * addHistory and view() depend on.
     */
    private List<List<Object>> _history;

    public BarcodeReport(ReportsPanel reportsPanel, Session session, MilanIO milanIO)
    {
        _session = session;
        _milanIO = milanIO;
        _serviceIO = new ServiceIO(session, milanIO);

        _totalRows = new JLabel("Results: 0");
        _input = UIUtils.createTextField(10);
        // BCRSource reads _service only when an op iterates, so every op in this list acts on
        // whichever note okay() loaded last.
        _action = new JComboBox<>(ServiceOp.getOps(new BCRSource()));
        // Pressing Enter in the field runs the same path as the OK button.
        _input.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okay();
            }
        });


        Query.QueryType queryType = null;
        try
        {
            // The NoteBarCode query type supplies the column structure for the log table and is
            // built again in print().
            queryType = new Query.QueryType(new ReportStruct(), "NoteBarCode");
        }
        catch (Exception ex)
        {
            // this shouldn't happen...
        }
        _tableModel = new TableListModel(queryType.getR1Struct());
        _table = new JTable(_tableModel);
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);

        MouseAdapter mouseAdapter = new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double-click or a middle-button click opens the clicked-on selection in
                // view().
                if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2)
                {
                    view();
                }
            }
        };
        _table.addMouseListener(mouseAdapter);

        Action act = new AbstractAction("Clear")
        {
            public void actionPerformed(ActionEvent e)
            {
                clear();
            }
        };
        _clear = new JButton(act);
        act = new AbstractAction("Defaults")
        {
            public void actionPerformed(ActionEvent e)
            {
                defaults();
            }
        };
        _defaults = new JButton(act);
        act = new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                okay();
            }
        };
        _okay = new JButton(act);
        act = new AbstractAction("View")
        {
            public void actionPerformed(ActionEvent e)
            {
                view();
            }
        };
        _view = new JButton(act);
        act = new AbstractAction("Print/Export")
        {
            public void actionPerformed(ActionEvent e)
            {
                print();
            }
        };
        _print = new JButton(act);

        _clear.setMnemonic(KeyEvent.VK_C);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _okay.setMnemonic(KeyEvent.VK_O);
        _print.setMnemonic(KeyEvent.VK_P);
        _view.setMnemonic(KeyEvent.VK_V);

        setLayout(new GridBagLayout());
        add(_action, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        add(_input, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        add(_okay, new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        add(_defaults, new GBC(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        add(_clear, new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        add(_totalRows, new GBC(5, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL));
        add(_view, new GBC(6, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        add(_print, new GBC(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        add(new JScrollPane(_table), new GBC(0, 1, 8, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        // defaults() goes through clear(), which creates _history; addHistory iterates that list,
        // so it must exist before any action runs.
        defaults();
    }

    /**
     * Adapts one Service to the ServiceInfo an op inspects; status and flags come from the
     * service's current sequence, and addDetail and changed do nothing.
     */
    private static class BCRServiceInfo implements ServiceOp.ServiceInfo
    {
        private ServiceIO _io;
        private Service _s;

        BCRServiceInfo(ServiceIO io, Service s)
        {
            _io = io;
            _s = s;
        }

        public ServiceSequence.Status getCurrentStatus()
        {
            return _s.getCurrent().getStatus();
        }

        public VBitSet getCurrentFlags()
        {
            return _s.getCurrent().getFlags();
        }

        public int getNumSequences()
        {
            return _s.getSequences().size();
        }

        public Service getService() throws Exception
        {
            return _s;
        }

        public void addDetail(Service s, ServiceEvent se)
        {
        }

        public void changed(Service serv)
        {
        }
    }

    /**
     * Yields its single service once, then reports no more; built with a null service it yields
     * nothing.
     */
    private static class BCRIterator implements Iterator<ServiceOp.ServiceInfo>
    {
        private ServiceIO _io;
        private Service _s;

        BCRIterator(ServiceIO io, Service s)
        {
            _io = io;
            _s = s;
        }

        public boolean hasNext()
        {
            return _s != null;
        }

        public ServiceOp.ServiceInfo next()
        {
            // _s is cleared before returning, so a second hasNext() call returns false.
            Service s = _s;
            _s = null;
            return new BCRServiceInfo(_io, s);
        }

        public void remove()
        {
            throw new UnsupportedOperationException("Remove not implemented.");
        }
    }

    /**
     * Inner rather than static so each call reads the panel's fields at that moment and not when
     * the source was created.
     */
    class BCRSource implements ServiceOp.Source
    {
        public Iterator<ServiceOp.ServiceInfo> iterator()
        {
            return new BCRIterator(_serviceIO, _service);
        }

        public Session getSession()
        {
            return _session;
        }

        public Component getParent()
        {
            return BarcodeReport.this;
        }

        public Service edit(Service s)
        {
            return _serviceIO.edit(BarcodeReport.this, s);
        }

        public PrintService getPrintService(Service s) throws Exception
        {
            return _serviceIO.getPrintService(s);
        }

        public void changed()
        {
            try
            {
                // Whatever save(true) returns becomes addHistory's error text, so a null result is
                // logged as SUCCEEDED and anything else as FAILED.
                addHistory(_actionOp.toString(), _serviceIO.save(true));
            }
            catch (Exception e)
            {
                MsgDlg.showException(BarcodeReport.this, e);
            }
        }

        public void delete(List<Service> services, String reason)
        {
            try
            {
                // Only a false result is logged; a successful delete adds no row.
                if (!_serviceIO.delete(services, reason))
                {
                    addHistory(_actionOp.toString(), "ERROR");
                }
            }
            catch (Exception e)
            {
                MsgDlg.showException(BarcodeReport.this, e);
            }
        }
    }

    public JComponent getComponent()
    {
        return this;
    }

    /**
     * Callbacks are ignored; this panel reports results only through its own table.
     */
    public void setCallBack(CallBack cb)
    {
    }

    /**
     * Starts a fresh log list and empties the table; View and Print stay disabled until addHistory
     * adds a row.
     */
    private void clear()
    {
        _history = new ArrayList<>();
        _action.setSelectedIndex(0);
        _totalRows.setText("Results: " + _history.size());
        _tableModel.setValues(_history);
        _view.setEnabled(false);
        _print.setEnabled(false);
        _input.setText("");
        _input.requestFocus();
    }

    private void defaults()
    {
        clear();
        _action.setSelectedIndex(0);
    }

    /**
     * Returns -1 for any text Integer.parseInt rejects, including an empty string, so -1 acts as
     * the "bad number" marker for okay().
     */
    private static int parseInt(String s)
    {
        int n = -1;
        try
        {
            n = Integer.parseInt(s);
        }
        catch (Exception ignore)
        {
        }
        return n;
    }

    /**
     * Each rejection clears the input and beeps twice; format and lookup errors show a dialog,
     * while op-level rejections are logged as FAILED rows instead.
     */
    private void okay()
    {
        try
        {
            String input = _input.getText();

            if (input.length() == 0)
            {
                Toolkit.getDefaultToolkit().beep();
                Toolkit.getDefaultToolkit().beep();
                MsgDlg.showError(this, "Please enter or scan a service identifier.");
                _input.setText("");
                return;
            }
            // accept plain numeric identifiers and identifiers prefixed with 'N'
            int c = input.charAt(0);
            if (!Character.isDigit(c))
            {
                if (c == 'N')
                {
                    input = input.substring(1, input.length());
                }
                else
                {
                    Toolkit.getDefaultToolkit().beep();
                    Toolkit.getDefaultToolkit().beep();
                    MsgDlg.showError(this, "Not a progress note identifier / barcode");
                    _input.setText("");
                    return;
                }
            }

            // parse what we have left: <service id>[-<revision #>]
            String[] vals = input.split("-", -1);
            int serviceId = -1;
            int seqOrderId = -1;
            if (vals.length < 1 || vals.length > 2
                    || (serviceId = parseInt(vals[0])) == -1
                    || (vals.length == 2 && (seqOrderId = parseInt(vals[1])) == -1)
                    )
            {
                Toolkit.getDefaultToolkit().beep();
                Toolkit.getDefaultToolkit().beep();
                MsgDlg.showError(this, "Progress note identifier format error");
                _input.setText("");
                return;
            }
            // load the service (ie, progress note)
            _actionOp = (ServiceOp) _action.getSelectedItem();
            // The patient is loaded before the service is checked for null, so _patient may change
            // even when the note is not found.
            _patient = _serviceIO.loadPatient(serviceId);
            _service = _serviceIO.loadService(serviceId);
            if (_service == null)
            {
                Toolkit.getDefaultToolkit().beep();
                Toolkit.getDefaultToolkit().beep();
                MsgDlg.showError(this, "Progress note not found");
                _input.setText("");
                return;
            }
            // a revision number is required unless only viewing...
            if (seqOrderId == -1 && !(_actionOp instanceof ServiceOp.View))
            {
                _input.setText("");
                Toolkit.getDefaultToolkit().beep();
                Toolkit.getDefaultToolkit().beep();
                addHistory(_actionOp.toString(), "REQUIRES REVISION #.");
                return;
            }
            // make sure operation is valid on the latest sequence...
            if (_service.getSequences().size() > seqOrderId && !_actionOp.toString().equals("View/Edit"))
            {
                _input.setText("");
                Toolkit.getDefaultToolkit().beep();
                Toolkit.getDefaultToolkit().beep();
                addHistory(_actionOp.toString(), "PROGRESS NOTE NOT LATEST REVISION");
                return;
            }
            // make sure operation is valid on this service
            BCRServiceInfo sinfo = new BCRServiceInfo(_serviceIO, _service);
            // The op's own rules decide against the note's current status, flags and sequence
            // count, as exposed by BCRServiceInfo.
            if (!_actionOp.isEnabled(_session, sinfo))
            {
                _input.setText("");
                Toolkit.getDefaultToolkit().beep();
                Toolkit.getDefaultToolkit().beep();
                addHistory(_actionOp.toString(), "INVALID ACTION FOR PROGRESS NOTE");
                return;
            }

            // Cleared before perform so the field is ready for the next scan even if perform opens
            // a dialog.
            _input.setText("");
            if (_actionOp instanceof ServiceOp.Approve)
            {
                Toolkit.getDefaultToolkit().beep(); // prominently beep if supervisor received
                // For Approve, the RCVD flag is set on the current sequence before perform, so the
                // change is already on the note when perform acts on it.
                _service.getCurrent().getFlags().set(ServiceSequence.Flags.RCVD.getId(), true);
            }
            // perform reaches the note through BCRSource, whose changed or delete callback records
            // the outcome in the log.
            _actionOp.perform();
        }
        catch (Exception ex)
        {
            MsgDlg.showException(this, ex);
        }
    }

    /**
     * A null error logs "SUCCEEDED: action"; otherwise "FAILED action: error".
     */
    private void addHistory(final String action, String error)
    {
        String str = "SUCCEEDED: " + action;
        if (error != null)
        {
            str = "FAILED " + action + ": " + error;
        }

        // Any earlier row for the same service is removed, so each note appears once and its
        // latest result moves to the top.
        Iterator<List<Object>> itr = _history.iterator();
        while (itr.hasNext())
        {
            List<Object> list = itr.next();
            // The stored Integer is unboxed before the ==, so this compares numbers and not object
            // identity.
            if ((Integer) list.get(0) == _service.getId())
            {
                itr.remove();
            }
        }

        List<Object> list = new ArrayList<>();
        // Row columns in order: service id, number of sequences, then facility, therapist,
        // patient, code group, status and start date from the current sequence, then bill duration
        // divided by 60, then the result text.
        int nSequences = _service.getSequences().size();
        ServiceSequence ss = _service.getCurrent();

        list.add(new Integer(_service.getId()));
        list.add(new Integer(nSequences));

        list.add(ss.getFacility().toString());
        list.add(ss.getTherapist().toString());
        list.add(_patient.toString());
        list.add(ss.getCodeGroup().toString());
        list.add(ss.getStatus().toString());
        list.add(ss.getStartDate());
        // Bill duration divided by 60, so 90 becomes 1.5.
        list.add(new Float(ss.getBillDuration() / 60f));
        list.add(str);

        _history.add(0, list);
        _totalRows.setText("Results: " + _history.size());
        _tableModel.setValues(_history);

        // scroll the new row in to view if necessary...
        int row = 0;
        // The parent is a JViewport because the constructor wrapped the table in a JScrollPane.
        JViewport vp = (JViewport) _table.getParent();
        Rectangle rect = vp.getViewRect();
        Rectangle cellRect = _table.getCellRect(row, 0, false);
        // The new row is at index 0. Its cell rectangle is shifted by the current view position
        // into viewport-relative coordinates before being passed to the viewport's
        // scrollRectToVisible.
        cellRect.setLocation(cellRect.x - rect.x, cellRect.y - rect.y);
        vp.scrollRectToVisible(cellRect);

        _view.setEnabled(true);
        _print.setEnabled(true);
    }

    /**
     * Reloads the patient and note from storage by the id in column 0 rather than using the row's
     * logged values. The note is saved and logged as "View" only when the editor returns a
     * non-null result.
     */
    private void view()
    {
        int[] indices = _table.getSelectedRows();
        if (indices.length == 1)
        {
            int serviceId = (Integer) _tableModel.getValueAt(indices[0], 0);

            try
            {
                _patient = _serviceIO.loadPatient(serviceId);
                _service = _serviceIO.loadService(serviceId);
            }
            catch (Exception e)
            {
                MsgDlg.showException(this, e);
                return;
            }

            if (_serviceIO.edit(BarcodeReport.this, _service) != null)
            {
                try
                {
                    addHistory("View", _serviceIO.save(true));
                }
                catch (Exception e)
                {
                    MsgDlg.showException(this, e);
                }
            }
        }
        else
        {
            MsgDlg.showError(this, "Single selection required.");
        }
    }

    private void print()
    {
        try
        {
            Query.QueryType queryType = new Query.QueryType(new ReportStruct(), "NoteBarCode");
            // The Query is built only to use its saveMe and print methods; its numeric, text and
            // date settings are zeros, empty strings and the current time.
            Query query = new Query(queryType, 0, 0, 0, 0, 0, 0, 0, 0, new DateTime(), new DateTime(), new DateTime(),
                    new DateTime(), "", "", "", "", "", _session.getTimeZones());

            int ans = JOptionPane.showOptionDialog(this,
                    "Export saves the report to a CSV file and Report prints the report.\n" +
                            "Use the Print button at the bottom of the screen to print the actual progress notes.",
                    "Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                    new String[]{"Export", "Report", "Cancel"}, "Report");
            // "Export" is option 0 (YES_OPTION) and "Report" is option 1 (NO_OPTION); Cancel or
            // closing the dialog does nothing.
            if (ans == JOptionPane.YES_OPTION)
            {
                query.saveMe(_tableModel.getValues());
            }
            else if (ans == JOptionPane.NO_OPTION)
            {
                query.print(_tableModel.getValues());
            }
        }
        catch (Exception ex)
        {
            MsgDlg.showException(this, ex);
        }
    }

    @Override
    public boolean runQuery(Query query)
    {
        return false;
    }
}
