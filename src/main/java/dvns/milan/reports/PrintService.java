/*
 * Lays out and prints a one- or two-page progress note for a single sequence of a service: a
 * barcode header, an info block, the main service fields, a payor table, treatment-plan goals, the
 * note fields and a signature footer. The constructor runs draw twice with a null Graphics2D.
 * Those passes check that the required data is present and measure the note fields, which sets
 * _pages and _lastNote. print later replays draw with a real Graphics2D for each page index the
 * printing system asks for. Each section method takes the running y coordinate and returns the y
 * where the next section begins. The nested TextItem and RectangleItem classes clip shapes to the
 * page bounds in _max.
 */
package dvns.milan.reports;

import dvns.data.VBitSet;
import dvns.milan.data.Chart;
import dvns.milan.data.Client;
import dvns.milan.data.Code;
import dvns.milan.data.CodeField;
import dvns.milan.data.CodePayor;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.Problem;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxPlan;
import dvns.milan.data.User;
import dvns.util.gridprint.PrintItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;

import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/** Generates a Service printout. **/

public class PrintService implements Pageable, Printable
{
  /**
   * Index into the service's sequence list that every section reads from; the public constructor
   * picks the last sequence.
   */
  protected int _seq;
  /**
   * Either 1 or 2. It is raised to 2 only by the measuring pass in drawNoteSection when a note
   * field does not fit on the first page.
   */
  protected int _pages = 1;
  /**
   * Ordinal of the first note field moved to page two. Page one draws fields with a smaller
   * ordinal and page two draws the rest; the starting value of 9999 keeps every field on page one
   * until an overflow lowers it.
   */
  protected int _lastNote = 9999;
  /**
   * Top edge of the footer box; note content must end above this y.
   */
  protected float _maxY = 710.0f;
  protected Session _session;
  protected Service _svc;
  /**
   * Usable drawing bounds. TextItem and RectangleItem come out empty (invalid) for shapes whose
   * origin falls outside them, and they clip widths and heights to them.
   */
  protected Rectangle2D _max;
  protected Chart _chart;
  /**
   * Exposed through getItems; draw never adds to this map.
   */
  protected HashMap<String,ScanItem> _items;
  protected DateTimeFormatter _fmtJoda = DateTimeFormat.forPattern("MM/dd/yyyy hh:mma zz");
  protected DateTimeFormatter _fmtJoda2 = DateTimeFormat.forPattern("MM/dd/yyyy");
  /**
   * Identity transform, no antialiasing, fractional metrics on. print sets the same
   * fractional-metrics hint so that printed text widths agree with widths measured here.
   */
  protected FontRenderContext _frc = new FontRenderContext(null,false,true);

  protected static final Color _fColor = Color.BLACK;
  protected static final Font _bFont = new Font("Helvetica",Font.BOLD,10);
  protected static final Font _nFont = new Font("Helvetica",Font.PLAIN,10);

  protected static final boolean _debug = false;

  public PrintService(Session session, Chart chart, Service svc) throws PrinterException
  {
    // Prints the most recent sequence, found at index size-1.
    this(session,chart,svc,svc.getSequences().size()-1);
  }

  /**
   * Throws PrinterException from the measuring passes when required data is missing or a note
   * field cannot fit on two pages.
   */
  protected PrintService(Session session, Chart chart, Service svc, int seq) throws PrinterException
  {
    _svc = svc;
    _seq = seq;
    _session = session;
    _chart = chart;
    _items = new HashMap<String,ScanItem>();

    PageFormat pf = this.getFormat();
    // The default Paper is US Letter (612 x 792 points), so the bounds come to 596 x 776 points.
    _max = new Rectangle2D.Float(0,0,(float)pf.getPaper().getWidth()-16.0f,(float)pf.getPaper().getHeight()-16.0f);

    // Both passes run before any printing with a null Graphics2D, so nothing is drawn. Page 0 sets
    // _pages and _lastNote; page 1 then checks that the overflow part fits and throws if it does
    // not.
    this.draw(null,0);
    this.draw(null,1);
  }

  /**
   * Builds a new portrait Letter format on each call, with the imageable area starting 35 points
   * in and 72 points smaller in each dimension than the paper.
   */
  public PageFormat getFormat()
  {
    Paper paper = new Paper();
    PageFormat pageFormat = new PageFormat();

    pageFormat.setOrientation(PageFormat.PORTRAIT);
    paper.setImageableArea(35.0,35.0,paper.getWidth()-72.0,paper.getHeight()-72.0);
    pageFormat.setPaper(paper);

    return pageFormat;
  }

  /**
   * Valid only after the constructor's measuring passes have run.
   */
  public int getNumberOfPages()
  {
    return _pages;
  }

  /**
   * Every page uses the same format, so the index is ignored.
   */
  public PageFormat getPageFormat(int pageIndex)
  {
    return this.getFormat();
  }

  /**
   * Both pages are rendered by this object; print chooses the content by page index.
   */
  public Printable getPrintable(int pageIndex)
  {
    return this;
  }

  public boolean getDebug()
  {
    return _debug;
  }

  public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException
  {
    // Before using it, we must cast the Graphics to a Graphics2D.
    Graphics2D g2 = (Graphics2D)g;
    // Matches the fractional-metrics setting of _frc so that line breaks computed during layout
    // still fit when the text is drawn.
    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);

    // Index 0 always exists. Index 1 exists only when _pages is 2; otherwise case 1 falls through
    // to NO_SUCH_PAGE.
    switch(pageIndex)
    {
      case 0  : this.draw(g2,pageIndex);
                return PAGE_EXISTS;
      case 1  : if(_pages==2)
                {
                  this.draw(g2,pageIndex);
                  return PAGE_EXISTS;
                }
      default : return NO_SUCH_PAGE;
    }
  }

  public HashMap<String,ScanItem> getItems()
  {
    return _items;
  }

  /**
   * With g null, the section methods only measure and validate. The order matters because each
   * section starts at the y the previous one returned. The info, main, payor and goal sections
   * draw only on page 0; on page 1 they return y unchanged, so the notes start near the top.
   */
  protected void draw(Graphics2D g, int page) throws PrinterException
  {
    // The watermark comes first so that the note text is drawn over it.
    if((_session.getDatabase()==Session.Database.TRAINING) && g!=null) this.drawWatermark(g);
    if(g!=null) this.drawHeader(g,page);

    float y = this.drawInfoSection(g,page,null);
    y = this.drawMainSection(g,y,page,this.getMainItems(null,null));
    y = this.drawPayorSection(g,y,page,this.getPayorItems(),null);
    y = this.drawGoalSection(g,y,page,this.getGoalItems());
    y = this.drawNoteSection(g,y,page,this.getNoteItems(null));

    if(g!=null) this.drawFooter(g,page);
  }

  /** This might use some cleaning up. **/
  private List<ServiceItem> getMainItems(VBitSet flags, Lookup lookup)
  {
    // Builds the two-column field list for the main section. Ordinals set the print order after
    // sorting, and the span flag decides whether an item takes a full row. A null flags or lookup
    // falls back to the client's note fields or the sequence's code group.
    List<ServiceItem> list = new ArrayList<ServiceItem>();
    String desc;

    ServiceSequence seq = _svc.getSequences().get(_seq);
    if(lookup==null) lookup = seq.getCodeGroup();

    Client client = _session.getUser().getClient();

    // The primary code at the service start date decides whether the group, method and GAF fields
    // are added below; with no code found, none of them appear.
    Code code = _session.getPrimaryCode(seq.getFacility(),_chart.getPatient(),lookup,seq.getStartDate().toLocalDate());

    // Dynamic values
    if(flags==null) flags = client.getNoteFields();

    // Start
    desc = "UNKNOWN";
    if(seq.getStartDate()!=null) desc = _fmtJoda.print(seq.getStartDate());
    list.add(new ServiceItem(10,false,"START","Service Start:",desc));

    // Stop
    desc = "UNKNOWN";
    if(seq.getStartDate()!=null)
    {
      // Stop time is the start time plus the billing duration in seconds. For example, a 10:00AM
      // start with 3000 seconds prints 10:50AM.
      MutableDateTime mdt = seq.getStartDate().toMutableDateTime();
      mdt.addSeconds(seq.getBillDuration());
      desc = _fmtJoda.print(mdt);
    }
    list.add(new ServiceItem(20,false,"STOP","Service Stop:",desc));

    // Billing duration
    desc = ((seq.getBillDuration()/60)+"");
    // Whole minutes, truncated by integer division: 3059 seconds prints 50.
    list.add(new ServiceItem(30,false,"BILLDUR","Duration:",desc));

    // Full duration
    if(flags.get(Client.TOTALDUR))
    {
      desc = ((seq.getTotalDuration()/60)+"");
      list.add(new ServiceItem(40,false,"TOTALDUR","Full Duration:",desc));
    }

    // Setting
    if(flags.get(Client.SETTING))
    {
      desc = seq.getSetting()+"";
      list.add(new ServiceItem(70,false,"SETTING","Setting:",desc));
    }

    // Progress
    if(flags.get(Client.PROGRESS))
    {
      desc = seq.getProgress()+"";
      list.add(new ServiceItem(80,false,"PROGRESS","Progress:",desc));
    }

    // Mileage
    if(flags.get(Client.MILEAGE))
    {
      desc = seq.getMileage()+"";
      list.add(new ServiceItem(90,false,"MILEAGE","Mileage:",desc));
    }

    // Next appt
    if(flags.get(Client.NEXTAPPT))
    {
      desc = "UNKNOWN";
      if(seq.getNextAppt()!=null) desc = _fmtJoda.print(seq.getNextAppt());
      list.add(new ServiceItem(100,false,"NEXTAPPT","Next Appt:",desc));
    }

    // Group size
    if((code!=null) && code.getFlag(Code.Flags.GROUP))
    {
      // Group size and group focus are added only for codes flagged as group services. Focus is a
      // spanning item because its text can be long.
      desc = seq.getGroupSize()+"";
      list.add(new ServiceItem(140,false,"GRPSIZE","Group Size:",desc));

      // Group focus
      desc = "UNKNOWN";
      if((seq.getGroupFocus()!=null) && (seq.getGroupFocus().length()>0)) desc = seq.getGroupFocus();
      list.add(new ServiceItem(150,true,"GRPFOCUS","Group Focus:",desc));
    }

    // Tx Method used
    if((code!=null) && code.getFlag(Code.Flags.REQ_METHOD))
    {
      desc = "None";
      if(seq.getTxApp()!=null) desc = seq.getTxApp()+"";
      list.add(new ServiceItem(160,false,"TXMETHOD","TxMethod:",desc));
    }

    // Gaf
    if((code!=null) && code.getFlag(Code.Flags.REQ_GAF))
    {
      // A stored value of 0 means no level was entered, so it prints as UNKNOWN rather than 0.
      desc = (seq.getGAFBegin()==0) ? "UNKNOWN" : (seq.getGAFBegin()+"");
      list.add(new ServiceItem(170,false,"GAFBEGIN","LOF Begin:",desc));

      desc = (seq.getGAFEnd()==0) ? "UNKNOWN" : (seq.getGAFEnd()+"");
      list.add(new ServiceItem(171,false,"GAFEND","LOF End:",desc));
    }

    return list;
  }

  /**
   * Returns the billing rows for the sequence, or an empty list when nothing should be billed.
   * Callers treat an empty list as "Not Billable". drawInfoSection calls this again for the
   * service code line.
   */
  private List<PayorItem> getPayorItems() throws PrinterException
  {
    List<PayorItem> list = new ArrayList<PayorItem>();

    ServiceSequence seq = _svc.getSequences().get(_seq);
    // A sequence flagged NOBILL still queries payors, but its list is emptied below.
    boolean priv = seq.getFlag(ServiceSequence.Flags.NOBILL.getId());

    if(seq.getCodeGroup()!=null)
    {
      try
      {
        // The lookup uses the facility, the patient, the code group and the start date, so results
        // follow the payor setup in effect on that day.
        list = _session.getPayorItems(seq.getFacility(),_chart.getPatient(),seq.getCodeGroup(),seq.getStartDate().toLocalDate(),priv);
      }
      catch(Exception ex)
      {
        // A failed lookup is only logged. The list keeps its empty starting value and the note
        // prints as not billable instead of failing.
        ex.printStackTrace();
      }
      // The first item's code stands for the whole set: if it is flagged NOBILL, the payor table
      // is dropped.
      if(list==null || priv || (list.size()>0 && list.get(0).getCode().getFlag(Code.Flags.NOBILL))) list = new ArrayList<PayorItem>();
    }

    return list;
  }

  /** This might use some cleaning up. **/
  private List<ServiceItem> getNoteItems(Lookup lookup) throws PrinterException
  {
    // Builds one item per code field defined for the code group at the start date. A saved value
    // is used when one exists at the field's ordinal; otherwise a blank field of the matching type
    // is used, so unfilled fields still print.
    List<ServiceItem> list = new ArrayList<ServiceItem>();

    ServiceSequence seq = _svc.getSequences().get(_seq);
    if(lookup==null) lookup = seq.getCodeGroup();
    Client client = _session.getUser().getClient();
    ServiceField[] fields = seq.getNoteFields();

    // The field set is resolved by date, so older notes print with the fields that applied when
    // the service took place.
    List<CodeField> cfi = _session.getCodeFields(lookup,seq.getStartDate().toLocalDate());
    for(CodeField cf : cfi)
    {
      try
      {
        ServiceField pi = null;
        // The saved array is indexed by field ordinal. An ordinal past its end throws here and is
        // rethrown below as a PrinterException.
        if((fields!=null) && fields[cf.getOrdinal()]!=null)
        {
          pi = fields[cf.getOrdinal()];
        }
        else
        {
          // A field type not listed leaves pi null, and drawNoteSection then stops with "Note text
          // is missing!".
          switch(cf.getType())
          {
            case TEXT  : pi = new ServiceField.Text(); break;
            case CHAR  : pi = new ServiceField.Char(); break;
            case CHECK : pi = new ServiceField.Check(cf.getParams()); break;
            case RADIO : pi = new ServiceField.Radio(cf.getParams()); break;
          }
        }
        list.add(new ServiceItem(cf.getOrdinal(),"NOTE",cf.getDescription(),cf.getFlags(),pi));
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
        // Any failure while building a note item aborts the printout instead of dropping that
        // field.
        throw new PrinterException(ex.getMessage());
      }
    }

    return list;
  }

  /**
   * Lists the problem, goal and objective chosen for the sequence from its treatment plan. The
   * list is empty when there is no chart or no plan.
   */
  protected List<ServiceItem> getGoalItems() throws PrinterException
  {
    List<ServiceItem> list = new ArrayList<ServiceItem>();

    ServiceSequence ss = _svc.getSequences().get(_seq);

    if(_chart!=null)
    {
      TxPlan txp = _chart.getTxPlan(ss.getTxPlan());

      if(txp!=null)
      {
        List<Problem> problems = txp.getProblems();
        int[] probOrds = ss.getProbOrds();
        // Problem ordinals are read until the first 0 or the end of the array, so 0 marks an
        // unused slot.
        for(int o=0;(o<probOrds.length) && probOrds[o]!=0;o++)
        {
          // Stored problem and objective ordinals are 1-based; ordinal 1 is list index 0.
          Problem problem = problems.get(probOrds[o]-1);
          // All three items share ordinal o, and their names start with 1, 2 and 3. Sorting by
          // ordinal and then name therefore keeps problem, goal, objective in that order within
          // each slot; for o=0 the names are 1PROBLEM0, 2GOAL0 and 3OBJECTIVE0.
          list.add(new ServiceItem(o,"1PROBLEM"+o,ServiceSequence.PST[o]+" Problem:",problem.getName()));
          list.add(new ServiceItem(o,"2GOAL"+o,ServiceSequence.PST[o]+" Goal:",problem.getGoal()));
          List<Objective> objs = problem.getObjectives();
          // The objective ordinal at the same slot index picks from that problem's objectives.
          Objective obj = objs.get(ss.getObjOrds()[o]-1);
          list.add(new ServiceItem(o,"3OBJECTIVE"+o,ServiceSequence.PST[o]+" Objective:",obj.toString()));
        }
      }
    }

    return list;
  }

  /**
   * Measures with _frc, the same context TextItem uses, so column positions agree with the
   * wrapping.
   */
  protected float calcWidth(Font font, String str)
  {
    return (float)font.getStringBounds(str,_frc).getWidth();
  }

  /**
   * Draws large gray text across the page for training-database printouts, then restores the
   * transform and color so later sections are unaffected.
   */
  protected void drawWatermark(Graphics2D g) throws PrinterException
  {
    AffineTransform savedTransform = g.getTransform();
    // Rotating by -60 degrees around (200,700) runs the text diagonally up toward the upper right.
    g.translate(200,700);
    g.rotate(-1*Math.PI/3);
    g.setFont(new Font("Times New Roman",Font.PLAIN,140));
    Color color = g.getColor();
    g.setColor(new Color(0.7f,0.7f,0.7f));
    g.drawString("TRAINING",0,0);
    g.setColor(color);
    g.setTransform(savedTransform);
  }

  /** Prints out a type128B bar code. **/
  protected void drawBarcode(Graphics2D g) throws PrinterException
  {
    int barcodeX = 109;
    int barcodeY = 32;

    try
    {
      // The content is N, the service id, a dash and the 1-based sequence number; service 4521,
      // sequence index 0 encodes N4521-1.
      Barcode barcode = BarcodeFactory.createCode128B("N"+_svc.getId()+"-"+(_seq+1));
      barcode.setBarWidth(1);
      barcode.setBarHeight(8);
      barcode.setFont(_bFont);
      barcode.draw(g,barcodeX,barcodeY);
    }
    catch(Exception ex)
    {
      throw new PrinterException(ex.getMessage());
    }
  }

  /**
   * The header holds only the barcode, drawn at a fixed position above the info block.
   */
  protected void drawHeader(Graphics2D g, int page) throws PrinterException
  {
    this.drawBarcode(g);
  }

  /** Info Section
    *
    * Prints information about the client, therapist, service, 
    * and CPT code used, if any.
    **/
  protected float drawInfoSection(Graphics2D g, int page, String servDesc) throws PrinterException
  {
    // Rows start at y=80, just under the rule at y=79. On any page but 0 nothing is drawn and 80
    // is returned, because height stays 0.
    float y = 80f;
    float height = 0f;

    float baseX = 40f;
    float vertX = 115f;

    float baseX2 = 300f;
    float vertX2 = 375f;

    // Only page 0 checks the data. The constructor's first measuring pass runs this, so missing
    // data stops construction before printing begins.
    if(page==0)
    {
      // Make sure info is not null
      String required = " is required to print the service!";
      if(_session==null) throw new PrinterException("A Session"+required);
      if(_chart.getPatient()==null) throw new PrinterException("A Patient"+required);
      if((_svc==null) || (_svc.getId()==0))
      {
        throw new PrinterException("An ID number"+required+"\nYou must be online to get an ID number.");
      }
      ServiceSequence seq = _svc.getSequences().get(_seq);
      if(seq==null) throw new PrinterException("A ServiceSequence"+required);
      if(seq.getFacility()==null) throw new PrinterException("A Facility"+required);
      if(seq.getTherapist()==null) throw new PrinterException("A Therapist"+required);
      // A caller-supplied service description replaces the code group as the text of the Service
      // row, so only then may the group be missing.
      if((seq.getCodeGroup()==null) && (servDesc==null)) throw new PrinterException("A CodeGroup"+required);
      Client client = _session.getUser().getClient();
      if(client==null) throw new PrinterException("A Client"+required);
      VBitSet flags = client.getNoteFields();

      // Address
      float width = 0f;
      // The widest of the three address lines sets the width of the address box.
      String temp = client.getTitle();
      if(this.calcWidth(_nFont,temp)>width) width = this.calcWidth(_nFont,temp);
      temp = client.getCity() +", "+client.getState()+" "+client.getZipCode();
      if(this.calcWidth(_nFont,temp)>width) width = this.calcWidth(_nFont,temp);
      temp = client.getPhone();
      if(this.calcWidth(_nFont,temp)>width) width = this.calcWidth(_nFont,temp);
      // Adds 4 points of padding on the right, since the box is aligned against x=560.
      width = width+4f;

      String address = client.getTitle()+"\n"+client.getCity()+", "+client.getState()+" "+client.getZipCode()+"\n"+client.getPhone();
      // A 0.5-point-tall border rectangle draws as a horizontal rule across the page.
      Rectangle2D.Float rect = new Rectangle2D.Float(39f,79f,521f,0.5f);
      RectangleItem ri = new BorderItem(rect,_max);
      if(ri.isValid()) ri.draw(g,_fColor);

      // The box is right-aligned at x=560. A widest line of 150 gives width 154 and a text
      // rectangle starting at x=406.
      rect = new Rectangle2D.Float(560f-width,79f,width,60f);
      TextItem ti = new TextItem(_nFont,_frc,address,rect,_max);
      if(ti.isValid()) ti.draw(g,_fColor,_nFont);

      // The border is 4 points taller and wider than the text and starts 4 points further left, so
      // the text sits inside its edge.
      height = 4f+(float)ti.getRectangle().getHeight();
      rect = new Rectangle2D.Float(556f-width,79f,width+4f,height);
      ri = new BorderItem(rect,_max);
      if(ri.isValid()) ri.draw(g,_fColor);

      // Facility
      rect = new Rectangle2D.Float(baseX,y,200f,100f);
      ti = new TextItem(_bFont,_frc,"Facility:",rect,_max);
      if(ti.isValid()) ti.draw(g,_fColor,_bFont);

      // One label line plus 2 points of spacing. This step is used for every row of the block.
      height = 2f+(float)ti.getRectangle().getHeight();

      rect = new Rectangle2D.Float(vertX,y,500f,height);
      ti = new TextItem(_nFont,_frc,seq.getFacility()+"",rect,_max);
      if(ti.isValid()) ti.draw(g,_fColor,_nFont);
      y = y+height;

      // Therapist
      rect = new Rectangle2D.Float(baseX,y,200f,height);
      ti = new TextItem(_bFont,_frc,"Therapist:",rect,_max);
      if(ti.isValid()) ti.draw(g,_fColor,_bFont);

      rect = new Rectangle2D.Float(vertX,y,500f,height);
      ti = new TextItem(_nFont,_frc,seq.getTherapist()+"",rect,_max);
      if(ti.isValid()) ti.draw(g,_fColor,_nFont);
      y = y+height;

      // Client
      rect = new Rectangle2D.Float(baseX,y,200f,height);
      ti = new TextItem(_bFont,_frc,"Member:",rect,_max);
      if(ti.isValid()) ti.draw(g,_fColor,_bFont);

      rect = new Rectangle2D.Float(vertX,y,500f,height);
      ti = new TextItem(_nFont,_frc,_chart.getPatient()+"",rect,_max);
      if(ti.isValid()) ti.draw(g,_fColor,_nFont);
      y = y+height;

      // Service Desc
      servDesc = (servDesc==null) ? seq.getCodeGroup()+"" : servDesc;
      rect = new Rectangle2D.Float(baseX,y,200f,height);
      ti = new TextItem(_bFont,_frc,"Service:",rect,_max);
      if(ti.isValid()) ti.draw(g,_fColor,_bFont);

      rect = new Rectangle2D.Float(vertX,y,500f,height);

      // Print billing code beside service description
      if(client.getNoteConfig(Client.SVCCODE) && this.getPayorItems().size()>0) servDesc += " - Code: "+this.getPayorItems().get(0).getCode().getCodeNum()+" "+this.getPayorItems().get(0).getCode().getModifiers();

      ti = new TextItem(_nFont,_frc,servDesc,rect,_max);
      if(ti.isValid()) ti.draw(g,_fColor,_nFont);

      // DiagCode
      if(flags.get(Client.DIAGCODE))
      {
        y = y+height;
        // Prints only the code unless the client asks for the full diagnosis text, which needs a
        // diagnosis to be present.
        String dc = (seq.getDiagCode()==null) ? "" : (seq.getDiagCode().getCode()+"");
        if(client.getNoteConfig(Client.FULLDIAG) && seq.getDiagCode()!=null) dc = seq.getDiagCode().toString();

        rect = new Rectangle2D.Float(baseX,y,200f,height);
        ti = new TextItem(_bFont,_frc,"DiagCode:",rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_bFont);

        rect = new Rectangle2D.Float(vertX,y,500f,height);
        ti = new TextItem(_nFont,_frc,dc,rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_nFont);
      }

      // DoB
      if(flags.get(Client.DOB))
      {
        y = y+height;
        // Skips a row when DiagCode is off, so DOB stays on the same row whether or not DiagCode
        // is shown.
        if(!flags.get(Client.DIAGCODE)) y = y+height;

        rect = new Rectangle2D.Float(baseX,y,200f,height);
        ti = new TextItem(_bFont,_frc,"DOB:",rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_bFont);

        rect = new Rectangle2D.Float(vertX,y,500f,height);
        ti = new TextItem(_nFont,_frc,_fmtJoda2.print(_chart.getPatient().getDoB()),rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_nFont);
      }
    }

    // The bottom of the last row drawn becomes the starting y for the main section.
    return y+height;
  }

  /**
   * Lays items out in two columns. A non-spanning item may share its row with the next
   * non-spanning item; a spanning item always takes a row by itself.
   */
  protected float drawMainSection(Graphics2D g, float y, int page, List<ServiceItem> list)
  throws PrinterException
  {
    float height = 0f;

    float baseX = 40f;
    float vertX = 115f;

    float baseX2 = 300f;
    float vertX2 = 375f;
    boolean right = true;

    if(page==0)
    {
      // The sample text only supplies the height of one bold line. Stepping y back by that height
      // lets the first row's increment land it on the incoming y.
      Rectangle2D.Float rect = new Rectangle2D.Float(baseX,y,200f,20f);
      TextItem ti = new TextItem(_bFont,_frc,"Wazzup",rect,_max);
      height = 2f+(float)ti.getRectangle().getHeight();
      y = y-height;

      Collections.sort(list);
      for(ServiceItem item : list)
      {
        // right == true means the next item must start a new row at the left. A non-spanning item
        // placed there clears it so the next item goes to the right column (x=300); a spanning
        // item sets it so the following item starts a new row. Order START, STOP, BILLDUR puts
        // START and STOP on one row and BILLDUR on the next.
        if(right || item.getSpan())
        {
          right = item.getSpan();
          y = y+height;
          rect = new Rectangle2D.Float(baseX,y,200f,height);
          ti = new TextItem(_bFont,_frc,item.getLabel(),rect,_max);
          if(ti.isValid()) ti.draw(g,_fColor,_bFont);

          rect = new Rectangle2D.Float(vertX,y,600f,height);
          ti = new TextItem(_nFont,_frc,item.getValue(),rect,_max);
          if(ti.isValid()) ti.draw(g,_fColor,_nFont);
        }
        else
        {
          right = true;
          rect = new Rectangle2D.Float(baseX2,y,200f,height);
          ti = new TextItem(_bFont,_frc,item.getLabel(),rect,_max);
          if(ti.isValid()) ti.draw(g,_fColor,_bFont);

          rect = new Rectangle2D.Float(vertX2,y,600f,height);
          ti = new TextItem(_nFont,_frc,item.getValue(),rect,_max);
          if(ti.isValid()) ti.draw(g,_fColor,_nFont);
        }
      }
    }

    return y+height;
  }

  /**
   * Draws either the "Not Billable" line or a header row plus one row per payor, separated by a
   * rule, and returns the y below the last row.
   */
  private float drawPayorSection(Graphics2D g, float y, int page, List<PayorItem> list, String label)
  {
    float height = 0f;

    if(page==0)
    {
      // An 8-point gap separates this section from the main fields.
      y = y+8.0f;

      Rectangle2D.Float rect = new Rectangle2D.Float(43,y,521,20);
      TextItem nobill = new TextItem(_bFont,_frc,"This Service is Not Billable",rect,_max);
      // The row height comes from the measured single line plus 4 points, whether or not the
      // message is drawn.
      height = 4f+(float)nobill.getRectangle().getHeight();

      if(list.size()==0)
      {
        if(nobill.isValid()) nobill.draw(g,_fColor,_bFont);
      }
      else
      {
        if(label!=null)
        {
          rect = new Rectangle2D.Float(60f,y,400f,height);
          TextItem labelItem = new TextItem(_bFont,_frc,label,rect,_max);
          if(labelItem.isValid()) labelItem.draw(g,_fColor,_bFont);
          y = y+height;
        }

        rect = new Rectangle2D.Float(50f,y,200f,height);
        TextItem ti = new TextItem(_bFont,_frc,"Ordinal",rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_bFont);

        rect = new Rectangle2D.Float(110f,y,200f,height);
        ti = new TextItem(_bFont,_frc,"Payor",rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_bFont);

        rect = new Rectangle2D.Float(220f,y,200f,height);
        ti = new TextItem(_bFont,_frc,"Code",rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_bFont);

        rect = new Rectangle2D.Float(280f,y,200f,height);
        ti = new TextItem(_bFont,_frc,"Modifiers",rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_bFont);

        rect = new Rectangle2D.Float(350f,y,200f,height);
        ti = new TextItem(_bFont,_frc,"Patient",rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_bFont);

        rect = new Rectangle2D.Float(460f,y,200f,height);
        ti = new TextItem(_bFont,_frc,"Authorization",rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_bFont);
      }

      // The rule sits under the header row, or under the not-billable message when the list is
      // empty.
      rect = new Rectangle2D.Float(39f,y+height,521f,0.5f);
      RectangleItem ri = new BorderItem(rect,_max);
      if(ri.isValid()) ri.draw(g,_fColor);

      int ord = 1;
      if(list.size()>0)
      {
        y = y+2.0f;
        // PayorItem sorts by descending ordinal, so the highest stored ordinal prints first.
        Collections.sort(list);
        for(PayorItem item : list)
        {
          y = y+height;

          rect = new Rectangle2D.Float(50f,y,200f,height);
          // The Ordinal column shows the print position 1, 2, 3..., not the item's stored ordinal.
          TextItem ti = new TextItem(_nFont,_frc,ord+"",rect,_max);
          if(ti.isValid()) ti.draw(g,_fColor,_nFont);

          rect = new Rectangle2D.Float(110f,y,200f,height);
          ti = new TextItem(_nFont,_frc,item.getPayor()+"",rect,_max);
          if(ti.isValid()) ti.draw(g,_fColor,_nFont);

          rect = new Rectangle2D.Float(220f,y,200f,height);
          ti = new TextItem(_nFont,_frc,item.getCode().getCodeNum(),rect,_max);
          if(ti.isValid()) ti.draw(g,_fColor,_nFont);

          rect = new Rectangle2D.Float(280f,y,200f,height);
          ti = new TextItem(_nFont,_frc,item.getCode().getModifiers(),rect,_max);
          if(ti.isValid()) ti.draw(g,_fColor,_nFont);

          rect = new Rectangle2D.Float(350f,y,200f,height);
          ti = new TextItem(_nFont,_frc,(item.getPPS().getAccount1()),rect,_max);
          if(ti.isValid()) ti.draw(g,_fColor,_nFont);

          rect = new Rectangle2D.Float(460f,y,200f,height);
          ti = new TextItem(_nFont,_frc,item.getAuth(),rect,_max);
          if(ti.isValid()) ti.draw(g,_fColor,_nFont);

          ord++;
        }
      }
    }

    return y+height;
  }

  /**
   * Draws the goals block on page 0 only. The label column width fits the longest label, and the
   * values wrap beside it.
   */
  protected float drawGoalSection(Graphics2D g, float y, int page, List<ServiceItem> list)
  throws PrinterException
  {
    if(list.size()>0 && page==0)
    {
      y = y+8.0f;

      Rectangle2D.Float rect = new Rectangle2D.Float(43,y,521,20);
      TextItem ti = new TextItem(_bFont,_frc,"Goals and Objectives Addressed",rect,_max);
      // Single-line row height: the measured bold line plus 4 points.
      float height = 4f+(float)ti.getRectangle().getHeight();
      if(ti.isValid()) ti.draw(g,_fColor,_bFont);

      rect = new Rectangle2D.Float(39f,y+height,521f,0.5f);
      RectangleItem ri = new BorderItem(rect,_max);
      if(ri.isValid()) ri.draw(g,_fColor);
      y = y+height+2.0f;

      float baseX = 40f;

      // calculate max label length
      float maxLength = 0f;
      Collections.sort(list);
      // Value text starts 4 points right of the widest bold label, so every value lines up in one
      // column.
      for(Object o : list) if(this.calcWidth(_bFont,((ServiceItem)o).getLabel())>maxLength) maxLength = this.calcWidth(_bFont,((ServiceItem)o).getLabel());
      float vertX = baseX+maxLength+4f;

      for(Object o : list)
      {
        ServiceItem item = (ServiceItem)o;
        rect = new Rectangle2D.Float(baseX,y,200f,height);
        ti = new TextItem(_bFont,_frc,item.getLabel(),rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_bFont);

        // Values may wrap up to a 200-point height. Text that would reach or pass it makes the
        // TextItem invalid, and the value is not drawn.
        rect = new Rectangle2D.Float(vertX,y,410f,200f);
        ti = new TextItem(_nFont,_frc,item.getValue(),rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_nFont);
        float tempHeight = 4f+(float)ti.getRectangle().getHeight();

        // Each row advances by the taller of one line and the wrapped value plus 4. An invalid
        // value has an empty rectangle, so the row advances by the single-line height.
        y = (height>tempHeight) ? y+height : y+tempHeight;
      }
    }

    return y;
  }

  /**
   * Lays the item out to the box width and reports whether it fits within both the box height and
   * the footer limit _maxY. It draws only when g is non-null, so measuring passes can call it
   * freely.
   */
  private boolean drawItem(Graphics2D g, Rectangle2D rect, PrintItem item)
  {
    boolean fits = false;

    item.layout((float)rect.getWidth(),true);
    if(item.getHeight()<rect.getHeight() && item.getHeight()+rect.getY()<_maxY) fits = true;
    if(fits && g!=null) item.draw(g,(float)rect.getX(),(float)rect.getY(),item.getHeight(),false);

    return fits;
  }

  /**
   * Places each note field either beside its label or, when it is too long, on the following lines
   * at full width. During the page 0 measuring pass, the first field that fits neither way moves
   * it and every later higher-ordinal field to page two.
   */
  protected float drawNoteSection(Graphics2D g, float y, int page, List<ServiceItem> list)
  throws PrinterException
  {
    float height = 0f;

    if(list.size()>0)
    {
      // The sample text only supplies one line's height (plus 4 points) for labels and the inline
      // attempt.
      Rectangle2D.Float rect = new Rectangle2D.Float(43,y,521,20);
      TextItem ti = new TextItem(_bFont,_frc,"Wazzup",rect,_max);
      height = 4f+(float)ti.getRectangle().getHeight();

      rect = new Rectangle2D.Float(39f,y,521f,0.5f);
      RectangleItem ri = new BorderItem(rect,_max);
      if(ri.isValid()) ri.draw(g,_fColor);
      y = y+4f;
    }

    for(Object o : list)
    {
      ServiceItem item = (ServiceItem)o;

      // Every note item must carry a field, including the blank ones built in getNoteItems.
      if(item.getServiceField()==null) throw new PrinterException("Note text is missing!");

      // Page one takes fields below the cut ordinal and page two the rest. This works because
      // _lastNote was already set by the measuring pass when print draws page one for real.
      boolean section1 = ((page+1)==1) && (item.getOrdinal()<_lastNote);
      boolean section2 = ((page+1)==2) && (item.getOrdinal()>=_lastNote);
      if(section1 || section2)
      {
        Rectangle2D.Float rect = new Rectangle2D.Float(40f,y,540f,height);
        TextItem label = new TextItem(_bFont,_frc,item.getLabel(),rect,_max);
        if(label.isValid()) label.draw(g,_fColor,_bFont);
        PrintItem value = item.getServiceField().getPrintItem(_nFont,_frc);
        // The inline value starts 6 points right of its label and must fit within one line's
        // height in the space left up to x=540.
        float xpoint = 40f+6f+this.calcWidth(_bFont,item.getLabel());
        boolean fits = this.drawItem(g,new Rectangle2D.Float(xpoint,y,540f-xpoint,height),value);
        if(!fits)
        {
          y = y+height;
          // The fallback starts one row lower at full width and allows up to 600 points of height,
          // still limited by _maxY.
          fits = this.drawItem(g,new Rectangle2D.Float(40f,y,540f,600f),value);
        }
        if(!fits)
        {
          // Only the measuring pass on page 0 can add a second page; the cut point becomes this
          // field's ordinal, so it and later fields skip page one.
          if(section1 && (item.getOrdinal()<_lastNote))
          {
            _pages = 2;
            _lastNote = item.getOrdinal();
          }
          else if(section2 && (item.getOrdinal()>=_lastNote))
          {
            // A field that does not fit even on the second page stops printing entirely.
            throw new PrinterException("The progress note is too big to fit onto the page!");
          }
        }
        // y advances even for a field that did not fit, so later fields are measured below it.
        y = y+value.getHeight()+6f;
      }
    }

    return y;
  }

  /**
   * Draws the footer box at _maxY. The last page gets signature text and lines; an earlier page
   * gets a continuation notice. The page count comes from _pages, and the box rectangle is
   * returned.
   */
  protected Rectangle2D drawFooter(Graphics2D g, int page)
  {
    ServiceSequence ss = _svc.getSequences().get(_seq);

    Rectangle2D rect;
    // temp keeps the box rectangle for the return value, because rect is reused below.
    Rectangle2D temp = (rect = new Rectangle2D.Float(39f,_maxY,521f,44f));
    BorderItem ri = new BorderItem(rect,_max);
    if(ri.isValid()) ri.draw(g,_fColor);

    TextItem ti;

    Therapist ther = ss.getTherapist();
    // The signature text is looked up for the service start date.
    String therSig = ther.getSignature(_session,ss.getStartDate().toLocalDate());
    rect = new Rectangle2D.Float(50f,_maxY+31f,500f,20f);
    ti = new TextItem(_nFont,_frc,therSig,rect,_max);

    // True on page 1 of 1 or page 2 of 2; page 1 of 2 is not the final page.
    boolean finalPage = (page+1)==_pages;
    if(finalPage)
    {
      User sigUser = ss.getSigUser();

      // Draw therapist signature
      if(ti.isValid()) ti.draw(g,_fColor,_nFont);

      // Draw digital signature
      if((ss.getSigDate()!=null) && (sigUser!=null))
      {
        // The electronic signature line is added only when both a signing user and a signing date
        // are stored.
        String signedBy = "Digitally signed by (MU"+sigUser.getId()+") "+sigUser.getFName()+" "+sigUser.getLName()+" on "+_fmtJoda2.print(ss.getSigDate());
        rect = new Rectangle2D.Float(50f,_maxY,500f,20f);
        ti = new TextItem(_nFont,_frc,signedBy,rect,_max);
        if(ti.isValid()) ti.draw(g,_fColor,_nFont);
      }

      // Draw signature lines, plus a second pair when under supervision
      ri = new BorderItem(new Rectangle2D.Float(50f,_maxY+31f,160f,0.5f),_max);
      if(ri.isValid()) ri.draw(g,_fColor);
      ri = new BorderItem(new Rectangle2D.Float(220f,_maxY+31f,40f,0.5f),_max);
      if(ri.isValid()) ri.draw(g,_fColor);
      LocalDate locDate = new LocalDate(ss.getStartDate().toDate());
      // The second pair of signature lines appears only when the therapist was under supervision
      // on the service date.
      if(ther.underSupervision(_session,locDate))
      {
        ri = new BorderItem(new Rectangle2D.Float(290f,_maxY+31f,160f,0.5f),_max);
        if(ri.isValid()) ri.draw(g,_fColor);
        ri = new BorderItem(new Rectangle2D.Float(460f,_maxY+31f,40f,0.5f),_max);
        if(ri.isValid()) ri.draw(g,_fColor);
      }
    }
    else
    {
      // Printed on page 1 when the notes overflow to a second page.
      rect = new Rectangle2D.Float(50f,_maxY+31f,300f,20f);
      ti = new TextItem(_bFont,_frc,"Progress note continued on next page",rect,_max);
      if(ti.isValid()) ti.draw(g,_fColor,_bFont);
    }

    rect = new Rectangle2D.Float(510f,_maxY+31f,200f,20f);
    // The total comes from _pages, for example Page 1/2.
    ti = new TextItem(_nFont,_frc,"Page "+(page+1)+"/"+_pages,rect,_max);
    if(ti.isValid()) ti.draw(g,_fColor,_nFont);

    return temp;
  }

  /**
   * Draws only the outline with a 0.5-point stroke, then restores the previous stroke and color.
   */
  public static class BorderItem extends RectangleItem
  {
    public BorderItem(Rectangle2D rect, Rectangle2D max)
    {
      super(rect,max);
    }

    public void draw(Graphics2D g, Color color)
    {
      if(g!=null)
      {
        Color oldColor = g.getColor();
        BasicStroke grid = (BasicStroke)g.getStroke();
        // Casting the current stroke to BasicStroke assumes the Graphics2D has a BasicStroke set.
        g.setStroke(new BasicStroke(0.5f));
        g.setColor(color);
        g.draw(this.getRectangle());
        g.setColor(oldColor);
        g.setStroke(grid);
      }
    }
  }

  /**
   * A rectangle clipped to the bounds passed in. It stays empty (isValid false) when its origin is
   * not strictly inside them; draw fills it.
   */
  public static class RectangleItem
  {
    private Rectangle2D _rect;

    public RectangleItem(Rectangle2D rect, Rectangle2D max)
    {
      _rect = new Rectangle2D.Float();

      // A zero x or y counts as outside, so shapes must start at positive coordinates.
      if((rect.getX()>0.0) && (rect.getY()>0.0) && (rect.getX()<max.getWidth()) && (rect.getY()<max.getHeight()))
      {
        // Width and height are cut to the space left before the bounds: with a max width of 596,
        // x=560 and width 100 become width 36.
        float width = (float)max.getWidth()-(float)rect.getX();
        if(width>rect.getWidth()) width = (float)rect.getWidth();
        float height = (float)max.getHeight()-(float)rect.getY();
        if(height>rect.getHeight()) height = (float)rect.getHeight();

        _rect.setRect(rect.getX(),rect.getY(),width,height);
      }
    }

    public boolean isValid()
    {
      return !_rect.isEmpty();
    }

    public Rectangle2D getRectangle()
    {
      return _rect;
    }

    public void draw(Graphics2D g, Color color)
    {
      if(g!=null)
      {
        Color oldColor = g.getColor();
        g.setColor(color);
        g.fill(this.getRectangle());
        g.setColor(oldColor);
      }
    }
  }

  /**
   * Word-wraps a string into lines with precomputed baselines inside a rectangle. It becomes valid
   * only when the whole text fits the requested height and the page bounds.
   */
  public static class TextItem
  {
    private Rectangle2D _rect;
    private String[] _lines;
    private float[] _bLines;

    public TextItem(Font font, FontRenderContext frc, String str, Rectangle2D rect, Rectangle2D max)
    {
      _rect = new Rectangle2D.Float();
      // One-element placeholders stay in place when layout does not run.
      _lines = new String[1];
      _bLines = new float[1];

      // Same origin rule as RectangleItem; when it fails, no layout is done and the item stays
      // invalid.
      if((rect.getX()>0.0) && (rect.getY()>0.0) && (rect.getX()<max.getWidth()) && (rect.getY()<max.getHeight()))
      {
        // Fill lines of text
        String[] strs = str.split("\n");
        List<String> lines = new ArrayList<String>();
        List<Float> bLines = new ArrayList<Float>();
        float yposition = 0.0f;
        float height = 0.0f;
        // The wrap width is the smaller of the requested width and the space left before the page
        // edge.
        float maxWidth = (float)max.getWidth()-(float)rect.getX();
        if(maxWidth>rect.getWidth()) maxWidth = (float)rect.getWidth();

        for(int i=0;i<strs.length;i++)
        {
          // Each newline-separated paragraph is split on single whitespace characters. Words are
          // added while the line stays within the width, and a single word wider than the width
          // stays unbroken on its own line.
          String[] words = strs[i].split("\\s");
          StringBuffer currTemp = new StringBuffer();
          if(words.length>0) currTemp.append(words[0]);
          for(int j=1;j<words.length;j++)
          {
            String currLine = currTemp.toString();
            currTemp.append(' ').append(words[j]);
            // When adding the next word overflows, the line before it is committed, its baseline
            // is set one ascent below yposition, and the next line starts with that word.
            if(((float)font.getStringBounds(currTemp.toString(),frc).getWidth())>maxWidth)
            {
              lines.add(currLine);
              LineMetrics lm = font.getLineMetrics(currLine,frc);
              float tempPos = yposition+lm.getAscent();
              bLines.add(new Float(tempPos));
              height = lm.getDescent()+lm.getLeading();
              yposition = tempPos+height;
              currTemp = new StringBuffer(words[j]);
            }
          }
          lines.add(currTemp.toString());
          // The last line of each paragraph takes its metrics from the whole string.
          LineMetrics lm = font.getLineMetrics(str,frc);
          yposition = yposition+lm.getAscent();
          bLines.add(new Float(yposition));
          height = lm.getDescent()+lm.getLeading();
          // Paragraphs are spaced by descent plus leading. After the last one, height becomes the
          // full text height: with ascent 10, descent 3 and no leading, two paragraphs give
          // baselines 10 and 23 and height 26.
          if(i<strs.length-1) yposition = yposition+height;
            else height = yposition+lm.getDescent();
        }
        if(lines.size()==bLines.size())
        {
          _lines = lines.toArray(new String[0]);
          _bLines = new float[_lines.length];
          Iterator it = bLines.iterator();
          int count = 0;
          while(it.hasNext())
          {
            _bLines[count] = ((Float)it.next()).floatValue();
            count++;
          }
        }
        else
        {
          System.out.println("TextItem: Sizes do not match!");
        }
        // The text must be strictly shorter than the requested height and end above the bottom of
        // the page bounds; otherwise _rect stays empty and the item is invalid.
        if((height<rect.getHeight()) && ((height+rect.getY())<max.getHeight())) _rect.setRect(rect.getX(),rect.getY(),maxWidth,height);
      }
    }

    public boolean isValid()
    {
      return !_rect.isEmpty();
    }

    public Rectangle2D getRectangle()
    {
      return _rect;
    }

    public void draw(Graphics2D g, Color color, Font font)
    {
      if(g!=null)
      {
        Color oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(font);
        g.setColor(color);
        // Baselines are relative to the rectangle's top, so each line draws at rect y plus its
        // baseline.
        for(int i=0;i<_lines.length;i++) g.drawString(_lines[i],(float)_rect.getX(),_bLines[i]+(float)_rect.getY());
        g.setFont(oldFont);
        g.setColor(oldColor);
      }
    }
  }

  /**
   * One billing row: a payor, code and authorization plus the payor-set records they came from.
   */
  public static class PayorItem implements Comparable<PayorItem>
  {
    private int _ordinal;
    private Code _code;
    private Payor _payor;
    private String _auth;
    private CodePayor _cp;
    private PatientPayorSet _pps;
    private FacilityPayorSet _fps;

    public PayorItem(int ordinal, Payor payor, Code code, String auth, CodePayor cp, PatientPayorSet pps, FacilityPayorSet fps)
    {
      _ordinal = ordinal;
      _code = code;
      _payor = payor;
      _auth = auth;
      _cp = cp;
      _pps = pps;
      _fps = fps;
    }

    public int getOrdinal()
    {
      return _ordinal;
    }

    public Code getCode()
    {
      return _code;
    }

    public Payor getPayor()
    {
      return _payor;
    }

    public String getAuth()
    {
      return _auth;
    }

    public CodePayor getCodePayor()
    {
      return _cp;
    }

    public PatientPayorSet getPPS()
    {
      return _pps;
    }

    public FacilityPayorSet getFPS()
    {
      return _fps;
    }

    public int compareTo(PayorItem item)
    {
      int result = 0;
      // Negating the difference sorts higher ordinals first. Ties fall back to payor, then code,
      // then authorization, and a null authorization would throw here.
      if((result = 0-(_ordinal-item.getOrdinal()))!=0) return result;
      if((result = _payor.compareTo(item.getPayor()))!=0) return result;
      if((result = _code.compareTo(item.getCode()))!=0) return result;
      if((result = _auth.compareTo(item.getAuth()))!=0) return result;
      return result;
    }
  }

  /**
   * A labeled value for the main and goal sections, or a note field for the note section. It is an
   * inner class, so instances need an enclosing PrintService.
   */
  public class ServiceItem implements Comparable<ServiceItem>
  {
    private boolean _span;
    private VBitSet _flags;
    private int _ordinal;
    private String _name;
    private String _label;
    private String _value;
    private ServiceField _piValue;

    /**
     * Used for goal items, which always span a full row.
     */
    public ServiceItem(int ordinal, String name, String label, String value)
    {
      _piValue = null;
      _ordinal = ordinal;
      _name = name;
      _label = label;
      _span = true;
      _value = value;
      _flags = null;
    }

    /**
     * Used for main items, where span chooses between a full row and a half row.
     */
    public ServiceItem(int ordinal, boolean span, String name, String label, String value)
    {
      _piValue = null;
      _ordinal = ordinal;
      _name = name;
      _label = label;
      _span = span;
      _value = value;
      _flags = null;
    }

    /**
     * Used for note items: the value text is null and the field supplies the printed content.
     */
    public ServiceItem(int ordinal, String name, String label, VBitSet flags, ServiceField piValue)
    {
      _piValue = piValue;
      _ordinal = ordinal;
      _name = name;
      _label = label;
      _span = true;
      _value = null;
      _flags = flags;
    }

    public int getOrdinal()
    {
      return _ordinal;
    }

    public String getName()
    {
      return _name;
    }

    public String getLabel()
    {
      return _label;
    }

    public boolean getSpan()
    {
      return _span;
    }

    public VBitSet getFlags()
    {
      return _flags;
    }

    public String getValue()
    {
      return _value;
    }

    public ServiceField getServiceField()
    {
      return _piValue;
    }

    /**
     * Sorts by ascending ordinal, then name, then label. The goal items rely on the name step to
     * keep problem, goal and objective together in order.
     */
    public int compareTo(ServiceItem item)
    {
      int result = 0;
      if((result = _ordinal-item.getOrdinal())!=0) return result;
      if((result = _name.compareTo(item.getName()))!=0) return result;
      if((result = _label.compareTo(item.getLabel()))!=0) return result;
      return result;
    }
  }

  /**
   * A named group of rectangles on a 0-based page, tagged with a ScanType.
   */
  public static class ScanItem implements Comparable<ScanItem>
  {
    private int _page;
    private int _ordinal;
    private String _name;
    private ScanType _type;
    private List<Rectangle2D> _items;

    public ScanItem(int page, int ordinal, String name, ScanType type, List<Rectangle2D> items)
    {
      _page = page;
      _ordinal = ordinal;
      _type = type;
      _name = name;
      _items = items;
    }

    public int getPage()
    {
      return _page;
    }

    /**
     * 1-based page number for display.
     */
    public int getPageNum()
    {
      return this.getPage()+1;
    }

    public int getOrdinal()
    {
      return _ordinal;
    }

    public String getName()
    {
      return _name;
    }

    public ScanType getType()
    {
      return _type;
    }

    public List<Rectangle2D> getItems()
    {
      return _items;
    }

    /**
     * Returns the bounding box of all rectangles. The list must hold at least one, since the first
     * one seeds the union: (10,10,5,5) and (20,30,5,5) give (10,10,15,25).
     */
    public Rectangle2D getFullRect()
    {
      List<Rectangle2D> items = this.getItems();
      Rectangle2D rect = items.get(0);
      Rectangle2D full = new Rectangle2D.Float((float)rect.getX(),(float)rect.getY(),(float)rect.getWidth(),(float)rect.getHeight());
      for(Rectangle2D rect2 : items) full = full.createUnion(rect2);
      return full;
    }

    /**
     * Sorts by type in enum declaration order, then name, then ordinal.
     */
    public int compareTo(ScanItem item)
    {
      int result = 0;
      if((result = _type.compareTo(item.getType()))!=0) return result;
      if((result = _name.compareTo(item.getName()))!=0) return result;
      if((result = _ordinal-item.getOrdinal())!=0) return result;
      return result;
    }
  }

  /**
   * Each constant carries a numeric id and a display name, and toString returns the display name.
   */
  public enum ScanType
  {
    IMAGE   (1,"Image"),
    BOOLEAN (2,"Boolean"),
    DATETIME(3,"DateTime"),
    CHAR    (4,"CHAR");

    private int _id;
    private String _desc;

    ScanType(int id, String desc)
    {
      _id = id;
      _desc = desc;
    }

    public int getId()
    {
      return _id;
    }

    @Override
    public String toString()
    {
      return _desc;
    }
  }
}
