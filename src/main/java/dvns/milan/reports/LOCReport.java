/*
 * Lists letters of collaboration filtered by patient, therapist, status, internal or external
 * source, date range, and two rows of service checkboxes. readScreen turns the form into a
 * LetterOfCollab query, packing each checkbox row into an integer stored as a decimal string.
 * runQuery loads a query's parameters onto the form and then searches. open and view act on a
 * single selected row, opening the patient's chart or the letter in LOCDialog.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.LOCDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * LOCReport defines a report of current LOC letters (of collaboration) for the user
 */

public class LOCReport extends LOTLOCReport
{
	private JComboBox _status;																//	Status combo box
	private JComboBox _source;																//	Source combo box	
	/**
	 * Backed by _therapists, whose first entry is the bogus therapist.
	 */
	private LinkBox _therapist;																//	Therapists
	private List<Therapist> _therapists;													//	Therapist list	

	//	Available services (order defines the bit positions of the binary value)

	private String[] SERVICES = {"IndividualPsych","GroupPsych","FamilyPsych","IndividualRehab","GroupRehab","CaseManagement",};
	/**
	 * Both checkbox arrays are sized from SERVICES. Adding a service adds a checkbox to each row
	 * and one position to each packed code.
	 */
	private JCheckBox[] _home = new JCheckBox[SERVICES.length];								//	Services at this agency
	private JCheckBox[] _away = new JCheckBox[SERVICES.length];								//	Services at other agency

	/**
	 * Create LOC query that return LOC (letters of collaboration) for the user
	 * @param rp reports panel
	 * @param session contains user and dynamic data
	 * @param milanIO IO layer
	 */

	public LOCReport(ReportsPanel rp, Session session, MilanIO milanIO)
	{
		// getQueryType is static so it can run before the superclass constructor, and it may pass
		// null if the type cannot be built.
		super(rp,session,milanIO,getQueryType(session),2);
		_therapists = new ArrayList<>();														
		// The bogus therapist is inserted first, so index 0, which clear and defaults select, is
		// that entry rather than a real therapist.
		_therapists.add(Therapist.getBogus());												//  Bogus therapist
		_therapists.addAll(_session.getTherapists());										//	Active therapists

		// Index 0, *ANY*, is the source that readScreen maps to 0.
		String[] choices = {"*ANY*","Internal","External",};
		_source = new JComboBox(choices);													//	Internal / external source
		_status = new JComboBox(LetterOfCollab.LOCStatus.values());							//	LOC statuses
		_therapist = new LinkBox(_therapists,true);											//	Active therapists

		JPanel p1 = new JPanel();															//	Services at this agency
		JPanel p2 = new JPanel();															//	Services at other agency
		p1.setLayout(new GridBagLayout());
		p2.setLayout(new GridBagLayout());

		int noServices = SERVICES.length;													//	Add available services
		for(int i = 0;i < noServices;i++)
		{
			_home[i] = new JCheckBox(SERVICES[i]);
			_away[i] = new JCheckBox(SERVICES[i]);
			
			// Each checkbox gets its own column in a single row of its panel.
			p1.add(_home[i], new GBC(i, 0,1, 1,0.0,0.0, GBC.WEST,GBC.NONE));
			p2.add(_away[i], new GBC(i, 0,1, 1,0.0,0.0, GBC.WEST,GBC.NONE));
		}

		//	Layout query

		add(new JLabel("Source"), new GBC(0, 1,1, 1,0.0,0.0, GBC.WEST,GBC.BOTH));
		add(_source, new GBC(1, 1,1, 1,0.5,0.0, GBC.WEST,GBC.BOTH));
		add(new JLabel("Therapist"), new GBC(2, 1,1, 1,0.0,0.0, GBC.WEST,GBC.BOTH));
		add(_therapist, new GBC(3, 1,1, 1,0.5,0.0, GBC.WEST,GBC.BOTH));
		add(new JLabel("Status"), new GBC(4, 1,1, 1,0.0,0.0, GBC.WEST,GBC.BOTH));
		add(_status, new GBC(5, 1,1, 1,0.5,0.0, GBC.WEST,GBC.BOTH));
		add(new JLabel("Services (This Agency)"), new GBC(0, 2,1, 1,0.0,0.0, GBC.WEST,GBC.BOTH));
		add(p1, new GBC(1, 2,5, 1,0.5,0.0, GBC.WEST,GBC.BOTH));
		add(new JLabel("Services (Other Agency)"), new GBC(0, 3,1, 1,0.0,0.0, GBC.WEST,GBC.BOTH));
		add(p2, new GBC(1, 3,5, 1,0.5,0.0, GBC.WEST,GBC.BOTH));
		// defaults runs last because it selects entries in the combo boxes created above.
		defaults();
	}

	private static Query.QueryType getQueryType(Session s)
	{
		Query.QueryType qt = null;
		try
		{
			qt = new Query.QueryType(new ReportStruct(),"LetterOfCollab");
		}
		catch(Exception e)  {}
		return qt;
	}

	/**
	 * Run the given query, loading its parameters into the screen
	 */

	public boolean runQuery(Query q)
	{
		clear();
		for(int i = 0; i < _patient.getItemCount();i++)
		{
			// Int slot 1 selects the patient and slot 2 the therapist. Where no item id matches,
			// the selection clear made stays.
			if (q.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId())
				_patient.setSelectedIndex(i);
		}
		
		for(int i = 0; i < _therapist.getItemCount();i++)
		{
			if (q.getIntParam2() == ((Therapist)_therapist.getItemAt(i)).getId())
				_therapist.setSelectedIndex(i);
		}

		for(int i = 0; i < _status.getItemCount();i++)
		{
			// The status is matched by its id against int slot 3.
			if (q.getIntParam3() == ((LetterOfCollab.LOCStatus)_status.getItemAt(i)).getId())
				_status.setSelectedIndex(i);
		}

		for(int i = 0; i < _source.getItemCount();i++)
		{
			// Selects the source whose index equals int slot 4; with no match, the *ANY* that clear
			// selected stays.
			if (q.getIntParam4() == i)
				_source.setSelectedIndex(i);
		}

		// Both codes default to 0, which clears every checkbox. If only the second parse fails,
		// sCode1 keeps its parsed value.
		int sCode1 = 0;
		int sCode2 = 0;

		try
		{
			sCode1 = new Integer(q.getStrParam1());
			sCode2 = new Integer(q.getStrParam2());
		}
		catch(Exception e) {}

		// Applies each code to its checkbox row across SERVICES.length positions.
		new VBitSet(sCode1,SERVICES.length).set(_home);
		new VBitSet(sCode2,SERVICES.length).set(_away);

		// This report uses date slots 1 and 2 for the start and end dates.
		if (q.getDateParam1() != null) _startDate.setDateTime(q.getDateParam1());
		if (q.getDateParam2() != null) _endDate.setDateTime(q.getDateParam2());
		_query = q;
		return search();
	}

	/**
	 * Create query from edit form fields
	 */

	public Query readScreen() throws Exception
	{
		int pID    = _patient.getSelectedItemId();
		int tID    = ((Therapist)_therapist.getSelectedItem()).getId();
		int sID    = ((LetterOfCollab.LOCStatus)_status.getSelectedItem()).getId();
		String src = (String)_source.getSelectedItem();
		int iSrc   = 0;

		// Source maps to an int: *ANY* gives 0, Internal gives 1 and External gives 2, stored in
		// int slot 4.
		if (src.equals("Internal")) iSrc = 1;
		else
		if (src.equals("External")) iSrc = 2;
		// Each checkbox row is packed into an int and stored as a decimal string, for example "0"
		// when nothing is checked. The home code goes in string slot 1 and the away code in string
		// slot 2.
		String aCode = new VBitSet(_home).intValue() + "";
		String oCode = new VBitSet(_away).intValue() + "";
		return new Query(new Query.QueryType(new ReportStruct(),"LetterOfCollab"),pID,tID,sID,iSrc,
		0,0,0,0,_startDate.getDateTime(),_endDate.getDateTime(),null,null,aCode,oCode,"","","",_session.getTimeZones());
	}

	//	Open the selected patients chart

	public void open()
	{
		// Requires exactly one selected row; column 0 holds the patient id.
		int[] rows = _table.getSelectedRows();
		if (rows.length == 1)
		{
			int patientID = (Integer)_tableModel.getValueAt(rows[0],0);
			try
			{
				// When this panel is hosted somewhere other than the reports panel, the same query
				// is rerun in the reports panel and the host's dispose callback is called before
				// the chart opens.
				if (!(this.getParent().equals(_reditor)))
				{
					_reditor.runReport(ReportStruct.ReportType.LOC,_query);
					_dispose.perform();
				}
				_reditor.openChart(_session.getPatient(patientID));
			}
			catch(Exception e) {MsgDlg.showException(this,e);}
		}
		else MsgDlg.showError(this,"Single selection required.");
	}

	//	View the selected LOC

	public void view()
	{
		int[] rows = _table.getSelectedRows();
		if (rows.length == 1)
		{
			// Column 1 holds the LOC id and column 0 the patient id. The letter is looked up in
			// that patient's chart, which is loaded through the session.
			int locID = (Integer)_tableModel.getValueAt(rows[0],1);							//	Get loc
			int pID = (Integer)_tableModel.getValueAt(rows[0],0);							//	Get patient

			try
			{
				Patient patient = _session.getPatient(pID);
				Chart chart = _session.getChart(_milanIO,patient,false);
				LetterOfCollab loc = chart.getLOC(locID);
				LOCDialog.showDialog(this,_milanIO,_session,patient,loc);
			}
			catch(Exception e) {MsgDlg.showException(this,e);}
		}
		else MsgDlg.showError(this,"Single selection required.");
	}												

	/**	Clear query fields */

	protected void clear()
	{
		super.clear();
		// Every combo returns to its first entry and both checkbox rows are cleared with a zero
		// code.
		_source.setSelectedIndex(0);
		_therapist.setSelectedIndex(0);
		_status.setSelectedIndex(0);
		new VBitSet(0,SERVICES.length).set(_home);
		new VBitSet(0,SERVICES.length).set(_away);
	}

	/**
	 * Restore default selections for this query
	 */

	protected void defaults()
	{
		super.defaults();
		_source.setSelectedIndex(0);
		// Unlike clear, defaults starts the status at the third LOCStatus constant instead of the
		// first.
		_status.setSelectedIndex(2);
		_therapist.setSelectedIndex(0);
	}
}
