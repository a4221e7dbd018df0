/*
 * Shows one historical data id's patient activity in a single-selection table with a result count.
 * The constructor builds the table from the HistoricalPatient result structure and immediately
 * runs search. Callers then check isEmpty to decide whether to display the panel. print exports or
 * prints the current table rows, and openChart opens the chart of the selected row's patient.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.TableListModel;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * HistoricalPatientReport displays a table of patient activity
 */

public class HistoricalPatientReport extends JPanel
{
	/**
	 * Public state; _empty is only meaningful after search has run, which the constructor
	 * guarantees.
	 */
	public JLabel			_totalRows;
	public JTable			_table;
	public TableListModel	_tableModel;
	public int				_HDID;
	public boolean			_empty;
	public MilanIO			_milanIO;
	public Session			_session;
	public Query			_query;

	public HistoricalPatientReport(Session session, MilanIO milanIO,int HDID)
	{
		_session = session;
		_milanIO = milanIO;
		_HDID = HDID;

		_totalRows = new JLabel("Results: 0");												//	Result rows
		Query.QueryType qt = null;

		try
		{
			qt = new Query.QueryType(new ReportStruct(),"HistoricalPatient"); 				//	Get historical patient output definition
		}
		catch(Exception e) {throw new RuntimeException(e);}
		
		// Table columns come from the result-1 structure of the HistoricalPatient query type.
		_table = new JTable(_tableModel = new TableListModel(qt.getR1Struct())); 			//	Create table view and control
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table);

		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane p = new JScrollPane(_table);											//	Add table

		setLayout(new GridBagLayout());														//	Layout
		add(p, new GBC(0, 0,1, 1,1.0,1.0, GBC.WEST,GBC.BOTH));
		add(_totalRows, new GBC(0, 1,1, 1,1.0,1.0, GBC.EAST,GBC.BOTH));						//	Results rows
		// Searching here means isEmpty is already set when the constructor returns.
		search();
	}

	private static Query.QueryType getQueryType(Session s)
	{
		Query.QueryType qt = null;
		try
		{
			qt = new Query.QueryType(new ReportStruct(),"HistoricalPatient");
		}
		catch(Exception e)  {}
		return qt;
	}

	/**
	 * Run the given query
	 * @return true if results found, false otherwise
	 */

	public boolean runQuery(Query query)
	{
		// search rebuilds _query with buildQuery, so the query passed in is replaced and only
		// _HDID decides the rows.
		_query = query;
		return search();
	}

	/**
	 * Builds the query for this historical data ID
	 */

	public Query buildQuery() throws Exception
	{
		Query.QueryType qt = new Query.QueryType(new ReportStruct(),"HistoricalPatient");
		// The historical data id goes in int slot 1; all other ints are zero and all dates are
		// null.
		return new Query(qt, _HDID,0,0,0,0,0,0,0,null,null,null,null,"","","","","",_session.getTimeZones());
	}

	public boolean isEmpty(){return _empty;}

	/**
	 * Search for results
	 */

	public boolean search()
	{
		// _empty is set true only after a completed search with zero rows, including one where the
		// query threw. A buildQuery failure returns first, leaving _empty false.
		_empty = false;
		List row = new ArrayList();															//	Result rows
		try
		{
			try																				//	Try build query
			{
				_query = buildQuery();														//	Build query
			}
			catch(Exception e)
			{
				MsgDlg.showError(this,e.getMessage());
				return false;
			}

			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			_milanIO.runQuery(_query,false);												//	Run query
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			row = _query.getResult1();													//	Get result rows
		}
		catch(Exception e) {this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); MsgDlg.showException(this,e);}
		_totalRows.setText("Results: " + row.size());										//	Set result rows
		_tableModel.setValues(row);															//	Set table values
		
		if (row.size() > 0) return true;													//	Return rows found
		else
		{
			_empty = true;
			return false;
		}
	}

	/**
	 * Print report
	 */

	public void print()
	{
		// Indices follow the option array: 0 is Export, 1 is Report, 2 is Cancel. Closing the
		// dialog returns -1, which, like Cancel, does nothing.
		int pRpt = JOptionPane.showOptionDialog(this,"Export saves the report to a CSV file and Report prints the report."
		,"Print/Export Options",
		JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,
		new String[]{"Export","Report","Cancel",},"Report");

		// Both Export and Report use the rows currently held by the table model.
		if (pRpt == JOptionPane.YES_OPTION) _query.saveMe(_tableModel.getValues());
		else
		if (pRpt == JOptionPane.NO_OPTION)
		{
			try
			{
				_query.print(_tableModel.getValues());
			}
			catch(Exception e) {MsgDlg.showException(this,e);}
		}
	}

	public void openChart(ReportsPanel rp)
	{
		// getSelectedRow gives -1 with no selection, which produces the error message.
		int oc = _table.getSelectedRow();
		if ((_table == null) || (oc == -1)) MsgDlg.showError(this,"No patient selected; cannot open chart.");
		else
		{
			// Here the patient id comes from column 2 of the selected row.
			int patientID = (Integer)_tableModel.getValueAt(oc,2);									//	Get selected patient
			try
			{
				rp.openChart(_session.getPatient(patientID));
			}
			catch(Exception e) {MsgDlg.showException(this,e);}
		}
	}
}
