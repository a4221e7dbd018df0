/*
 * Builds and shows a report dialog entirely inside the constructor. It stores the query and helper
 * objects, then lays out three rows: a header supplied by the subclass, the scrolling table and a
 * footer supplied by the subclass. The table model is filled from the query's first result.
 * Subclasses supply the title, header panel, footer panel and row action through four abstract
 * methods. The Export All, Print All and Cancel buttons are created here and handed to getHeader,
 * which decides where they appear.
 */
package dvns.milan.editors;

/**
 * ViewReportDialog is a modal dialog that displays a report in a
 * table.
 */
public abstract class ViewReportDialog
{
    /**
     * Its first result fills the table, and its saveMe and print methods back the Export All and
     * Print All buttons.
     */
    protected final dvns.data.Query      _query;
    protected final javax.swing.JTable   _table;
    /**
     * Kept for subclasses; this constructor only stores these objects, before any abstract method
     * runs, so overrides may read them.
     */
    protected final dvns.milan.data.Session _session;
    protected final dvns.milan.io.MilanIO   _milanIO;
    protected final dvns.gui.components.TableListModel _tableModel;
    protected final dvns.milan.reports.ServiceIO       _serviceIO;


    /**
     * Calls getName, getHeader and getFooter before the subclass constructor has run its own field
     * initializers, so those overrides must rely only on these protected fields and their
     * arguments. _table and _tableModel are assigned after getName runs but before getHeader and
     * getFooter run.
     */
    public ViewReportDialog(
        final java.awt.Frame frame, final dvns.milan.data.Session session, final dvns.milan.io.MilanIO milanIO, 
        final dvns.milan.reports.ServiceIO serviceIO, final dvns.data.Query query )
    {
        _query = query;
        _milanIO = milanIO;
        _session = session;
        _serviceIO = serviceIO;

        // Create the dialog

        final javax.swing.JDialog dialog = dvns.gui.UIUtils.createDialog(
            frame, this.getName(), true );

        dialog.setDefaultCloseOperation( javax.swing.JDialog.DISPOSE_ON_CLOSE );

        final java.awt.Container c = dialog.getContentPane();
        c.setLayout( new java.awt.GridBagLayout() );
        // Create and initialize the table. The table should be wrapped
        // in a JScrollPane.

        _tableModel = new dvns.gui.components.TableListModel( _query.getQueryType().getR1Struct() );
        _table      = new javax.swing.JTable( _tableModel );
        _tableModel.setTable( _table );
        _tableModel.addMouseListenerToHeaderInTable( _table );

        _table.addMouseListener(
            new java.awt.event.MouseAdapter(){
                // ------------------------------------------------------------------------
                //
                public void mouseClicked( final java.awt.event.MouseEvent e )
                {
                    // Fires on the second click of a double click or on any middle-button click; a
                    // third quick click has a count of 3 and does not fire again. action()
                    // receives no event, so a subclass finds the clicked row through _table.
                    if ( e.getClickCount() == 2 || e.getButton() == java.awt.event.MouseEvent.BUTTON2 ) {
                        action();
                    }
                }
            }
        );

        // Create the buttons
        final javax.swing.JButton export =
            new javax.swing.JButton(
                new javax.swing.AbstractAction( "Export All" ){
                    // ------------------------------------------------------------------------
                    //
                    public void actionPerformed( final java.awt.event.ActionEvent e )
                    {
                        // Exports every row currently held in the model, not only the selected
                        // ones.
                        _query.saveMe( _tableModel.getValues() );
                    }
                }
            );

        final javax.swing.JButton print =
            new javax.swing.JButton(
                new javax.swing.AbstractAction( "Print All" ){
                    // ------------------------------------------------------------------------
                    //
                    public void actionPerformed( final java.awt.event.ActionEvent e )
                    {
                        // A failure while printing is reported in a message box parented to this
                        // dialog instead of propagating to the event thread.
                        try {
                            _query.print( _tableModel.getValues() );
                        }
                        catch ( final Exception ex ) {
                            dvns.gui.MsgDlg.showException( dialog, ex );
                        }
                    }
                }
            );

        final javax.swing.JButton cancel =
            new javax.swing.JButton(
                new javax.swing.AbstractAction( "Cancel" ){
                    // ------------------------------------------------------------------------
                    //
                    public void actionPerformed( final java.awt.event.ActionEvent e )
                    {
                        // Disposing matches the DISPOSE_ON_CLOSE setting, so Cancel and the
                        // window's close box end the dialog the same way.
                        dialog.dispose();
                    }
                }
            );

        // Lay out the header, the scrollable table and the footer
        final javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane( _table );
        // The mnemonics are set before the buttons go to getHeader, so Alt+X, Alt+P and Alt+C work
        // wherever the header places them.
        export.setMnemonic(java.awt.event.KeyEvent.VK_X);
        print.setMnemonic(java.awt.event.KeyEvent.VK_P);
        cancel.setMnemonic(java.awt.event.KeyEvent.VK_C);
        c.add( this.getHeader( export, print, cancel ), new dvns.util.GBC( 0, 0, 1, 1, 0., 0., java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.NONE ) );
        // Only the scroll pane gets non-zero weights and BOTH fill, so it takes the extra space
        // when the dialog grows while the header and footer keep their preferred size.
        c.add( scrollPane, new dvns.util.GBC( 0, 1, 1, 1, 1., .5, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.BOTH ) );
        c.add( this.getFooter(), new dvns.util.GBC( 0, 2, 1, 1, 0., 0., java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE ) );

        // Fill the table and show the dialog
        _tableModel.setValues( query.getResult1() );
        dialog.setDefaultCloseOperation( javax.swing.JDialog.DISPOSE_ON_CLOSE );
        // Sizing happens after the rows are loaded and before the dialog becomes visible.
        dvns.milan.MilanApp.forceFit( dialog, true );
        dialog.setVisible( true );
    }

    /**
     * @return The name for the popup screen
     */
    protected abstract String getName();

    /**
     * Action performed when a row is double-clicked or middle-clicked.
     */
    protected abstract void action();

    /**
     * @param export
     * @param print
     * @param cancel
     * @return header for popup screen
     */
    protected abstract javax.swing.JPanel getHeader( javax.swing.JButton export, javax.swing.JButton print, javax.swing.JButton cancel );

    /**
     * @return footer for popup screen
     */
    protected abstract javax.swing.JPanel getFooter();

}
