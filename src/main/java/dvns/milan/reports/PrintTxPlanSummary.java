/*
 * Lays out a one-grid treatment plan summary for a prior authorization as a java.awt.print.Book
 * and shows it in a print preview. The static print builds an instance, which resolves the tx plan
 * (authorized id first, then requested), and summarize fills a PrintContainer with a heading, an
 * authorization table, a blank line, and then either goals and objectives or per-extent details.
 * Each section method takes its starting row and returns a row that summarize increments to start
 * the next section. heading and blankLine return the last row they filled, while services, details
 * and goals return one past it, which leaves an empty grid row. The fonts and render context are
 * static and shared by all instances.
 */
package dvns.milan.reports;

import dvns.gui.PrintPreview;
import dvns.milan.data.AuthExtent;
import dvns.milan.data.AuthExtentAuthorization;
import dvns.milan.data.AuthUsage;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Client;
import dvns.milan.data.Code;
import dvns.milan.data.Objective;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.util.DateUtils;
import dvns.util.gridprint.PrintContainer;
import dvns.util.gridprint.PrintGBC;
import dvns.util.gridprint.TextItem;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Prints a treatment plan summary for a prior authorization
 *
 */
public class PrintTxPlanSummary {
  //================= Static Data ======================
  private static Font fontN = new Font("Sans",Font.PLAIN,9);
  private static Font fontB = new Font("Sans",Font.BOLD,9);
  private static Font fontMid = new Font("Sans",Font.BOLD,11);
  private static Font fontBig = new Font("Sans",Font.BOLD,14);
  /**
   * One render context, created once, used for every TextItem on the page.
   */
  private static FontRenderContext frc = TextItem.createFontRenderContext();
  //================= Private Data =====================
  private PriorAuth _pa;
  private TxPlan _txPlan;
  private Session _session;
  /**
   * true selects the extent details section, false the goals section.
   */
  private boolean _isReqSum;
  //==================Constructors =====================
  private PrintTxPlanSummary(Session s, Chart ch, PriorAuth pa, boolean isReqSum) {
    _pa = pa;
    _isReqSum = isReqSum;
    _session = s;
    // _txPlan can stay null when neither id matches. goals then prints nothing.
    _txPlan = ch.getTxPlan(_pa.getTxPlanAuth());
    if (_txPlan == null)
      _txPlan = ch.getTxPlan(_pa.getTxPlanReq());
  }
  /**
   * Builds the summary and shows it in a print preview
   * @param isReqSum true for the request summary (extent details), false for goals and objectives
   */
  public static void print(Component parent, final Session s, final Chart ch,
      final PriorAuth pa, final boolean isReqSum) {
    Book b = new PrintTxPlanSummary(s, ch, pa, isReqSum).summarize();
    PrintPreview.show(parent, b);
  } 

  //============== Public Methods =====================
  
  public Book summarize() {
    //======== Frame ===================
    Book b = new Book();
    // Setup page; ensuring imageable area is within the margins
    Paper paper = new Paper();
    PageFormat f = new PageFormat();
    f.setOrientation(PageFormat.PORTRAIT);
    // The imageable area starts 35 points in, and 72 is taken off the width and height, so the
    // right and bottom margins are 37 points.
    paper.setImageableArea(35, 35, paper.getWidth() - 72,
        paper.getHeight() -72);
    f.setPaper(paper);
    //======= Build page content ========
    int row = 1;
    PrintContainer panTop = new PrintContainer(5);
    row = heading(panTop, row) + 1;
    row = services(panTop, row) + 1;
    row = blankLine(panTop, row) + 1;
    // When this client flag is set, the details section is printed without the usage sums table.
    boolean hasRateTables = _pa.getFacility().getClient().getPAConfig(Client.PAAUTOAUTHALLOC);
    if (!_isReqSum) row = goals(panTop, row) + 1;
    else {
      if (!hasRateTables)  row = details(panTop, row, true) + 1;
      else row = details(panTop, row, false) + 1;
    }
    //======= Finish page ========
    panTop.appendToBook(b, f);
    return b;
  }
  /**
   * A single space spanning all 5 columns gives vertical spacing. The same row is returned, not
   * the next one.
   */
  public int blankLine(PrintContainer panTop, int row) {
    panTop.add(new TextItem(fontN,frc," "), 
        new PrintGBC(1,row,5,1,0,0,PrintGBC.CENTER,PrintGBC.NONE));
    return row;
  }
  protected String getPatientName() { return _pa.getPatientName().toString(); }
  /**
   * Add the heading
   * @param panTop
   * @param row
   * @return
   */
  public int heading(PrintContainer panTop, int row) {
    // Labels sit right-aligned in columns 1 and 4 with their values left-aligned in columns 2 and
    // 5, so column 3 stays empty as a gap.
    panTop.add(new TextItem(fontBig,frc,"Treatment Plan Summary"), 
        new PrintGBC(1,row,5,1,0,0,PrintGBC.CENTER,PrintGBC.NONE));
    row++;
    panTop.add(new TextItem(fontN,frc,"Member Name - "), 
        new PrintGBC(1,row,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
    panTop.add(new TextItem(fontN,frc,getPatientName()), 
        new PrintGBC(2,row,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    panTop.add(new TextItem(fontN,frc,"Printed - "), 
        new PrintGBC(4,row,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
    panTop.add(new TextItem(fontN,frc,DateUtils.formatStringNonTime(new Date())), 
        new PrintGBC(5,row,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    //======= Row 2 dob ===============
    row++;
    String stDOB = DateUtils.formatJodaLocalDate(_pa.getDoB());
    final PatientPayorSet pset = 
      _pa.getPatientPayorSet(_session, _pa.getMainPayor());
    panTop.add(new TextItem(fontN,frc,"Date of Birth - "), 
        new PrintGBC(1,row,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
    panTop.add(new TextItem(fontN,frc,stDOB), 
        new PrintGBC(2,row,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    panTop.add(new TextItem(fontN,frc,"Member ID - "), 
        new PrintGBC(4,row,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
    panTop.add(new TextItem(fontN,frc,pset==null?"":pset.getAccount1()), 
        new PrintGBC(5,row,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));    
    //======= Row 3 facility ===============
    row++;
    panTop.add(new TextItem(fontN,frc,"Facility - "), 
        new PrintGBC(1,row,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
    // String concatenation prints a null facility as the text "null".
    String stf = _pa.getFacility() + "";
    panTop.add(new TextItem(fontN,frc,stf), 
        new PrintGBC(2,row,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    panTop.add(new TextItem(fontN,frc,"CM Facility - "), 
        new PrintGBC(4,row,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
    stf = _pa.getCMFacility() + "";
    panTop.add(new TextItem(fontN,frc,stf), 
        new PrintGBC(5,row,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    //======= Row 4 expiration ===============
    row++;
    String stEff = "";
    String stExp = "";
    // The computed dates can be null, and each then prints blank. From is a DateTime and Through
    // is a LocalDate, each with its own formatter.
    LocalDate calcExp = _pa.computeExpires();
    DateTime calcEff = _pa.computeEffective();
    if (calcEff != null) stEff = DateUtils.formatJodaDateTime(calcEff);
    // The date printed is the computed expiration, not the stored getExpires().
    if (calcExp != null) stExp = DateUtils.formatJodaLocalDate(calcExp);
    panTop.add(new TextItem(fontN,frc,"From - "), 
        new PrintGBC(1,row,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
    panTop.add(new TextItem(fontN,frc,stEff), 
        new PrintGBC(2,row,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    panTop.add(new TextItem(fontN,frc,"Through - "), 
        new PrintGBC(4,row,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
    panTop.add(new TextItem(fontN,frc,stExp), 
        new PrintGBC(5,row,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    return row;
  }
  /** 
   * Table of the authorizations, sorted
   */
  public int services(PrintContainer panTop, int row) {
    panTop.add(new TextItem(fontMid,frc,"Summary"), 
        new PrintGBC(1,row,5,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    row += 1;
    //======= Assemble report standard data table ========
    PrintContainer tControl = new PrintContainer(1);
    int trow = 1;
    tControl.add(new TextItem(fontN,frc,"Payor"), 
        new PrintGBC(1,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    tControl.add(new TextItem(fontN,frc,"ProviderID"), 
        new PrintGBC(2,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    tControl.add(new TextItem(fontN,frc,"Code"), 
        new PrintGBC(3,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    tControl.add(new TextItem(fontN,frc,"Service"), 
        new PrintGBC(4,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    tControl.add(new TextItem(fontN,frc,"PayorID"), 
        new PrintGBC(5,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    tControl.add(new TextItem(fontN,frc,"From"), 
        new PrintGBC(6,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
    tControl.add(new TextItem(fontN,frc,"Through"), 
        new PrintGBC(7,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));

    tControl.add(new TextItem(fontN,frc,"Units"), 
        new PrintGBC(8,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));

    trow++;
    //======= Put in report rows =======================
    if (_pa.getAuths() != null) {
      // The auths are copied into a new list before sorting, so the sort uses Authorization's
      // natural order and leaves the order of _pa.getAuths() unchanged.
      List auths = new ArrayList(10);
      auths.addAll(_pa.getAuths());
      Collections.sort(auths);
      for (Object o: auths) {
        Authorization auth = (Authorization)o;
        String stCodeServ = "";
        String stCode = "";
        // asOf is the date used for the service lookup and for the case-management test below.
        LocalDate asOf = auth.getEffective(_pa);
        Code code = auth.getCode();
        if (code != null) {
          stCode = code.getShortName();
          TxService serv = _session.getTxService(auth.getPayor(), code, asOf);
          if (serv == null) stCodeServ = "UNKNOWN";
          else stCodeServ = serv.toString();
        }
        // Authorizations with no code are skipped. A code with no matching service still prints,
        // as UNKNOWN.
        if (stCodeServ.equals("")) continue;
        String stFacRate = "";
        String idProvider;
        // For case-management codes the provider ID comes from the CM facility payor set,
        // otherwise from the facility payor set. Either way it is account 4.
        if (code.isCaseManagement(_session,new LocalDate(asOf)))
          idProvider = _pa.getFacilityPayorSetCM(_session,auth.getPayor()).getAccount4();
        else 
          idProvider = _pa.getFacilityPayorSet(_session, auth.getPayor()).getAccount4();
        String nbrPA = auth.getPANumber();
        // An empty PA number is replaced by the status text. getPANumber must not return null
        // here.
        if (nbrPA.equals("")) nbrPA = auth.getStatus().toString();
        String end = "";
        // Through and From use the stored no-arg dates and print blank when null.
        if (auth.getExpires() != null) end = DateUtils.formatJodaLocalDate(auth.getExpires());
        String eff = "";
        if (auth.getEffective() != null) eff = DateUtils.formatJodaLocalDate(auth.getEffective());

        tControl.add(new TextItem(fontN,frc,auth.getPayor() + ""), 
            new PrintGBC(1,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,idProvider), 
            new PrintGBC(2,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,stCode), 
            new PrintGBC(3,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,stCodeServ), 
            new PrintGBC(4,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,nbrPA), 
            new PrintGBC(5,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,eff), 
            new PrintGBC(6,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,end), 
            new PrintGBC(7,trow,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
        int units = auth.getGranted();
        // Granted units are shown unless they are 0, and then proposed units are shown. For
        // example, granted 0 and proposed 12 prints 12.
        if (auth.getGranted() == 0) units = auth.getProposed();
        tControl.add(new TextItem(fontN,frc,units+""), 
            new PrintGBC(8,trow,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
        trow++;
      }  // end auths
    }  // end has auths
      
    // Add standard data table to the current row
    panTop.add(tControl, new PrintGBC(1,row,5,1,0,0,PrintGBC.CENTER,PrintGBC.NONE)); 
    row++;
    return row;
  }
  /** 
   * One panel per extent, sorted; optionally with usage sums
   */
  public int details(PrintContainer panTop, int row, boolean showSums) {
    // Extents print in their natural sort order, one panel each.
    List exs = _pa.getExtents();
    Collections.sort(exs);
    for (Object o: exs) {
      AuthExtent ex = (AuthExtent)o;
      PrintContainer tControl = new PrintContainer(1);
      int r = 1;
      String bundleName = ex.getBundle()==null?"NONE":ex.getBundle().toString();
      // The period label comes from the first extent authorization, so each extent needs at least
      // one.
      AuthExtentAuthorization aea = ex.getAuthExtentAuthorizations().get(0);
      String startStr = DateUtils.formatJodaLocalDate(ex.getEffective());
      String endStr = DateUtils.formatJodaLocalDate(DateUtils.calcThru(ex.getExpires()));
      String panel = "Extent period " + aea.getExtent() + 
        " (from " + startStr  + " to " + endStr + "), bundle is " + bundleName + 
        ", payor is " + ex.getPayor().toString();
      // This grid starts at column 0 and the title spans 7 columns, unlike the 1-based columns of
      // the other sections.
      tControl.add(new TextItem(fontB,frc,panel), 
          new PrintGBC(0,r,7,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
      r++;
      // With sums on, a header row is followed by one row per usage. Total is hard + soft, Paid
      // shows hard and Unpaid shows soft. For example, hard 3 and soft 2 prints Total 5, Paid 3,
      // Unpaid 2.
      if (showSums) {
        tControl.add(new TextItem(fontN,frc,"Code"), 
            new PrintGBC(0,r,4,1,1,0,PrintGBC.WEST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,"Total"), 
            new PrintGBC(4,r,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,"Paid"), 
            new PrintGBC(5,r,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,"Unpaid"), 
            new PrintGBC(6,r,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,"Granted"), 
            new PrintGBC(7,r,1,1,0,0,PrintGBC.EAST,PrintGBC.NONE));
        r++;
        for (AuthUsage use: ex.getAuthUsages()) {
          tControl.add(new TextItem(fontN,frc,use.getAuthorization().getCode().toString()), 
              new PrintGBC(0,r,4,1,1,0,PrintGBC.WEST,PrintGBC.HORIZONTAL));
          tControl.add(new TextItem(fontN,frc,(use.getHard()+use.getSoft())+""), 
              new PrintGBC(4,r,1,1,1,0,PrintGBC.EAST,PrintGBC.HORIZONTAL));
          tControl.add(new TextItem(fontN,frc,use.getHard()+""), 
              new PrintGBC(5,r,1,1,1,0,PrintGBC.EAST,PrintGBC.HORIZONTAL));
          tControl.add(new TextItem(fontN,frc,use.getSoft()+""), 
              new PrintGBC(6,r,1,1,1,0,PrintGBC.EAST,PrintGBC.HORIZONTAL));
          tControl.add(new TextItem(fontN,frc,use.getGranted()+""), 
              new PrintGBC(7,r,1,1,1,0,PrintGBC.EAST,PrintGBC.HORIZONTAL));
          r++;
        }
      } // end has usages
      // Each extent panel takes one row of panTop, with both weights at 1.
      panTop.add(tControl, new PrintGBC(0,row,7,1,1,1,PrintGBC.WEST,
          PrintGBC.NONE));
      row += 1;
    } // end exts
    return row;
  }
  /** 
   * Problems, goals and objectives of the tx plan
   */
  public int goals(PrintContainer panTop, int row) {
    // With no tx plan the whole section is omitted and row is returned unchanged.
    if (_txPlan != null) {
      panTop.add(new TextItem(fontMid,frc,"Goals and Objectives"), 
        new PrintGBC(1,row,5,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
      row += 1;
      List plist = _txPlan.getProblems();
      // Each problem gets its own sub-container with its name, goal and lettered objectives,
      // placed on one row of panTop.
      for (int i = 0; i < plist.size(); i++) {
        int r = 1;
        PrintContainer tControl = new PrintContainer(1);
        tControl.add(new TextItem(fontN,frc,"Prob " + (i + 1) + ":"), 
            new PrintGBC(1,r,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,((Problem)plist.get(i)).getName()), 
            new PrintGBC(2,r,2,1,1,0,PrintGBC.WEST,PrintGBC.HORIZONTAL));
        r++;
        tControl.add(new TextItem(fontN,frc,"Goal " + (i + 1) + ":"), 
            new PrintGBC(1,r,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
        tControl.add(new TextItem(fontN,frc,((Problem)plist.get(i)).getGoal()), 
            new PrintGBC(2,r,2,1,1,0,PrintGBC.WEST,PrintGBC.HORIZONTAL));
        r++;
        List olist = ((Problem)plist.get(i)).getObjectives();
        for (int j = 0; j < olist.size(); j++) {
          tControl.add(new TextItem(fontN,frc," "), 
              new PrintGBC(1,r,1,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
          // The label is the 1-based problem number plus a letter counted from 'a'. For example,
          // the second objective of problem 3 is labeled "3b: ".
          String name = "" + (i + 1) + (char)('a' + j) + ": " +
          ((Objective)olist.get(j)).getName();
          tControl.add(new TextItem(fontN,frc,name), 
              new PrintGBC(2,r,2,1,0,0,PrintGBC.WEST,PrintGBC.NONE));
          r++;
        }
        panTop.add(tControl, new PrintGBC(1,row,5,1,0,0,PrintGBC.CENTER,
            PrintGBC.NONE));
        row += 1;
      }
    }
    return row;
  }
  
} // end class def
