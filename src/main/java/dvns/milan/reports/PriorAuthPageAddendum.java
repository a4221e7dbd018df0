/*
 * Draws the addendum page of a prior-authorization request, choosing between two layouts by
 * whether the form revision comes before CDCV1. The constructor lays out every free-text section
 * as a FixedTextArea up front, which records overflow into the shared list before anything is
 * printed. printBackground then draws the title, disclaimer and section labels, and
 * printForeground draws the prepared areas plus the discharge and rights dates. Area positions in
 * the constructor must stay in step with the label positions in printBackground, and the date
 * positions in printForeground must stay in step with their labels.
 */
package dvns.milan.reports;

import dvns.milan.data.Addendum;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.TxPlan;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.util.List;

import org.joda.time.LocalDate;

public class PriorAuthPageAddendum extends PriorAuthPage
{
    /**
     * Returned by getPageNumber; the base class uses it for the page count text and to add
     * CONFIDENTIAL after page 1.
     */
    private int _pagenumber;
    /**
     * Built in the constructor; _abilities and _needs are built only for CDCV1 and later and stay
     * null otherwise.
     */
    private FixedTextArea _community, _caregiver, _strengths, _liabilities, _approach, _school, _referrals, _discharge,
        _aftercare, _prefs, _gains, _abilities, _needs;
    private TxPlan _txPlan;

    public PriorAuthPageAddendum(PriorAuth pa, TxPlan txPlan, int pagenumber, List<String> overflow)
    {
        super(pa, overflow);

        _pagenumber = pagenumber;
        _txPlan = txPlan;

        // A missing addendum is replaced by Addendum.getBogus() only inside this constructor, so
        // every area is still built; _pa is unchanged, which is why printForeground checks
        // getAddendum again.
        Addendum addendum = pa.getAddendum();
        // The approach section text comes from the treatment plan, not from the addendum.
        String approaches = txPlan.getApproaches(".*");
        if (addendum == null)
            addendum = Addendum.getBogus();

        // set up text areas for drawing later
        if (_pa.getPARevision().getId() < PriorAuth.PARevision.CDCV1.getId()) {
            _community = buildTextArea(addendum.getIntegration(),660, 610, 190, 575, 35, "Community Integration");
            _caregiver = buildTextArea(addendum.getResources(), 600, 565, 295, 575, 35, "Caregiver Resources");
            _strengths = buildTextArea(addendum.getStrengths(), 555, 520, 314, 575, 35, "Strengths");
            _liabilities = buildTextArea(addendum.getLiabilities(), 510, 475, 296, 575, 35, "Liabilities");
            _approach = buildTextArea(approaches, 465,
                                      445, 474, 575, 35, "Approach");
            _school = buildTextArea(addendum.getSchoolCollab(), 435, 400, 374, 575, 35, "SchoolCollab");
            _referrals = buildTextArea(addendum.getCommRefs(), 390, 355, 298, 575, 35, "CommRefs");
            _discharge = buildTextArea(addendum.getDischarge(), 330, 295, 210, 575, 35, "Discharge Criteria");
            _aftercare = buildTextArea(addendum.getAftercare(), 270, 235, 155, 575, 35, "Aftercare Plan");
            _prefs = buildTextArea(addendum.getClientPrefs(), 225, 175, 257, 575, 35, "Client Preferences");
            _gains = buildTextArea(addendum.getGains(), 165, 115, 434, 575, 35, "Gains Achieved");
        }
        else {
            _community = buildTextArea(addendum.getIntegration(),680, 650, 190, 575, 35, "Community Integration");
            _caregiver = buildTextArea(addendum.getResources(), 640, 610, 175, 575, 35, "Caregiver Resources");
            _strengths = buildTextArea(addendum.getStrengths(), 600, 570, 150, 575, 35, "Strengths");
            _abilities = buildTextArea(addendum.getAbilities(), 560, 530, 135, 575, 35, "Abilities");
            _liabilities = buildTextArea(addendum.getLiabilities(), 520, 490, 145, 575, 35, "Liabilities");
            _needs = buildTextArea(addendum.getNeeds(), 480, 450, 120, 575, 35, "Needs");
            _approach = buildTextArea(approaches, 440, 410, 235, 575, 35, "Approach");
            _school = buildTextArea(addendum.getSchoolCollab(), 400, 370, 265, 575, 35, "SchoolCollab");
            _referrals = buildTextArea(addendum.getCommRefs(), 360, 330, 293, 575, 35, "CommRefs");
            _prefs = buildTextArea(addendum.getClientPrefs(), 320, 290, 260, 575, 35, "Client Prefs");
            _gains = buildTextArea(addendum.getGains(), 280, 250, 225, 575, 35, "Gains Achieved");
            _discharge = buildTextArea(addendum.getDischarge(), 200, 170, 110, 575, 35, "Discharge Criteria");
            _aftercare = buildTextArea(addendum.getAftercare(), 140, 100, 150, 575, 35, "Aftercare Plan");
        }
    }

    @Override
    public int getPageNumber()
    {
        return _pagenumber;
    }

    /**
     * Labels are drawn in UCASE and sub-labels in COMMON; every x and y here pairs with an area
     * position set in the constructor.
     */
    @Override
    public void printBackground()
    {
        setFont(UCASE);
        // Revision APS and later name one reviewer in the disclaimer, and older revisions name
        // another.
        String reviewer = (_pa.getPARevision().getId() >= PriorAuth.PARevision.APS.getId()) ? "APS" : "OFMQ";

        if (_pa.getPARevision().getId() < PriorAuth.PARevision.CDCV1.getId()) {

            centerString("ADDENDUM", 712);
            setFont(COMMON);

            String str = "Completion of this page of the request packet is optional for the provider and is not " +
                "required for the preauthorization process at " + reviewer + ". The items listed on this page, however, may be" +
                " required documentation for SURS reviews, CARF" +
                " certification and/or JCAHO certification.";
            // Wrapped in COMMON at x 36 just under the ADDENDUM title; this text keeps no
            // overflow.
            wrapText(str, 701, 658, 36, 574, 36);

            setFont(UCASE);
            drawString("COMMUNITY INTEGRATION:",35, 658);
            drawString("CAREGIVER RESOURCES: ",35, 598);
            drawString("CLIENT'S STRENGTHS/ABILITIES: ",35, 553);
            drawString("CLIENT'S LIABILITIES/NEEDS: ",35, 508);
            drawString("THEORETICAL APPROACH BEING UTILIZED WITH INDIVIDUAL PSYCHOTHERAPY:",
                       35, 463);
            drawString("COLLABORATION WITH SCHOOL SYSTEM: ",35, 433);
            drawString("REFERRALS TO OTHER COMMUNITY SERVICES: ",35, 388);
            drawString("DISCHARGE PLAN", 35, 343);
            drawString("CRITERIA: ", 48, 328);
            drawString("ESTIMATED DATE OF DISCHARGE (M/Y): ", 48, 283);
            drawString("AFTERCARE PLAN: ", 48, 268);
            drawString("CLIENT PREFERENCES FOR TREATMENT: ", 35, 223);
            drawString("GAINS ACHIEVED AND PROGRESS TOWARDS RECOVERY OR WELL BEING: ", 35,
                       163);

            setFont(COMMON);
            // Sub-label x values are set by hand to follow the end of each UCASE label, e.g. 168
            // after CAREGIVER RESOURCES at 35, so changing a label's wording or font means moving
            // its sub-label.
            drawString("(for clients under the age of 21):",168, 598);
            drawString("(in client's own words):",213, 553);
            drawString("(in client's own words):",193, 508);
            drawString("(school age children only):",262, 433);
            drawString("(client-specific behaviors):",106, 328);
            // The letters a to c share the y of the three discharge-plan rows.
            drawString("a.",35, 328);
            drawString("b.",35, 283);
            drawString("c.",35, 268);

        }
        else {

            // same thing, different numbers
            centerString("ADDENDUM", 735);
            setFont(COMMON);

            String str = "Completion of this page of the request packet is optional for the provider and is not " +
                "required for the preauthorization process at " + reviewer + ". The items listed on this page, however, may be" +
                " required documentation for SURS reviews, CARF" +
                " certification and/or JCAHO certification.";
            // The same disclaimer, wrapped higher to sit under the title at 735.
            wrapText(str, 725, 670, 36, 574, 36);

            setFont(UCASE);
            drawString("COMMUNITY INTEGRATION:",35, 680);
            drawString("CAREGIVER RESOURCES: ",35, 640);
            drawString("CLIENT STRENGTHS: ",35, 600);
            drawString("CLIENT ABILITIES: ",35, 560);
            drawString("CLIENT LIABILITIES: ",35, 520);
            drawString("CLIENT NEEDS: ",35, 480);
            drawString("THEORETICAL APPROACH UTILIZED: ",35, 440);
            drawString("COLLABORATION WITH SCHOOL SYSTEM: ",35, 400);
            drawString("REFERRALS TO OTHER COMMUNITY SERVICES: ",35, 360);
            drawString("CLIENT PREFERENCES FOR TREATMENT: ",35, 320);
            drawString("GAINS ACHIEVED AND PROGRESS: ",35, 280);
            // The value for this row is drawn by printForeground at TOP - 552, which flips to y
            // 240.
            drawString("CLIENT RIGHTS UPDATED: ",35, 240);
            drawString("DISCHARGE PLAN", 35, 215);
            drawString("CRITERIA: ", 48, 200);
            drawString("ESTIMATED DISCHARGE DATE: ", 48, 160);
            drawString("AFTERCARE PLAN: ", 48, 140);

            setFont(COMMON);
            drawString("a.",35, 200);
            drawString("b.",35, 160);
            drawString("c.",35, 140);
        }

        // A 1-unit-high rule from x 36 to 574, 64 up from the bottom, drawn in both layouts.
        fillRect(36, 64, 538, 1);
    }

    @Override
    public void printForeground()
    {
        // just draw these, they must have already been set up
        _community.draw(_g);
        _caregiver.draw(_g);
        _strengths.draw(_g);
        _liabilities.draw(_g);
        _approach.draw(_g);
        _school.draw(_g);
        _referrals.draw(_g);
        _discharge.draw(_g);
        _aftercare.draw(_g);
        _prefs.draw(_g);
        _gains.draw(_g);

        // The older layout has no abilities, needs or rights date; the discharge date goes at
        // (269, 283), on the ESTIMATED DATE OF DISCHARGE row.
        if (_pa.getPARevision().getId() < PriorAuth.PARevision.CDCV1.getId()) {
            // Checks the real addendum, so dates are drawn only when one exists.
            if (_pa.getAddendum() != null) {
                LocalDate dischargeDate = _pa.getAddendum().getDischargeDate();
                if (dischargeDate != null)
                    drawString(DateUtils.formatJodaLocalDate(dischargeDate), 269, 283);
            }
        }
        else {
            // These areas are built only in the newer layout, so they are drawn only here.
            _abilities.draw(_g);
            _needs.draw(_g);

            if (_pa.getAddendum() != null) {
                LocalDate dcDate = _pa.getAddendum().getDischargeDate();
                // TOP - 632 flips to y 160, the ESTIMATED DISCHARGE DATE row, and x 220 sits after
                // that label.
                if (dcDate != null)
                    drawString(DateUtils.formatJodaLocalDate(dcDate), 220, TOP - 632);

                LocalDate rightsUpdated = _pa.getAddendum().getRightsUpdated();
                // TOP - 552 likewise lands on the CLIENT RIGHTS UPDATED row at 240.
                if (rightsUpdated != null)
                    drawString(DateUtils.formatJodaLocalDate(rightsUpdated), 180, TOP - 552);
            }
        }
    }
}
