/*
 * Renders the second page of a prior-authorization form in two passes. printBackground draws the
 * fixed labels, underlines and blank checkbox lines, and printForeground writes the client's data
 * onto the same positions in the FILL font. The constructor builds four wrapped text areas from
 * the PriorAuth: custody worker, treatment history, historical information and Axis III.
 * printForeground draws them, so the constructor must run first. The PARevision drives the layout.
 * Ids from APS up to but not including NORVU swap the emergency-contact row for a title and
 * completion date. INITIAL adds two "Second Axis I" rows that push every section below them down
 * by 46 points.
 */
package dvns.milan.reports;

import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Residence;
import dvns.milan.data.TxPlan;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * Page-two layout of the prior-authorization form. It reuses the _pa, the overflow list and the
 * drawing helpers of PriorAuthPage.
 */
public class PriorAuthPageDiag extends PriorAuthPage {
	/**
	 * Text areas created once in the constructor and drawn in printForeground through _g. Their
	 * placement is fixed at construction, so a later change to the revision will not move them.
	 */
	private FixedTextArea _txHistory;
	private FixedTextArea _diagHistory;
    private FixedTextArea _axisIII;
    private FixedTextArea _worker;

	public PriorAuthPageDiag(PriorAuth pa, TxPlan txPlan, List<String> overflow) {
		super(pa, overflow);

		// Joins the DHS, OJA, IH and DOC workers in that order. An agency is added only when its
		// worker name is non-empty. For example, a DHS worker N with phone P and address A gives
		// "DHS N P A".
		StringBuilder worker = new StringBuilder();
		Residence res = _pa.getResidence();
		// With no residence the worker text stays empty, but the text area is still built so that
		// printForeground can draw it unconditionally.
		if (res != null) {
		if (res.getDHSWorker().length() > 0) {
			worker.append("DHS ");
			worker.append(res.getDHSWorker()).append(" ");
			worker.append(res.getDHSWorkerPh()).append(" ");
			worker.append(res.getDHSWorkerAddr());
		}
		if (res.getOJAWorker().length() > 0) {
			worker.append("OJA ");
			worker.append(res.getOJAWorker()).append(" ");
			worker.append(res.getOJAWorkerPh()).append(" ");
			worker.append(res.getOJAWorkerAddr());
		}
		if (res.getIHWorker().length() > 0) {
			worker.append("IH ");
			worker.append(res.getIHWorker()).append(" ");
			worker.append(res.getIHWorkerPh()).append(" ");
			worker.append(res.getIHWorkerAddr());
		}
		if (res.getDOCWorker().length() > 0) {
			worker.append("DOC ");
			worker.append(res.getDOCWorker()).append(" ");
			worker.append(res.getDOCWorkerPh()).append(" ");
			worker.append(res.getDOCWorkerAddr());
		}
		}
		// The custody worker area sits on the "Custody Worker:" line that printBackground draws in
		// the residence block.
		_worker = buildTextArea(worker.toString(), 611f, 611f, 320f, 574f, 320f, "Custody Worker");
		// Without testing data the history is empty and the third size argument shrinks by 37,
		// from 410 to 373.
		if (pa.getTesting() != null) {
			_txHistory = buildTextArea(pa.getTesting().getHistory(), 551f, 490f, 410f, 574f, 36f, "Treatment History");
		} else {
			_txHistory = buildTextArea("", 551f, 490f, 410f - 37f, 574f, 36f, "Treatment History");
		}
		float hi = 279f - 60f;
		if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) {
			hi = hi + 46f;
		}
		_diagHistory = buildTextArea(_pa.getDiagnosis().getHistory(), hi, 68f, 390f, 574f, 36f, "Historical Information");
        // Same 46-point shift as above. Axis III is built at 301, or at 347 on non-initial
        // revisions, and its second coordinate is always 21 below the first.
        float ypos = 301f;
		if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) {
            ypos += 46f;
        }
		_axisIII = buildTextArea(_pa.getDiagnosis().getDesc3(), ypos, ypos - 21f, 71f, 574f, 71f, "Axis III");
	}

	@Override
	public int getPageNumber() {
	    return 2;
	}

	@Override
	public void printBackground() {
		// X is the left margin and Y the baseline of the top row. Each later row subtracts from Y,
		// and xend is the right edge that most underlines run to.
		float X = 36f;
		float Y = 736f;

		float xpos;
		float xend = 576f;

		// Revision ids are compared numerically, so only revisions whose ids lie in [APS, NORVU)
		// get the title and completion-date header.
		if (_pa.getPARevision().getId() >= PriorAuth.PARevision.APS.getId() &&
			_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
			setFont(UCASE);
			drawString("OUTPATIENT REQUEST FOR PRIOR AUTHORIZATION", 38f, Y);
			fillRect(38f, Y - 2, 339, 1);

			setFont(COMMON);
			// drawStringX returns the x just past the label. Each underline starts there and runs
			// to a fixed column, so its width is that column minus xpos.
			xpos = drawStringX("Date Completed:", 377, Y);
			fillRect(xpos, Y - 2, xend - xpos, 0.5f);
		} else {
			// emergency contacts
			setFont(COMMON);
			xpos = drawStringX("Emergency Contact:", X, Y);
			fillRect(xpos, Y - 2, 230f - xpos, 0.5f);

			xpos = drawStringX("Emergency Phone:", 232f, Y);
			fillRect(xpos, Y - 2, 418f - xpos, 0.5f);

			xpos = drawStringX("Residence County:", 420f, Y);
			fillRect(xpos, Y - 2, xend - xpos, 0.5f);
		}

		// Every row below is placed by a relative step from the previous one. Inserting a row
		// means shifting all later rows and the matching steps in printForeground.
		Y -= 22f;

		setFont(COMMON);
		xpos = drawStringX("Client Name:", X, Y);
		fillRect(xpos, Y - 2, xend - xpos, 0.5f);
		setFont(DETAILS);
		drawString("First", 134, Y - 12);
		drawString("MI", 224, Y - 12);
		drawString("Last", 321, Y - 12);
		drawString("Designation (Sr.,Jr.,III,etc.)", 421, Y - 12);
		Y -= 34f;

		setFont(COMMON);
		xpos = drawStringX("Social Security #", X, Y);
		fillRect(xpos, Y - 2, 260 - xpos, 0.5f);
		xpos = drawStringX("Legal Guardian Name", 263f, Y);
		fillRect(xpos, Y - 2, xend - xpos, 0.5f);
		xpos = drawStringX("Relationship to Client", 263f, Y - 13);
		fillRect(xpos, Y - 15, xend - xpos, 0.5f);

		xpos = drawStringX("Date of Birth:", X, Y - 24);
		fillRect(xpos, Y - 26, 160f - xpos, 0.5f);
		xpos = drawStringX("Age:", 163f, Y - 24f);
		fillRect(xpos, Y - 26, 210f - xpos, 0.5f);
		xpos = drawStringX("Sex:", 214f, Y - 24f);
		fillRect(xpos, Y - 26, 72f, 0.5f);
		setFont(DETAILS);
		drawString("MM/DD/YY", 101, Y - 35);

		Y -= 46f;
		setFont(COMMON);
		drawString("Current Residence: (Check ALL that apply)", X, Y);
		// A 15-point underline is a blank checkbox. printForeground fills it with checkMark at
		// roughly the same x.
		fillRect(229f, Y - 2, 15f, 0.5f);
        drawString("Systems of Care", 244f, Y);    // Checkbox + Systems of Care
		Y -= 12f;

		fillRect(X, Y - 2, 15f, 0.5f);
		drawString("Individual Home", X + 15f, Y);
		fillRect(134f, Y - 2, 15f, 0.5f);
		drawString("Residential Care Facility", 149f, Y);
		fillRect(264f, Y - 2, 15f, 0.5f);
		xpos = drawStringX("Group Home (Level", 279f, Y);
		fillRect(xpos, Y - 2, 390f - xpos, 0.5f);
		drawString(")", 390f, Y);
		fillRect(402f, Y - 2, 15f, 0.5f);
		drawString("Nursing Home", 417f, Y);
		fillRect(485f, Y - 2, 15f, 0.5f);
		drawString("Shelter", 500f, Y);
		Y -= 11f;

		fillRect(X, Y - 2, 15f, 0.5f);
		xpos = drawStringX("ICF/MR (Admit Date:", X + 15f, Y);
		fillRect(xpos, Y - 2, 212f - xpos, 0.5f);
		drawString(")", 212f, Y);
		fillRect(228f, Y - 2, 15f, 0.5f);
		drawStringX("Custody Worker:", 245f, Y);
		Y -= 11f;
		fillRect(X, Y - 2, 15f, 0.5f);
		xpos = drawStringX("Foster Care (Placement Date:", X + 15f, Y);
		fillRect(xpos, Y - 2, 265f - xpos, 0.5f);
		drawString(")", 265, Y);
		fillRect(282f, Y - 2, 15f, 0.5f);
		drawString("TFC", 297f, Y);
		fillRect(327f, Y - 2, 15f, 0.5f);
		xpos = drawStringX("Multiple Placements in past 2 years (#", 342f, Y);
		fillRect(xpos, Y - 2, 545f - xpos, 0.5f);
		drawString(")", 545f, Y);

		// Checkbox columns for the level row. printForeground's checks at Y=585 line up with these
		// x positions.
		Y -= 15f;
		setFont(UCASE);
		drawString("LEVEL", X, Y);
		setFont(COMMON);

		fillRect(80f, Y - 2, 15f, 0.5f);
		drawString("1", 95, Y);

		fillRect(108f, Y - 2, 15f, 0.5f);
		drawString("2", 123f, Y);

		fillRect(139f, Y - 2, 15f, 0.5f);
		drawString("3", 154f, Y);

		fillRect(169f, Y - 2, 15f, 0.5f);
		drawString("4", 184f, Y);

		fillRect(202f, Y - 2, 15f, 0.5f);
		drawString("Exceptional Case", 217f, Y);

		fillRect(297f, Y - 2, 15f, 0.5f);
		drawString("0-36 months", 312f, Y);

		fillRect(376f, Y - 2, 15f, 0.5f);
		drawString("ICF/MR", 391f, Y);

		fillRect(424f + 14f, Y - 2, 15f, 0.5f);
		drawString("RBMS", 453f, Y);

		Y -= 20f;
		setFont(UCASE);
		xpos = drawStringX("ADMIT DATE TO CURRENT FACILITY:", X, Y);
		fillRect(xpos, Y - 2, 108f, 0.5f);

		Y -= 12f;
		drawString("TREATMENT HISTORY", X, Y);
		setFont(DETAILS);
		drawString("(Admit/Discharge dates,facility,IP or OP, reason for treatment)", 157f, Y);

		Y -= 73f;
		setFont(UCASE);
		drawString("DSM DIAGNOSES:", X, Y);
		setFont(COMMON);
		drawString("(Complete ALL five axes)", 134, Y);

		Y -= 19f;
		// Non-initial revisions use a longer label and a 6-point gap. The resulting xpos is reused
		// as the start of every code underline on the diagnosis rows below.
		xpos = drawStringX((_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? "Axis I (code and title):" : "Principal Axis I (code):", X, Y);
		if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) xpos += 6f;
		fillRect(xpos, Y - 2, 193f - xpos, 0.5f);

 		// end is the x just past "Title:". All title underlines run from end to xend, while code
 		// underlines end at 193.
 		float end = drawStringX("Title:", 193f, Y);
		fillRect(end, Y - 2, xend - end, 0.5f);
		Y -= 22f;
		fillRect(xpos, Y - 2, 193f - xpos, 0.5f);
		fillRect(end, Y - 2, xend - end, 0.5f);
		Y -= 24f;
		fillRect(xpos, Y - 2, 193f - xpos, 0.5f);
		fillRect(end, Y - 2, xend - end, 0.5f);

		// INITIAL adds two 23-point rows, 46 in total. The constructor offsets the historical and
		// Axis III text areas by this amount.
		if (_pa.getPARevision() == PriorAuth.PARevision.INITIAL) {
			Y -= 23f;
			drawString("Second Axis I (code):", X, Y);
            fillRect(xpos, Y - 2, 193f - xpos, 0.5f);
            fillRect(end, Y - 2, xend - end, 0.5f);
            Y -= 23f;
            fillRect(xpos, Y - 2, 193f - xpos, 0.5f);
            fillRect(end, Y - 2, xend - end, 0.5f);
        }

		Y -= 23f;
		drawString("Axis II (code and title):", X, Y);
		fillRect(xpos, Y - 2, 193f - xpos, 0.5f);
		fillRect(end, Y - 2, xend - end, 0.5f);

		Y -= 23f;
		fillRect(xpos, Y - 2, 193f - xpos, 0.5f);
		fillRect(end, Y - 2, xend - end, 0.5f);

		// No underline is drawn for Axis III because the _axisIII text area fills this space in
		// the foreground.
		Y -= 23f;
		drawString("Axis III:", X, Y);

		// Two rows of Axis IV boxes. Their x values match the checkMark offsets in
		// printForeground.
		Y -= 34f;
		drawString("Axis IV: Problems related to:", X, Y);
		fillRect(145f + 12f, Y - 2, 15f, 0.5f);
		drawString("Primary support group", 172f, Y);

		fillRect(261f + 12f, Y - 2, 15f, 0.5f);
		drawString("Social environment", 288f, Y);

		fillRect(373f, Y - 2, 15f, 0.5f);
		drawString("Education", 388f, Y);

		fillRect(418f + 15f, Y - 2, 15f, 0.5f);
		drawString("Housing", 448f, Y);

		fillRect(480f + 7f, Y - 2, 15f, 0.5f);
		drawString("Economic", 502f, Y);

		Y -= 12f;
		fillRect(66f + 12f, Y - 2, 15f, 0.5f);
		drawString("Occupation", 93f, Y);

		fillRect(134f + 12f, Y - 2, 15f, 0.5f);
		drawString("Access to health care services", 161f, Y);

		fillRect(277f + 12f, Y - 2, 15f, 0.5f);
		drawString("Interaction with legal system/crime", 304f, Y);

		fillRect(459f, Y - 2, 15f, 0.5f);
		drawString("Other", 474f, Y);

		Y -= 11f;
		xpos = drawStringX("Axis V: Current GAF:", X, Y);
		fillRect(xpos, Y - 2, 36f, 0.5f);
		xpos = drawStringX("Highest Level in the Past Year:", 206f, Y);
		fillRect(xpos, Y - 2, 36f, 0.5f);

		Y -= 23f;
		setFont(UCASE);
		drawString("HISTORICAL INFORMATION", X, Y);
		setFont(COMMON);
		drawString("(relevant to current diagnosis and treatment):", 182f, Y);

		// A closing rule near the page bottom that spans the usable width from 36 to 574.
		fillRect(36f, 64f, 538f, 1f);
    }


	@Override
    public void printForeground() {
		float X = 36f;
		float Y = 736f;
		float xpos;

		// All foreground text uses FILL, which sets it apart from the background's COMMON, UCASE
		// and DETAILS fonts.
		setFont(FILL);

		if (_pa.getPARevision().getId() >= PriorAuth.PARevision.APS.getId() &&
			_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
			// Uses the same revision-id range test as printBackground, so the header data matches
			// the header labels.
			drawString(DateUtils.formatJodaLocalDate(_pa.getCompleted()), 453f, Y);
		} else {
			if (_pa.getBasic1() != null) {
				drawString(_pa.getBasic1().getEmergName(), 129f, Y);
				drawString(_pa.getBasic1().getEmergNumber(), 318f, Y);
			}
			if (_pa.getResidence() != null) {
				drawString(_pa.getResidence().getCountyOfResidence() + "", 506f, Y);
			}
		}
		Y -= 22f;

		drawString(getPatientName(), 96f, Y);
		Y -= 34f;

		// The SSN is printed unconditionally. Guardian name and relationship need basic1, and the
		// relationship sits 13 points lower, on the "Relationship to Client" line.
		drawString(_pa.getSSN(), 112f, Y);
		if (_pa.getBasic1() != null) {
            xpos = 364f;
            drawString(_pa.getBasic1().getGuardianName(), xpos, Y);
            drawString(_pa.getBasic1().getGuardianRel(), xpos, Y - 13f);
        }
        Y -= 24f;

		drawString(DateUtils.formatJodaLocalDate(_pa.getDoB()), 99f, Y);
		// The age is measured at the completion date when there is one, otherwise at today's date.
		// A completed form therefore keeps the age it had on completion.
		LocalDate atDate = (_pa.getCompleted() != null) ? _pa.getCompleted() : new LocalDate();
		drawString(DateUtils.calcAge(_pa.getDoB(), atDate) + "", 184f, Y);
		drawString(_pa.getGender().toString(), 234f, Y);

		if (_pa.getResidence() != null) {
			// Y-22 is the "Current Residence" header row, because the background places it 22
			// below the date-of-birth row. The following step of 34 reaches the Individual Home
			// row.
			if (_pa.getResidence().isSystemsOfCare()) {
				checkMark(231f, Y - 22f);
			}
			Y -= 34f;

			if (_pa.getResidence().getCurrentResidence().getId() == 1) {   // Individual Home
				checkMark(X + 4f, Y);
			}
			if (_pa.getResidence().getCurrentResidence().getId() == 6) {   // Residential Care Facility
				checkMark(X + 99f, Y);
			}
			// Group Home is checked from the restrictive placement rather than the current
			// residence, and the level is written inside its parentheses.
			if (_pa.getResidence().getRestrictivePlacement().getId() == 5) { 		// Group Home
				checkMark(268f, Y);
				drawString(_pa.getResidence().getGroupHomeLevel() + "", 399f - 33f, Y);
			}
			if (_pa.getResidence().getCurrentResidence().getId() == 7) { 		// Nursing Home
				checkMark(391f + 16f, Y);
			}
			if (_pa.getResidence().getCurrentResidence().getId() == 9) { 		// Shelter
				checkMark(473f + 17f, Y);
			}
			Y -= 11f;

			if (_pa.getResidence().isICFMR()) {
				checkMark(X + 4f, Y);
				drawString(DateUtils.formatJodaLocalDate(_pa.getResidence().getICFMRAdmitDate()), 145f, Y);
			}

			// The worker text is drawn whenever a residence exists. The checkbox is marked only
			// when at least one of the four custody flags is set.
			_worker.draw(_g);
			Residence.CustodyInfo custInfo = _pa.getResidence().getCustodyInfo();
			if (custInfo.isDHS() || custInfo.isOJA() || custInfo.isIH() || custInfo.isDOC()) {
				checkMark(234f, Y);
			}
			Y -= 11f;

			if (_pa.getResidence().getRestrictivePlacement().getId() == 4) { 		// Foster Care
				checkMark(X + 4f, Y);
				drawString(DateUtils.formatJodaLocalDate(_pa.getResidence().getFosterAdmitDate()), 181f, Y);
			}

			// TFC and multiple placements are checked independently of the Foster Care box. The
			// placement count is written before the closing parenthesis at 545.
			if(_pa.getResidence().getFosterInfo().isTFC()) {
                checkMark(282f + 5f, Y);

            }
            if(_pa.getResidence().getFosterInfo().isMultiFoster()) {
                checkMark(327f + 3f, Y);
                drawString(_pa.getResidence().getFosterPlacements() + "", 544f - 30f, Y);
            }
        }

		// An absolute reset, because the residence block only moves Y when a residence exists. A
		// relative step here would misplace the level row.
		Y = 585f;

		// Each level box is checked for a set of ids, so several ids share a box. For example, id
		// 1 or 25 marks box "1" at 83, and id 6 marks the box at 438 labelled RBMS.
		if (_pa.getPALevel().getId() == 1 ||	_pa.getPALevel().getId() == 25)
			checkMark(83f, Y);
		if (_pa.getPALevel().getId() == 2 ||    _pa.getPALevel().getId() == 26)
			checkMark(112f, Y);
		if (_pa.getPALevel().getId() == 3 ||    _pa.getPALevel().getId() == 27)
			checkMark(141f, Y);
		if (_pa.getPALevel().getId() == 4 ||    _pa.getPALevel().getId() == 16 ||
			 _pa.getPALevel().getId() == 28 ||  _pa.getPALevel().getId() == 32)
			checkMark(172f, Y);
		if (_pa.getPALevel().getId() == 5 ||_pa.getPALevel().getId() == 29)
			checkMark(301f, Y);
		if (_pa.getPALevel().getId() == 7)
			checkMark(203f, Y);
		if (_pa.getPALevel().getId() == 6)
			checkMark(412f + 27f, Y);
		if (_pa.getPALevel().getId() == 9)
			checkMark(364f + 15f, Y);
		
		Y -= 19f;
		// This is the admit-date line, 19 below the level row, at 566.
		drawString(DateUtils.formatJodaLocalDate(_pa.getAdmitDate()), 239f, Y);

		// The treatment history area is positioned by its constructor arguments, not by Y.
		_txHistory.draw(_g);

		// baseline of the first Axis II line on non-initial revisions
		Y = 392f;
		Diagnosis diag = _pa.getDiagnosis();

		drawCode(diag.getCode1PA(), diag.getDesc1PA(), Y + 69f);
		drawCode(diag.getCode1PB(), diag.getDesc1PB(), Y + 47f);
		drawCode(diag.getCode1PC(), diag.getDesc1PC(), Y + 23f);

		if (_pa.getPARevision() == PriorAuth.PARevision.INITIAL) {
            drawCode(diag.getCode1SA(), diag.getDesc1SA(), Y);
            drawCode(diag.getCode1SB(), diag.getDesc1SB(), Y - 23f);
            Y -= 46f;
        }

		// Axis II (code and title):
		drawCode(diag.getCode2A(), diag.getDesc2A(), Y);
		drawCode(diag.getCode2B(), diag.getDesc2B(), Y - 23f);

		// Axis III:
		_axisIII.draw(_g);

		// Axis IV's first row lies 80 below the first Axis II line: 312 normally, 266 on INITIAL.
		Y -= 80f;

		// Axis IV: problems related to:
		Diagnosis.AxisIVItem[] axisIVItems = _pa.getDiagnosis().getAxisIV();
		// Items are indexed by each AxisIV enum id, so the array must hold an entry for every id
		// used. Any impairment other than NONE checks its box.
		if (axisIVItems[Diagnosis.AxisIV.PRISUP.getId()].getValue() != Problem.Impairment.NONE)
			checkMark(145f + 19f, Y);			// PRIMARY SUPPORT GROUP

		if (axisIVItems[Diagnosis.AxisIV.SOCIAL.getId()].getValue() != Problem.Impairment.NONE)
			checkMark(261f + 17f, Y);			// SOCIAL ENVIRONMENT

		if (axisIVItems[Diagnosis.AxisIV.EDU.getId()].getValue() != Problem.Impairment.NONE)
			checkMark(360f + 17f, Y);			// EDUCATION

		if (axisIVItems[Diagnosis.AxisIV.LIVSIT.getId()].getValue() != Problem.Impairment.NONE)
			checkMark(437f, Y);			// HOUSING

		if (axisIVItems[Diagnosis.AxisIV.ECON.getId()].getValue() != Problem.Impairment.NONE)
			checkMark(490f, Y);			// ECONOMIC

		Y -= 11f;

		if (axisIVItems[Diagnosis.AxisIV.WORK.getId()].getValue() != Problem.Impairment.NONE)
			checkMark(66f + 17f, Y);			// OCCUPATION

		if (axisIVItems[Diagnosis.AxisIV.HCARE.getId()].getValue() != Problem.Impairment.NONE)
			checkMark(134f + 18f, Y);			// ACCESS TO HEALTH CARE

		if (axisIVItems[Diagnosis.AxisIV.LEGAL.getId()].getValue() != Problem.Impairment.NONE)
			checkMark(277f + 18f, Y);			// INTERACTION WITH LEGAL SYSTEM
		
		// Only "Other" carries free text, printed to the right of its box.
		if (axisIVItems[Diagnosis.AxisIV.OTHER.getId()].getValue() != Problem.Impairment.NONE) {
			checkMark(447f + 19f, Y);			// OTHER
			drawString(_pa.getDiagnosis().getDesc4(), 502f, Y);
		}
		Y -= 12f;

		// A GAF of zero or below prints "UK". For example, 0 gives "UK" and 55 gives "55". The
		// highest-past-year value is handled the same way.
		int gaf = _pa.getDiagnosis().getGAF();
		drawString((gaf > 0) ? gaf + "" : "UK", 131f, Y);
		gaf = _pa.getDiagnosis().getGAFHigh();
		drawString((gaf > 0) ? gaf + "" : "UK", 344f, Y);
		_diagHistory.draw(_g);
    }

	/**
	 * Builds the text printed after the code column. The label alone when desc is empty, otherwise
	 * "label: desc". desc must be non-null because its length is read.
	 */
	private static String makeDesc(DiagCode code, String desc) {
		StringBuffer buf = new StringBuffer(code.getLabel());
		if (desc.length() > 0)  buf.append(": ").append(desc);
		return buf.toString();
	}

	/**
	 * A null code leaves the whole line blank, including its description. Otherwise the code goes
	 * at 158 and the label and description at 223.
	 */
	private void drawCode(DiagCode code, String desc, float ypos) {
		if (code == null) return;

		drawString(code.getCode(), 158f, ypos);
		drawString(makeDesc(code, desc), 223f, ypos);
	}
}
