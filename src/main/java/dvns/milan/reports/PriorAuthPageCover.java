/*
 * Draws the first page of a prior-authorization form: a fax cover sheet for Oklahoma Medicaid
 * before the NORVU revision, and a service-plan cover for other payors and for NORVU onward.
 * printBackground draws the fixed form: header, request-type boxes, labelled fill-in lines and a
 * confidentiality notice, with the layout chosen by payor bill type and by how the revision's id
 * compares with APS, FAMSPLIT and NORVU. printForeground writes the values onto that form with
 * hard-coded coordinates: the check mark, facility and contact details, payor account numbers,
 * patient, previous PA number, page count and comments. Both methods and the constructor shift
 * rows by 23 points when the revision is not INITIAL, so any position change must be made in all
 * three.
 */
package dvns.milan.reports;

import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.PriorAuth.PAType;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.awt.Color;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class PriorAuthPageCover extends PriorAuthPage {

    /**
     * Comment box built once in the constructor and drawn at the end of printForeground.
     */
    private FixedTextArea _comments;
    /**
     * Request type used to place the check mark; it can differ from the PA's own type when the
     * six-argument constructor is used.
     */
    private PAType _type;
    private Chart _chart;
    private Session _session;

    /**
     * Uses the PA's own type and comments.
     */
    public PriorAuthPageCover(Session session, Chart chart, PriorAuth pa, List<String> overflow) {
        this(session, chart, pa, pa.getPAType(), pa.getComments(), overflow);
    }

    public PriorAuthPageCover(Session session, Chart chart, PriorAuth pa, PAType paType, String comments, List<String> overflow) {
        super(pa, overflow);
        _type = paType;
        _chart = chart;
        _session = session;

        // The first number is 232 for INITIAL and 209 otherwise, the same 23-point shift that the
        // optional Check One row causes, so the box stays two points under the COMMENTS label
        // drawn at 234 or 211.
        _comments = buildTextArea(comments,
                _pa.getPARevision() != PriorAuth.PARevision.INITIAL ? 209 : 232,
                135,
                220,
                574,
                36,
                "COMMENTS");
    }

    @Override
    protected int getPageNumber() {
        // The cover is always page one of the set.
        return 1;
    }

    @Override
    public void printBackground() {

        // Revisions are ordered by id. An Oklahoma Medicaid PA before NORVU gets an agency fax
        // header, and every other PA gets a plan title built from its program type and the client
        // title.
        if (_pa.getMainPayor().getBillType() == Payor.BillType.OKMEDICAID && _pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
            if (_pa.getPARevision().getId() >= PriorAuth.PARevision.APS.getId()) {
                String areaCode = "405";
                // From FAMSPLIT onward the same APS numbers use the 800 area code instead of 405.
                if (_pa.getPARevision().getId() >= PriorAuth.PARevision.FAMSPLIT.getId()) {
                    areaCode = "800";
                }
                setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
                centerString("APS Healthcare, Inc.", 722);
                centerString("4545 Lincoln Boulevard, Suite 103", 710);
                centerString(areaCode + "-762-1560 (Main)/" + areaCode + "-762-1639 (FAX)", 698);
            } else {
                setFont(HEADER1);
                float wd = centerString("Oklahoma Foundation for Medical Quality, Inc", 722);
                // Underlines the centered heading: on a 612-point-wide page, a string of width wd
                // centered there starts at (612 - wd) / 2.
                fillRect((612 - wd) / 2, 720, wd, 1);

                setFont(HEADER2);
                centerString("14000 Quail Springs Parkway  Suite 400  Oklahoma City, OK 73134-2600", 712);
                centerString("Phone (405) 858-9090  Fax (405) 858-9098", 702);
            }
            setFont(UCASE);
            drawString("FAX DATE:", 102, 670);
            fillRect(175, 668, 125, .5f);

            drawString("TIME:", 341, 670);
            fillRect(375, 668, 125, .5f);
        } else {
            setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 18));
            centerString("Individual " + _pa.getProgramType() + " Service Plan", 722);

            centerString(_session.getUser().getClient().getTitle(), 700);
        }

        // From NORVU onward an Initial/From/Through date line is drawn, and any date that cannot
        // be computed is left blank on its line.
        if (_pa.getPARevision().getId() >= PriorAuth.PARevision.NORVU.getId()) {
            String desc = "";
            String fromDt = "";
            String thruDt = "";
            DateTime initPADt = _chart.getInitialPADate();
            LocalDate expires = _pa.computeExpires();
            DateTime effective = _pa.computeEffective();

            if (initPADt != null) {
                desc = DateUtils.formatJodaDateTimeNoTime(initPADt);
            }
            if (effective != null) {
                fromDt = DateUtils.formatJodaDateTimeNoTime(effective);
            }
            if (expires != null) {
                thruDt = DateUtils.formatJodaLocalDate(expires);
            }
            setFont(UCASE);
            // drawStringX returns the x just past the label, so each underline starts there and
            // the date sits 5 points right of it and 2 points above it.
            float st = drawStringX("Initial:", 62, 655);
            fillRect(st, 655, 100, .5f);
            drawString(desc, st + 5, 657);

            st = drawStringX("From:", 238, 655);
            fillRect(st, 655, 100, .5f);
            drawString(fromDt, st + 5, 657);

            st = drawStringX("Through:", 411, 655);
            fillRect(st, 655, 100, .5f);
            drawString(thruDt, st + 5, 657);
        }
        // Left column of fax-type rows: labels at x 55, 19-point box lines at x 35, each row 34 or
        // 35 points below the one above. printForeground's check-mark y values, such as 609, 574,
        // 540 and 506, are one point above these label baselines.
        float y = 607;
        float x = 55;
        setFont(COMMON);
        if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {

            drawString("TYPE OF FAX: (Mark only ONE of the following)", 35, 632);
            setFont(UCASE);

            fillRect(35, y - 1, 19, .5f);
            drawString("INITIAL REQUEST", x, y + 1);

            y -= 34;
            fillRect(35, y - 1, 19, .5f);
            drawString("EXTENSION REQUEST", x, y + 1);

            y -= 34;
            fillRect(35, y - 1, 19, .5f);
            drawString("MODIFICATION REQUEST", x, y + 1);

            y -= 35;
            fillRect(35, y - 1, 19, .5f);
            drawString("CORRECTION REQUEST", x, y + 1);

            y -= 35;
            fillRect(35, y - 1, 19, .5f);
            float ct = drawStringX("OTHER", x, y + 1);
            fillRect(ct, y - 1, 500 - ct, 1);

            // Right column restarts at the top row, with boxes at x 215 and labels at x 235.
            y = 607;
            x = 235;
            fillRect(215, y - 1, 19, .5f);
            drawString("IMPORTANT NOTICE RESPONSE", x, y + 1);

            y -= 34;
            fillRect(215, y - 1, 19, .5f);
            drawString("PENDING ELIGIBILITY RESPONSE", x, y + 1);

            y -= 34;
            fillRect(215, y - 1, 19, .5f);
            drawString("PROVIDER CHANGE OF DEMOGRAPHIC", x, y + 1);

            // The Reconsideration option exists only before FAMSPLIT.
            if (_pa.getPARevision().getId() < PriorAuth.PARevision.FAMSPLIT.getId()) {
                y -= 35;
                fillRect(215, y - 1, 19, .5f);
                drawString("RECONSIDERATION REQUEST", x, y + 1);
            }
        } else {
            // From NORVU onward the plan types sit on one line, each box 10 points after the
            // previous label and each label 30 points after its box. printForeground's x values
            // from 118 to 467 assume these widths, so changing a label or font here moves the
            // boxes away from the marks.
            float st = drawStringX("TYPE OF PLAN:", 35, 637);
            setFont(UCASE);
            fillRect(st + 10, 635, 19, .5f);
            st = drawStringX("INITIAL", st + 30, 637);
            fillRect(st + 10, 635, 19, .5f);
            st = drawStringX("EXTENSION", st + 30, 637);
            fillRect(st + 10, 635, 19, .5f);
            st = drawStringX("RESPONSE", st + 30, 637);
            fillRect(st + 10, 635, 19, .5f);
            st = drawStringX("MODIFICATION", st + 30, 637);
            fillRect(st + 10, 635, 19, .5f);
            st = drawStringX("CORRECTION", st + 30, 637);

            int leftVx = 36, topHz = 630, hzDelta = 18;
            float bottomVx = 198;

            int ycurr = topHz;
            // The current color is saved so the gray ruling below does not leak into later
            // drawing.
            Color clr = _g.getColor();

            drawRect(leftVx, topHz, 538, bottomVx);

            // light gray ruled lines inside the box
            _g.setColor(Color.LIGHT_GRAY);
            // Adds ruled lines every 18 points until the next one would reach 630 - 198 = 432: ten
            // lines, from 612 down to 450.
            while (ycurr - hzDelta > topHz - bottomVx) {
                ycurr = ycurr - hzDelta;
                drawRect(leftVx, ycurr, 538, .5f);
            }
            _g.setColor(clr);
        }

        // Each note lies 11 points under the option it qualifies. For example, 528 sits under
        // MODIFICATION at 539 and 596 sits under IMPORTANT NOTICE at 607.
        if (_pa.getMainPayor().getBillType() == Payor.BillType.OKMEDICAID && _pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
            setFont(COMMON);
            y = 528;
            x = 55;
            drawString("(Attention: Reviewer)", x, y + 1);

            y -= 35;
            drawString("(Attention: Reviewer)", x, y + 1);

            x = 235;
            y = 596;

            drawString("(Attention: Reviewer)", x, y + 1);
            y -= 34;
            drawString("(Attention: Reviewer)", x, y + 1);

            y -= 34;
            setFont(UCASE);
            drawString("INFORMATION", x, y + 1);
            setFont(COMMON);
            drawString("(Attention: Clerical Staff)", 318, y + 1);

            if (_pa.getPARevision().getId() < PriorAuth.PARevision.FAMSPLIT.getId()) {
                y -= 35;
                drawString("(Attention: Appeals Committee)", x, y + 1);
            }

            setFont(UCASE);
            drawString("TO:", 36, 446);
            float to = drawStringX("ATTENTION:", 254, 446);
            fillRect(to, 444, 500 - to, .5f);
            drawString("(Reviewer)", 353, 434);

            // The fax number changes at FAMSPLIT, matching the area-code switch in the header.
            String faxNumber = "(405) 858-9098";
            if (_pa.getPARevision().getId() >= PriorAuth.PARevision.FAMSPLIT.getId()) {
                faxNumber = "(800) 762-1639";
            }
            drawString("FAX NUMBER: " + faxNumber, 36, 434);
        } else {
            // Keeps the field labels below in the uppercase font on the plan layout as well.
            setFont(UCASE);
        }

        // The form below this point shares one layout. y1 steps down about 23 points per row, and
        // the "Check One" row is inserted for every revision after INITIAL, pushing every later row
        // down.
        float y1 = 411;
        // The two layouts differ only in the FROM: prefix, and the underline always ends at x 500.
        if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
            float st = drawStringX("FROM: FACILITY/AGENCY:", 36, y1);
            fillRect(st, y1 - 2, 500 - st, .5f);
        } else {
            float st = drawStringX("FACILITY/AGENCY:", 36, y1);
            fillRect(st, y1 - 2, 500 - st, .5f);
        }
        y1 = y1 - 23;

        float ct = drawStringX("CONTACT NAME:", 36, y1);
        fillRect(ct, y1 - 2, 500 - ct, .5f);
        y1 = y1 - 23;

        float x1 = drawStringX("PROVIDER ID#:", 36, y1);
        fillRect(x1, y1 - 2, 260 - x1, .5f);

        x1 = drawStringX("CASE MGMT ID#", 282, y1);
        fillRect(x1, y1 - 2, 500 - x1, .5f);
        y1 = y1 - 23;

        // This row exists only for revisions other than INITIAL. Its boxes at x 240, 470 and 535
        // are where printForeground puts the program-type check mark, at y 343, one above this
        // row's 342.
        if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) {
            drawString("Check One:", 36, y1);
            drawString("Mental Health Request", 112, y1);

            drawBox(240, y1 - 1);

            drawString("Substance Abuse/Integrated Request", 264, y1);
            drawBox(470, y1 - 1);

            drawString("TFC", 500, y1);
            drawBox(535, y1 - 1);

            y1 = y1 - 23;
        }

        x1 = drawStringX("FACILITY ADDRESS:", 36, y1);
        fillRect(x1, y1 - 2, 540 - x1, .5f);

        setFont(DETAILS);
        drawString("Street", 158, y1 - 9);
        drawString("City", 330, y1 - 9);
        drawString("State", 423, y1 - 9);
        drawString("Zip", 486, y1 - 9);
        setFont(UCASE);
        // This row and the patient-name row step 21 and 20 points instead of 23, leaving room for
        // the small captions drawn under their lines.
        y1 = y1 - 21;

        x1 = drawStringX("FAX NUMBER:", 36, y1);
        fillRect(x1, y1 - 2, 248 - x1, .5f);

        x1 = drawStringX("PHONE NUMBER:", 253, y1);
        fillRect(x1, y1 - 2, 420 - x1, .5f);
        y1 = y1 - 23;

        x1 = drawStringX("RE: CLIENT NAME:", 36, y1);
        fillRect(x1, y1 - 2, 500 - x1, .5f);

        setFont(DETAILS);
        drawString("First", 173, y1 - 10);
        drawString("MI", 256, y1 - 10);
        drawString("Last", 338, y1 - 10);
        drawString("Designation (Sr.,Jr.,III,etc.)", 422, y1 - 10);
        setFont(UCASE);
        y1 = y1 - 20;

        x1 = drawStringX("RECIPIENT ID#", 36, y1);
        fillRect(x1, y1 - 2, 250 - x1, .5f);

        x1 = drawStringX("PA#", 295, y1);
        // The PA# line has a fixed width of 144 instead of running to a right margin, and
        // printForeground writes the previous PA number on it at x 326.
        fillRect(x1, y1 - 2, 144, .5f);

        setFont(DETAILS);
        drawString("(If Applicable)", 358, y1 - 10);
        setFont(UCASE);
        y1 = y1 - 21;

        float fillTo = drawStringX("NUMBER OF PAGES INCLUDING THIS PAGE:", 36, y1);
        fillRect(fillTo, y1 - 2, 40, .5f);
        y1 = y1 - 23;

        drawString("COMMENTS:", 36, y1);
        setFont(COMMON);
        drawString("(NO clinical information)", 107, y1);

        // The confidentiality text names the agency chosen by the same payor and revision test as
        // the header.
        if (_pa.getMainPayor().getBillType() == Payor.BillType.OKMEDICAID && _pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
            String txt = "Oklahoma Foundation for Medical Quality, Inc.";

            // Before FAMSPLIT the line names OFMQ, and from FAMSPLIT onward it names APS. It is
            // drawn at y 446, the TO: row.
            if (_pa.getPARevision().getId() < PriorAuth.PARevision.FAMSPLIT.getId()) {
                setFont(DETAILS);
                drawString("OFMQ - Medicaid Outpatient Preauthorization Unit", 58, 446);
            } else {
                txt = "APS healthcare, Inc.";
                drawString("APS - Medicaid Outpatient Preauthorization Unit", 58, 446);
            }
            setFont(DETAILS);

            // A full-width rule sits above the CONFIDENTIALITY heading, and the notice is wrapped
            // below it.
            fillRect(36, 129, 538, 1);
            centerString("CONFIDENTIALITY", 117);
            wrapText("The documents included in this transaction may contain confidential information from the " + txt +
                    " The " +
                    "information is intended for the use of the person or entity " +
                    "name on this transmittal sheet. If you are not the intended " +
                    "recipient, be aware that any disclosure, copying, " +
                    "distribution or use of the contents of this transmission is " +
                    "prohibited. If you have received this transmission is error, please immediately " +
                    "telephone the " + txt + " so that we can arrange for the disposition of the "
                    +
                    "transmitted documents.", 99, 50, 36, 570, 36);
        } else {
            // The client title of the logged-in user's client is named as the only intended
            // reader.
            Client client = _session.getUser().getClient();
            fillRect(36, 129, 538, 1);
            centerString("CONFIDENTIALITY", 117);
            wrapText(
                    "This document may contain confidential information and is intended to be available to the client "
                            +
                            "listed above and " + client.getTitle() + " only. If you are not authorized to view " +
                            "this document be aware that any disclosure, copying, " +
                            "distribution or use of the contents of this transmission is " +
                            "prohibited. If you have received this document in error " +
                            "please immediately telephone " + client.getTitle() +
                            " so the disposition of this document can be arranged.", 99, 50, 36, 570, 36);
        }
    }

    @Override
    public void printForeground() {
        setFont(FILL);
        float x = 45;
        float y = 0;

        // Fax layout: marks go in the left column at x 45 or the right column at x 220, at one
        // point above the chosen row's label. A type with no branch throws RuntimeException, so a
        // new PAType must be added here. In the NORVU branch RECONSIDERATION also throws, because
        // that layout has no box for it.
        if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
            if (_type == PAType.INITIAL) {
                x = 45;
                y = 609;
            } else if (_type == PAType.CINITIAL) {
                x = 45;
                y = 609;
            } else if (_type == PAType.EXTENSION) {
                x = 45;
                y = 574;
            } else if (_type == PAType.CEXTENSION) {
                x = 45;
                y = 574;
            } else if (_type == PAType.MODIFICATION) {
                x = 45;
                y = 540;
            } else if (_type == PAType.CORRECTION) {
                x = 45;
                y = 506;
            } else if (_type == PAType.RESPONSE) {
                x = 220;
                y = 609;
            } else if (_type == PAType.RECONSIDERATION) {
                x = 220;
                y = 506;
            } else
                throw new RuntimeException("Unknown Fax Type for PriorAuth");

            checkMark(x, y);

            // Combined types tick a second box as well: the right column's second row, PENDING
            // ELIGIBILITY RESPONSE.
            if (_type == PAType.CINITIAL || _type == PAType.CEXTENSION) {
                x = 220;
                y = 574;
                checkMark(x, y);
            }
            // The reviewer name goes on the ATTENTION line drawn at y 446, or nothing when none is
            // set.
            drawString(_pa.getReviewer() != null ? _pa.getReviewer() : "", 325, 446);
        } else {
            if (_type == PAType.INITIAL) {
                x = 118;
                y = 637;
            } else if (_type == PAType.CINITIAL) {
                x = 118;
                y = 637;
            } else if (_type == PAType.EXTENSION) {
                x = 184;
                y = 637;
            } else if (_type == PAType.CEXTENSION) {
                x = 184;
                y = 637;
            } else if (_type == PAType.RESPONSE) {
                x = 274;
                y = 637;
            } else if (_type == PAType.MODIFICATION) {
                x = 357;
                y = 637;
            } else if (_type == PAType.CORRECTION) {
                x = 467;
                y = 637;
            } else
                throw new RuntimeException("Unknown Fax Type for PriorAuth");

            checkMark(x, y);
        }
        // The facility name is written one point above the FACILITY/AGENCY label at 411.
        Facility fc = _pa.getFacility();
        drawString(fc.getLabel(), 181, 412);

        User usr = _pa.getWriter();
        User info = _pa.getContact();

        String wri = "";
        String inf = "";
        if (usr != null)
            wri = usr.toString();

        if (info != null)
            inf = info.toString();

        // Compares references, not contents. Distinct writer and contact print as contact/writer,
        // and when exactly one is null the missing side is empty, for example a null contact and
        // writer X give /X.
        if (usr != info)
            drawString(inf + "/" + wri, 131, 388);
        else
            drawString(inf, 131, 388);

        // The provider ID is account4 of the facility's payor set for the main payor. The
        // case-management ID is printed only when its account4 differs, so equal values leave that
        // field blank.
        String payor4 = _pa.getFacilityPayorSet(_session, _pa.getMainPayor()).getAccount4();
        drawString(payor4, 120, 365);

        String payorCM = _pa.getFacilityPayorSetCM(_session, _pa.getMainPayor()).getAccount4();
        if (!payor4.equals(payorCM))
            drawString(payorCM, 376, 365);

        float currY = 343;
        // Without the Check One row the address sits at 343. Otherwise the program type id picks
        // the box: 5 or 11 mark Substance Abuse/Integrated, 4 marks Mental Health, 3 marks TFC,
        // and any other id leaves it unmarked. The address then drops to 320.
        if (_pa.getPARevision().getId() == PriorAuth.PARevision.INITIAL.getId()) {
            currY = 343;
        } else {
            if (_pa.getProgramType().getId() == 5 || _pa.getProgramType().getId() == 11) {
                checkMark(475, 343);
            } else if (_pa.getProgramType().getId() == 4) {
                checkMark(245, 343);
            } else if (_pa.getProgramType().getId() == 3) {
                checkMark(540, 343);
            }
            currY = 320;
        }

        String address = fc.getAddr1();
        // The second address line, when not empty, is joined to the first with a semicolon.
        if (fc.getAddr2().length() > 0)
            address += "; " + fc.getAddr2();
        drawString(address, 150, currY);
        drawString(fc.getCity(), 329, currY);
        drawString(fc.getState(), 423, currY);
        drawString(fc.getZipCode(), 488, currY);

        // Each remaining row uses the same 23-point shift for revisions other than INITIAL as the
        // labels in printBackground.
        currY = _pa.getPARevision() != PriorAuth.PARevision.INITIAL ? 298 : 321;
        drawString(fc.getFax(), 118, currY);
        drawString(fc.getPhone(), 350, currY);

        currY = _pa.getPARevision() != PriorAuth.PARevision.INITIAL ? 276 : 299;
        drawString(getPatientName(), 140, currY);

        currY = _pa.getPARevision() != PriorAuth.PARevision.INITIAL ? 255 : 278;

        // The recipient ID is account1 of the patient's payor set, and is left blank when there is
        // no set.
        PatientPayorSet pps = _pa.getPatientPayorSet(_session, _pa.getMainPayor());
        if (pps != null)
            drawString(pps.getAccount1(), 123, currY);

        // Print PARef, if necessary
        if ((_type != PAType.INITIAL) && (_type != PAType.CINITIAL) &&
                (_type != PAType.EXTENSION) && (_type != PAType.CEXTENSION) &&
                (_pa.getPrevPriorAuth() != null)) {
            // The previous PA number is printed only for types other than initial or extension,
            // and only when there is a previous PA. The found flag keeps the first approved
            // authorization whose payor is the previous PA's main payor, compared by reference, so
            // later matches cannot overwrite it.
            PriorAuth pa = _pa.getPrevPriorAuth();

            if ((pa.getAuths() != null) && (pa.getAuths().size() > 0)) {
                boolean found = false;

                for (Authorization auth : pa.getAuths()) {
                    if (!found && pa.getMainPayor() == auth.getPayor() && auth.getStatus() == Authorization.AuthStatus.APPROVED) {
                        found = true;
                        drawString(auth.getPANumber(), 326, currY);
                    }
                }
            }
        }

        // The page count lands on the NUMBER OF PAGES line, at 257 for INITIAL and 234 otherwise.
        drawString("" + _numPages, 274, _pa.getPARevision() != PriorAuth.PARevision.INITIAL ? 234 : 257);

        // The comment box is drawn at the position fixed in the constructor.
        _comments.draw(_g);

    }

}
