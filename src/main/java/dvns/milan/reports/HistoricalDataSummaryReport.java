/*
 * Shows a summary of historical data for one region and date range, and lets the user drill from a
 * single selected row into a detailed report, a service preview or a patient preview. search
 * builds a Query from the screen with readScreen, runs it through MilanIO and fills the table. It
 * enables printing and the drill-down buttons only when rows come back. runQuery first loads a
 * saved query's region and dates onto the screen, then searches. clear, search and runQuery use
 * all three extra buttons, so they rely on addButtons and addFooter having created them first.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.MilanApp;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * HistoricalDataSummaryReport implements the Historical Data Summary report
 */

public class HistoricalDataSummaryReport extends HistoricalDataReport
{
	/**
	 * _detailed is created in addButtons; _codeGroups and _patients are created in addFooter. All
	 * three stay null until those methods run.
	 */
	protected JButton	_detailed;		//	Extra buttons
	protected JButton	_codeGroups;
	protected JButton	_patients;

	public HistoricalDataSummaryReport(ReportsPanel rp, Session session, MilanIO milanIO)
	{
		// getQueryType must be static because it is evaluated before the superclass constructor
		// runs. It swallows its own exception, so super can receive a null query type.
		super(rp, session, milanIO,getQueryType(session),0);
		defaults();
	}

	@Override
	protected void addButtons(JPanel p)
	{
		// Placed in column 3 of the button row with horizontal weight 1.0 and EAST anchor, so it
		// sits at the right end.
		_detailed = new JButton(new AbstractAction("Detailed") {public void actionPerformed(ActionEvent e) {detailed();}});
		_detailed.setMnemonic(KeyEvent.VK_T);
		p.add(_detailed, new GBC(3, 0,1, 1,1.0,0.0, GBC.EAST,GBC.NONE));
	}

	public JComponent getComponent()	{return this;}
	public void setCallBack(CallBack callBack)
	{
		// Setting a dispose callback also reveals the cancel button, which otherwise keeps
		// whatever visibility the superclass gave it.
		_dispose = callBack;																	//	Dispose action
		_cancel.setVisible(true);
	}

	protected void defaults()
	{
		super.defaults();
	}

	protected void clear()
	{
		super.clear();
		_detailed.setEnabled(false);														//	Disable extra buttons
		_codeGroups.setEnabled(false);
		_patients.setEnabled(false);
	}

	public boolean search()
	{
		// Both lists start empty, so a failed query still clears the table and shows "Results: 0"
		// instead of failing on null.
		List row = new ArrayList();															//	Result 1 rows
		List row2 = new ArrayList();														//	Result 2 rows
		try
		{
			try																				//	Try read screen attributes
			{
				// If the screen can't be read, the error is shown and the method returns false
				// before the table or buttons are touched.
				_query = readScreen();														//	Read screen attributes
			}
			catch(Exception e)
			{
				MsgDlg.showError(this,e.getMessage());
				return false;
			}

			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try
			{
				_milanIO.runQuery(_query,false);											//	Run query
			}
			finally
			{
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			row = _query.getResult1();													//	Get results 1
			// The second result is handed to setResults2, which does nothing in this class.
			row2 = _query.getResult2();													//	Get result 2 (not used)

		}
		catch(Exception e)
		{
			 e.printStackTrace();
			MsgDlg.showException(this,e);
		}

		setResults2(row2);																	//	Set result 2
		// Every button is switched off first and switched back on only for a non-empty result. An
		// empty or failed search, for example 0 rows, shows "Results: 0", keeps all buttons
		// disabled and returns false.
		_print.setEnabled(false);															//	Disable buttons
		_detailed.setEnabled(false);
		_codeGroups.setEnabled(false);
		_patients.setEnabled(false);
		_totalRows.setText("Results: " + row.size());										//	Set row count
		_tableModel.setValues(row);															//	Set result 1

		if (row.size() > 0)																	//	Enable buttons
		{
			_print.setEnabled(true);
			_detailed.setEnabled(true);
			_codeGroups.setEnabled(true);
			_patients.setEnabled(true);
			return true;
		}
		return false;
	}

	/**
	 * Run summary query (results screen)
	 * @return true if results found, false otherwise
	 */

	public boolean runQuery(Query query)
	{
		// Clearing first resets any field the incoming query does not set.
		clear();
		for(int i = 0; i < _region.getItemCount();i++)
		{
			// The region is matched against the second int parameter, the same slot readScreen
			// fills. If no region id matches, the selection clear left stays in place.
			if (query.getIntParam2() == ((Region)_region.getItemAt(i)).getId())
				_region.setSelectedIndex(i);
		}

		// The third and fourth date parameters hold start and stop, as in readScreen. A null date
		// leaves that field unchanged.
		if (query.getDateParam3() != null) _start.setDateTime(query.getDateParam3());
		if (query.getDateParam4() != null) _stop.setDateTime(query.getDateParam4());

		// search replaces _query with a fresh one from readScreen. The incoming query therefore
		// affects results only through the region and dates loaded above.
		_query = query;
		_print.setEnabled(false);
		_detailed.setEnabled(false);
		_codeGroups.setEnabled(false);
		_patients.setEnabled(false);

		return search();
	}

	protected Query readScreen() throws Exception
	{
		int region   = ((Region)_region.getSelectedItem()).getId();
		
		Query.QueryType qt = new Query.QueryType(new ReportStruct(),"HistoricalSummary");
		// Int slots are client id and region. The remaining six ints are zero, and dates go into
		// the third and fourth date slots after two nulls.
		return new Query(qt,_session.getUser().getClient().getId(),region,
		0,0,0,0,0,0,null,
		null,
		_start.getDateTime(),_stop.getDateTime(),"","","","","",_session.getTimeZones());
	}

	protected void addFooter(JPanel p)
	{
		// The service and patient buttons sit together in row 1 on the left. The row count label
		// spans four columns in row 2 on the right.
		JPanel pp = new JPanel(new GridBagLayout());

		//	Service details button
		_codeGroups = new JButton(new AbstractAction("Service Detail") {public void actionPerformed(ActionEvent e) {
			codeGroupDetail();}});

		//	Patients detail button
		_patients = new JButton(new AbstractAction("Patient Detail") {public void actionPerformed(ActionEvent e) {
			patientDetail();}});

		//	Mnemonics
		_codeGroups.setMnemonic(KeyEvent.VK_G);
		_patients.setMnemonic(KeyEvent.VK_X);

		//	Add buttons
		pp.add(_codeGroups);
		pp.add(_patients);
		p.add(pp, new GBC(0,1,1,1, 0.0,0.0, GBC.WEST, GBC.NONE));

		//	Result rows
		JPanel rows = new JPanel();
		rows.add(_totalRows);
		p.add(rows, new GBC(0,2,4,1, 0,0, GBC.EAST,GBC.NONE));
	}

	/**
	 * Empty hook; the second query result is ignored here.
	 */
	protected void setResults2(List<List<Object>> values)	{}

	private static Query.QueryType getQueryType(Session s)
	{
		// Returns null when the type cannot be built, because the exception is discarded.
		Query.QueryType qt = null;
		try
		{
			qt = new Query.QueryType(new ReportStruct(),"HistoricalSummary");
		}
		catch(Exception e)  {}
		return qt;
	}

	/**
	 * Run the detailed report for the selected row
	 */

	private void detailed()
	{
		// Requires exactly one selected row. Column 1 of that row supplies the agency id, placed
		// in int slot 1 with the client id in slot 6. The dates come from the last search's query,
		// not from the current screen fields.
		int[] rows = _table.getSelectedRows();
		if (rows.length == 1)
		{
			try
			{
				int agency = (Integer)_tableModel.getValueAt(rows[0],1);
				int clientID   = _session.getUser().getClient().getId();
				
				Query.QueryType qt = new Query.QueryType(new ReportStruct(),"HistoricalDetailed");

				Query query = new Query(qt, agency,0,0,0,0,clientID,0,0,
				null, null,
				_query.getDateParam3(), _query.getDateParam4(), "","","","","",_session.getTimeZones());

				// The detailed report is opened through the reports panel rather than shown here.
				_rp.runReport(ReportStruct.ReportType.HISTORICALDATADETAILED,query);
			}
			catch(Exception e) {MsgDlg.showException(this,e);}
		}
		else MsgDlg.showError(this,"Single selection required.");
	}

	/**
	 * Run preview for the selected code group
	 */

	private void codeGroupDetail()
	{
		int[] rows = _table.getSelectedRows();
		if (rows.length == 1)
		{
			try
			{
				// Column 0 supplies the code group id. The report runs its query in its
				// constructor, and the dialog opens only when that query returned rows, so an
				// empty result shows nothing.
				int codeGrpID = (Integer)_tableModel.getValueAt(rows[0],0);
				final HistoricalCodeGroupReport report = new HistoricalCodeGroupReport(_session,_milanIO, codeGrpID);
				if (!report.isEmpty())
				{
					// The dialog is modal, so setVisible blocks until Close disposes it.
					final JDialog md = UIUtils.createDialog(this,"Historical Service Detail",true);
					md.setLayout(new GridBagLayout());

					JButton cancel = new JButton(new AbstractAction("Close") {public void actionPerformed(ActionEvent e) {md.dispose();}});
					JButton print = new JButton(new AbstractAction("Print/Export") {public void actionPerformed(ActionEvent e) {report.print();}});

					JPanel p = new JPanel();
					p.add(print);
					p.add(cancel);

					md.add(report, new GBC(0, 0,1, 1,1.0,1.0, GBC.CENTER,GBC.BOTH));
					md.add(p, new GBC(0, 1,1, 1,1.0,1.0, GBC.CENTER,GBC.BOTH));

					MilanApp.forceFit(md,false);
					md.setVisible(true);
				}
			}
			catch(Exception e) {MsgDlg.showException(this,e);}
		}
		else MsgDlg.showError(this,"Single selection required.");
	}

	/**
	 * Run preview for the selected patient
	 */

	private void patientDetail()
	{
		int[] rows = _table.getSelectedRows();
		if (rows.length == 1)
		{
			try
			{
				// The patient preview also takes its id from column 0, the same column the service
				// preview uses.
				int patientID = (Integer)_tableModel.getValueAt(rows[0],0);
				final HistoricalPatientReport patientReport = new HistoricalPatientReport(_session,_milanIO, patientID);
				if (!patientReport.isEmpty())
				{
					final JDialog md = UIUtils.createDialog(this,"Historical Patient Detail",true);
					md.setLayout(new GridBagLayout());

					// The dialog is disposed after openChart even when openChart only shows an
					// error message.
					JButton open = new JButton(new AbstractAction("Open Chart") {public void actionPerformed(ActionEvent e) {patientReport.openChart(_rp); md.dispose();}});
					JButton cancel = new JButton(new AbstractAction("Close") {public void actionPerformed(ActionEvent e) {md.dispose();}});
					JButton print = new JButton(new AbstractAction("Print/Export") {public void actionPerformed(ActionEvent e) {patientReport.print();}});

					JPanel p = new JPanel();
					p.add(open);
					p.add(print);
					p.add(cancel);

					md.add(patientReport, new GBC(0, 0,1, 1,1.0,1.0, GBC.CENTER,GBC.BOTH));
					md.add(p, new GBC(0, 1,1, 1,1.0,1.0, GBC.CENTER,GBC.BOTH));

					MilanApp.forceFit(md,false);
					md.setVisible(true);
				}
			}
			catch(Exception e) {MsgDlg.showException(this,e);}
		}
		else MsgDlg.showError(this,"Single selection required.");
	}
}
