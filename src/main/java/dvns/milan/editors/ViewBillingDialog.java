/*
 * Customizes a report view for a billing batch: the header puts a Select All button before the
 * export, print and cancel buttons it is given, and the footer adds View and Print buttons plus a
 * totals line. Print turns the selected table rows whose status is Posted into Claim objects and
 * previews them on a chosen background. View opens the single selected claim item in
 * ClaimItemDialog. The table, its model, the query and the IO objects come from the
 * ViewReportDialog superclass.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.gui.PrintPreview;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintClaim;
import dvns.milan.reports.ServiceIO;
import dvns.util.GBC;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Sides;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Displays billing information.
 */
public class ViewBillingDialog extends ViewReportDialog
{
  public ViewBillingDialog(
    Frame fr, Session s, MilanIO mio, ServiceIO sio, Query q)
  {
    super(fr, s, mio, sio, q);
  }

  public String getName() { return "View Billing Batch"; }

  public JPanel getHeader(JButton export, JButton print, JButton cancel)
  {
    JPanel panel = new JPanel(new GridBagLayout());
    JButton a = new JButton(new AbstractAction("Select All")
    {
      public void actionPerformed(ActionEvent e)
      {
        // The row count check avoids asking for the range 0 to -1 on an empty table.
        if (_table.getRowCount() > 0) {
          _table.setRowSelectionInterval(0, _table.getRowCount()-1);
        }
      }
    });
    a.setMnemonic(KeyEvent.VK_S);
    panel.add(a, new GBC(0,0,1,1,0.0,0.0,GBC.EAST,GBC.NONE));
    panel.add(export, new GBC(1,0,1,1,0.0,0.0,GBC.EAST,GBC.NONE));
    panel.add(print,  new GBC(2,0,1,1,0.0,0.0,GBC.EAST,GBC.NONE));
    panel.add(cancel, new GBC(3,0,1,1,0.0,0.0,GBC.EAST,GBC.NONE));
    return panel;
  }

  public JPanel getFooter()
  {
    JPanel p = new JPanel(new GridBagLayout());
    JButton v = new JButton(new AbstractAction("View")
    {
      public void actionPerformed(ActionEvent e) { action(); }
    });
    v.setMnemonic(KeyEvent.VK_E);
    p.add(v, new GBC(0,0,1,1,0.0,0.0,GBC.WEST,GBC.NONE));

    JButton pr = new JButton(new AbstractAction("Print")
    {
      public void actionPerformed(ActionEvent e) { print(); }
    });
    pr.setMnemonic(KeyEvent.VK_R);
    p.add(pr, new GBC(1,0,1,1,1.0,0.0,GBC.WEST,GBC.BOTH));

    // query2 contains the totals
    List q2r = _query.getResult2();
    // The first row of the second result holds payor, batch, item count and amount due in columns
    // 0 to 3; without such a row no totals label is added.
    if (q2r.size() > 0) {
      List tot = (List)q2r.get(0);
      String buf = "Payor: "+tot.get(0)+"  Batch: "+tot.get(1)+
        "  Items: "+tot.get(2)+"  Due: "+tot.get(3);
      p.add(new JLabel(buf), new GBC(2,0,1,1,0.0,0.0,GBC.EAST,GBC.NONE));
    }

    return p;
  }

  public void printClaims(List<Claim> claims)
  {
    try {
      // The chosen name is passed to getPrintClaim; RED and BLACK first load their background, and
      // NONE loads none.
      String[] backgrounds = {"BLACK", "RED", "NONE"};
      JComboBox cb = new JComboBox(backgrounds);
      Object ans = JComponentDialog.show(
        "Select Background", "Please select background:", cb);
      if (ans == null) return; // cancelled
      String bkg = (String)cb.getSelectedItem();

      _table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // one-sided
      PrintRequestAttributeSet rs = new HashPrintRequestAttributeSet();
      rs.add(Sides.ONE_SIDED);
      if (bkg.equals("RED"))
        PrintClaim.loadRedBackground();
      else if (bkg.equals("BLACK"))
        PrintClaim.loadBlackBackground();
      
      PrintClaim p = _serviceIO.getPrintClaim(bkg,claims);
      // The wait cursor is reset before the preview opens, and the catch block resets it when an
      // error occurs.
      _table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      PrintPreview.show(_table, p, rs);

    } catch (Exception e) {
      _table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      MsgDlg.showException(_table,e);
    }
  }
  
  public void print()
  {
    int rows[] = _table.getSelectedRows();

    if (rows.length > 0) {
      try {
        HashMap cis = new HashMap();
        for (int i = 0; i < rows.length; ++i) {
          // Only rows whose column 3 reads Posted are printed. Rows are keyed by their column 0
          // value, so selected rows sharing a value yield one Claim built with the column 1 value
          // of the last such row; rows with column 0 values 7, 7 and 9 give two claims.
          if (!((String)_tableModel.getValueAt(rows[i], 3)).equals("Posted")) continue;
          Integer id = (Integer)_tableModel.getValueAt(rows[i], 0);
          Integer ci = (Integer)_tableModel.getValueAt(rows[i], 1);
          cis.put(new Integer(id.intValue()), new Integer(ci.intValue()));
        }
        // Reached when no selected row has Posted status.
        if (cis.isEmpty()) {
          MsgDlg.showError(_table,
            "Nothing to print: All claim items have been reconciled." );
        } else {
          List ll = new ArrayList();
          for (Integer id : (Set<Integer>)cis.keySet()) {
            ll.add(new Claim(
              id.intValue(), ((Integer)cis.get(id)).intValue(), _session,
              _milanIO.getComm()));
          }
          printClaims(ll);
        }

      } catch (Exception ee) {
        MsgDlg.showException(_table, ee);
      }
    } else {
      MsgDlg.showError(_table, "Selection required.");
    }
  }

  public void action()
  {
    int rows[] = _table.getSelectedRows();

    // Exactly one row is required; its column 2 value is the claim item id loaded for the dialog.
    if (rows.length == 1) {
      try {
        int ciId = ((Integer)_tableModel.getValueAt(rows[0], 2)).intValue();
        ClaimItem ci = new ClaimItem(ciId, _session, _milanIO.getComm());
        ClaimItemDialog.show(_table, _session, _serviceIO, ci);
      } catch (Exception e) {
        MsgDlg.showException(_table,e);
      }

    } else {
      MsgDlg.showError(_table, "Single selection required.");
    }
  }
}
