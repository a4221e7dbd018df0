/*
 * Draws a printable service record on top of PrintService and records where each markable box
 * sits. Each page header draws two filled corner dots, a barcode of the service id, page number
 * and page count, and an "SN" label. The section methods each take a y, draw rows downward and
 * return the next y. Each markable element they draw is registered as a ScanItem in the inherited
 * _items map. When goals or notes pass _maxY on page one, _pages becomes 2 and the split ordinals
 * _lastGoal and _lastNote move, so page two draws the rest; page one must therefore be drawn
 * before page two. The static printForms and createForm build blank services, print, preview or
 * collect them, then save each form's scan items.
 */
package dvns.milan.reports;

import dvns.gui.PrintPreview;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.CodeField;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceForm;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxService;
import dvns.milan.editors.ServiceDialog;
import dvns.milan.io.MilanIO;
import dvns.scan.ocr.NumberFont;
import dvns.util.IdUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Sides;

import org.joda.time.LocalDate;

/**
 * Prints scannable service forms.
 *
 * If the layout changes, change the drawXxx() methods down below. The
 * drawNoteXxx() methods use the labels of the service fields.
 *
 */
public class PrintServiceForm extends PrintService {

	/**
	 * Sentinel meaning "no objective moved to page two"; drawNoteSection compares against
	 * Integer.MAX_VALUE to tell whether the goals fit on the first page.
	 */
	private int _lastGoal = Integer.MAX_VALUE;  // The first objective on the next page.
	/**
	 * Passed as both width and height to the ellipse helpers, so the corner and footer dots are
	 * 13-point circles.
	 */
	private int _ellRad = 13;  // The radius of all ellipses.
	/**
	 * The left corner dot is placed so its lower-right corner touches (_hdrX, _hdrY); the barcode
	 * and the "SN" label are offset from this point.
	 */
	private float _hdrX = 72.0f;  // The x coordinate of the top scan marks.
	private float _hdrY = 52.0f;  // The y coordinate of the top scan marks.
	/**
	 * Height of each scan box drawn by drawScanItem and of most single-line text rectangles.
	 */
	private float _h = 20.0f;  // The default text height.
	/**
	 * Width of each scan box, and the usual horizontal step between boxes, check boxes and radio
	 * ellipses.
	 */
	private float _w = 16.0f;  // The default text width.

	/**
	 * Its authorizations feed the footer dates, and its treatment plan feeds the goal list; a null
	 * value leaves both out.
	 */
	protected PriorAuth _pa;  // This is used to determine the valid dates.
	/**
	 * Picks which goals are listed, and which authorizations count toward the footer dates.
	 */
	protected TxService _txs;  // This is used to determine the goals/objectives.
	protected final static Color _gColor = Color.GRAY;  // Gray is used for checkboxes.
	protected final static Color _lgColor = Color.LIGHT_GRAY;  // Used for lines.
	/**
	 * Bold small font for section headers, field labels and goal text.
	 */
	protected final static Font _sbFont = new Font("Helvetica", Font.BOLD, 8);
	/**
	 * Plain small font for objective text and check box or radio option labels.
	 */
	protected final static Font _snFont = new Font("Helvetica", Font.PLAIN, 8);

	/**
	 * Initialize the printing for an existing Service.
	 *
	 * @param  session Safe access to the server.
	 * @param  chart The chart of the patient.
	 * @param  pa The PriorAuth related to this service.
	 * @param  txs The treatment service related to this service.
	 * @param  svc The service to print.
	 * @throws PrinterException
	 */
	public PrintServiceForm(Session session, Chart chart, PriorAuth pa, TxService txs,
	                        Service svc) throws PrinterException
	{
		// The superclass receives the session, chart and service; the two extra references are
		// kept only for goals and footer dates.
		super(session, chart, svc);
		_pa = pa;
		_txs = txs;
	}

	/**
	 * Convert the selected goals and objectives into ServiceItems.
	 */
	protected List<ServiceItem> getGoalItems() throws PrinterException {
		// Returns an empty list when either the PriorAuth or the TxService is null, so no goal
		// section is drawn.
		List<ServiceItem> goalList = new ArrayList<ServiceItem>();
		if (_pa != null && _txs != null) {
			// Problems come from the treatment plan named by the PriorAuth, not from the service
			// sequence used for TXMETHOD.
			List<Problem> problemList = _chart.getTxPlan(_pa.getTxPlanAuth()).getProblems();
			// Goals get ordinals 1000, 2000, ... and their objectives follow on, so sorting keeps
			// each objective under its goal. Example: goals with 2 and 1 objectives give GOAL
			// 1000, 1001, 1002, GOAL 2000, 2001. A goal with 1000 or more objectives would collide
			// with the next goal's ordinal.
			int ordinal = 1000;
			for (ServiceDialog.Goal goal : ServiceDialog.Goal.buildList(problemList, _txs)) {
				int obj = ordinal + 1;
				goalList.add(new ServiceItem(ordinal, "GOAL", "Goal", goal.toString()));
				for (ServiceDialog.Obj objective : goal.getObjs()) {
					// The label carries the ordinal (e.g. "Objective1001"), which keeps each
					// objective's label distinct.
					String label = "Objective" + obj;
					goalList.add(new ServiceItem(obj++, "OBJECTIVE", label, objective.toString()));
				}
				ordinal += 1000;
			}
		}
		return goalList;

	}

	/**
	 * Draw the front of the service record.
	 */
	protected float drawMainSection(Graphics2D g, float y, int pg, List<ServiceItem> items)
	                                 throws PrinterException
	{
		// Stays 0 on any page but the first, so the method then returns y unchanged.
		float mainSectionHeight = 0.0f;

		// Print out the block element containing the main section.

		if (pg == 0) {
			// Vertical gap added between rows of the main section.
			float dy = 7.0f;

			// x1/x3 are the left and right label columns; x2/x4 are where their scan boxes start.
			float x1 = 40.0f, x2 =  120.0f, x3 = 310.0f, x4 = 390.0f;
			// True when the next section3 item starts a new row on the left side.
			boolean toggle = true;

			Rectangle2D.Float headerRect = new Rectangle2D.Float(x1, y, 100.0f, _h);
			TextItem header = new TextItem(_bFont, _frc, "Wazzup", headerRect, _max);
			// Row height is the header text height plus the gap; every row below advances by this
			// plus dy.
			mainSectionHeight = dy + (float)header.getRectangle().getHeight();
			// Moving up by one row height here means the first row lands at y + dy: y - (dy+H) +
			// (dy+H) + dy.
			y -= mainSectionHeight;

			List<ServiceItem> section1 = new ArrayList<ServiceItem>();
			List<ServiceItem> section2 = new ArrayList<ServiceItem>();
			List<ServiceItem> section3 = new ArrayList<ServiceItem>();
			// Sorting by the items' natural order fixes the row order; within section3 it decides
			// which item goes left and which right.
			Collections.sort(items);
			for (ServiceItem si : items) {
				if (si.getName().equals("GRPFOCUS") || si.getName().equals("TXMETHOD"))
					section1.add(si);
				else if (si.getName().equals("START") || si.getName().equals("BILLDUR") || si.getName().equals("NEXTAPPT"))
					section2.add(si);
				else if (!si.getName().equals("STOP") && !si.getName().equals("SETTING"))
					section3.add(si);  // STOP and SETTING are left off the form.
			}

			for (ServiceItem si : section2) {
				if (si.getName().equals("BILLDUR")) {
					// BILLDUR does not advance y, so it sits to the right of whatever row was
					// drawn last, 80 points past the right column.
					Rectangle2D.Float rect = new Rectangle2D.Float(x3 + 80.0f, y, 100.0f, mainSectionHeight);
					TextItem ti = new TextItem(_bFont, _frc, si.getLabel(), rect, _max);
					if (ti.isValid())
						ti.draw(g, _fColor, _bFont);
					drawScanItem(g, x4 + 80.0f, y, pg, si.getName());
				} else {
					// START and NEXTAPPT each open a new left-hand row.
					y += mainSectionHeight + dy;
					Rectangle2D.Float rect = new Rectangle2D.Float(x1, y, 100.0f, mainSectionHeight);
					TextItem ti = new TextItem(_bFont, _frc, si.getLabel(), rect, _max);
					if (ti.isValid())
						ti.draw(g, _fColor, _bFont);
					drawScanItem(g, x2, y, pg, si.getName());
				}
			}

			for (ServiceItem si : section3) {
				// Left-hand items open a new row; right-hand items reuse the same y, giving two
				// fields per row.
				if (toggle) {  // Draw the left side.
					toggle = false;
					y += mainSectionHeight + dy;
					Rectangle2D.Float rect = new Rectangle2D.Float(x1, y, 100.0f, mainSectionHeight);
					TextItem ti = new TextItem(_bFont, _frc, si.getLabel(), rect, _max);
					if (ti.isValid())
						ti.draw(g, _fColor, _bFont);
					drawScanItem(g, x2, y, pg, si.getName());
				} else {  // Draw the right side.
					toggle = true;
					Rectangle2D.Float rect = new Rectangle2D.Float(x3, y, 100.0f, mainSectionHeight);
					TextItem ti = new TextItem(_bFont, _frc, si.getLabel(), rect, _max);
					if (ti.isValid())
						ti.draw(g, _fColor, _bFont);
					drawScanItem(g, x4, y, pg, si.getName());
				}
			}

			// GRPFOCUS and TXMETHOD take full rows after everything else, since their inputs are
			// wide.
			for (ServiceItem si : section1) {
				y += mainSectionHeight + dy;
				Rectangle2D.Float rect = new Rectangle2D.Float(x1, y, 100.0f, mainSectionHeight);
				TextItem ti = new TextItem(_bFont, _frc, si.getLabel(), rect, _max);
				if (ti.isValid())
					ti.draw(g, _fColor, _bFont);
				drawScanItem(g, x2, y, pg, si.getName());
			}
		}

		// Adds one more row height so the next section starts below the last row drawn.
		return y+mainSectionHeight;
	}

	/**
	 * Draw the treatment goal section on the front of the service record.
	 */
	protected float drawGoalSection(Graphics2D g, float y, int pg, List<ServiceItem> items)
	                                 throws PrinterException
	{
		float goalSectionHeight = 0.0f;

		// With no goal items the header and rule are skipped and the loop below draws nothing.
		if (items.size() > 0) {
			float dy = 8.0f;

			y += dy;
			Rectangle2D.Float rect = new Rectangle2D.Float(43.0f, y, 521.0f, _h);
			TextItem ti = new TextItem(_sbFont, _frc, "Goals and Objectives Addresed (Select up to three total objectives)", rect, _max);
			// The header text is drawn only on page one; on page two goalSectionHeight stays 0.
			if (pg+1 == 1) {
				goalSectionHeight = dy/2 + (float)ti.getRectangle().getHeight();
				if (ti.isValid())
					ti.draw(g, _fColor, _sbFont);
			}

			// The rule under the header is drawn on both pages, at y plus the header height (0 on
			// page two).
			BorderItem bi = new BorderItem(new Rectangle2D.Float(39.0f, y+goalSectionHeight, 521.0f, 0.5f), _max);
			if (bi.isValid())
				bi.draw(g, _fColor);
			y += goalSectionHeight + 2.0f;

			// Sorting keeps each objective after its goal, using the ordinals from getGoalItems.
			Collections.sort(items);
		}

		int tempLastGoal = 0;  // Don't mess with _lastGoal, we're still printing it!

		for (ServiceItem si : items) {
			// Page one takes ordinals below _lastGoal and page two takes the rest. While _lastGoal
			// is Integer.MAX_VALUE, every goal ordinal lands on page one.
			if (pg+1 == 1 && si.getOrdinal() < _lastGoal ||
			    pg+1 == 2 && si.getOrdinal() >= _lastGoal)
			{
				if (si.getName().equals("GOAL")) {
					Rectangle2D.Float rect = new Rectangle2D.Float(39.0f, y, 521.0f, 300.0f);
					TextItem ti = new TextItem(_sbFont, _frc, si.getValue(), rect, _max);
					if (ti.isValid())
						ti.draw(g, _fColor, _sbFont);
					// Each goal advances y by at least the header height, or by its own wrapped
					// text height if that is larger.
					float goalHeight = 2.0f + (float)ti.getRectangle().getHeight();
					if (goalSectionHeight > goalHeight)
						y += goalSectionHeight;
					else
						y += goalHeight;
					// Remembers the most recent goal, so an overflow can push that whole goal,
					// with its objectives, to page two.
					tempLastGoal = si.getOrdinal();
				} else
					y = drawObjective(g, y, pg, si);
				// Only page one can trigger the split. After _lastGoal drops to the current goal's
				// ordinal, later items fail the page-one test and are skipped here.
				if (y > _maxY && pg+1 == 1 && si.getOrdinal() < _lastGoal) {
					_pages = 2;  // Whoa!  We're gonna need two pages!
					_lastGoal = tempLastGoal;
				}
			}
		}

		return y;
	}

	/**
	 * Convert the fields to items and draw the relevant ones.
	 */
	protected float drawNoteSection(Graphics2D g, float y, int pg, List<ServiceItem> items)
	                                 throws PrinterException
	{
		// Label row height: 4 points, plus the header text height when the header rule is drawn.
		float h = 4.0f;

		// The note header rule is drawn on page two, or on page one when no goals were pushed over
		// (_lastGoal is still Integer.MAX_VALUE).
		if (items.size() > 0 && (pg+1 == 2 || _lastGoal == Integer.MAX_VALUE)) {
			Rectangle2D.Float headerRect = new Rectangle2D.Float(43.0f, y, 521.0f, 20.0f);
			TextItem header = new TextItem(_sbFont, _frc, "Wazzup", headerRect, _max);
			h += (float)header.getRectangle().getHeight();

			BorderItem bi = new BorderItem(new Rectangle2D.Float(39.0f, y, 521.0f, 0.5f), _max);
			if (bi.isValid())
				bi.draw(g, _fColor);
			y += 4.0f;
		}

		// Counted over all items on both pages, so the box sizes in drawNoteText and drawNoteChar
		// are the same on each page.
		int textFields = 0;
		for (ServiceItem si : items)
			if (si.getServiceField().getType().equals(ServiceField.Type.TEXT))
				++textFields;

		for (ServiceItem si : items) {
			// The same ordinal split as the goals, using the inherited _lastNote, decides which
			// page each note field is drawn on.
			if (pg+1 == 1 && si.getOrdinal() < _lastNote ||
			    pg+1 == 2 && si.getOrdinal() >= _lastNote)
			{
				Rectangle2D.Float labelRect = new Rectangle2D.Float(40.0f, y, 540.0f, h);
				TextItem tiq = new TextItem(_sbFont, _frc, si.getLabel()+":", labelRect, _max);
				if (tiq.isValid())
					tiq.draw(g, _fColor, _sbFont);

				BorderItem bi = null;
				ServiceField sf = si.getServiceField();
				// TEXT fields put the label on its own line and the ruled box below it; the other
				// types draw beside the label on the same line.
				if (sf.getType().equals(ServiceField.Type.TEXT)) {
					y += h;
					bi = drawNoteText(g, y, h+4.0f, textFields, si);
				} else if (sf.getType().equals(ServiceField.Type.CHAR))
					bi = drawNoteChar(g, y, h+4.0f, textFields, si);
				else if (sf.getType().equals(ServiceField.Type.CHECK))
					bi = drawNoteCheck(g, y, h, si);
				else if (sf.getType().equals(ServiceField.Type.RADIO))
					bi = drawNoteRadio(g, y, h, si);
				else  throw new PrinterException("Unknown ServiceField type: " + sf.getType());
				// bi is never null here, because the unknown-type case has already thrown.
				y += 4.0f + (float)bi.getRectangle().getHeight();

				List<Rectangle2D> rl = new ArrayList<Rectangle2D>(1);
				rl.add(bi.getRectangle());
				// Keyed by ordinal, so each note field keeps one entry; a repeat draw replaces it.
				_items.put("NOTE:" + si.getOrdinal(),
				           new ScanItem(pg, si.getOrdinal(), si.getName(), ScanType.IMAGE, rl));

				// Page one moves this field and everything after it to page two. An overflow among
				// the fields drawn on page two fails the whole print.
				if (y > _maxY) {
					if (pg+1 == 1 && si.getOrdinal() < _lastNote) {
						_pages = 2;  // Whoa!  We're gonna need two pages!
						_lastNote = si.getOrdinal();
					} else if (pg+1 == 2 && si.getOrdinal() >= _lastNote)
						throw new PrinterException("The progress note is too big to fit onto the page!");
				}
			}
		}

		return y;
	}

	/**
	 * Draw an ellipse on the graphics object w/ the given coordinates and size.
	 */
	private void drawEllipseD(Graphics2D g, float x, float y, float w, float h) {
		// A null Graphics2D draws nothing.
		if (g != null) {
			// The caller's color is restored after drawing, so later text keeps its color.
			Color c = g.getColor();
			g.setColor(_gColor);
			g.draw(new Ellipse2D.Float(x, y, w, h));
			g.setColor(c);
		}
	}

	/**
	 * Draw an ellipse on the graphics object w/ the given coordinates and size.
	 */
	private void drawEllipseF(Graphics2D g, float x, float y, float w, float h) {
		// Same as drawEllipseD, but filled in the inherited foreground color; used for the scan
		// dots.
		if (g != null) {
			Color c = g.getColor();
			g.setColor(_fColor);
			g.fill(new Ellipse2D.Float(x, y, w, h));
			g.setColor(c);
		}
	}

	/**
	 * Draws a list of check boxes associated w/ a ServiceItem.
	 *
	 * A     AA      AA      [ ] AA  [ ] AA  [ ] AA  [ ] AA  [ ] Other: AAA
	 */
	private BorderItem drawNoteCheck(Graphics2D g, float y, float h, ServiceItem si)
	                                  throws PrinterException
	{
		// Each inner array is one printed row of options; the field's height is one h per row.
		String[][] labels = si.getServiceField().getLabels();
		float gh = h * labels.length;

		BorderItem bi = new BorderItem(new Rectangle2D.Float(39.0f, y,
		                               521.0f, gh), _max);
		if (bi.isValid()) {
			int index = 0;
			for (int i=0; i < labels.length; ++i) {
				// Every row starts one _w past the end of the field label, so options line up
				// under each other.
				float x = 40.0f + _w + calcWidth(_sbFont, si.getLabel());
				float x5 = 0.0f;
				boolean other = false;
				for (int j=0; j < labels[i].length; ++j, ++index) {
					BorderItem item = new BorderItem(new Rectangle2D.Float(x, y,
					                           10.0f, 10.0f), _max);
					if (item.isValid()) {
						item.draw(g, _gColor);
						// The label sits one _w after the 10-point box, and the next box starts _w
						// past the label's end.
						x += _w;
					}
					float length = calcWidth(_snFont, labels[i][j]);
					Rectangle2D.Float rect = new Rectangle2D.Float(x, y, length, h);
					TextItem text = new TextItem(_snFont, _frc, labels[i][j], rect, _max);
					if (text.isValid()) {
						text.draw(g, _fColor, _snFont);
						x += _w + length;
					}
					// An option labelled exactly "Other" gets a write-in box to its right that
					// runs to x = 560.
					if (labels[i][j].equals("Other"))
						other = true;
				}
				if (other) {
					BorderItem ob = new BorderItem(new Rectangle2D.Float(x, y,
					                               560.0f-x, h), _max);
					if (ob.isValid())
						ob.draw(g, _lgColor);
				}
				y += h;
			}
		}
		// The returned rectangle spans all rows, and it is what drawNoteSection registers as the
		// scan image.
		return bi;
	}

	/**
	 * Draws a list of radio buttons associated w/ a ServiceItem.
	 *
	 * A     AA      AA      O AA  O AA  O AA  O AA  O Other: AAA
	 */
	private BorderItem drawNoteRadio(Graphics2D g, float y, float h, ServiceItem si)
	                                  throws PrinterException
	{
		// Same layout as drawNoteCheck, but with outlined ellipses instead of square boxes.
		String[][] labels = si.getServiceField().getLabels();
		float gh = h * labels.length;

		BorderItem bi = new BorderItem(new Rectangle2D.Float(39.0f, y,
		                               521.0f, gh), _max);
		if (bi.isValid()) {
			int index = 0;
			for (int i=0; i < labels.length; ++i) {
				float x = 40.0f + _w + calcWidth(_sbFont, si.getLabel());
				float x5 = 0.0f;
				boolean other = false;
				for (int j=0; j < labels[i].length; ++j, ++index) {
					// Unlike the check box case, x always advances by _w here, even if the label
					// fails to draw.
					drawEllipseD(g, x, y, 12.0f, 8.0f);
					x += _w;
					float length = calcWidth(_snFont, labels[i][j]);
					Rectangle2D.Float rect = new Rectangle2D.Float(x, y, length, h);
					TextItem text = new TextItem(_snFont, _frc, labels[i][j], rect, _max);
					if (text.isValid()) {
						text.draw(g, _fColor, _snFont);
						x += _w + length;
					}
					if (labels[i][j].equals("Other"))
						other = true;
				}
				if (other) {
					BorderItem ob = new BorderItem(new Rectangle2D.Float(x, y,
					                               560.0f-x, h), _max);
					if (ob.isValid())
						ob.draw(g, _lgColor);
				}
				y += h;
			}
		}

		return bi;
	}

	/**
	 * Draw the largest input box possible.
	 *
	 *                            AAAAAAAAAAAAAAAAAAAAAAAAAAAAA
	 *
	 */
	private BorderItem drawNoteChar(Graphics2D g, float y, float h, int fields, ServiceItem si)
	                                 throws PrinterException
	{
		// With more than eight text fields the box is capped at 14 points high, so the page can
		// hold all of them.
		if (fields > 8)  h = 14.0f;

		// The box starts one _w past the label and runs to x = 560, so a longer label gives a
		// shorter box.
		float x = 40.0f + _w + calcWidth(_sbFont, si.getLabel());
		BorderItem bi = new BorderItem(new Rectangle2D.Float(x, y, 560.0f-x, h), _max);
		if (bi.isValid())
			bi.draw(g, _lgColor);

		return bi;
	}

	/**
	 * Draw a group of input boxes.
	 *
	 *        AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA
	 *        AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA
	 *        AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA
	 *        AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA
	 */
	private BorderItem drawNoteText(Graphics2D g, float y, float h, int fields, ServiceItem si)
	                                 throws PrinterException
	{
		// Default box is four lines high; h arrives as the label height plus 4.
		float gh = 4.0f * h;

		// More than eight text fields shrink the line height to 14 and the box to two lines.
		if (fields > 8) {
			h = 14.0f;
			gh = 2.0f * h;
		}

		// When the SELECTABLE flag is clear, the box height is chosen again by field count and
		// overrides the cases above. Example: 3 fields gives 10 lines, and 9 fields gives 4 × 14 =
		// 56 instead of 28.
		if (! si.getFlags().get(CodeField.Flags.SELECTABLE.getId())) {
			// Make the space bigger when there are fewer text fields.
			if (fields < 2)  gh = 18.0f * h;
			else if (fields < 4)  gh = 10.0f * h;
			else if (fields < 6)  gh = 6.0f * h;
			else  gh = 4.0f * h;
		}

		BorderItem bi = new BorderItem(new Rectangle2D.Float(39.0f, y, 521.0f, gh), _max);
		if (bi.isValid()) {
			bi.draw(g, _lgColor);

			float d = 0.0f;
			// Draws a rule every h inside the box, stopping before the bottom edge; a box of 4h
			// gets rules at h, 2h and 3h.
			while (d + h < gh) {
				d += h;
				BorderItem gi = new BorderItem(new Rectangle2D.Float(39.0f, y+d, 521.0f, 0.5f), _max);
				if (gi.isValid())
					gi.draw(g, _lgColor);
			}
		}

		return bi;
	}

	/**
	 * Draws an Objective.
	 */
	private float drawObjective(Graphics2D g, float y, int pg, ServiceItem si)
	                             throws PrinterException
	{
		float x1 = 60.0f;

		// The same page split as drawGoalSection, so calls for the other page draw nothing.
		if (pg+1 == 1 && si.getOrdinal() < _lastGoal ||
		    pg+1 == 2 && si.getOrdinal() >= _lastGoal)
		{
			List<Rectangle2D> rl = new ArrayList<Rectangle2D>(3);
			// The scan area is a little wider than the ellipse and starts 2 points to its left,
			// giving some slack when the mark is read.
			rl.add(new Rectangle2D.Float(x1 - 2.0f, y, _w, 12.0f));
			drawEllipseD(g, x1, y, 12.0f, 8.0f);
			float x2 = x1 + _w + 4.0f;
			// Keyed as OBJECTIVE:ordinal (e.g. "OBJECTIVE:1001"), so each objective has its own
			// BOOLEAN mark.
			_items.put(si.getName()+":"+si.getOrdinal(),
				   new ScanItem(pg, si.getOrdinal(), si.getName(), ScanType.BOOLEAN, rl));

			Rectangle2D.Float esRect = new Rectangle2D.Float(x2, y, 480.0f, 300.0f);
			TextItem esItem = new TextItem(_snFont, _frc, si.getValue(), esRect, _max);
			if (esItem.isValid())
				esItem.draw(g, _fColor, _snFont);
			// Objective text wraps within 480 points, and y advances by its height plus 4.
			y += 4.0f + (float)esItem.getRectangle().getHeight();
		}

		return y;
	}

	/**
	 * Draws the footer with the authorization dates on the last page.
	 */
	@Override
	protected Rectangle2D drawFooter(Graphics2D g, int pg) {
		// The filled dot beside the footer is drawn on every page; the dates are drawn only on the
		// last.
		super.drawFooter(g, pg);

		drawEllipseF(g, 400.0f, _maxY + 4.0f, _ellRad, _ellRad);

		if (pg+1 == _pages) {  // Draw the auth effective date.
			// Start values chosen so that any matching authorization replaces them.
			LocalDate firstDate = new LocalDate(1901,  1,  1);
			LocalDate lastDate  = new LocalDate(9999, 12, 31);

			if (_pa != null && _txs != null) {
				for (Authorization auth : _pa.getAuths()) {
					LocalDate effective = auth.getEffective(_pa);
					TxService atxs = _session.getTxService(auth.getPayor(), auth.getCode(), effective);
					// Only authorizations whose TxService, looked up by payor, code and effective
					// date, is this form's TxService count.
					if (atxs.getId() == _txs.getId()) {
						// firstDate ends as the latest thru date and lastDate as the earliest
						// effective date among the matches.
						if (firstDate.isBefore(auth.getThru()))
							firstDate = auth.getThru();
						if (lastDate.isAfter(auth.getEffective()))
							lastDate = auth.getEffective();
					}
				}

				// False when nothing matched, because the start values are left in place, so no
				// dates print.
				if (firstDate.isAfter(lastDate)) {
					Rectangle2D.Float wtRect = new Rectangle2D.Float(450.0f, _maxY, 200.0f, _h);
					// The earliest effective date prints as "Effective" and the latest thru date
					// as "Expires".
					TextItem wtItem = new TextItem(_nFont, _frc, "Effective: " + _fmtJoda2.print(lastDate), wtRect, _max);
					if (wtItem.isValid())
						wtItem.draw(g, _fColor, _nFont);
					float yinc = 2.0f + (float)wtItem.getRectangle().getHeight();
					Rectangle2D.Float wdRect = new Rectangle2D.Float(455.0f, _maxY+yinc, 200.0f, _h);
					TextItem wdItem = new TextItem(_nFont, _frc, "Expires: " + _fmtJoda2.print(firstDate), wdRect, _max);
					if (wdItem.isValid())
						wdItem.draw(g, _fColor, _nFont);
				}
			}
		}

		// Always returns null, whatever was drawn.
		return null;
	}

	/**
	 * Draws the scan dots in the upper corners.
	 */
	private void drawScandots(Graphics2D g) {
		// Draw the ellipses in the top left and top right.

		drawEllipseF(g, _hdrX - _ellRad, _hdrY - _ellRad, _ellRad, _ellRad);
		// The right dot's left edge is 612 − _hdrX − _ellRad, so with the defaults it spans x 527
		// to 540.
		drawEllipseF(g, 612.0f - _hdrX - _ellRad, _hdrY - _ellRad, _ellRad, _ellRad);
	}

	/**
	 * Draws the scan code barcode and text message.
	 */
	private void drawScancode(Graphics2D g, int pg) {
		// Draw the barcode, scaled to 12 points high by the drawing itself: a getScaledInstance
		// image makes the print system's drawing throw on Java before 21 (JDK-4200096).

		BufferedImage code = NumberFont.encodeCRC(""+_svc.getId()+" "+pg+" "+getNumberOfPages());
		// The width keeps the image's aspect ratio at 12 points high, using integer division; a
		// 200×40 image prints 60 wide. pg is already one-based here.
		g.drawImage(code, (int)_hdrX + 30, (int)_hdrY - 12, code.getWidth() * 12 / code.getHeight(), 12, null);

		// Draw the marked message.

		String sound = "SN" + _svc.getId();
		Rectangle2D.Float soundRect = new Rectangle2D.Float(_hdrX + 30.0f, _hdrY + 14.0f, 200.0f, _h);
		TextItem soundItem = new TextItem(_nFont, _frc, sound, soundRect, _max);
		if (soundItem.isValid())
			soundItem.draw(g, _fColor, _nFont);

		Rectangle2D.Float shrRect = new Rectangle2D.Float(400.0f, _hdrY + 14.0f, 200.0f, _h);
		TextItem shrItem = new TextItem(_nFont, _frc, "Do not mark above this line.", shrRect, _max);
		if (shrItem.isValid())
			shrItem.draw(g, _fColor, _nFont);
	}

	/**
	 * Draws the scan dots and the scan code at the top of each page.
	 */
	@Override
	protected void drawHeader(Graphics2D g, int pg) throws PrinterException {
		drawScandots(g);
		// Converted to a one-based page number before it is encoded into the barcode.
		drawScancode(g, pg+1);
	}

	/**
	 * Draw the input items on the page.
	 *
	 * @param  g The graphics object.
	 * @param  x The upper-left x coordinate of the item.
	 * @param  y The upper-left y coordinate of the item.
	 * @param  pg The zero-based page number.
	 * @param  name The name of the item.
	 */
	private void drawScanItem(Graphics2D g, float x, float y, int pg, String name)
	                           throws PrinterException
	{
		// The first box, shared by the START/NEXTAPPT, duration and group-size layouts.
		Rectangle2D.Float rect = new Rectangle2D.Float(x, y, _w, _h);
		BorderItem border1 = new BorderItem(rect, _max);
		TextItem text1 = new TextItem(_bFont, _frc, "Wazzup", rect, _max);

		// Eleven boxes in pairs, with "/" between the first three pairs, a wider gap, a pair, ":",
		// a pair, then one more box. All eleven rectangles form one DATETIME item.
		if (name.equals("START")  || name.equals("NEXTAPPT")) {
			List<Rectangle2D> rl = new ArrayList<Rectangle2D>(1);

			BorderItem bi = border1;
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w;
			rl.add(bi.getRectangle());
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			// Narrowing the step by 6 pulls the separator and the next pair closer together.
			x += _w - 6.0f;
			rl.add(bi.getRectangle());
			TextItem ti = new TextItem(_bFont, _frc, "/", new Rectangle2D.Float(x + 8.0f, y + 4.0f, _w, _h), _max);
			if (ti.isValid())
				ti.draw(g, _fColor, _bFont);
			x += _w;
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w;
			rl.add(bi.getRectangle());
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w - 6.0f;
			rl.add(bi.getRectangle());
			ti = new TextItem(_bFont, _frc, "/", new Rectangle2D.Float(x + 8.0f, y + 4.0f, _w, _h), _max);
			if (ti.isValid())
				ti.draw(g, _fColor, _bFont);
			x += _w;
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w;
			rl.add(bi.getRectangle());
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			// Skips a full box width, separating the first three pairs from the part that follows.
			x += _w + _w;
			rl.add(bi.getRectangle());
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w;
			rl.add(bi.getRectangle());
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w - 6.0f;
			rl.add(bi.getRectangle());
			ti = new TextItem(_bFont, _frc, ":", new Rectangle2D.Float(x + 9.0f, y + 4.0f, _w, _h), _max);
			if (ti.isValid())
				ti.draw(g, _fColor, _bFont);
			x += _w;
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w;
			rl.add(bi.getRectangle());
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w + 6.0f;
			rl.add(bi.getRectangle());
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w;
			rl.add(bi.getRectangle());

			// Only page one registers main-section items, keyed by bare name with ordinal 0.
			if (pg == 0)
				_items.put(name, new ScanItem(pg, 0, name, ScanType.DATETIME, rl));
		} else if (name.equals("BILLDUR") || name.equals("TOTALDUR") ||
		           name.equals("MILEAGE"))
		{
			List<Rectangle2D> rl = new ArrayList<Rectangle2D>(1);
			BorderItem bi = border1;
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w;
			rl.add(bi.getRectangle());
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w;
			rl.add(bi.getRectangle());
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w;
			rl.add(bi.getRectangle());

			if (pg == 0)
				_items.put(name, new ScanItem(pg, 0, name, ScanType.CHAR, rl));
		} else if (name.equals("GRPSIZE") || name.equals("GAFBEGIN") || name.equals("GAFEND")) {
			List<Rectangle2D> rl = new ArrayList<Rectangle2D>(1);
			BorderItem bi = border1;
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w;
			rl.add(bi.getRectangle());
			bi = new BorderItem(new Rectangle2D.Float(x, y, _w, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w - 6.0f;
			rl.add(bi.getRectangle());
			if (pg == 0)
				_items.put(name, new ScanItem(pg, 0, name, ScanType.CHAR, rl));
		} else if (name.equals("GRPFOCUS")) {
			List<Rectangle2D> rl = new ArrayList<Rectangle2D>(1);
			// One 443-point box, wide enough to fill the row from x2.
			BorderItem bi = new BorderItem(new Rectangle2D.Float(x, y, 443.0f, _h), _max);
			if (bi.isValid())
				bi.draw(g, _lgColor);
			x += _w - 6.0f;
			rl.add(bi.getRectangle());
			if (pg == 0)
				_items.put(name, new ScanItem(pg, 0, name, ScanType.CHAR, rl));
		} else if (name.equals("PROGRESS")) {
			List<Rectangle2D> rl = new ArrayList<Rectangle2D>(1);
			TextItem ti = new TextItem(_bFont, _frc, "-", new Rectangle2D.Float(x, y + 2.0f, _w, _h), _max);
			if (ti.isValid())
				ti.draw(g, _fColor, _bFont);
			x += _w;
			rl.add(new Rectangle2D.Float(x - 2.0f, y + 2.0f, _w, 12.0f));
			drawEllipseD(g, x, y + 4.0f, 12.0f, 8.0f);
			x += _w + 4.0f;
			rl.add(new Rectangle2D.Float(x - 2.0f, y + 2.0f, _w, 12.0f));
			drawEllipseD(g, x, y + 4.0f, 12.0f, 8.0f);
			x += _w + 4.0f;
			rl.add(new Rectangle2D.Float(x - 2.0f, y + 2.0f, _w, 12.0f));
			drawEllipseD(g, x, y + 4.0f, 12.0f, 8.0f);
			x += _w + 4.0f;
			rl.add(new Rectangle2D.Float(x - 2.0f, y + 2.0f, _w, 12.0f));
			drawEllipseD(g, x, y + 4.0f, 12.0f, 8.0f);
			x += _w + 4.0f;
			rl.add(new Rectangle2D.Float(x - 2.0f, y + 2.0f, _w, 12.0f));
			drawEllipseD(g, x, y + 4.0f, 12.0f, 8.0f);
			x += _w + 4.0f;
			rl.add(new Rectangle2D.Float(x - 2.0f, y + 2.0f, _w, 12.0f));
			drawEllipseD(g, x, y + 4.0f, 12.0f, 8.0f);
			x += _w + 4.0f;
			rl.add(new Rectangle2D.Float(x - 2.0f, y + 2.0f, _w, 12.0f));
			drawEllipseD(g, x, y + 4.0f, 12.0f, 8.0f);
			x += _w + 4.0f;
			ti = new TextItem(_bFont, _frc, "+", new Rectangle2D.Float(x + 4.0f, y + 2.0f, _w, _h), _max);
			if (ti.isValid())
				ti.draw(g, _fColor, _bFont);
			x += _w;
			if (pg == 0)
				_items.put(name, new ScanItem(pg, 0, name, ScanType.BOOLEAN, rl));
		} else if (name.equals("TXMETHOD")) {
			// Keyed by lookup id, so a method used by several objectives is drawn once; HashMap
			// order sets the left-to-right order.
			Map<Integer, Lookup> tm = new HashMap<Integer, Lookup>();
			ServiceSequence sseq = _svc.getSequences().get(_seq);
			// Uses the treatment plan of the current service sequence; a null chart or a plan id
			// of 0 or less leaves the map empty.
			if (_chart != null && sseq.getTxPlan() > 0) {
				for (Problem problem : _chart.getTxPlan(sseq.getTxPlan()).getProblems()) {
					for (Objective objective : problem.getObjectives()) {
						Lookup l = objective.getTxMethod();
						tm.put(new Integer(l.getId()), l);
					}
				}
			}

			// An empty map, from no plan or no objectives, fails the print.
			if (tm.values().size() == 0)
				throw new PrinterException("Unable to determine treatment methods!");

			for (Lookup method : tm.values()) {
				List<Rectangle2D> rl = new ArrayList<Rectangle2D>(1);
				rl.add(new Rectangle2D.Float(x - 2.0f, y + 2.0f, _w, 12.0f));
				drawEllipseD(g, x, y + 4.0f, 12.0f, 8.0f);
				x += _w + 4.0f;

				TextItem ti = new TextItem(_nFont, _frc, method+"",
				                           new Rectangle2D.Float(x, y + 2.0f, 300.0f, _h), _max);
				if (ti.isValid())
					ti.draw(g, _fColor, _nFont);
				x += 12.0f + calcWidth(_nFont, method+"");

				// Each method gets its own entry, keyed TXMETHOD:id, whose ordinal is the method's
				// lookup id.
				if (pg == 0)
					_items.put(name+":"+method.getId(), new ScanItem(pg, method.getId(), name, ScanType.BOOLEAN, rl));
			}
		} else if (name.equals("STOP") || name.equals("SETTING")) {
			// Nothing is drawn for these fields.
		} else
			throw new PrinterException("Unknown PrintServiceForm field: " + name);
	}

	/**
	 * Shows preview(s) or prints multi-page form pairs.
	 *
	 * @param type The service type.
	 * @param forms The number of forms to print.
	 * @param auth The prior authorization, null if there are no authorizations.
	 * @param txs The treatment service.
	 * @param session Safe access to the server.
	 * @param chart The chart of the patient this is for.
	 * @param io ServiceForm container.
	 */
	public static void printForms(LocalDate date, Therapist therapist, Facility facility, Lookup discipline,
	                              int type, int forms, PriorAuth auth, TxService txs, Session session, Chart chart,
	                              MilanIO io, javax.print.PrintService printer, PrintRequestAttributeSet aset)
	                               throws Exception
	{
		// Checked before any ServiceForm is created, so a missing printer makes nothing.
		if (printer == null)
			throw new Exception("No Printer Selected!");

		// The facility type is looked up by the fixed id 99 and stored in the sequence.
		Lookup ft = IdUtils.find(session.getFacilityTypes(), 99);
		// The diagnosis in effect on the given date; without one no forms are made.
		Diagnosis diag = ServiceDialog.findDiagnosis(chart.getDiagnoses(), date);

		if (diag == null)
			throw new Exception("No diagnosis information found!");

		// One sequence is built and shared by every Service made in the loop below.
		ServiceSequence sseq = new ServiceSequence(null, 0, 0, diag.getDiagCode(), 1,
		                           null, null, date.toDateTimeAtStartOfDay(), session.getUserCustomTZ(),
		                           null, therapist, facility, discipline, null, null, null,
		                           null, false, false, type, 0, 0, 0, 0, 0, 0, null, 0, 0,
		                           0, null, session.getUserCustomTZ(), ft);

		// Clamps the count to 0–18; a negative count makes no forms.
		if (forms < 0) forms = 0;
		if (forms > 18) forms = 18;

		for (int a=0; a < forms; ++a) {
			int pa = 0;
			if (auth != null) pa = auth.getId();

			// Uses the PriorAuth id, or 0 when there is none; each form gets its own ServiceForm
			// through the IO link.
			ServiceForm inf = new ServiceForm(pa, date, discipline, chart.getPatient(),
			                          therapist, facility, io.getComm());
			Service svc = new Service(chart, inf.getId(), sseq);

			PrintServiceForm form;
			// PrinterException is rewrapped as a plain Exception, keeping only its message.
			try {  form = new PrintServiceForm(session, chart, auth, txs, svc);
			} catch (PrinterException e) {  throw new Exception(e.getMessage());  }

			if (form.getDebug())
				PrintPreview.show(null, form);
			else {
				// Changes the caller's attribute set, and each form sets the sides again for its
				// own page count.
				if (form.getNumberOfPages() == 1)
					aset.add(Sides.ONE_SIDED);
				else
					aset.add(Sides.DUPLEX);
				PrinterJob job = PrinterJob.getPrinterJob();
				job.defaultPage(form.getPageFormat(0));  // Use this default.
				job.setPageable(form);
				job.setCopies(1);
				job.setPrintService(printer);
				job.print(aset);
			}

			// Runs after printing or preview, saving the scan item rectangles gathered while the
			// pages were drawn.
			inf.setItems(form.getItems().values(), io.getComm());
		}
	}

	// Create forms without printing.

	public static List<PrintServiceForm> createForm(LocalDate date, Therapist therapist, Facility facility, Lookup discipline,
	                              int type, int forms, PriorAuth auth, TxService txs, Session session, Chart chart,
	                              MilanIO io, javax.print.PrintService printer, PrintRequestAttributeSet aset)
	                               throws Exception
	{
		// Same setup as printForms, but forms are returned to be printed later instead of sent to
		// the printer.
		List<PrintServiceForm> psfl = new ArrayList<PrintServiceForm>();

		// The printer is still required, even though nothing is printed here.
		if (printer == null)
			throw new Exception("No Printer Selected!");

		Lookup ft = IdUtils.find(session.getFacilityTypes(), 99);
		Diagnosis diag = ServiceDialog.findDiagnosis(chart.getDiagnoses(), date);

		if (diag == null)
			throw new Exception("No diagnosis information found!");

		ServiceSequence sseq = new ServiceSequence(null, 0, 0, diag.getDiagCode(), 1,
		                           null, null, date.toDateTimeAtStartOfDay(), session.getUserCustomTZ(),
		                           null, therapist, facility, discipline, null, null, null,
		                           null, false, false, type, 0, 0, 0, 0, 0, 0, null, 0, 0,
		                           0, null, session.getUserCustomTZ(), ft);

		if (forms < 0) forms = 0;
		if (forms > 18) forms = 18;

		for (int a=0; a < forms; ++a) {
			int pa = 0;
			if (auth != null) pa = auth.getId();

			ServiceForm inf = new ServiceForm(pa, date, discipline, chart.getPatient(),
			                          therapist, facility, io.getComm());
			Service svc = new Service(chart, inf.getId(), sseq);

			PrintServiceForm form;
			try {  form = new PrintServiceForm(session, chart, auth, txs, svc);
			} catch (PrinterException e) {  throw new Exception(e.getMessage());  }

			// In debug mode the form is previewed and left out of the returned list.
			if (form.getDebug())
				PrintPreview.show(null, form);
			else {
				// The caller's attribute set is still changed, so it ends with the sides setting
				// of the last form made.
				if (form.getNumberOfPages() == 1)
					aset.add(Sides.ONE_SIDED);
				else
					aset.add(Sides.DUPLEX);
				psfl.add(form);
			}

			// Items are saved here before the caller prints, so they come from whatever layout has
			// been done so far.
			inf.setItems(form.getItems().values(), io.getComm());
		}

		return psfl;
	}
}
