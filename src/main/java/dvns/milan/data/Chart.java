/*
 * Loads one patient's record sections (diagnoses, residences, treatment plans, prior
 * authorizations, forms, referrals, services, letters) and answers lookups and writes over them.
 * The constructor fetches every section through the transaction classes in a fixed order: the
 * prior-authorization load uses the lists fetched before it, and the extras and review info use
 * the prior authorizations. The lookup methods scan the in-memory lists and pick the highest-id PA
 * or PA number that matches a facility, code or date. The tab and editor methods decide which form
 * editors a chart panel shows, and review drives the review and QA workflow. save and send push
 * every section back over the connection and resend proposed PAs against the latest sections.
 */
package dvns.milan.data;

import dvns.gui.MsgDlg;
import dvns.milan.editors.ASIEditor;
import dvns.milan.editors.AddendumEditor;
import dvns.milan.editors.Basic1Editor;
import dvns.milan.editors.Basic2Editor;
import dvns.milan.editors.CAREditor;
import dvns.milan.editors.ChartPanel;
import dvns.milan.editors.DiagnosisEditor;
import dvns.milan.editors.Editor;
import dvns.milan.editors.ResidenceEditor;
import dvns.milan.editors.TFCEditor;
import dvns.milan.editors.TestingEditor;
import dvns.milan.editors.TxPlanEditor;
import dvns.milan.io.ASITransaction;
import dvns.milan.io.AddendumTransaction;
import dvns.milan.io.Basic1Transaction;
import dvns.milan.io.Basic2Transaction;
import dvns.milan.io.CARTransaction;
import dvns.milan.io.DiagnosisTransaction;
import dvns.milan.io.LOTLOCTransaction;
import dvns.milan.io.MilanIO;
import dvns.milan.io.PriorAuthTransaction;
import dvns.milan.io.ReferralsTransaction;
import dvns.milan.io.ResidenceTransaction;
import dvns.milan.io.ServiceTransaction;
import dvns.milan.io.TFCTransaction;
import dvns.milan.io.TestingTransaction;
import dvns.milan.io.TxPlanTransaction;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Implements Serializable, so every field type held here must also be serializable for a whole
 * chart to be written out. The three referral lists start empty, but the constructor replaces them
 * with whatever the transactions return.
 */
public class Chart implements Serializable
{
	private Patient _patient;
	private List<Residence> _residence;
	private List<Diagnosis> _diagnosis;
	private List<TxPlan> _txPlan;
	private List<Service> _services;
	private List<PriorAuth> _priorAuth;
	private List<Basic1> _basic1;
	private List<Basic2> _basic2;
	private List<CAR> _car;
	private List<Addendum> _addendum;
	private List<Testing> _testing;
	private List<ASI> _asi;
	private List<TFC> _tfc;
	private List<PAExtra> _paExtras;
	/**
	 * Shared review state. review, qa, getReviewLabel and send all read and change its
	 * pending-review map, pending QA entry, per-PA review lists and current PA directly.
	 */
	private ChartReview.Info _review;
	private List<Referral> _referrals = new ArrayList<Referral>();
	private List<ReferralExternal> _extReferrals = new ArrayList<ReferralExternal>();
	private List<ReferralReleaseLogEntry> _refRelLog = new ArrayList<ReferralReleaseLogEntry>();
	private List<LetterOfCollab> _locs;
	private List<LetterOfTerm> _lots;
	private List<PATermination> _pats;
	private List<LOTLOCNote> _notes;

	/**
	 * Throws before any fetch when patient is null. fullLoad only changes how many days of
	 * services are fetched, and every other section loads in full either way. An exception from
	 * any transaction propagates out of the constructor.
	 */
	public Chart(Session session, HTTPComm comm, Patient patient, boolean fullLoad) throws Exception
	{
		if (patient == null)
		{
			throw new Exception("Unable to access patient chart!");
		}

		int id = patient.getId();
		// Full load fetches 7 days of services and a light load fetches 1. The value is used only
		// by the service fetch below.
		int days = fullLoad ? 7 : 1;

		_patient = patient;
		_diagnosis = DiagnosisTransaction.get(id, comm, session);
		_residence = ResidenceTransaction.get(id, comm, session);
		// Treatment plans need the session's service, method and skill-area lists, which are
		// passed as separate arguments.
		_txPlan = TxPlanTransaction.get(id, session.getTxServices(), session.getTxMethods(), session.getSkillAreas(), comm);
		_referrals = ReferralsTransaction.getReferrals(id, comm);
		_extReferrals = ReferralsTransaction.getExtReferrals(id, comm);
		_refRelLog = ReferralsTransaction.getEntries(id, comm);
		_basic1 = Basic1Transaction.get(session, _patient, comm);
		_basic2 = Basic2Transaction.get(id, comm, session);
		_asi = ASITransaction.get(id, comm);
		_tfc = TFCTransaction.get(id, comm);
		_car = CARTransaction.get(id, comm, session);
		_addendum = AddendumTransaction.get(id, comm, session);
		_testing = TestingTransaction.get(id, comm, session);
		// Services receive this chart while it is still being built. Only the sections assigned
		// above are set at this point; the PA, extra, review and letter fields are still null.
		_services = ServiceTransaction.get(session, this, comm, days);
		// Must run after every form list passed to it has been loaded; the null argument is passed
		// as it stands.
		_priorAuth = PriorAuthTransaction.get(session, comm, patient, null, _diagnosis, _residence, _basic1, _basic2, _asi, _tfc, _car, _addendum, _testing);
		// Extras and review info both read _priorAuth, so they must follow it.
		_paExtras = PAExtra.load(id, _priorAuth, comm, session);
		_review = ChartReview.load(id, session, _priorAuth, comm);
		// The four letter and note loads receive this chart after every other section has been
		// set.
		_locs = LOTLOCTransaction.getLOCs(this, session, comm, _patient);
		_lots = LOTLOCTransaction.getLOTs(this, session, comm, _patient);
		_pats = LOTLOCTransaction.getPATs(this, session, comm, _patient);
		_notes = LOTLOCTransaction.getLOTLOCNotes(this, session, comm, _patient);
	}

	public Patient getPatient()
	{
		return _patient;
	}

	public List<Service> getServices()
	{
		return _services;
	}

	public List<PriorAuth> getPAs()
	{
		return _priorAuth;
	}

	public List<Residence> getResidences()
	{
		return _residence;
	}

	public List<Diagnosis> getDiagnoses()
	{
		return _diagnosis;
	}

	public List<Basic1> getBasic1s()
	{
		return _basic1;
	}

	public List<Basic2> getBasic2s()
	{
		return _basic2;
	}

	public List<CAR> getCARs()
	{
		return _car;
	}

	public List<Addendum> getAddendums()
	{
		return _addendum;
	}

	public List<Testing> getTestings()
	{
		return _testing;
	}

	public List<ASI> getASIs()
	{
		return _asi;
	}

	public List<TFC> getTFCs()
	{
		return _tfc;
	}

	public List<PAExtra> getPAExtras()
	{
		return _paExtras;
	}

	public List<TxPlan> getTxPlans()
	{
		return _txPlan;
	}

	public List<LetterOfCollab> getLOCs()
	{
		return _locs;
	}

	public List<LetterOfTerm> getLOTs()
	{
		return _lots;
	}

	public List<PATermination> getPATs()
	{
		return _pats;
	}

	public List<LOTLOCNote> getLOTLOCNotes()
	{
		return _notes;
	}

	public List<Referral> getReferrals()
	{
		return _referrals;
	}

	public List<ReferralExternal> getExtReferrals()
	{
		return _extReferrals;
	}

	public List<ReferralReleaseLogEntry> getReferralReleaseLog()
	{
		return _refRelLog;
	}

	public ChartReview.Info getReviewInfo()
	{
		return _review;
	}

	/**
	 * Each of the id lookups here delegates to IdUtils.find on its own list, using the given id.
	 */
	public TxPlan getTxPlan(int id)
	{
		return IdUtils.find(_txPlan, id);
	}

	public PriorAuth getPriorAuth(int id)
	{
		return IdUtils.find(_priorAuth, id);
	}

	public LetterOfCollab getLOC(int id)
	{
		return IdUtils.find(_locs, id);
	}

	public LetterOfTerm getLOT(int id)
	{
		return IdUtils.find(_lots, id);
	}

	public PATermination getPAT(int id)
	{
		return IdUtils.find(_pats, id);
	}

	public LOTLOCNote getLOTLOCNote(int id)
	{
		return IdUtils.find(_notes, id);
	}

	/**
	 * Returns null when either list is unloaded or paid is 0, so 0 is treated as "no PA". The loop
	 * does not stop at the first hit. When several extras point at the same PA, the last one in
	 * list order is returned.
	 */
	public PAExtra getPAExtraFromPA(int paid)
	{
		PAExtra extra = null;

		if (_paExtras != null
			&& _priorAuth != null
			&& paid != 0)
		{
			for (PAExtra paExtra : _paExtras)
			{
				if (paExtra.getPriorAuth() != null
					&& paExtra.getPriorAuth().getId() == paid)
				{
					extra = paExtra;
				}
			}
		}

		return extra;
	}

	/**
	 * Same scan as getPAExtraFromPA, but the extra must also have type CDC. For example, with a
	 * non-CDC extra and a CDC extra both on PA 12, asking for 12 returns the CDC one wherever it
	 * sits in the list.
	 */
	public PAExtra getPAExtraCDCFromPA(int paid)
	{
		PAExtra extra = null;

		if (_paExtras != null
			&& _priorAuth != null
			&& paid != 0)
		{
			for (PAExtra paExtra : _paExtras)
			{
				if (paExtra.getPriorAuth() != null
					&& paExtra.getPriorAuth().getId() == paid
					&& paExtra.getType() == PAExtra.Type.CDC)
				{
					extra = paExtra;
				}
			}
		}

		return extra;
	}

	/**
	 * Hash code and string form come from the patient alone, so two charts for the same patient
	 * hash alike whatever sections they loaded.
	 */
	public int hashCode()
	{
		return _patient.hashCode();
	}

	public String toString()
	{
		return _patient.toString();
	}

	/**
	 * Two charts match when their patients are equal. A null argument throws on the field access.
	 */
	public boolean equals(Chart chart)
	{
		return _patient.equals(chart._patient);

	}

	/**
	 * Finds an approved authorization with this code, with a payor of the same id, and whose
	 * effective-to-expiry range covers date, both ends inclusive. The authorization must sit in a
	 * PA with one of the listed statuses. Returns its PA number from the highest-id matching PA,
	 * or an empty string when nothing matches. Example: PAs 9 and 5 both match, and 9 is seen
	 * first; 5 > 9 fails, so 9's number stays.
	 */
	public String getPANumber(Payor payor, LocalDate date, Code code)
	{
		int n = 0;
		String pa = "";

		for (PriorAuth pauth : _priorAuth)
		{
			for (Authorization auth : pauth.getAuths())
			{
				// The try sits inside the inner loop. An exception from one authorization, such as
				// a null code on which equals is called, is printed and only that authorization is
				// skipped.
				try
				{
					if ((pauth.getStatus() == PriorAuth.PAStatus.FINAL
						|| pauth.getStatus() == PriorAuth.PAStatus.DEFUNCT
						|| pauth.getStatus() == PriorAuth.PAStatus.PREAPPROVED
						|| pauth.getStatus() == PriorAuth.PAStatus.TERMINATED
						|| pauth.getStatus() == PriorAuth.PAStatus.FINAL)
						&& auth.getCode().equals(code)
						&& auth.getStatus() == Authorization.AuthStatus.APPROVED
						&& auth.getPayor().getId() == payor.getId()
						&& DateUtils.betweenClosed(date, auth.getEffective(), auth.getExpires())
						&& (n == 0 || pauth.getId() > n))
					{
						n = pauth.getId();
						pa = auth.getPANumber();
					}
				}
				catch (Exception e)
				{
					System.out.println("Aaack! Blew up processing PA " + pauth);
				}
			}
		}

		return pa;
	}

	/**
	 * Starts from the current time and lowers it to the earliest computed effective date found.
	 * PAs without an effective date are ignored. When no date is earlier, the current time comes
	 * back, so the result is never null.
	 */
	public DateTime getInitialPADate()
	{
		DateTime date = new DateTime();

		for (PriorAuth pauth : _priorAuth)
		{
			DateTime pdate = pauth.computeEffective();

			if (pdate != null
				&& pdate.isBefore(date))
			{
				date = pdate;
			}
		}

		return date;
	}

	/**
	 * Runs the search below over this chart's own PAs.
	 */
	public PriorAuth findPreAuth(Facility facility, DateTime date)
	{
		return findPreAuth(_priorAuth, facility, date);
	}

	/**
	 * Picks the highest-id preauthorization that has status FINAL, DEFUNCT or PREAPPROVED, has an
	 * expiry date, and whose facility or CM facility is the very object passed in (reference
	 * comparison). The expiry date is turned into the start of the following day so the whole
	 * expiry day is covered. For example, an expiry of the 10th gives an upper bound of midnight
	 * starting the 11th.
	 */
	public PriorAuth findPreAuth(List<PriorAuth> pas, Facility facility, DateTime date)
	{
		PriorAuth pa = null;

		for (PriorAuth _pa : pas)
		{
			PriorAuth.PAStatus status = _pa.getStatus();

			if ((status == PriorAuth.PAStatus.FINAL
				|| status == PriorAuth.PAStatus.DEFUNCT
				|| status == PriorAuth.PAStatus.PREAPPROVED)
				&& (_pa.getFacility() == facility || _pa.getCMFacility() == facility)
				&& (pa == null || _pa.getId() > pa.getId())
				&& _pa.getPAType() == PriorAuth.PAType.PREAUTH
				&& _pa.getExpires() != null
				&& DateUtils.between(date, _pa.getEffective(), _pa.getExpires().plusDays(1).toDateTimeAtStartOfDay()))
			{
				pa = _pa;
			}
		}

		return pa;
	}

	/**
	 * Filters on FINAL, DEFUNCT, PREAPPROVED or TERMINATED status and on the facility by
	 * reference. FIRSTCONTACT PAs match on their own effective-to-expiry range. Other PAs match
	 * when any approved authorization covers the date. The highest id among the matches wins.
	 */
	public PriorAuth findPA(Facility facility, LocalDate date)
	{
		PriorAuth pa = null;

		for (PriorAuth _pa : _priorAuth)
		{
			PriorAuth.PAStatus status = _pa.getStatus();

			if ((status == PriorAuth.PAStatus.FINAL
				|| status == PriorAuth.PAStatus.DEFUNCT
				|| status == PriorAuth.PAStatus.PREAPPROVED
				|| status == PriorAuth.PAStatus.TERMINATED)
				&& (_pa.getFacility() == facility || _pa.getCMFacility() == facility))
			{
				if (_pa.getPAType() == PriorAuth.PAType.FIRSTCONTACT)
				{
					// The PA's effective value is cut down to its date here so that both bounds
					// are dates.
					if (DateUtils.betweenClosed(date, _pa.getEffective().toLocalDate(), _pa.getExpires())
						&& (pa == null || _pa.getId() > pa.getId()))
					{
						pa = _pa;
					}
				}
				else
				{
					for (Authorization auth : _pa.getAuths())
					{
						if (auth.getStatus() == Authorization.AuthStatus.APPROVED
							&& DateUtils.betweenClosed(date, auth.getEffective(), auth.getExpires())
							&& (pa == null || _pa.getId() > pa.getId()))
						{
							pa = _pa;
						}
					}
				}

				// Fallback for the expiry day. When nothing has been picked yet, a PA expiring
				// exactly on date is taken even though no range matched. This runs inside the
				// loop, so a later higher-id PA that matches a range still replaces it.
				if (pa == null
					&& _pa.getExpires() != null
					&& date.isEqual(_pa.getExpires()))
				{
					pa = _pa;
				}
			}
		}

		return pa;
	}

	/**
	 * Uses the same status and facility filter as the two-argument form, but has no expiry-day
	 * fallback. For PAs other than FIRSTCONTACT, the code matters only when it is non-null and
	 * flagged REQ_AUTH; then the approved authorization must carry that exact code. Otherwise any
	 * approved authorization covering the date matches.
	 */
	public PriorAuth findPA(Facility facility, Code code, LocalDate date)
	{
		PriorAuth pa = null;

		for (PriorAuth _pa : _priorAuth)
		{
			PriorAuth.PAStatus status = _pa.getStatus();

			if ((status == PriorAuth.PAStatus.FINAL
				|| status == PriorAuth.PAStatus.DEFUNCT
				|| status == PriorAuth.PAStatus.TERMINATED
				|| status == PriorAuth.PAStatus.PREAPPROVED)
				&& (_pa.getFacility() == facility || _pa.getCMFacility() == facility))
			{
				if (_pa.getPAType() == PriorAuth.PAType.FIRSTCONTACT)
				{
					if (DateUtils.betweenClosed(date, _pa.getEffective().toLocalDate(), _pa.getExpires())
						&& (pa == null || _pa.getId() > pa.getId()))
					{
						pa = _pa;
					}
				}
				else
				{
					for (Authorization auth : _pa.getAuths())
					{
						if ((code == null || !code.getFlag(Code.Flags.REQ_AUTH)
							|| auth.getCode().equals(code))
							&& auth.getStatus() == Authorization.AuthStatus.APPROVED
							&& DateUtils.betweenClosed(date, auth.getEffective(), auth.getExpires())
							&& (pa == null || _pa.getId() > pa.getId()))
						{
							pa = _pa;
						}
					}
				}
			}
		}

		return pa;
	}

	/**
	 * Returns an action label, or null when none applies. A label needs a current review PA, CLERK
	 * or CHARTPAVIEW permission, and pa either null or the PA under review. Pending reviews take
	 * precedence and give "Review"; with none pending, a pending QA gives "QA".
	 */
	public String getReviewLabel(Session session, PriorAuth pa)
	{
		if (_review.getPriorAuth() != null
			&& (session.hasPerm(Session.Perm.CLERK)
				|| session.hasPerm(Session.Perm.CHARTPAVIEW))
			&& (pa == null
				|| pa.getId() == _review.getPriorAuth().getId()))
		{
			if (_review._uncompletedReviews.size() > 0)
			{
				return "Review";
			}
			else if (_review._uncompletedQA != null)
			{
				return "QA";
			}
		}

		return null;
	}

	/**
	 * Needs a TxPlans editor on the panel. checkSaved is asked before each completion, and a false
	 * answer returns at once; reviews already completed earlier in that loop stay completed, and
	 * the session is not written. Each path that finishes its work writes the session quietly
	 * through io.
	 */
	public void review(ChartPanel panel, Session session, MilanIO io)
	{
		//
		// Completes the user's pending reviews. Once all reviews are done the patient's
		// QA therapists are added; completing the QA review sets the PA back to proposed.
		//

		/* Local date */

		LocalDate now = new LocalDate();
		// Pending reviews are handled first. The QA branch runs only when no review is pending.
		boolean isReview = _review._uncompletedReviews.size() > 0;

		if (!isReview
			&& _review._uncompletedQA == null)
		{
			MsgDlg.showError(panel, "No review in process.");
		}
		else
		{
			/*
			* Reviews need an active TxPlan editor.
			*/

			Editor txplaned = panel.getEditor("TxPlans");

			if (txplaned == null)
			{
				MsgDlg.showError(panel, "Unable to review TxPlan");
			}
			else if (isReview)
			{
				//
				// Complete every pending review that belongs to the user.
				//

				int reviewCount = 0;

				for (Therapist therapist : session.getUserTherapists(now))
				{
					// The pending map is keyed by therapist, so a user linked to several
					// therapists can complete several reviews in one call.
					ChartReview cr = _review._uncompletedReviews.get(therapist);

					if (cr != null)
					{
						if (!panel.checkSaved())
						{
							return;
						}

						cr.complete();
						_review._uncompletedReviews.remove(therapist);
						reviewCount++;
					}
				}

				// When nothing was completed, the PA's review list is used to tell a user who has
				// already reviewed from one who was never a reviewer.
				if (reviewCount == 0)
				{
					List<ChartReview> cl = _review._map.get(_review.getPriorAuth());
					boolean isReviewer = false;

					for (ChartReview cr : _review._map.get(_review.getPriorAuth()))
					{
						for (Therapist therapist : session.getUserTherapists(now))
						{
							if (cr.getTherapist().equals(therapist))
							{
								isReviewer = true;
							}
						}
					}

					MsgDlg.showError(panel, isReviewer ? "You have already reviewed this chart." : "You aren't a reviewer for this chart.");
				}
				else
				{
					// Once the last review is done, every patient therapist with role QA or BOTH
					// is made the pending QA and appended to the PA's review list. Each pass
					// replaces _uncompletedQA, so it ends up holding the entry for the last such
					// therapist.
					if (_review._uncompletedReviews.size() == 0)
					{
						List<ChartReview> cl = _review._map.get(_review.getPriorAuth());

						for (PatientTherapist pt : session.getPatientTherapist().get(_patient.getId()))
						{
							if (pt.getRole() == PatientTherapist.Role.QA
								|| pt.getRole() == PatientTherapist.Role.BOTH)
							{
								Therapist therapist = pt.getTherapist();

								_review._uncompletedQA = new ChartReview(therapist, ChartReview.Role.QA);
								cl.add(_review._uncompletedQA);

								// When the list then has exactly two entries and the first
								// reviewer is this QA therapist, the QA is completed at once. An
								// example is a single reviewer who is also the patient's QA.
								if (cl.size() == 2
									&& cl.get(0).getTherapist().equals(therapist))
								{
									qa(txplaned);
								}
							}
						}
					}

					io.putSessionQuiet(session);
				}
			}
			else
			{
				// Only the therapist on the pending QA can complete it. qa clears _uncompletedQA,
				// so the error below appears only when no user therapist matched.
				for (Therapist therapist : session.getUserTherapists(now))
				{
					if (_review._uncompletedQA.getTherapist().equals(therapist))
					{
						if (!panel.checkSaved())
						{
							return;
						}
						else
						{
							qa(txplaned);
							io.putSessionQuiet(session);
							break;
						}
					}
				}

				if (_review._uncompletedQA != null)
				{
					MsgDlg.showError(panel, "You aren't the QA for this chart.");
				}
			}
		}
	}

	/**
	 * Completes the pending QA, sets the reviewed PA back to PROPOSED, and clears both the pending
	 * QA and the review's current PA. It then calls revert on the TxPlan editor when one is given.
	 * Callers must make sure the pending QA and the review PA are both set, since both are
	 * dereferenced here.
	 */
	private void qa(Editor txplaned)
	{
		_review._uncompletedQA.complete();  /* Complete QA review. */
		_review.getPriorAuth().setStatus(PriorAuth.PAStatus.PROPOSED);
		_review._uncompletedQA = null;
		_review.setPriorAuth(null);

		if (txplaned != null)
		{
			txplaned.revert();
		}
	}

	/**
	 * Returns null when offline or when send reports no errors; otherwise it returns the first
	 * error string. Unless quiet is set, all errors are shown in dialogs first. Exceptions from
	 * send propagate.
	 */
	public String save(Session session, MilanIO io, boolean quiet) throws Exception
	{
		String error = null;

		if (io.isOnline())
		{
			List<Object> errs = send(session, io);

			if (!quiet
				&& errs != null)
			{
				int n = 0;
				String s = "";
				Iterator<Object> it = errs.iterator();

				// Show the errors in batches of 20.
				while (it.hasNext())
				{
					// The else branch shows a batch without taking the next element, so that
					// element is read on the following pass. For example, 45 errors give dialogs
					// of 20, 20 and then 5, the last shown after the loop.
					if (n < 20)
					{
						n++;
						s += ("\n" + (String) it.next());
					}
					else
					{
						n = 0;
						MsgDlg.showError(null, s);
						s = "";
					}
				}

				if (n > 0)
				{
					MsgDlg.showError(null, s);
				}
			}

			if (errs != null
				&& errs.size() > 0)
			{
				// Elements are cast to String, so a non-String error would throw
				// ClassCastException here.
				error = (String) errs.get(0);
			}
		}

		return error;
	}

	/**
	 * Returns the three-tab array when ipbh is true and the ten-tab array otherwise.
	 */
	public String[] getTxPlanTabNames(boolean ipbh)
	{
		String[] TxPlanTabsOPBH = {"Basic", "Residence", "Diagnosis"};
		String[] TxPlanTabsIPBH = {"Basic", "Residence", "Diagnosis", "CAR", "BasicCDC",
				"ASI", "TFC", "Testing", "Addendum", "Goals"};

		return (ipbh) ? TxPlanTabsOPBH : TxPlanTabsIPBH;
	}

	/**
	 * True only when both the residence list and the Basic1 list hold at least one entry. As a
	 * side effect, a false result resets a NOPARTIAL warning on the patient to NONE.
	 */
	public boolean hasPartial()
	{
		boolean partial = true;

		List<Residence> residences = getResidences();

		if (residences == null
			|| residences.size() == 0)
		{
			partial = false;
		}

		List<Basic1> basic1s = getBasic1s();

		if (basic1s == null
			|| basic1s.size() == 0)
		{
			partial = false;
		}

		if (!partial
			&& _patient.getWarning() == Patient.Warning.NOPARTIAL)
		{
			_patient.setWarning(Patient.Warning.NONE);
		}

		return partial;
	}

	/**
	 * Residence, Diagnosis, Goals and Basic always show. Every other tab depends on program flags.
	 * These come from the patient's programs when pa is null, and otherwise from the PA's program
	 * type and main payor.
	 */
	public boolean showTxPlanTab(Session session, PriorAuth pa, ChartPanel panel, String tab)
	{
		//
		// Basic tabs
		//

		if (tab.equals("Residence")
			|| tab.equals("Diagnosis")
			|| tab.equals("Goals")
			|| tab.equals("Basic"))
		{
			return true;
		}

		//
		// Compute flags
		//

		boolean TFC = false;
		boolean clientType = false;
		boolean inpatient = false;
		boolean behavioral = false;
		boolean substance = false;
		boolean outpatient = false;
		boolean maintenance = false;

		if (pa == null)
		{
			Patient patient = panel.getChart().getPatient();

			for (Program program : session.getPatientPrograms(patient.getId(), patient.getDischarged()))
			{
				if (program.getProgramType().isTFC())
				{
					TFC = true;
				}

				if (program.getProgramType().isIPBH()
					|| program.getProgramType().isResidential())
				{
					inpatient = true;
				}

				if (program.getProgramType().isIntegrated()
					|| program.getProgramType().isMentalHealth()
					|| program.getProgramType().isPsych())
				{
					behavioral = true;
				}

				if (program.getProgramType().isIntegrated()
					|| program.getProgramType().isSubstanceAbuse())
				{
					substance = true;
				}

				if (program.getProgramType().isPHP())
				{
					outpatient = true;
				}

				if (program.getProgramType().isMaint())
				{
					maintenance = true;
				}

				// This sits inside the program loop, so the payor check repeats once per program
				// but only ever sets clientType. With no programs it never runs, and clientType
				// stays false.
				for (PatientPayorSet pps : session.getPatientPayorSets(patient))
				{
					if (pps.getPayor().getBillType() == Payor.BillType.OKDMH
						|| pps.getPayor().getBillType() == Payor.BillType.OKMEDICAID)
					{
						clientType = true;
					}
				}
			}
		}
		else
		{
			if (pa.getProgramType().isTFC())
			{
				TFC = true;
			}

			if (pa.getProgramType().isIPBH()
				|| pa.getProgramType().isResidential())
			{
				inpatient = true;
			}

			if (pa.getProgramType().isIntegrated()
				|| pa.getProgramType().isMentalHealth()
				|| pa.getProgramType().isPsych())
			{
				behavioral = true;
			}

			if (pa.getProgramType().isIntegrated()
				|| pa.getProgramType().isSubstanceAbuse())
			{
				substance = true;
			}

			if (pa.getProgramType().isPHP())
			{
				outpatient = true;
			}

			if (pa.getProgramType().isMaint())
			{
				maintenance = true;
			}

			if (pa.getMainPayor().getBillType() == Payor.BillType.OKDMH
				|| pa.getMainPayor().getBillType() == Payor.BillType.OKMEDICAID)
			{
				clientType = true;
			}
		}

		//
		// Determine whether to include CDC-Specific tabs
		//

		if (outpatient
			&& tab.equals("BasicCDC"))
		{
			return true;
		}

		/* Determine whether to include the program-specific tabs. */

		if (behavioral
			|| substance
			|| inpatient
			|| TFC
			|| maintenance)
		{
			//
			// Addendum and testing are shown for all of these programs.
			//

			if (tab.equals("Addendum")
				|| tab.equals("Testing"))
			{
				return true;
			}

			// A TFC flag narrows the program tabs to TFC, plus the Addendum and Testing tabs
			// accepted above. It hides CAR, ASI and payor-based BasicCDC even when other flags are
			// set. For example, with TFC and a behavioral program together, the tab CAR returns
			// false.
			if (TFC)
			{
				return tab.equals("TFC");  /* Only show TFC. */
			}
			else
			{
				// Outside PHP, BasicCDC needs a payor whose bill type is OKDMH or OKMEDICAID.
				if (clientType
					&& tab.equals("BasicCDC"))
				{
					return true;
				}

				if (tab.equals("CAR")
					|| tab.equals("ASI"))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Program flags come from the patient's programs or from the PA. A PA whose status is not
	 * REVIEW, PROPOSED or COMPLETED gets editors over the forms stored on that PA, built without
	 * the panel. Otherwise the editors are bound to the panel, work on this chart's own lists and
	 * receive userview. Goals is handled after both branches. An unknown name prints a message and
	 * returns null.
	 */
	public Editor getEditor(Session session, MilanIO io, PriorAuth auth, ChartPanel panel, String text, boolean userview)
	{
		boolean isBhTxPlan = false;
		boolean isIPBH = false;

		if (auth == null)
		{
			LocalDate now = new LocalDate();
			Patient patient = panel.getChart().getPatient();
			// getDischarged must return a date even for a patient still in care, because isBefore
			// is called on it without a null check.
			LocalDate date = (patient.getDischarged().isBefore(now)) ? patient.getDischarged() : now;

			// Programs as of today, or as of discharge for a discharged patient.
			for (Program program : session.getPatientPrograms(patient.getId(), date))
			{
				if (program.getProgramType().isIPBH()
					|| program.getProgramType().isOPBH())
				{
					isBhTxPlan = true;
				}

				if (program.getProgramType().isIPBH())
				{
					isIPBH = true;
				}
			}
		}
		else
		{
			if (auth.getProgramType().isIPBH()
				|| auth.getProgramType().isOPBH())
			{
				isBhTxPlan = true;
			}

			if (auth.getProgramType().isIPBH())
			{
				isIPBH = true;
			}
		}

		if (auth != null
			&& auth.getStatus() != PriorAuth.PAStatus.REVIEW
			&& auth.getStatus() != PriorAuth.PAStatus.PROPOSED
			&& auth.getStatus() != PriorAuth.PAStatus.COMPLETED)
		{
			//
			// Show the forms stored with the PA, without a panel.
			//

			if (text.equals("Basic"))
			{
				return new Basic1Editor(session, this, auth.getBasic1(), isBhTxPlan, false);
			}
			else if (text.equals("Residence"))
			{
				return new ResidenceEditor(session, this, isBhTxPlan, auth.getResidence());
			}
			else if (text.equals("Diagnosis"))
			{
				return new DiagnosisEditor(session, isBhTxPlan, auth.getDiagnosis());
			}
			else if (text.equals("Addendum"))
			{
				return new AddendumEditor(session, auth.getAddendum(), false);
			}
			else if (text.equals("Testing"))
			{
				return new TestingEditor(session, auth.getTesting(), false);
			}
			else if (text.equals("ASI"))
			{
				return new ASIEditor(session, auth.getASI(), false);
			}
			else if (text.equals("BasicCDC"))
			{
				return new Basic2Editor(session, auth.getBasic2(), isIPBH, false);
			}
			else if (text.equals("CAR"))
			{
				return new CAREditor(session, auth.getCAR());
			}
			else if (text.equals("TFC"))
			{
				return new TFCEditor(session, auth.getTFC(), false);
			}
		}
		else  // No PA, or a review, proposed or completed PA: edit the chart's forms.
		{
			if (text.equals("Basic"))
			{
				return new Basic1Editor(panel, session, this, isBhTxPlan, userview);
			}
			else if (text.equals("Residence"))
			{
				return new ResidenceEditor(panel, session, this, isBhTxPlan, userview);
			}
			else if (text.equals("Diagnosis"))
			{
				return new DiagnosisEditor(panel, session, this, isBhTxPlan, userview);
			}
			else if (text.equals("Addendum"))
			{
				return new AddendumEditor(panel, session, this, userview);
			}
			else if (text.equals("Testing"))
			{
				return new TestingEditor(panel, session, this.getTestings(), userview);
			}
			else if (text.equals("ASI"))
			{
				return new ASIEditor(panel, session, this, userview);
			}
			else if (text.equals("BasicCDC"))
			{
				return new Basic2Editor(panel, session, this, isIPBH, userview);
			}
			else if (text.equals("CAR"))
			{
				return new CAREditor(panel, session, this, userview);
			}
			else if (text.equals("TFC"))
			{
				return new TFCEditor(panel, session, this, userview);
			}
		}

		// Goals is in neither branch above, so every status reaches this point. A null, REVIEW or
		// PROPOSED PA gets a panel-bound editor. Any other status gets a standalone editor over
		// the plan list, with the PA's authorized plan when FINAL and its requested plan
		// otherwise. So a COMPLETED PA, which edits chart forms in the other tabs, takes the
		// standalone editor here.
		if (text.equals("Goals"))
		{
			return (auth == null
				|| auth.getStatus() == PriorAuth.PAStatus.REVIEW
				|| auth.getStatus() == PriorAuth.PAStatus.PROPOSED)
				? new TxPlanEditor(panel, session, io, this, isBhTxPlan)
				: new TxPlanEditor(session, io, this.getTxPlans(), this.getPatient(), (auth.getStatus() == PriorAuth.PAStatus.FINAL) ? auth.getTxPlanAuth() : auth.getTxPlanReq(), isBhTxPlan);
		}
		else
		{
			System.out.println("getEditor: Unknown tab '" + text + "'!");
		}

		return null;
	}

	/**
	 * When online, writes the whole chart and returns the error strings collected from services;
	 * offline, it returns an empty list. Each form section is sent item by item. An item whose
	 * send returns true sets reSend and becomes that section's sent entry. If reSend is set, every
	 * PROPOSED PA then goes out again as a new revision carrying those entries' ids.
	 */
	public List<Object> send(Session session, MilanIO io) throws Exception
	{
		boolean reSend = false;
		int id = _patient.getId();
		// Read once before any send, so the warning checks below compare against the value at
		// entry even after setWarning changes the patient.
		Patient.Warning warning = _patient.getWarning();
		List<Object> errs = new ArrayList<Object>();

		if (io.isOnline())
		{
			Addendum addendumSent = null;
			Address addressSent = null;
			ASI asiSent = null;
			Basic1 basic1Sent = null;
			Basic2 basic2Sent = null;
			CAR CARSent = null;
			Diagnosis diagnosisSent = null;
			Residence residenceSent = null;
			Testing testingSent = null;
			TFC TFCSent = null;
			TxPlan txPlanSent = null;

			// Addresses come from the session rather than from this chart. They are sent and
			// marked like the chart's own sections.
			List<Address> addresses = session.getPatientAddresses(id);

			/*
			* Send each chart section, keeping the last entry sent (or else the latest one)
			* so proposed PAs can be resent against them.
			*/

			if (_basic1 != null)
			{
				for (Basic1 basic1 : _basic1)
				{
					if (basic1.send(id, io.getComm()))
					{
						reSend = true;
						basic1Sent = basic1;
					}
				}

				// When no item in the section was sent, the last list entry is used, so a resent
				// PA still refers to that section. An empty or null list leaves it null, which
				// goes out as id 0. Every section below uses the same fallback.
				if (basic1Sent == null
					&& _basic1.size() > 0)
				{
					basic1Sent = _basic1.get(_basic1.size() - 1);
				}
			}

			if (_basic2 != null)
			{
				for (Basic2 basic2 : _basic2)
				{
					if (basic2.send(id, io.getComm()))
					{
						reSend = true;
						basic2Sent = basic2;
					}
				}

				if (basic2Sent == null
					&& _basic2.size() > 0)
				{
					basic2Sent = _basic2.get(_basic2.size() - 1);
				}
			}

			if (_car != null)
			{
				for (CAR car : _car)
				{
					if (car.send(id, io.getComm()))
					{
						reSend = true;
						CARSent = car;
					}
				}

				if (CARSent == null
					&& _car.size() > 0)
				{
					CARSent = _car.get(_car.size() - 1);
				}
			}

			if (_addendum != null)
			{
				for (Addendum addendum : _addendum)
				{
					if (addendum.send(id, io.getComm()))
					{
						reSend = true;
						addendumSent = addendum;
					}
				}

				if (addendumSent == null
					&& _addendum.size() > 0)
				{
					addendumSent = _addendum.get(_addendum.size() - 1);
				}
			}

			if (_testing != null)  /* Testing entries. */
			{
				for (Testing testing : _testing)
				{
					if (testing.send(id, io.getComm()))
					{
						reSend = true;
						testingSent = testing;
					}
				}

				if (testingSent == null
					&& _testing.size() > 0)
				{
					testingSent = _testing.get(_testing.size() - 1);
				}
			}

			if (_diagnosis != null)  /* Diagnoses. */
			{
				for (Diagnosis diagnosis : _diagnosis)
				{
					if (diagnosis.send(id, io.getComm()))
					{
						reSend = true;
						diagnosisSent = diagnosis;
					}
				}

				if (diagnosisSent == null
					&& _diagnosis.size() > 0)
				{
					diagnosisSent = _diagnosis.get(_diagnosis.size() - 1);
				}
			}

			if (addresses != null)
			{
				for (Address address : addresses)
				{
					if (address.send(id, io.getComm()))
					{
						reSend = true;
						addressSent = address;
					}
				}

				if (addressSent == null
					&& addresses.size() > 0)
				{
					addressSent = addresses.get(addresses.size() - 1);
				}
			}

			if (_residence != null)  /* Residences. */
			{
				for (Residence residence : _residence)
				{
					if (residence.send(id, io.getComm()))
					{
						reSend = true;
						residenceSent = residence;
					}
				}

				if (residenceSent == null
					&& _residence.size() > 0)
				{
					residenceSent = _residence.get(_residence.size() - 1);
				}
			}

			if (_txPlan != null)  /* TxPlans. */
			{
				for (TxPlan txplan : _txPlan)
				{
					if (txplan.send(id, io.getComm()))
					{
						reSend = true;
						txPlanSent = txplan;
					}
				}

				if (txPlanSent == null
					&& _txPlan.size() > 0)
				{
					txPlanSent = _txPlan.get(_txPlan.size() - 1);
				}
			}

			if (_asi != null)  /* ASIs. */
			{
				for (ASI asi : _asi)
				{
					if (asi.send(id, io.getComm()))
					{
						reSend = true;
						asiSent = asi;
					}
				}

				if (asiSent == null
					&& _asi.size() > 0)
				{
					asiSent = _asi.get(_asi.size() - 1);
				}
			}

			if (_tfc != null)  /* TFCs. */
			{
				for (TFC tfc : _tfc)
				{
					if (tfc.send(id, io.getComm()))
					{
						reSend = true;
						TFCSent = tfc;
					}
				}

				if (TFCSent == null
					&& _tfc.size() > 0)
				{
					TFCSent = _tfc.get(_tfc.size() - 1);
				}
			}

			/* Save: Referrals. */

			if (_referrals != null)
			{
				// Sending referrals, external referrals and release-log entries never sets reSend,
				// and their results are ignored.
				for (Referral ref : _referrals)
				{
					ref.send(id, io.getComm());
				}
			}

			/* Save: External referrals. */

			if (_extReferrals != null)
			{
				for (ReferralExternal referral : _extReferrals)
				{
					referral.send(id, io.getComm());
				}
			}

			/* Save: Referral release log. */

			if (_refRelLog != null)
			{
				for (ReferralReleaseLogEntry entry : _refRelLog)
				{
					entry.send(id, io.getComm());
				}
			}

			/* Save: PAs. */

			for (PriorAuth pa : _priorAuth)
			{
				// An unsaved PA (id 0) clears a TPR or NOTXPLAN warning on the patient.
				if (pa.getId() == 0
					&& (warning == Patient.Warning.TPR
					|| warning == Patient.Warning.NOTXPLAN))
				{
					_patient.setWarning(Patient.Warning.NONE);
				}

				//
				// When any chart section was sent, a proposed PA is resent as a new
				// revision pointing at the latest sections.
				//

				if (reSend
					&& pa.getStatus() == PriorAuth.PAStatus.PROPOSED)
				{
					// Marks the PA dirty before sending it. The revision sent is one past the
					// current revision's id; for example, revision 3 goes out as 4. The complexity
					// is sent as its id plus one, and as 0 when absent. Sections with no entry are
					// sent as 0.
					pa.setDirty();
					pa.send(
						session,
						id,
						io.getComm(),
						pa.getPARevision().getId() + 1,
						pa.getCMFacility().getId(),
						basic1Sent == null ? 0 : basic1Sent.getId(),
						basic2Sent == null ? 0 : basic2Sent.getId(),
						(pa.getComplexity() == null) ? 0 : pa.getComplexity().getId() + 1,
						CARSent == null ? 0 : CARSent.getId(),
						addendumSent == null ? 0 : addendumSent.getId(),
						testingSent == null ? 0 : testingSent.getId(),
						asiSent == null ? 0 : asiSent.getId(),
						TFCSent == null ? 0 : TFCSent.getId(),
						(pa.getCMFPS() == null) ? 0 : pa.getCMFPS().getSet(),
						pa.getReviewer(),
						txPlanSent == null ? 0 : txPlanSent.getId(),
						0,
						diagnosisSent == null ? 0 : diagnosisSent.getId(),
						residenceSent == null ? 0 : residenceSent.getId());
				}
				else
				{
					pa.send(session, id, io.getComm());  /* Not a PA w/revision. */
				}

				// Review entries are sent after their PA. They are found by using the PA object
				// itself as the key into the review map.
				List<ChartReview> crList = _review._map.get(pa);

				if (crList != null)
				{
					for (ChartReview cr : crList)
					{
						cr.send(id, pa, io.getComm());
					}
				}
			}

			/* Save: PAExtra entries. */

			for (PAExtra paExtra : _paExtras)
			{
				// Extras are sent only after every PA and its reviews have gone out.
				paExtra.send(id, io.getComm());
			}

			/* Save: Services. */

			if (_services != null)
			{
				for (Service service : _services)
				{
					// An unsaved service (id 0) clears a NOTE30, NOTE60 or NOTE90 warning, the
					// same way a new PA clears the plan warnings above.
					if (service.getId() == 0
						&& (warning == Patient.Warning.NOTE30
						|| warning == Patient.Warning.NOTE60
						|| warning == Patient.Warning.NOTE90))
					{
						_patient.setWarning(Patient.Warning.NONE);
					}

					// Only service sends add errors. This list is what save shows and reports
					// back.
					errs.addAll(service.send(io, session));
				}
			}
		}

		return errs;
	}
}
