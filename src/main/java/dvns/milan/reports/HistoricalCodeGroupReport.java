/*
 * Shows the "HistoricalCodeGroup" query results for the id given at construction, which is sent as
 * the query's first int parameter. The constructor builds a single-selection table whose columns
 * come from that query type and searches at once, so a caller can check isEmpty() right after
 * creating it to learn whether any rows came back. print() offers CSV export or a printed report
 * of the rows shown.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.Query.QueryType;
import dvns.gui.MsgDlg;
import dvns.gui.components.TableListModel;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class HistoricalCodeGroupReport extends JPanel {

	public MilanIO _milanIO;
	public TableListModel _tableModel;
	public JLabel _totalRows;
	public JTable _table;
	public Query _query;
	public Session _session;
	/**
	 * Id sent as Int1 of every query this panel builds.
	 */
	public int _HDID;
	/**
	 * True only after a search that ended with no rows, including one whose query threw; each
	 * search resets it first.
	 */
	public boolean _empty;
	
	public HistoricalCodeGroupReport(Session session, MilanIO milanIO, int HDID) {
		super();

		_session = session;
		_milanIO = milanIO;
		_HDID = HDID;

		_totalRows = new JLabel("Results: " + 0);
		
		QueryType type = getQueryType(_session);
			
		_table = new JTable(_tableModel = new TableListModel(type.getR1Struct()));
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table);
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane scrollPane = new JScrollPane(_table);
			
		GBC gbc_scrollPane = new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		GBC gbc_totalRows = new GBC(0, 1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH);

		setLayout(new GridBagLayout());

		add(scrollPane, gbc_scrollPane);
		add(_totalRows, gbc_totalRows);
		
		this.search();		
	}

	private static QueryType getQueryType(Session session) {
		QueryType type = null;
		try {
			type = new QueryType(new ReportStruct(), "HistoricalCodeGroup");
		} catch (Exception e) {
		}
		return type;
	}	

	/**
	 * search rebuilds _query from _HDID through buildQuery, so the stored query is replaced before
	 * anything runs.
	 */
	public boolean runQuery(Query query) {
		
		this._query = query;

		return search();
	}

	public Query buildQuery() throws Exception {
		
		QueryType type = new QueryType(new ReportStruct(), "HistoricalCodeGroup");
		
		return new Query(type, _HDID, 0, 0, 0, 0, 0, 0, 0,
			null, null, null, null, "",	"", "", "", "", _session.getTimeZones());
	}
	
	public boolean isEmpty() {
		return _empty;
	}

	public boolean search() {

		// If buildQuery throws, the method returns false with _empty still false.
		_empty = false;
		
		List result1 = new ArrayList<>();
		
		try {

			try {
				this._query = buildQuery();
			} catch (Exception e) {
				MsgDlg.showError(this, e.getMessage());
				return false;
			}

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// The finally restores the normal cursor whether runQuery succeeds or throws.
			try {
				_milanIO.runQuery(_query, false);
			} finally {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			result1 = _query.getResult1();
			
		} catch (Exception e) {
			MsgDlg.showException(this, e);
		}

		_totalRows.setText("Results: " + result1.size());
		_tableModel.setValues(result1);

		if (result1.size() > 0) {
			return true;
		}

		_empty = true;
		return false;
	}

	public void print() {

		Object[] options = {"Export", "Report", "Cancel" };

		int choice = JOptionPane
			.showOptionDialog(this,
				"Export saves the report to a CSV file and Report prints the report.",
				"Print/Export Options",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				options[1]);

		// Index 0 of the options is Export (saveMe) and 1 is Report (print); Cancel or closing the
		// dialog does nothing.
		if (choice == JOptionPane.YES_OPTION) {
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
