/*
 * Lays out and fills one prior-authorization form page that turns the main payor's monthly service
 * requests into RVU figures: per-row session counts and RVUs, a psychotherapy total, a
 * rehabilitation/case management total and their sum. The constructor fixes the patient's adult
 * status and picks one rate table through getRVUTable, and each table maps a treatment service id
 * to RVUs per session. printBackground draws the fixed labels, blanks and per-session rates, and
 * records the x just past each total's " = ". printForeground then draws the figures and writes
 * the totals at those recorded positions, so printBackground must run first or the totals land at
 * x 0. Rows, captions and rates vary with the PARevision.
 */
package dvns.milan.reports;

import dvns.milan.data.AuthBundle;
import dvns.milan.data.Authorization;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.TxService;
import dvns.util.DateUtils;

import java.awt.Font;
import java.text.DecimalFormat;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Uses _pa and the drawing helpers inherited from PriorAuthPage; drawStringX is used throughout as
 * returning the x just past the drawn text, which anchors the underline or blank drawn after each
 * label.
 */
public class PriorAuthPageRVUs extends PriorAuthPage
{
   /**
    * Returned unchanged by getPageNumber and not used in the layout.
    */
   private int _pagenumber;
   /**
    * Resolves an authorization's payor, code and effective date to a TxService, whose id both
    * selects the form row and indexes _rvuTable.
    */
   private Session _session;
   /**
    * Prints at most two decimals with no trailing zeros: 9.0f prints as "9" and 1.556f as "1.56".
    */
   private DecimalFormat _df = new DecimalFormat ("0.##");
   /**
    * Set by printBackground and read by printForeground; stays 0 until printBackground runs.
    */
   private float _psyRVUsX;
   /**
    * Same hand-off as _psyRVUsX, for the rehabilitation total line.
    */
   private float _rehabRVUsX;
   /**
    * Same hand-off, for the bold combined total line.
    */
   private float _totalRVUsX;
   /**
    * Drives the choice of rate table, the page title and which table entry prices group rehab.
    */
   private boolean  _adult;
   /**
    * Chosen once in the constructor and indexed by TxService id; the older tables hold 45 entries
    * and the 2008 ones 46, so a larger id would throw ArrayIndexOutOfBoundsException.
    */
   private float [] _rvuTable;

   /**
    * Adult status comes from the authorization's effective date and date of birth, and the table
    * is resolved here once so both print passes use the same rates.
    */
   public PriorAuthPageRVUs (Session session, PriorAuth pa, int pageNumber,
      List<String> overflow)
   {
      super (pa, overflow);
      _session = session;
      _pagenumber = pageNumber;
      _adult = Patient.isAdult (pa.getEffective().toLocalDate(), pa.getDoB());

      _rvuTable = getRVUTable (pa, _adult);
   }

   /**
    * Tests run in a fixed order: INITIAL by exact id, then ids at or above RVU2, then ids at or
    * above RVU, then FAMSPLIT for children only. Any other revision, adult or child, keeps the
    * default _adult19000101.
    */
   public static float [] getRVUTable (PriorAuth pa, boolean adult)
   {
      // Default kept when no branch below matches.
      float [] ret = _adult19000101;

      // Exact id match, tested before the >= comparisons.
      if (pa.getPARevision().getId() == PriorAuth.PARevision.INITIAL.getId())
         ret = _initial;
      else if (pa.getPARevision().getId() >= PriorAuth.PARevision.RVU2.getId())
      {
         // The 20081001 tables, split only by age.
         if (adult)
            ret = _adult20081001;
         else
            ret = _child20081001;
      }
      else if (pa.getPARevision().getId() >= PriorAuth.PARevision.RVU.getId())
      {
         // Reached for ids at or above RVU that failed the RVU2 test.
         if (adult)
         {
            // A rate set id of 2 on the main payor's facility set selects the public adult table;
            // any other id selects the private one.
            if (pa.getFacilityPayorSet (null, pa.getMainPayor()).getRateSet()
               .getId() == 2)
               ret = _adult20080101pub;
            else
               ret = _adult20080101priv;
         }
         else
            ret = _child20080101;
      }
      else if (pa.getPARevision() == PriorAuth.PARevision.FAMSPLIT &&
         !adult)
      {
         // Only FAMSPLIT itself gets this older child table; other revisions in this range fall
         // back to the adult default.
         ret = _child19000101;
      }

      return ret;
   }

   public int getPageNumber()
   {
      return _pagenumber;
   }

   /**
    * Draws everything except the authorization's own figures, including each row's per-session
    * rate read from _rvuTable. The y positions used here must stay in step with printForeground.
    */
   public void printBackground()
   {
      setFont (COMMON);

      // Row labels get an "Adult " or "Child " prefix only from FAMSPLIT on; earlier revisions
      // leave it empty.
      String str = "";

      if (_pa.getPARevision().getId() >= PriorAuth.PARevision.FAMSPLIT.getId())
      {
         centerString (_adult ? "ADULT RVU PAGE (21 years and older)" :
            "CHILD RVU PAGE (under 21 years old)", 735);
         str = _adult ? "Adult " : "Child ";
      }

      // Header row at y 705: each blank's underline starts where its label ended, 2 points below
      // the baseline.
      float y = 705;
      float x;

      x = drawStringX ("Recipient ID#:", 35, y);
      fillRect (x, y - 2, 108, 0.5f);

      x = drawStringX ("Provider #:", 226, y);
      fillRect (x, y - 2, 108, 0.5f);

      x = drawStringX ("Location:", 396, y);
      fillRect (x, y - 2, 36, 0.5f);

      x = drawStringX ("Case Mgmt:", 468, y);
      fillRect (x, y - 2, 72, 0.5f);

      y -= 21;
      // Section heading rule: as wide as the heading text, with the text 2 points above it.
      fillRect (36, y, drawStringX ("Psychotherapy:", 36, y + 2) - 36, 1);

      y -= 19;
      drawString (str + "Individual Psychotherapy:", 36, y);
      y -= 75;
      drawString (str + "Interactive Psychotherapy:", 36, y);

      // From FAMSPLIT on, family psychotherapy takes three rows 25 points apart instead of one.
      if (_pa.getPARevision().getId() >= PriorAuth.PARevision.FAMSPLIT.getId())
      {
         y -= 75;
         drawString (str + "Family Psychotherapy w/ Client:", 36, y);
         y -= 25;
         drawString (str + "Family Psychotherapy w/o Client:", 36, y);
         y -= 25;
         drawString (str + "Family Psychotherapy (Combined):", 36, y);
      }
      else
      {
         y -= 75;
         drawString (str + "Family Psychotherapy:", 36, y);
      }

      // Absolute so group psychotherapy always sits at 440: 25 below the last split family row
      // (465) or 75 below the single one (515).
      y = 440;
      drawString (str + "Group Psychotherapy:", 36, y);

      y -= 44;
      fillRect (36, y, drawStringX ("Psychosocial Rehabilitation and Case Management:",
         36, y + 2) - 36, 1);

      // Rehab labels land at y 374, 333, 292 and 250, the y values printForeground writes to. A
      // revision missing from the cases draws no rehab labels.
      switch (_pa.getPARevision())
      {
         case INITIAL:
            y -= 22;
            drawString ("Children Group Rehab:", 36, y);

            y -= 41;
            drawString ("Adult Group Rehab:", 36, y);

            y -= 41;
            drawString ("Individual Rehab:", 36, y);

            y -= 42;
            drawString ("Case Management:", 36, y);
            break;
         case SA:
         case BHAID:
         case APS:
         case FAMSPLIT:
         case RVU:
         case APS2:
         case RVU2:
            y -= 22;
            drawString (str + "Group Rehab:", 36, y);
            drawString ("Or Skills Development", 57, y - 10);

            y -= 41;
            drawString (str + "Individual Rehab:", 36, y);
            drawString ("Or Skills Development", 57, y - 10);

            y -= 41;
            drawString (str + "Case Management:", 36, y);
            drawString ("Direct", 139, y);
            y -= 42;
            drawString ("(Children Only)", 73, y);
            drawString ("Indirect", 139, y);
            break;
      }

      // The start-date row at 172 matches the Start Date blank drawn further down.
      y = 172;
      drawString ("Requested Authorization Dates:", 36, y);

      y -= 22;
      fillRect (36, y, drawStringX ("Additional/Optional Services:", 36, y + 2) - 36, 1);

      y -= 18;
      drawString ("Medication Training and Support:", 36, y);

      y -= 21;
      drawString ("Psychological Testing:", 36, y);

      // BHAID and later ids add two more service rows at 89 and 68.
      if (_pa.getPARevision().getId() >= PriorAuth.PARevision.BHAID.getId())
      {
         y -= 21;
         drawString ("Behavioral Health Aid:", 36, y);

         y -= 21;
         drawString ("Family Support and Training:", 36, y);
      }

      // Offsets 0 to 225 step 25 through the psychotherapy rows (665 down to 440); 175 and 200
      // exist only from FAMSPLIT. Offsets 291, 332, 373 and 415 hit the rehab rows 374, 333, 292
      // and 250.
      float x2 = 238;
      float y2 = 665;

      preBlank ("# of 20-30 min sessions per month=", x2, y2);
      preBlank ("# of 45-50 min sessions per month=", x2, y2 - 25);
      preBlank ("# of 75-80 min sessions per month=", x2, y2 - 50);
      preBlank ("# of 20-30 min sessions per month=", x2, y2 - 75);
      preBlank ("# of 45-50 min sessions per month=", x2, y2 - 100);
      preBlank ("# of 75-80 min sessions per month=", x2, y2 - 125);
      preBlank ("# of 60 min sessions per month=", x2, y2 - 150);
      if (_pa.getPARevision().getId() >= PriorAuth.PARevision.FAMSPLIT.getId())
      {
         preBlank ("# of 60 min sessions per month=", x2, y2 - 175);
         preBlank ("# of 60 min sessions per month=", x2, y2 - 200);
      }
      preBlank ("# of 60 min sessions per month=", x2, y2 - 225);

      preBlank ("# of 60 min sessions per month=", x2, y2 - 291);
      preBlank ("# of 60 min sessions per month=", x2, y2 - 332);
      preBlank ("# of 60 min sessions per month=", x2, y2 - 373);
      preBlank ("# of 60 min sessions per month=", x2, y2 - 415);

      // Same row offsets for the RVU caption column at x 468.
      float x3 = 468;
      float y3 = 665;

      preBlank ("RVU's per month", x3, y3);
      preBlank ("RVU's per month", x3, y3 - 25);
      preBlank ("RVU's per month", x3, y3 - 50);
      preBlank ("RVU's per month", x3, y3 - 75);
      preBlank ("RVU's per month", x3, y3 - 100);
      preBlank ("RVU's per month", x3, y3 - 125);
      preBlank ("RVU's per month", x3, y3 - 150);
      if (_pa.getPARevision().getId() >= PriorAuth.PARevision.FAMSPLIT.getId())
      {
         preBlank ("RVU's per month", x3, y3 - 175);
         preBlank ("RVU's per month", x3, y3 - 200);
      }
      preBlank ("RVU's per month", x3, y3 - 225);

      preBlank ("RVU's per month", x3, y3 - 291);
      preBlank ("RVU's per month", x3, y3 - 332);
      preBlank ("RVU's per month", x3, y3 - 373);
      preBlank ("RVU's per month", x3, y3 - 415);

      // Rate notes sit 10 points below each row, starting under the session captions at x 252.
      float x4 = 252;
      float y4 = y2;
      DecimalFormat df;
      String prefix;

      switch (_pa.getPARevision())
      {
         // INITIAL rates are literal strings; they match _initial's entries 2 to 13 in row order.
         case INITIAL:
            drawString ("(1 unit=.92 RVU's)", x4, y4 - 10);
            drawString ("(1 unit=1.76 RVU's)", x4, y4 - 35);
            drawString ("(1 unit=2.86 RVU's)", x4, y4 - 60);
            drawString ("(1 unit=0.96 RVU's)", x4, y4 - 85);
            drawString ("(1 unit=1.85 RVU's)", x4, y4 - 110);
            drawString ("(1 unit=3.00 RVU's)", x4, y4 - 135);
            drawString ("(1 unit=2.30 RVU's)", x4, y4 - 160);
            drawString ("(1 unit=1.10 RVU's)", x4, y4 - 235);
            drawString ("(1 unit=0.68 RVU's)", x4, y4 - 301);
            drawString ("(1 unit=0.52 RVU's)", x4, y4 - 342);
            drawString ("(1 unit=1.80 RVU's)", x4, y4 - 383);
            drawString ("(1 unit=1.96 RVU's)", x4, y4 - 425);

            // Each total line records the x after its " = " for printForeground and underlines a
            // 72-point blank there.
            x = drawStringX ("Total Psychotherapy RVU's per month", 210, y4 - 249);
            fillRect (210, y4 - 249 - 2, x - 210, 1);
            _psyRVUsX = drawStringX (" = ", x, y4 - 249);
            fillRect (_psyRVUsX, y4 - 249 - 2, 72, 0.5f);
            x = drawStringX ("Total Psychosocial Rehabilitation/Case Management RVU's per month", 108, y4 - 444);
            fillRect (108, y4 - 444 - 2, x - 108, 1);
            _rehabRVUsX = drawStringX (" = ", x, y4 - 444);
            fillRect (_rehabRVUsX, y4 - 444 - 2, 72, 0.5f);
            break;
         case SA:
         case BHAID:
         case APS:
         case FAMSPLIT:
         case RVU:
         case APS2:
         case RVU2:
            // The pattern adds "=" before the number and " RVU's)" after it (the doubled quote is
            // a literal quote), so 1.54f becomes "=1.54 RVU's)" and the row reads "(1 unit=1.54
            // RVU's)".
            df = new DecimalFormat ("=0.#### RVU''s)");

            // From APS on the rate column moves to x 432 and rows from family onward read "(60
            // min"; the first six rows always read "(1 unit".
            if (_pa.getPARevision().getId() >= PriorAuth.PARevision.APS.getId())
            {
               x4 = 432;
               prefix = "(60 min";
            }
            else
               prefix = "(1 unit";

            // Individual and interactive rows use table entries 2 to 7 in order.
            drawString ("(1 unit" + df.format (_rvuTable [2]), x4, y4 - 10);
            drawString ("(1 unit" + df.format (_rvuTable [3]), x4, y4 - 35);
            drawString ("(1 unit" + df.format (_rvuTable [4]), x4, y4 - 60);
            drawString ("(1 unit" + df.format (_rvuTable [5]), x4, y4 - 85);
            drawString ("(1 unit" + df.format (_rvuTable [6]), x4, y4 - 110);
            drawString ("(1 unit" + df.format (_rvuTable [7]), x4, y4 - 135);
            drawString (prefix + df.format (_rvuTable [8]), x4, y4 - 160);
            // Family without client uses entry 39; the combined row reuses entry 8, the
            // with-client rate.
            if (_pa.getPARevision().getId() >= PriorAuth.PARevision.FAMSPLIT.getId())
            {
               drawString (prefix + df.format (_rvuTable [39]), x4, y4 - 185);
               drawString (prefix + df.format (_rvuTable [8]), x4, y4 - 210);
            }
            drawString (prefix + df.format (_rvuTable [9]), x4, y4 - 235);
            // Group rehab reads entry 11 for adults and entry 10 for children.
            if (_adult)
               drawString (prefix + df.format (_rvuTable [11]), x4, y4 - 301);
            else
               drawString (prefix + df.format (_rvuTable [10]), x4, y4 - 301);
            drawString (prefix + df.format (_rvuTable [12]), x4, y4 - 342);
            drawString (prefix + df.format (_rvuTable [13]), x4, y4 - 383);
            // Indirect case management is priced from entry 17.
            drawString (prefix + df.format (_rvuTable [17]), x4, y4 - 425);

            x = drawStringX ("Total Psychotherapy RVU's per month", 248, y4 - 249);
            fillRect (248, y4 - 249 - 2, x - 248, 1);
            _psyRVUsX = drawStringX (" = ", x, y4 - 249);
            fillRect (_psyRVUsX, y4 - 249 - 2, 72, 0.5f);
            x = drawStringX ("Total Rehabilitation/Skills Development/Case Management per month", 153, y4 - 444);
            fillRect (153, y4 - 444 - 2, x - 153, 1);
            _rehabRVUsX = drawStringX (" = ", x, y4 - 444);
            fillRect (_rehabRVUsX, y4 - 444 - 2, 72, 0.5f);
            break;
      }

      // Combined total in UCASE, bold italic and one point larger, at y 195.
      setFont (UCASE.deriveFont (Font.BOLD | Font.ITALIC, UCASE.getSize2D() + 1));
      x = drawStringX ("Combined Total RVU's", 332, y4-470);
      fillRect (332, y4-470 - 2, x - 332, 1);
      _totalRVUsX = drawStringX (" = ", x, y4-470);
      fillRect (_totalRVUsX, y4-470 - 2, 72, 0.5f);

      // Start-date row at y 172; its 3 month, 6 month and Extended Level of Care boxes are ticked
      // by printForeground.
      setFont (COMMON);
      x = drawStringX ("Start Date:", 182, y4 - 493);
      fillRect (x, y4 - 493 - 2, 72, 0.5f);
      drawCheckable ("3 month", 372, y4 - 493);
      drawCheckable ("6 month", 419, y4 - 493);
      drawString ("(check one)", 365, y4 - 505);
      drawCheckable ("Extended Level of Care", 434, y4 - 505);

      // Additional services: medication sessions at 132 and testing hours at 110; the BHAID rows
      // follow at 89 and 68.
      x2 = 260;
      y2 = 132;

      preBlank ("# of sessions per month", x2, y2);
      fillRect (275, y2 - 2, 45, 1);
      preBlank ("# of hours", x2, y2 - 22);
      fillRect (275, y2 - 24, 35, 1);

      x2 = 260;
      y2 = 110;

      if (_pa.getPARevision().getId() >= PriorAuth.PARevision.BHAID.getId())
      {
         preBlank ("# of hours", x2, y2 - 21);
         fillRect (275, y2 - 23, 35, 1);
         preBlank ("# of hours", x2, y2 - 42);
         fillRect (275, y2 - 45, 35, 1);
      }

      // Closing rule at y 62, below the last optional row.
      fillRect (36, y2 - 48, 538, 1);
   }


   /**
    * Returns the first authorization whose TxService id equals service, whose payor equals the
    * main payor under == and whose proposed amount is nonzero; returns null if there is none or
    * the auth list is null.
    */
   private Authorization findAuth (int service)
   {
      if (_pa.getAuths() == null)
         return null;

      for (Authorization auth : _pa.getAuths())
      {
         LocalDate ld = auth.getEffective (_pa);

         // getTxService runs for every authorization, because it is the first operand of the &&.
         // Zero proposed amounts are skipped so that row stays blank.
         if (_session.getTxService (auth.getPayor(), auth.getCode(), ld)
            .getId() == service && auth.getPayor() == _pa.getMainPayor() &&
            auth.getProposed() != 0)
               return auth;
      }

      return null;
   }


   /**
    * Sums proposed amounts over every main-payor authorization whose bundle id is below 3,
    * whatever its service, and prints one combined row. Returns its RVUs, or 0 with nothing drawn
    * before FAMSPLIT or when no sessions result.
    */
   private float handleCombined (float y)
   {
      float count = 0.0f;
      float rvus = 0.0f;
      float proposed = 0.0f;
      TxService txService = null;
      AuthBundle bundle = null;

      if (_pa.getAuths() == null)
         return 0.0f;

      if (_pa.getPARevision().getId() < PriorAuth.PARevision.FAMSPLIT.getId())
         return 0.0f;

      for (Authorization auth : _pa.getAuths())
      {
         if (auth.getPayor() == _pa.getMainPayor() &&
            auth.getAuthBundle() != null && auth.getAuthBundle().getId() < 3)
         {
            bundle = auth.getAuthBundle();
            LocalDate ld = auth.getEffective (_pa);

            txService = _session.getTxService (auth.getPayor(), auth.getCode(), ld);
            proposed += auth.getProposed();
         }
      }

      // Session conversion and rate come from the last matching authorization's TxService, applied
      // to the summed total: proposed 12 and 6 over six months gives getSessions(3).
      if (txService != null)
      {
         count += txService.getSessions (proposed / _pa.getDuration().getMonths());
         rvus += (_rvuTable [txService.getId()] * count);
      }

      // Zero sessions leave the row blank and add nothing to the total.
      if (count == 0.0)
         return 0.0f;

      if (bundle != null)
      {
         drawString (_df.format (count), 219, y);
         drawString (_df.format (rvus), 434, y);
         return rvus;
      }

      return 0.0f;
   }

   /**
    * Single-id form used by the INITIAL rehab rows.
    */
   private float handleCode (int auth, float y)
      { return handleCode (new int [] {auth}, y); }

   /**
    * Adds sessions and RVUs over every service id in auts, using the first matching authorization
    * of each, prints both on row y and returns the RVUs. It returns 0 with nothing drawn when no
    * sessions result.
    */
   private float handleCode (int auts [], float y)
   {
      float count = 0.0f;
      float rvus = 0.0f;
      AuthBundle bundle = null;

      for (int ii = 0; ii < auts.length; ii++)
      {
         // findAuth only matches on this id, so txService.getId() below indexes the table at that
         // same service id.
         Authorization auth = findAuth (auts [ii]);
         if (auth != null)
         {
            LocalDate ld = auth.getEffective (_pa);
            TxService txService = _session.getTxService (auth.getPayor(),
               auth.getCode(), ld);

            // Example: with the _child20081001 table, service 3 at rate 2.25 and getSessions
            // returning 4 gives rvus 9.0, printed as "4" and "9".
            float sessions = txService.getSessions (auth.getProposed() /
               _pa.getDuration().getMonths());
            count += sessions;
            rvus += (_rvuTable [txService.getId()] * sessions);

            // Any authorization bundled with an id below 3 marks the row as bundled.
            if (auth.getAuthBundle() != null && auth.getAuthBundle().getId() < 3)
               bundle = auth.getAuthBundle();
         }
      }

      if (count == 0.0)
         return 0.0f;

      // Bundled family ids return 0 without drawing because handleCombined already sums bundled
      // authorizations; counting them here too would add their RVUs twice.
      if (bundle != null)
      {
         for (int ii = 0; ii < auts.length; ii++)
         {
            if (auts [ii] == 8 || auts [ii] == 39 || auts [ii] == 26 ||
               auts [ii] == 40)
                  return 0.0f;
         }
      }

      // Count goes at x 219 and RVUs at x 434 on the row's own y.
      drawString (_df.format (count), 219, y);
      drawString (_df.format (rvus), 434, y);
      return rvus;
   }

   /**
    * Fills the page from the main payor's authorizations: header account numbers, per-row counts
    * and RVUs, the three totals at the x positions printBackground recorded, and the dates and
    * optional services.
    */
   public void printForeground()
   {
      float y = 705;

      // Recipient ID blank.
      drawString (_pa.getPatientPayorSet (null, _pa.getMainPayor())
         .getAccount1(), 90, y);

      // Provider # gets the full value and Location only its last character, so a value ending in
      // 7 shows "7". An empty value makes substring(-1, 0) throw StringIndexOutOfBoundsException.
      String str = _pa.getFacilityPayorSet (null, _pa.getMainPayor())
         .getAccount4();
      drawString (str, 270, y);
      drawString (str.substring (str.length() - 1, str.length()), 435, y);

      drawString (_pa.getFacilityPayorSetCM (null, _pa.getMainPayor())
         .getAccount4(), 520, y);

      float total;
      // Each psychotherapy row pairs two service ids (2 with 20 through 7 with 25), so both feed
      // one line; rows run from 665 down to 540, 25 apart.
      float psyRVUs = handleCode (new int [] {2, 20}, 665) +
         handleCode (new int [] {3, 21}, 640) +
         handleCode (new int [] {4, 22}, 615) +
         handleCode (new int [] {5, 23}, 590) +
         handleCode (new int [] {6, 24}, 565) +
         handleCode (new int [] {7, 25}, 540);
      // Split family rows exist only from FAMSPLIT: combined at 465, without client at 490.
      if (_pa.getPARevision().getId() >= PriorAuth.PARevision.FAMSPLIT.getId())
      {
         psyRVUs += handleCombined (465);
         total = handleCode (new int [] {39, 40}, 490);
         psyRVUs += total;
      }

      // Row 515 is family with client, or the single family row; 440 is group.
      psyRVUs += handleCode (new int [] {8, 26}, 515);
      psyRVUs += handleCode (new int [] {9, 27}, 440);

      // Stays NaN for a revision missing from the switch, and the NaN then carries into the
      // combined total.
      float rehabRVUs = Float.NaN;
      switch (_pa.getPARevision())
      {
         case INITIAL:
            rehabRVUs = handleCode (10, 374);
            rehabRVUs += handleCode (11, 333);
            rehabRVUs += handleCode (12, 292);
            total = handleCode (13, 250);
            rehabRVUs += total;
            break;
         case SA:
         case BHAID:
         case APS:
         case FAMSPLIT:
         case RVU:
         case APS2:
         case RVU2:
            // Rehab rows merge service groups: group rehab takes ids 10, 11 and 18, individual 12
            // and 19, direct case management 13 and 41, indirect 17 and 44.
            rehabRVUs = handleCode (new int [] {10, 11, 18}, 374);
            rehabRVUs += handleCode (new int [] {12, 19}, 333);
            rehabRVUs += handleCode (new int [] {13, 41}, 292);
            total = handleCode (new int [] {17, 44}, 250);
            rehabRVUs += total;
            break;
      }

      // y-289, y-484 and y-510 give 416, 221 and 195, the baselines of the total lines in
      // printBackground.
      drawString (_df.format (psyRVUs), _psyRVUsX, y-289);
      drawString (_df.format (rehabRVUs), _rehabRVUsX, y-484);

      setFont (FILL.deriveFont (Font.BOLD | Font.ITALIC, FILL.getSize2D() + 1));
      drawString (_df.format (psyRVUs + rehabRVUs), _totalRVUsX, y-510);
      setFont (FILL);

      // Reset so y-240 lands on the start-date row at 172.
      y = 412.0f;
      Authorization auth;

      drawString (DateUtils.formatJodaDateTime (_pa.getEffective()), 228, y-240);
      // The tick x values sit just left of each box; TWELVE_M ticks the Extended Level of Care box
      // one line lower.
      if (_pa.getDuration() == PriorAuth.PALength.THREE_M)
         checkMark (366, y-240);
      if (_pa.getDuration() == PriorAuth.PALength.SIX_M)
         checkMark (412, y-240);
      if (_pa.getDuration() == PriorAuth.PALength.TWELVE_M)
         checkMark (428, y-252);

      // Medication row: proposed amounts for ids 14 and 28 are added and then divided by the
      // duration's months.
      int month = 0;
      auth = findAuth (14);
      if (auth != null)
         month += auth.getProposed();

      auth = findAuth (28);
      if (auth != null)
         month += auth.getProposed();

      if (month > 0)
         drawString (_df.format (month / _pa.getDuration().getMonths()), 240, 132);

      // Testing row shows the raw proposed amount.
      auth = findAuth (15);
      if (auth != null)
         drawString (auth.getProposed() + "", 240, 110);

      // Shown as proposed divided by four, so 10 prints as "2.5".
      auth = findAuth (36);
      if (auth != null)
         drawString (_df.format (auth.getProposed() / 4.0f), 240, 89);

      // Same quarter conversion for the second BHAID-era row.
      auth = findAuth (43);
      if (auth != null)
         drawString (_df.format (auth.getProposed() / 4.0f), 240, 68);
   }

   // RVU rates indexed by treatment service id
   private static final float [] _initial =
   {
      0.0f,
      0.0f,
      0.92f,
      1.76f,
      2.86f,
      0.96f,
      1.85f,
      3.0f,
      2.3f,
      1.1f,
      0.68f,
      0.52f,
      1.8f,
      1.96f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.92f,
      1.76f,
      2.86f,
      0.96f,
      1.85f,
      3.0f,
      2.3f,
      1.1f,
      0.0f,
      0.0f,
      0.92f,
      2.3f,
      1.1f,
      0.52f,
      1.8f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      2.3f,
      2.3f,
      1.96f,
      1.96f,
      0.0f,
      0.0f
   };

   /**
    * Child table for revisions below RVU, chosen only for FAMSPLIT. Entries 20 to 27 repeat 2 to
    * 9, and 18, 19, 41 and 44 repeat 10, 12, 13 and 17, so paired ids on one row price alike.
    * Entry 11 holds -1000.0f; children's group rehab reads entry 10.
    */
   private static final float [] _child19000101 =
   {
      0.0f,
      0.0f,
      0.9676f,
      1.4591f,
      2.1786f,
      1.0448f,
      1.5694f,
      2.2787f,
      1.7284f,
      0.6783f,
      0.4244f,
      -1000.0f,
      1.1232f,
      1.3304f,
      0.0f,
      0.0f,
      0.0f,
      1.0648f,
      0.4244f,
      1.1232f,
      0.9676f,
      1.4591f,
      2.1786f,
      1.0448f,
      1.5694f,
      2.2787f,
      1.7284f,
      0.6783f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      1.5774f,
      1.5774f,
      1.3304f,
      0.0f,
      0.95f,
      1.0648f
   };

   /**
    * Default table for any revision and age the other branches don't claim. Entries 39 and 40
    * equal entry 8, so both family rows share the with-client rate.
    */
   private static final float [] _adult19000101 =
   {
      0.0f,
      0.0f,
      1.0085f,
      1.9164f,
      3.1264f,
      1.0589f,
      2.0121f,
      3.2828f,
      2.53f,
      1.21f,
      0.5f,
      0.5f,
      1.8f,
      1.94f,
      0.0f,
      0.0f,
      0.0f,
      1.524f,
      0.5f,
      1.8f,
      1.0085f,
      1.9164f,
      3.1264f,
      1.0589f,
      2.0121f,
      3.2828f,
      2.53f,
      1.21f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      2.53f,
      2.53f,
      1.94f,
      0.0f,
      0.95f,
      1.524f
   };

   /**
    * Child table for ids from RVU up to RVU2. The paired entries match their partners as in the
    * older tables, and the extra 46th entry is 0.
    */
   private static final float [] _child20080101 =
   {
      0.0f,
      0.0f,
      1.54f,
      2.25f,
      3.34f,
      1.64f,
      2.43f,
      3.51f,
      2.69f,
      0.84f,
      0.56f,
      -1000.0f,
      1.48f,
      1.76f,
      0.0f,
      0.0f,
      0.0f,
      1.4f,
      0.56f,
      1.48f,
      1.54f,
      2.25f,
      3.34f,
      1.64f,
      2.43f,
      3.51f,
      2.69f,
      0.84f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      2.2f,
      2.2f,
      1.76f,
      0.0f,
      0.95f,
      1.4f,
      0.0f
   };

   /**
    * Adult table for ids from RVU up to RVU2 when the main payor's rate set id is 2. Entry 10
    * holds -1000.0f, while the adult group rehab label reads entry 11, which equals entry 18.
    */
   private static final float [] _adult20080101pub =
   {
      0.0f,
      0.0f,
      1.01f,
      1.92f,
      3.13f,
      1.06f,
      2.01f,
      3.28f,
      2.53f,
      1.21f,
      -1000.0f,
      0.48f,
      1.8f,
      1.96f,
      0.0f,
      0.0f,
      0.0f,
      1.76f,
      0.48f,
      1.8f,
      1.01f,
      1.92f,
      3.13f,
      1.06f,
      2.01f,
      3.28f,
      2.53f,
      1.21f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      2.53f,
      2.53f,
      1.96f,
      0.0f,
      0.95f,
      1.76f,
      0.0f
   };

   /**
    * Adult table for the same revisions with any other rate set id. It shares the psychotherapy
    * rates 2 to 8 with the child 2008 tables but has lower rehab and case management entries.
    */
   private static final float [] _adult20080101priv =
   {
      0.0f,
      0.0f,
      1.54f,
      2.25f,
      3.34f,
      1.64f,
      2.43f,
      3.51f,
      2.69f,
      0.76f,
      -1000.0f,
      0.4f,
      1.44f,
      1.52f,
      0.0f,
      0.0f,
      0.0f,
      1.76f,
      0.4f,
      1.44f,
      1.54f,
      2.25f,
      3.34f,
      1.64f,
      2.43f,
      3.51f,
      2.69f,
      0.76f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      2.2f,
      2.2f,
      1.52f,
      0.0f,
      0.95f,
      1.76f,
      0.0f
   };

   /**
    * Child table for ids at or above RVU2. Direct and indirect case management (13 and 17, with
    * partners 41 and 44) share 2.56 here.
    */
   private static final float [] _child20081001 =
   {
      0.0f,
      0.0f,
      1.54f,
      2.25f,
      3.34f,
      1.64f,
      2.43f,
      3.51f,
      2.69f,
      0.84f,
      0.84f,
      -1000.0f,
      2.72f,
      2.56f,
      0.0f,
      0.0f,
      0.0f,
      2.56f,
      0.84f,
      2.72f,
      1.54f,
      2.25f,
      3.34f,
      1.64f,
      2.43f,
      3.51f,
      2.69f,
      0.84f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      2.2f,
      2.2f,
      2.56f,
      0.0f,
      0.95f,
      2.56f,
      0.0f
   };

   /**
    * Adult table for ids at or above RVU2; it matches _child20081001 apart from entries 9 to 11,
    * 18 and 27.
    */
   private static final float [] _adult20081001 =
   {
      0.0f,
      0.0f,
      1.54f,
      2.25f,
      3.34f,
      1.64f,
      2.43f,
      3.51f,
      2.69f,
      0.76f,
      -1000.0f,
      0.76f,
      2.72f,
      2.56f,
      0.0f,
      0.0f,
      0.0f,
      2.56f,
      0.76f,
      2.72f,
      1.54f,
      2.25f,
      3.34f,
      1.64f,
      2.43f,
      3.51f,
      2.69f,
      0.76f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      0.0f,
      2.2f,
      2.2f,
      2.56f,
      0.0f,
      0.95f,
      2.56f,
      0.0f
   };
}
