/*
 * Lays out printable treatment-plan forms for one prior authorization on a grid-based print
 * container, which places each text item, check box and rule by column and row. The public entry
 * point checks that the authorization's program type is OPBH or IPBH and then hands printing to
 * PrintPriorAuth. The private constructor copies what the forms need from the authorization and
 * chart into fields. Two builders turn those fields into a Book: a portrait service plan made of
 * sections drawn top to bottom, and a landscape wraparound plan. Each section method takes the row
 * to start on and returns the row it ended on, so one row counter runs through them all. The
 * service-plan section shares a progress buffer with its per-problem helper, so its summary is
 * added only after every problem is laid out.
 */
package dvns.milan.reports;

import dvns.data.VBitSet;
import dvns.milan.data.APSName;
import dvns.milan.data.ASI;
import dvns.milan.data.Addendum;
import dvns.milan.data.AuthBundle;
import dvns.milan.data.Authorization;
import dvns.milan.data.CAR;
import dvns.milan.data.Chart;
import dvns.milan.data.Code;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Diagnosis.AxisIV;
import dvns.milan.data.Diagnosis.AxisIVItem;
import dvns.milan.data.Facility;
import dvns.milan.data.Objective;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.PriorAuth.Complexity;
import dvns.milan.data.PriorAuth.PAStatus;
import dvns.milan.data.Problem;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;
import dvns.milan.data.Testing;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.milan.data.User;
import dvns.milan.reports.PriorAuthPage.WaterMark;
import dvns.util.DateUtils;
import dvns.util.IdUtils;
import dvns.util.gridprint.CheckLine;
import dvns.util.gridprint.PrintContainer;
import dvns.util.gridprint.PrintGBC;
import dvns.util.gridprint.PrintPageNumber;
import dvns.util.gridprint.PrintRectangle;
import dvns.util.gridprint.TextItem;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.font.FontRenderContext;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The constructor fills every field once, and the section methods then read these fields instead
 * of going back to the chart. An instance therefore serves exactly one authorization.
 */
public class PrintTxPlan {

  /**
   * Supplies the payor sets that provider numbers, patient IDs and the chart number are read from.
   */
  private Session _session;
  /**
   * _pa is the authorization being printed. _ancestor is the one it follows and may be null;
   * diagnosisV and carScores then print Unknown or blank values instead of comparisons.
   */
  private PriorAuth _pa, _ancestor;
  private PriorAuth.PAType _paType;
  private dvns.milan.data.ProgramType _paReview;
  /**
   * The plan whose problems and interpretive summary are printed. The constructor picks it from
   * the chart, preferring the authorized plan over the requested one, and it stays null if neither
   * is found.
   */
  private TxPlan _txPlan;
  /**
   * Shared between servicePlanItem, which appends each active objective's progress note, and
   * summary, which prints the whole buffer. Nothing in this class clears it, so it has to be
   * filled before summary reads it.
   */
  private StringBuffer _progress = new StringBuffer();
  private Facility _facility;
  /**
   * The authorization's effective date, formatted once and printed as the start date of the
   * request.
   */
  private String _startDate;
  private Diagnosis _diagnosis;
  private Addendum _addendum;
  private Testing _testing;
  /**
   * Whether the patient counts as an adult on the authorization's effective date. It picks which
   * severity table receives scores and is passed along when the RVU table is chosen.
   */
  private boolean _isAdult;

  /**
   * Static fonts shared by every instance: 9-point plain and bold for body text, 11- and 14-point
   * bold for section and page titles, and a 4-point plain font used only for thin spacer rows in
   * the wraparound services table.
   */
  private static Font fontN = new Font("Sans", Font.PLAIN, 9);
  private static Font fontBold = new Font("Sans", Font.BOLD, 9);
  private static Font fontMid = new Font("Sans", Font.BOLD, 11);
  private static Font fontBig = new Font("Sans", Font.BOLD, 14);
  private static Font fontSmall = new Font("Sans", Font.PLAIN, 4);
  /**
   * One render context, built up front and passed to every TextItem, so all text is measured
   * against the same context.
   */
  private static FontRenderContext frc = TextItem.createFontRenderContext();

  /**
   * Gathers everything the forms read, so the section methods need only the fields. Facility,
   * diagnosis, addendum, testing and the previous authorization come straight from pa; the
   * treatment plan is looked up by id among the chart's plans.
   */
  private PrintTxPlan(Session se, Chart chart, PriorAuth pa) throws Exception {
    _session = se;
    _pa = pa;
    _facility = _pa.getFacility();
    _paType = _pa.getPAType();
    _paReview = _pa.getProgramType();
    // The authorized plan is tried first. The requested plan is used only when that lookup finds
    // nothing in the chart's plans.
    _txPlan = IdUtils.find(chart.getTxPlans(), _pa.getTxPlanAuth());
    if(_txPlan == null) {
      _txPlan = IdUtils.find(chart.getTxPlans(), _pa.getTxPlanReq());
    }
    _diagnosis = _pa.getDiagnosis();
    _addendum = _pa.getAddendum();
    _testing = _pa.getTesting();
    _startDate = DateUtils.formatJodaDateTime(_pa.getEffective());
    _ancestor = _pa.getPrevPriorAuth();
    // Age is judged on the effective date, not on the printing date. A reprint after a birthday
    // therefore gives the same adult or teen scoring as the first print.
    _isAdult = Patient.isAdult(_pa.getEffective().toLocalDate(), _pa.getDoB());
  }

  /**
   * Entry point for printing a treatment plan. It reads the program type from pa and throws before
   * anything is printed when the type is neither OPBH nor IPBH. For either allowed type it passes
   * the same parent, session, chart and authorization on to PrintPriorAuth.print.
   */
  public static void print(
      Component parent, Session se, Chart chart, PriorAuth pa)
            throws Exception {

    PrintTxPlan dp = null;
    dvns.milan.data.ProgramType paReview = pa.getProgramType();
    if (!paReview.isOPBH() && !paReview.isIPBH()) {
      throw new Exception("Need to actually implement for this program type!");
    }
    PrintPriorAuth.print(parent, se, chart, pa);
  }

  /**
   * Builds the portrait service plan as a Book. Sections are added in a fixed order to one
   * PrintContainer with four-argument layering, and the filled container is then turned into pages
   * against the page format.
   */
  private Book printAPS() {
    Book book = new Book();
    Paper paper = new Paper();
    PageFormat pg = new PageFormat();
    pg.setOrientation(PageFormat.PORTRAIT);
    // A default java.awt.print.Paper is US Letter, 612 by 792 points. The imageable area starts 35
    // points from the top and left and is 72 points narrower and shorter. On Letter it spans 540
    // by 720 points and ends 37 points from the right and bottom edges.
    paper.setImageableArea(25 + 10, 25 + 10,
        paper.getWidth() - 72, paper.getHeight() - 72);
    pg.setPaper(paper);

    // The layer hook runs with each page and draws at most one watermark. The tests are ordered: a
    // training database wins over any status, and DEFUNCT, SUSPENDED and TERMINATED each win over
    // the draft statuses. Any other status prints with no watermark.
    PrintContainer pc = new PrintContainer(4,
        (new PrintContainer.LayerHook() {
          public void draw(Graphics2D g2, int page) {
            if (_pa.isFakeDB()) {
              PriorAuthPage.printWaterMark(g2, WaterMark.TRAINING);
            }
            else if (_pa.getStatus() == PAStatus.DEFUNCT) {
              PriorAuthPage.printWaterMark(g2, WaterMark.DEFUNCT);
            }
            else if (_pa.getStatus() == PAStatus.SUSPENDED) {
              PriorAuthPage.printWaterMark(g2, WaterMark.SUSPENDED);
            }
            else if (_pa.getStatus() == PAStatus.TERMINATED) {
              PriorAuthPage.printWaterMark(g2, WaterMark.TERMINATED);
            }
            else if (needsDraft(_pa.getStatus())) {
              PriorAuthPage.printWaterMark(g2, WaterMark.DRAFT);
            }
          }
        }
        ));
    // Rows count from 1, and each section starts one row after the row the previous one returned.
    // For example, pageHeading given 1 fills rows 1 to 4 and returns 4, so generalInformation
    // begins at 5. A section that returns a row past its last item leaves an empty row before the
    // next section.
    int row = 1;
    row = pageHeading(pc, row);
    row += 1;
    row = generalInformation(pc, row);
    row += 1;
    row = consumerInfo(pc, row);
    row += 1;
    row = residenceAndCustody(pc, row);
    row += 1;
    row = diagnosis(pc, row);
    row += 1;
    row = diagnosisIV(pc, row);
    row += 1;
    row = diagnosisV(pc, row);
    row += 1;
    row = services(pc, row);
    row += 1;
    row = rvu(pc, row);
    row += 1;
    row = clientAssessment(pc, row);
    row += 1;
    row = substanceAbuse(pc, row);
    row += 1;
    row = servicePlan(pc, row);
    row += 1;
    row = discharge(pc, row);

    // Pages are formed here, once every section has been added, by fitting the filled container to
    // the format.
    pc.appendToBook(book, pg);
    return book;
  }

  /**
   * Builds the landscape wraparound plan. Unlike printAPS, its container is made without a layer
   * hook, so none of the status watermarks are added. Sections follow in a fixed order, each
   * starting one row after the row the previous one returned.
   */
  private Book printOKSOC() {
    Book book = new Book();
    Paper paper = new Paper();
    PageFormat pg = new PageFormat();
    pg.setOrientation(PageFormat.LANDSCAPE);
    // The imageable area is set on the paper in portrait terms, as in printAPS. With landscape
    // orientation the PageFormat reports it rotated, so the longer side runs across the page.
    paper.setImageableArea(25 + 10, 25 + 10,
        paper.getWidth() - 72, paper.getHeight() - 72);
    pg.setPaper(paper);

    PrintContainer pc = new PrintContainer(2);
    int row = 1;
    row = socPageHeading(pc, row);
    row++;

    row = socCareTeam(pc, row);
    row++;

    row = socIntroMisc(pc, row);
    row++;

    row = socGoals(pc, row);
    row++;

    row = socCARScores(pc, row);
    row++;

    row = socDischarge(pc, row);
    row++;

    row = socSignatures(pc, row);
    row++;

    row = socServices(pc, row);
    row++;
    pc.appendToBook(book, pg);
    return book;
  }

  /**
   * Get the name of the patient to print on the report
   */
  protected String getPatientName() {
    // Uses the name object's own string form, which both page headings and the wraparound team
    // table print.
    return _pa.getPatientName().toString();
  }

  /**
   * True only for the three pre-final statuses REVIEW, PROPOSED and COMPLETED. printAPS uses it as
   * the last watermark test, after the statuses that have their own marks.
   */
  private boolean needsDraft(PAStatus pas) {
    return ((pas == PAStatus.REVIEW) || (pas == PAStatus.PROPOSED)
        || (pas == PAStatus.COMPLETED));
  }

  /**
   * Return the next row to draw on.
   */
  private int pageHeading(PrintContainer pc, int row) {
    // Lays out three label rows and a rule, and returns the row of the rule itself; the caller
    // adds one before the next section. The page number sits at the far right of the first row,
    // and the facility's main-payor account4 value goes beside the provider label.
    pc.add(new TextItem(fontN, frc, "Member Name:"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, getPatientName()),
        new PrintGBC(2, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new PrintPageNumber(fontN, frc, pc),
        new PrintGBC(6, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Provider Number:"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, _pa.getFacilityPayorSet(_session, _pa.getMainPayor()).getAccount4()),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    // The plan title names the program type and spans four columns and two rows from column 3. It
    // therefore also covers the right side of the Date Completed row.
    pc.add(new TextItem(fontMid, frc, "Individual " + _pa.getProgramType() + " Service Plan"),
        new PrintGBC(3, row, 4, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 15, 0, 0, 0));
    row++;
    String completed = DateUtils.formatJodaLocalDate(_pa.getCompleted());
    pc.add(new TextItem(fontN, frc, "Date Completed:"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE)); //or Submitted:
    pc.add(new TextItem(fontN, frc, completed),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    // A 550-wide rule starts at column 0 and spans all seven columns to close the heading. Column
    // 0 is used only here, to the left of every label in the portrait form.
    pc.add(new PrintRectangle(550, 0.5f),
        new PrintGBC(0, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int generalInformation(PrintContainer pc, int row) {
    // Writes the organization and requesting-contact block. The fax date is the current date at
    // the moment of printing, not a stored value, so prints made on different days differ.
    pc.add(new TextItem(fontN, frc, "Fax Date:"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, DateUtils.formatStringNonTime(new Date())),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Organization:"),
        new PrintGBC(3, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, _facility.getLabel()),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    // A missing requesting contact prints as an empty value rather than failing.
    User contact = _pa.getContact();
    String contactName = "";
    if (contact != null) {
      contactName = contact.toString();
    }
    pc.add(new TextItem(fontN, frc, "Provider ID Number:"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    // The same facility payor-set account4 value as in the page heading, read again for the
    // Provider ID line.
    pc.add(new TextItem(fontN, frc, _pa.getFacilityPayorSet(_session, _pa.getMainPayor()).getAccount4()),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Requesting Staff:"),
        new PrintGBC(3, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, contactName),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Phone Number:"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, _facility.getPhone()),
        new PrintGBC(2, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Fax #:"),
        new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, _facility.getFax()),
        new PrintGBC(5, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    // Jumps three rows, leaving two empty rows before the start-date line. That line is the row
    // this section returns.
    row += 3;
    pc.add(new TextItem(fontN, frc, "Start Date for this Request"),
        new PrintGBC(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, _startDate),
        new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int consumerInfo(PrintContainer pc, int row) {
    // Uses row++ inside the argument list, so the last item of each line both takes the current
    // row and moves on. The row returned is the Middle Initial line, which is filled but not moved
    // past.
    pc.add(new TextItem(fontMid, frc, "Consumer Information"),
        new PrintGBC(1, row++, 7, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "SoonerCare ID"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    // The member ID is account1 of the patient's payor set for the main payor, while provider
    // numbers elsewhere use account4 of the facility's set.
    pc.add(new TextItem(fontN, frc, _pa.getPatientPayorSet(_session, _pa.getMainPayor()).getAccount1()),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Social Security #"),
        new PrintGBC(3, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, _pa.getSSN()),
        new PrintGBC(5, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    String dob = DateUtils.formatJodaLocalDate(_pa.getDoB());
    pc.add(new TextItem(fontN, frc, "Date of Birth"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, dob),
        new PrintGBC(2, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    APSName patientName = _pa.getPatientName();
    pc.add(new TextItem(fontN, frc, "Last Name"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, patientName.getLast()),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "First Name"),
        new PrintGBC(3, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, patientName.getFirst()),
        new PrintGBC(5, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Middle Initial"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, patientName.getMiddle(1)),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Designation (Sr, Jr, III, etc.)"),
        new PrintGBC(3, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, patientName.getSuffixStr()),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int residenceAndCustody(PrintContainer pc, int row) {
    // Draws the four residence check rows at fixed offsets from row without moving it, then the
    // custody and admit-date lines below them. Starting at 20, the residence rows take 20 to 23,
    // custody goes on 24, and the admit date goes on 25, which is returned.
    Residence res = _pa.getResidence();
    pc.add(new TextItem(fontN, frc, "Current Residence"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    // The box on this row is ticked only when the current residence's id is 7; any other id leaves
    // it empty.
    pc.add(new CheckLine(fontN, frc, 45, res.getCurrentResidence().getId() == 7),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Nursing Home"),
        new PrintGBC(3, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new CheckLine(fontN, frc, 45, res.getFosterInfo().isTFC()),
        new PrintGBC(2, row + 1, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Therapeutic Foster Care (TFC)"),
        new PrintGBC(3, row + 1, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    boolean groupHome = false;
    String groupHomeLevel = "";
    // A group home is recognised only by restrictive-placement id 5, and only then is the level
    // appended to the label. Otherwise the label ends after "Level: " with nothing following.
    if (res.getRestrictivePlacement().getId() == 5) {
      groupHome = true;
      groupHomeLevel = res.getGroupHomeLevel() + "";
    }
    pc.add(new CheckLine(fontN, frc, 45, groupHome),
        new PrintGBC(2, row + 2, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Group Home - Level: " + groupHomeLevel),
        new PrintGBC(3, row + 2, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    pc.add(new CheckLine(fontN, frc, 45, res.isICFMR()),
        new PrintGBC(2, row + 3, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "ICF/MR"),
        new PrintGBC(3, row + 3, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    // 4 is added here because the four residence rows used row through row + 3 without moving
    // row.
    row += 4;
    pc.add(new TextItem(fontN, frc, "DHS Custody"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new CheckLine(fontN, frc, 45, res.getCustodyInfo().isDHS()),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "OJA Custody"),
        new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new CheckLine(fontN, frc, 45, res.getCustodyInfo().isOJA()),
        new PrintGBC(4, row++, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    String admitDate = DateUtils.formatJodaLocalDate(_pa.getAdmitDate());
    pc.add(new TextItem(fontN, frc, "Admit date to current facility"),
        new PrintGBC(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, admitDate),
        new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int diagnosis(PrintContainer pc, int row) {
    pc.add(new TextItem(fontMid, frc, "Diagnosis (ICD-9-CM)"),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    row++;

    _drawCode(pc, row, "I", _diagnosis.getCode1PA(), _diagnosis.getDesc1PA());
    row++;
    _drawCode(pc, row, "I", _diagnosis.getCode1PB(), _diagnosis.getDesc1PB());
    row++;
    _drawCode(pc, row, "I", _diagnosis.getCode1PC(), _diagnosis.getDesc1PC());
    row++;
    _drawCode(pc, row, "II", _diagnosis.getCode2A(), _diagnosis.getDesc2A());
    row++;
    _drawCode(pc, row, "II", _diagnosis.getCode2B(), _diagnosis.getDesc2B());
    row++;
    pc.add(new TextItem(fontN, frc, "Axis III"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, _diagnosis.getDesc3()),
        new PrintGBC(2, row, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private void _drawCode(PrintContainer pc, int row, String axis,
      DiagCode dc, String description) {
    // The axis, "Code" and "Title" labels are always written first. Only then does the method
    // return early on a null code, leaving the value cells empty. With a code, its value goes in
    // column 3 and the combined label and description span columns 5 to 7.
    pc.add(new TextItem(fontN, frc, "Axis " + axis),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Code"),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Title"),
        new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    if (dc == null) {
      return;
    }
    pc.add(new TextItem(fontN, frc, dc.getCode()),
        new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, _describeDiagnosis(dc, description)),
        new PrintGBC(5, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
  }

  private String _describeDiagnosis(DiagCode dc, String description) {
    // Joins the code's label with the free-text description when the description is non-empty. A
    // label "L" with description "recurrent" gives "L: recurrent", and with an empty description
    // just "L". The description must not be null, since its length is read.
    StringBuffer sb = new StringBuffer(dc.getLabel());
    if (description.length() > 0) {
      sb.append(": ").append(description);
    }
    return sb.toString();
  }

  private int diagnosisIV(PrintContainer pc, int row) {
    // Builds the Axis IV grid in its own two-layer container, so its columns do not shift the
    // outer layout. It places the grid on one outer row and returns the row after it.
    PrintContainer axis = new PrintContainer(2);
    int ar = 1;
    axis.add(new TextItem(fontN, frc, "Axis IV"),
        new PrintGBC(1, ar++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    axis.add(new TextItem(fontN, frc, "Psychosocial Stressor"),
        new PrintGBC(1, ar, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    axis.add(new TextItem(fontN, frc, "None/NA"),
        new PrintGBC(3, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    axis.add(new TextItem(fontN, frc, "Mild"),
        new PrintGBC(4, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    axis.add(new TextItem(fontN, frc, "Moderate"),
        new PrintGBC(5, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    axis.add(new TextItem(fontN, frc, "Severe"),
        new PrintGBC(6, ar++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    // Each stressor line reads the item at the index given by its AxisIV constant's id, and uses
    // that item's value id as the severity.
    AxisIVItem a_axis[] = _diagnosis.getAxisIV();

    _axisIV(axis, ar++, "Problems related to Primary Support",
        a_axis[AxisIV.PRISUP.getId()].getValue().getId());
    _axisIV(axis, ar++, "Problems in Friendship/Social Relationships",
        a_axis[AxisIV.SOCIAL.getId()].getValue().getId());
    _axisIV(axis, ar++, "Legal Issues",
        a_axis[AxisIV.LEGAL.getId()].getValue().getId());
    // School and work share one printed line, so the higher of the two severities is shown. EDU at
    // 1 and WORK at 3 give 3, which ticks Severe.
    int severity = a_axis[AxisIV.EDU.getId()].getValue().getId();
    if (a_axis[AxisIV.WORK.getId()].getValue().getId() > severity) {
      severity = a_axis[AxisIV.WORK.getId()].getValue().getId();
    }
    _axisIV(axis, ar++, "School/Work Problems", severity);
    _axisIV(axis, ar++, "Custody/Placement Issues",
        a_axis[AxisIV.PLACE.getId()].getValue().getId());
    _axisIV(axis, ar++, "Financial Difficulties",
        a_axis[AxisIV.ECON.getId()].getValue().getId());
    _axisIV(axis, ar++, "Problems in Living Situation",
        a_axis[AxisIV.LIVSIT.getId()].getValue().getId());
    _axisIV(axis, ar++, "Physical Health",
        a_axis[AxisIV.HEALTH.getId()].getValue().getId());
    _axisIV(axis, ar++, "Access to Health Care Services",
        a_axis[AxisIV.HCARE.getId()].getValue().getId());
    // The last line uses ar without incrementing, because nothing follows it in the grid.
    _axisIV(axis, ar, "Other:",
        a_axis[AxisIV.OTHER.getId()].getValue().getId());
    pc.add(axis, new PrintGBC(1, row++, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private void _axisIV(PrintContainer axis, int row, String title, int severity) {
    // Prints one stressor line with four boxes in columns 3 to 6. Severity 0 ticks None/NA, 1
    // ticks Mild, 2 ticks Moderate and 3 ticks Severe; any other value ticks none. Severity 2, for
    // example, ticks only the column 5 box.
    axis.add(new TextItem(fontN, frc, title),
        new PrintGBC(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    axis.add(new CheckLine(fontN, frc, 45, severity == 0),
        new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    axis.add(new CheckLine(fontN, frc, 45, severity == 1),
        new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    axis.add(new CheckLine(fontN, frc, 45, severity == 2),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    axis.add(new CheckLine(fontN, frc, 45, severity == 3),
        new PrintGBC(6, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
  }

  private int diagnosisV(PrintContainer pc, int row) {
    // Prints the current and highest past GAF, a comparison with the previous authorization's GAF,
    // and a combined comments block. It returns the comments row.
    int current = _diagnosis.getGAF();
    // A score of zero or below prints as "UK"; positive scores print as their number. The same
    // rule applies to the highest past score.
    String ccurrent = (current > 0) ? current + "" : "UK";
    int past = _diagnosis.getGAFHigh();
    String cpast = (past > 0) ? past + "" : "UK";

    pc.add(new TextItem(fontN, frc, "Axis V"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Current"),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, ccurrent),
        new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Highest level in the last year"),
        new PrintGBC(4, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, cpast),
        new PrintGBC(6, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;

    // Starts at -1 as the no-data marker. If there is no previous authorization, or reading its
    // diagnosis throws for any reason, the exception is swallowed and the marker stays, which
    // ticks only Unknown.
    int prev_gaf = -1;
    try {
      prev_gaf = _ancestor.getDiagnosis().getGAF();
    }
    catch (Exception e) {
    }
    // With data, exactly one of Increased, Decreased and Not Changed is ticked by comparing the
    // previous score with the current one. Previous 50 and current 55 ticks Increased; previous 55
    // and current 50 ticks Decreased; equal scores tick Not Changed.
    boolean hasdata = prev_gaf != -1;
    pc.add(new TextItem(fontN, frc, "Since last request, GAF score has"),
        new PrintGBC(1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new CheckLine(fontN, frc, 45, hasdata && prev_gaf < current),
        new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Increased"),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new CheckLine(fontN, frc, 45, hasdata && prev_gaf > current),
        new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Decreased"),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new CheckLine(fontN, frc, 45, hasdata && prev_gaf == current),
        new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Not Changed"),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new CheckLine(fontN, frc, 45, !hasdata),
        new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Unknown/ N/A"),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;

    // The historical and treatment histories are always printed, each under its own heading and
    // separated by a blank line. The authorization's comments become a third paragraph only when
    // non-empty.
    String comments = "Historical Information: " + _diagnosis.getHistory() +
    "\n\nTreatment History: " + _testing.getHistory();
    if (_pa.getComments().length() > 0) {
        comments += "\n\nComments: " + _pa.getComments();
    }
    pc.add(new TextItem(fontN, frc, "Comments/Current"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, comments),
        new PrintGBC(2, row, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int services(PrintContainer pc, int row) {
    // Builds the level-of-care boxes in their own container: levels 1 to 4 on the first inner row,
    // and the 0-36mo, RBMS and ICF-MR boxes on the second. A box is ticked when the
    // authorization's level id is one of the ids listed for it. For example, box 1 is ticked for 1
    // or 25 and box 4 for 4, 16, 28 or 32; an id in no list ticks nothing.
    PrintContainer services = new PrintContainer();
    services.add(new CheckLine(fontN, frc, 25,
        _pa.getPALevel().getId() == 1 || _pa.getPALevel().getId() == 25),
        new PrintGBC(1, 1, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    services.add(new TextItem(fontN, frc, "1"),
        new PrintGBC(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    services.add(new CheckLine(fontN, frc, 25,
        _pa.getPALevel().getId() == 2 || _pa.getPALevel().getId() == 26),
        new PrintGBC(3, 1, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    services.add(new TextItem(fontN, frc, "2"),
        new PrintGBC(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    services.add(new CheckLine(fontN, frc, 25,
        _pa.getPALevel().getId() == 3 || _pa.getPALevel().getId() == 27),
        new PrintGBC(5, 1, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    services.add(new TextItem(fontN, frc, "3"),
        new PrintGBC(6, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    services.add(new CheckLine(fontN, frc, 25,
        _pa.getPALevel().getId() == 4 || _pa.getPALevel().getId() == 16 ||
        _pa.getPALevel().getId() == 28 || _pa.getPALevel().getId() == 32),
        new PrintGBC(7, 1, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    services.add(new TextItem(fontN, frc, "4"),
        new PrintGBC(8, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    services.add(new CheckLine(fontN, frc, 25,
        _pa.getPALevel().getId() == 5 || _pa.getPALevel().getId() == 29),
        new PrintGBC(1, 2, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    services.add(new TextItem(fontN, frc, "0-36mo"),
        new PrintGBC(2, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    services.add(new CheckLine(fontN, frc, 25,
        _pa.getPALevel().getId() == 6),
        new PrintGBC(5, 2, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    services.add(new TextItem(fontN, frc, "RBMS"),
        new PrintGBC(6, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    services.add(new CheckLine(fontN, frc, 25,
        _pa.getPALevel().getId() == 9),
        new PrintGBC(9, 2, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    services.add(new TextItem(fontN, frc, "ICF-MR"),
        new PrintGBC(10, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    // The heading and label are added to the outer grid after the inner container is built. The
    // container goes beside the label, and that row is returned.
    pc.add(new TextItem(fontMid, frc, "Services Requested"),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "CAR level of Care"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(services,
        new PrintGBC(2, row, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int rvu(PrintContainer pc, int row) {
    // Prints the requested-services table for the main payor as one nested container, so the row
    // it was given is returned unchanged. The RVU column and the total appear only when the
    // authorization's revision id is below that of NORVU.
    PrintContainer aut = new PrintContainer(1);
    int ar = 1;
    aut.add(new TextItem(fontN, frc, "Service"),
        new PrintGBC(1, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    aut.add(new TextItem(fontN, frc, "Provider ID"),
        new PrintGBC(2, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    aut.add(new TextItem(fontN, frc, "Start Date"),
        new PrintGBC(3, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    aut.add(new TextItem(fontN, frc, "End Date"),
        new PrintGBC(4, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    aut.add(new TextItem(fontN, frc, "Units"),
        new PrintGBC(5, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()){
        aut.add(new TextItem(fontN, frc, "RVUs"),
                new PrintGBC(6, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    ar++;

    float rvusum = 0;
    // At most two decimals with trailing zeros dropped, so 12.50 prints as 12.5 and 3.0 as 3.
    DecimalFormat fmt = new DecimalFormat("#0.##");
    // The RVU table is indexed by treatment-service id and is chosen from the authorization and
    // the adult flag.
    float[] rvus = PriorAuthPageRVUs.getRVUTable(_pa, _isAdult);
    // First pass: totals the proposed units of every main-payor authorization that belongs to a
    // bundle, keyed by bundle. Authorizations with zero units are included here, although the
    // second pass skips their rows. Two authorizations in one bundle with 4 and 6 units give the
    // bundle 10.
    HashMap<AuthBundle, Integer> allAuthBundles = new HashMap<AuthBundle, Integer>();
    if(_pa.getAuths() != null) {
      for (Authorization au : _pa.getAuths()) {
        if (au.getPayor() == _pa.getMainPayor() && au.getAuthBundle() != null) {
          AuthBundle b = au.getAuthBundle();
          Integer oldValue = new Integer(au.getProposed());
          if (allAuthBundles.containsKey(b)) {
            allAuthBundles.put(b, allAuthBundles.get(b).intValue() + oldValue.intValue());
          }
          else {
            allAuthBundles.put(b, oldValue);
          }
        }
      }

      // Second pass: one row per main-payor authorization with non-zero proposed units, in list
      // order. Effective and expiry dates are worked out for each authorization relative to the
      // PA. The treatment service is looked up by payor, code and effective date.
      for (Authorization au:_pa.getAuths()) {
         if (au.getPayor() == _pa.getMainPayor() && au.getProposed() != 0) {
           LocalDate eff = au.getEffective(_pa);
           LocalDate exp = au.getExpires(_pa, eff);
           String effStr = DateUtils.formatJodaLocalDate(eff);
           String expStr = DateUtils.formatJodaLocalDate(exp);
           Code c = au.getCode();
           float units = au.getProposed();
           String name = c.getShortName();
           TxService txs = _session.getTxService(au.getPayor(), c, eff);
           float rvu_row = 0;
           if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
               // A row's RVU is the table entry for its treatment service times the sessions its
               // units amount to. It stays 0 under NORVU and later revisions.
               rvu_row = rvus[ txs.getId() ] * txs.getSessions(units);
           }
           String provider_id = "";
          // case management uses its own provider account
          if (au.getCode().isCaseManagement(_session, eff)) {
            provider_id = _pa.getFacilityPayorSetCM(_session, au.getPayor()).getAccount4();
          }
          else {
            provider_id = _pa.getFacilityPayorSet(_session, au.getPayor()).getAccount4();
          }
           //get the name of the bundling service
           if (au.getAuthBundle() != null) {
             AuthBundle b = au.getAuthBundle();
             // The bundle map doubles as a printed-yet flag. The first authorization reached for a
             // bundle prints the bundle name with the bundle's total units and sets the entry to
             // null. Later members get an empty name, zero units and zero RVU, and no row. With 4
             // and 6 units, one row shows the bundle with 10.
             if (allAuthBundles.get(b) == null) { //if this bundling service already used
                name = "";
                rvu_row = 0;
                units = 0;
            }
            else {
              name = b.getName();
              rvu_row = 0;
              units = allAuthBundles.get(b).intValue();
              allAuthBundles.put(b, null);

              // these bundles take the RVU of their main therapy
              if (b.getId() == 1 && txs.getId() == 8) {
                // Bundle rows otherwise carry no RVU. These two id pairs apply only when the
                // authorization that prints the bundle row has that service, and they use the
                // bundle's total units. The value is computed whatever the revision, but the RVU
                // column and total are not printed from NORVU on.
                rvu_row = rvus[8] * txs.getSessions(units);
              }
              if (b.getId() == 2 && txs.getId() == 26) {
                rvu_row = rvus[26] * txs.getSessions(units);
              }
            }
           }

           // Every authorization that passed the filter adds to the total, including hidden bundle
           // members, which contribute zero.
           rvusum += rvu_row;
           if (!"".equals(name)) {
             // Commas are removed from the service or bundle name before it is printed.
             aut.add(new TextItem(fontN, frc, name.replaceAll(",", "")),
                     new PrintGBC(1, ar, 1, 1, 0, 0,
                                  GridBagConstraints.WEST, GridBagConstraints.NONE));
             aut.add(new TextItem(fontN, frc, provider_id),
                     new PrintGBC(2, ar, 1, 1, 0, 0,
                                  GridBagConstraints.WEST, GridBagConstraints.NONE));
             aut.add(new TextItem(fontN, frc, effStr),
                     new PrintGBC(3, ar, 1, 1, 0, 0,
                                  GridBagConstraints.WEST, GridBagConstraints.NONE));
             aut.add(new TextItem(fontN, frc, expStr),
                     new PrintGBC(4, ar, 1, 1, 0, 0,
                                  GridBagConstraints.WEST, GridBagConstraints.NONE));
             aut.add(new TextItem(fontN, frc, fmt.format(units)),
                     new PrintGBC(5, ar, 1, 1, 0, 0,
                                  GridBagConstraints.WEST, GridBagConstraints.NONE));
             if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()){
                aut.add(new TextItem(fontN, frc, fmt.format(rvu_row)),
                        new PrintGBC(6, ar, 1, 1, 0, 0,
                                     GridBagConstraints.WEST, GridBagConstraints.NONE));
             }
             ar++;
           }
         }
      }
    }
    // The total goes under the Units and RVU columns on the row after the last printed service.
    // With no authorizations it prints 0.
    if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
        aut.add(new TextItem(fontN, frc, "Total RVU"),
                new PrintGBC(5, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        aut.add(new TextItem(fontN, frc, fmt.format(rvusum)),
                new PrintGBC(6, ar, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    pc.add(aut, new PrintGBC(1, row, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private void summary(PrintContainer pc, int row) {
    // Builds the clinical summary as a nested container on the given row and returns nothing;
    // servicePlan supplies the row it reserved. When progress text exists, the interpretive
    // summary gets a prefix and a Progress paragraph follows it. Without progress, the bare
    // summary prints alone.
    PrintContainer cis = new PrintContainer(2);
    int r = 1;
    cis.add(new TextItem(fontMid, frc, "Clinical Interpretive Summary/Progress on or"),
              new PrintGBC(1, r, 6, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    r++;
    cis.add(new TextItem(fontMid, frc, "Barriers to Current/Previous Goal(s) & Objectives"),
              new PrintGBC(1, r, 6, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    boolean bprog = _progress.length() > 0;
    r++;
    String ci = _txPlan.getInterpSummary();
    if (bprog) {
      ci = "Interpretive Summary: " + ci;
    }
    cis.add(new TextItem(fontN, frc, ci),
              new PrintGBC(1, r, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    if (_progress.length() > 0) {
      r++;
      String prog = "Progress: " + _progress.toString();
      cis.add(new TextItem(fontN, frc, prog),
                new PrintGBC(1, r, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    pc.add(cis,
              new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
  }

  /**
   * Lays out the complexity line and one block per active problem, then adds the summary last on
   * the row reserved before the heading. The order matters: summary prints the progress that
   * servicePlanItem collects into _progress, so running it before the loop would print no
   * progress.
   */
  private int servicePlan(PrintContainer pc, int row) {
    // the summary goes on the row this section was given
    int summaryRow = row;
    row++;
    pc.add(new TextItem(fontMid, frc, "Service Plan"),
      new PrintGBC(1, row, 6, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    row++;
        boolean b_low = false, b_mod = false;
    // Only LOW ticks the Low box; every other complexity ticks Moderate.
    if (_pa.getComplexity().equals(Complexity.LOW)) {
      b_low = true;
    } else {
      b_mod = true;
    }
    pc.add(new TextItem(fontN, frc, "Complexity Type"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new CheckLine(fontN, frc, 45, b_low),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Low"),
        new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new CheckLine(fontN, frc, 45, b_mod),
        new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Moderate"),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;

    // The number follows the problem's position in the plan and also counts the retroactive
    // problems that are skipped. Problems ordered active, retroactive, active print as Needs 1 and
    // Needs 3.
    int i = 1;
    for (Problem p : _txPlan.getProblems()) {
      if (!p.isRetroactive()) {
        row = servicePlanItem(pc, row, p, i);
        row++;
      }
      i++;
    }
    summary(pc, summaryRow);
    return row;
  }

  private int servicePlanItem(PrintContainer pc, int row, Problem p, int i) {
    // Prints four outer rows: the need name, impairment boxes, goal, and a nested objectives
    // table. It returns the row holding the table. The number i labels the need and goal and
    // prefixes this problem's progress notes in the shared buffer.
    Problem.Impairment imp = p.getImpairment();
    pc.add(new TextItem(fontN, frc, "Needs " + i + ":"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, p.getName()),
        new PrintGBC(2, row, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;

    pc.add(new TextItem(fontN, frc, "Degree of Impairment:"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    // An impairment other than MILD, MODERATE or SEVERE leaves all three boxes empty.
    pc.add(new CheckLine(fontN, frc, 45, imp == Problem.Impairment.MILD),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Mild"),
        new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new CheckLine(fontN, frc, 45, imp == Problem.Impairment.MODERATE),
        new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Moderate"),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new CheckLine(fontN, frc, 45, imp == Problem.Impairment.SEVERE),
        new PrintGBC(6, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Severe"),
        new PrintGBC(7, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;

    pc.add(new TextItem(fontN, frc, "Goal " + i + ":"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, p.getGoal()),
        new PrintGBC(2, row, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;

    PrintContainer pc2 = new PrintContainer(1);
    int r2 = 1;
    // The label is padded with trailing spaces, which makes it wider than the text alone in the
    // first column of the objectives table.
    pc2.add(new TextItem(fontN, frc, "Measurable Objectives/Action Steps:                             "),
        new PrintGBC(1, r2, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontN, frc, "Target Date"),
        new PrintGBC(6, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r2++;
    // Objectives keep plan order. Each row shows the name, then " - " and the intervention when
    // there is one, with the target date in column 6.
    for (Objective o : p.getObjectives()) {
      //only include currently active objectives
      if (!o.isRetroactive()) {
        StringBuffer sb = new StringBuffer(o.getName());
        if (o.getProgress().length() > 0) {
          // Progress notes from all problems join in one buffer, two spaces apart, each prefixed
          // by its problem number. Problem 2 with notes "better" and "stable" adds "2 better  2
          // stable".
          if (_progress.length() > 0) {
            _progress.append("  ");
          }
          _progress.append(i).append(' ').append(o.getProgress());
        }
        if (o.getIntervention().length() > 0) {
          sb.append(" - ").append(o.getIntervention());
        }
        String targetDate = DateUtils.formatJodaLocalDate(o.getTarget());
        pc2.add(new TextItem(fontN, frc, sb.toString()),
            new PrintGBC(1, r2, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new TextItem(fontN, frc, targetDate),
            new PrintGBC(6, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        r2++;
      }
    }
    pc.add(pc2, new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private PrintContainer carScores(CAR car) {
    // Builds the Client Assessment Record table used by both layouts, one line per domain. The
    // current score comes from car and the past score from the previous authorization's record.
    // When car is null, the current column, IQ and MES are blank. When there is no previous
    // authorization or it has no record, the past column is blank.
    String thisfeelings = "";
    String thisthinking = "";
    String thisdrug = "";
    String thismedical = "";
    String thisfamily = "";
    String thisinterpersonal = "";
    String thisrole = "";
    String thiscarSocioLegalScore = "";
    String thisselfcare = "";

    String lastfeelings = "";
    String lastthinking = "";
    String lastdrug = "";
    String lastmedical = "";
    String lastfamily = "";
    String lastinterpersonal = "";
    String lastrole = "";
    String lastcarSocioLegalScore = "";
    String lastselfcare = "";

    if (car != null) {
      thisselfcare = car.getSelfCareScore() + "";
      thiscarSocioLegalScore = car.getSocioLegalScore() + "";
      thisrole = car.getRoleScore() + "";
      thisinterpersonal = car.getInterpersonalScore() + "";
      thisfamily = car.getFamilyScore() + "";
      thismedical = car.getMedicalScore() + "";
      thisdrug = car.getDrugScore() + "";
      thisthinking = car.getThinkingScore() + "";
      thisfeelings = car.getFeelingsScore() + "";
    }
    if (_ancestor != null) {
      CAR lastCar = _ancestor.getCAR();
      if (lastCar != null) {
        lastfeelings = lastCar.getFeelingsScore() + "";
        lastthinking = lastCar.getThinkingScore() + "";
        lastdrug = lastCar.getDrugScore() + "";
        lastmedical = lastCar.getMedicalScore() + "";
        lastfamily = lastCar.getFamilyScore() + "";
        lastinterpersonal = lastCar.getInterpersonalScore() + "";
        lastrole = lastCar.getRoleScore() + "";
        lastcarSocioLegalScore = lastCar.getSocioLegalScore() + "";
        lastselfcare = lastCar.getSelfCareScore() + "";
      }
    }

    PrintContainer pc = new PrintContainer(1);
    int r = 1;
    pc.add(new TextItem(fontMid, frc, "Client Assessment Record"),
        new PrintGBC(1, r, 7, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    r++;
    pc.add(new TextItem(fontN, frc, "DOMAIN"),
        new PrintGBC(1, r, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "CURRENT"),
        new PrintGBC(7, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "PAST"),
        new PrintGBC(8, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    pc.add(new TextItem(fontN, frc, "1. Feeling/Mood/Affect"),
        new PrintGBC(1, r, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "SCORE"),
        new PrintGBC(6, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, thisfeelings),
      new PrintGBC(7, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, lastfeelings),
      new PrintGBC(8, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    pc.add(new TextItem(fontN, frc, "2. Thinking/Mental Process"),
        new PrintGBC(1, r, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "SCORE"),
        new PrintGBC(6, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, thisthinking),
      new PrintGBC(7, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, lastthinking),
      new PrintGBC(8, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    // IQ and MES sit on their own line between the thinking and substance-abuse domains, with
    // current values only.
    pc.add(new TextItem(fontN, frc, "IQ"),
        new PrintGBC(2, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, (car == null) ? "" : car.getIQ() + ""),
        new PrintGBC(3, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "MES"),
        new PrintGBC(4, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, (car == null) ? "" : car.getMMSE() + ""),
        new PrintGBC(5, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    pc.add(new TextItem(fontN, frc, "3. Substance Abuse"),
        new PrintGBC(1, r, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "SCORE"),
        new PrintGBC(6, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, thisdrug),
      new PrintGBC(7, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, lastdrug),
      new PrintGBC(8, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    pc.add(new TextItem(fontN, frc, "4. Medical/Physical"),
        new PrintGBC(1, r, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "SCORE"),
        new PrintGBC(6, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, thismedical),
      new PrintGBC(7, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, lastmedical),
      new PrintGBC(8, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    pc.add(new TextItem(fontN, frc, "5. Family"),
        new PrintGBC(1, r, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "SCORE"),
        new PrintGBC(6, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, thisfamily),
      new PrintGBC(7, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, lastfamily),
      new PrintGBC(8, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    pc.add(new TextItem(fontN, frc, "6. Interpersonal"),
        new PrintGBC(1, r, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "SCORE"),
        new PrintGBC(6, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, thisinterpersonal),
      new PrintGBC(7, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, lastinterpersonal),
      new PrintGBC(8, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    pc.add(new TextItem(fontN, frc, "7. Role Performance"),
        new PrintGBC(1, r, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "SCORE"),
        new PrintGBC(6, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, thisrole),
      new PrintGBC(7, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, lastrole),
      new PrintGBC(8, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    pc.add(new TextItem(fontN, frc, "8. Socio-Legal"),
        new PrintGBC(1, r, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "SCORE"),
        new PrintGBC(6, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, thiscarSocioLegalScore),
      new PrintGBC(7, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, lastcarSocioLegalScore),
      new PrintGBC(8, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    pc.add(new TextItem(fontN, frc, "9. Self-Care/Basic Needs"),
        new PrintGBC(1, r, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "SCORE"),
        new PrintGBC(6, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, thisselfcare),
      new PrintGBC(7, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, lastselfcare),
      new PrintGBC(8, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return pc;
  }

  private int clientAssessment(PrintContainer pc, int row) {
    // Places the CAR table on the given row and the communication boxes on the next row, returning
    // the latter.
    CAR car = _pa.getCAR();
    pc.add(carScores(car), new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    // With no CAR, a new VBitSet(0, 7) is read instead, so every communication row still prints.
    VBitSet vs = (car == null) ? new VBitSet(0, 7) : car.getCommProb();
    PrintContainer communication = new PrintContainer();
    int cr = 1;
    communication.add(new TextItem(fontN, frc, "COMMUNICATION"),
                      new PrintGBC(1, cr, 5, 1, 0, 0,
                                   GridBagConstraints.WEST, GridBagConstraints.NONE));
    cr++;
    communication.add(new CheckLine(fontN, frc, 45, vs.get(0)),
                      new PrintGBC(2, cr, 1, 1, 0, 0,
                                   GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    communication.add(new TextItem(fontN, frc, "ESL"),
                      new PrintGBC(3, cr, 1, 1, 0, 0,
                                   GridBagConstraints.WEST, GridBagConstraints.NONE));
    communication.add(new CheckLine(fontN, frc, 45, vs.get(1)),
                      new PrintGBC(4, cr, 1, 1, 0, 0,
                                   GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    communication.add(new TextItem(fontN, frc, "Hearing Impaired"),
                      new PrintGBC(5, cr, 1, 1, 0, 0,
                                   GridBagConstraints.WEST, GridBagConstraints.NONE));
    cr++;
    communication.add(new CheckLine(fontN, frc, 45, vs.get(2)),
                      new PrintGBC(2, cr, 1, 1, 0, 0,
                                   GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    communication.add(new TextItem(fontN, frc, "Non-Verbal"),
                      new PrintGBC(3, cr, 1, 1, 0, 0,
                                   GridBagConstraints.WEST, GridBagConstraints.NONE));
    communication.add(new CheckLine(fontN, frc, 45, vs.get(3)),
                      new PrintGBC(4, cr, 1, 1, 0, 0,
                                   GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    communication.add(new TextItem(fontN, frc, "Uses Interpreter"),
                      new PrintGBC(5, cr, 1, 1, 0, 0,
                                   GridBagConstraints.WEST, GridBagConstraints.NONE));
    cr++;
    communication.add(new CheckLine(fontN, frc, 45, vs.get(4)),
                      new PrintGBC(2, cr, 1, 1, 0, 0,
                                   GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    communication.add(new TextItem(fontN, frc, "Signs"),
                      new PrintGBC(3, cr, 1, 1, 0, 0,
                                   GridBagConstraints.WEST, GridBagConstraints.NONE));
    communication.add(new CheckLine(fontN, frc, 45, vs.get(5)),
                      new PrintGBC(4, cr, 1, 1, 0, 0,
                                   GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    communication.add(new TextItem(fontN, frc, "Uses Mechanical Device"),
                      new PrintGBC(5, cr, 1, 1, 0, 0,
                                   GridBagConstraints.WEST, GridBagConstraints.NONE));
    cr++;
    // Bits 0 to 5 fill the boxes left to right and top to bottom. The last row reads bit 7 for
    // Fluency before bit 6 for Speech Impaired.
    communication.add(new CheckLine(fontN, frc, 45, vs.get(7)),
                      new PrintGBC(2, cr, 1, 1, 0, 0,
                                   GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    communication.add(new TextItem(fontN, frc, "Fluency"),
                      new PrintGBC(3, cr, 1, 1, 0, 0,
                                   GridBagConstraints.WEST, GridBagConstraints.NONE));
    communication.add(new CheckLine(fontN, frc, 45, vs.get(6)),
                      new PrintGBC(4, cr, 1, 1, 0, 0,
                                   GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    communication.add(new TextItem(fontN, frc, "Speech Impaired"),
                      new PrintGBC(5, cr, 1, 1, 0, 0,
                                   GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(communication,
           new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int substanceAbuse(PrintContainer pc, int row) {
    // Prints the adult and teen severity tables side by side on one row, adult in columns 1 to 3
    // and teen in 4 to 6. Both tables always show every label. Scores go only into the adult table
    // for adults and only into the teen table otherwise, and neither table gets scores when there
    // is no ASI record.
    ASI asi = _pa.getASI();
    PrintContainer adult = new PrintContainer(2);
    int r = 1;
    adult.add(new TextItem(fontMid, frc, "Addiction Severity Index"),
              new PrintGBC(1, r, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    r++;
    adult.add(new TextItem(fontN, frc, "Problem Area"),
              new PrintGBC(1, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    adult.add(new TextItem(fontN, frc, "Score (0-9)"),
              new PrintGBC(2, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    adult.add(new TextItem(fontN, frc, "Medical Status"),
              new PrintGBC(1, r, 1, 1, 0, 0,
                           GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && _isAdult) {
      adult.add(new TextItem(fontN, frc, asi.getASIMedical() + ""),
        new PrintGBC(2, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    adult.add(new TextItem(fontN, frc, "Employment/Support Status"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && _isAdult) {
      adult.add(new TextItem(fontN, frc, asi.getASIEmploy() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    adult.add(new TextItem(fontN, frc, "Alcohol"),
              new PrintGBC(1, r, 1, 1, 0, 0,
                           GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && _isAdult) {
      adult.add(new TextItem(fontN, frc, asi.getASIAlcoholUse() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    adult.add(new TextItem(fontN, frc, "Drugs"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && _isAdult) {
      adult.add(new TextItem(fontN, frc, asi.getASIDrugUse() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    adult.add(new TextItem(fontN, frc, "Legal Status"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && _isAdult) {
      adult.add(new TextItem(fontN, frc, asi.getASILegalStatus() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    adult.add(new TextItem(fontN, frc, "Family/Social Relationships"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && _isAdult) {
      adult.add(new TextItem(fontN, frc, asi.getASIFamily_Social() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    adult.add(new TextItem(fontN, frc, "Phychiatric Status"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && _isAdult) {
      adult.add(new TextItem(fontN, frc, asi.getASIPsychStatus() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }

    PrintContainer teen = new PrintContainer(2);
    r = 1;
    teen.add(new TextItem(fontMid, frc, "Teen Addiction Severity Index"),
             new PrintGBC(1, r, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    r++;
    teen.add(new TextItem(fontN, frc, "Problem Area"),
             new PrintGBC(1, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    teen.add(new TextItem(fontN, frc, "Score (0-4)"),
             new PrintGBC(2, r, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r++;
    teen.add(new TextItem(fontN, frc, "Chemical (Substance) Abuse"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && !_isAdult) {
      teen.add(new TextItem(fontN, frc, asi.getTASIChemical() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    teen.add(new TextItem(fontN, frc, "School Status"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && !_isAdult) {
      teen.add(new TextItem(fontN, frc, asi.getTASISchool() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    teen.add(new TextItem(fontN, frc, "Employment/Support Status"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && !_isAdult) {
      teen.add(new TextItem(fontN, frc, asi.getTASIEmpSup() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    teen.add(new TextItem(fontN, frc, "Family/Relations"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && !_isAdult) {
      teen.add(new TextItem(fontN, frc, asi.getTASIFamily() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    teen.add(new TextItem(fontN, frc, "Peer/Social Relationships"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && !_isAdult) {
      teen.add(new TextItem(fontN, frc, asi.getTASIPeerSoc() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    r++;
    teen.add(new TextItem(fontN, frc, "Legal Status"),
                 new PrintGBC(1, r, 1, 1, 0, 0,
                              GridBagConstraints.WEST, GridBagConstraints.NONE));
    if ((asi != null) && !_isAdult) {
      // The teen table's legal line reads the same legal-status value that the adult table uses.
      teen.add(new TextItem(fontN, frc, asi.getASILegalStatus() + ""),
                   new PrintGBC(2, r, 1, 1, 0, 0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    pc.add(adult,
           new PrintGBC(1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(teen,
           new PrintGBC(4, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int discharge(PrintContainer pc, int row) {
    // Prints the discharge criteria, estimated date, aftercare plan and school collaboration from
    // the addendum, each label on its own row above its text. It returns the school-collaboration
    // text row.
    pc.add(new TextItem(fontMid, frc, "Discharge Plan"),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "a. Criteria (member specific behaviors): "),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, _addendum.getDischarge()),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    String dischargeDate = DateUtils.formatJodaLocalDate(_addendum.getDischargeDate());
    // The formatted date is joined onto the label text rather than given its own cell.
    pc.add(new TextItem(fontN, frc, "b. Estimated Date of Discharge from program or agency: "
      + dischargeDate), new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "c.Aftercare Plan:"),
           new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, _addendum.getAftercare()),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Collaboration with School System (school age children only): "),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, _addendum.getSchoolCollab()),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int socPageHeading(PrintContainer pc, int row) {
    // The title spans columns 1 to 6 with the page number in column 7, and the second line is the
    // row returned. The Date shown is the printing date. The chart number is "DVNS-" followed by
    // getPatient() of the main payor's patient payor set.
    pc.add(new TextItem(fontBig, frc, "Wraparound Service Plan"),
           new PrintGBC(1, row, 6, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    pc.add(new PrintPageNumber(fontN, frc, pc),
           new PrintGBC(7, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Name"),
           new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, getPatientName()),
           new PrintGBC(2, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Date"),
           new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, DateUtils.formatStringNonTime(new Date())),
           new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Chart #"),
           new PrintGBC(6, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "DVNS-" + _pa.getPatientPayorSet(_session, _pa.getMainPayor()).getPatient()),
           new PrintGBC(7, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int socCareTeam(PrintContainer pc, int row) {
    // Prints three coordinator lines, a team heading, and the team table as one nested container
    // on the row after the heading, and returns that row. Team entries are the patient first, then
    // each distinct original therapist across all authorizations whatever their payor, then five
    // empty entries.
    pc.add(new TextItem(fontN, frc, "Care Coordinator:"),
           new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "--DATA--"),
           new PrintGBC(2, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Team Coordinator:"),
           new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "--DATA--"),
           new PrintGBC(2, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Family Support Provider:"),
           new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "--DATA--"),
           new PrintGBC(2, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Child and Family Team Members"),
           new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;

    PrintContainer pc2 = new PrintContainer(1);
    int r2 = 1;
    pc2.add(new TextItem(fontN, frc, "Name"),
            new PrintGBC(1, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontN, frc, "Contact Info"),
            new PrintGBC(2, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontN, frc, "Relationship to Child or Family (Type)"),
            new PrintGBC(3, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontN, frc, "Team Member's Strengths"),
            new PrintGBC(4, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r2++;

    pc2.add(new TextItem(fontN, frc, getPatientName()),
            new PrintGBC(1, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontN, frc, "Client"), //Relationship
            new PrintGBC(3, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    // socTeamLines draws its rules on the row below r2 and does not change the caller's r2, so the
    // caller steps forward two rows itself. The patient name on row 2 gets rules on row 3, and r2
    // becomes 4.
    socTeamLines(pc2, r2, false);
    r2 += 2;

    List lpa = _pa.getAuths();
    if (lpa == null) {
        lpa = Collections.emptyList();
    }
    // Used as a set: a therapist is listed once, on its first authorization, however many
    // authorizations name it. Matching relies on Therapist's equals and hashCode.
    HashMap clin = new HashMap();
    for (Object auth:lpa) {
        Authorization a = (Authorization) auth;
        Therapist thisClin = a.getOrigTherapist();
        if(!clin.containsKey(thisClin)) {
            clin.put(thisClin, 1);
            String tname = thisClin.getFName() + " " + thisClin.getLName();
            // Each therapist entry has one empty row above it. After the patient, r2 is 4, so the
            // first therapist goes on 5 with rules on 6, and r2 ends at 7.
            r2++;
            pc2.add(new TextItem(fontN, frc, tname),
                    new PrintGBC(1, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            pc2.add(new TextItem(fontN, frc, "Therapist"), //Relationship
                    new PrintGBC(3, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            socTeamLines(pc2, r2, false);
            r2++;
            r2++;
        }
    }
    //now, make some blank lines to fill the bill
    r2++;
    pc2.add(new TextItem(fontN, frc, " "),
            new PrintGBC(1, r2, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    // Each pass draws rules on r2 + 1 and a spacer on r2 + 2, then moves r2 by two. Each spacer
    // row becomes the next pass's r2, so passes never draw on the same row.
    for(int i=0; i<5; i++) {
        socTeamLines(pc2, r2, true);
        r2++;
        r2++;
    }
    pc.add(pc2, new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  /**
   * Draws four rules, 120, 80, 120 and 220 wide, under the Name, Contact Info, Relationship and
   * Strengths columns on the row after r2. r2 is a copy, so the increments here never reach the
   * caller. When isRandom is true, a one-space item spanning all four columns is added on the row
   * after the rules.
   */
  private void socTeamLines(PrintContainer pc2, int r2, boolean isRandom) {
    r2++;
    pc2.add(new PrintRectangle(120, 1.0f),
            new PrintGBC(1, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new PrintRectangle(80, 1.0f),
            new PrintGBC(2, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new PrintRectangle(120, 1.0f),
            new PrintGBC(3, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new PrintRectangle(220, 1.0f),
            new PrintGBC(4, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    if (isRandom) {
        r2++;
        pc2.add(new TextItem(fontN, frc," "),
            new PrintGBC(1, r2, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
  }

  private int socIntroMisc(PrintContainer pc, int row) {
    // Ticks one of two boxes from the complexity. LOW ticks the Review box and anything else ticks
    // the Initial box, with the Initial box drawn first. The returned row holds the Family's
    // Preference label, which has no value cell.
    boolean b_low = false, b_mod = false;
    if (_pa.getComplexity().equals(Complexity.LOW)) {
      b_low = true;
    } else {
      b_mod = true;
    }
    pc.add(new CheckLine(fontN, frc, 45, b_mod),
        new PrintGBC(2, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Inital (moderate complexity)"),
        new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new CheckLine(fontN, frc, 45, b_low),
        new PrintGBC(4, row, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "Review (low complexity)"),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Team Mission"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "--DATA--"),
        new PrintGBC(2, row, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Family's Graduation Goal:"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "--DATA--"),
           new PrintGBC(2, row, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Family's Preference for Services:"),
        new PrintGBC(1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int socGoals(PrintContainer pc, int row) {
    // Numbers problems the same way servicePlan does: i counts every problem, so skipped
    // retroactive ones leave gaps. Each active problem gets a goal block followed by one extra
    // row.
    int i = 1;
    for (Problem p : _txPlan.getProblems()) {
      if (!p.isRetroactive()) {
        row = socOneGoal(pc, row, p, i);
        row++;
      }
      i++;
    }
    return row;
  }

  private int socOneGoal(PrintContainer pc, int row, Problem p, int i) {

    // Lays out one goal block: domain label, then need, strength and goal lines, the action-step
    // table on the row after the goal, and a progress line. It returns the row after the progress
    // line. Unlike servicePlanItem, it collects progress into a local buffer and leaves _progress
    // untouched.
    pc.add(new TextItem(fontN, frc, "Life Domain(s):"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Child/Family Need # " + i),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, p.getName()),
        new PrintGBC(2, row, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Child/Family Strength # " + i),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, "--DATA--"),
        new PrintGBC(2, row, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Child/Family Goal # " + i),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, p.getGoal()),
        new PrintGBC(2, row, 6, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    //objective table
    PrintContainer pc2 = new PrintContainer(1);
    int r2 = 1;
    pc2.add(new TextItem(fontN, frc, "Action Steps/Strengths"),
        new PrintGBC(1, r2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontN, frc, "Type of Service"),
        new PrintGBC(3, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontN, frc, "Date Initiated"),
        new PrintGBC(4, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontN, frc, "Target Date"),
        new PrintGBC(5, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r2++;

    // Letters come from counting active objectives only, so they stay consecutive even when
    // retroactive objectives are skipped. Under need 2, objectives ordered active, retroactive,
    // active become steps 2A and 2B.
    int u = 0;
    char ch = 'A';
    StringBuffer objs_progress = new StringBuffer();
    for (Objective o : p.getObjectives()) {
      //only include currently active objectives
      if (!o.isRetroactive()) {
        String oidChar = "" + (char) (ch + (u++));

        String initiated = DateUtils.formatJodaLocalDate(o.getInitiated());

        String targetDate = DateUtils.formatJodaLocalDate(o.getTarget());
        StringBuffer sb = new StringBuffer(o.getName());
        if (o.getIntervention().length() > 0) {
          sb.append(" - ").append(o.getIntervention());
        }

        pc2.add(new TextItem(fontN, frc, "Action Step # " + i + oidChar + ": "),
            new PrintGBC(1, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new TextItem(fontN, frc, sb.toString()),
            new PrintGBC(2, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new TextItem(fontN, frc, o.getTxService().toString()),
            new PrintGBC(3, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new TextItem(fontN, frc, initiated),
            new PrintGBC(4, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new TextItem(fontN, frc, targetDate),
            new PrintGBC(5, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        r2++;

        pc2.add(new TextItem(fontN, frc, "Strength # " + i + oidChar + ": "),
            new PrintGBC(1, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new TextItem(fontN, frc, "--DATA--"),
            new PrintGBC(2, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        r2++;

        // Notes join with two spaces, each after its letter and a period, for example "A. better
        // B. stable".
        if (o.getProgress().length() > 0) {
          if (objs_progress.length() > 0) {
            objs_progress.append("  ");
          }
          objs_progress.append(oidChar).append(". ").append(o.getProgress());
        }
      }
    }
    // The goal line has no row increment after it, so this step is what moves the table below the
    // goal.
    row++;
    pc.add(pc2, new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    //progress
    row++;
    pc.add(new TextItem(fontN, frc, "Progress on Goal # " + i),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc.add(new TextItem(fontN, frc, objs_progress.toString()),
        new PrintGBC(2, row, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    return row;
  }

  private int socCARScores(PrintContainer pc, int row) {
    // Reuses carScores with the current record, and the past column again comes from the previous
    // authorization. Returns the row it was given.
    CAR car = _pa.getCAR();
    pc.add(carScores(car), new PrintGBC(1, row, 7, 1, 0, 0,
                                        GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int socDischarge(PrintContainer pc, int row) {
    // Prints the school-collaboration text and the plan's interpretive summary under their labels.
    // The section heading spans one column only. Returns the summary row.
    pc.add(new TextItem(fontMid, frc, "Discharge Criteria"),
        new PrintGBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Collaboration/referral with schools and other community services"),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, _addendum.getSchoolCollab()),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, "Interpretive Summary"),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    row++;
    pc.add(new TextItem(fontN, frc, _txPlan.getInterpSummary()),
        new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    return row;
  }

  private int socSignatures(PrintContainer pc, int row) {
      // Prints the attestation text and two full-width 690 rules for the family's response, each
      // below an empty row. Then come two rows of paired 300-wide signature rules in columns 1 to
      // 3 and 5 to 7, with captions beneath each pair. The last row, returned, carries the
      // physician line, whose box is created already ticked.
      pc.add(new TextItem(fontN, frc, "I/We (client/guardian) have actively participated in the development  of this service plan and understand the treatement goals and  service plan.  I/We have the following response:"),
             new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;
      pc.add(new TextItem(fontN, frc,""),
             new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;
      pc.add(new PrintRectangle(690, 1.0f),
             new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;
      pc.add(new TextItem(fontN, frc,""),
             new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;
      pc.add(new PrintRectangle(690, 1.0f),
             new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;
      pc.add(new TextItem(fontN, frc,""),
             new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;

      pc.add(new TextItem(fontN, frc, " "),
             new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;
      pc.add(new PrintRectangle(300, 1.0f),
             new PrintGBC(1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      pc.add(new PrintRectangle(300, 1.0f),
             new PrintGBC(5, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;
      pc.add(new TextItem(fontN, frc, "Client Signature, 14 or older"),
             new PrintGBC(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      pc.add(new TextItem(fontN, frc, "Date"),
             new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      pc.add(new TextItem(fontN, frc, "Parent/Guardian Signature"),
             new PrintGBC(5, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      pc.add(new TextItem(fontN, frc, "Date"),
             new PrintGBC(7, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

      row++;
      pc.add(new TextItem(fontN, frc, " "),
             new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;
      pc.add(new PrintRectangle(300, 1.0f),
             new PrintGBC(1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      pc.add(new PrintRectangle(300, 1.0f),
             new PrintGBC(5, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;
      pc.add(new TextItem(fontN, frc, "Team Member/MHP (Degree/License)"),
             new PrintGBC(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      pc.add(new TextItem(fontN, frc, "Date"),
             new PrintGBC(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      pc.add(new TextItem(fontN, frc, "Physician Signature"),
             new PrintGBC(5, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      pc.add(new TextItem(fontN, frc, "Date"),
             new PrintGBC(7, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      row++;
      pc.add(new CheckLine(fontN, frc, 20, true),
        new PrintGBC(5, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      pc.add(new TextItem(fontN, frc, "Physician signature not required"),
             new PrintGBC(5, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      return row;
  }

  private int socServices(PrintContainer pc, int row) {

    // Prints the services table in its own container, centered on one outer row, and returns that
    // row. Under bold headers come four Family Support rows with blank rules for frequency, name,
    // signatures and date. Then three rows follow that also have a blank rule for the service; a
    // spacer row follows every row.
    PrintContainer pc2 = new PrintContainer(1);
    int r2 = 1;
    pc2.add(new TextItem(fontBold, frc, "Service"),
        new PrintGBC(1, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontBold,  frc, "Frequency"),
        new PrintGBC(2, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontBold, frc, "Staff Name/Credentials"),
        new PrintGBC(3, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontBold, frc, "Staff/Family Signatures"),
        new PrintGBC(4, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    pc2.add(new TextItem(fontBold, frc, "Date"),
        new PrintGBC(5, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    r2++;

    int[][] therapies = getTherapies();
    String[] tnames = getTherapyNames();
    float m = _pa.getDuration().getMonths();

    DecimalFormat fmt = new DecimalFormat("0.##");
    List lpa = _pa.getAuths();
    if (lpa == null) {
        lpa = Collections.emptyList();
    }

    // The spacers before and between the Family Support rows use the 4-point font, while those
    // after the fully blank rows use the 9-point font.
    pc2.add(new TextItem(fontSmall, frc," "),
        new PrintGBC(1, r2, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    for(int i=0; i<4; i++) {
        r2++;
        pc2.add(new TextItem(fontN, frc, "Family Support"), //Service
                new PrintGBC(1, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new PrintRectangle(80, 1.0f), //Frequency
                new PrintGBC(2, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new PrintRectangle(120, 1.0f), //Name
                new PrintGBC(3, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new PrintRectangle(120, 1.0f), //staff sigs
                new PrintGBC(4, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new PrintRectangle(60, 1.0f), //Date
                new PrintGBC(5, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        r2++; //add space
        pc2.add(new TextItem(fontSmall, frc," "),
                new PrintGBC(1, r2, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    }
    pc2.add(new TextItem(fontSmall, frc," "),
            new PrintGBC(1, r2, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    for(int i=0; i<3; i++) {
        r2++;
        pc2.add(new PrintRectangle(120, 1.0f), //service
                new PrintGBC(1, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new PrintRectangle(80, 1.0f), //Frequency
                new PrintGBC(2, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new PrintRectangle(120, 1.0f), //Name
                new PrintGBC(3, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new PrintRectangle(120, 1.0f), //staff sigs
                new PrintGBC(4, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pc2.add(new PrintRectangle(60, 1.0f), //Date
                new PrintGBC(5, r2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        r2++; //add space
        pc2.add(new TextItem(fontN, frc," "),
                new PrintGBC(1, r2, 7, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    }

    pc.add(pc2, new PrintGBC(1, row, 7, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    return row;
  }

  private String[] getTherapyNames() {
    // Returns the line labels for the authorization's revision. Label i names the group at index i
    // of getTherapies for the same revision, and the arrays have equal length for INITIAL, SA,
    // NORVU and the six revisions grouped with BHAID. A revision missing from the switch yields
    // null.
    String[] names = null;
    switch(_pa.getPARevision()) {
      case INITIAL:
        names = new String[]{ "Individual Therapy", "Interactive Therapy",
          "Family Therapy", "Group Therapy", "Group Rehab", "Individual Rehab",
          "Psychological Testing", "Medication Training and Support",
          "Case Management"};
        break;
      case SA:
        // SA adds the two A/D skill-development lines after Individual Rehab.
        names = new String[]{ "Individual Therapy", "Interactive Therapy",
          "Family Therapy",  "Group Therapy", "Group Rehab", "Individual Rehab",
          "A/D Skill/Dev-G", "A/D Skill/Dev-I",
          "Psychological Testing", "Medication Training and Support",
          "Case Management"};
        break;
      case BHAID:
      case APS:
      case FAMSPLIT:
      case RVU:
      case APS2:
      case RVU2:
        // These six revisions share thirteen lines, adding Behavioral Health Aide and Family
        // Support to the SA list.
        names = new String[]{ "Individual Therapy", "Interactive Therapy",
          "Family Therapy", "Group Therapy", "Group Rehab", "Individual Rehab",
          "A/D Skill/Dev-G", "A/D Skill/Dev-I",
          "Psychological Testing", "Medication Training and Support",
          "Case Management", "Behavioral Health Aide", "Family Support"};
        break;
      case NORVU:
      case CDCV1:
        // NORVU and CDCV1 drop the two A/D lines but keep Behavioral Health Aide and Family
        // Support, eleven lines in all.
        names = new String[]{ "Individual Therapy", "Interactive Therapy",
          "Family Therapy", "Group Therapy",
          "Group Rehab", "Individual Rehab",
          "Psychological Testing", "Medication Training and Support",
          "Case Management", "Behavioral Health Aide", "Family Support"};
        break;
    }
    return names;
  }

  private int[][] getTherapies() {
    // Returns, for the authorization's revision, the treatment-service ids grouped under each
    // labelled line. A service id belongs to a line when it appears in that line's array. A
    // revision missing from the switch yields null.
    int[][] therapies = null;
    switch(_pa.getPARevision()) {
      case INITIAL:
        therapies = new int[][]{
          {2, 3, 4}, //Individual Therapy
          {5, 6, 7}, //Interactive Therapy
          {8}, //Family Therapy
          {9}, //Group Therapy
          {10, 11}, //Group Rehab
          {12}, //Individual Rehab
          {15, 45}, //Psychological Testing
          {14}, //Medication
          {13} //Case Management
        };
        break;
      case SA:
        therapies = new int[][]{
          {2, 3, 4, 20, 21, 22}, //Individual Therapy
          {5, 6, 7, 23, 24, 25}, //Interactive Therapy
          {8, 26}, //Family Therapy
          {9, 27}, //Group Therapy
          {10, 11}, //Group Rehab
          {12}, //Individual Rehab
          {18}, //ADSD Group
          {19}, //ADSD Indiv
          {15, 45}, //Psychological Testing
          {14, 28}, //Medication
          {13, 17} //Case Management
        };
        break;
      case BHAID:
      case APS:
      case FAMSPLIT:
      case RVU:
      case APS2:
      case RVU2:
        // Extends each SA group with more ids and adds the Behavioral Health Aide and Family
        // Support groups, giving thirteen groups to match the name list.
        therapies = new int[][]{
          {37, 2, 3, 4, 20, 21, 22, 30, 62}, //Individual Therapy
          {5, 6, 7, 23, 24, 25, 38, 61}, //Interactive Therapy
          {8, 26, 31, 39, 40}, //Family Therapy
          {9, 27, 32}, //Group Therapy
          {10, 11, 33, 46, 47}, //Group Rehab
          {12, 34, 48}, //Individual Rehab
          {18}, //ADSD Group
          {19}, //ADSD Indiv
          {15, 45, 51, 52}, //Psychological Testing
          {14, 28}, //Medication
          {13, 17, 41, 42, 44, 49, 50}, //Case Management
          {36, 55, 56}, //BHA
          {43, 59, 60} //Family Support
        };
        break;
      case NORVU:
        // Compared with the previous grouping, NORVU has no separate A/D groups: ids 18 and 19
        // move into Group Rehab and Individual Rehab. This leaves eleven groups, matching the
        // shorter name list.
        therapies = new int[][]{
          {37, 2, 3, 4, 20, 21, 22, 30, 62}, //Individual Therapy
          {5, 6, 7, 23, 24, 25, 38, 61}, //Interactive Therapy
          {8, 26, 31, 39, 40}, //Family Therapy
          {9, 27, 32}, //Group Therapy
          {10, 11, 33, 46, 18, 47}, //Group Rehab
          {12, 34, 19, 48}, //Individual Rehab
          {15, 45, 51, 52}, //Psychological Testing
          {14, 28}, //Medication
          {13, 17, 41, 42, 44, 49, 50}, //Case Management
          {36, 55, 56}, //BHA
          {43, 59, 60} //Family Support
        };
        break;
    }
    return therapies;
  }
}
