/*
 * Shows a modal, read-only list of a chart's letters of collaboration and opens the selected one
 * for viewing in LOCDialog. The static show method resolves an owner window and builds the dialog.
 * The constructors call init, which turns each LetterOfCollab into a PAExtra row for a sortable
 * single-selection table. view then maps the selected row back to the chart's LetterOfCollab by
 * id, marks it not editable and not acceptable, and passes it to LOCDialog. Because the dialog is
 * modal, show returns only after the dialog is disposed.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.PAExtra;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class LOCHistoryDialog extends JDialog
{

  private Chart _chart;
  private JTable _table;
  /**
   * Letters as returned by the chart when init ran; the table rows are built from this list.
   */
  private List<LetterOfCollab> _origLOCs;
  private MilanIO _milanIO;
  private Session _session;

  /**
   * Row source for the table; view reads its list at the selected row index to find the letter's
   * id.
   */
  private TableObjectModel<PAExtra> _tableModel;

  /** Shows a dialog, based on the parent. Closes when done. */
  public static void show(Component parent, MilanIO site, Session session, Chart chart)
  {
    LOCHistoryDialog dialog;

    // A Dialog or Frame owner is used directly, and a null parent goes to the Frame constructor,
    // giving an unowned dialog; any other non-JComponent parent throws.
    if (parent instanceof Dialog)
    {
      dialog = new LOCHistoryDialog((Dialog)parent, site, session, chart);
    }
    else if (parent == null || parent instanceof Frame)
    {
      dialog = new LOCHistoryDialog((Frame)parent, site, session, chart);
    }
    else if (parent instanceof JComponent)
    {
      // Recurses with the component's window. A component not yet added to a window has no
      // top-level ancestor, so the recursion takes the null branch and opens an unowned dialog.
      show(((JComponent)parent).getTopLevelAncestor(), site, session, chart);
      return;
    }
    else throw new RuntimeException("Invalid parent component");

    // Packing first gives the dialog its final size, so centering works from the real width and
    // height.
    dialog.pack();
    UIUtils.center(dialog);
    dialog.setVisible(true);
  }//**********************************************************************************************

  private LOCHistoryDialog(Dialog parent, MilanIO site, Session session, Chart chart)
  {
    super(parent, "LOC History", true);
    init(session, site, chart);
  }//**********************************************************************************************

  private LOCHistoryDialog(Frame parent, MilanIO site, Session session, Chart chart)
  {
    super(parent, "LOC History", true);
    init(session, site, chart);
  }//**********************************************************************************************

  private void init(Session session, MilanIO milanIO, Chart chart)
  {
    _chart = chart;
    _milanIO = milanIO;
    _session = session;

    Container cp = getContentPane();
    cp.setLayout(new GridBagLayout());
    _origLOCs = chart.getLOCs();
    List<PAExtra> list = new ArrayList<>();
    for (LetterOfCollab loc : _origLOCs)
    {
      // The row id is the letter id, which view uses to look the letter up again; the type is
      // fixed to LOC, and the status enum is stored as its string.
      list.add(new PAExtra(session, loc.getId(), loc.getPriorAuth(),
              loc.getDate(), loc.getStatus().toString(), "LOC", loc.getComments(),
              PAExtra.Type.LOC, loc.getCDCKey()));
    }

    _tableModel = new TableObjectModel<>(PAExtra.class, list);
    _table = new JTable(_tableModel);
    _table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _tableModel.enableSorting(_table);
    TableObjectModel.setTableRenderers(_table);
    _table.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // A double click or a middle-button click opens the selected row, the same as the View
        // button.
        if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2)
        {
          view();
        }
      }//********************************************************************************************
    });

    cp.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));

    JPanel buttons = new JPanel(new GridBagLayout());
    buttons.add(new JButton(new AbstractAction("View")
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        view();
      }
    }), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
    buttons.add(new JButton(new AbstractAction("Close")
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    }), new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
    // Buttons go in grid row 2 below the table at row 0; only the table's cell has weight, so
    // resizing grows the table alone.
    cp.add(buttons, new GBC(0, 2, 1, 1, 0, 0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));

  }//**********************************************************************************************

  private void view()
  {
    // getSelectedRow gives -1 when nothing is selected, which falls through to the error message.
    int row = _table.getSelectedRow();
    if (row >= 0)
    {
      PAExtra pae = _tableModel.getList().get(row);
      // getLOC can return null; in that case the flags are skipped, but the null letter is still
      // handed to LOCDialog.
      LetterOfCollab loc = _chart.getLOC(pae.getId());
      if (loc != null)
      {
        // Both flags are set on the letter before LOCDialog receives it.
        loc.setEditable(false);
        loc.setAcceptable(false);
      }
      LOCDialog.showDialog(this, _milanIO, _session, _chart.getPatient(), loc);
    }
    else MsgDlg.showError(this, "No item selected.", "Error");
  }//**********************************************************************************************

  private void print()
  {
    // Only reports that printing is unavailable; nothing is printed.
    MsgDlg.showError(this, "Operation not currently supported.");
  }
}
