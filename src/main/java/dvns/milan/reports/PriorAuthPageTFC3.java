/*
 * Lays out page 5 of the prior-authorization printout: visit and contact plans with biological
 * parents and siblings, phone and mail restrictions, and DHS worker comments. Row positions are
 * held in the y fields, which both the constructor and printBackground read, so a box and its
 * label move together when a field changes. The constructor builds one text area per row from the
 * prior auth's TFC record, or empty ones when there is no record. It also sets the two restriction
 * flags. printBackground draws headings, labels and tick blanks, and printForeground draws the
 * boxes and ticks the blanks the flags select.
 */
package dvns.milan.reports;

import dvns.milan.data.PriorAuth;
import dvns.milan.data.TFC;
import dvns.util.print.FixedTextArea;

import java.util.List;

/**
 * includes family visit and contact info
 */

public class PriorAuthPageTFC3 extends PriorAuthPage {
    // parents
   private FixedTextArea _PFrequency;
   private FixedTextArea _PLength;
   private FixedTextArea _PLocation;
   private FixedTextArea _PParticipants;
   private FixedTextArea _PResponsibilities;

    // siblings
   private FixedTextArea _SFrequency;
   private FixedTextArea _SLength;
   private FixedTextArea _SLocation;
   private FixedTextArea _SParticipants;
   private FixedTextArea _SResponsibilities;

    // phone and mail restrictions
   private FixedTextArea _explainPRes;
   private FixedTextArea _explainMRes;

    // worker comments
    private FixedTextArea _DHSComments;

    // has phone and mail restrictions
    private boolean _phoneRes;
    /**
     * Both stay false unless a TFC record exists and has non-empty restriction text; they are set
     * at the end of the constructor.
     */
    private boolean _mailRes;

    // Plan for Family Visit Contact
    // parents header
    private int _pfy = 708; // frequency y
    private int _ply = 676; // length y
    private int _plocy = 644; // location y
    private int _ppy = 612; // participants y
    private int _pry = 580; // responsibilites y
    // sibling
    private int _sfy = 502; // sibling frequencty y
    private int _sly = 470; // sibling length y
    private int _slocy = 438; // sibling location y
    private int _spy = 406; // sibling participants y
    private int _sry = 374; // sibling responsibilities y
    // Phone and Mail Restrictions
    private int _epy = 296;
    private int _emy = 264;

    // DHS Comments
    private int _DHS = 232;


    /**
     * Both branches pass identical positions and differ only in the text, so an empty page has the
     * same layout as a filled one.
     */
    public PriorAuthPageTFC3(PriorAuth pa, List<String> overflow) {
        super(pa, overflow);
        TFC tfc = _pa.getTFC();
        if (tfc == null) {
            //build boxes
            // parent Visit/Contacts
            _PFrequency = buildTextArea("", _pfy, _ply + 14, 90, 574, 36,"Parental Visit/Contact Frequency");
            _PLength = buildTextArea("", _ply, _plocy + 14, 75, 574, 36,"Parental Visit/Contact Length");
            _PLocation = buildTextArea("", _plocy, _ppy + 14, 80, 574, 36,"Parental Visit/Contact Location");
            _PParticipants = buildTextArea("", _ppy, _pry + 14, 100, 574, 36,"Parental Visit/Contact Participants");
            // Ends at _sfy + 28 (530) rather than + 14 because heading B sits at _sfy + 14; the
            // sibling responsibilities box stops at _epy + 28 for heading C in the same way.
            _PResponsibilities = buildTextArea("", _pry, _sfy + 28, 115, 574, 36,"Parental Responsibilities");

            // sibling visit/contacts
            _SFrequency = buildTextArea("", _sfy, _sly + 14, 90, 574, 36,"Sibling Visit/Contact Frequency");
            _SLength = buildTextArea("", _sly, _slocy + 14, 75, 574, 36,"Sibling Visit/Contact Length");
            _SLocation = buildTextArea("", _slocy, _spy + 14, 80, 574, 36,"Sibling Visit/Contact Location");
            _SParticipants = buildTextArea("", _spy, _sry + 14, 100, 574, 36,"Sibling Visit/Contact Participants");
            _SResponsibilities = buildTextArea("", _sry, _epy + 28, 115, 574, 36,"Sibling Responsibilities");

            // Phone and Mail Restrictions
            _explainPRes = buildTextArea("", _epy, _emy + 14, 220, 574, 36,"Explanation of Phone Restrictions");
            _explainMRes = buildTextArea("", _emy, _DHS + 14, 210, 574, 36, "Explanation of Mail Restrictions");

            // DHS comments
            _DHSComments = buildTextArea("", _DHS, 65, 190, 574, 36,"DHS Worker Comments");
        }
        else {
            // parent Visit/Contacts
            _PFrequency = buildTextArea(tfc.getPFrequency(), _pfy, _ply + 14, 90, 574, 36,"Parental Visit/Contact Frequency");
            _PLength = buildTextArea(tfc.getPLength(), _ply, _plocy + 14, 75, 574, 36,"Parental Visit/Contact Length");
            _PLocation = buildTextArea(tfc.getPLocation(), _plocy, _ppy + 14, 80, 574, 36,"Parental Visit/Contact Location");
            _PParticipants = buildTextArea(tfc.getPParts(), _ppy, _pry + 14, 100, 574, 36,"Parental Visit/Contact Participants");
            _PResponsibilities = buildTextArea(tfc.getPResps(), _pry, _sfy + 28, 115, 574, 36,"Parental Responsibilities");

            // sibling visit/contacts
            _SFrequency = buildTextArea(tfc.getSFrequency(), _sfy, _sly + 14, 90, 574, 36,"Sibling Visit/Contact Frequency");
            _SLength = buildTextArea(tfc.getSLength(), _sly, _slocy + 14, 75, 574, 36,"Sibling Visit/Contact Length");
            _SLocation = buildTextArea(tfc.getSLocation(), _slocy, _spy + 14, 80, 574, 36,"Sibling Visit/Contact Location");
            _SParticipants = buildTextArea(tfc.getSParts(), _spy, _sry + 14, 100, 574, 36,"Sibling Visit/Contact Participants");
            _SResponsibilities = buildTextArea(tfc.getSResps(), _sry, _epy + 28, 115, 574, 36,"Sibling Responsibilities");

            // Phone and Mail Restrictions
            _explainPRes = buildTextArea(tfc.getPRes(), _epy, _emy + 14, 220, 574, 36,"Explanation of Phone Restrictions");
            _explainMRes = buildTextArea(tfc.getMRes(), _emy, _DHS + 14, 210, 574, 36, "Explanation of Mail Restrictions");

            // DHS comments
            _DHSComments = buildTextArea(tfc.getDHSComments(), _DHS, 65, 190, 574, 36,"DHS Worker Comments");
        }
        // The flags follow only from whether the restriction text is non-empty, so any explanation
        // text ticks the blank; with no TFC record, both stay false.
        if(tfc != null && !tfc.getPRes().isEmpty()){
            _phoneRes = true;
        }
        if(tfc != null && !tfc.getMRes().isEmpty()){
            _mailRes = true;
        }
    }

    @Override
    public int getPageNumber() {
        return 5;
    }

    @Override
    public void printBackground() {
        setFont(UCASE);
        // The page title sits 30 above the first row, at 738, over heading A at 722.
        drawString("PLAN FOR FAMILY VISIT OR CONTACTS", 36, _pfy+30);

        drawString("A. WITH BIOLOGICAL PARENTS:", 36, _pfy+14);
        setFont(COMMON);
        drawString("Frequency:", 36, _pfy);
        drawString("Length:", 36, _ply);
        drawString("Location:", 36, _plocy);
        drawString("Participants:", 36, _ppy);
        drawString("Responsibilities:",36,_pry);

        setFont(UCASE);
        drawString("B. WITH BIOLOGICAL SIBLINGS:", 36, _sfy+14);
        setFont(COMMON);
        drawString("Frequency:", 36, _sfy);
        drawString("Length:", 36, _sly);
        drawString("Location:", 36, _slocy);
        drawString("Participants:", 36, _spy);
        drawString("Responsibilities:",36,_sry);

        setFont(UCASE);
        drawString("C. PHONE OR MAIL RESTRICTIONS", 36,_epy+14);
        setFont(COMMON);
        drawString("Phone Restrictions?", 36,_epy);
        // A 15-point blank from x 130 to 145 takes the phone tick, and the Explanation label
        // follows at 155.
        fillRect(130,_epy,15,0.5f);
        drawString("Explanation:",155,_epy);

        drawString("Mail Restrictions?", 36,_emy);
        // The mail blank runs from x 120 to 135, so its Explanation label starts at 145, 10 points
        // left of the phone row's.
        fillRect(120,_emy,15,0.5f);
        drawString("Explanation:",145,_emy);

        setFont(UCASE);
        drawString("DHS WORKER COMMENTS:", 36,_DHS);

        fillRect(36, 64, 538, 1);
    }

    @Override
    public void printForeground() {
        // parent visit/contacts
        _PFrequency.draw(_g);
        _PLength.draw(_g);
        _PLocation.draw(_g);
        _PParticipants.draw(_g);
        _PResponsibilities.draw(_g);

        // siblings
        _SFrequency.draw(_g);
        _SLength.draw(_g);
        _SLocation.draw(_g);
        _SParticipants.draw(_g);
        _SResponsibilities.draw(_g);

        // explain restrictions
        _explainPRes.draw(_g);
        // The mark at x 135 falls inside the phone blank (130 to 145); the mail mark at 125 falls
        // inside 120 to 135.
        if(_phoneRes){
            checkMark(135,_epy);
        }
        _explainMRes.draw(_g);
        if(_mailRes){
            checkMark(125,_emy);
        }

        // DHS worker comments
        _DHSComments.draw(_g);
    }
}
