/*
 * Customizes a report view for raw RA data: the header holds only the export, print and cancel
 * buttons it is given, the footer shows totals from the first row of the query's second result,
 * and the row action does nothing.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.ServiceIO;
import dvns.util.GBC;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Displays raw RA data.
 */
public class ViewRADialog extends ViewReportDialog
{
  public ViewRADialog(
    Frame fr, Session s, MilanIO mio, ServiceIO sio, Query q)
  {
    super(fr, s, mio, sio, q);
  }

  public String getName() { return "View Raw RA Data"; }

  public JPanel getHeader(JButton export, JButton print, JButton cancel)
  {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(export, new GBC(0,0,1,1,0.0,0.0,GBC.EAST,GBC.NONE));
    panel.add(print,  new GBC(1,0,1,1,0.0,0.0,GBC.EAST,GBC.NONE));
    panel.add(cancel, new GBC(2,0,1,1,0.0,0.0,GBC.EAST,GBC.NONE));

    return panel;
  }

  public JPanel getFooter()
  {
    JPanel p = new JPanel(new GridBagLayout());

    // query2 contains the totals
    List q2r = _query.getResult2();
    // The totals row needs nine columns: 0 to 4 fill the first label line and 5 to 8 the second;
    // an empty second result leaves the footer blank.
    if (q2r.size() > 0) {
      List tot = (List)q2r.get(0);
      String buf = "ID: "+tot.get(0)+"  Claimed: "+tot.get(1)+
        "  Recovered: "+tot.get(2)+"  Paid: "+tot.get(3)+
        "  Adjust: "+tot.get(4);
      String buf2 = "PayorID: "+tot.get(5)+"  RunDate: "+tot.get(6)+
        "  Provider: "+tot.get(7)+"  Payor: "+tot.get(8);
      p.add(new JLabel(buf), new GBC(0,0,1,1,0.0,0.0,GBC.WEST,GBC.NONE));
      p.add(new JLabel(buf2),new GBC(0,1,1,1,0.0,0.0,GBC.WEST,GBC.NONE));
    }

    return p;
  }

  public void action() {}
}
