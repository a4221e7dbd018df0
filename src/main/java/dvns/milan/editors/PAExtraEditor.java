/*
 * Lists a chart's treatment-plan transactions (PA extras: corrections, INRs, CDCs, letters and
 * terminations) in a sortable, single-selection table. View opens the selected entry in the
 * dialog of its type, and Print sends it to PrintPAExtra. makeNew adds a correction or INR entry
 * that is held here until apply copies it into the chart's list, from which Chart.send sends it.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.TextDialog;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.APSCDC;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PATermination;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintPAExtra;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class PAExtraEditor extends JPanel
{
	private Chart _chart;
	private MilanIO _mio;
	private Session _session;
	private TableObjectModel<PAExtra> _tableModel;
	private JTable _table;
	/**
	 * Entries made by makeNew since the last apply or revert; the table shows them after the
	 * chart's own entries.
	 */
	private List<PAExtra> _added = new ArrayList<PAExtra>();

	public PAExtraEditor(Session session, MilanIO mio, Chart chart)
	{
		_session = session;
		_mio = mio;
		_chart = chart;
		// The table works on a copy, so sorting it or adding to it leaves the chart's list alone.
		_tableModel = new TableObjectModel<PAExtra>(PAExtra.class, new ArrayList<PAExtra>(chart.getPAExtras()));
		_table = new JTable(_tableModel);
		_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_tableModel.enableSorting(_table);
		TableObjectModel.setTableRenderers(_table);
		_table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) {
					view();
				}
			}
		});
		setLayout(new GridBagLayout());
		setBorder(new TitledBorder("TxPlan Transactions"));
		add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstants.WEST, GridBagConstants.BOTH));
		JPanel pPanel = new JPanel(new GridBagLayout());
		pPanel.add(new JButton(new AbstractAction("View") {
			public void actionPerformed(ActionEvent e) { view(); }}),
			new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstants.WEST, GridBagConstants.NONE));
		pPanel.add(new JButton(new AbstractAction("Print") {
			public void actionPerformed(ActionEvent e) { print(); }}),
			new GBC(1, 0, 1, 1, 0.0, 0.0, GridBagConstants.WEST, GridBagConstants.NONE));
		add(pPanel, new GBC(0, 1, 1, 1, 0.0, 0.0, GridBagConstants.WEST,
				GridBagConstants.NONE, GridBagConstants.NO_INSETS));
	}

	public boolean hasChanges()
	{
		return _added.size() > 0;
	}

	/**
	 * Drops the entries not yet applied and shows the chart's list again.
	 */
	public void revert()
	{
		_added.clear();
		_tableModel.setList(new ArrayList<PAExtra>(_chart.getPAExtras()));
	}

	public void apply() throws Exception
	{
		_chart.getPAExtras().addAll(_added);
		_added.clear();
	}

	/**
	 * Asks for the text of a new entry on the given PA: an INR when inr is set, else a correction.
	 * A cancelled or empty dialog adds nothing.
	 */
	public void makeNew(PriorAuth pa, boolean inr)
	{
		PAExtra.Type type = inr ? PAExtra.Type.INR : PAExtra.Type.CORRECTION;
		String text = TextDialog.show(this, "New " + type, "", true);
		if (text == null || text.isEmpty()) return;

		// A null date is now; the new entry is marked for sending.
		PAExtra extra = new PAExtra(_session, 0, pa, null, "", "", text, type, 0);
		_added.add(extra);
		_tableModel.getList().add(extra);
		_tableModel.fireTableDataChanged();
	}

	private PAExtra getSelected()
	{
		int row = _table.getSelectedRow();
		if (row < 0)
		{
			MsgDlg.showError(this, "No item selected.", "Error");
			return null;
		}
		// Sorting reorders the list itself, so the view row is the list index.
		return _tableModel.getList().get(row);
	}

	/**
	 * Opens the entry in the dialog of its type. A CDC entry's id is its CDC form; letters of
	 * termination and PA terminations are looked up in the chart by the entry's id, as
	 * LOCHistoryDialog does for letters of collaboration, and LOC entries open that history.
	 * Corrections and INRs, and letters not found, show their comment.
	 */
	private void view()
	{
		PAExtra pae = getSelected();
		if (pae == null) return;

		try
		{
			PAExtra.Type type = pae.getType();
			LetterOfTerm lot = (type == PAExtra.Type.LOT) ? _chart.getLOT(pae.getId()) : null;
			PATermination pat = (type == PAExtra.Type.PATERM) ? _chart.getPAT(pae.getId()) : null;
			if (type == PAExtra.Type.CDC)
				APSCDCDialog.show(this, _session, false, new APSCDC(pae.getId(), _session, _chart, _mio.getComm()));
			else if (type == PAExtra.Type.LOC)
				LOCHistoryDialog.show(this, _mio, _session, _chart);
			else if (lot != null)
				LOTDialog.showDialog(this, _mio, _session, _chart.getPatient(), lot);
			else if (pat != null)
				PATermDialog.showDialog(this, _mio, _session, _chart.getPatient(), pat);
			else
				TextDialog.show(this, type + " #" + pae.getId(), pae.getComment());
		}
		catch (Exception ex) { MsgDlg.showException(this, ex); }
	}

	private void print()
	{
		PAExtra pae = getSelected();
		if (pae != null) PrintPAExtra.print(this, _session, _mio, _chart, pae);
	}
}
