package dvns.milan.reports;

import dvns.milan.data.PriorAuth;
import dvns.milan.data.TFC;
import dvns.util.print.FixedTextArea;

import java.util.List;

/**
 * Fourth page: substance abuse, basic living and social skills sections plus the crisis
 * intervention plan.
 */
public class PriorAuthPageTFC2 extends PriorAuthPage {

    // SubstanceAbuse
    private FixedTextArea _subsActs;
    private FixedTextArea _subsProvider;
    // Basic Living
    private FixedTextArea _basicIssues;
    private FixedTextArea _basicActs;
    private FixedTextArea _basicProvider;
    // Social Skills
    private FixedTextArea _socialIssues;
    private FixedTextArea _socialActs;
    private FixedTextArea _socialProvider;

    private FixedTextArea _crisisPlan;


    // header y positions
    private int _aay = 722;     // substance abuse activities y
    /**
     * Each section title is drawn 14 above its first row, and each text area ends 14 above the
     * next label's y, so changing one y means checking the areas beside it.
     */
    private int _apy = 658;     // substance abuse provider y
    private int _biy = 625;     // basic living issues y
    private int _bay = 571;     // basic living activities y
    private int _bpy = 507;     // basic living provider y

    private int _siy = 473;    // social skill issues y
    private int _say = 409;   // social skill activities y
    private int _spy = 343;  // social skill provider y

    /**
     * As on the other pages, a missing TFC still builds empty boxes so printForeground needs no
     * null checks.
     */
    public PriorAuthPageTFC2(PriorAuth pa, List<String> overflow) {
        super(pa, overflow);

        TFC tfc =  _pa.getTFC();

        if (tfc == null) {
            // no info; just build boxes
            // substance abuse
            _subsActs = buildTextArea("", _aay , _apy+14,80,574,36,"Substance Abuse Activities");
            _subsProvider = buildTextArea("", _apy , _apy-14,100,574,36,"Substance Abuse Provider");

            // basic living
            _basicIssues = buildTextArea("", _biy, _bay+14,150,574,36,"Basic Living Issues");
            _basicActs = buildTextArea("", _bay , _bpy+14,120,574,36,"Basic Living Activities");
            // In this empty branch the third number is 100, as in the filled branch, so an
            // empty page matches a filled one here.
            _basicProvider = buildTextArea("", _bpy , _bpy-14,100,574,36,"Basic Living Provider");

            // Social Skills
            _socialIssues = buildTextArea("", _siy, _say+14,150,574,36,"Social Skills Issues");
            _socialActs = buildTextArea("", _say , _spy+14,120,574,36,"Social Skills Activities");
            // Starts at _spy here, as in the filled branch.
            _socialProvider = buildTextArea("", _spy , _spy-14,100,574,36,"Social Skills Provider");

            // Crisis plan box runs from y 320 down to y 60, near the rule at y 64.
            _crisisPlan = buildTextArea("", 320 , 60,200,574,36,"Crisis Intervention");
        }
        else {
            // substance abuse
            _subsActs = buildTextArea(tfc.getSubsActs(), _aay , _apy+14,80,574,36,"Substance Abuse Activities");
            _subsProvider = buildTextArea(tfc.getSubsProvider(), _apy , _apy-14,100,574,36,"Substance Abuse Provider");
            // basic living
            _basicIssues = buildTextArea(tfc.getBasicIssues(), _biy, _bay+14,150,574,36,"Basic Living Issues");
            _basicActs = buildTextArea(tfc.getBasicActs(), _bay , _bpy+14,120,574,36,"Basic Living Activities");
            _basicProvider = buildTextArea(tfc.getBasicProvider(), _bpy , _bpy-14,100,574,36,"Basic Living Provider");

            // Social Skills
            _socialIssues = buildTextArea(tfc.getSocialIssues(), _siy, _say+14,150,574,36,"Social Skills Issues");
            _socialActs = buildTextArea(tfc.getSocialActs(), _say , _spy+14,120,574,36,"Social Skills Activities");
            _socialProvider = buildTextArea(tfc.getSocialProvider(), _spy , _spy-14,100,574,36,"Social Skills Provider");

            _crisisPlan = buildTextArea(tfc.getCrisisPlan(), 320 , 60,200,574,36,"Crisis Intervention");
        }
    }

    @Override
    public int getPageNumber() {
        return 4;
    }

    @Override
    public void printBackground() {
        setFont(UCASE);
        // Section headers sit 14 points above the first label of each section.
        drawString("SUBSTANCE ABUSE EDUCATION/PREVENTION/THERAPY", 36, _aay+14);

        // substance abuse
        setFont(COMMON);
        drawString("Activites:", 36,_aay);
        drawString("Provided By::", 36,_apy);

        // basic living
        setFont(UCASE);
        drawString("BASIC LIVING SKILLS REDEVELOPMENT", 36, _biy+14);

        setFont(COMMON);
        drawString("Redevelopment Issues:", 36,_biy);
        drawString("In-Home Activites:", 36,_bay);
        drawString("Provided By::", 36,_bpy);

        // social skills
        setFont(UCASE);
        drawString("SOCIAL SKILLS REDEVELOPMENT", 36, _siy+14);

        setFont(COMMON);
        drawString("Redevelopment Issues:", 36,_siy);
        drawString("In-Home Activites:", 36,_say);
        drawString("Provided By::", 36,_spy);

        setFont(UCASE);
        drawString("CRISIS INTERVENTION PLAN", 36, 320);
        // Page-wide rule at y 64, shared with the other TFC pages.
        fillRect(36, 64, 538, 1);

    }

    @Override
    public void printForeground() {
        // substance abuse
        _subsActs.draw(_g);
        _subsProvider.draw(_g);

        // basic living
        _basicIssues.draw(_g);
        _basicActs.draw(_g);
        _basicProvider.draw(_g);

        // social skills
        _socialIssues.draw(_g);
        _socialActs.draw(_g);
        _socialProvider.draw(_g);

        _crisisPlan.draw(_g);
    }
}
