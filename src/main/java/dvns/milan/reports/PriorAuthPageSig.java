/*
 * Prints the signature and service-summary page of a prior authorization form. printBackground
 * draws the fixed wording, the signature lines and the service row labels. Forms completed after a
 * cut-off date, or not yet completed, have their signature lines shifted by 25 points, and the set
 * of labels depends on the form revision. printForeground totals the authorization's proposed
 * amounts for each row of service ids and prints a per-month rate and the assigned therapist; it
 * then lists every therapist of the patient at the foot. The Session supplies the service lookups
 * and the therapist names.
 */
package dvns.milan.reports;

import dvns.milan.data.Authorization;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

public class PriorAuthPageSig extends PriorAuthPage {
    /**
     * Used in printForeground to resolve service codes and therapist signatures.
     */
    private Session _session;
    private int _pagenumber;

    public PriorAuthPageSig(Session session, PriorAuth pa, int page) {
        super(pa, null);
        _session = session;
        _pagenumber = page;
    }

    public int getPageNumber() {
        return _pagenumber;
    }

    /**
     * True only for REVIEW and PROPOSED; any other status, null included, gives false.
     */
    public boolean needsDraft(PriorAuth.PAStatus status) {
        return status == PriorAuth.PAStatus.REVIEW || status == PriorAuth.PAStatus.PROPOSED;
    }

    public void printBackground() {
        // Offsets the whole background drawing by 5 points in y before anything is drawn.
        translate(0, 5);

        setFont(DETAILS);
        int offset=0;
		boolean is25 = false;
		// forms completed after the switchover date (or not yet completed) get the
		// Treatment Advocate section, which shifts the signature lines down by 25
        LocalDate switchDate = new LocalDate(2014,8,13);
        LocalDate d = _pa.getCompleted();
        // A null completion date counts as after the switch; with the offset, for example, the
        // signature rule at 669 is drawn at 644.
        if(d == null || d.isAfter(switchDate)){
            offset = 25;
			is25 = true;
        }
        drawString("I/We (client/guardian) have actively participated in the development of this service plan and understand the treatment goals and", 36, 740);
        drawString("objectives listed. I/We have the following response:", 36, 731);

        setFont(COMMON);
        fillRect(36, 717, 538, 1);
        fillRect(36, 703, 538, 1);

        float x;
        // drawStringX returns the x where the drawn text ends. Each check box is placed 2 points
        // past the text, and the next text starts 2+10+2 points on, which leaves room for the box.
        x = drawStringX("I/We (", 36, (float)691);
        drawBox(x + 2, 690);
        x = drawStringX("Agree)(", x + 2 + 10 + 2, (float)691);
        drawBox(x + 2, 690);
        drawStringX("Disagree) with this service plan.", x + 2 + 10 + 2, 691);

        fillRect(36, 669 - offset, 266, 1);
        fillRect(369, 669 - offset, 205, 1);
        fillRect(36, 629 - offset, 266, 1);
        fillRect(369, 629 - offset, 205, 1);
        fillRect(226, 600 - offset, 348, 1);
        fillRect(36, 532 - offset, 260, 1);
        fillRect(312, 532 - offset, 262, 1);
        fillRect(36, 490 - offset, 260, 1);

        setFont(DETAILS);
        // Only offset forms draw the Treatment Advocate choice line, which fills the 25 points
        // freed by moving the signature lines.
        if (is25) { //show radio buttons on 25 pt.
            drawString("I/We (client/guardian) have reviewed the Treatment Advocate Form with my Provider.", 36, 679);
            drawString("Based on this review, I/We choose (", 36, 668);
            drawBox(x + 52, 667);
            x = drawStringX(" TO) / (", 164, 668);
            drawBox(x + 2, 667);
            drawStringX(" NOT TO) change the Treatment Advocate Form.", x + 2 + 10 + 2, 668);
        }

        // Program type id 3 gets the Foster Parent and OJA/DHS captions and an extra Date caption;
        // every other program type uses the client and guardian captions.
        if (_pa.getProgramType().getId() == 3) {
            drawString("Client Signature", 45, 659 - offset);
            drawString("Foster Parent Signature", 375, 659 - offset);
            drawString("OJA/DHS Signature", 45, 619 - offset);
            drawString("Foster Parent Signature", 375, 619 - offset);
            drawString("Date", 536, 619 - offset);
        } else {
            drawString("Client Signature, 14 or older", 45, 659 - offset);
            drawString("Parent/Guardian Signature", 375, 659 - offset);
            drawString("Witness Signature", 45, 619 - offset);
            drawString("Relationship to client", 375, 619 - offset);
        }
        drawString("Date", 244, 659 - offset);
        drawString("Date", 536, 659 - offset);
        drawString("Date", 244, 619 - offset);

        drawString("If client is unable to sign, document the reason:", 36, 600 - offset);

        // Revisions from NORVU on print an attestation paragraph plus a supervisor or LBHP
        // caption; earlier revisions print a TREATMENT TEAM heading and the MHP caption. These
        // revision checks compare getId values, so they rely on ids rising in revision order.
        if (_pa.getPARevision().getId() >= PriorAuth.PARevision.NORVU.getId()){
            setFont(COMMON);
            if (_pa.getProgramType().getId() == 3) {
                wrapText("Clinical supervisor signature indicates completion of the face to face assessment to determine medical necessity and appropriate level of care including the evaluation of all pertinent information by the other service practitioners and the client as well as a review of the current service plan.", 587 - offset, 520, 36, 574, 36);
                drawString("Clinical Supervisor", 36, 520 - offset);
            } else {
                wrapText("LBHP signature indicates completion of the face to face assessment to determine medical necessity and appropriate level of care including the evaluation of all pertinent information by the other service practitioners and the client as well as a review of the current service plan.", 587 - offset, 520, 36, 574, 36);
                wrapText("Responsible LBHP Signature, Degree/License", 520 - offset, 500, 36, 262, 36);
            }
        } else {
            setFont(UCASE);
            drawString("TREATMENT TEAM:", 36, 585 - offset);
            setFont(COMMON);
            drawString("Responsible MHP Signature,Degree/License", 36, 520 - offset);
        }
        drawString("Candidate Signature (If applicable),Under Supervision", 313, 520 - offset);

        drawString("Date", 244, 520 - offset);
        drawString("Date", 536, 520 - offset);
        drawString("Date", 244, 480 - offset);

        if(_pa.getProgramType().getId() == 3) {
            drawString("Therapist Signature", 36, 480 - offset);
            drawString("Therapist signature not required", 330, 480 - offset);
        } else {
            // Only the INITIAL revision asks for a physician signature; every later revision asks
            // for credentials.
            if (_pa.getPARevision()==PriorAuth.PARevision.INITIAL)
                drawString("Physician Signature", 36, 480 - offset);
            else
                drawString("Physician Credentials", 36, 480 - offset);

            drawString("Physician signature not required", 330, 480 - offset);
        }
        drawBox(316, 480 - offset);

        drawString("Frequency", 114, (float)433);
        drawString("Type of Service", 36, (float)433);
        drawString("Print Staff Name & Credentials", 220, (float)433);
        // Signature and Date column headings appear only for revisions before FAMSPLIT.
        if (_pa.getPARevision().getId() < PriorAuth.PARevision.FAMSPLIT.getId()) {
            drawString("Signature", 448, (float)453);
            drawString("Date", 531, (float)453);
        }
        setFont(DETAILS);
        drawString("(week or month)", 151, (float)433);

        setFont(COMMON);
        // Rules are 22 points apart and each label sits one point above its rule. printForeground
        // starts at 422 and steps by 22, so its values land on the same rows.
        fillRect(36, 421, 538, 1);
        fillRect(36, 399, 538, 1);

        fillRect(36, 377, 538, 1);
        fillRect(36, 355, 538, 1);
        fillRect(36, 333, 538, 1);
        fillRect(36, 311, 538, 1);

        fillRect(36, 289, 538, 1);

        fillRect(36, 267, 538, 1);
        fillRect(36, 245, 538, 1);
        fillRect(36, 223, 538, 1);
        fillRect(36, 201, 538, 1);
        fillRect(36, 179, 538, 1);
        fillRect(36, 157, 538, 1);
        fillRect(36, 135, 538, 1);

        drawString("Ind Psy", 39, (float)422);
        drawString("Int Psy", 39, (float)400);
        drawString("Fam Psy", 39, (float)378);
        drawString("Grp Psy", 39, (float)356);
        drawString("P/S Reh-G", 39, (float)334);
        drawString("P/S Reh-I", 39, (float)312);

        float start = 290;
        // Revisions strictly between INITIAL and NORVU add two A/D Skill rows, which pushes the
        // remaining labels down by 44.
        if(_pa.getPARevision().getId() > PriorAuth.PARevision.INITIAL.getId() && _pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()){
            drawString("A/D Skill/Dev-G", 39, start);
            drawString("A/D Skill/Dev-I", 39, start - 22);
            start -= 44;
        }
        drawString("Psy Test", 39, start);
        drawString("Med T/S", 39, start - 22);
        drawString("C/M", 39, start - 44);
        // BHAID and later revisions get two more labels. Labels and foreground rows line up only
        // by position, so adding a row on one side shifts every row after it.
        if (_pa.getPARevision().getId() >= PriorAuth.PARevision.BHAID.getId()){
            drawString("BH Aid", 39, start - 66);
            drawString("Fam Support", 39, start - 88);
        }
    }

    public void printForeground() {
        setFont(FILL);

        // Each inner array lists the service ids whose authorizations are summed onto one printed
        // row, in row order. Which table is used depends on the form revision.
        int[][] services = null;
        switch (_pa.getPARevision()) {
            case INITIAL:
                //          Ind    Int   Grp    A/D    P/S   P/S
                //          Psy    Psy   Psy   Skill   R-G   R-I
                services = new int[][]{
                            {2, 3, 4},
                            {5, 6, 7},
                            {8},
                            {9},
                            {10, 11},
                            {12},
                            {15, 45},
                            {14},
                            {13},
                        };
                break;
            case SA:
                services = new int[][]{
                            //1.5 Ind    Int   Grp    A/D    P/S   P/S
                            //    Psy    Psy   Psy   Skill   R-G   R-I
                            {2, 3, 4, 20, 21, 22},
                            {5, 6, 7, 23, 24, 25},
                            {8, 26},
                            {9, 27},
                            {10, 11},
                            {12},
                            {18},
                            {19},
                            //1.75     Fam Psy
                            {15, 45},
                            //O/P Class
                            {14, 28},
                            //psy testing  med ts
                            {13, 17},
                        };
                break;
            case BHAID:
                //                                    TDT
                //        Ind    Int   Grp    A/D    P/S   P/S   Lang
                //        Day    Day   Day   Skill   R-G   R-I   Lrn
                services = new int[][]{
                            {37, 2, 3, 4, 20, 21, 22, 30, 62},
                            {5, 6, 7, 23, 24, 25, 38, 61},
                            {8, 26, 39, 40},
                            {9, 27,32},
                            {10, 11, 46, 47},
                            {12, 48},
                            //   Hab
                            {18},
                            {19},
                            //1.75     Fam Counseling
                            {15, 45, 51, 52},
                            //O/P Class
                            {14, 28},
                            //psy testing  med ts  BHI/Addiction Tx/PIRPT /CRC/Lvl1  Supp Tx
                            {13, 17, 41, 44, 49, 50},
                            //Mentor  WRAP   Peer Supp
                            {36, 55, 56},
                            //Clnc Supv  Clnc Cnslng  Eval/Apprl
                            {43, 59, 60},
                        };
                break;
            case FAMSPLIT:
            case APS:
            case RVU:
            case APS2:
            case RVU2:
                //                                    TDT
                //        Ind    Int   Grp    A/D    P/S   P/S   Lang
                //        Day    Day   Day   Skill   R-G   R-I   Lrn
                services = new int[][]{
                            {37, 2, 3, 4, 20, 21, 22, 30, 62},
                            {5, 6, 7, 23, 24, 25, 38, 61},
                            {8, 26, 39, 40},
                            {9, 27,32},
                            {10, 11, 46, 47},
                            {12, 48},
                            //   Hab
                            {18},
                            {19},
                            //1.75     Fam Counseling
                            {15, 45, 51, 52},
                            //O/P Class
                            {14, 28},
                            //psy testing  med ts  BHI/Addiction Tx/PIRPT /CRC/Lvl1  Supp Tx
                            {13, 17, 41, 44, 49, 50},
                            //Mentor  WRAP   Peer Supp
                            {36, 55, 56},
                            //Clnc Supv  Clnc Cnslng  Eval/Apprl
                            {43, 59, 60},
                        };
                break;
            case NORVU:
            case CDCV1:
                //                                    TDT
                //        Ind    Int   Grp    A/D    P/S   P/S
                //        Day    Day   Day   Skill   R-G   R-I
                services = new int[][]{
                            {37, 2, 3, 4, 20, 21, 22, 30, 62},
                            {5, 6, 7, 23, 24, 25, 38, 61},
                            {8, 26, 39, 40},
                            {9, 27, 32},
                            {10, 11, 46,18, 47},
                            {12, 19, 48},
                              //Fam Counseling
                            {15, 45, 51, 52},
                            //O/P Class
                            {14, 28},
                            //psy testing  med ts  BHI/Addiction Tx/PIRPT /CRC/Lvl1  Supp Tx
                            {13, 17, 41, 44, 49, 50},
                            //Mentor  WRAP   Peer Supp
                            {36, 55, 56},
                            //Clnc Supv  Clnc Cnslng  Eval/Apprl
                            {43, 59, 60},
                        };
                break;
        }
        // Prints at most two decimals and drops trailing zeros; for example, 12 sessions over 5
        // months prints 2.4.
        DecimalFormat sDF = new DecimalFormat("0.##");

        float y = 422;
        // Number of months the authorization covers; the rates below divide the row totals by it.
        float duration = _pa.getDuration().getMonths();

        List<Authorization> auths = _pa.getAuths();
        if (auths == null) auths = Collections.emptyList();

        // The main payor comes first, followed by each other payor found on an authorization, with
        // no duplicates.
        List<Payor> payors = new ArrayList<Payor>();
        payors.add(_pa.getMainPayor());
        for(Authorization a : auths)
            if (!payors.contains(a.getPayor())) payors.add(a.getPayor());

        // r = row, p = payor, b = boolean
        boolean b;
        // Reset for each row: the sums, the single therapist seen so far, and whether the row's
        // therapists differ.
        float sessions;
        float units;
        Therapist t;
        boolean mixed;
        for (int r = 0; r < services.length; r++) {
            // sum sessions and find the current therapist
            sessions = 0;
            units = 0;
            t = null;
            mixed = false;
            for (Authorization a : auths) {
                final LocalDate start = a.getEffective(_pa);
                // Looked up by the authorization's payor, code and effective date; a null result
                // means the authorization adds to no row.
                TxService txService = _session.getTxService(a.getPayor(), a.getCode(), start);
                // b records that this authorization already matched under a payor, so later payors
                // skip it and it is counted once per row.
                b = false;
                inputloop:
                for (Payor p : payors) {
                    if (!b) {
                        for (int i = 0; i < services[r].length; i++) {
                            // Needs a known service, an id that belongs to this row, and the
                            // authorization's payor being the same object as p.
                            if(txService != null && txService.getId() == services[r][i] && a.getPayor() == p) {
                                b = true;
                                units += a.getProposed();
                                sessions += txService.getSessions(a.getProposed());
                                // If a second matching authorization has a different original
                                // therapist, t is cleared and mixed is set, so the row prints its
                                // totals without a therapist. Later matches still add to the sums.
                                if(mixed || (t != null && t != a.getOrigTherapist())) {
                                    t = null;
                                    mixed = true;
                                    break inputloop;
                                }
                                t = a.getOrigTherapist();
                            }
                        }
                    }
                }
            }

            // Before NORVU, rows show sessions: rows 0 and 1 per month, row 6 as a plain total of
            // hours, and the other rows as hours per month. From NORVU on, rows show units per
            // month; for example, 10 units over 3 months prints 3.33 Units/Month.
            if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
                if (sessions > 0) {
                    if (r < 2) drawString(sDF.format(sessions / duration) + " Sessions per month", 104, y);
                    else if (r == 6) drawString(sessions + " Hour(s)", 104, y);
                    else drawString(sDF.format(sessions / duration) + " Hour(s) per month", 104, y);
                    String s = "";
                    // The therapist's signature text is taken as of the authorization's effective
                    // date.
                    if (t != null) s = t.getSignature(_session, _pa.getEffective().toLocalDate());
                    drawString(s, 220, y);
                }
            } else {
                if (units > 0) {
                    String s = "";
                    drawString(sDF.format(units / duration)+ " Units/Month", 130, y);
                    if (t != null) s = t.getSignature(_session, _pa.getEffective().toLocalDate());
                    drawString(s, 220, y);
                }
            }
            // Moves to the next row, 22 points on, to match the background rules.
            y -= 22;
        }

        StringBuilder therapists = new StringBuilder();
        therapists.append("SERVICE-RENDERING THERAPISTS: ");
        List<Therapist> patientTherapists = _session.getPatientTherapists(_pa.getPatient().getId(), _pa.getEffective().toLocalDate());
        // i counts the names still left, so a separator follows every name except the last.
        int i = patientTherapists.size();
        for (Iterator iter = patientTherapists.iterator(); iter.hasNext();) {
            therapists.append(((Therapist) iter.next()).getSignature(_session, _pa.getEffective().toLocalDate()));
            if (i > 1) therapists.append("; ");
            i--;
        }
        wrapText(therapists.toString(), 113, 91, 36, 574, 36);
    }
}
