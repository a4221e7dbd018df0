/*
 * Builds a Swing report panel that filters payscale rates by payscale, payor and start date and
 * shows the answer in two tables: payscales in the upper one and rates in the lower one. search()
 * turns the screen into a Query through readScreen(), runs it through MilanIO and loads the
 * query's first and second results into the two table models. The panel keeps the last query in
 * _query, and print() reuses it. The Add, Edit, Delete and Cancel buttons stay hidden until
 * setCallBack() installs a dispose callback. From then on, edit, delete and add build PerformItem
 * lists from the lower table or from a dialog, hand them on to be applied, and then call search()
 * again to refresh.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Code;
import dvns.milan.data.CodePayor;
import dvns.milan.data.Payor;
import dvns.milan.data.Payscale2;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.PRActionDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class PayscaleRateReport extends JPanel implements Report
{
    private Session _session;
    /**
     * The query behind the tables on screen: clear() sets a placeholder and each search() replaces
     * it with the one read from the screen, and print() exports or prints through it.
     */
    private Query _query;
    /**
     * Null until setCallBack() runs; the Cancel button calls it, which is why Cancel stays hidden
     * before then.
     */
    private CallBack _dispose;
    private MilanIO _milanIO;
    private ReportsPanel _reditor;

    /**
     * Model 1 holds the first result (counted as payscales in the label) and model 2 the second
     * (rates); edit and delete read columns from model 2 only.
     */
    private TableListModel _tableModel2;
    private TableListModel _tableModel1;
    private JTable _table2;
    private JTable _table1;
    private JButton _print, _clear, _defaults, _search, _cancel, _edit, _add, _delete;
    private JLabel _totalRows;
    private JComboBox _payor, _payscale;
    private DateTimeEditor _start;
    /**
     * Lists behind the two filter combos, each with a placeholder at index 0; edit and delete also
     * search _payscales by id to turn a row back into a Payscale2.
     */
    private List<Payor> _payors;
    private List<Payscale2> _payscales;

    public PayscaleRateReport( ReportsPanel reditor, Session session, MilanIO milanIO )
    {
        super();
        _session = session;
        _milanIO = milanIO;
        _reditor = reditor;

        _totalRows = new JLabel( "Results: 0" );

        _payors = new ArrayList<Payor>();
        _payscales = new ArrayList<Payscale2>();
        // A placeholder entry is added ahead of the real payors and payscales. clear() selects
        // index 0 after sorting, so the placeholder must still sort first for 0 to mean "any";
        // the payors are sorted after theirs.
        _payors.add( Payor.getBogus() );
        _payors.addAll( session.getPayors() );
        _payscales.add( Payscale2.getBogus( " *ANY*" ) );
        _payscales.addAll( session.getPayscale2s() );
        Collections.sort( _payors.subList( 1, _payors.size() ), new OrderByToStringIgnoreCase() );
        Collections.sort( _payscales, new OrderByToStringIgnoreCase() );

        _payscale = new JComboBox( _payscales.toArray() );
        _payor = new JComboBox( _payors.toArray() );

        _start = new DateTimeEditor( false, false, "Start" );

        // The "PayscaleRates" query type supplies the column structures of both tables;
        // readScreen() builds a query of the same type, so its results fit these columns.
        Query.QueryType type = null;
        try
        {
            type = new Query.QueryType( new ReportStruct(), "PayscaleRates" );
        }
        catch (Exception ex)
        {
            MsgDlg.showException( this, ex );
        }
        _table1 = new JTable( _tableModel1 = new TableListModel( type.getR1Struct() ) );
        _tableModel1.setTable( _table1 );
        _tableModel1.addMouseListenerToHeaderInTable( _table1 );
        _table2 = new JTable( _tableModel2 = new TableListModel( type.getR2Struct() ) );
        _tableModel2.setTable( _table2 );
        _tableModel2.addMouseListenerToHeaderInTable( _table2 );

        // Row selection is turned off here because edit() and delete() act only on rows selected
        // in the lower table.
        _table1.setRowSelectionAllowed( false );

        // action buttons
        _clear = new JButton( new AbstractAction( "Clear" )
        {
            public void actionPerformed( ActionEvent e )
            {
                clear();
            }
        } );

        _defaults = new JButton( new AbstractAction( "Defaults" )
        {
            public void actionPerformed( ActionEvent e )
            {
                defaults();
            }
        } );

        _search = new JButton( new AbstractAction( "Search" )
        {
            public void actionPerformed( ActionEvent e )
            {
                search();
            }
        } );

        _print = new JButton( new AbstractAction( "Print/Export" )
        {
            public void actionPerformed( ActionEvent e )
            {
                print();
            }
        } );

        _cancel = new JButton( new AbstractAction( "Cancel" )
        {
            public void actionPerformed( ActionEvent e )
            {
                // Reached only after setCallBack(), because the button is hidden until then and
                // _dispose stays null before it.
                _dispose.perform();
            }
        } );

        _add = new JButton( new AbstractAction( "Add" )
        {
            public void actionPerformed( ActionEvent e )
            {
                add();
            }
        } );

        _delete = new JButton( new AbstractAction( "Delete" )
        {
            public void actionPerformed( ActionEvent e )
            {
                delete();
            }
        } );

        _edit = new JButton( new AbstractAction( "Edit" )
        {
            public void actionPerformed( ActionEvent e )
            {
                edit();
            }
        } );
        // Each mnemonic must be unique on the panel, so Cancel uses N and Delete uses L, since C
        // and D are already taken by Clear and Defaults.
        _clear.setMnemonic( KeyEvent.VK_C );
        _defaults.setMnemonic( KeyEvent.VK_D );
        _search.setMnemonic( KeyEvent.VK_S );
        _print.setMnemonic( KeyEvent.VK_P );
        _cancel.setMnemonic( KeyEvent.VK_N );
        _edit.setMnemonic( KeyEvent.VK_E );
        _add.setMnemonic( KeyEvent.VK_A );
        _delete.setMnemonic( KeyEvent.VK_L );

        // The editing buttons start hidden and are shown only by setCallBack(), so a panel used
        // without an owner offers search and print only.
        _cancel.setVisible( false );
        _edit.setVisible( false );
        _add.setVisible( false );
        _delete.setVisible( false );
        // Two-column grid: the filters span the top, search actions sit left and result actions
        // right, the tables split extra height 0.2 to 0.8, and Edit and Delete sit at the bottom.
        setLayout( new GridBagLayout() );
        Insets insets = new Insets( 0, 3, 0, 3 );

        JPanel queryPanel = new JPanel();
        queryPanel.setLayout( new GridBagLayout() );
        queryPanel.add( new JLabel( "Payscale" ), new GBC( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE ) );
        queryPanel.add( _payscale, new GBC( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH ) );
        queryPanel.add( new JLabel( "Payor" ), new GBC( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE ) );
        queryPanel.add( _payor, new GBC( 3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH ) );
        queryPanel.add( new JLabel( "Start" ), new GBC( 4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE ) );
        queryPanel.add( _start, new GBC( 5, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH ) );

        JPanel actionPanel = new JPanel();
        actionPanel.add( _search );
        actionPanel.add( _defaults );
        actionPanel.add( _clear );

        JPanel resultAction = new JPanel();
        resultAction.add( _totalRows );
        resultAction.add( _print );
        resultAction.add( _add );
        resultAction.add( _cancel );

        JPanel extraActions = new JPanel();
        extraActions.add( _edit );
        extraActions.add( _delete );

        JScrollPane scrollAttending = new JScrollPane( _table1 );
        JScrollPane scrollMain = new JScrollPane( _table2 );
        add( queryPanel, new GBC( 0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0 ) );
        add( actionPanel, new GBC( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0 ) );
        add( resultAction, new GBC( 1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0 ) );
        add( scrollAttending, new GBC( 0, 2, 2, 1, 1, .2, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0 ) );
        add( scrollMain, new GBC( 0, 3, 2, 1, 1, .8, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0 ) );
        add( extraActions, new GBC( 0, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0 ) );
        // Called last so that the panel opens with empty tables and the start date set to the
        // current time.
        defaults();
    }

    public JComponent getComponent()
    {
        return this;
    }

    /**
     * Installing the callback turns this into an editing screen: Cancel calls the callback, and
     * Add, Edit and Delete become visible, though Edit and Delete stay disabled until a search
     * returns rows.
     */
    public void setCallBack( CallBack dispose )
    {
        _dispose = dispose;
        _cancel.setVisible( true );
        _edit.setVisible( true );
        _add.setVisible( true );
        _delete.setVisible( true );
    }

    /**
     * Restores a saved query: int param 4 holds the payscale id and int param 5 the payor id, the
     * same slots readScreen() fills, and date param 1 holds the start.
     */
    public boolean runQuery( Query q )
    {
        // reset the screen, then load the query's params
        clear();

        // The loop does not stop at a match, so if two entries share an id the last one wins; if
        // none matches, index 0 from clear() remains.
        for (int i = 0; i < _payscale.getItemCount(); i++)
        {
            if ( q.getIntParam4() == ( (Payscale2)_payscale.getItemAt( i ) ).getId() )
            {
                _payscale.setSelectedIndex( i );
            }
        }
        for (int i = 0; i < _payor.getItemCount(); i++)
        {
            if ( q.getIntParam5() == ( (Payor)_payor.getItemAt( i ) ).getId() )
            {
                _payor.setSelectedIndex( i );
            }
        }
        // A null date leaves the start empty, as clear() left it, rather than falling back to the
        // defaults() time.
        if ( q.getDateParam1() != null )
        {
            _start.setDateTime( q.getDateParam1() );
        }

        //search
        return search();
    }

    /**
     * Reads the selected combo ids and the start date into a new query; the payscale id goes in
     * the fourth int slot and the payor id in the fifth, matching getIntParam4 and getIntParam5 in
     * runQuery(). The start may be null after clear().
     */
    private Query readScreen() throws Exception
    {
        int payor = ( (Payor)_payor.getSelectedItem() ).getId();
        int payscale = ( (Payscale2)_payscale.getSelectedItem() ).getId();

        return new Query( new Query.QueryType( new ReportStruct(), "PayscaleRates" ),
                                 0, 0, 0, payscale, payor, 0, 0, 0,
                                 _start.getDateTime(), null, null, null,
                                 "", "", "", "", "", _session.getTimeZones() );
    }

    /**
     * Resets the filters to the placeholders and empties both tables; print, edit and delete are
     * disabled because they depend on a result being shown.
     */
    private void clear()
    {
        _query = Query.getBogus();
        _payor.setSelectedIndex( 0 );
        _payscale.setSelectedIndex( 0 );
        _start.setDateTime( null );
        // Uses the same label format that search() writes, so the count reads alike before and
        // after a search.
        _totalRows.setText( "Results: 0 Payscales, 0 Rates" );
        _tableModel2.setValues( new ArrayList<Object>() );
        _tableModel1.setValues( new ArrayList<Object>() );
        _print.setEnabled( false );
        _edit.setEnabled( false );
        _delete.setEnabled( false );
    }

    private void defaults()
    {
        clear();
        _start.setDateTime( new DateTime() );
    }

    /**
     * Returns true only if either result list has at least one row. Both lists start empty, so if
     * the query fails after the error is shown, the tables are cleared and the label reads zero.
     */
    public boolean search()
    {
        List payscales = new ArrayList();
        List rates = new ArrayList();
        try
        {
            try
            {
                // An error from reading the screen is shown as a plain message and returns false
                // at once, leaving the tables and buttons as they were.
                _query = readScreen();
            }
            catch (Exception e)
            {
                MsgDlg.showError( this, e.getMessage() );
                return false;
            }

            // The wait cursor is reset in finally, so it is restored even when runQuery throws.
            setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            try
            {
                _milanIO.runQuery( _query, false );
            }
            finally
            {
                setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
            }
            payscales = _query.getResult1();
            rates = _query.getResult2();
        }
        catch (Exception ex)
        {
            MsgDlg.showException( this, ex );
        }

        // Buttons are disabled first and turned back on only for a non-empty result; for example,
        // 2 payscales and 0 rates give "Results: 2 Payscales, 0 Rates", enable all three and
        // return true.
        _edit.setEnabled( false );
        _delete.setEnabled( false );
        _print.setEnabled( false );
        _tableModel1.setValues( payscales );
        _tableModel2.setValues( rates );
        _totalRows.setText( "Results: " + payscales.size() + " Payscales, " + rates.size() + " Rates" );
        if ( payscales.size() > 0 || rates.size() > 0 )
        {
            _print.setEnabled( true );
            _edit.setEnabled( true );
            _delete.setEnabled( true );
            return true;
        }
        return false;
    }

    private void print()
    {
        Object[] options = {"Export", "Report", "Cancel"};
        int exoption;

        // showOptionDialog returns the index of the chosen button, so Export (0) equals YES_OPTION
        // and Report (1) equals NO_OPTION; Cancel (2) or closing the dialog matches neither branch
        // and does nothing.
        exoption = JOptionPane.showOptionDialog( this,
                "Export saves the report to a CSV file, Report prints the report.",
                "Print/Export Options",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,     //do not use a custom Icon
                options,  //the titles of buttons
                options[1] ); //default button title

        // Both branches pass the rows of the upper table, not the rates in the lower table.
        if ( exoption == JOptionPane.YES_OPTION )
        {
            //export
            _query.saveMe( _tableModel1.getValues() );
        }
        else if ( exoption == JOptionPane.NO_OPTION )
        {
            // report
            try
            {
                _query.print( _tableModel1.getValues() );
            }
            catch (Exception ex)
            {
                // Errors from printing are shown against the reports editor's dialog parent, not
                // this panel.
                MsgDlg.showException( _reditor.getDlgParent(), ex );
            }
        }
    }

    /**
     * Turns each selected rate row into a PerformItem that keeps its current rate and opens
     * PRActionDialog with them; search() then runs again even if building the items or the dialog
     * threw.
     */
    private void edit()
    {
        int rows[] = _table2.getSelectedRows();
        if ( rows.length > 0 )
        {
            try
            {
                List perfItems = new ArrayList( rows.length );
                for (int i = 0; i < rows.length; i++)
                {
                    // Id, Payor, Code
                    int payscale2Id = ( (Integer)_tableModel2.getValueAt( rows[i], 0 ) ).intValue();
                    // Columns 0, 1 and 2 hold the payscale, payor and code ids as Integers; column
                    // 7 holds the rate as text, trimmed and parsed, so " 12.50 " becomes 12.5f.
                    int payorId = ( (Integer)_tableModel2.getValueAt( rows[i], 1 ) ).intValue();
                    int codeId = ( (Integer)_tableModel2.getValueAt( rows[i], 2 ) ).intValue();
                    float rate = Float.valueOf( _tableModel2.getValueAt( rows[i], 7 ).toString().trim() ).floatValue();

                    Payscale2 ps2 = null;
                    // Scans the whole list with no break; ps2 stays null if no payscale has the
                    // row's id.
                    for (Iterator j = _payscales.iterator(); j.hasNext();)
                    {
                        Payscale2 checkme = (Payscale2)j.next();
                        if ( payscale2Id == checkme.getId() )
                        {
                            ps2 = checkme;
                        }
                    }
                    // The code and payor come from the session by id, while the payscale comes
                    // from the local list found above.
                    perfItems.add( new Payscale2.PayscaleRate.PerformItem( rate, _session.getCode( codeId ), _session.getPayor( payorId ), ps2 ) );
                }
                PRActionDialog.show( this, _session, _milanIO, perfItems );
            }
            catch (Exception ex)
            {
                MsgDlg.showException( this, ex );
            }
            search();
        }
        else
        {
            MsgDlg.showError( this, "Selection required." );
        }
    }

    /**
     * Builds one PerformItem per selected rate row with -1 as the rate and, only after the user
     * confirms, passes them to Payscale2.PayscaleRate.perform over the MilanIO connection.
     * search() runs afterward whether or not the user confirmed.
     */
    private void delete()
    {
        int rows[] = _table2.getSelectedRows();
        if ( rows.length > 0 )
        {
            try
            {
                List perfItems = new ArrayList( rows.length );
                for (int i = 0; i < rows.length; i++)
                {
                    // Id, Payor, Code
                    int payscale2Id = ( (Integer)_tableModel2.getValueAt( rows[i], 0 ) ).intValue();
                    int payorId = ( (Integer)_tableModel2.getValueAt( rows[i], 1 ) ).intValue();
                    int codeId = ( (Integer)_tableModel2.getValueAt( rows[i], 2 ) ).intValue();
                    Payscale2 ps2 = null;
                    for (Iterator j = _payscales.iterator(); j.hasNext();)
                    {
                        Payscale2 checkme = (Payscale2)j.next();
                        if ( payscale2Id == checkme.getId() )
                        {
                            ps2 = checkme;
                        }
                    }
                    // Unlike edit(), the rate column is not read here: -1 is passed for every
                    // item.
                    perfItems.add( new Payscale2.PayscaleRate.PerformItem( -1, _session.getCode( codeId ), _session.getPayor( payorId ), ps2 ) );
                }
                // The items are built before the user is asked, so a bad row is reported even if
                // the user would have declined.
                if ( JOptionPane.showConfirmDialog( this,
                        "Really delete payscale rates?",
                        "Confirm",
                        JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                {
                    setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                    Payscale2.PayscaleRate.perform( perfItems, this,
                            _milanIO.getComm() );
                    setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                }
            }
            catch (Exception ex)
            {
                MsgDlg.showException( this, ex );
            }
            search();
        }
        else
        {
            MsgDlg.showError( this, "Selection required." );
        }
    }

    /**
     * Offers a dialog to add one rate: the codes are those linked to a listed payor through a
     * CodePayor active today, and the payscales are those active today.
     */
    private void add()
    {
        LocalDate today = new LocalDate();
        Set<Integer> mycodes = new HashSet<Integer>();
        for (Iterator i = _session.getCodePayors().iterator(); i.hasNext();)
        {
            CodePayor cp = (CodePayor)i.next();
            for (Iterator j= _payors.iterator(); j.hasNext();)
            {
                Payor p = (Payor)j.next();
                // Payors are matched by reference against the session's objects, and the id > 0
                // test excludes any entry with a non-positive id from the list.
                if ( p.getId() > 0 && p == cp.getPayor() )
                {
                    if ( DateUtils.betweenClosed( today, cp.getEffective(), cp.getExpires() ) )
                    {
                        // A HashSet of ids drops duplicates, so a code linked to several payors is
                        // listed once.
                        mycodes.add( cp.getCode() );
                    }
                }
            }
        }
        List codes = new ArrayList( mycodes.size() );
        for (Iterator i = mycodes.iterator(); i.hasNext();)
        {
            int next = ((Integer)i.next()).intValue();
            Code code = _session.getCode( next );
            // Ids with no Code in the session are skipped rather than shown as empty entries.
            if ( code != null )
            {
                codes.add( code );
            }
        }
        List ps2 = new ArrayList( 10 );
        // Payscales are read from the session, not from _payscales, so the "any" placeholder is
        // not offered here.
        for (Iterator i = _session.getPayscale2s().iterator(); i.hasNext();)
        {
            Payscale2 ps = (Payscale2)i.next();
            if (  DateUtils.betweenClosed( today, ps.getEffective(), ps.getExpires() ) )
                ps2.add( ps );
        }

        Collections.sort( codes, new OrderByToStringIgnoreCase() );
        Collections.sort( ps2, new OrderByToStringIgnoreCase() );

        JPanel panel = new JPanel( new GridBagLayout() );
        JComboBox cbxPayscale = new JComboBox( ps2.toArray() );
        // The payor combo is built from _payors, so it includes the index 0 placeholder.
        JComboBox cbxPayor = new JComboBox( _payors.toArray() );
        JComboBox cbxCode = new JComboBox( codes.toArray() );
        JTextField rate = UIUtils.createTextField( 0 );

        panel.add( new JLabel( "Payscale" ), new GBC( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE ) );
        panel.add( cbxPayscale, new GBC( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH ) );
        panel.add( new JLabel( "Payor" ), new GBC( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE ) );
        panel.add( cbxPayor, new GBC( 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH ) );
        panel.add( new JLabel( "Service" ), new GBC( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE ) );
        panel.add( cbxCode, new GBC( 1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH ) );
        panel.add( new JLabel( "Rate" ), new GBC( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE ) );
        panel.add( rate, new GBC( 1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH ) );

        JPanel ret = (JPanel)JComponentDialog.show( "Add PayscaleRate ", "", panel );
        // The rate is added only when the dialog returns a panel.
        if ( ret != null )
        {
            try
            {
                List perfItems = new ArrayList( 1 );
                String srate = rate.getText().trim();
                // An empty rate field is taken as 0; text that is not a number makes Float.valueOf
                // throw, which the catch below shows.
                if (srate.equals( "" ))
                    srate = "0";
                perfItems.add( new Payscale2.PayscaleRate.PerformItem(
                        Float.valueOf( srate ).floatValue(),
                        ( (Code)cbxCode.getSelectedItem() ),
                        ( (Payor)cbxPayor.getSelectedItem() ),
                        ( (Payscale2)cbxPayscale.getSelectedItem() )
                ) );
                setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                try
                {
                    Payscale2.PayscaleRate.perform( perfItems, this,
                            _milanIO.getComm() );
                }
                finally
                {
                    setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                }
                // search() runs only after perform returns normally; the finally above restores
                // the cursor either way.
                search();
            }
            catch (Exception ex)
            {
                MsgDlg.showException( this, ex );
            }
        }
    }
}
