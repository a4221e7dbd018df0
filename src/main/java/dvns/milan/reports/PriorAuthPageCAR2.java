/*
 * Prints the second CAR page of a prior authorization (page 4): interpersonal, role performance,
 * socio-legal and self-care sections with past and current scores, a communication section and the
 * interpretive summary. The constructor builds a FixedTextArea for each free-text answer from the
 * CAR and the treatment plan, with empty text when either is null, so every area always exists.
 * printBackground draws headings, captions, score blanks and checkbox labels. printForeground
 * overlays scores, check marks and the text areas at matching coordinates. Rows run from y 727
 * down to 64, so a larger y sits higher on the page.
 */
package dvns.milan.reports;

import dvns.milan.data.CAR;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.TxPlan;
import dvns.util.print.FixedTextArea;

import java.awt.Font;
import java.util.List;

/**
 * CAR Page 2
 * 
 */
public class PriorAuthPageCAR2 extends PriorAuthPage {
	/**
	 * Free-text answers for the four scored sections and role effectiveness. None is null after
	 * the constructor, which lets printForeground draw them without checks.
	 */
	private FixedTextArea _interpersonal;
	private FixedTextArea _role;
	private FixedTextArea _socioLegal;
	private FixedTextArea _selfAssessment;
	private FixedTextArea _roleEffect;

	/**
	 * Communication descriptors and the interpretive summary are drawn last, after all check
	 * marks.
	 */
	private FixedTextArea _comm;
	private FixedTextArea _interpSum;

    public PriorAuthPageCAR2(PriorAuth priorAuth, TxPlan txPlan, List<String> overflow) {
		super(priorAuth, overflow);

		// Interpretive summary
		if (txPlan == null) {
			// The area's first two numbers, 221 and 69, fall between the heading at y 221 and the
			// closing rule at y 64 that printBackground draws.
			_interpSum = buildTextArea("", 221, 69, 350, 574, 36,
					"Interpretive Summary");
		} else {
			_interpSum = buildTextArea(txPlan.getInterpSummary(), 221, 69, 350,
					574, 36, "Interpretive Summary");
		}
		
		// _pa comes from the superclass. The CAR may be absent, and the null branch still builds
		// every area with empty text so drawing needs no null tests.
		CAR car = _pa.getCAR();

        if (car == null) {
            // Each area's first two numbers fall between its section's caption and the next
            // heading: 690 and 622 lie between the caption at 692 and the heading at 611.
            _interpersonal = buildTextArea("", 690, 622, 435, 574, 36, "Interpersonal");
            _role = buildTextArea("", 552, 503, 440, 574, 36, "Role Evidence");
            _socioLegal = buildTextArea("", 459, 414, 438, 574, 36, "Socio-Legal");
            _selfAssessment = buildTextArea("", 379, 333, 438, 574, 36, "Self-Care");
            _roleEffect = buildTextArea("", 588, 563, 228, 574, 36, "Role Effectiveness");
            _comm = buildTextArea("", 290, 234, 92, 574, 36, "Communication");
        } else {
            _interpersonal = buildTextArea(car.getInterpersonalDescr(),
				690, 622, 435, 574, 36, "Interpersonal");
		    _role = buildTextArea(car.getRoleEffectDescr(),
				552, 503, 438, 574, 36, "Role Evidence");
		    _socioLegal = buildTextArea(car.getSocioLegalDescr(),
				459, 414, 438, 574, 36, "Socio-Legal");
		    _selfAssessment = buildTextArea(car.getSelfCareDescr(),
				379, 333, 438, 574, 36, "Self-Care");
		    _roleEffect = buildTextArea(car.getRoleEffect(),
				588, 563, 228, 574, 36, "Role Effectiveness");
		    _comm = buildTextArea(car.getCommDescr(),
				290, 234, 92, 574, 36, "Communication");
        }
	}

	/**
	 * Page number
	 *
	 */
	public int getPageNumber() {
		return 4;
	}

	/**
	 * Background CAR questionaire
	 *
	 */
	public void printBackground() {
		// UCASE is used for section headings and the half-point-smaller font for captions and
		// labels. The switch between them repeats for every section.
		setFont(UCASE);
		drawString("6. INTERPERSONAL", 35, 714);
		drawString("SCORE", 455, 714);
		// Two 36-wide underlines at x 492 and 538 are the Past and Current score blanks captioned
		// at y 727. printForeground writes into them at x 495 and 547.
		fillRect(492, 712, 36, .5f);
		fillRect(538, 712, 36, .5f);

		Font font = COMMON.deriveFont(COMMON.getStyle(),
				COMMON.getSize2D() - .5f);

		setFont(font);

		drawString("Past", 492, 727);
		drawString("Current", 538, 727);

		float y = 704f;
		//One row
		drawString("Problem areas:", 36, y);
		// Each label's x must stay in step with its check-mark x in printForeground, which sits 8
		// to 9 points to the left (113 here, 105 there).
		drawCheckable("Peers/friends", 113, y);
		drawCheckable("Social interaction", 183, y);
		drawCheckable("Withdrawl", 273, y);
		drawCheckable("Make/keep friends", 337, y);
		drawCheckable("Conflict", 431, y);

		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 35, 692);
		//-----
		setFont(UCASE);
		y = 611f;
		drawString("7. ROLE PERFORMANCE", 35, y);
		drawString("SCORE", 455, y);
		fillRect(492, y - 2, 36, .5f);
		fillRect(538, y - 2, 36, .5f);

		setFont(font);
		//One row
		y = 599f;
		drawString("Functional role:", 36, y);
		drawCheckable("Employment/Volunteer", 118, y);
		drawCheckable("School/daycare", 229, y);
		drawCheckable("Home management", 310, y);

		float x = 406;
		// drawCheckable returns an x, which starts the 108-wide underline. printForeground writes
		// the free-text role there at x 438.
		x = drawCheckable("Other", x, y);
		fillRect(x, y - 2, 108, .5f);

		y = 588f;

		drawString("Effectiveness of functioning in identified role: ", 35, y);
		//One row
		
		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 35, 554);
		setFont(UCASE);

		y = 492f;
		drawString("8. SOCIO-LEGAL", 35, y);
		drawString("SCORE", 455, y);
		fillRect(492, y - 2, 36, .5f);
		fillRect(538, y - 2, 36, .5f);

		setFont(font);
		//Two rows
		y = 484f;
		drawString("Problem areas:", 36, y);
		drawCheckable("Ability to follow rules/laws", 113, y);
		drawCheckable("Authority issues", 241, y);
		drawCheckable("Legal issues", 324, y);
		drawCheckable("Aggression", 390, y);

		// Second row of socio-legal problem areas, 11 points below the first.
		y = 473;
		drawCheckable("Probation/parole", 51, y);
		drawCheckable("Abides by personal ethical/moral value system", 135, y);
		drawCheckable("Antisocial behaviors", 350, y);
		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 35, 461);
		//-----
		setFont(UCASE);
		y = 404f;
		drawString("9. SELF-CARE/BASIC NEEDS", 35, y);
		drawString("SCORE", 455, y);
		fillRect(492, y - 2, 36, .5f);
		fillRect(538, y - 2, 36, .5f);

		setFont(font);
		//One row
		y = 393f;
		drawString("Problem areas:", 35, y);
		drawCheckable("Hygiene", 113, y);
		drawCheckable("Food", 165, y);
		drawCheckable("Clothing", 202, y);
		drawCheckable("Shelter", 255, y);
		drawCheckable("Medical/dental needs", 303, y);
		drawCheckable("Transportation", 405, y);

		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 36, 381);
		//------
		setFont(UCASE);
		// Communication has no score blanks, only two rows of checkboxes and a descriptors area.
		y = 324f;
		drawString("COMMUNICATION", 35, y);
		setFont(font);
		drawString("(required for ICF/MR level of care)", 136, y);	
		drawCheckable("ESL", 290, y);
		drawCheckable("Hearing impaired", 326, y);
		drawCheckable("Non-verbal", 413, y);

		//One row
		y = 312f;
		drawCheckable("Uses interpreter", 52, y);
		drawCheckable("Signs", 132, y);
		drawCheckable("Uses mechanical device", 172, y);
		drawCheckable("Speech impaired", 285, y);
		drawCheckable("Fluency", 370, y);

		drawString("Descriptors: ", 36, 291);
		//------
		setFont(UCASE);
		// This heading rule and the bottom rule at y 64 frame the interpretive summary area.
		drawString("INTERPRETIVE SUMMARY/ADDITIONAL INFORMATION", 36, 221);
		fillRect(36, 220, 304, 1);
		fillRect(36, 64, 538, 1);
	}

	/**
	 * Foreground, CAR questionaire answers
	 *
	 */
	public void printForeground() {
		setFont(FILL);

		// Interpersonal, role, socio-legal and self care scores
		CAR car = _pa.getCAR();

		// Scores from the previous prior authorization's CAR fill the Past column, but only when
		// both it and its CAR exist. The current CAR's scores fill the Current column at x 547.
		// Concatenating with "" turns each score into text.
		if (_pa.getPrevPriorAuth() != null) {
			float scoreX = 495;

			CAR prevCar = _pa.getPrevPriorAuth().getCAR();

			if (prevCar != null) {
				drawString(prevCar.getInterpersonalScore() + "", scoreX, 714);
				drawString(prevCar.getRoleScore() + "", scoreX, 611);
				drawString(prevCar.getSocioLegalScore() + "", scoreX, 492);
				drawString(prevCar.getSelfCareScore() + "", scoreX, 405);
			}
		}

		float scoreX = 547;

		if (car != null) {
			drawString(car.getInterpersonalScore() + "", scoreX, 714);
			drawString(car.getRoleScore() + "", scoreX, 611);
			drawString(car.getSocioLegalScore() + "", scoreX, 492);
			drawString(car.getSelfCareScore() + "", scoreX, 405);
		}
		
		// Description text areas
		_interpersonal.draw(_g);
		_role.draw(_g);
		_socioLegal.draw(_g);
		_selfAssessment.draw(_g);

		float y = 704; 
		// 1st row
		if (car != null) {
			// Indices 0–4 follow the left-to-right order of the interpersonal labels in
			// printBackground.
			if (car.getInterpersonalProb().get(0))
				checkMark(105, y); // Peers/friends
			if (car.getInterpersonalProb().get(1))
				checkMark(173.5f, y); // Social interaction
			if (car.getInterpersonalProb().get(2))
				checkMark(264.5f, y); // Withdrawl
			if (car.getInterpersonalProb().get(3))
				checkMark(329, y); // Make/keep friends
			if (car.getInterpersonalProb().get(4))
				checkMark(422, y); // Conflict
		}

		//---
		y = 599f; //One row
		if (car != null) {
			// Role is a single value, so at most one of the four boxes is marked. OTHER also
			// prints the role description on the underline after "Other".
			if (car.getRole() == CAR.Role.EMPLOYMENT) {
				checkMark(110, y); // Employment
			}
			if (car.getRole() == CAR.Role.SCHOOL) {
				checkMark(221, y); // School/daycare
			}
			if (car.getRole() == CAR.Role.HOME) {
				checkMark(300.5f, y); // Home management
			}
			if (car.getRole() == CAR.Role.OTHER) {
				checkMark(397.5f, y);
				drawString(car.getRoleDescr(), 438, y);
			}
		}

		_roleEffect.draw(_g);
		y = 484f; // First row
		if (car != null) {
			// Socio-legal flags 0–3 fill the first row and flags 4–6 the second row at y 473, in
			// label order.
			if (car.getSocioLegalProb().get(0))
				checkMark(106, y); // Able to follow rules and regulations
			if (car.getSocioLegalProb().get(1))
				checkMark(232, y); // Authority issues
			if (car.getSocioLegalProb().get(2))
				checkMark(315, y); // Legal issues
			if (car.getSocioLegalProb().get(3))
				checkMark(382, y); // Aggression
		}

		y = 473f; 

		if (car != null) {
			if (car.getSocioLegalProb().get(4))
				checkMark(42, y); // Probation/parole

			if (car.getSocioLegalProb().get(5))
				checkMark(127, y); // Abides by personal...
			if (car.getSocioLegalProb().get(6))
				checkMark(340, y); // Antisocial behaviors
		}

		y = 393f; //One row
		if (car != null) {
			// Self-care flags 0–5 map in order to Hygiene through Transportation.
			if (car.getSelfCareProb().get(0))
				checkMark(104, y); // Hygiene
			if (car.getSelfCareProb().get(1))
				checkMark(155, y); // Food
			if (car.getSelfCareProb().get(2))
				checkMark(193, y); // Clothing
			if (car.getSelfCareProb().get(3))
				checkMark(246, y); // Shelter
			if (car.getSelfCareProb().get(4))
				checkMark(294, y); // Medical/dental needs
			if (car.getSelfCareProb().get(5))
				checkMark(396, y); // Transportation
		}

		y = 324; //One row
		if (car != null) {
			// Communication flags 0–2 sit on the heading row at y 324, and flags 3–7 on the row at
			// y 312.
			if (car.getCommProb().get(0))
				checkMark(282, y); // ESL
			if (car.getCommProb().get(1))
				checkMark(320, y); // Hearing impaired
			if (car.getCommProb().get(2))
				checkMark(406, y); // Non-verbal
		}

		y = 312; //One row
		if (car != null) {
			if (car.getCommProb().get(3))
				checkMark(43, y); // Uses interpreter

			if (car.getCommProb().get(4))
				checkMark(124, y); // Signs

			if (car.getCommProb().get(5))
				checkMark(164, y); // Use mechanical device

			if (car.getCommProb().get(6))
				checkMark(277, y); // Speech impaired

			if (car.getCommProb().get(7))
				checkMark(362, y); // Fluency
		}

		_comm.draw(_g);

		_interpSum.draw(_g);
	}	
}
