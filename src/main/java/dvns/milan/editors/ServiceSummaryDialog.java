/*
 * Shows a modal table of services, each summarised from its current sequence, and lets the user
 * open one through ServiceDialog. The static entry point resolves the owner window and builds the
 * dialog. init stores the session, chart, IO object and list, then fills a table model. That
 * model's column layout from getServiceStruct must match the positional rows built by
 * getServiceList. A double click, a middle click or View maps the selected row's Id back to a
 * Service in the original list.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.components.TableListModel;
import dvns.gui.table.TableObjectModel;
import dvns.milan.MilanApp;
import dvns.milan.data.Chart;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class ServiceSummaryDialog extends JDialog {
	private Chart		_chart	= null;
	private MilanIO		_milanIO = null;
	private Session		_session = null;
	/**
	 * The caller's list, unsorted; view() searches it by id, while the table shows a sorted copy
	 * built by getServiceList.
	 */
	private List<Service> 	_services = null;
	private TableObjectModel<Service>	_model = null;

	/** The service table associated with this dialog. */
    protected JTable _serviceTable;

    /** The table model associated with the service table. */
    protected TableListModel _svcModel;


	/**
	 * Resolves the owner: a Dialog, a Frame or null owns the dialog directly, and any other
	 * JComponent is swapped for its top-level window before the call repeats. Any other Component
	 * throws. The dialog is modal, so setVisible blocks until Close disposes it.
	 */
	public static void showDialog(Component parent, MilanIO milanIO,
									Session session, Chart chart, List<Service> services) {
		ServiceSummaryDialog ssd = null;

		if (parent instanceof Dialog)
			ssd = new ServiceSummaryDialog((Dialog)parent, milanIO, session, chart, services);
		else if (parent == null || parent instanceof Frame)
			ssd = new ServiceSummaryDialog((Frame)parent, milanIO, session, chart, services);
		else if (parent instanceof JComponent) {
			showDialog(((JComponent)parent).getTopLevelAncestor(), milanIO, session, chart, services);
			return;
		}
		else
			throw new RuntimeException("Invalid parent component");

		MilanApp.forceFit(ssd, false);

		ssd.setVisible(true);
	}

	private ServiceSummaryDialog(Frame parent, MilanIO milanIO,
									Session session, Chart chart, List<Service> services)  {
		super(parent, "Service List", true);
		init(milanIO, session, chart, services);
	}

	private ServiceSummaryDialog(Dialog parent, MilanIO milanIO,
									Session session, Chart chart, List<Service> services)  {
		super(parent, "Service List", true);
		init(milanIO, session, chart, services);
	}

	/**
	 * Creates and lays out the GUI widgets for this dialog.
	 */
	private void init(MilanIO milanIO, Session session, Chart chart, List<Service> services) {
		_chart = chart;
		_session = session;
		_milanIO = milanIO;
		_services = services;

		JPanel panel = new JPanel(new GridBagLayout());
        JPanel chartPanel;
        JPanel buttonsPanel;

        panel.setLayout(new GridBagLayout());

        // Initialize the chart table panel
        chartPanel = new JPanel(new GridBagLayout());
        chartPanel.setBorder(BorderFactory.createTitledBorder("Notes Written Against This Extent"));

        // Rows are loaded only after the model has its columns and its table, and they are ordered
        // by getServiceList rather than by _services.
        _svcModel = new TableListModel(getServiceStruct());
		_serviceTable = new JTable(_svcModel);
		_serviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_svcModel.setTable(_serviceTable);
        _svcModel.setValues(getServiceList(_services));

        chartPanel.add(new JScrollPane(_serviceTable),
	        			new GBC(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,
	        					GridBagConstraints.BOTH,GridBagConstants.NO_INSETS));

        _serviceTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Opens the selected service on a double click with any button, or on a single
				// click of the middle button (BUTTON2).
				if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2)
					view();
			}
		});


        // Initialize the panel to hold the buttons.
        buttonsPanel = new JPanel();

		JButton viewButton = new JButton(new AbstractAction("View") {
			public void actionPerformed(ActionEvent e) {
				view();
			}
		});
		viewButton.setMnemonic(KeyEvent.VK_V);
		buttonsPanel.add(viewButton);

		JButton closeButton = new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		closeButton.setMnemonic(KeyEvent.VK_C);
		buttonsPanel.add(closeButton);

		// Pressing Enter in the dialog triggers Close rather than View.
		getRootPane().setDefaultButton(closeButton);


		panel.add(new JScrollPane(chartPanel),
						new GBC(0,0,1,1,1.0,1.0,GridBagConstraints.WEST, GridBagConstraints.BOTH));
		panel.add(buttonsPanel,
						new GBC(0,1,1,1,0.0,0.0,GridBagConstraints.CENTER,
								GridBagConstraints.BOTH));

        getContentPane().add(panel);
	}

	/**
	 * Finds the Service whose id equals the Id value (model column 1, after IntFlags) in the
	 * selected row. The loop scans the whole list, so if two services share an id the last one
	 * wins. If none match, nothing opens.
	 */
	private void view() {
		int col = 1;
		Service svc = null;
		int row = _serviceTable.getSelectedRow();

		// getSelectedRow returns -1 when no row is selected.
		if (row == -1) {
			MsgDlg.showError(this, "Please select a note to view.");
			return;
		}

		for (Service s : _services)
			if (s.getId() == ((Integer)_svcModel.getValueAt(row, col)).intValue())
				svc = s;

		if (svc != null)
			dvns.milan.editors.ServiceDialog.show(this, _session, _chart, svc, _milanIO, false, true);
	}

	/**
	 * Column descriptors, each a name, a type and two numeric strings. Rows are positional, so the
	 * order here must match the order values are added in getServiceList.
	 */
	public List<String[]> getServiceStruct() {
		List<String[]> columns = new ArrayList<String[]>();

		columns.add(new String [] { "IntFlags",		"INTKEY",	"40",	"8" });
		columns.add(new String [] { "Id",			"INT",		"80",	"8" });
		columns.add(new String [] { "Rv",			"INT",		"40",	"4" });
		columns.add(new String [] { "Facility",		"CHAR",		"160",	"16" });
		columns.add(new String [] { "Therapist",	"CHAR",		"120",	"12" });
		columns.add(new String [] { "Service",		"CHAR",		"350",	"35" });
		columns.add(new String [] { "Status",		"CHAR",		"80",	"8" });
		columns.add(new String [] { "Start",		"CHAR",		"200",	"20" });
		columns.add(new String [] { "Flags",		"CHAR",		"50",	"5" });
		columns.add(new String [] { "Minutes",		"FLOAT",	"60",	"6" });

		return columns;
	}

	/**
	 * Builds one row per service from its current sequence. The input is copied before sorting, so
	 * the caller's list keeps its order. Rv is the number of sequences the service holds.
	 */
	public List<List<Object>> getServiceList(List<Service> services) {
		List<Service> svcs = new ArrayList<Service> (services);

		// Newest start first, ties by ascending id; see svcSort.
		Collections.sort(svcs, new svcSort());

		ServiceSequence seq = null;
		List<List<Object>> list = new ArrayList<List<Object>> ();

		for (Service s : svcs) {
			seq = s.getCurrent();
			List<Object> row = new ArrayList<Object> (this.getServiceStruct().size());

			row.add(new Integer(seq.getFlags().intValue()));	// IntFlags
			row.add(new Integer(s.getId()));					// Id
			row.add(new Integer(s.getSequences().size()));		// Rv
			row.add(seq.getFacility().toString());				// Facility
			row.add(seq.getTherapist().toString());				// Therapist
			row.add(seq.getCodeGroup().toString());				// Code Group
			row.add(seq.getStatus().toString());				// Status
			row.add(DateUtils.JODA_DATETIME_FMT_TZ.print(seq.getStartDate()));		// Start Date
			row.add(seq.getRptFlags());							// RPT Flags
			row.add(new Float(seq.getBillDuration() / 60));		// Minutes

			list.add(row);
		}

		return list;
	}

	/**
	 * Orders services by the start date of their current sequence, newest first because s2 is
	 * compared to s1, then by ascending id. Example: two services starting at the same instant
	 * with ids 9 and 4 sort as 4 then 9, and a later start always comes before an earlier one.
	 */
	public class svcSort<Object> implements java.util.Comparator<Object> {
		public int compare (Object c1, Object c2) {
			Service s1 = (Service)c1;
			Service s2 = (Service)c2;
			int sort = s2.getCurrent().getStartDate().compareTo(s1.getCurrent().getStartDate());

			if (sort != 0)
				return sort;

			return new Integer(s1.getId()).compareTo(new Integer(s2.getId()));
		}
	}

}
