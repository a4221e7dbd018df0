/*
 * Prints the third CAR page (page 5): a medication table when the CAR lists more than four
 * medications, and a substance-use table when it lists more than three substances. When both
 * appear, medications take the top and the substance table starts lower, at y 473. Otherwise the
 * substance table moves to the top at y 710. printBackground and printForeground share the same
 * column x positions and row origins, so they must change together. The constructor also builds
 * text areas from the CAR's substance and medical descriptions, with empty text when there is no
 * CAR.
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

public class PriorAuthPageCAR3 extends PriorAuthPage {
	private FixedTextArea _drug;
	private FixedTextArea _medDescr, _medImpact;

	public PriorAuthPageCAR3(PriorAuth priorAuth, List<String> overflow) {
		super(priorAuth, overflow);
		
		CAR car = _pa.getCAR();
		
		if (car == null) {
	    	// The third number depends on the revision: 290 for any revision but INITIAL, 175 for
	    	// INITIAL. Both branches use the same rule.
	    	_drug = buildTextArea("", 414,370,
				_pa.getPARevision() != PriorAuth.PARevision.INITIAL ? 290 : 175, 574, 36, "Substance Use");

	    	_medDescr = buildTextArea("", 358, 323,
				203, 574, 36, "Medical Condition");

	    	_medImpact = buildTextArea("", 316, 287,
				245, 574, 36, "Medical Impact");
		} else {
	    	_drug = buildTextArea(car.getDrugDescr(),
				414,370,
				_pa.getPARevision() != PriorAuth.PARevision.INITIAL ? 290 : 175,
				574, 36, "Substance Use");

	    	_medDescr = buildTextArea(car.getMedicalDescr(),
				358, 323,
				203, 574, 36, "Medical Condition");

	    	_medImpact = buildTextArea(car.getMedicalImpact(),
				316, 287,
				245, 574, 36, "Medical Impact");
		}
	}

	/**
	 * Page number
	 *
	 */
	public int getPageNumber() {
		return 5;
	}

	/**
	 * Background CAR questionaire
	 *
	 */
	public void printBackground() {
		CAR car = _pa.getCAR();

		setFont(UCASE);
		drawString("CLIENT ASSESSMENT RECORD (CAR)", 215, 726);
		fillRect(210, 725, 215, 1);

		float y = 704f;
		Font font = COMMON.deriveFont(COMMON.getStyle(), COMMON.getSize2D() - .5f);

		// Without a CAR, only the page title and its underline are printed.
		if (car == null) {
			return;
		}

		if (car.getMeds().size() <= 4) {
			drawString("", 0, 0);
		} else {
			drawString("MEDICATIONS", 35, 710);

			y = 370;

			setFont(font);

			setFont(UCASE);
			setFont(new Font("Serif", Font.ITALIC, 10));

			y = 700;

			drawString("Name of Rx", 36, y);
			drawString("Dosage/Frequency", 205, y);
			drawString("Reason for Rx", 372, y);

			fillRect(36, 698, 440, .5f);
		}

		// Substance use
		if (car.getDrugs().size() <= 3) {
			drawString("", 0, 0);		
		} else {
			setFont(font);

			setFont(UCASE);

			// The substance header goes to the top (710, captions at 700) when the medication
			// table is absent, and below it (473, captions at 461) otherwise. printForeground
			// picks its starting y by the same test.
			if (car.getMeds().size() <= 4) {
				y = 710f;
			} else {
				y = 473f;
			}

			drawString("SUBSTANCE USE", 35, y);

			setFont(font);

			if (car.getMeds().size() <= 4) {
				y = 700f;
			} else {
				y = 461;
			}

			setFont(new Font("Serif", Font.ITALIC, 10));

			drawString("Drug of Choice", 36, y);
			drawString("Amount Used", 157, y);
			drawString("Frequency of Use", 242, y);
			drawString("First Used", 357, y);

			// drawStringX returns the x where "Last used" ends, so the caption underline runs from
			// x 36 to the end of the last caption.
			float maxX = drawStringX("Last used", 449, y);
			fillRect(36, y - 2, maxX - 36, .5f);
		}
	}

	/**
	 * Foreground, CAR questionaire answers
	 *
	 */
	public void printForeground() {
		setFont(FILL);

		float y;
		CAR car = _pa.getCAR();

		DrugUsed drugType;
		DrugFreq drugFrequency;

		y = 704;
		
		// The start matches the substance caption row. Each row subtracts 11 before drawing, so
		// the first substance lands at 689 or 450.
		if (car == null || car.getMeds().size() <= 4) {
			y = 700;
		} else {
			y = 461;
		}
		
		if (car != null) {
			if (car.getDrugs().size() <= 3) {
				drawString("", 0, 0);
			} else {
				// substances
				int doses = 0;
				Iterator<Drug> drgIt = car.getDrugs().iterator();

				// At most 20 substance rows are printed. With 25 substances, rows 1–20 appear and
				// the total still reports 25.
				while (doses < 20 && drgIt.hasNext()) {
					Drug drg = drgIt.next();
					y -= 11;
					setFont(new Font("Serif", Font.BOLD, 8));

					drugType = drg.getDrugType();

					// 16 is the "other" drug type, named in free text
					if (drugType.getId() == 16) {
						drawString(drg.getDrug(), 36, y);
					} else {
						drawString(drugType.toString(), 36, y);
					}

					drawString(drg.getDose(), 157, y);

					drugFrequency = drg.getDrugFrequency();

					// 6 is the "other" frequency, given in free text
					if (drugFrequency.getId() == 6) {
						drawString(drg.getFrequency(), 242, y);
					} else {
						drawString(drugFrequency.toString(), 242, y);
					}

					// An AGE time type gets an "Age: " prefix; any other type prints the stored
					// value as is.
					if (drg.getDrugFirstUse() == Drug.TimeUseType.AGE) {
						drawString("Age: " + drg.getFirstUse(), 357, y);
					} else {
						drawString(drg.getFirstUse(), 357, y);
					}

					if (drg.getDrugLastUse() == Drug.TimeUseType.AGE) {
						drawString("Age: " + drg.getLastUse(), 449, y);
					} else {
						drawString(drg.getLastUse(), 449, y);
					}
					doses++;
				}
			}
			
			// This total prints whenever a CAR exists, even when the table itself was skipped.
			drawString("Total Substances: " + car.getDrugs().size(), 180, 100);
		}
		
		// Medication rows restart at the caption row and step down 12 each, up to 17 rows. The
		// last row sits at 700 − 204 = 496, above the substance header at 473.
		y = 700; 

		if (car != null) {
			if (car.getMeds().size() <= 4) {
				drawString("", 0, 0);
			} else {
				// medications
				int doses = 0;
				Iterator<Medication> medIt = car.getMeds().iterator();

				while (doses < 17 && medIt.hasNext()) {
					Medication med = medIt.next();
					y -= 12;
					setFont(new Font("Serif", Font.BOLD, 8));

					drawString(med.getDrug(), 36, y);
					
					drawString(med.getDose() + " / " + med.getFrequency(),
							   205, y);
					
					drawString(med.getReason(), 372, y);
					doses++;
				}

				// This shares the y 100 line with the substance total, at x 36 instead of 180.
				drawString("Total Medications: " + car.getMeds().size(), 36, 100);
			}
		}
	}
}
