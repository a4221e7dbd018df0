/*
 * Prints one problem of a prior authorization as one or more service-plan pages, each with a fixed
 * number of objective rows. build splits the objectives into page-sized chunks and creates one
 * page per chunk with consecutive page numbers. The constructor wraps the problem name, goal,
 * objective text and combined progress text into text boxes. printBackground draws the labels and
 * rules, then printForeground fills in the boxes and each objective's service and dates. The
 * INITIAL revision uses 5 rows spaced 42 apart, and later revisions use 6 rows spaced 22 apart.
 */
package dvns.milan.reports;

import dvns.milan.data.Objective;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PriorAuthPageTxPlan extends PriorAuthPage {

	private int _problemNum;
	private Problem _problem;
	private FixedTextArea _objTA[];
	private FixedTextArea _progress;
	private FixedTextArea _problemTA;
	private FixedTextArea _goalTA;
	private int _pageNum;
	private int _objOffset;
	
	public static List<PriorAuthPageTxPlan> build(PriorAuth pa, Problem problem, int problemNum,
			int firstPageNum, List<String> overflow) {
		// The number of rows per page must match the length of _objTA chosen in the constructor.
		int objsPerPage = (pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? 6 : 5;
		
		// This is ceiling division: with 6 rows per page, 13 objectives give 2 and the remainder
		// bumps that to 3 pages. With no objectives, sz is 0 and an empty list is returned.
		int sz = problem.getObjectives().size() / objsPerPage;
		if ((problem.getObjectives().size() % objsPerPage) != 0) {
			sz++;
		}

		PriorAuthPageTxPlan[] tps = new PriorAuthPageTxPlan[sz];
		for (int i = 0; i < tps.length; i++) {
			// Each page starts at a multiple of objsPerPage in the objective list, so the third
			// page starts at objective 12.
			tps[i] = new PriorAuthPageTxPlan(pa, problem, problemNum, (i * objsPerPage), firstPageNum + i, overflow);
		}
		return Arrays.asList(tps);
	}
	
	private PriorAuthPageTxPlan(PriorAuth pa, Problem problem, int problemNum, int objOffset,
			int pageNum, List<String> overflow) {
		super(pa, overflow);
		_problem = problem;
		_problemNum = problemNum;
		_pageNum = pageNum;
		_objOffset = objOffset;

		// The row spacing also sets each box's height, because the box bottom is computed as top
		// minus spacing plus 10.
		float rowYDelta = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? 22f : 42f;

		float yPos = 674f;
		_problemTA = buildTextArea(_problem.getName(), yPos, yPos - rowYDelta + 10, 109f, 574f, 36f,
				"Problem " + _problemNum);

		yPos = 649f;
		_goalTA = buildTextArea(_problem.getGoal(), yPos, yPos - rowYDelta + 10, 90f, 574f, 36f,
				"Goal " + _problemNum);

		yPos = 596f;
		
		_objTA = new FixedTextArea[(_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? 6 : 5];
		StringBuffer progress = new StringBuffer();
		Iterator itr = problem.getObjectives().iterator();
		// This skips objectives shown on earlier pages; build only passes offsets below the list
		// size.
		for (int i = 0; i < objOffset; i++) {
			itr.next();
		}
		// Every row gets a box, so rows past the end of the list stay blank on the last page.
		for (int i = 0; i < _objTA.length; i++) {
			StringBuffer t = new StringBuffer();
			
			if (itr.hasNext()) {
				Objective o = (Objective) itr.next();
				// A retroactive objective still takes a row, but the row is left blank and adds no
				// progress text.
				if (!o.isRetroactive()) {
					t.append(o.getName());
					if (o.getIntervention().length() >  0) {
						t.append(" - ").append(o.getIntervention());
					}
					if (o.getProgress().length() > 0) {
						if (progress.length() > 0) {
							progress.append("  ");
						}
						// Progress entries are prefixed with the problem number and joined by two
						// spaces, for example "1 improved  1 stable".
						progress.append(_problemNum).append(' ').append(o.getProgress());
					}
				}
			}
			_objTA[i] = buildTextArea(t.toString(), yPos, yPos - rowYDelta + 10, 48f, 574f, 36f,
					"Objective " + _problemNum + (char)('a' + i + objOffset));
			yPos -= rowYDelta;
		}

		// progress area sits below the objective rows and the service/date rows
		yPos = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) 
				? (596 - (_objTA.length + 1) * 2 * 22 - 33)
				: 225f;
		// With 6 rows, yPos is 596 - 7*44 - 33 = 255, and the box spans down to 67.
		_progress = buildTextArea(progress.toString(), yPos, 67f, 36f, 574f, 36f, "Progress " + _problemNum);
	}
	
	public int getPageNumber() {
		return _pageNum;
	}
	
	public void printBackground() {
		// Only the first problem's page carries the title and complexity checkboxes; other pages
		// are translated by -41 instead.
		if (_problemNum == 1) {
			setFont(UCASE);
			if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
				centerString("MENTAL HEALTH SERVICE PLAN", 714);
			} else {
				centerString("Individual " + _pa.getProgramType() + " Service Plan", 714);
			}
			setFont(COMMON);

			drawCheckable("Low Complexity", 210, 695);
			drawCheckable("Moderate Complexity", 323, 695);
			// Any complexity other than LOW checks the Moderate box.
			if (_pa.getComplexity().equals(PriorAuth.Complexity.LOW)) {
				checkMark(202, 695);
			} else {
				checkMark(314, 695);
			}

		} else {
			translate(0, -41f);
		}

		setFont(UCASE);
		float x = drawStringX("PROBLEM " + _problemNum + ":", 35, 674);
		fillRect(x, 672, 576 - x, 0.5f);

		x = drawStringX("GOAL " + _problemNum + ":", 35, 649);
		fillRect(x, 647, 576 - x, 0.5f);
			
		drawString("CURRENT OBJECTIVES:", 35, 620);
		setFont(COMMON);
		drawString("(Must be behaviorally measurable)", 167, 620);

		float yPos = 596f;
		float w = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? 22f : 42f;
		// This second label column is for the service/date rows, which start one row below the
		// last objective row: 596 - 22*7 = 442 with 6 rows.
		float yPos2 = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? (yPos - 22f * (_objTA.length + 1)) : 349f;
		float w2 = 22f;
		for (int i = 0; i < _objTA.length; i++) {
			String s = _problemNum + "" + (char)('a' + i + _objOffset) + ":";
			x = drawStringX(s, 36, yPos);
			drawString(s, 36, yPos2);
			fillRect(x, yPos2 - 2, 576 - x, 0.5f);
			yPos -= w;
			yPos2 -= w2;
		}

		setFont(UCASE);
		// For later revisions, yPos is left at 464 by the loop, one row above the first service
		// row at 442.
		if (_pa.getPARevision() == PriorAuth.PARevision.INITIAL) {
			yPos = 370f;
		}
			drawString("TYPE OF SERVICE", 62, yPos);
			if (_pa.getPARevision().getId() >= PriorAuth.PARevision.NORVU.getId())
				drawString("THERAPEUTIC METHOD", 200, yPos);
			drawString("DATE INITIATED", 378, yPos);
			drawString("TARGET DATE", 494, yPos);

			// With 6 rows, the progress heading lands at 596 - 13*22 - 11 = 299.
			float desc1Y = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) 
				? (596 - ((_objTA.length * 2)  + 1) * 22) - 11 : 235f;
			float desc2Y = desc1Y - 12f;
			centerString("PROGRESS ON CURRENT/PREVIOUS GOAL SINCE LAST AUTHORIZATION:", desc1Y);
			if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL)
				centerString("(Extension Requests Only)", desc2Y);

			float lineEndY = 64f;
			fillRect(36f, lineEndY, 538f, 1f);
	}

	public void printForeground() {
		setFont(FILL);

		_problemTA.draw(_g);
		_goalTA.draw(_g);

		for (int i = 0; i < _objTA.length; i++) {
			_objTA[i].draw(_g);
		}
		// This must match yPos2 in printBackground so that the data lands on the labeled rows.
		float yPos = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? (596 - (_objTA.length + 1) * 22) : 349f;
		
		Iterator itr = _problem.getObjectives().iterator();
		for (int i = 0; i < _objOffset; i++) {
			itr.next();
		}
		// Unlike the constructor, retroactive objectives still print their service and dates here.
		for (int i = 0; i < _objTA.length; i++) {
			if (itr.hasNext()) {
				Objective o = (Objective) itr.next();
				drawString(o.getTxService().toString(), 62, yPos);
	
				if (_pa.getPARevision().getId() >= PriorAuth.PARevision.NORVU.getId())
					drawString(o.getTxMethod().toString(), 200, yPos);
				drawString(DateUtils.JODA_LOCALDATE.print(o.getInitiated()), 378, yPos);
				drawString(DateUtils.JODA_LOCALDATE.print(o.getTarget()), 494, yPos);
				yPos -= 22f;
			}
		}

		_progress.draw(_g);
	}
}
