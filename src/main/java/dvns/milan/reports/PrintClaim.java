/*
 * Renders each Claim as one printed page of a fixed form. The Pageable side reports one page per
 * claim and returns this object and a shared PageFormat. print() paints an optional SVG background
 * and then draws the claim's fields at fixed coordinates. drawClaim wraps the claim in a
 * ClaimInfo, which keeps only the items for the claim's sequence and current payor, wraps each one
 * in a ClaimItemInfo, and looks up the patient, facility and billing payor sets through the
 * Session. Chart, prior-authorization and address lookups then supply the authorization number and
 * the patient address. Any exception raised while a page is built is printed onto that page in
 * place of the form.
 */
package dvns.milan.reports;

import dvns.data.Gender;
import dvns.gui.MsgDlg;
import dvns.milan.data.Address;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TherapistPayorSet;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.GraphicsNode;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Document;

public class PrintClaim implements Pageable,Printable {
	/**
	 * Guards lazy loading of the two shared background nodes, so concurrent print calls build each
	 * one at most once.
	 */
	private static final ReentrantLock	_BACKGROUNDLOCK = new ReentrantLock();
	/**
	 * Built on first use of the RED background and then reused by every instance; it stays null if
	 * loading fails.
	 */
	private static GraphicsNode			_BKGRND_RED = null;
	private static GraphicsNode			_BKGRND_BLACK = null;
	private MilanIO						_io;
	private String						_background;
	private ServiceIO					_sio;
	private Session						_session;
	private List<Claim> 				_claims;
	/**
	 * Static, so each new PrintClaim replaces the format that every instance returns from
	 * getPageFormat.
	 */
	private static PageFormat 			_pf;
	/**
	 * Every field is drawn in this 9-point font, and print() also uses it for stack-trace lines.
	 */
	private static final Font			_nFont = new Font("Helvetica",Font.PLAIN,9);
	/**
	 * Two fixed decimals, so money splits into whole and cents parts at the dot; 12.5 becomes
	 * "12.50", then "12" and "50".
	 */
	private DecimalFormat				_df = new DecimalFormat("#0.00");
	/**
	 * Each date is printed as separate month, day and two-digit year pieces, one per box; a date
	 * in March gives month "03".
	 */
	DateTimeFormatter					_mm = DateTimeFormat.forPattern("MM");
	DateTimeFormatter					_dd = DateTimeFormat.forPattern("dd");
	DateTimeFormatter					_yy = DateTimeFormat.forPattern("yy");
	DateTimeFormatter					dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
	/**
	 * Always false, so every debug-gated value in the inner classes takes its non-debug branch,
	 * and drawText and drawPhone never pick red.
	 */
	public boolean getDebug() { return false; }

	/**
	 * The claims list is kept by reference; its size is the page count and its order is the page
	 * order.
	 */
	public PrintClaim(Session session,MilanIO io,ServiceIO sio,String background,List<Claim> claims) {
		_session = session;
		_io = io;
		_sio = sio;
		_background = background;
		_pf = new PageFormat();
		_pf.setOrientation(PageFormat.PORTRAIT);
		Paper paper = new Paper();
		// Uses the default Paper with an 8-point margin on each side, so the imageable area is 16
		// points smaller in each dimension.
		paper.setImageableArea(8,8,paper.getWidth()-16,paper.getHeight()-16);
		_pf.setPaper(paper);
		_claims = claims;
	}

	public int getNumberOfPages() { return _claims.size(); }
	
	public PageFormat getPageFormat(int pageIndex) { return _pf; }

	/**
	 * Returns the same object for every page; print() picks the claim by pageIndex.
	 */
	public Printable getPrintable(int pageIndex) { return this; }

	/**
	 * Lazily builds the black background from a classpath SVG and keeps only the first child of
	 * the root node. A call after a successful load returns at once. On failure it shows an error
	 * dialog and leaves the field null, so the next paint throws and print() reports that error on
	 * the page.
	 */
	public static void loadBlackBackground() {
		_BACKGROUNDLOCK.lock();
		try {
			if(_BKGRND_BLACK != null)
				return;
			String uri = "dvns/milan/cms1500-02-12-black.svg";
			GVTBuilder builder = new GVTBuilder();
			BridgeContext ctx = new BridgeContext(new UserAgentAdapter());
			DocumentLoader loader = new DocumentLoader(ctx.getUserAgent());
			// getResource returns null when the file is absent; that throws here and is handled by
			// the catch.
			Document doc = loader.loadDocument(PrintClaim.class.getClassLoader().getResource(uri).toString());
			GraphicsNode bkgrnd_svg = builder.build(ctx,doc);
			// The cast expects the root node to be a composite; any other node type throws a
			// ClassCastException, which the catch below handles.
			_BKGRND_BLACK = (GraphicsNode)((CompositeGraphicsNode)bkgrnd_svg).getChildren().get(0);
		} catch(Exception e) {
			MsgDlg.showException(null,e,"Unable to obtain claim background image");
		} finally {
			_BACKGROUNDLOCK.unlock();
		}
	}

	/**
	 * Works like loadBlackBackground for the red variant and shares the same lock.
	 */
	public static void loadRedBackground() {
		_BACKGROUNDLOCK.lock();
		try {
			if(_BKGRND_RED != null)
				return;
			String uri = "dvns/milan/cms1500-02-12-red.svg";
			GVTBuilder builder = new GVTBuilder();
			BridgeContext ctx = new BridgeContext(new UserAgentAdapter());
			DocumentLoader loader = new DocumentLoader(ctx.getUserAgent());
			Document doc = loader.loadDocument(PrintClaim.class.getClassLoader().getResource(uri).toString());
			GraphicsNode bkgrnd_svg = builder.build(ctx,doc);
			_BKGRND_RED = (GraphicsNode)((CompositeGraphicsNode)bkgrnd_svg).getChildren().get(0);
		} catch(Exception e) {
			MsgDlg.showException(null,e,"Unable to obtain claim background image");
		} finally {
			_BACKGROUNDLOCK.unlock();
		}
	}

	/**
	 * Returns NO_SUCH_PAGE only past the last claim. For a valid index it always returns
	 * PAGE_EXISTS, even when drawing failed, so the rest of the job still prints.
	 */
	public int print(Graphics g,PageFormat pf,int pageIndex) throws PrinterException {
		Graphics2D g2 = (Graphics2D)g;
		// Fractional metrics give non-integer string widths, which calcWidth uses to right-align
		// amounts.
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		if(pageIndex >= _claims.size())
			return NO_SUCH_PAGE;
		try {
			// Any value other than RED or BLACK draws no background, so only the fields are
			// printed.
			if(_background.equals("RED")) {
				loadRedBackground();
				_BKGRND_RED.primitivePaint(g2);
			} else if(_background.equals("BLACK")) {
				loadBlackBackground();
				_BKGRND_BLACK.primitivePaint(g2);
			}
			drawClaim(g2,_claims.get(pageIndex));
		} catch(Exception e) {
			g2.setColor(Color.white);
			g2.fill(new Rectangle2D.Double(0,0,_pf.getWidth(),_pf.getHeight()));
			g2.setColor(Color.black);
			int y = 72;
			g2.setFont(new Font("Helvetica",Font.PLAIN,14));
			g2.drawString(e.toString(),36,y);
			y+= 18;
			g2.setFont(_nFont);
			for(StackTraceElement element: e.getStackTrace()) {
				g2.drawString(element.toString(),36,y);
				y += 8;
			}
		}
		return PAGE_EXISTS;
	}

	/**
	 * Draws the patient address boxes. addr must not be null, and its state must have a code.
	 */
	private void drawPatientAddress(Graphics2D g,Address addr) {
		drawText(g,addr.getAddr1(),30,162);
		drawText(g,addr.getCity(),30,185);
		drawText(g,addr.getState().getCode(),208,185);
		drawText(g,addr.getZip(),30,210);
		drawPhone(g,addr.getPhone(),132,210);
	}

	/**
	 * The insured address comes from the patient payor set, not from a Session address; its phone
	 * sits 5 points higher than the patient phone.
	 */
	private void drawInsuredsAddress(Graphics2D g,ClaimInfo claimInfo) {
		drawText(g,claimInfo.getInsAddr(),375,162);
		drawText(g,claimInfo.getInsCity(),375,185);
		drawText(g,claimInfo.getInsState(),550,185);
		drawText(g,claimInfo.getInsZip(),375,210);
		drawPhone(g,claimInfo.getInsPhone(),480,205);
	}

	/**
	 * Measures text in the given font: the current font is saved and restored around the
	 * measurement, so the caller's font is unchanged. Returns 0 when the Graphics is null.
	 */
	private static float calcWidth(Graphics2D g,Font font,String text) {
		float w = 0;
		if(g != null) {
			Font curr = g.getFont();
			g.setFont(font);
			Rectangle2D r = g.getFontMetrics().getStringBounds(text,g);
			g.setFont(curr);
			w = (float)r.getWidth();
		}
		return w;
	}

	/**
	 * Draws in black and then restores the caller's color. Graphics2D.drawString throws on a null
	 * string, so every getter passed here must return a non-null value.
	 */
	private void drawText(Graphics2D g,String str,int x,int y) {
		Color c = g.getColor();
		if(getDebug())
			g.setColor(Color.RED);
		else
			g.setColor(Color.BLACK);
		g.drawString(str,x,y);
		g.setColor(c);
	}

	/**
	 * Keeps only the digits, cuts them to 10, and lays them out for the form's phone box.
	 */
	private void drawPhone(Graphics2D g,String str,int x,int y) {
		Color c = g.getColor();
		if(getDebug())
			g.setColor(Color.RED);
		else
			g.setColor(Color.BLACK);
		str = str.replaceAll("\\D","");
		if(str.length() > 10)
			str = str.substring(0,10);
		// With ten digits, prints the area code, three spaces, then the local number, so
		// 1234567890 becomes "123   456-7890". Seven to nine digits are indented six spaces with a
		// dash after the third, as in "      123-4567"; fewer digits are only indented.
		if(str.length() == 10)
			str = str.substring(0,3) + "   " + str.substring(3,6) + "-" + str.substring(6);
		else if(str.length() >= 7)
			str = "      " + str.substring(0,3) + "-" + str.substring(3);
		else
			str = "      " + str;
		g.drawString(str,x,y);
		g.setColor(c);
	}

	/**
	 * Draws one claim's fields at fixed points. ClaimInfo is built first, so its validation
	 * exceptions stop the page before any field is drawn.
	 */
	public void drawClaim(Graphics2D g,Claim claim) throws Exception {
		g.setFont(_nFont);

		ClaimInfo ci = new ClaimInfo(claim);
		drawText(g,ci.getPatientName(),30,137);

		// At most one of the three payor checkboxes is marked, chosen by the current payor id; the
		// other checkboxes depend on getDebug and stay empty.
		if(ci.getMedicareNum())
			drawText(g,"X",24,112);
		if(ci.getMedicaidNum())
			drawText(g,"X",72,112);
		if(ci.getSponsorsSSN())
			drawText(g,"X",123,112);
		if(ci.getVAFileNum())
			drawText(g,"X",187,112);
		if(ci.getGroupHealthSSN())
			drawText(g,"X",236,112);
		if(ci.getFECABlkLungSSN())
			drawText(g,"X",293,112);
		if(ci.getOtherID())
			drawText(g,"X",336,112);
		drawText(g,ci.getInsuredsIDNum(),375,114);

		// The patient birth date must be non-null, unlike the insured birth date below, which is
		// checked first.
		drawText(g,_mm.print(ci.getPatientBirthDate()),240,136);
		drawText(g,_dd.print(ci.getPatientBirthDate()),260,136);
		drawText(g,_yy.print(ci.getPatientBirthDate()),280,136);
		if(ci.getPatientSexMale())
			drawText(g,"X",315,136);
		if(ci.getPatientSexFemale())
			drawText(g,"X",351,136);

		drawText(g,ci.getInsuredsName(),375,137);

		if(ci.getPRelationSelf())
			drawText(g,"X",250,160);
		if(ci.getPRelationSpouse())
			drawText(g,"X",286,160);
		if(ci.getPRelationChild())
			drawText(g,"X",315,160);
		if(ci.getPRelationOther())
			drawText(g,"X",351,160);

		drawText(g,ci.getPCondRelTo(),235,230);
		drawText(g,ci.getInsPolicy(),375,233);
		// The insured birth date is optional; when it is null, its three boxes stay blank.
		if(ci.getInsuredBirthDate() != null) {
			drawText(g,_mm.print(ci.getInsuredBirthDate()),400,260);
			drawText(g,_dd.print(ci.getInsuredBirthDate()),418,260);
			drawText(g,_yy.print(ci.getInsuredBirthDate()),437,260);
		}
		if(ci.getInsuredSexMale())
			drawText(g,"X",500,256);
		if(ci.getInsuredSexFemale())
			drawText(g,"X",550,256);

		drawText(g,ci.getInsEmpName(),387,282);
		drawText(g,ci.getInsPlanName(),380,306);

		if(ci.getAnotherPlanYes())
			drawText(g,"X",386,329);
		if(ci.getAnotherPlanNo())
			drawText(g,"X",422,329);

		drawText(g,ci.getOthInsName(),30,233);
		drawText(g,ci.getOthInsPolicy(),30,260);
		drawText(g,ci.getOthInsPlanName(),30,331);

		if(ci.getEmploymentYes())
			drawText(g,"X",266,257);
		if(ci.getEmploymentNo())
			drawText(g,"X",308,257);

		if(ci.getAutoAccidentYes())
			drawText(g,"X",266,281);
		if(ci.getAutoAccidentNo())
			drawText(g,"X",308,281);

		if(ci.getOtherAccidentYes())
			drawText(g,"X",265,304);
		if(ci.getOtherAccidentNo())
			drawText(g,"X",307,304);

		drawText(g,ci.getAutoAccidentState(),336,281);

		drawText(g,ci.getPatientSig(),65,375);
		drawText(g,ci.getInsuredSig(),415,375);


/* Date on bottom left of page */
		drawText(g,_mm.print(claim.getPatient().getAdmitted()),32,401);
		drawText(g,_dd.print(claim.getPatient().getAdmitted()),52,401);
		drawText(g,_yy.print(claim.getPatient().getAdmitted()),72,401);
		drawText(g,"431",130,401);
		drawText(g,ci.getRefPhysAMod(),229,414);
		drawText(g,ci.getRefPhysA(),248,414);
		drawText(g,ci.getRefPhysB(),248,426);

		drawText(g,"9",318,464); //All diag codes are ICD-9 for now


		drawText(g,ci.getDiag1(),43,474);
		drawText(g,ci.getDiag2(),132,474);
		drawText(g,ci.getDiag3(),229,474);
		drawText(g,ci.getDiag4(),319,474);
		drawText(g,ci.getFedTaxIDNum(),31,690);
		if(ci.getFedTaxSSN())
			drawText(g,"X",138,689);
		if(ci.getFedTaxEIN())
			drawText(g,"X",153,689);

		drawText(g,ci.getPatientAccountNum(),180,690);
		if(ci.getAcceptAssignYes())
			drawText(g,"X",288,689);
		if(ci.getAcceptAssignNo())
			drawText(g,"X",323,689);

		// Whole dollars are right-aligned so they end at x 428, and the cents start at 433; for
		// 1234.50, "1234" ends at 428 and "50" follows.
		drawText(g,ci.getTotalChargeA(),428-(int)calcWidth(g,_nFont,ci.getTotalChargeA()),690);
		drawText(g,ci.getTotalChargeB(),433,690);

		drawText(g,ci.getAmountPaidA(),490,690);
		drawText(g,ci.getAmountPaidB(),501,690);
		drawText(g,ci.getSvcProvAddressA(),180,712);
		drawText(g,ci.getSvcProvAddressB(),180,723);
		drawText(g,ci.getSvcProvAddressC(),180,734);
		drawText(g,ci.getSvcProvA(),187,750);
		drawText(g,ci.getSvcProvB(),287,750);
		drawPhone(g,ci.getBillProvPhone(),487,703);
		drawText(g,ci.getBillProvAddressA(),375,712);
		drawText(g,ci.getBillProvAddressB(),375,723);
		drawText(g,ci.getBillProvAddressC(),375,734);
		drawText(g,ci.getBillProvA(),382,750);
		drawText(g,ci.getBillProvB(),462,750);
		drawText(g,"Signature On File",30,732);
		drawText(g,"See Box 19",30,743);

		// Service lines start at y 546 and step down 24 points. ClaimInfo allows at most six
		// items, so the last row is at 666.
		int y = 546;
		// Collects the distinct therapists across all items in first-seen order, compared with
		// equals through indexOf.
		List<Therapist> therapists = new ArrayList<Therapist>();
		for(ClaimItemInfo item: ci.getItems()) {
			List<Therapist> thers = item.getTherapists();
			for(Therapist t: thers) {
				if(therapists.indexOf(t) < 0) {
					therapists.add(t);
				}
			}
			drawText(g,_mm.print(item.getFromDate()),26,y);
			drawText(g,_dd.print(item.getFromDate()),46,y);
			drawText(g,_yy.print(item.getFromDate()),66,y);
			drawText(g,_mm.print(item.getToDate()),90,y);
			drawText(g,_dd.print(item.getToDate()),111,y);
			drawText(g,_yy.print(item.getToDate()),131,y);
			drawText(g,item.getPlaceOfService(),151,y);
			drawText(g,item.getEMG(),173,y);
			drawText(g,item.getProcCode(),201,y);
			drawText(g,item.getProcModA(),249,y);
			drawText(g,item.getProcModB(),271,y);
			drawText(g,item.getProcModC(),293,y);
			drawText(g,item.getProcModD(),315,y);
			drawText(g,item.getDiagNum(),345,y);
			drawText(g,item.getChargesA(),412-(int)calcWidth(g,_nFont,item.getChargesA()),y);
			drawText(g,item.getChargesB(),418,y);
			drawText(g,item.getDaysOrUnits(),459-(int)calcWidth(g,_nFont,item.getDaysOrUnits()),y);
			drawText(g,item.getEPSDTFamilyPlan(),462,y);
			// The rendering provider qualifier and first ID sit 12 points above the line; the
			// second ID sits on it.
			drawText(g,item.getRenProvAMod(),482,y-12);
			drawText(g,item.getRenProvA(),520,y-12);
			drawText(g,item.getRenProvB(),520,y);
			drawText(g,"ZZ - "+item.getRenProvC(),28,450);
			y += 24;
		}
		// Only the second, third and fourth distinct therapists get signature text in this block.
		if(therapists.size() > 0) {
			if(therapists.size() > 1) {
				drawText(g,therapists.get(1).getSignature(_session, ci.getStart()),195,439);
			}
			if(therapists.size() > 2) {
				drawText(g,therapists.get(2).getSignature(_session, ci.getStart()),195,451);
			}
			if(therapists.size() > 3) {
				drawText(g,therapists.get(3).getSignature(_session, ci.getStart()),28,439);
			}
		}
		Address ra = null;
		String paNum = "";
		
		// The chart is used below both for prior authorizations and for the per-item number
		// lookup.
		Chart chart = _session.getChart(_io, claim.getPatient(), true);
		if (chart == null) {
			System.out.println("Null chart!!!!");
			System.out.println(claim.getPatient());
			System.out.println(claim.getPatient().getId());
		}

		// A positive prior authorization id takes the residence and the authorization number from
		// that prior authorization; otherwise the last address in the patient's list is used.
		if(claim.getPriorAuth() > 0) {
			PriorAuth priorAuth = chart.getPriorAuth(claim.getPriorAuth());
			ra = priorAuth.getResidence().getAddress();
			Map<String, String> paNumbers = new HashMap<String, String>();
			// Keeps only approved authorizations for the claim's current payor whose
			// effective-to-expires range covers the claim start, as DateUtils.between decides. The
			// map acts as a set of distinct numbers.
			for (Authorization auth: priorAuth.getAuths()) {
				if(auth.getStatus() == Authorization.AuthStatus.APPROVED) {
					if (claim.getCurrPayor() == auth.getPayor()
							&& DateUtils.between(claim.getStart(),
									auth.getEffective(),
									auth.getExpires())){
						paNumbers.put(auth.getPANumber(), auth.getPANumber());
					}
				}
				
			}

			// One distinct number is used as is. Several are joined by prepending each one in
			// HashMap order, so A and B may give "B A " with a trailing space. None leaves paNum
			// empty.
			if(paNumbers.values().size() == 1)
				paNum = (String)paNumbers.values().toArray()[0];
			else
				for(String setClaimNum: paNumbers.values()) {
					paNum = setClaimNum + " " + paNum;
				}

		} else {
			// If the list is null or empty, ra stays null.
			List<Address> residences = _session.getPatientAddresses(claim.getPatient().getId());
			if(residences != null && residences.size() > 0)
				ra = residences.get(residences.size()-1);
		}

		// Falls back to per-item lookups when no number came from a prior authorization. Each
		// current-payor item asks the chart for the number that matches its payor, date and code,
		// and the same join rules apply.
		if(paNum.length() == 0) {
			Map<String,String> paNumbers = new HashMap<String,String>();
			for(ClaimItem item: claim.getItems()) {
				if(claim.getCurrPayor() == item.getPayor()) {
					_session.getFacilityPayorSet(claim.getFacility(),item.getPayor(),item.getItemDate(),claim.getFPS());
					String paNumber = chart.getPANumber(item.getPayor(),item.getItemDate(),item.getCode());
					paNumbers.put(paNumber,paNumber);
				}
			}
			if(paNumbers.values().size() == 1)
				paNum = (String)paNumbers.values().toArray()[0];
			else
				for(String setClaimNum: paNumbers.values()) {
					paNum = setClaimNum + " " + paNum;
				}
		}

		drawText(g,paNum,375,498);
		// ra must be non-null here, or the patient address cannot be drawn.
		drawPatientAddress(g,ra);
		drawInsuredsAddress(g,ci);
		drawText(g,_mm.print(claim.getPatient().getAdmitted()),284,401);
		drawText(g,_dd.print(claim.getPatient().getAdmitted()),304,401);
		drawText(g,_yy.print(claim.getPatient().getAdmitted()),324,401);
		drawText(g,"444",235,401);
	}

	/**
	 * Read-only view of one claim for drawClaim; each getter returns the string or flag for one
	 * form box. The constructor validates the claim and loads the payor sets up front, so the
	 * getters use them without null checks.
	 */
	public class ClaimInfo {
		private Claim			_claim;
		private Facility		_billFac;
		private PatientPayorSet	_pps;
		private FacilityPayorSet _fps;
		private FacilityPayorSet _bfps;
		private List<ClaimItemInfo> _items;

		/**
		 * Throws with a message when the facility or patient payor set is missing, when no items
		 * match, when there are more than six items, or when there is no diagnosis; print() shows
		 * that message on the page. Both payor sets are looked up at the claim start date.
		 */
		public ClaimInfo(Claim claim) throws Exception {
			_claim = claim;
			_items = new ArrayList<ClaimItemInfo>();
			for(ClaimItem item: claim.getItems()) {
				// Only items for this claim sequence and the current payor are printed and
				// counted in the total charge and balance due.
				if(claim.getClaimSeq() == item.getClaimSeq()
						&& claim.getCurrPayor() == item.getPayor())
					_items.add(new ClaimItemInfo(item));
			}
			Session session = PrintClaim.this._session;
			_pps = session.getPatientPayorSet(claim.getPatient(),claim.getCurrPayor(),claim.getStart(),claim.getPPS());
			_fps = session.getFacilityPayorSet(claim.getFacility(),claim.getCurrPayor(),claim.getStart(),claim.getFPS());
			if(_fps == null)
				throw new Exception("Claim has invalid facility payor information");
			if(_pps == null)
				throw new Exception("Claim has invalid patient payor information");
			if(_items.size() == 0)
				throw new Exception("Claim has no items to print for payor");
			if(_items.size() > 6)
				throw new Exception("Claim has too many items to print");
			if(_claim.getDiagCode() == null)
				throw new Exception("Claim has invalid diagnosis information");
			// The billing facility comes from the service facility's payor set. Its own payor set
			// is looked up with 0 as the last argument, and if none is found, the service
			// facility's set supplies the billing IDs.
			_billFac = session.getFacility(_fps.getBillFacility());
			_bfps = session.getFacilityPayorSet(_billFac,claim.getCurrPayor(),claim.getStart(),0);
			if(_bfps == null) {
				_bfps = _fps;
			}
		}

		public LocalDate getStart() { return _claim.getStart(); }
		public List<ClaimItemInfo> getItems() { return _items; }
		public String getPatientName() { return _claim.getPatient()+""; }
		public String getDiag1() {
			DiagCode diag = _claim.getDiagCode();
			if(diag == null)
				return "";
			return diag.getCode();
		}
		/**
		 * Payor id 7, claim 345 and sequence 0 give "DV7-345-1"; the sequence is shown one-based.
		 */
		public String getPatientAccountNum() { return "DV"+_claim.getCurrPayor().getId()+"-"+_claim.getClaim()+"-"+(_claim.getClaimSeq()+1); }
		public LocalDate getPatientBirthDate() { return _claim.getPatient().getDoB(); }
		/**
		 * Compares gender by id; if the gender matches neither constant, neither box is marked.
		 */
		public boolean getPatientSexMale() { return  getDebug() || _claim.getPatient().getGender().getId() == Gender.MALE.getId(); }
		public boolean getPatientSexFemale(){ return  getDebug() || _claim.getPatient().getGender().getId() == Gender.FEMALE.getId(); }
		public String getInsuredsIDNum() { return _pps.getAccount1(); }
		public String getInsPolicy() { return _pps.getInsPolicy(); }
		public String getInsEmpName() { return _pps.getInsJob(); }
		public String getInsAddr() { return _pps.getInsAddr(); }
		public String getInsCity() { return _pps.getInsCity(); }
		public String getInsState() { return _pps.getInsState(); }
		public String getInsZip() { return _pps.getInsZip(); }
		public String getInsPhone() { return _pps.getInsPhone(); }
		public LocalDate getInsuredBirthDate() { return _pps.getInsDOB(); }
		/**
		 * Falls back to the payor's string form when the third account field is empty.
		 */
		public String getInsPlanName() { return (_pps.getAccount3().length() == 0)?_pps.getPayor().toString():_pps.getAccount3(); }
		public String getInsuredsName() {
			// Returns the last name alone when the first name is empty, and "Last, First"
			// otherwise.
			return (_pps.getInsFName().length() == 0)?_pps.getInsLName():_pps.getInsLName()+", "+_pps.getInsFName();
		}
		/**
		 * Unlike the patient fields, the insured's gender is compared by reference to the Gender
		 * constants.
		 */
		public boolean getInsuredSexMale() { return getDebug() || _pps.getGender() == Gender.MALE; }
		public boolean getInsuredSexFemale() { return getDebug() || _pps.getGender() == Gender.FEMALE; }
		public String getOthInsPolicy() { return _pps.getOthPolicy(); }
		public String getOthInsEmpName() { return _pps.getOthJob(); }
		public String getOthInsPlanName() { return _pps.getOthPlan(); }
		public LocalDate getOthInsBirthDate() { return _pps.getOthDOB(); }
		public String getOthInsName() { return (_pps.getOthFName().length() == 0)?_pps.getOthLName():_pps.getOthLName()+", "+_pps.getOthFName(); }
		/**
		 * Any non-empty other-insured value marks Yes, so exactly one of the two boxes is set.
		 */
		public boolean getAnotherPlanYes() { return !_pps.getOthInsured().equals(""); }
		public boolean getAnotherPlanNo() { return _pps.getOthInsured().equals(""); }
		public boolean getOthInsSexMale() { return getDebug() || _pps.getOthGender() == Gender.MALE; }
		public boolean getOthInsSexFemale() { return getDebug() || _pps.getOthGender() == Gender.FEMALE; }
		public boolean getPRelationSelf() { return _pps.getRelation().isSelf(); }
		public boolean getPRelationSpouse() { return _pps.getRelation().isSpouse(); }
		public boolean getPRelationChild() { return _pps.getRelation().isChild(); }
		public boolean getPRelationOther() { return _pps.getRelation().isOther(); }
		public String getSvcProvA() { return _fps.getAccount1(); }
		public String getSvcProvB() { return _fps.getAccount4(); }
		public String getBillProvA() { return _bfps.getAccount1(); }
		public String getBillProvB() { return _bfps.getAccount4(); }
		public String getRefPhysB() { return _pps.getAccount2(); }
		public String getAmountPaidA() { return "0"; }
		public String getAmountPaidB() { return "00"; }
		public String getPatientSig() { return "Signature On File"; }
		public String getInsuredSig() { return "Signature On File"; }
		public boolean getFedTaxSSN() { return getDebug(); }
		/**
		 * Returns true, so the EIN box is always checked; the No getters below do the same for
		 * employment and the two accident questions.
		 */
		public boolean getFedTaxEIN() { return getDebug() || true; }
		public boolean getEmploymentYes() { return getDebug(); }
		public boolean getEmploymentNo() { return getDebug() || true; }
		public boolean getAutoAccidentYes() { return getDebug(); }
		public boolean getAutoAccidentNo() { return getDebug() || true; }
		public boolean getOtherAccidentYes() { return getDebug(); }
		public boolean getOtherAccidentNo() { return getDebug() || true; }
		public String getFedTaxIDNum() { return _fps.getAccount2(); }
		public boolean getAcceptAssignYes() {
			// Passes the flag's id minus one to getFlag. getAcceptAssignNo returns the negation,
			// so exactly one box is marked.
			return getDebug() || _fps.getFlag(FacilityPayorSet.Flags.ACCEPTASSIGN.getId()-1);
		}
		public boolean getAcceptAssignNo() {
			return getDebug() || !getAcceptAssignYes();
		}
		public boolean getMedicareNum() {
			return getDebug() || (_claim.getCurrPayor() != null && _claim.getCurrPayor().getId() == 101);
		}
		public boolean getMedicaidNum() {
			return getDebug() || (_claim.getCurrPayor() != null && _claim.getCurrPayor().getId() == 102);
		}
		/**
		 * Marked for any non-null current payor whose id is neither 101 nor 102; a null payor
		 * marks none of the three boxes.
		 */
		public boolean getOtherID() {
			return getDebug() || (_claim.getCurrPayor() != null
				&& _claim.getCurrPayor().getId() != 101
				&& _claim.getCurrPayor().getId() != 102);
		}

		/**
		 * Sums item totals over the same items the constructor keeps, then returns the part before
		 * the dot of the two-decimal text; 10 + 2.5 gives "12.50", so the result is "12". The row
		 * charges use each item's due amount instead.
		 */
		public String getTotalChargeA() {
			float total = 0;
			for(ClaimItem item: _claim.getItems())
				if(_claim.getClaimSeq() == item.getClaimSeq()
						&& _claim.getCurrPayor() == item.getPayor())
					total += item.getTotal();
			return _df.format(total).split("\\.")[0];
		}

		/**
		 * Returns the cents part of the same sum, always two digits, such as "50".
		 */
		public String getTotalChargeB() {
			float total = 0;
			for(ClaimItem item: _claim.getItems())
				if(_claim.getClaimSeq() == item.getClaimSeq()
						&& _claim.getCurrPayor() == item.getPayor())
					total += item.getTotal();
			return _df.format(total).split("\\.")[1];
		}

		/**
		 * Uses the same filter and split as the total charge, but over due amounts.
		 */
		public String getBalanceDueA() {
			float due = 0;
			for(ClaimItem item: _claim.getItems())
				if(_claim.getClaimSeq() == item.getClaimSeq()
						&& _claim.getCurrPayor() == item.getPayor())
					due += item.getDue();
			return _df.format(due).split("\\.")[0];
		}

		public String getBalanceDueB() {
			float due = 0;
			for(ClaimItem item: _claim.getItems())
				if(_claim.getClaimSeq() == item.getClaimSeq()
						&& _claim.getCurrPayor() == item.getPayor())
					due += item.getDue();
			return _df.format(due).split("\\.")[1];
		}

		/**
		 * The service facility is the claim's own; the billing lines below use the client title
		 * and the billing facility's address.
		 */
		public String getSvcProvAddressA() { return _claim.getFacility().getLabel(); }
		public String getSvcProvAddressB() {
			Facility facility = _claim.getFacility();
			return facility.getAddr1()+" "+facility.getAddr2();
		}
		public String getSvcProvAddressC() {
			Facility facility = _claim.getFacility();
			return facility.getCity()+", "+facility.getState()+" "+facility.getZipCode();
		}
		/**
		 * The billing phone and name come from the logged-in user's client, not from the billing
		 * facility.
		 */
		public String getBillProvPhone() { return _session.getUser().getClient().getPhone(); }
		public String getBillProvAddressA() { return _session.getUser().getClient().getTitle(); }
		public String getBillProvAddressB() { return _billFac.getAddr1()+" "+_billFac.getAddr2(); }
		public String getBillProvAddressC() { return _billFac.getCity()+", "+_billFac.getState()+" "+_billFac.getZipCode(); }
		public boolean getPStatusSingle() { return getDebug(); }
		public boolean getPStatusMarried() { return getDebug(); }
		public boolean getPStatusOther() { return getDebug(); }
		public boolean getPStatusEmployed() { return getDebug(); }
		public boolean getPStatusFTStudent() { return getDebug(); }
		public boolean getPStatusPTStudent() { return getDebug(); }
		public boolean getSponsorsSSN() { return getDebug(); }
		public boolean getVAFileNum() { return getDebug(); }
		public boolean getGroupHealthSSN() { return getDebug(); }
		public boolean getFECABlkLungSSN() { return getDebug(); }
		public String getAutoAccidentState() { return (getDebug())?"Place":""; }
		public String getPCondRelTo() { return (getDebug())?"PatCondRelTo":""; }
		public String getDiag2() { return (getDebug())?"Diag2":""; }
		public String getDiag3() { return (getDebug())?"Diag3":""; }
		public String getDiag4() { return (getDebug())?"Diag4":""; }
		public String getRefPhysA() { return (getDebug())?"RefPhysA":""; }
		public String getRefPhysAMod() { return (getDebug())?"1D":""; }
		public LocalDate getCurrentDate() { return (getDebug())?new LocalDate():null; }
		public LocalDate getSameIllnessDate() { return (getDebug())?new LocalDate():null; }
	}

	/**
	 * Per-item view for one service line. Its therapist payor set may be null, and the rendering
	 * provider getters then return empty strings.
	 */
	public class ClaimItemInfo {
		private ClaimItem _claimItem;
		private TherapistPayorSet _tps;
		public ClaimItemInfo(ClaimItem claimItem) {
			_claimItem = claimItem;
			// Looked up by the item's own therapist, payor and date, so it can differ from item to
			// item.
			_tps = _session.getTherapistPayorSet(claimItem.getTherapist(),claimItem.getPayor(),claimItem.getItemDate(),claimItem.getTPS());
		}

		/**
		 * Drops repeated entries in the item's therapist list by equals and keeps first-seen
		 * order.
		 */
		public List<Therapist> getTherapists() {
			List<Therapist> ret = new ArrayList<Therapist>();
			for(Therapist t: _claimItem.getTherapists()) {
				if(ret.indexOf(t) < 0) {
					ret.add(t);
				}
			}
			return ret;
		}
		public String getDiagNum() { return "A"; } //only allow one diag code for now
		public LocalDate getFromDate() { return _claimItem.getItemDate(); }
		/**
		 * The from and to dates are both the item date, so each line covers a single day.
		 */
		public LocalDate getToDate() { return _claimItem.getItemDate(); }
		public String getProcCode() { return _claimItem.getCode().getCodeNum(); }
		/**
		 * Prints the setting's numeric id as the place-of-service code.
		 */
		public String getPlaceOfService() { return _claimItem.getSetting().getId()+""; }
		/**
		 * Formats units with two decimals, so 4 becomes "4.00", which drawClaim right-aligns at x
		 * 459.
		 */
		public String getDaysOrUnits() { return _df.format(_claimItem.getUnits()); }
		/**
		 * Returns the dollar and cents parts of the item's due amount, split like the claim
		 * totals.
		 */
		public String getChargesA() { return _df.format(_claimItem.getDue()).split("\\.")[0]; }
		public String getChargesB() { return _df.format(_claimItem.getDue()).split("\\.")[1]; }
		/**
		 * Modifiers are a comma list, so "GP,59" gives A "GP", B "59", and C and D "". An empty
		 * list splits into one empty entry, so A is also "".
		 */
		public String getProcModA() { String[] a = _claimItem.getCode().getModifiers().split("\\,"); return (a.length > 0)?a[0]:""; }
		public String getProcModB() { String[] a = _claimItem.getCode().getModifiers().split("\\,"); return (a.length > 1)?a[1]:""; }
		public String getProcModC() { String[] a = _claimItem.getCode().getModifiers().split("\\,"); return (a.length > 2)?a[2]:""; }
		public String getProcModD() { String[] a = _claimItem.getCode().getModifiers().split("\\,"); return (a.length > 3)?a[3]:""; }

		/**
		 * Returns the second account field unless no therapist payor set was found or its payor
		 * bills as OKMEDICAID; in those cases the qualifier is empty.
		 */
		public String getRenProvAMod() { 
			String mod = "";
			if(_tps != null && _tps.getPayor().getBillType() != Payor.BillType.OKMEDICAID)
				mod = _tps.getAccount2();
			return mod;
		}

		public String getRenProvA() { return (_tps == null)?"":_tps.getAccount4(); } //NPI
		public String getRenProvB() { return (_tps == null)?"":_tps.getAccount1(); } //SSN
		public String getRenProvC() { return (_tps == null)?"":_tps.getAccount3(); } //Taxonomy
		public String getEMG() { return (getDebug())?"EMG":""; }
		public String getEPSDTFamilyPlan() { return (getDebug())?"S2":""; }
	}
}
