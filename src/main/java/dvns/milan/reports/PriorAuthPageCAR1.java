/*
 * Prints page 3 of a prior-authorization form, which holds the client assessment record (CAR) of
 * the prior auth passed to the constructor. printBackground draws the fixed layout: section
 * headings, checkbox labels, table headers and the Past/Current score slots. printForeground
 * overlays the entered values: the previous prior auth's scores, the current CAR's scores, check
 * marks, the substance and medication rows, and six free-text areas. The constructor builds those
 * text areas once, with empty text when there is no CAR, and printForeground draws them later.
 * Both print passes read the CAR through _pa and draw at fixed x/y positions that must stay
 * matched between the two passes.
 */
package dvns.milan.reports;

import dvns.milan.data.CAR;
import dvns.milan.data.Drug;
import dvns.milan.data.Medication;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugUsed;
import dvns.util.print.FixedTextArea;

import java.awt.Font;
import java.util.Iterator;
import java.util.List;

public class PriorAuthPageCAR1 extends PriorAuthPage {

    /**
     * Six text areas, one per narrative field of the CAR. They are built in the constructor so
     * that printForeground only has to draw them.
     */
    private FixedTextArea _feelings;
    private FixedTextArea _thinking;
    private FixedTextArea _drug;
    private FixedTextArea _family;
    private FixedTextArea _medDescr;
    private FixedTextArea _medImpact;

    public PriorAuthPageCAR1(PriorAuth pa, List<String> overflow) {
        super(pa, overflow);
        CAR car = _pa.getCAR();

        // Without a CAR each area is built with empty text, and some of its geometry differs
        // slightly from the filled case.
        if (car == null) {
            _feelings = buildTextArea("", 679, 611, 475, 574, 36, "Feelings/Mood/Affect");
            _thinking = buildTextArea("", 553, 485, 475, 574, 36, "Thinking/Mental");
            _drug = buildTextArea("", 414, 370, (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? 290 : 175, 574, 36, "Substance Use");
            _family = buildTextArea("", 173, 70, 435, 574, 36, "Family");
            _medDescr = buildTextArea("", 346, 323, 203, 574, 36, "Medical Condition");
            _medImpact = buildTextArea("", 316, 287, 247, 574, 36, "Medical Impact");
        } else {
            _feelings = buildTextArea(car.getFeelingsDescr(), 679, 610, 495, 574, 36, "Feelings/Mood/Affect");
            _thinking = buildTextArea(car.getThinkingDescr(), 553, 485, 495, 574, 36, "Thinking/Mental");
            // The substance text area sits further right for non-initial revisions. For those
            // revisions printBackground lengthens the "Functional impact" label at y 415 by
            // appending ", give examples of level of dependency: ".
            float drugX = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? 347 : 227;
            _drug = buildTextArea(car.getDrugDescr(), 414, 385, drugX, 574, 36, "Substance Use");
            _medDescr = buildTextArea(car.getMedicalDescr(), 358, 323, 202, 574, 36, "Medical Condition");
            _medImpact = buildTextArea(car.getMedicalImpact(), 316, 287, 230, 574, 36, "Medical Impact");
            _family = buildTextArea(car.getFamilyDescr(), 163, 60, 495, 574, 36, "Family");
        }
    }

    public int getPageNumber() { return 3; }

    /**
     * Draws only the static form, with no CAR data. Font f is set up in the first section and
     * reused by each section after it.
     */
    public void printBackground() {
        Font f;

        setFont(UCASE);
        drawString("CLIENT ASSESSMENT RECORD (CAR)", 215f, 726f);
        fillRect(210, 725, 215, 1);

        //
        // FEELINGS/MOOD/AFFECT
        //
        drawString("1. FEELINGS/MOOD/AFFECT", 35f, 714f);
        // Every section repeats this pattern: a SCORE label at x 455 and two 36-wide underlines at
        // x 492 and 538, under the Past and Current captions. printForeground writes the previous
        // score at x 495 and the current score at x 547, which puts each score on one of these
        // lines.
        drawString("SCORE",455f, 714f);

        fillRect(492, 712, 36, .5f);
        fillRect(538, 712, 36, .5f);

        // The body font is COMMON with the same style and half a point smaller.
        f = COMMON.deriveFont(COMMON.getStyle(),COMMON.getSize2D()-.5f);
        setFont(f);
        drawString("Past", 495, 727);
        drawString("Current", 538, 727);

        float y = 704;
        drawString("Problem areas:", 36, y);
        drawCheckable("Mood lability", 113, y);
        drawCheckable("Coping skills", 186, y);
        drawCheckable("Suicidal/homicidal ideation/plan", 258, y);
        drawCheckable("Depression", 407, y);

        y = 692;
        drawCheckable("Anger", 50, y);
        drawCheckable("Anxiety", 93, y);
        drawCheckable("Euphoria", 143, y);
        drawCheckable("Change in appetite/sleep patterns", 197, y);

        // This prompt is printed three times, under the feelings, thinking and family checkbox
        // rows.
        String evidenceBy = "Evidenced by (specific examples, symptom frequency, duration and intensity, impact on daily functioning):";
        drawString(evidenceBy, 35f, 680.5f);

        //
        // THINKING/MENTAL PROCESS
        //
        setFont(UCASE);
        drawString("2.THINKING/MENTAL PROCESS", 35, 600);
        drawString("SCORE",455f, 600f);

        fillRect(492, 598, 36, .5f);
        fillRect(538, 598, 36, .5f);

        setFont(f);


        y = 587;

        // drawStringX returns an x value, and each 36-wide blank underline starts there, so it
        // follows its label whatever the label's width.
        float strX = drawStringX("Oriented x", 36, y);
        fillRect(strX, y-2, 36, .5f);
        strX = drawStringX("MMSE score (if administered)", 124, y);
        fillRect(strX, y-2, 36, .5f);
        strX = drawStringX("IQ Score(if MR diagnosis)", 296, y);
        fillRect(strX, y-2, 36, .5f);

        y = 576;
        drawString("Problem areas:", 36, y);
        drawCheckable("Memory", 113, y);
        drawCheckable("Cognitive process", 164, y);
        drawCheckable("Concentration", 254, y);
        drawCheckable("Judgment", 326, y);
        drawCheckable("Obsessions", 385, y);

        y = 565;
        drawCheckable("Delusions/hallucinations", 51, y);
        drawCheckable("Belief system", 168, y);
        drawCheckable("Learning disabilities", 240, y);
        drawCheckable("Impulse Control", 340, y);

        drawString(evidenceBy, 35f, 554f);

        //
        // SUBSTANCE USE
        //
        setFont(UCASE);
        drawString("3. SUBSTANCE USE:", 35, 473f);
        drawString("SCORE",455f, 473f);
        fillRect(492, 471, 36, .5f);
        fillRect(538, 471, 36, .5f);

        setFont(f);

        y = 461f;
        setFont(new Font("Serif", Font.ITALIC, 8));
        drawString("Drug of Choice", 36, y);
        drawString("Amount Used", 160f, y);
        drawString("Frequency of Use", 242f, y);
        drawString("First Used", 357f, y);
        // endPos is the x value returned after the last header. The table's top and bottom rules
        // use it, so both run from x 36 to the end of "Last used".
        float endPos = drawStringX("Last used", 449, y);

        fillRect(36, y-2, endPos-36, .5f);
        // The bottom rule at y 281 closes the substance table just above the MEDICATIONS heading
        // at y 289.
        fillRect(36, 281, endPos-36, .5f);

        setFont(f);
        StringBuffer sb = new StringBuffer("Functional impact of current use");
        // This label changes with the revision, and the substance text area's x position in the
        // constructor depends on that change.
        if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) {
            sb.append(", give examples of level of dependency: ");
        }
        drawString(sb.toString(), 36, 415f);

        //
        // MEDICAL/PHYSICAL
        //
        setFont(UCASE);
        drawString("4. MEDICAL/PHYSICAL", 35, 370f);
        drawString("SCORE",455f, 370f);
        fillRect(492, 368, 36, .5f);
        fillRect(538, 368, 36, .5f);

        setFont(f);

        y = 358f;
        drawString("Current medical/physical conditions:", 36, y);

        y = 315f;
        drawString("Impact/limitations on day-to-day functioning:", 36, y);

        // MEDICATIONS
        setFont(UCASE);
        setFont(f);
        drawString("MEDICATIONS", 35, 289f);

        setFont(new Font("Serif", Font.ITALIC, 8));
        y = 282f;
        drawString("Name of Rx", 36, y);
        drawString("Dosage/Frequency", 205f, y);
        drawString("Reason for Rx", 372f, y);


        //
        // FAMILY
        //
        setFont(UCASE);
        y = 206f;
        // The heading is printed 3 points below the SCORE line, while the score underlines stay at
        // y - 2.
        drawString("5. FAMILY",35,y-3f);
        drawString("SCORE",455f, y);
        fillRect(492, y-2, 36, .5f);
        fillRect(538, y-2, 36, .5f);

        setFont(f);

        y = 195f;
        drawString("Currently resides with:", 36, y);
        drawCheckable("Biological family", 143, y);
        drawCheckable("Adoptive family", 230, y);
        drawCheckable("Foster family", 313, y);
        drawCheckable("Alone", 384, y);
        // The value returned for "Other" positions the 108-wide line. printForeground writes the
        // residence description on that line at x 457.
        float x = drawCheckable("Other", 428, y);
        fillRect(x, y-2, 108, .5f);

        y = 184f;
        drawString("Problem areas:", 36, y);
        drawCheckable("Parenting", 116, y);
        drawCheckable("Conflict", 172, y);
        drawCheckable("Abuse/violence", 222, y);
        drawCheckable("Communication", 303, y);
        drawCheckable("Marital", 384, y);
        drawCheckable("Sibling", 432, y);
        drawCheckable("Parent/child", 480, y);

        drawString(evidenceBy, 36f, 163f);

        // This full-width rule spans x 36 to 574 and marks the bottom of the page.
        fillRect(36, 64f, 538, 1);
    }

    /**
     * Overlays the data. Every CAR-dependent block checks car for null, so a missing CAR leaves
     * only the text areas (built empty) to draw.
     */
    public void printForeground() {
        // fill-in font for the entered values
        setFont(FILL);

       CAR car = _pa.getCAR();
       float y;

        // Past scores are printed only when a previous prior auth exists and has its own CAR. They
        // use the same y values as the SCORE labels in printBackground.
        if (_pa.getPrevPriorAuth() != null) {
            float X = 495f;

            CAR prevCar = _pa.getPrevPriorAuth().getCAR();
            if (prevCar != null) {
                y = 715f;
                drawString(prevCar.getFeelingsScore() + "", X, y);
                y = 600f;
                drawString(prevCar.getThinkingScore() + "", X, y);
                y = 473f;
                drawString(prevCar.getDrugScore() + "", X, y);
                y = 370f;
                drawString(prevCar.getMedicalScore() + "", X, y);
                y = 206f;
                drawString(prevCar.getFamilyScore() + "", X, y);
            }
       }

       // Current scores go in the second slot. For example, the feelings score lands at x 547, y
       // 715, on the underline that starts at 538.
       float X = 547f;
       if (car != null) {
            y = 715f;
            drawString(car.getFeelingsScore() + "", X, y);
            y = 600f;
            drawString(car.getThinkingScore() + "", X, y);
            y = 473f;
            drawString(car.getDrugScore() + "", X, y);
            y = 370f;
            drawString(car.getMedicalScore() + "", X, y);
            y = 206f;
            drawString(car.getFamilyScore() + "", X, y);
       }

        // TEXT AREAS
        _feelings.draw(_g);
        _thinking.draw(_g);
        _drug.draw(_g);
        _family.draw(_g);

        // FEELINGS
        y = 704f;
        // Each check mark goes a few points left of its label's x position in printBackground (105
        // vs 113). The bit indices follow label order: 0 to 3 are Mood lability to Depression, and
        // 4 to 7 are Anger to Change in appetite.
        X = 105f;
        if (car != null) {
          if (car.getFeelingsProb().get(0)) checkMark(X, y);
          X = 177f; if (car.getFeelingsProb().get(1)) checkMark(X, y);
          X = 250f; if (car.getFeelingsProb().get(2)) checkMark(X, y);
          X = 399f; if (car.getFeelingsProb().get(3)) checkMark(X, y);
        }


        y = 692f;
        X = 43f;
        if (car != null) {
          if (car.getFeelingsProb().get(4)) checkMark(X, y);
          X = 85f;  if (car.getFeelingsProb().get(5)) checkMark(X, y);
          X = 136f; if (car.getFeelingsProb().get(6)) checkMark(X, y);
          X = 190f; if (car.getFeelingsProb().get(7)) checkMark(X, y);
        }

        // THINKING
        y = 586f;
        if (car != null) {
           // Values go on the three underlines, which follow the "Oriented x", MMSE and IQ labels.
           drawString(car.getOriented()+"", 83, y);
           drawString(car.getMMSE()+"", 255, y);
           drawString(car.getIQ()+"", 411, y);
        }

        y = 576f;
        // Indices 0 to 4 match Memory to Obsessions on this row, and indices 5 to 8 match
        // Delusions/hallucinations to Impulse Control on the next.
        X = 106f;
        if (car != null) {
          if (car.getThinkingProb().get(0)) checkMark(X, y);
          X = 156f; if (car.getThinkingProb().get(1)) checkMark(X, y);
          X = 246f; if (car.getThinkingProb().get(2)) checkMark(X, y);
          X = 319f; if (car.getThinkingProb().get(3)) checkMark(X, y);
          X = 377f; if (car.getThinkingProb().get(4)) checkMark(X, y);
        }

        y = 565f;
        X = 40f;
        if (car != null) {
          if (car.getThinkingProb().get(5)) checkMark(X, y);
          X = 160f; if (car.getThinkingProb().get(6)) checkMark(X, y);
          X = 231f;  if (car.getThinkingProb().get(7)) checkMark(X, y);
          X = 332f; if (car.getThinkingProb().get(8)) checkMark(X, y);
        }


        //
        // SUBSTANCES
        //
        y = 461f;
        Drug drug = null;
        if (car != null) {
          // Four or more substances replace the table with a notice. Otherwise at most three rows
          // are printed, which matches the loop's limit of 3.
          if (car.getDrugs().size() >= 4) {
            setFont(new Font("Serif",Font.BOLD,10));
            drawString("Due to number of substances, full substance list is at the end of section.", 36f, y-14f);
          } else {
            Iterator it = car.getDrugs().iterator();
            for (int i = 0; i < 3 && it.hasNext(); i++) {
              drug = (Drug) it.next();
              // Each row moves 11 points down before drawing. Three drugs land at y 450, 439 and
              // 428, inside the table, whose bottom rule is at y 281. The columns match the header
              // x values 36, 160, 242, 357 and 449.
              y -= 11f;
              setFont(new Font("Serif",Font.BOLD,8));
              DrugUsed du = drug.getDrugType();
              // id 16: "other" drug type, free-text name
              if (du.getId() == 16) {
                drawString(drug.getDrug(), 36, y);
              } else {
                drawString(du.toString(), 36, y);
              }
              drawString(drug.getDose(), 160, y);

              DrugFreq df = drug.getDrugFrequency();
              // id 6: "other" frequency, free-text value
              if (df.getId() == 6) {
                drawString(drug.getFrequency(), 242, y);
              } else {
                drawString(df.toString(), 242, y);
              }


              // When a first or last use is recorded as an age, it is printed with an "Age: "
              // prefix. Any other kind of value is printed as stored.
              if (drug.getDrugFirstUse() == Drug.TimeUseType.AGE) {
                drawString("Age: " + drug.getFirstUse(), 357, y);
              } else {
                drawString(drug.getFirstUse(), 357, y);

              }

              if (drug.getDrugLastUse() == Drug.TimeUseType.AGE) {
                drawString("Age: " + drug.getLastUse(), 449, y);
              } else {

                drawString(drug.getLastUse(), 449, y);
              }
            }
          }
        }

        // The medical text areas are drawn here, after the substance rows, so they share the fill
        // font state left by the loop.
        _medDescr.draw(_g);
        _medImpact.draw(_g);

        y = 285f;
        Medication med = null;
        if (car != null) {
          // The medications section uses the same rule with other limits: five or more medications
          // print a notice, and fewer print up to four rows, 12 points apart. Four medications
          // fall at y 273, 261, 249 and 237, under the headers at x 36, 205 and 372.
          if (car.getMeds().size() >= 5) {
            setFont(new Font("Serif",Font.BOLD,10));
            drawString("Due to number of medications, full medicationlist is at the end of section.", 36f, y-14f);
          } else {
            Iterator it = car.getMeds().iterator();
            for (int i = 0; i < 4 && it.hasNext(); i++) {
              med = (Medication) it.next();
              y -= 12f;
              setFont(new Font("Serif",Font.BOLD,8));
              drawString(med.getDrug(), 36, y);
              drawString(med.getDose() + " / " + med.getFrequency(), 205, y);
              drawString(med.getReason(), 372, y);
            }
          }
        }

        // FAMILY BIOLOGICAL/ADOPTIVE etc.
        y = 195f;
        if (car != null) {
          // At most one residence check mark is drawn, because each test compares against a
          // different Resides value.
          if (car.getResides() == CAR.Resides.BIOLOGICAL) checkMark(136f, y);
          if (car.getResides() == CAR.Resides.ADOPTIVE) checkMark(222f, y);
          if (car.getResides() == CAR.Resides.FOSTER) checkMark(304f, y);
          if (car.getResides() == CAR.Resides.ALONE) checkMark(377f, y);
          if (car.getResides() == CAR.Resides.OTHER) {
            checkMark(418.5f, y);
            // No font is reset after the list sections, so this description is drawn in whichever
            // font was set last.
            drawString(car.getResidesDescr(), 457, y);
          }
        }

        // FAMILY CHECKBOXES
        y = 184f;
        if (car != null) {
          // Indices 0 to 6 follow the label order in printBackground, from Parenting to
          // Parent/child.
          if (car.getFamilyProb().get(0)) checkMark(108f, y);
          if (car.getFamilyProb().get(1)) checkMark(163f, y);
          if (car.getFamilyProb().get(2)) checkMark(213.5f, y);
          if (car.getFamilyProb().get(3)) checkMark(295f, y);
          if (car.getFamilyProb().get(4)) checkMark(376f, y);
          if (car.getFamilyProb().get(5)) checkMark(423.5f, y);
          if (car.getFamilyProb().get(6)) checkMark(471f, y);
        }
    }

}
