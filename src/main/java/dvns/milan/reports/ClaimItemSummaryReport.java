/*
 * Provides a Swing report screen that totals claim items. It extends ClaimItemReport with a
 * grouping choice, one include checkbox per item type, and a payor filter. runQuery copies a
 * stored Query into the controls and calls search, and readScreen packs the controls back into a
 * "ClaimItemSummary" query. setResults2 shows totals from the first result row. The Detailed and
 * Notes buttons build follow-up queries from the last query run and pass them to the reports
 * editor.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.MutableDateTime;

public class ClaimItemSummaryReport extends ClaimItemReport
	{
	/**
	 * Totals shown in the footer; setResults2 fills them from columns 0 to 4 of the first result
	 * row, and clear blanks them.
	 */
	private JLabel		_totalItems, _totalUnits, _totalPaid, _totalAdjust, _totalUnpaid;
	private JButton		_detailed, _notes;
	private JComboBox	_payor, _summary;
	/**
	 * One checkbox per type label, in label order; VBitSet packs their states into, and restores
	 * them from, the integer mask in the query's first string parameter.
	 */
	private JCheckBox[]	_include = new JCheckBox[ClaimItem.TYPE_LABELS.length];
	
	public ClaimItemSummaryReport(ReportsPanel r, Session session, MilanIO milanIO)
		{
		// getQueryType returns null instead of throwing if building the type fails.
		super(r, session, milanIO, getQueryType(session), 1);
		_summary = new JComboBox(Summary.getItems());
		
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		int count = ClaimItem.TYPE_LABELS.length;
		for (int i = 0; i < count; i++)
			{
			_include[i] = new JCheckBox(ClaimItem.TYPE_LABELS[i]);
			p.add(_include[i], new GBC(i, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			}
		
		// The bogus payor is added first and only the sublist after it is sorted, so it stays at
		// index 0, which clear selects.
		List payors = new ArrayList();
		payors.add(Payor.getBogus());
		payors.addAll(session.getPayors());
		Collections.sort(payors.subList(1, payors.size()), new OrderByToStringIgnoreCase());
		_payor = new JComboBox(payors.toArray());
		
		int row = 3;
		this.add(new JLabel("Summary"), new GBC(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		this.add(_summary, new GBC(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		this.add(new JLabel("Include"), new GBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		this.add(p, new GBC(3, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		this.add(new JLabel("Payor"), new GBC(4, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		this.add(_payor, new GBC(5, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		
		// Runs last because clear touches _payor, _summary and _include, built above, plus the
		// footer labels and buttons that addFooter and addButtons must already have created.
		defaults();
		}
	
	/**
	 * Any exception while building the type is swallowed and yields null, so the constructor never
	 * throws for it.
	 */
	private static Query.QueryType getQueryType(Session sess)
		{
		try
			{
			return (new Query.QueryType(new ReportStruct(), "ClaimItemSummary"));
			}
		catch (Exception e)
			{
			return (null);
			}
		}
	
	/**
	 * Adds Detailed and Notes in columns 5 and 6 of the button panel; clear and runQuery keep them
	 * disabled until setResults2 sees at least one row.
	 */
	@Override
	protected void addButtons(JPanel p)
		{
		_detailed = new JButton(new AbstractAction("Detailed")
		{
		@Override
		public void actionPerformed(ActionEvent e)
			{
			detailed();
			}
		});
		
		_notes = new JButton(new AbstractAction("Notes")
		{
		@Override
		public void actionPerformed(ActionEvent e)
			{
			notes();
			}
		});
		
		_detailed.setMnemonic(KeyEvent.VK_T);
		_notes.setMnemonic(KeyEvent.VK_N);
		
		p.add(_detailed, new GBC(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		p.add(_notes, new GBC(6, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
	
	@Override
	protected void addFooter(JPanel footer)
		{
		_totalItems = new JLabel("");
		_totalUnits = new JLabel("");
		_totalPaid = new JLabel("");
		_totalAdjust = new JLabel("");
		_totalUnpaid = new JLabel("");
		
		JPanel p = new JPanel();
		p.add(_totalRows);
		p.add(_totalItems);
		p.add(_totalUnits);
		p.add(_totalPaid);
		p.add(_totalAdjust);
		p.add(_totalUnpaid);
		
		// Totals span four columns in row 1 of the footer, right-aligned, with the superclass's
		// row count first.
		footer.add(p, new GBC(0, 1, 4, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
		}
		
	@Override
	public boolean runQuery(Query q)
		{
		// Clearing first means any parameter with no matching entry leaves that control at its
		// cleared default.
		clear();
		
		// Each loop selects the entry whose id equals one parameter: 1 patient, 2 therapist, 3
		// activity code, 4 facility, 5 payor, 6 status, 7 summary, 8 date type. If several entries
		// match, the last one wins.
		for (int i = 0; i < _patient.getItemCount(); i++)
			{
			if (q.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId())
				{
				_patient.setSelectedIndex(i);
				}
			}
		
		for (int i = 0; i < _therapist.getItemCount(); i++)
			{
			if (q.getIntParam2() == ((Therapist)_therapist.getItemAt(i)).getId())
				{
				_therapist.setSelectedIndex(i);
				}
			}
		
		for (int i = 0; i < _activity.getItemCount(); i++)
			{
			if (q.getIntParam3() == ((Code)_activity.getItemAt(i)).getId())
				{
				_activity.setSelectedIndex(i);
				}
			}
		
		for (int i = 0; i < _facility.getItemCount(); i++)
			{
			if (q.getIntParam4() == ((Facility)_facility.getItemAt(i)).getId())
				{
				_facility.setSelectedIndex(i);
				}
			}
		
		for (int i = 0; i < _payor.getItemCount(); i++)
			{
			if (q.getIntParam5() == ((Id)_payor.getItemAt(i)).getId())
				{
				_payor.setSelectedIndex(i);
				}
			}
		
		// The status list can hold entries that are not ClaimStatus, such as the String readScreen
		// maps to status 0, so the instanceof test avoids a cast failure.
		for (int i = 0; i < _status.getItemCount(); i++)
			{
			if ((_status.getItemAt(i) instanceof Claim.ClaimStatus)
			&& (q.getIntParam6() == ((Claim.ClaimStatus)_status.getItemAt(i)).getId()))
				{
				_status.setSelectedIndex(i);
				}
			}
		
		for (int i = 0; i < _summary.getItemCount(); i++)
			{
			if (q.getIntParam7() == ((Summary)_summary.getItemAt(i)).getId())
				{
				_summary.setSelectedIndex(i);
				}
			}
		
		for (int i = 0; i < _dateType.getItemCount(); i++)
			{
			if (q.getIntParam8() == ((Report.DateType)_dateType.getItemAt(i)).getId())
				{
				_dateType.setSelectedIndex(i);
				}
			}
		
		// the included item types are stored as a bit mask in the first string parameter
		int bitVal = 0;
		// A missing or non-numeric string leaves the mask at 0, which unchecks every include box.
		try { bitVal = new Integer(q.getStrParam1()).intValue(); } catch (Exception e) {}
		VBitSet bs = new VBitSet(bitVal, ClaimItem.TYPE_LABELS.length);
		bs.set(_include);
		
		// Date parameters 3 and 4 fill the period range; a null leaves that control as clear set
		// it.
		if (q.getDateParam3() != null)
			_pStart.setDateTime(q.getDateParam3());
		if (q.getDateParam4() != null)
			_pStop.setDateTime(q.getDateParam4());
		
		// Stored so that readScreen, detailed and notes can reuse parameters the screen does not
		// edit.
		_query = q;
		
		// The buttons stay off until results arrive; setResults2 re-enables Detailed and Notes
		// only when rows come back.
		_print.setEnabled(false);
		_detailed.setEnabled(false);
		_notes.setEnabled(false);
			
		return (search());
		}
	
	@Override
	protected Query readScreen() throws Exception
		{
		// A String selection in the status list means status 0.
		int status = 0;
		if (!(_status.getSelectedItem() instanceof String))
			{
			status = ((Claim.ClaimStatus)_status.getSelectedItem()).getId();
			}
		
		int activity = ((Code)_activity.getSelectedItem()).getId();
		int patientId = _patient.getSelectedItemId();
		int facilityId = _facility.getSelectedItemId();
		int thId = _therapist.getSelectedItemId();
		int payor = ((Id)_payor.getSelectedItem()).getId();
		int dateType = ((Report.DateType)_dateType.getSelectedItem()).getId();
		int summary = ((Summary)_summary.getSelectedItem()).getId();
		
		VBitSet bs = new VBitSet(_include);
		// The mask travels as a decimal string, so a mask of 5 is stored as "5" and parsed back by
		// runQuery.
		String include = bs.intValue() + "";
		
		Query.QueryType qt = new Query.QueryType(new ReportStruct(), "ClaimItemSummary");
		// Parameter positions mirror runQuery. Date parameters 1 and 2 and string parameters 2 to
		// 5 are copied from _query rather than read from the screen, so _query must already be
		// set.
		Query q = new Query(qt, patientId, thId, activity, facilityId, payor, status, summary,						
						dateType, _query.getDateParam1(), _query.getDateParam2(), _pStart.getDateTime(),
						_pStop.getDateTime(), include, _query.getStrParam2(), _query.getStrParam3(), _query.getStrParam4(),
						_query.getStrParam5(), _session.getTimeZones());
		return (q);
		}

	@Override public void clear()
		{
		super.clear();
		_payor.setSelectedIndex(0);
		// Index 0 is the bogus payor. Index 3 is "Facility, Payor", because getItems puts id i at
		// index i.
		_summary.setSelectedIndex(3);
		// A zero mask unchecks every include box.
		VBitSet bs = new VBitSet(0, ClaimItem.TYPE_LABELS.length);
		bs.set(_include);
		_totalRows.setText("");
		_totalPaid.setText("");
		_totalAdjust.setText("");
		_totalUnits.setText("");
		_totalUnpaid.setText("");
		_totalItems.setText("");
		_detailed.setEnabled(false);
		_notes.setEnabled(false);
		}
	
	@Override public void defaults()
		{
		clear();
		// Sets the period start to one month before now; the stop date stays as clear left it.
		MutableDateTime d = new MutableDateTime();
		d.addMonths(-1);
		_pStart.setDate(d.toDateTime());
		}
	
	/**
	 * Only the first row is read, with columns 0 to 4 as items, units, paid, adjust and unpaid.
	 * Empty data leaves the labels blank and both buttons disabled.
	 */
	@Override protected void setResults2(List<List<Object>> data)
		{
		_detailed.setEnabled(false);
		_notes.setEnabled(false);
		
		_totalPaid.setText("");
		_totalAdjust.setText("");
		_totalUnits.setText("");
		_totalUnpaid.setText("");
		_totalItems.setText("");
		
		if (data.size() > 0)
			{
			_totalItems.setText("Items: " + data.get(0).get(0));
			_totalUnits.setText("Units: " + data.get(0).get(1));
			_totalPaid.setText("Paid: " + data.get(0).get(2));
			_totalAdjust.setText("Adjust: " + data.get(0).get(3));
			_totalUnpaid.setText("Unpaid: " + data.get(0).get(4));
			_detailed.setEnabled(true);
			_notes.setEnabled(true);
			}
		}

	/**
	 * Builds a "ClaimItemDetail" query from _query with every parameter kept except the summary
	 * grouping, param 7, which is set to 0. It then runs the CIDETAILED report; any failure is
	 * printed and shown in a dialog.
	 */
	private void detailed()
		{
		try
			{
			Query.QueryType qt = new Query.QueryType(new ReportStruct(), "ClaimItemDetail");
			Query q = new Query(qt, _query.getIntParam1(), _query.getIntParam2(), _query.getIntParam3(), _query.getIntParam4(),
							_query.getIntParam5(), _query.getIntParam6(), 0, _query.getIntParam8(),
							_query.getDateParam1(), _query.getDateParam2(), _query.getDateParam3(), _query.getDateParam4(),
							_query.getStrParam1(), _query.getStrParam2(), _query.getStrParam3(), _query.getStrParam4(),
							_query.getStrParam5(), _session.getTimeZones());
			_reditor.runReport(ReportStruct.ReportType.CIDETAILED, q);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			MsgDlg.showException(this, e);
			}
		}
	
	/**
	 * Builds a "NoteSummary" query that keeps patient, facility, payor, date type, all four dates
	 * and string parameters 3 and 5. Therapist, activity and status become 0, param 7 becomes 5,
	 * and string parameters 1, 2 and 4 become empty.
	 */
	private void notes()
		{
		try
			{
			Query.QueryType qt = new Query.QueryType(new ReportStruct(), "NoteSummary");
			Query q = new Query(qt, _query.getIntParam1(), 0, 0, _query.getIntParam4(),
							_query.getIntParam5(), 0, 5, _query.getIntParam8(),
							_query.getDateParam1(), _query.getDateParam2(), _query.getDateParam3(), _query.getDateParam4(),
							"", "", _query.getStrParam3(), "", _query.getStrParam5(), _session.getTimeZones());
			_reditor.runReport(ReportStruct.ReportType.NOTESUMMARY, q);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			MsgDlg.showException(this, e);
			}
		}
	
	/**
	 * A grouping choice identified by its index into desc, whose label is what the summary combo
	 * box displays.
	 */
	public static class Summary
		{
		private static final String[] desc = {
				"Facility", 						// 0 
				"Facility, FacRegion", 				// 1
				"Facility, Patient", 				// 2
				"Facility, Payor", 					// 3
				"Facility, Service", 				// 4
				"Facility, Status", 				// 5
				"Facility, Therapist", 				// 6
				"Facility, TherRegion", 			// 7
				
				"FacRegion", 						// 8
				"FacRegion, Patient", 				// 9
				"FacRegion, Payor", 				// 10
				"FacRegion, Service", 				// 11
				"FacRegion, Status", 				// 12
				"FacRegion, Therapist", 			// 13
				"FacRegion, TherRegion", 			// 14
				
				"Patient", 							// 15
				"Patient, Payor", 					// 16
				"Patient, Service", 				// 17
				"Patient, Status", 					// 18
				"Patient, Therapist", 				// 19
				"Patient, TherRegion", 				// 20
				
				"Payor", 							// 21
				"Payor, Service", 					// 22
				"Payor, Status", 					// 23
				"Payor, Therapist", 				// 24
				"Payor, TherRegion", 				// 25
				
				"Service", 							// 26
				"Service, Status", 					// 27
				"Service, Therapist", 				// 28
				"Service, TherRegion", 				// 29
				
				"Status", 							// 30
				"Status, Therapist", 				// 31
				"Status, TherRegion", 				// 32
				
				"Therapist", 						// 33
				"Therapist, TherRegion", 			// 34
				
				"TherRegion" 						// 35
				};
		
		private int _type;
		
		/**
		 * Rejects out-of-range ids; for example, 36 throws because desc has 36 labels, indexed 0
		 * to 35.
		 */
		public Summary(int type) throws Exception
			{
			if ((type < 0) || (type >= desc.length))
				throw (new Exception("Unknown Summary"));
			
			_type = type;
			}
		
		/**
		 * Looks up the label with an exact, case-sensitive match, keeping the last match found. An
		 * unmatched string such as "" throws "Unknown Summary".
		 */
		public Summary(String type) throws Exception
			{
			_type = -1;
			for (int i = 0; i < desc.length; i++)
				{
				if (type.equals(desc[i]))
					{
					_type = i;
					}
				}
			if (_type < 0)
				throw (new Exception("Unknown Summary"));
			}
		
		public int getId()
			{
			return (_type);
			}
		
		@Override public String toString()
			{
			return (desc[_type]);
			}
		
		/**
		 * Creates one Summary per label in index order, so combo index i holds id i. Every index
		 * is within range, so the catch is not reached.
		 */
		public static Summary[] getItems()
			{
			Summary[] a = new Summary[desc.length];
			try
				{
				for (int i = 0; i < desc.length; i++)
					{
					a[i] = new Summary(i);
					}
				}
			catch (Exception e) {}
			return (a);
			}
		}
	}
