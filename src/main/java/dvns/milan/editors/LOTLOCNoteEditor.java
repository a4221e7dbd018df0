/*
 * Lists a chart's LOT/LOC notes in a sortable, single-selection table. The selected note opens in
 * LOTLOCNoteDialog from the View button, a double-click or a middle-button click. After the modal
 * dialog closes, the note is flagged as read through the connection of the MilanIO kept from the
 * constructor.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.Chart;
import dvns.milan.data.LOTLOCNote;
import dvns.milan.data.Session;
import dvns.milan.io.LOTLOCTransaction;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class LOTLOCNoteEditor extends JPanel
{
	private MilanIO _mio;
	private TableObjectModel<LOTLOCNote> _tableModel;
	private JTable _table;
	/**
	 * The same list object the chart returned; it is handed to the table model.
	 */
	private List<LOTLOCNote> _notes;
	public LOTLOCNoteEditor(Session session, MilanIO mio, Chart chart)
	{
		_mio = mio;
		_notes = chart.getLOTLOCNotes();
		_tableModel = new TableObjectModel<LOTLOCNote>(LOTLOCNote.class, _notes);
		_table = new JTable(_tableModel);
		// These calls assume the model exposes at least four columns, because getColumn throws for
		// a missing index.
		_table.getColumnModel().getColumn(0).setMaxWidth(100);
		_table.getColumnModel().getColumn(1).setMaxWidth(50);
		_table.getColumnModel().getColumn(2).setMaxWidth(150);
		_table.getColumnModel().getColumn(3).setMaxWidth(1000);
		_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_tableModel.enableSorting(_table);
		TableObjectModel.setTableRenderers(_table);
		_table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A middle-button click opens the note on a single click; other buttons need a
				// double click.
				if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) {
					view();
				}
			}
		});
		setLayout(new GridBagLayout());
		setBorder(new TitledBorder("DMH Notifications"));
		add (new JScrollPane(_table),new GBC (0,0,1,1,1.0,1.0,
				GridBagConstants.WEST,GridBagConstants.BOTH));
		JPanel pPanel = new JPanel(new GridBagLayout());
		pPanel.add (new JButton(new AbstractAction("View") {
			public void actionPerformed(ActionEvent e) { view(); }}),
			new GBC (0,0,1,1,0.0,0.0,GridBagConstants.WEST,GridBagConstants.NONE));
		// Grid row 1 is empty and collapses, so the View button sits just under the table.
		add(pPanel,new GBC (0,2,1,1,0.0,0.0,GridBagConstants.WEST,
				GridBagConstants.NONE,GridBagConstants.NO_INSETS));
	}
	private void view() {
		int row = _table.getSelectedRow();
		if (row >= 0) {
			LOTLOCNote lln = _tableModel.getList().get(row);
			try {
				// showDialog blocks until the modal dialog closes, so the read flag is sent only
				// after the user has seen the note. A failure in either step is shown to the user
				// and is not passed on to the caller.
				LOTLOCNoteDialog.showDialog(this,lln);
				LOTLOCTransaction.setLOTLOCNoteRead(_mio.getComm(),lln.getId());
			} catch (Exception ex) { MsgDlg.showException(this,ex); }
		} else {
			MsgDlg.showError(this,"No item selected.","Error");
		}
	}
}
