/*
 * Lays out page 3 of a prior-authorization printout, covering the TFC section. The constructor
 * builds a positioned text area for each multi-line field. The interpretive summary comes from the
 * treatment plan and the other fields come from the prior auth's TFC record. When either source is
 * null, the matching boxes are built with empty text so they still print. printBackground walks a
 * y cursor down from 736, drawing labels, headings and underlines, and printForeground fills
 * values at the same rows, so the cursor steps in both methods must stay in step.
 */
package dvns.milan.reports;

import dvns.milan.data.PriorAuth;
import dvns.milan.data.TFC;
import dvns.milan.data.TxPlan;
import dvns.util.print.FixedTextArea;

import java.util.List;

public class PriorAuthPageTFC1 extends PriorAuthPage {

    private FixedTextArea _medications;
    private FixedTextArea _indSkills;
    private FixedTextArea _allowance;
    private FixedTextArea _recPlan;
    private FixedTextArea _specialEd;
    /**
     * Built from the treatment plan rather than the TFC record, so it gets its text even when the
     * prior auth has no TFC.
     */
    private FixedTextArea _interpSum;
    private FixedTextArea _indActs;


    public PriorAuthPageTFC1(PriorAuth pa, TxPlan txp, List<String> overflow) {
        super(pa, overflow);
        // Interp Summary
        if(txp == null) {
            // The box starts at 304, the y of the INTERPRETIVE SUMMARY heading in printBackground,
            // and its 60 keeps it above the rule drawn at y 64.
            _interpSum = buildTextArea("", 304, 60, 330, 574, 36,"Interpretive Summary");
        }
        else {
            _interpSum = buildTextArea(txp.getInterpSummary(), 304, 60, 330, 574, 36,"Interpretive Summary");
        }

        // ---- TFC info ----
        TFC tfc = _pa.getTFC();
        if (tfc == null) {
            // build empty boxes
            _medications = buildTextArea("", 666, 638, 100, 574, 36,"Medications");
            _allowance = buildTextArea("", 638, 610, 90, 574, 36,"Allowance");
            _specialEd = buildTextArea("", 578, 536, 160, 574, 36,"Special Education");
            _recPlan = buildTextArea("", 516, 460, 90, 574, 36,"Recreational Activities");
            _indSkills = buildTextArea("", 421, 365, 70, 574, 36,"Independent Living Skills");
            _indActs = buildTextArea("", 357, 329, 90, 574, 36,"Independent Living Activities");
        }
        else {
            // Each box's first y equals the y where printBackground writes its label: Medications
            // 666 (736 minus five 14-point rows), Allowance 638, Special Education Services 578,
            // Services 516, Skills 421, Activities 357.
            _medications = buildTextArea(tfc.getMedications(), 666, 638, 100, 574, 36,"Medications");
            _allowance = buildTextArea(tfc.getAllowance(), 638, 610, 90, 574, 36,"Allowance");
            _specialEd = buildTextArea(tfc.getSpecialEd(), 578, 536, 160, 574, 36,"Special Education");
            _recPlan = buildTextArea(tfc.getRecPlan(), 516, 460, 90, 574, 36,"Recreational Activities");
            _indSkills = buildTextArea(tfc.getIndSkills(), 421, 365, 70, 574, 36,"Independent Living Skills");
            _indActs = buildTextArea(tfc.getIndActs(), 357, 329, 90, 574, 36,"Independent Living Activities");
        }
    }

    @Override
    public int getPageNumber() {
        return 3;
    }
    @Override
    public void printBackground() {
        int y = 736;
        setFont(COMMON);
        // The value drawStringX returns is used as the x just past the label, so each underline
        // starts 2 points after its text; the last field on a row runs its line out to x 572.
        float x = drawStringX("Client Status:", 36, y);
        fillRect(x+2, y-2, 100, 0.5F);

        x = drawStringX("Outcome Goal:", x+105, y);
        fillRect(x+2, y-2, 100, 0.5F);

        x = drawStringX("Primary CW Sup:", x+105, y);
        fillRect(x + 2, y - 2, 572 - x, 0.5F);

        y -= 14;
        x = drawStringX("Secondary CW Name:", 36, y);
        fillRect(x + 2, y - 2, 200, 0.5F);

        x = drawStringX("Secondary CW Phone:", x + 205, y);
        fillRect(x + 2, y - 2, 572 - x, 0.5F);

        y -= 14;
        x = drawStringX("Secondary CW Addr:", 36, y);
        fillRect(x + 2, y - 2, 200, 0.5F);

        x = drawStringX("Secondary CW Sup:", x+205, y);
        fillRect(x + 2, y - 2, 572 - x, 0.5F);

        y -= 14;
        x = drawStringX("Physician Name:", 36, y);
        fillRect(x + 2, y - 2, 200, 0.5F);

        x = drawStringX("Physician Phone:", x + 205, y);
        fillRect(x + 2, y - 2, 572 - x, 0.5F);

        y -= 14;
        x = drawStringX("Physician Addr:", 36, y);
        fillRect(x + 2, y - 2, 572 - x, 0.5F);

        y -= 14;
        drawStringX("Medications:", 36, y);

        y -= 28;
        drawStringX("Allowance:", 36, y);

        setFont(UCASE);
        y -= 33;
        drawStringX("SPECIAL EDUCATION PLACEMENT SERVICES", 36,  y);

        y -= 14;
        setFont(COMMON);
        x = drawStringX("Grade Level:", 36, y);
        fillRect(x+2, y-2, 100, 0.5F);

        x = drawStringX("School Attending:", x+105, y);
        fillRect(x+2, y-2, 572 - x, 0.5F);

        // The cursor is at 591 on the grade row (605 minus 14) and reaches 578 here, the top of
        // the Special Education box.
        y -= 13;
        drawStringX("Special Education Services", 36, y);

        setFont(UCASE);
        y -= 50;
        drawStringX("RECREATIONAL SERVICES", 36, y);

        y -= 12;
        setFont(COMMON);
        drawStringX("Services:", 36, y);

        // 516 minus 62 puts this Provided By row at 454, below the Recreational Activities box.
        y -= 62;
        x = drawStringX("Provided By:", 36, y);
        fillRect(x + 2, y - 2, 572 - x, 0.5F);

        setFont(UCASE);
        y -= 19;
        drawStringX("INDEPENDENT LIVING SKILLS", 36,  y);
        y -= 14;
        setFont(COMMON);

        drawStringX("Skills:", 36, y);
        y -= 64;
        drawStringX("Activities:", 36, y);

        // 357 minus 34 gives 323; printForeground reaches the same row by subtracting 131 from
        // 454.
        y -= 34;
        x = drawStringX("Provided By:", 36, y);
        fillRect(x + 2, y - 2, 572 - x, 0.5F);

        setFont(UCASE);
        y -= 19;
        drawStringX("INTERPRETIVE SUMMARY/ADDITIONAL INFORMATION", 36,  y);
        fillRect(36, 64, 538, 1);
    }

    @Override
    public void printForeground() {
        // The text areas are drawn first, and the single-line values below are then written in the
        // FILL font.
        _medications.draw(_g);
        _allowance.draw(_g);
        _specialEd.draw(_g);
        _recPlan.draw(_g);
        _indSkills.draw(_g);
        _indActs.draw(_g);
        _interpSum.draw(_g);

        int y = 736;

        setFont(FILL);
        // highest grade - Basic1.0, on the grade level row, 4 * 14 + 89 = 145 below the first row
        if (_pa.getBasic1() != null) {
            // Printed before the TFC null check, so the highest grade appears even when the prior
            // auth has no TFC.
            drawString(_pa.getBasic1().getHighestGrade() + "", 120, y - 145);
        }
        // A prior auth with no TFC leaves the other typed rows blank, matching the constructor's
        // empty boxes.
        if (_pa.getTFC() == null) {
            return;
        }
        // status
        drawString(_pa.getTFC().getStatus() + "", 100, y);

        // Outcome goal
        if (_pa.getTFC().getOutcome() == TFC.Outcome.OTHER) {
            // For OTHER, the free-text outcome is printed in place of the enum's text.
            drawString(_pa.getTFC().getOutOther(), 270, y);
        }
        else {
            drawString(_pa.getTFC().getOutcome() + "", 270, y);
        }
        // primary worker sup
        drawString(_pa.getTFC().getWorkerSup() + "", 450, y);

        y -= 14;
        // secondary worker name
        drawString(_pa.getTFC().getWorker2() + "", 140, y);
        // secondary worker phone
        drawString(_pa.getTFC().getWrkr2Phone() + "", 430, y);

        y -= 14;
        // Secondary worker addr
        drawString(_pa.getTFC().getWrkr2Addr() + "", 135, y);
        // secondary worker sup
        drawString(_pa.getTFC().getWrkr2Sup() + "", 425, y);

        y -= 14;
        // physician
        drawString(_pa.getTFC().getPhysician() + "", 120, y);
        // physician phone
        drawString(_pa.getTFC().getPhysPhone() + "", 390, y);

        y -= 14;
        // physician addr
        drawString(_pa.getTFC().getPhysAddr() + "", 110, y);

        // From the physician address row at 680, 89 points down reaches 591, the Grade
        // Level/School Attending row in printBackground.
        y -= 89;
        // school
        drawString(_pa.getTFC().getSchName() + "", 280, y);

        // 591 minus 137 gives 454, the recreational Provided By row.
        y -= 137;
        // rec services
        drawString(_pa.getTFC().getRecProvider() + "", 100, y);

        // 454 minus 131 gives 323, the independent living Provided By row.
        y -= 131;
        // independent services
        drawString(_pa.getTFC().getIndProvider() + "", 100, y);

    }
}
