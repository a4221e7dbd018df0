/*
 * Builds a printable outpatient prior-authorization request from a PriorAuth, its chart and the
 * session, and shows it in a print preview. The static print method picks a print path from the
 * program type and form revision. For current OPBH requests it constructs an instance whose
 * constructor works out the checkbox flags, start date, age status and treatment plan; printAPS
 * then stacks the sections top to bottom on one gridded PrintContainer and appends it to a Book.
 * Each section method takes a starting row, adds text, checkboxes or nested containers at grid
 * positions, and returns a row index from which the caller continues. The service plan section
 * fills the shared _progress buffer before the summary block reads it.
 */
package dvns.milan.reports;

import dvns.data.VBitSet;
import dvns.gui.PrintPreview;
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
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Objective;
import dvns.milan.data.Patient;
import dvns.milan.data.Patient.FullChart;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.PriorAuth.Complexity;
import dvns.milan.data.PriorAuth.PARevision;
import dvns.milan.data.PriorAuth.PAStatus;
import dvns.milan.data.PriorAuth.PAType;
import dvns.milan.data.Problem;
import dvns.milan.data.Problem.Impairment;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;
import dvns.milan.data.Testing;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.milan.data.User;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.LocalDate;

public class PrintRequest {
	/**
	 * Lookup context used for payor sets, treatment service lookup and the choice of the training
	 * watermark.
	 */
	private Session _session;
	private PriorAuth _pa;
	/**
	 * Previous request in the chain, or null. Modification and important-notice-response requests
	 * cannot be built without it, and diagnosisV and carScores read its GAF and CAR for the past
	 * values.
	 */
	private PriorAuth _ancestor;
	private PAType _paType;
	/**
	 * Requirement level passed in by print, possibly lowered to the facility payor set's level;
	 * printAPS prints the letterhead only when it is neither NONE nor OPTIONAL.
	 */
	private FullChart _fullChart;
	/**
	 * Program type of the request; the constructor reads it to decide which review-type checkbox
	 * is set.
	 */
	private ProgramType _paReview;
	/**
	 * Plan found in the chart by the authorized plan id, or else by the requested plan id;
	 * servicePlan, summary and addendumSection read it.
	 */
	private TxPlan _txPlan;
	/**
	 * Collects objective progress notes while servicePlanItem runs; summary reads it afterwards,
	 * so it has content only once the service plan blocks have been laid out.
	 */
	private StringBuffer _progress;
	private Facility _facility;
	/**
	 * Formatted effective date of this request; for modification and response requests it is
	 * replaced by the ancestor's effective date without time.
	 */
	private String _startDate;
	private Diagnosis _diagnosis;
	/**
	 * The addendum and testing records are checked for null where they are used, and a null
	 * addendum removes the discharge and addendum sections.
	 */
	private Addendum _addendum;
	private Testing _testing;
	/**
	 * Age status at the request's effective date; it picks the RVU table and decides whether adult
	 * or teen ASI scores print.
	 */
	private boolean _isAdult;

	/**
	 * Checkbox states for the authorization-type and review-type rows; all start false and the
	 * constructor sets the ones that apply.
	 */
	private boolean _isAuthInitial=false;
	private boolean _isAuthExtension=false;
	private boolean _isAuthCourtesy=false;
	private boolean _isRevBehavioral=false;
	private boolean _isRevSubstance=false;
	private boolean _isRevCaseManage=false;
	private boolean _isRevEval=false;
	private boolean _isRevMod=false;
	private boolean _isRevINR=false;
	private boolean _isPrivate=false;

	/**
	 * Shared fonts for every section: plain 9-point body text, bold 9-point labels, and 11- and
	 * 14-point bold headings.
	 */
	private static Font fontN = new Font("Sans", Font.PLAIN, 9);
	private static Font fontBold = new Font("Sans", Font.BOLD, 9);
	private static Font fontMid = new Font("Sans", Font.BOLD, 11);
	private static Font fontBig = new Font("Sans", Font.BOLD, 14);
	private static Font fontSmall = new Font("Sans", Font.PLAIN, 4);
	/**
	 * One render context created for the class and shared by every TextItem and CheckLine.
	 */
	private static FontRenderContext frc = TextItem.createFontRenderContext();

	/**
	 * Caches everything the sections need from the request and resolves the checkbox flags. Throws
	 * when the review type of an initial or extension request matches no program category, when
	 * the request type is outside the handled set, or when a modification or response request has
	 * no previous request.
	 */
	private PrintRequest(Session session, Chart chart, PriorAuth pa, FullChart fullChart) throws Exception {
		_progress = new StringBuffer();
		_session = session;
		_pa = pa;
		_fullChart = fullChart;
		_facility = _pa.getFacility();
		_paType = _pa.getPAType();
		_paReview = _pa.getProgramType();
		_diagnosis = _pa.getDiagnosis();
		_addendum = _pa.getAddendum();
		_testing = _pa.getTesting();
		_startDate = DateUtils.formatJodaDateTime(_pa.getEffective());
		_ancestor = _pa.getPrevPriorAuth();
		// Age is judged at the request's effective date rather than the print date, so the same
		// request always gets the same adult or teen layout.
		_isAdult = Patient.isAdult(_pa.getEffective().toLocalDate(), _pa.getDoB());

		//find the proposed treatment plan
		_txPlan = IdUtils.find(chart.getTxPlans(),_pa.getTxPlanAuth());
		if (_txPlan==null) {
			//failed to find the proposed plan, try to find requested instead
			_txPlan = IdUtils.find(chart.getTxPlans(),_pa.getTxPlanReq());
		}

		// Courtesy variants also count as initial or extension, and the next chain adds the
		// courtesy flag on top. For example, CEXTENSION ends with both _isAuthExtension and
		// _isAuthCourtesy true.
		if (_paType==PAType.INITIAL) { _isAuthInitial=true; }
		else if (_paType==PAType.CINITIAL) { _isAuthInitial=true; }
		else if (_paType==PAType.EXTENSION) { _isAuthExtension=true; }
		else if (_paType==PAType.CEXTENSION) { _isAuthExtension=true; }
		else if (_paType==PAType.MODIFICATION) { _isRevMod=true; }
		else if (_paType==PAType.RESPONSE) { _isRevINR=true; }

		if (_paType==PAType.CINITIAL) { _isAuthCourtesy=true; }
		else if (_paType==PAType.CEXTENSION) { _isAuthCourtesy=true; }

		// Ordinary requests get a review type from the program type. Modification and response
		// requests instead take their authorization type from the ancestor and leave every program
		// review flag false.
		if (!_isRevMod && !_isRevINR) {

			if (_isAuthInitial || _isAuthExtension) {
				// Only the first matching program category is set; a psych program sets the
				// private practice flag.
				if (_paReview.isMentalHealth()) { _isRevBehavioral=true; }
				else if (_paReview.isSubstanceAbuse()) { _isRevSubstance=true; }
				else if (_paReview.isCaseManagement()) { _isRevCaseManage=true; }
				else if (_paReview.isEvaluation()) { _isRevEval=true; }
				else if (_paReview.isPsych()) { _isPrivate=true; }
				else { throw new Exception("Unable to determine review type: " + _paReview); }

				//substance abuse overrides the other review types
				if (_isRevSubstance) {
					_isRevBehavioral=false;
					_isRevCaseManage=false;
					_isRevEval=false;
				}
			} else { throw new Exception("Unknown request type: " + _paType); }

		} else {
			// Cleared first so that only the ancestor's type can set them below.
			_isAuthInitial = false;
			_isAuthExtension = false;

			// Because _isAuthInitial was just cleared, this throws whenever there is no ancestor,
			// so the ancestor is never dereferenced as null on the next line.
			if (_ancestor==null && !_isAuthInitial) {
				throw new Exception("Unable to determine previous prior authorization");
			}

			// These requests print the ancestor's start date, formatted without time.
			_startDate = DateUtils.formatJodaDateTimeNoTime(_ancestor.getEffective());
			// An ancestor of MODIFICATION or RESPONSE type matches none of these branches, so both
			// authorization boxes stay unchecked.
			PAType ancType = _ancestor.getPAType();
			if (ancType == PAType.INITIAL) { _isAuthInitial = true; }
			else if (ancType == PAType.CINITIAL) { _isAuthInitial = true; }
			else if (ancType == PAType.EXTENSION) { _isAuthExtension = true; }
			else if (ancType == PAType.CEXTENSION) { _isAuthExtension = true; }
		}

	}

	/**
	 * Entry point that chooses a print path from the program type and form revision. OPBH requests
	 * with a revision id below 6 go to PrintPriorAuth, non-OPBH program types throw, and the rest
	 * are laid out by printAPS and previewed. It throws if the facility has no payor set for the
	 * main payor, which the heading and general information sections read the provider number
	 * from.
	 */
	public static void print(Component parent, Session session, Chart chart, PriorAuth pa) throws Exception {
		Book prt = null;

		ProgramType paType = pa.getProgramType();
		if (paType.isOPBH() && pa.getPARevision().getId()<6) {//old OPBH printing
			PrintPriorAuth.print(parent,session,chart,pa);

		} else if (!paType.isOPBH()) {//not yet implemented for others
			// Only OPBH program types have a layout here; any other type throws before anything is
			// built.
			throw new Exception("Need to actually implement for this program type!");

		} else {//new OPBH printing (current)
			FacilityPayorSet fps = pa.getFacilityPayorSet(session,pa.getMainPayor());
			if (fps==null) {
				throw new Exception("Unable to determine payor info for facility");
			}

			// Takes whichever FullChart has the lower id. For example, a patient level with id 3
			// and a facility level with id 1 gives the facility's level, which then decides
			// whether the letterhead prints.
			FullChart fullChart = chart.getPatient().getFullChart();
			if (fps.getFullChart().getId()<fullChart.getId()) {
				fullChart = fps.getFullChart();//downgrade requirements (hackish)
			}
			PrintRequest me = new PrintRequest(session,chart,pa,fullChart);
			prt = me.printAPS();
		}

		//display the book
		if (prt!=null) {
			// prt is set only on the printAPS path, so the preview is shown only there.
			PrintPreview.show(parent,prt);
		}

	}

	/**
	 * Full patient name, printed in the page heading.
	 */
	protected String getPatientName() {
		return _pa.getPatientName().toString();
	}

	/**
	 * Review, proposed and completed requests are drafts; every other status returns false.
	 */
	private boolean needsDraft(PriorAuth.PAStatus pas) {
		if (pas==PAStatus.REVIEW) { return true; }
		if (pas==PAStatus.PROPOSED) { return true; }
		if (pas==PAStatus.COMPLETED) { return true; }
		return false;
	}

	/**
	 * Lays out every section on one gridded container and appends its pages to a new Book with
	 * portrait letter paper. Sections are stacked in a fixed order; each returns a row index, and
	 * one is added to it before the next section starts.
	 */
	public Book printAPS() {
		Book prt = new Book();
		Paper paper = new Paper();
		PageFormat pf = new PageFormat();
		pf.setOrientation(PageFormat.PORTRAIT);
		// The default Paper is US letter at 612 by 792 points, so this gives a 540 by 720 point
		// printable area starting 35 points in from the top and left.
		paper.setImageableArea(35,35,paper.getWidth()-72,paper.getHeight()-72);
		pf.setPaper(paper);
		// Layer hook that stamps a watermark. The training database mark takes precedence over
		// every status mark; after it come suspended, terminated, defunct and draft. Other
		// statuses get no mark.
		PrintContainer PC = new PrintContainer(4,new PrintContainer.LayerHook() {
			public void draw(Graphics2D g2, int layers) {
				if (_session.getDatabase()==Session.Database.TRAINING) {
					PriorAuthPage.printWaterMark(g2, PriorAuthPage.WaterMark.TRAINING);
				} else {
					if (_pa.getStatus() == PAStatus.SUSPENDED) {
						PriorAuthPage.printWaterMark(g2,PriorAuthPage.WaterMark.SUSPENDED);
					} else if (_pa.getStatus() == PAStatus.TERMINATED) {
						PriorAuthPage.printWaterMark(g2,PriorAuthPage.WaterMark.TERMINATED);
					} else {
						// A defunct request gets the DEFUNCT mark. Review, proposed and completed
						// requests get the DRAFT mark.
						if (_pa.getStatus() == PAStatus.DEFUNCT) {
							PriorAuthPage.printWaterMark(g2,PriorAuthPage.WaterMark.DEFUNCT);
						} else if (needsDraft(_pa.getStatus())) {
							PriorAuthPage.printWaterMark(g2,PriorAuthPage.WaterMark.DRAFT);
						}
					}
				}
			}
		});

		// Rows start at 1; the heading's separator is the only item placed from column 0.
		int y=1;
		//header - always present
		y = pageHeading(PC,y);
		y = y + 1;

		// The letterhead appears only when the chart requirement is neither NONE nor OPTIONAL.
		if (_fullChart != FullChart.NONE && _fullChart != FullChart.OPTIONAL) {
			y = apsLetterHead(PC,y);
			y = y + 1;
		}

		y = generalInformation(PC,y);
		y = y + 1;

		y = reviewType(PC,y);
		y = y + 1;

		y = consumerInfo(PC,y);
		y = y + 1;

		y = residenceAndCustody(PC,y);
		y = y + 1;

		y = diagnosis(PC,y);
		y = y + 1;

		y = diagnosisIV(PC,y);
		y = y + 1;

		y = diagnosisV(PC,y);
		y = y + 1;

		y = services(PC,y);
		y = y + 1;

		y = clientAssessment(PC,y);
		y = y + 1;

		y = substanceAbuse(PC,y);
		y = y + 1;

		y = servicePlan(PC,y);
		y = y + 1;

		y = discharge(PC,y);
		y = y + 1;

		y = addendumSection(PC,y);
		y = y + 1;

		y = rvu(PC,y);
		y = y + 1;

		// The container is turned into book pages only after every section has been added.
		PC.appendToBook(prt,pf);

		return prt;
	}

	/**
	 * Three heading rows: the member name with the page number at the right, the provider number
	 * with the form title, and the completion date, followed by a separator. Returns the
	 * separator's row, so the caller continues below it.
	 */
	private int pageHeading(PrintContainer PC, int y ) {
		PC.add(new TextItem(fontN, frc, "Member Name:"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, getPatientName()), new PrintGBC(2,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new PrintPageNumber(fontN, frc, PC), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.EAST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new TextItem(fontN, frc, "Provider Number:"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		// Reads the facility payor set for the main payor; print has already refused to continue
		// when that set is missing.
		PC.add(new TextItem(fontN, frc, _pa.getFacilityPayorSet(_session,_pa.getMainPayor()).getAccount4()), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		// The title starts at column 3, spans four columns and two rows, and sits beside the
		// provider number and completion date rows.
		PC.add(new TextItem(fontMid,frc, "Outpatient Request for Prior Authorization"), new PrintGBC(3,y,4,2,0f,0f,GridBagConstraints.EAST, GridBagConstraints.NONE, 15.0f, 0.0f, 0.0f, 0.0f));
		y = y + 1;

		String Date = DateUtils.formatJodaLocalDate(_pa.getCompleted());
		PC.add(new TextItem(fontN, frc, "Date Completed:"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, Date), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//separator line
		PC.add(new PrintRectangle(550,0.5f), new PrintGBC(0,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		return y;
	}

	/**
	 * Four centered rows of fixed letterhead text across columns 2 to 5, with a small plain label
	 * at column 6 on the last text row, then a blank large-font spacer. Returns the spacer's row.
	 */
	private int apsLetterHead( PrintContainer PC, int y ) {

		PC.add(new TextItem(fontBig, frc, "Example Review Group"), new PrintGBC(2,y,4,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		y = y + 1;
		PC.add(new TextItem(fontN, frc, "100 Example Street, Suite 1"), new PrintGBC(2,y,4,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		y = y + 1;
		PC.add(new TextItem(fontN, frc, "Anytown, ST 00000"), new PrintGBC(2,y,4,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		y = y + 1;
		PC.add(new TextItem(fontMid, frc, "800-555-0100 (Main) / 800-555-0199 (FAX)"), new PrintGBC(2,y,4,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "3/19/2008 (QA)"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new TextItem(fontBig, frc, " "), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));

		return y;
	}

	/**
	 * General information block: fax date, organization, provider number, contact, phone, fax,
	 * start date and the three authorization-type checkboxes. Returns the row after the last
	 * checkbox.
	 */
	private int generalInformation( PrintContainer PC, int y ) {

		PC.add(new TextItem(fontN, frc, "Fax Date:"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		// The fax date is the current date at print time, not a stored value.
		PC.add(new TextItem(fontN, frc, DateUtils.formatStringNonTime(new Date())), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Organization:"), new PrintGBC(3,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, _facility.getLabel()), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		User user = _pa.getContact();
		String name = "";
		// A request with no contact prints an empty name.
		if (user != null) { name = user.toString(); }

		PC.add(new TextItem(fontN, frc, "Provider Number:"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, _pa.getFacilityPayorSet(_session,_pa.getMainPayor()).getAccount4()), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Requesting Staff:"), new PrintGBC(3,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, name), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new TextItem(fontN, frc, "Phone Number:"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, _facility.getPhone()), new PrintGBC(2,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Fax #:"), new PrintGBC(3,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, _facility.getFax()), new PrintGBC(5,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new TextItem(fontN, frc, "Start Date:"), new PrintGBC(1,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, _startDate), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new TextItem(fontN, frc, "Authorization Type"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		// Each box is marked from a flag the constructor set; an extension request checks only the
		// second box unless it is a courtesy one, which also checks the third.
		PC.add(new CheckLine(fontN, frc, 45.0f,_isAuthInitial), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Prior Authorization - Initial"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f,_isAuthExtension), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Prior Authorization - Extension"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f,_isAuthCourtesy), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Courtesy Review/Pending Eligibility"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		return y;

	}

	/**
	 * Seven review-type rows with one checkbox each, driven by the constructor flags. Returns the
	 * last row it used without moving past it.
	 */
	private int reviewType( PrintContainer PC, int y ) {
		PC.add(new TextItem(fontN, frc, "Review Type"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		PC.add(new CheckLine(fontN, frc, 45.0f,_isRevBehavioral), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Outpatient - Behavioral Health"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f,_isRevSubstance), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Outpatient - Substance Abuse/Integrated"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f,_isPrivate), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Outpatient - Private Practice LBHP"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f,_isRevCaseManage), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Case Management Only"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f,_isRevEval), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Psychological Evaluation"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		// The modification and response flags are set only by request type, so for those requests
		// exactly one of these two rows is checked and the program rows above stay empty.
		PC.add(new CheckLine(fontN, frc, 45.0f,_isRevMod), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Modification Request"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f,_isRevINR), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Important Notice Response"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		return y;
	}

	/**
	 * Consumer block: ID, SSN, birth and admit dates, and the name split into parts. Returns the
	 * last row used.
	 */
	private int consumerInfo( PrintContainer PC, int y ) {
		String consumerId = "";
		// The consumer ID comes from the patient's payor set for the main payor; without one the
		// ID cell is blank.
		PatientPayorSet pps = _pa.getPatientPayorSet(_session, _pa.getMainPayor());
		if (pps != null) {
			consumerId = pps.getAccount1();
		}
		PC.add(new TextItem(fontMid, frc, "Consumer Information"), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new TextItem(fontN, frc, "Consumer ID"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, consumerId), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Social Security #"), new PrintGBC(3,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, _pa.getSSN()), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//Date of Birth , Admit Date
		String dob = DateUtils.formatJodaLocalDate(_pa.getDoB());
		PC.add(new TextItem(fontN, frc, "Date of Birth"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, dob), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		String admitDate = DateUtils.formatJodaLocalDate(_pa.getAdmitDate());
		PC.add(new TextItem(fontN, frc, "Admit Date"), new PrintGBC(3,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, admitDate), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//name
		APSName name = _pa.getPatientName();
		PC.add(new TextItem(fontN, frc, "Last Name"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, name.getLast()), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "First Name"), new PrintGBC(3,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, name.getFirst()), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;
		
		PC.add(new TextItem(fontN, frc, "Middle Initial"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, name.getMiddle(1)), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Designation (Sr, Jr, III, etc.)"), new PrintGBC(3,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, name.getSuffixStr()), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		return y;
	}

	/**
	 * Residence checkboxes (nursing home, therapeutic foster care, group home with level, ICF/MR)
	 * and the two custody boxes. Returns the row after the custody row.
	 */
	private int residenceAndCustody( PrintContainer PC, int y ) {
		Residence resInfo = _pa.getResidence();
		//residence
		PC.add(new TextItem(fontN, frc, "Current Residence"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		boolean NH = false;
		// Only a current residence with id 7 checks the Nursing Home box.
		if (resInfo.getCurrentResidence().getId()==7) { NH = true; }
		PC.add(new CheckLine(fontN, frc, 45.0f,NH), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Nursing Home"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		boolean TFC = false;
		if (resInfo.getFosterInfo().isTFC()) { TFC = true; }
		PC.add(new CheckLine(fontN, frc, 45.0f,TFC), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Therapeutic Foster Care (TFC)"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		boolean group = false;
		String level = "";
		// A restrictive placement with id 5 checks the group home box and appends the level: a
		// level of 3 gives "Group Home - Level: 3". Otherwise the label ends after the colon and
		// space.
		if (resInfo.getRestrictivePlacement().getId()==5) {
			group = true;
			level = resInfo.getGroupHomeLevel() + "";
		}
		PC.add(new CheckLine(fontN, frc, 45.0f,group), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Group Home - Level: " + level), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f,resInfo.isICFMR()), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "ICF/MR"), new PrintGBC(3,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new TextItem(fontN, frc, "DHS Custody"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f,resInfo.getCustodyInfo().isDHS()), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "OJA Custody"), new PrintGBC(3,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f,resInfo.getCustodyInfo().isOJA()), new PrintGBC(4,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		y = y + 1;

		return y;
	}

	private int diagnosis(PrintContainer PC, int y) {
		PC.add(new TextItem(fontMid, frc, "Diagnosis (ICD-9-CM)"), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		y = y + 1;

		_drawCode(PC, y, "I", _diagnosis.getCode1PA(), _diagnosis.getDesc1PA());
		y = y + 1;

		_drawCode(PC, y, "I", _diagnosis.getCode1PB(), _diagnosis.getDesc1PB());
		y = y + 1;

		_drawCode(PC, y, "I", _diagnosis.getCode1PC(), _diagnosis.getDesc1PC());
		y = y + 1;

		_drawCode(PC, y, "II", _diagnosis.getCode2A(), _diagnosis.getDesc2A());
		y = y + 1;

		_drawCode(PC, y, "II", _diagnosis.getCode2B(), _diagnosis.getDesc2B());
		y = y + 1;

		PC.add(new TextItem(fontN, frc, "Axis III"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, _diagnosis.getDesc3()), new PrintGBC(2,y,4,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		return y;		
	}

	/**
	 * Draws one axis row with labels in columns 1, 2 and 4, the code in column 3 and the title
	 * spanning columns 5 to 7. With a null code only the labels print.
	 */
	private void _drawCode(PrintContainer PC, int y, String axis, DiagCode dc, String desc) {
		PC.add(new TextItem(fontN, frc, "Axis " + axis), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Code"), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Title"), new PrintGBC(4,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (dc==null) { return; }
		PC.add(new TextItem(fontN, frc, dc.getCode()), new PrintGBC(3,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, _describeDiagnosis(dc,desc)), new PrintGBC(5,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
	}

	/**
	 * Joins the code's label and the free-text description as "label: desc"; an empty description
	 * leaves just the label. desc must be non-null, since its length is read.
	 */
	private String _describeDiagnosis(DiagCode dc, String desc) {
		StringBuffer b = new StringBuffer(dc.getLabel());
		if (desc.length()>0) {
			b.append(": ").append(desc);
		}
		return b.toString();
	}

	/**
	 * Builds the Axis IV grid in its own container and places it in one row of the outer grid, so
	 * it returns y0 + 1 however many rows the inner grid uses. Rows inside the inner grid start
	 * from 1.
	 */
	private int diagnosisIV( PrintContainer PC, int y0 ) {
		PrintContainer G = new PrintContainer(2);

		int y=1;
		PC.add(G, new PrintGBC(1,y0,6,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		G.add(new TextItem(fontN, frc, "Axis IV"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		G.add(new TextItem(fontN, frc, "Psychosocial Stressor"), new PrintGBC(1,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "None/NA"), new PrintGBC(3,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "Mild"), new PrintGBC(4,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "Moderate"), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "Severe"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		// Items are indexed by each AxisIV constant's id, so the array needs an entry at every id
		// used below.
		Diagnosis.AxisIVItem[] items = _diagnosis.getAxisIV();

		_axisIV(G, y, "Problems related to Primary Support", items[AxisIV.PRISUP.getId()].getValue().getId());
		y = y + 1;

		_axisIV(G, y, "Problems in Friendship/Social Relationships", items[AxisIV.SOCIAL.getId()].getValue().getId());
		y = y + 1;

		_axisIV(G, y, "Legal Issues", items[AxisIV.LEGAL.getId()].getValue().getId());
		y = y + 1;

		//two codes, use higher of them as an approximation
		int val = items[AxisIV.EDU.getId()].getValue().getId();
		if (items[AxisIV.WORK.getId()].getValue().getId()>val) { val = items[AxisIV.WORK.getId()].getValue().getId(); }
		_axisIV(G, y, "School/Work Problems", val);
		y = y + 1;

		_axisIV(G, y, "Custody/Placement Issues", items[AxisIV.PLACE.getId()].getValue().getId());
		y = y + 1;

		_axisIV(G, y, "Financial Difficulties", items[AxisIV.ECON.getId()].getValue().getId());
		y = y + 1;

		_axisIV(G, y, "Problems in Living Situation", items[AxisIV.LIVSIT.getId()].getValue().getId());
		y = y + 1;

		_axisIV(G, y, "Physical Health", items[AxisIV.HEALTH.getId()].getValue().getId());
		y = y + 1;

		_axisIV(G, y, "Access to Health Care Services", items[AxisIV.HCARE.getId()].getValue().getId());
		y = y + 1;

		_axisIV(G, y, "Other:", items[AxisIV.OTHER.getId()].getValue().getId());
		y = y + 1;

		return y0 + 1;
	}

	/**
	 * Draws one stressor row with four boxes, at most one checked; a level outside 0 to 3 leaves
	 * all four unchecked.
	 */
	private void _axisIV(PrintContainer PC, int y, String axis, int level) {
		//0 - none/na
		//1 - mild
		//2 - moderate
		//3 - severe
		PC.add(new TextItem(fontN, frc, axis), new PrintGBC(1,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f, level==0), new PrintGBC(3,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f, level==1), new PrintGBC(4,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f, level==2), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f, level==3), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
	}

	/**
	 * Axis V current and highest GAF scores, the change since the previous request, and a combined
	 * comments text. Returns the comments row.
	 */
	private int diagnosisV(PrintContainer PC, int y) {
		int current = _diagnosis.getGAF();

		int highest = _diagnosis.getGAFHigh();

		PC.add(new TextItem(fontN, frc, "Axis V"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Current"), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		// A score of 0 or below prints as UK, for both the current and the highest value.
		PC.add(new TextItem(fontN, frc, (current>0) ? current + "" : "UK"), new PrintGBC(3,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Highest level in the last year"), new PrintGBC(4,y,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, (highest>0) ? highest + "" : "UK"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//GAF of the previous request, if any
		int last = -1;
		// Any exception, including a missing ancestor or a missing ancestor diagnosis, counts as
		// no previous score.
		try { last = _ancestor.getDiagnosis().getGAF(); } catch (Exception e) { last = -1; }
		// Exactly one of the four boxes is checked. With a previous score of 45 and a current
		// score of 50, only Increased is checked; with no previous score, only Unknown. A previous
		// score stored as -1 also counts as unknown.
		boolean check = (last!=-1);
		
		PC.add(new TextItem(fontN, frc, "Since last request, GAF score has"), new PrintGBC(1,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f, check && last<current), new PrintGBC(4,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Increased"), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f, check && last>current), new PrintGBC(4,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Decreased"), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f, check && last==current), new PrintGBC(4,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Not Changed"), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new CheckLine(fontN, frc, 45.0f, !check), new PrintGBC(4,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Unknown/ N/A"), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		// Joins diagnosis history, treatment history and request comments, each with its label,
		// separated by blank lines. The blank-line separator is added before the second and third
		// parts even when earlier parts are empty, so the text can begin with newlines.
		StringBuffer b = new StringBuffer("");
		if (_diagnosis != null && _diagnosis.getHistory().length()>0) {
			b.append("Historical Information: " + _diagnosis.getHistory());
		}
		if (_testing != null && _testing.getHistory().length()>0) {
			b.append("\n\n");
			b.append("Treatment History: " + _testing.getHistory());
		}
		if (_pa.getComments().length()>0) {
			b.append("\n\n");
			b.append("Comments: " + _pa.getComments());
		}

		PC.add(new TextItem(fontN, frc, "Comments"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, b.toString()), new PrintGBC(2,y,6,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		
		return y;
	}

	/**
	 * CAR level-of-care checkboxes in a nested grid of two rows and eight columns. Several level
	 * ids map to one box: id 26 checks box 2, and ids 4, 16, 28 and 32 all check box 4. Ids not
	 * listed leave every box clear.
	 */
	private int services(PrintContainer PC, int y) {
		//CAR level of care checkboxes
		PrintContainer G1 = new PrintContainer();
		G1.add(new CheckLine(fontN, frc, 25.0f, _pa.getPALevel().getId()==1 || _pa.getPALevel().getId()==25), new PrintGBC(1,1,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "1"), new PrintGBC(2,1,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G1.add(new CheckLine(fontN, frc, 25.0f, _pa.getPALevel().getId()==2 || _pa.getPALevel().getId()==26), new PrintGBC(3,1,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "2"), new PrintGBC(4,1,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G1.add(new CheckLine(fontN, frc, 25.0f, _pa.getPALevel().getId()==3 || _pa.getPALevel().getId()==27), new PrintGBC(5,1,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "3"), new PrintGBC(6,1,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G1.add(new CheckLine(fontN, frc, 25.0f, _pa.getPALevel().getId()==4 || _pa.getPALevel().getId()==16 || _pa.getPALevel().getId()==28 || _pa.getPALevel().getId()==32), new PrintGBC(7,1,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "4"), new PrintGBC(8,1,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G1.add(new CheckLine(fontN, frc, 25.0f, _pa.getPALevel().getId()==5 || _pa.getPALevel().getId()==29), new PrintGBC(1,2,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "0-36mo"), new PrintGBC(2,2,2,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G1.add(new CheckLine(fontN, frc, 25.0f, _pa.getPALevel().getId()==6), new PrintGBC(5,2,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "RBMS"), new PrintGBC(6,2,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G1.add(new CheckLine(fontN, frc, 25.0f, _pa.getPALevel().getId()==9), new PrintGBC(7,2,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "ICF-MR"), new PrintGBC(8,2,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		// Moves down one row before placing the label, which leaves an extra empty row after the
		// previous section. Returns the row used.
		y = y + 1;
		PC.add(new TextItem(fontN, frc, "CAR level of Care"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(G1, new PrintGBC(2,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		
		return y;
		
	}

	/**
	 * Services-requested table, built in its own container and placed in a single row of the outer
	 * grid, so the returned y is unchanged. It lists each main-payor authorization with a nonzero
	 * proposed amount and merges bundled authorizations into one row.
	 */
	private int rvu( PrintContainer window, int y ) {
		PrintContainer PC = new PrintContainer(1);

		int yy=1;
		PC.add(new TextItem(fontMid, frc, "Services Requested"), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		yy = yy + 1;
		
		PC.add(new TextItem(fontN, frc, "Service"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Provider ID"), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "From"), new PrintGBC(3,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Through"), new PrintGBC(4,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Units"), new PrintGBC(5,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		// RVU cells and the total print only for form revisions older than NORVU; the same test
		// guards every RVU cell below.
		if (_pa.getPARevision().getId() < PARevision.NORVU.getId()) {
			PC.add(new TextItem(fontN, frc, "RVUs"), new PrintGBC(6,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		}
		yy = yy + 1;

		float rvuCount=0;
		// Shows up to two decimals with no trailing zeros: 10 prints as 10, 2.5 as 2.5 and 0.333
		// as 0.33.
		DecimalFormat nf = new DecimalFormat("#0.##");
		// Indexed by treatment service id in the loop below.
		float[] RVUs = PriorAuthPageRVUs.getRVUTable(_pa, _isAdult);

		// tally the authorizations by bundle
		Map<AuthBundle, Integer> bundleTotal = new HashMap<AuthBundle, Integer>();
		if (_pa.getAuths() != null) {
			// go through auths and sum up values for bundles
			for (Iterator it = _pa.getAuths().iterator(); it.hasNext();) {
				Authorization a = (Authorization) it.next();
				if (a.getPayor() == _pa.getMainPayor()) {
					// adds totals to the bundle map
					if (a.getAuthBundle() != null) {
						AuthBundle bundle = a.getAuthBundle();
						Integer value = new Integer(a.getProposed());
						if (bundleTotal.containsKey(bundle)) {
							bundleTotal.put(bundle, new Integer(bundleTotal.get(bundle).intValue()+value.intValue()));
						} else {
							bundleTotal.put(bundle, value);
						}
					}
				}
			}
		}

		// print the RVUs
		if (_pa.getAuths() != null) {
			// Second pass draws the rows. Authorizations with 0 proposed are skipped here,
			// although the first pass still added their 0 to their bundle.
			for(Iterator it=_pa.getAuths().iterator();it.hasNext();) {
				Authorization a = (Authorization)it.next();
				if (a.getPayor()==_pa.getMainPayor() && a.getProposed()!=0) {
					//draw the actual services table

					LocalDate from = a.getEffective(_pa);
					LocalDate til = a.getExpires(_pa,from);
					String S1 = DateUtils.formatJodaLocalDate(from);
					String S2 = DateUtils.formatJodaLocalDate(til);

					Code code = a.getCode();
					float units = a.getProposed();
					String name = code.getShortName();
					// Treatment service for this payor, code and start date; its id picks the RVU
					// rate, and it converts the units into sessions.
					TxService txType = _session.getTxService(a.getPayor(),code,from);

					//compute the RVU's
					float rvu=0;
					if (_pa.getPARevision().getId() < PARevision.NORVU.getId()) {
						// The RVU is the table rate times the number of sessions the units
						// represent.
						rvu = RVUs[txType.getId()] * txType.getSessions(units);
					}
					String account = "";
					// Case-management codes print the account from the case-management facility
					// payor set; other codes use the regular one.
					if (a.getCode().isCaseManagement(_session, from)) {
						account = _pa.getFacilityPayorSetCM(_session, a.getPayor()).getAccount4();
					} else {
						account = _pa.getFacilityPayorSet(_session, a.getPayor()).getAccount4();
					}

					//if auth bundle is turned on, zero out these values after applying them to the first
					if (a.getAuthBundle() != null) {
						AuthBundle bundle = a.getAuthBundle();
						if (bundleTotal.get(bundle) == null) {//total already applied
							rvu=0;
							units=0;
							name = "";
						} else {
							//update the total
							rvu = 0;
							units = bundleTotal.get(bundle).intValue();
							name = bundle.getName();
							bundleTotal.put(bundle, null);//mark as already applied

							//add rates for special bundles
							if (bundle.getId() == 1 && txType.getId() == 8) {
								rvu = RVUs[8] * txType.getSessions(units);
							} else if (bundle.getId() == 2 && txType.getId() == 26) {
								rvu = RVUs[26] * txType.getSessions(units);
							}
						}
					}

					//update the running counter
					rvuCount=rvuCount+rvu;

					// Commas are stripped from the service name before it is drawn.
					if (!name.equals("")) {
						PC.add(new TextItem(fontN, frc, name.replaceAll("[,]","")), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
						PC.add(new TextItem(fontN, frc, account), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
						PC.add(new TextItem(fontN, frc, S1), new PrintGBC(3,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
						PC.add(new TextItem(fontN, frc, S2), new PrintGBC(4,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
						PC.add(new TextItem(fontN, frc, nf.format(units)), new PrintGBC(5,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
						if (_pa.getPARevision().getId() < PARevision.NORVU.getId()) {
							PC.add(new TextItem(fontN, frc, nf.format(rvu)), new PrintGBC(6,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
						}
						yy = yy + 1;
					}
				}
			}
		}

		// The total row sits under the Units and RVUs columns.
		if (_pa.getPARevision().getId() < PARevision.NORVU.getId()) {
			PC.add(new TextItem(fontN, frc, "Total RVU"), new PrintGBC(5,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			PC.add(new TextItem(fontN, frc, nf.format(rvuCount)), new PrintGBC(6,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			yy = yy + 1;
		}

		window.add(PC, new PrintGBC(1,y,6,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		return y;
	}

	/**
	 * Interpretive summary, progress notes and testing details in a nested container placed at row
	 * y across seven columns. It reads _progress, so it must run after servicePlanItem has filled
	 * it.
	 */
	private void summary(PrintContainer PC, int y) {
		PrintContainer G1 = new PrintContainer(2);

		int yy=1;
		G1.add(new TextItem(fontMid,frc, "Clinical Interpretive Summary/Progress on or"), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.CENTER, GridBagConstraints.NONE));
		yy = yy + 1;
		G1.add(new TextItem(fontMid,frc, "Barriers to Current/Previous Goal(s) & Objectives"), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.CENTER, GridBagConstraints.NONE));
		
		boolean doProgress = (_progress.length() > 0);
		yy = yy + 1;

		String S = _txPlan.getInterpSummary();
		// When progress notes exist, the summary gets a label so the two paragraphs can be told
		// apart; otherwise the summary prints without one.
		if (doProgress) { S = "Interpretive Summary: " + S; }
		G1.add(new TextItem(fontN,frc, S), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.WEST, GridBagConstraints.NONE));
		if (_progress.length() > 0) {
			yy = yy + 1;
			String T = "Progress: " + _progress.toString();
			G1.add(new TextItem(fontN,frc, T), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.WEST, GridBagConstraints.NONE));
		}

		yy = yy + 1;
		// Testing prints as not applicable when there is no testing record, no therapist, or zero
		// or negative hours; otherwise it prints five labeled lines.
		if (_testing==null || _testing.getTherapist()==null || _testing.getHours()<=0) {
			G1.add(new TextItem(fontN,frc, "Testing: Not applicable"), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.WEST, GridBagConstraints.NONE));
			yy = yy + 1;
		} else {
			String T1 = "Testing Hours (Estimated): " + _testing.getHours();
			String T2 = "Testing by " + _testing.getTherapist().toString();
			String T3 = "Testing Reason: " + _testing.getReason().toString();
			String T4 = "Testing Goals Affected: " + _testing.getAffected().toString();
			String T5 = "Testing Description: " + _testing.getDescription().toString();

			G1.add(new TextItem(fontN,frc, T1), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.WEST, GridBagConstraints.NONE));
			yy = yy + 1;
			G1.add(new TextItem(fontN,frc, T2), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.WEST, GridBagConstraints.NONE));
			yy = yy + 1;
			G1.add(new TextItem(fontN,frc, T3), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.WEST, GridBagConstraints.NONE));
			yy = yy + 1;
			G1.add(new TextItem(fontN,frc, T4), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.WEST, GridBagConstraints.NONE));
			yy = yy + 1;
			G1.add(new TextItem(fontN,frc, T5), new PrintGBC(1,yy,6,1,0f,0f,GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
		PC.add(G1, new PrintGBC(1,y, 7,1,0f,0f,GridBagConstraints.WEST, GridBagConstraints.NONE));
	}

	/**
	 * Service plan: a heading, complexity boxes and one block per non-retroactive problem, then
	 * the summary container. Returns the row after the last problem block.
	 */
	private int servicePlan(PrintContainer PC, int y0) {
		// The heading starts one row below y0, leaving row y0 empty; summary is later placed in
		// that row.
		int y = y0 + 1;
		PC.add(new TextItem(fontMid, frc, "Service Plan"), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		y = y + 1;

		//complexity
		boolean low=false;
		boolean moderate=false;
		// Any complexity other than LOW checks Moderate.
		if (_pa.getComplexity().equals(Complexity.LOW)) { low=true; } else { moderate=true; }
		PC.add(new TextItem(fontN, frc, "Complexity Type"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f,low), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Low"), new PrintGBC(3,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f,moderate), new PrintGBC(4,y,1,1,0f,0f,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Moderate"), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//go through the needs
		int count=1;
		for(Iterator it=_txPlan.getProblems().iterator();it.hasNext();) {
			Problem problem = (Problem)it.next();
			if (!problem.isRetroactive()) {
				y = servicePlanItem(PC, y, problem, count) + 1;
			}
			count=count+1;
		}

		//interpretive summary
		summary(PC,y0);
		return y;
		
	}

	/**
	 * One problem block: its name, impairment boxes and goal, then a nested table of
	 * non-retroactive objectives with target dates. Returns the row holding that table; the caller
	 * adds 1.
	 */
	private int servicePlanItem(PrintContainer PC, int y, Problem problem, int count) {
		Impairment severity = problem.getImpairment();
		PC.add(new TextItem(fontN, frc, "Needs " + count + ":"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, problem.getName()), new PrintGBC(2,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		PC.add(new TextItem(fontN, frc, "Degree of Impairment:"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		// An impairment other than MILD, MODERATE or SEVERE leaves all three boxes unchecked.
		PC.add(new CheckLine(fontN, frc, 45.0f,severity==Impairment.MILD), new PrintGBC(2,y,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Mild"), new PrintGBC(3,y,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f,severity==Impairment.MODERATE), new PrintGBC(4,y,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Moderate"), new PrintGBC(5,y,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		PC.add(new CheckLine(fontN, frc, 45.0f,severity==Impairment.SEVERE), new PrintGBC(6,y,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, "Severe"), new PrintGBC(7,y,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		y = y + 1;

		//goal
		PC.add(new TextItem(fontN, frc, "Goal " + count + ":"), new PrintGBC(1,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(new TextItem(fontN, frc, problem.getGoal()), new PrintGBC(2,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//objectives and action steps
		PrintContainer G1 = new PrintContainer(1);
		int yy=1;
		G1.add(new TextItem(fontN, frc, "Measurable Objectives/Action Steps:                             "), new PrintGBC(1,yy,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "Target Date"), new PrintGBC(6,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		yy = yy + 1;

		for(Iterator it=problem.getObjectives().iterator();it.hasNext();) {
			Objective objective = (Objective)it.next();
			if (!objective.isRetroactive()) {
				StringBuffer text = new StringBuffer(objective.getName());
				if (objective.getProgress().length()>0) {
					// Notes from all problems share one buffer, each written as the problem
					// number, a space and the note, with two spaces between entries, for example
					// "1 sleeping better  2 attends school".
					if (_progress.length()>0) { _progress.append("  "); }//2 spaces
					_progress.append(count).append(' ').append(objective.getProgress());
				}
				// The objective text is its name, followed by " - " and the intervention when
				// there is one.
				if (objective.getIntervention().length()>0) {
					text.append(" - ").append(objective.getIntervention());
				}
				String line = DateUtils.formatJodaLocalDate(objective.getTarget());
				G1.add(new TextItem(fontN, frc, text.toString()), new PrintGBC(1,yy,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
				G1.add(new TextItem(fontN, frc, line), new PrintGBC(6,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
				yy = yy + 1;
			}
		}
		PC.add(G1, new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		return y;
	}

	/**
	 * Builds the Client Assessment Record table: nine domains with the current CAR's scores and
	 * the previous request's scores side by side, plus IQ and MMSE from the current CAR. A missing
	 * CAR on either side leaves that column blank.
	 */
	private PrintContainer carScores(CAR car) {
		//old CAR and current CAR
		//9 domains, 2 scores

		//past
		String F1 = "";
		String F2 = "";
		String F3 = "";
		String F4 = "";
		String F5 = "";
		String F6 = "";
		String F7 = "";
		String F8 = "";
		String F9 = "";

		//current
		String G1 = "";
		String G2 = "";
		String G3 = "";
		String G4 = "";
		String G5 = "";
		String G6 = "";
		String G7 = "";
		String G8 = "";
		String G9 = "";

		//populate
		if (car!=null) {
			G9 = car.getSelfCareScore() + "";
			G8 = car.getSocioLegalScore() + "";
			G7 = car.getRoleScore() + "";
			G6 = car.getInterpersonalScore() + "";
			G5 = car.getFamilyScore() + "";
			G4 = car.getMedicalScore() + "";
			G3 = car.getDrugScore() + "";
			G2 = car.getThinkingScore() + "";
			G1 = car.getFeelingsScore() + "";
		}
		if (_ancestor!=null) {
			CAR pastCar = _ancestor.getCAR();
			if (pastCar!=null) {
				F1 = pastCar.getFeelingsScore() + "";
				F2 = pastCar.getThinkingScore() + "";
				F3 = pastCar.getDrugScore() + "";
				F4 = pastCar.getMedicalScore() + "";
				F5 = pastCar.getFamilyScore() + "";
				F6 = pastCar.getInterpersonalScore() + "";
				F7 = pastCar.getRoleScore() + "";
				F8 = pastCar.getSocioLegalScore() + "";
				F9 = pastCar.getSelfCareScore() + "";
			}
		}

		PrintContainer G = new PrintContainer(1);
		int y=1;

		G.add(new TextItem(fontMid, frc, "Client Assessment Record"), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		y = y + 1;

		//row 1
		G.add(new TextItem(fontN, frc, "DOMAIN"), new PrintGBC(1,y,6,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "CURRENT"), new PrintGBC(7,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "PAST"), new PrintGBC(8,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//row 2 - feelings
		G.add(new TextItem(fontN, frc, "1. Feeling/Mood/Affect"), new PrintGBC(1,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "SCORE"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, G1), new PrintGBC(7,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, F1), new PrintGBC(8,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//row 3 - thinking
		G.add(new TextItem(fontN, frc, "2. Thinking/Mental Process"), new PrintGBC(1,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "SCORE"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, G2), new PrintGBC(7,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, F2), new PrintGBC(8,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//row 4 - IQ and MMSE
		G.add(new TextItem(fontN, frc, "IQ"), new PrintGBC(2,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		String IQ = "";
		if (car!=null) { IQ = car.getIQ() + ""; }
		G.add(new TextItem(fontN, frc, IQ), new PrintGBC(3,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "MES"), new PrintGBC(4,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		String MMSE = "";
		if (car!=null) { MMSE = car.getMMSE() + ""; }
		G.add(new TextItem(fontN, frc, MMSE), new PrintGBC(5,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//row 5 - substance abuse
		G.add(new TextItem(fontN, frc, "3. Substance Abuse"), new PrintGBC(1,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "SCORE"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, G3), new PrintGBC(7,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, F3), new PrintGBC(8,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//row 6 - medical
		G.add(new TextItem(fontN, frc, "4. Medical/Physical"), new PrintGBC(1,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "SCORE"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, G4), new PrintGBC(7,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, F4), new PrintGBC(8,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//row 7 - family
		G.add(new TextItem(fontN, frc, "5. Family"), new PrintGBC(1,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "SCORE"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, G5), new PrintGBC(7,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, F5), new PrintGBC(8,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//row 8 - interpersonal
		G.add(new TextItem(fontN, frc, "6. Interpersonal"), new PrintGBC(1,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "SCORE"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, G6), new PrintGBC(7,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, F6), new PrintGBC(8,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//row 9 - role
		G.add(new TextItem(fontN, frc, "7. Role Performance"), new PrintGBC(1,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "SCORE"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, G7), new PrintGBC(7,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, F7), new PrintGBC(8,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//row 10 - socio-legal
		G.add(new TextItem(fontN, frc, "8. Socio-Legal"), new PrintGBC(1,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "SCORE"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, G8), new PrintGBC(7,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, F8), new PrintGBC(8,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;

		//row 11 - selfcare
		G.add(new TextItem(fontN, frc, "9. Self-Care/Basic Needs"), new PrintGBC(1,y,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, "SCORE"), new PrintGBC(6,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, G9), new PrintGBC(7,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G.add(new TextItem(fontN, frc, F9), new PrintGBC(8,y,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		y = y + 1;
		return G;
	}

	/**
	 * Places the CAR table in one row and the communication checkboxes in the next. Returns the
	 * communication row.
	 */
	private int clientAssessment(PrintContainer PC, int y) {

		CAR car = _pa.getCAR();
		PC.add(carScores(car), new PrintGBC(1,y,7,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));

		y = y + 1;

		// Without a CAR, a new VBitSet is used so the get calls below have an object to read.
		VBitSet comm = (car==null) ? new VBitSet(0,7) : car.getCommProb();
		PrintContainer G1 = new PrintContainer();
		int yy=1;
		G1.add(new TextItem(fontN, frc, "COMMUNICATION"), new PrintGBC(1,yy,5,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		yy = yy + 1;

		G1.add(new CheckLine(fontN, frc, 45.0f,comm.get(0)), new PrintGBC(2,yy,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "ESL"), new PrintGBC(3,yy,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		G1.add(new CheckLine(fontN, frc, 45.0f,comm.get(1)), new PrintGBC(4,yy,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "Hearing Impaired"), new PrintGBC(5,yy,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		yy = yy + 1;

		G1.add(new CheckLine(fontN, frc, 45.0f,comm.get(2)), new PrintGBC(2,yy,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "Non-Verbal"), new PrintGBC(3,yy,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		G1.add(new CheckLine(fontN, frc, 45.0f,comm.get(3)), new PrintGBC(4,yy,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "Uses Interpreter"), new PrintGBC(5,yy,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		yy = yy + 1;

		G1.add(new CheckLine(fontN, frc, 45.0f,comm.get(4)), new PrintGBC(2,yy,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "Signs"), new PrintGBC(3,yy,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		G1.add(new CheckLine(fontN, frc, 45.0f,comm.get(5)), new PrintGBC(4,yy,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "Uses Mechanical Device"), new PrintGBC(5,yy,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		yy = yy + 1;

		// Bit 7 feeds Fluency and bit 6 feeds Speech Impaired, so this row reads its bits in the
		// reverse order from the rows above.
		G1.add(new CheckLine(fontN, frc, 45.0f,comm.get(7)), new PrintGBC(2,yy,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "Fluency"), new PrintGBC(3,yy,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		G1.add(new CheckLine(fontN, frc, 45.0f,comm.get(6)), new PrintGBC(4,yy,1,1,0f,0f, GridBagConstraints.SOUTH, GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "Speech Impaired"), new PrintGBC(5,yy,1,1,0f,0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		PC.add(G1, new PrintGBC(1, y, 7, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));

		return y;
	}

	/**
	 * The adult and teen ASI tables are drawn side by side in one row. Only one gets scores,
	 * chosen by _isAdult, and both are blank without an ASI record. Returns y unchanged.
	 */
	private int substanceAbuse(PrintContainer PC, int y) {

		ASI asi = _pa.getASI();

		PrintContainer G1 = new PrintContainer(2);
		int yy=1;
		G1.add(new TextItem(fontMid, frc, "Addiction Severity Index"), new PrintGBC(1,yy,2,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		yy = yy + 1;
		G1.add(new TextItem(fontN, frc, "Problem Area"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G1.add(new TextItem(fontN, frc, "Score (0-9)"), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		yy = yy + 1;

		String ASIMedical="";
		String ASIEmploy="";
		String ASIAlcohol="";
		String ASIDrugs="";
		String ASILegal="";
		String ASIFamily="";
		String ASIPsych="";
		if (asi!=null && _isAdult) {
			ASIMedical = asi.getASIMedical() + "";
			ASIEmploy = asi.getASIEmploy() + "";
			ASIAlcohol = asi.getASIAlcoholUse() + "";
			ASIDrugs = asi.getASIDrugUse() + "";
			ASILegal = asi.getASILegalStatus() + "";
			ASIFamily = asi.getASIFamily_Social() + "";
			ASIPsych = asi.getASIPsychStatus() + "";
		}
		G1.add(new TextItem(fontN, frc, "Medical Status"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && _isAdult) { G1.add(new TextItem(fontN, frc, ASIMedical), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G1.add(new TextItem(fontN, frc, "Employment/Support Status"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && _isAdult) { G1.add(new TextItem(fontN, frc, ASIEmploy), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G1.add(new TextItem(fontN, frc, "Alcohol"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && _isAdult) { G1.add(new TextItem(fontN, frc, ASIAlcohol), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G1.add(new TextItem(fontN, frc, "Drugs"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && _isAdult) { G1.add(new TextItem(fontN, frc, ASIDrugs), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G1.add(new TextItem(fontN, frc, "Legal Status"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && _isAdult) { G1.add(new TextItem(fontN, frc, ASILegal), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G1.add(new TextItem(fontN, frc, "Family/Social Relationships"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && _isAdult) { G1.add(new TextItem(fontN, frc, ASIFamily), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G1.add(new TextItem(fontN, frc, "Psychiatric Status"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && _isAdult) { G1.add(new TextItem(fontN, frc, ASIPsych), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		PrintContainer G2 = new PrintContainer(2);
		yy=1;
		G2.add(new TextItem(fontMid, frc, "Teen Addiction Severity Index"), new PrintGBC(1,yy,2,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		yy = yy + 1;

		G2.add(new TextItem(fontN, frc, "Problem Area"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		G2.add(new TextItem(fontN, frc, "Score (0-4)"), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		yy = yy + 1;

		String TASIChemical="";
		String TASISchool="";
		String TASIEmpSup="";
		String TASIFamily="";
		String TASIPeerSoc="";
		String TASILegal="";
		if (asi!=null && !_isAdult) {
			TASIChemical = asi.getTASIChemical() + "";
			TASISchool = asi.getTASISchool() + "";
			TASIEmpSup = asi.getTASIEmpSup() + "";
			TASIFamily = asi.getTASIFamily() + "";
			TASIPeerSoc = asi.getTASIPeerSoc() + "";
			// The teen Legal Status row shows the value from getASILegalStatus, the same source as
			// the adult table.
			TASILegal = asi.getASILegalStatus() + "";
		}
		G2.add(new TextItem(fontN, frc, "Chemical (Substance) Abuse"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && !_isAdult) { G2.add(new TextItem(fontN, frc, TASIChemical), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G2.add(new TextItem(fontN, frc, "School Status"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && !_isAdult) { G2.add(new TextItem(fontN, frc, TASISchool), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G2.add(new TextItem(fontN, frc, "Employment/Support Status"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && !_isAdult) { G2.add(new TextItem(fontN, frc, TASIEmpSup), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G2.add(new TextItem(fontN, frc, "Family/Relations"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && !_isAdult) { G2.add(new TextItem(fontN, frc, TASIFamily), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G2.add(new TextItem(fontN, frc, "Peer/Social Relationships"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && !_isAdult) { G2.add(new TextItem(fontN, frc, TASIPeerSoc), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		G2.add(new TextItem(fontN, frc, "Legal Status"), new PrintGBC(1,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (asi!=null && !_isAdult) { G2.add(new TextItem(fontN, frc, TASILegal), new PrintGBC(2,yy,1,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE)); }
		yy = yy + 1;

		PC.add(G1, new PrintGBC(1,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		PC.add(G2, new PrintGBC(4,y,3,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));

		return y;
	}

	/**
	 * Discharge plan section, drawn only when an addendum exists: criteria, estimated discharge
	 * date, aftercare plan and school collaboration, with empty text rows as spacers. Without an
	 * addendum, nothing is added and y is returned unchanged.
	 */
	private int discharge( PrintContainer PC, int y ) {

		if (_addendum != null) {

			PC.add(new TextItem(fontMid, frc, "Discharge Plan"), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontBold, frc, "Criteria (member specific behaviors): "), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, _addendum.getDischarge()), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, ""), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;
			String dischargeDate = DateUtils.formatJodaLocalDate(_addendum.getDischargeDate());
			PC.add(new TextItem(fontBold, frc, "Estimated Date of Discharge from program or agency: " + dischargeDate), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, ""), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontBold, frc, "Aftercare Plan:"), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, _addendum.getAftercare()), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, ""), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontBold, frc, "Collaboration with School System (school age children only): "), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, _addendum.getSchoolCollab()), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, ""), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		}
		return y;
	}

	/**
	 * Addendum section, drawn only when an addendum exists: labeled blocks separated by empty
	 * rows. Returns the row of the last block's text, or y unchanged when there is no addendum.
	 */
	private int addendumSection( PrintContainer PC, int y ) {
		if (_addendum != null) {
			PC.add(new TextItem(fontMid, frc, "Addendum"), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.CENTER,GridBagConstraints.NONE));
			y = y + 1;
			PC.add(new TextItem(fontBold, frc, "Community Integration: "), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;
			PC.add(new TextItem(fontN, frc, _addendum.getIntegration()), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, ""), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontBold, frc, "Caregiver Resources (for members under the age of 21): "), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;
			PC.add(new TextItem(fontN, frc, _addendum.getResources()), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, ""), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontBold, frc, "Member's Strength/Abilities (in member's own words): "), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;
			PC.add(new TextItem(fontN, frc, _addendum.getStrengths()), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, ""), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontBold, frc, "Member's Liabilities/Needs (in member's own words): "), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;
			PC.add(new TextItem(fontN, frc, _addendum.getLiabilities()), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, ""), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontBold, frc, "Theoretical Approach Utilized with Individual Psychotherapy: "), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;
			// This block comes from the treatment plan, filtered by the pattern string passed to
			// getApproaches, rather than from the addendum.
			PC.add(new TextItem(fontN, frc, _txPlan.getApproaches("Psy.*Ind.*")), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontN, frc, ""), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;

			PC.add(new TextItem(fontBold, frc, "Referrals to Other Community Services: "), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
			y = y + 1;
			PC.add(new TextItem(fontN, frc, _addendum.getCommRefs()), new PrintGBC(1,y,7,1,0f,0f,GridBagConstraints.WEST,GridBagConstraints.NONE));
		}
		return y;
	}
}
