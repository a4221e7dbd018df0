/*
 * Builds the ordered page list for a prior-authorization printout and serves it to Java printing
 * as both the Pageable and the Printable. The constructor finds the tx plan (authorized id first,
 * then requested) and adds the cover and diagnosis pages, then program-specific pages, then tx
 * plan pages for each non-retroactive problem. Overflow and signature pages come last, in an order
 * set by the PA revision. Most pages share the _overflow list, and each page gets its 1-based
 * number as _pgs.size() + 1 at the time it is added. print renders one page by index and gives it
 * the total page count.
 */
package dvns.milan.reports;

import dvns.gui.PrintPreview;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.data.TxPlan;
import dvns.util.IdUtils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

public class PrintPriorAuth implements Pageable, Printable {
  //================= Private Data =====================
  private List<PriorAuthPage> _pgs;
  /**
   * Extra text lines shared by the pages and passed to PriorAuthPageOverflow.build. The testing
   * lines below are added before that call, so they reach its pages.
   */
  private List<String> _overflow;
  private PageFormat _pf;
  //==================Constructors =====================
  public PrintPriorAuth(Session s, Chart c, PriorAuth pa) throws Exception {
    // The DOB is checked before any page is built, so a null DOB stops construction with an
    // exception.
    if (pa.getDoB() == null) throw new Exception("Invalid patient DOB");
    _pgs = new ArrayList<PriorAuthPage>();
    _overflow = new ArrayList<String>();
    TxPlan txPlan = IdUtils.find(c.getTxPlans(), pa.getTxPlanAuth());  // Locate the tx plan; first get authorized.  If
    if (txPlan == null)                                                      // not there, get requested.
      txPlan = IdUtils.find(c.getTxPlans(), pa.getTxPlanReq()); 
    // One of the two plan ids must be found in the chart, because txPlan is dereferenced here.
    List lst = txPlan.getProblems();
    _pgs.add(new PriorAuthPageCover(s, c, pa, _overflow));
    _pgs.add(new PriorAuthPageDiag(pa, txPlan, _overflow));
    // TFC and CFC program types get three TFC pages. Other types get CAR pages only when a CAR
    // record exists.
    if (pa.getProgramType().isTFC() || pa.getProgramType().isCFC()) {
      _pgs.add(new PriorAuthPageTFC1(pa, txPlan, _overflow));
      _pgs.add(new PriorAuthPageTFC2(pa, _overflow));
      _pgs.add(new PriorAuthPageTFC3(pa, _overflow));
    } else if (pa.getCAR() != null) {
      _pgs.add(new PriorAuthPageCAR1(pa, _overflow));
      _pgs.add(new PriorAuthPageCAR2(pa, txPlan, _overflow));
      // The third CAR page is added only for more than 4 meds or more than 3 drugs. For example, 5
      // meds and 0 drugs adds it.
      if (pa.getCAR().getMeds().size() > 4 || pa.getCAR().getDrugs().size() > 3)
        _pgs.add(new PriorAuthPageCAR3(pa, _overflow));
    }
    // For revision >= NORVU the addendum precedes the tx plan pages
    if (pa.getPARevision().getId() >= PriorAuth.PARevision.NORVU.getId())
      _pgs.add(new PriorAuthPageAddendum(pa, txPlan, _pgs.size() + 1, _overflow));
    // tpNbr counts every problem, including skipped retroactive ones. If problem 1 is retroactive,
    // problem 2 is still built with tpNbr 2.
    int tpNbr = 1;
    for (Object o: lst) {
      Problem prob = (Problem)o;
      if (!prob.isRetroactive())  // don't list goals/objs for retro problems
        _pgs.addAll(PriorAuthPageTxPlan.build(pa, prob, tpNbr, _pgs.size() + 1, // +1 to next available page number 
          _overflow));
      tpNbr++;
    } 
    // The testing lines are added only when hours are positive.
    if (pa.getTesting() != null && pa.getTesting().getHours() > 0) {
      _overflow.add("Testing Estimated Hours: " + pa.getTesting().getHours());
      _overflow.add("Testing Performed By: " + pa.getTesting().getTherapist());
      _overflow.add("Testing Reason: " + pa.getTesting().getReason());
      _overflow.add("Testing Goals Affected: " + pa.getTesting().getAffected());
      _overflow.add("Testing Description: " + pa.getTesting().getDescription());
    }
    // The following list modifies the page list; do it after everything else is constructed. 
    if (pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
      _pgs.add(new PriorAuthPageSig(s, pa, _pgs.size() + 1));
      if (pa.getMainPayor().getBillType() == Payor.BillType.OKMEDICAID)
        _pgs.add(new PriorAuthPageRVUs(s, pa, _pgs.size() + 1, _overflow));
      _pgs.add(new PriorAuthPageAddendum(pa, txPlan, _pgs.size() + 1, _overflow));
      _pgs.addAll(PriorAuthPageOverflow.build(pa, _pgs.size() + 1, _overflow)); // Must be last page
    } else {
      _pgs.addAll(PriorAuthPageOverflow.build(pa, _pgs.size() + 1, _overflow));
      _pgs.add(new PriorAuthPageSig(s, pa, _pgs.size() + 1));
    }

    _pf = new PageFormat();
    Paper p = new Paper();
    _pf.setOrientation(PageFormat.PORTRAIT);
    // Default Paper with a 16-point margin on every side; 32 is taken off the width and height for
    // the two edges.
    p.setImageableArea(16, 16, p.getWidth() - 32, p.getHeight() -32);
    _pf.setPaper(p);
  }

  @Override
  public int print(Graphics g, PageFormat pf, int pgi) throws PrinterException {
    int tpgs = _pgs.size();
    // pgi is 0-based, so an index equal to the page count is already past the end.
    if (pgi >= tpgs) return Printable.NO_SUCH_PAGE;
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    PriorAuthPage pg = _pgs.get(pgi);
    pg.print(g2, tpgs);
    return Printable.PAGE_EXISTS;
  }
  
  public static void print(Component c, Session s, Chart ch, PriorAuth pa)
    throws Exception {
    PrintPreview.show(c, new PrintPriorAuth(s, ch, pa));
  }

  @Override public int getNumberOfPages() { return _pgs.size(); }
  /**
   * Every page uses the same format. getPrintable returns this, so print picks the page by index.
   */
  @Override public PageFormat getPageFormat(int pgi) { return _pf; }
  @Override public Printable getPrintable(int pgi) { return this; } 

} // end class def
