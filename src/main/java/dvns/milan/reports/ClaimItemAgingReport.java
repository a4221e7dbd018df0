/*
 * A Swing panel for the claim item aging report. Its combos, date type and start date are turned
 * into a ClaimItemAging query by readScreen. search runs that query through MilanIO, fills the
 * table from the first result list and fills the totals labels from the first row of the second.
 * The query from the last successful readScreen stays in _query. detailed and view reuse its
 * parameters to hand a ClaimItemDetail query to the ReportsPanel, and print exports or prints the
 * current table rows with it. The constructor ends with defaults, so the panel opens with cleared
 * filters and the summary preset.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Claim;
import dvns.milan.data.Facility;
import dvns.milan.data.Payor;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ClaimItemAgingReport extends JPanel implements Report
{
	/**
	 * Holds the query built by the last successful readScreen, or Query.getBogus() after clear.
	 * detailed, view and print all read their parameters or output from it.
	 */
	private Query         _query;
	private Session       _session;
	private MilanIO 	  _milanIO;
	
	/**
	 * Each list has one placeholder entry at index 0 and the session's entries after it. view
	 * scans these lists by name or label to turn a table row back into ids.
	 */
	private List<Payor>    _payors;
	private List<Region>   _regions;
	private List<Facility> _facilities;
	
	/**
	 * Its columns come from the first result structure of the ClaimItemAging query type. search
	 * replaces its rows with the first result list.
	 */
	private TableListModel _tableModel;
	
	private JTable        _table;
	private ReportsPanel  _reditor;
	
	/**
	 * Its date becomes the third date parameter of the aging query.
	 */
	private DateTimeEditor _pStart;
	
	private JButton _view;
	private JButton _print;
	private JButton _clear;
	private JButton _defaults;
	private JButton _search;
	private JButton _detailed;
	
    /**
     * setResults2 fills these from the first row of the second result list, and clear blanks them.
     */
    private JLabel _totalItems;
    private JLabel _total30;
    private JLabel _total60;
    private JLabel _total90;
    private JLabel _total120;
    private JLabel _totalPlus;
    private JLabel _totalAged;
	
	private JComboBox _payor;
	private JComboBox _region;
	private JComboBox _facility;
	private JComboBox _summary;
	private JComboBox _dateType;

	/**
	 * The totals labels and filter lists must exist before the combos are built from them, and
	 * every component must exist before the closing defaults call touches them.
	 */
	public ClaimItemAgingReport(ReportsPanel reditor, Session session, MilanIO milanio) {
        _session  = session;
        _milanIO      = milanio;
        _reditor  = reditor;
        
        _totalItems = new JLabel("");
        _total30    = new JLabel("");
        _total60    = new JLabel("");
        _total90    = new JLabel("");
        _total120   = new JLabel("");
        _totalPlus  = new JLabel("");
        _totalAged  = new JLabel("");
        
        _payors    = new ArrayList<Payor>(10);
        _regions   = new ArrayList<Region>(10);
        _facilities = new ArrayList<Facility>(10);

        _payors.add(Payor.getBogus());
        _payors.addAll(session.getPayors());
        
        _regions.add(Region.getBogusA());
        _regions.addAll(_session.getRegions());
        
        _facilities.add(Facility.getBogus());
        _facilities.addAll(_session.getUserFacilities());

        // Only the entries after the catch-all are sorted, so the catch-all stays at index 0 as
        // clear() and the size == 2 checks (one catch-all plus one real entry) assume.
        Collections.sort(_payors.subList(1, _payors.size()), new OrderByToStringIgnoreCase());
        Collections.sort(_regions.subList(1, _regions.size()), new OrderByToStringIgnoreCase());
        // Facilities are sorted by their natural Comparable order, while payors and regions use
        // the case-insensitive toString comparator.
        Collections.sort(_facilities.subList(1, _facilities.size()));

        // Holds every Report.DateType value in declaration order. clear selects the first one.
        _dateType  = new JComboBox(Report.DateType.values());

        _pStart = new DateTimeEditor(null,null,null,true,false,false,
        				_session.isDifferentTimeZone(),"Item Start",
        				_session.getUserCustomTZ(),_session.getFacZones());
	
		
        // Each combo is built from an array copy of its list, so combo index i is list index i.
        // The size == 2 checks in clear rely on this when they select index 1.
        _payor     = new JComboBox(_payors.toArray());
        _region    = new JComboBox(_regions.toArray());
        _facility  = new JComboBox(_facilities.toArray());
        _summary   = new JComboBox(Summary.getItems());
        
        Query.QueryType qt = null;
        
        try {
        	qt = new Query.QueryType(new ReportStruct(), "ClaimItemAging");
        } catch(Exception ex) {}
        
        // The column layout comes from the same query type name that readScreen builds, so result
        // rows match the columns.
        _table = new JTable( _tableModel = new TableListModel(qt.getR1Struct()) );
        
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);

        // A double-click or a button-2 click opens the detail view only when the session has the
        // EDITPATIENT permission. Without it, clicks do nothing.
        _table.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if(_session.hasPerm(Session.Perm.EDITPATIENT) &&
                                (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) )
                        view();
                }
            });

		JScrollPane scroll = new JScrollPane(_table);
		
		_clear  = new JButton(new AbstractAction("Clear") {
		        public void actionPerformed(ActionEvent ae) {
					clear();
		        }
		    });
		    
		_defaults = new JButton(new AbstractAction("Defaults") {
		        public void actionPerformed(ActionEvent ae) {
					defaults();
		        }
		    });
		    
		_search = new JButton(new AbstractAction("Search") {
		        public void actionPerformed(ActionEvent ae) {
					search();
		        }
		    });
		    
		_view = new JButton(new AbstractAction("View") {
		        public void actionPerformed(ActionEvent ae) {
					view();
		        }
		    });
		    
		_print = new JButton(new AbstractAction("Print/Export") {
		        public void actionPerformed(ActionEvent ae) {
					print();
		        }
		    });
		    
		_detailed = new JButton(new AbstractAction("Detailed") {
		        public void actionPerformed(ActionEvent ae) {
					detailed();
		        }
		    });
		    
        // Detailed takes T because D is already the Defaults mnemonic.
        _clear.setMnemonic(KeyEvent.VK_C);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _search.setMnemonic(KeyEvent.VK_S);
        _print.setMnemonic(KeyEvent.VK_P);
        _detailed.setMnemonic(KeyEvent.VK_T);
        _view.setMnemonic(KeyEvent.VK_V);
	        

        // The panel stacks four full-width rows: filters, search buttons, the results table and
        // the view/totals bar. The filters are a six-column grid of label and field pairs in two
        // rows.
        setLayout(new GridBagLayout());
        
        JPanel infoPanel = new JPanel();

        infoPanel.setLayout(new GridBagLayout());

/////////////////////////////////////////////////
		infoPanel.add(new JLabel("Payor"),
				      new GBC(0,0,1,1,0.0,0.0,
				      		  GridBagConstraints.WEST,
				      		  GridBagConstraints.NONE));

		infoPanel.add(_payor,
				      new GBC(1,0,1,1,1.0,0.0,
				      		  GridBagConstraints.WEST,
				      		  GridBagConstraints.BOTH));
				      		  
/////////////////////////////////////////////////
        infoPanel.add(new JLabel("FacRegion"),
	                  new GBC(2,0,1,1,0.0,0.0,
	                  		  GridBagConstraints.WEST,
	                  		  GridBagConstraints.NONE));
	
        infoPanel.add(_region,
	                  new GBC(3,0,1,1,1.0,0.0,
	                  		  GridBagConstraints.WEST,
	                  		  GridBagConstraints.BOTH));

/////////////////////////////////////////////////
		infoPanel.add(new JLabel("Facility"),
				      new GBC(4,0,1,1,0.0,0.0,
				      		  GridBagConstraints.WEST,
				      		  GridBagConstraints.NONE));
		
		infoPanel.add(_facility,
		 		      new GBC(5,0,1,1,1.0,0.0,
		 		      		  GridBagConstraints.WEST,
		 		      		  GridBagConstraints.BOTH));
				      		  
/////////////////////////////////////////////////
		infoPanel.add(new JLabel("Summary"),
				      new GBC(0,1,1,1,0.0,0.0,
				      		  GridBagConstraints.WEST,
				      		  GridBagConstraints.NONE));
			
		infoPanel.add(_summary,
	  			      new GBC(1,1,1,1,1.0,0.0,
	  			      		  GridBagConstraints.WEST,
	  			      		  GridBagConstraints.BOTH));
				      		  
/////////////////////////////////////////////////
		infoPanel.add(new JLabel("DateType"),
				      new GBC(2,1,1,1,0.0,0.0,
				      		  GridBagConstraints.WEST,
				      		  GridBagConstraints.BOTH));
				      		  
		infoPanel.add(_dateType,
				      new GBC(3,1,1,1,1.0,0.0,
				      		  GridBagConstraints.WEST,
				      		  GridBagConstraints.BOTH));
				      		  
	
/////////////////////////////////////////////////
        infoPanel.add(new JLabel("Start"),
                      new GBC(4,1,1,1,0.0,0.0,
                      		  GridBagConstraints.WEST,
                      		  GridBagConstraints.BOTH));

        infoPanel.add(_pStart,
	           new GBC(5,1,1,1,1.0,0.0,
                  		  GridBagConstraints.WEST,
                  		  GridBagConstraints.BOTH));
                  		  
/////////////////////////////////////////////////
		JPanel searchPanel = new JPanel(new GridBagLayout());
		
		searchPanel.add( _search,
					     new GBC(0,0,1,1,0.0,0.0,
					             GridBagConstraints.WEST,
					             GridBagConstraints.NONE) );

		searchPanel.add( _defaults,
					     new GBC(1,0,1,1,0.0,0.0,
					             GridBagConstraints.WEST,
					             GridBagConstraints.NONE) );

		searchPanel.add( _clear,
					     new GBC(2,0,1,1,0.0,0.0,
					             GridBagConstraints.WEST,
					             GridBagConstraints.NONE) );

		// This empty label has the only horizontal weight in the row, so it absorbs the spare
		// width and pushes Print and Detailed to the right edge.
		searchPanel.add( new JLabel(""),
					     new GBC(3,0,1,1,1.0,0.0,
					             GridBagConstraints.EAST,
					             GridBagConstraints.NONE) );

		searchPanel.add( _print,
					     new GBC(4,0,1,1,0.0,0.0,
					             GridBagConstraints.EAST,
					             GridBagConstraints.NONE) );

		searchPanel.add( _detailed,
					     new GBC(5,0,1,1,0.0,0.0,
					             GridBagConstraints.EAST,
					             GridBagConstraints.NONE) );
		
/////////////////////////////////////////////////

		JPanel bottomPanel = new JPanel(new GridBagLayout());
		
		bottomPanel.add(_view,
					    new GBC(0,0,1,1,0.0,0.0,
					            GridBagConstraints.WEST,
					            GridBagConstraints.NONE));
					            
		bottomPanel.add(new JLabel(""),
					    new GBC(1,0,1,1,1.0,0.0,
					            GridBagConstraints.EAST,
					            GridBagConstraints.NONE));
					            
					            
		// The JPanel default FlowLayout shows the totals in a single row, in the order they are
		// added.
		JPanel resultL2 = new JPanel();
		
        resultL2.add(_totalItems);
        resultL2.add(_total30);
        resultL2.add(_total60);
        resultL2.add(_total90);
        resultL2.add(_total120);
        resultL2.add(_totalPlus);
        resultL2.add(_totalAged);
        
		bottomPanel.add(resultL2,
					    new GBC(2,0,1,1,0.0,0.0,
					            GridBagConstraints.EAST,
					            GridBagConstraints.NONE));
		
/////////////////////////////////////////////////
		
        add(infoPanel,
            new GBC(0,0,6,1,1.0,0.0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0)));

        add(searchPanel,
				 new GBC(0,1,6,1,1.0,0.0,
				    		GridBagConstraints.WEST,
				    		GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0)));
            
        // Only the table row has vertical weight, so it takes all extra height when the panel
        // grows.
        add(scroll,
 		    new GBC(0,2,6,1,1.0,.5,
 		    		GridBagConstraints.WEST,
 		    		GridBagConstraints.BOTH,new Insets(0,0,0,0)));
 		    		
        add(bottomPanel,
	    	new GBC(0,3,6,1,1.0,0.0,
	    			GridBagConstraints.WEST,
	    			GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0)));
 
        // The panel starts in the defaults state, with empty results and the view, print and
        // detailed buttons disabled.
        defaults();
	}

	// Report interface
  	public JComponent getComponent() {
      	return this;   	
   	}
   	
  	/**
  	 * Always returns false and does not use the given query. Searches run through search instead.
  	 */
  	public boolean runQuery(Query query) {
      	return false;
   	}

  	public void setCallBack(CallBack callback) {
  	
    }
	
	/**
	 * Builds the aging query in this parameter order: int params 1-3 are zero, 4 is facility id, 5
	 * is payor id, 6 is the AGING status id, 7 is the summary index and 8 is the date type id.
	 * Date param 3 is the start date, and str param 4 is the region id as text, so region id 7
	 * becomes "7". Exceptions propagate to search, which shows their message.
	 */
	private Query readScreen() throws Exception {
        Query query = null;
        
        Payor      payor   = (Payor)_payor.getSelectedItem();
        Region     region  = (Region)_region.getSelectedItem();
        Facility   fac     = (Facility) _facility.getSelectedItem();
        Summary    sum     = (Summary)_summary.getSelectedItem();
        Report.DateType dt = (Report.DateType) _dateType.getSelectedItem();
        
        int aPayor    	= payor.getId();
        int aRegion   	= region.getId();
        int aFacility 	= fac.getId();
        int aSummary  	= sum.getId();
        int adt       	= dt.getId();
        
        query = new Query(new Query.QueryType(new ReportStruct(), "ClaimItemAging"),
        			 	  0,
                          0,
                          0,
                      	  aFacility,
                          aPayor,
                          Claim.ClaimStatus.AGING.getId(),
                      	  aSummary,
                          adt,
                          null,
                          null,
                          _pStart.getDateTime(),
                          null,
                          "", "", "",
                          aRegion+"", "",
                          _session.getTimeZones());

		return query;
	}

   	/**
   	 * Resets the filters, totals and table, and replaces _query with the bogus query. The buttons
   	 * are disabled because there are no rows to act on.
   	 */
   	private void clear() {
		_pStart.setDateTime(null);
		_dateType.setSelectedIndex(0);

		_query = Query.getBogus();
		       
		_payor.setSelectedIndex(0);
		_region.setSelectedIndex(0);
		_facility.setSelectedIndex(0);
       
		_totalItems.setText("");
		_total30.setText("");
		_total60.setText("");
		_total90.setText("");
		_total120.setText("");
		_totalPlus.setText("");
		_totalAged.setText("");
       
		_tableModel.setValues(new ArrayList());
       
		// When the session has exactly one real region, it is preselected instead of the
		// placeholder at index 0. Facilities get the same treatment below.
		if(_regions.size() == 2)
            _region.setSelectedIndex(1);

        if(_facilities.size() == 2)
            _facility.setSelectedIndex(1);

		_view.setEnabled(false);           
		_print.setEnabled(false);
	    _detailed.setEnabled(false);           
   	}
	   
   	/**
   	 * clear runs first, and then summary index 3 is chosen, which in Summary's list is "Payor".
   	 */
   	private void defaults() {
       	clear();
       	_summary.setSelectedIndex(3);
	}
	 
	/**
	 * The cursor is reset whether runQuery returns normally or throws; on a throw the catch below
	 * reports the error. On failure both result lists stay empty, so the
	 * labels and table are cleared.
	 */
	public void search() {
        // Both lists start empty, so a failed query still leaves valid, empty lists for the totals
        // and table updates below.
        List result1 = new ArrayList();
        List result2 = new ArrayList();

		try {
            try {
                // If reading the screen fails, the method returns here. The table, totals and
                // previous _query stay as they were, because the assignment never happens.
                _query = readScreen();
           	} 
           	catch(Exception ex) {
               	MsgDlg.showError(this, ex.getMessage());
               	return;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The query's results are read back from it after the run through getResult1 and
			// getResult2.
			_milanIO.runQuery( _query, false );
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            
			result1 = _query.getResult1();
			result2 = _query.getResult2();
		}
		catch(Exception ex) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			MsgDlg.showException(this, ex);
		}
		
       	setResults2(result2);
		_tableModel.setValues(result1);

		// The action buttons are disabled first and re-enabled only when the table received at
		// least one row.
		_view.setEnabled(false);
		_print.setEnabled(false);
	    _detailed.setEnabled(false); 
		
		if(result1.size() > 0) {
			_view.setEnabled(true);
			_print.setEnabled(true);
		    _detailed.setEnabled(true); 
	    }
   	}
   	
  	/**
  	 * Only the first row of result2 is read, and its seven columns map in order to the labels
  	 * listed below. For example, a row of 12, 3, 4, 2, 1, 2, 24 shows "Items: 12", "30Days: 3" and
  	 * so on through "Total: 24".
  	 */
  	private void setResults2(List<List<Object>> result2) {
  		//List [0] totalItems
  		//List	[1] total30  
  		//List	[2] total60  
  		//List	[3] total90  
  		//List	[4] total120  
  		//List	[5] totalPlus  
  		//List	[6] totalAged

   		_totalItems.setText("");
   		_total30.setText("");
	    _total60.setText("");
	    _total90.setText("");
	    _total120.setText("");
	    _totalPlus.setText("");
    	_totalAged.setText("");

		// An empty result2 leaves all totals blank after the reset above.
		if(result2.size() > 0) {
			_totalItems.setText("Items: "+result2.get(0).get(0));
	    	_total30.setText("30Days: "+result2.get(0).get(1));
	    	_total60.setText("60Days: "+result2.get(0).get(2));
	    	_total90.setText("90Days: "+result2.get(0).get(3));
	    	_total120.setText("120Days: "+result2.get(0).get(4));
	    	_totalPlus.setText("120+Days: "+result2.get(0).get(5));
	    	_totalAged.setText("Total: "+result2.get(0).get(6));
	    }
   	}
   	
  	/**
  	 * Reruns the last search parameters unchanged under the ClaimItemDetail query type. Errors are
  	 * printed to the stack trace and shown to the user.
  	 */
  	private void detailed() {
		try {
			Query query = null;

			// All 17 int, date and string parameters of _query are copied into the same positions.
			// The detail run keeps the summary, date type, start date and region of the last
			// search.
			Query.QueryType qt = new Query.QueryType(new ReportStruct(), "ClaimItemDetail");
		    
		   	query = new Query(qt,
		                      _query.getIntParam1(),
		                      _query.getIntParam2(),
		                      _query.getIntParam3(),
		                      _query.getIntParam4(),
		                      _query.getIntParam5(),
		                      _query.getIntParam6(),
		                      _query.getIntParam7(),
		                      _query.getIntParam8(),
		                      _query.getDateParam1(),
		                      _query.getDateParam2(),
		                      _query.getDateParam3(),
		                      _query.getDateParam4(),
		                      _query.getStrParam1(),
		                      _query.getStrParam2(),
		                      _query.getStrParam3(),
		                      _query.getStrParam4(),
		                      _query.getStrParam5(),
		                      _session.getTimeZones());


			// The ReportsPanel runs the new query as a CIDETAILED report. This panel keeps no
			// reference to it.
			_reditor.runReport(ReportStruct.ReportType.CIDETAILED, query);
		} catch(Exception ex) {
			ex.printStackTrace();
			MsgDlg.showException(this, ex);
		}
    }
    
  	private void view() {
		// view needs exactly one selected row. Zero rows or several rows show an error and run
		// nothing.
		int    rows[] = _table.getSelectedRows();
		int payorId   = 0;
		int regionId  = 0;
		int facId     = 0;
    
		if(rows.length != 1) {
			MsgDlg.showError(this, "Single selection required.","Error");
  		} else {
  			
  			//Row construction
  			// 0|Payor|fa|String
  			// 1|Region|fa|String
  			// 2|Facility|Label|String
  			
			for(Payor eachPayor : _payors)
				if (eachPayor.getName().equals((String) _tableModel.getValueAt(rows[0], 0)))
					payorId = eachPayor.getId();
			
			
			for(Region eachRegion  : _regions)
				if(eachRegion.getName().equals((String) _tableModel.getValueAt(rows[0], 1)))
					regionId = eachRegion.getId();					
				
			for(Facility eachfact : _facilities)
				if(eachfact.getLabel().equals((String) _tableModel.getValueAt(rows[0], 2))) 
					facId = eachfact.getId();

			try {
		        Query detailed = null;

		        Query.QueryType qt = new Query.QueryType(new ReportStruct(), "ClaimItemDetail");
		        
		        // Unlike detailed, this pins facility, payor and region to the selected row's ids
		        // and sets int params 7 and 8 to 0. It keeps int params 1-3, every date parameter
		        // and str params 1-3 from the last search.
		        detailed = new Query(qt,
		                             _query.getIntParam1(),
		                             _query.getIntParam2(),
		                             _query.getIntParam3(),
		                             facId,
		                             payorId,
		                             Claim.ClaimStatus.AGING.getId(),
		                             0,
		                             0,
		                             _query.getDateParam1(),
		                             _query.getDateParam2(),
		                             _query.getDateParam3(),
		                             _query.getDateParam4(),
		                             _query.getStrParam1(),
		                             _query.getStrParam2(),
		                             _query.getStrParam3(),
		                             regionId+"",
		                             "",
		                             _session.getTimeZones());


				_reditor.runReport(ReportStruct.ReportType.CIDETAILED, detailed);
			} catch(Exception ex) {
				ex.printStackTrace();
				MsgDlg.showException(this, ex);
			}  			
  	    }
   	}

	private void print() {
	   	// The buttons map to dialog results by position: Export is index 0, which equals
	   	// YES_OPTION, and Report is index 1, which equals NO_OPTION. Cancel or closing the dialog
	   	// gives neither value, so nothing happens.
	   	int choice = JOptionPane.showOptionDialog(this, "Export saves the report to a CSV file, "+
		                                       		   "Report prints the report.",
		                                              "Print/Export Options",
		                                              JOptionPane.YES_NO_OPTION,
		                                              JOptionPane.QUESTION_MESSAGE,
		                                              null,
		                                              new String[] { "Export", "Report", "Cancel" },
		                                              "Report");

		if (choice == JOptionPane.YES_OPTION) { // Export
            // Only the Report branch is wrapped in a try here, so an exception from saveMe
            // propagates to the caller.
            _query.saveMe(_tableModel.getValues());
		} else
		if (choice == JOptionPane.NO_OPTION) { // Report
		    try {
		        _query.print(_tableModel.getValues());
            } catch(Exception ex) {
               	MsgDlg.showException(this, ex);
            }
		}
   	}

   	/**
   	 * Represents one of six grouping choices. Its id is its index in desc, and readScreen sends
   	 * that id as int param 7.
   	 */
   	public static class Summary {
   	
	   	private static final String[] desc = {	"Facility",
	   											"Facility, Payor",
	   											"Facility, Region",
	   											"Payor",
	   											"Payor, Region",
	   											"Region" 
	   										 };
	   	                        
       	private int _type;

    	/**
    	 * Accepts only indices 0 through 5 and throws for anything else.
    	 */
    	public Summary(int type) throws Exception {
     	   	if (type < 0 || type >= desc.length)
        	  	throw new Exception("Unknown Summary");

        	_type = type;
    	}

     	/**
     	 * Finds the description by exact, case-sensitive match. Any text not found in desc throws.
     	 */
     	public Summary(String str) throws Exception {
        	_type = -1;

        	for(int i = 0; i < desc.length; i++) 
            	if (str.equals(desc[i])) 
            		_type = i;
            		
        	if (_type < 0) 
            	throw new Exception("Unknown Summary");
    	 }

    	public int getId() { 
    		return _type;
    	}

    	/**
    	 * This string is what the summary combo displays for each item.
    	 */
    	public String toString() { 
    		return desc[_type]; 
    	}
    
    	/**
    	 * Every index used here is in range, so the constructor never throws inside this loop. The
    	 * array comes back fully populated in desc order.
    	 */
    	public static Summary[] getItems() {
        	Summary[] items = new Summary[desc.length];

        	try {
            	for(int i = 0; i < desc.length; i++) 
            	    items[i] = new Summary(i);
        	} catch(Exception ex) {}

        	return items;
    	}
    }
}
