/*
 * Describes the column layouts of the report queries, keyed by an int type id that is the position
 * of the query's description in DESCS. getR1Struct and getR2Struct switch on that description and
 * build a fresh list of {name, type, pixel width, character width} rows for the first and second
 * result set. Runs of columns are shared through getNoteStruct, addGroups and addAging.
 * getFooterTypes derives the ids that have a footer from FOOTERS, and ReportType names the menu
 * reports by description. All state lives in static arrays, so any instance gives the same
 * answers.
 */
package dvns.milan.data;

import dvns.data.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The report queries run through DVNS_RunQuery. The index of a description in getTypeDescs is the
 * type id written on the wire, and getR1Struct/getR2Struct give the columns of the two result sets
 * the server sends back for that id, each entry { name, type, pixel width, char width }. The report
 * classes read several of these columns by index, so a column may be added at the end but never
 * moved. Query prints the signature block only for ids 1 and 12, whose columns 4 and 5 are the
 * patient and the therapist.
 */
public class ReportStruct implements Query.QueryStruct
{
	/**
	 * The reports of the Reports menu and panel, in menu order. toString is the description of the
	 * report's main query, which PatientReport.open matches against its query type.
	 */
	public static enum ReportType
	{
		/**
		 * Declaration order is the menu order and is unrelated to the type ids. For example,
		 * NOTEDETAILED is ordinal 7, but its description "NoteDetail" sits at position 1 of DESCS.
		 * Each of the 28 descriptions below is also an entry of DESCS.
		 */
		PATIENT("Patient"),
		PATIENTAGING("PatientAging"),
		ELIGIBILITY("Eligibility"),
		CDC("CDC"),
		PRIORAUTH("PriorAuth"),
		AUTHDETAILED("AuthDetail"),
		AUTHSUMMARY("AuthSummary"),
		NOTEDETAILED("NoteDetail"),
		NOTESUMMARY("NoteSummary"),
		/**
		 * DOUBLEBILL's rows use the same 13-column note layout as NOTEDETAILED, since both
		 * descriptions fall to getNoteStruct. Its second result set carries only Minutes, not
		 * Minutes and Units.
		 */
		DOUBLEBILL("NoteDoubleBill"),
		/**
		 * NOTEBARCODE is id 9. Its layout comes from getBarCodeStruct, whose order differs from
		 * the note layout: Therapist comes before Patient and Minutes is a FLOAT.
		 */
		NOTEBARCODE("NoteBarCode"),
		CLAIMDETAILED("ClaimDetail"),
		CLAIMSUMMARY("ClaimSummary"),
		CIDETAILED("ClaimItemDetail"),
		CISUMMARY("ClaimItemSummary"),
		CIAGING("ClaimItemAging"),
		CLAIMITEMRESULT("ClaimItemResult"),
		BILLING("Billing"),
		RA("RA"),
		/**
		 * PAYROLL2 stands for the "Payroll" query, id 23, whose rows begin with a hidden
		 * TherapistID key.
		 */
		PAYROLL2("Payroll"),
		PAYROLLDETAILED("PayrollDetail"),
		LOT("LetterOfTerm"),
		LOC("LetterOfCollab"),
		DMHNOTE("DMHNotices"),
		PATERM("PATermination"),
		/**
		 * Only two of the four historical descriptions have a constant here. HistoricalPatient and
		 * HistoricalCodeGroup, like ViewBilling, ViewRA, NoteDetailAdmin and the administration
		 * lookups, are in DESCS but not in the menu: 12 descriptions in all.
		 */
		HISTORICALDATASUMMARY("HistoricalSummary"),
		HISTORICALDATADETAILED("HistoricalDetailed"),
		/**
		 * Last in menu order, yet its type id is 32.
		 */
		TPSREPORT("TPSReport");

		/**
		 * Must stay equal, character for character, to the DESCS entry it stands for, because the
		 * report is matched to its query by this text.
		 */
		private String _desc;

		private ReportType(String desc)
		{
			_desc = desc;
		}

		/**
		 * Gives the description, not the constant name, so DOUBLEBILL prints as "NoteDoubleBill"
		 * and PAYROLL2 as "Payroll".
		 */
		public String toString()
		{
			return _desc;
		}
	}

	/**
	 * Position is the type id sent to the server. NoteDetail and NoteDetailAdmin must stay at 1 and
	 * 12 for the signature block.
	 */
	private static final String[] DESCS =
	{
		"Patient", "NoteDetail", "PatientAging", "Eligibility", "CDC", "PriorAuth", "AuthDetail",
		"AuthSummary", "NoteDoubleBill", "NoteBarCode", "NoteSummary", "PayrollDetail", "NoteDetailAdmin",
		"ClaimDetail", "ClaimSummary", "ClaimItemDetail", "ClaimItemSummary", "ClaimItemAging",
		"ClaimItemResult", "Billing", "ViewBilling", "RA", "ViewRA", "Payroll", "LetterOfTerm",
		"LetterOfCollab", "DMHNotices", "PATermination", "HistoricalSummary", "HistoricalDetailed",
		"HistoricalPatient", "HistoricalCodeGroup", "TPSReport", "Client", "Therapist", "User",
		"Facility", "PayorRates", "RetailRates", "PayscaleRates"
	};

	/**
	 * Types whose second result set is a totals row (or, for PayscaleRates, the rates table), which
	 * Query prints and exports after the rows.
	 */
	private static final String[] FOOTERS =
	{
		"AuthDetail", "AuthSummary", "Billing", "CDC", "ClaimDetail", "ClaimSummary", "ClaimItemDetail",
		"ClaimItemSummary", "ClaimItemResult", "ClaimItemAging", "NoteDetail", "NoteDetailAdmin",
		"NoteDoubleBill", "NoteSummary", "Payroll", "PayrollDetail", "RA", "ViewBilling", "ViewRA",
		"PayscaleRates"
	};

	/**
	 * Holds no state; every method reads only the static arrays or builds new lists.
	 */
	public ReportStruct()
	{
	}

	/**
	 * Builds a new ArrayList on each call from values(), in declaration order. A caller may remove
	 * reports it will not offer without affecting the enum or later calls.
	 */
	public static List<ReportType> getRunnable()
	{
		return new ArrayList<ReportType>(Arrays.asList(ReportType.values()));
	}

	/**
	 * Returns the shared array itself, not a copy. Its 40 positions are the ids, from 0
	 * ("Patient") to 39 ("PayscaleRates"), so writing into it would change ids for every caller.
	 */
	public String[] getTypeDescs()
	{
		return DESCS;
	}

	/**
	 * Walks DESCS rather than FOOTERS, so the ids come out ascending whatever order FOOTERS is in:
	 * 1, 4, 6, 7, 8, 10, 11, 12, 13 through 23, then 39, twenty in all. A FOOTERS name with no
	 * DESCS entry adds nothing.
	 */
	public List<Integer> getFooterTypes()
	{
		List<Integer> footers = new ArrayList<Integer>();
		// contains uses String.equals against each FOOTERS name, so the match is exact and case
		// sensitive; "notedetail" would not count.
		for (int i = 0; i < DESCS.length; i++)
			if (Arrays.asList(FOOTERS).contains(DESCS[i]))
				footers.add(new Integer(i));
		return footers;
	}

	/**
	 * The type must be a valid index into DESCS. A negative id or one of 40 or more throws
	 * ArrayIndexOutOfBoundsException before the switch runs. Each call returns a newly built list,
	 * so a caller may append to or reorder its own copy.
	 */
	public List<String[]> getR1Struct(int type)
	{
		// Switches on the description, not the number, so each description keeps its layout
		// whatever position it holds in DESCS.
		switch (DESCS[type])
		{
			case "Patient":				return getPatientStruct();
			case "PatientAging":		return getPatientAgingStruct();
			case "Eligibility":			return getEligibilityStruct();
			case "CDC":					return getCDCStruct();
			case "PriorAuth":			return getPriorAuthStruct();
			case "AuthDetail":			return getAuthDetailStruct();
			case "AuthSummary":			return getAuthSummaryStruct();
			// NoteDetail (id 1) and NoteDoubleBill (id 8) fall through to the same layout; only
			// their second result sets differ.
			case "NoteDetail":
			case "NoteDoubleBill":		return getNoteStruct();
			// The note layout plus Paid and Unpaid, which land at columns 13 and 14.
			case "NoteDetailAdmin":		return getNoteAdminStruct();
			// Also built on the note layout, with Amount at column 13 and Payroll at 14.
			case "PayrollDetail":		return getPayrollDetailStruct();
			case "NoteSummary":			return getNoteSummaryStruct();
			case "NoteBarCode":			return getBarCodeStruct();
			case "ClaimDetail":			return getClaimDetailStruct();
			case "ClaimSummary":		return getClaimSummaryStruct();
			case "ClaimItemDetail":		return getClaimItemDetailStruct();
			case "ClaimItemSummary":	return getClaimItemSummaryStruct();
			case "ClaimItemAging":		return getClaimItemAgingStruct();
			case "ClaimItemResult":		return getClaimItemResultStruct();
			case "Billing":				return getBillingStruct();
			case "ViewBilling":			return getViewBillingStruct();
			case "RA":					return getRAStruct();
			case "ViewRA":				return getViewRAStruct();
			case "Payroll":				return getPayrollStruct();
			case "LetterOfTerm":		return getLOTStruct();
			case "LetterOfCollab":		return getLOCStruct();
			case "DMHNotices":			return getDMHNoticeStruct();
			case "PATermination":		return getPATermStruct();
			case "HistoricalSummary":	return getHistoricalSummaryStruct();
			case "HistoricalDetailed":	return getHistoricalDetailedStruct();
			case "HistoricalPatient":	return getHistoricalPatientStruct();
			case "HistoricalCodeGroup":	return getHistoricalCodeGroupStruct();
			case "TPSReport":			return getTPSStruct();
			case "Client":				return getClientStruct();
			case "Therapist":			return getTherapistStruct();
			case "User":				return getUserStruct();
			case "Facility":			return getFacilityStruct();
			case "PayorRates":			return getPayorRateStruct();
			case "RetailRates":			return getRetailRateStruct();
			case "PayscaleRates":		return getPayscaleStruct();
		}
		// Each of the 40 descriptions has a case above, so this empty layout is reached only when
		// a description is added to DESCS without a case.
		return new ArrayList<String[]>();
	}

	/**
	 * Types without a second result set get an empty layout; the server still sends its header.
	 */
	public List<String[]> getR2Struct(int type)
	{
		// A new list on each call. It stays empty for the 20 types without a case below; Patient
		// (id 0), for one, gets a zero-column layout. The 20 types that do have a case are exactly
		// the 20 FOOTERS names.
		List<String[]> s = new ArrayList<String[]>();
		switch (DESCS[type])
		{
			// CDC's second set is a single INT column.
			case "CDC":
				s.add(new String[] {"Userwaits",	"INT",		"80",	"8"});
				break;
			// Matches AuthDetail's row columns 9 to 12 by name and type, but drawn at 80 pixels
			// where the rows use 60.
			case "AuthDetail":
				s.add(new String[] {"Proposed",		"INT",		"80",	"8"});
				s.add(new String[] {"Granted",		"INT",		"80",	"8"});
				s.add(new String[] {"Used",			"FLOAT",	"80",	"8"});
				s.add(new String[] {"Unused",		"FLOAT",	"80",	"8"});
				break;
			// The same columns as AuthSummary's rows from column 2 on, without Group and Subgroup.
			// Total column k here is row column k + 2; for example, Util is 6 here and 8 in the
			// rows.
			case "AuthSummary":
				s.add(new String[] {"Auths",		"INT",		"60",	"6"});
				s.add(new String[] {"Proposed",		"INT",		"80",	"8"});
				s.add(new String[] {"Granted",		"INT",		"80",	"8"});
				s.add(new String[] {"Weekly",		"FLOAT",	"80",	"8"});
				s.add(new String[] {"Used",			"FLOAT",	"80",	"8"});
				s.add(new String[] {"Unused",		"FLOAT",	"80",	"8"});
				s.add(new String[] {"Util",			"FLOAT",	"60",	"6"});
				break;
			// Totals of note columns 11 and 12, Minutes and Units.
			case "NoteDetail":
				s.add(new String[] {"Minutes",		"INT",		"80",	"8"});
				s.add(new String[] {"Units",		"FLOAT",	"80",	"8"});
				break;
			// Totals of NoteDetailAdmin's row columns 11 to 14, in the same order.
			case "NoteDetailAdmin":
				s.add(new String[] {"Minutes",		"INT",		"80",	"8"});
				s.add(new String[] {"Units",		"FLOAT",	"80",	"8"});
				s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
				s.add(new String[] {"Unpaid",		"FLOAT",	"80",	"10"});
				break;
			// Only Minutes is totalled for double bills; there is no Units total.
			case "NoteDoubleBill":
				s.add(new String[] {"Minutes",		"INT",		"80",	"8"});
				break;
			// The first total is named Duration, though the matching row column at 11 is named
			// Minutes. Units and Amount match row columns 12 and 13, and the Payroll column at 14
			// has no total.
			case "PayrollDetail":
				s.add(new String[] {"Duration",		"INT",		"80",	"8"});
				s.add(new String[] {"Units",		"FLOAT",	"80",	"8"});
				s.add(new String[] {"Amount",		"FLOAT",	"80",	"10"});
				break;
			// Lines up with NoteSummary's row columns 2 to 6, past the two group columns.
			case "NoteSummary":
				s.add(new String[] {"Notes",		"INT",		"60",	"6"});
				s.add(new String[] {"Hours",		"FLOAT",	"80",	"8"});
				s.add(new String[] {"Units",		"FLOAT",	"80",	"8"});
				s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
				s.add(new String[] {"Unpaid",		"FLOAT",	"80",	"10"});
				break;
			// Not a copy of the row columns. Adjust and Pending have no row column, while the
			// rows' Total and Due have no total.
			case "ClaimDetail":
				s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
				s.add(new String[] {"Adjust",		"FLOAT",	"80",	"10"});
				s.add(new String[] {"Pending",		"FLOAT",	"80",	"10"});
				break;
			// Items, Paid, Adjust and Unpaid match row columns 2, 4, 5 and 6. The rows' Total at 3
			// is skipped, so a column's position differs between the two sets.
			case "ClaimSummary":
				s.add(new String[] {"Items",		"INT",		"60",	"6"});
				s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
				s.add(new String[] {"Adjust",		"FLOAT",	"80",	"10"});
				s.add(new String[] {"Unpaid",		"FLOAT",	"80",	"10"});
				break;
			// Units and Paid match row columns 9 and 11; Adjust and Pending have no row column.
			case "ClaimItemDetail":
				s.add(new String[] {"Units",		"FLOAT",	"80",	"8"});
				s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
				s.add(new String[] {"Adjust",		"FLOAT",	"80",	"10"});
				s.add(new String[] {"Pending",		"FLOAT",	"80",	"10"});
				break;
			// Lines up with ClaimItemSummary's row columns 2 to 6.
			case "ClaimItemSummary":
				s.add(new String[] {"Items",		"INT",		"60",	"6"});
				s.add(new String[] {"Units",		"FLOAT",	"80",	"8"});
				s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
				s.add(new String[] {"Adjust",		"FLOAT",	"80",	"10"});
				s.add(new String[] {"Unpaid",		"FLOAT",	"80",	"10"});
				break;
			// Items at 0, then the six aging columns at 1 to 6. This is the same run that sits at
			// row columns 3 to 9, shifted left by 3.
			case "ClaimItemAging":
				s.add(new String[] {"Items",		"INT",		"60",	"6"});
				addAging(s);
				break;
			// A single grand total, drawn 100 pixels wide.
			case "ClaimItemResult":
				s.add(new String[] {"Total Amount",	"FLOAT",	"100",	"12"});
				break;
			// Totals of Billing's row columns 5 and 6, Items and Due.
			case "Billing":
				s.add(new String[] {"Items",		"INT",		"60",	"6"});
				s.add(new String[] {"Due",			"FLOAT",	"80",	"10"});
				break;
			// A batch header rather than a sum of the rows: Payor and Batch have no column in the
			// ViewBilling rows.
			case "ViewBilling":
				s.add(new String[] {"Payor",		"CHAR",		"180",	"18"});
				s.add(new String[] {"Batch",		"INT",		"60",	"6"});
				s.add(new String[] {"Items",		"INT",		"60",	"6"});
				s.add(new String[] {"Due",			"FLOAT",	"80",	"10"});
				break;
			// Totals of RA row columns 5 to 7. The rows' Adjust at 8 has no total.
			case "RA":
				s.add(new String[] {"Claimed",		"FLOAT",	"80",	"10"});
				s.add(new String[] {"Recovered",	"FLOAT",	"80",	"10"});
				s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
				break;
			// A nine-column header for the remittance. Of these, only Claimed and Paid also appear
			// among the item rows; ID, Recovered, Adjust, PayorID, RunDate, Provider and Payor do
			// not.
			case "ViewRA":
				s.add(new String[] {"ID",			"INT",		"60",	"8"});
				s.add(new String[] {"Claimed",		"FLOAT",	"80",	"10"});
				s.add(new String[] {"Recovered",	"FLOAT",	"80",	"10"});
				s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
				s.add(new String[] {"Adjust",		"FLOAT",	"80",	"10"});
				s.add(new String[] {"PayorID",		"CHAR",		"100",	"12"});
				s.add(new String[] {"RunDate",		"DATE",		"80",	"10"});
				s.add(new String[] {"Provider",		"CHAR",		"180",	"18"});
				s.add(new String[] {"Payor",		"CHAR",		"180",	"18"});
				break;
			// Totals of Payroll row columns 7 to 9: Days, Items and Amount.
			case "Payroll":
				s.add(new String[] {"Days",			"INT",		"60",	"6"});
				s.add(new String[] {"Items",		"INT",		"60",	"6"});
				s.add(new String[] {"Amount",		"FLOAT",	"80",	"10"});
				break;
			case "PayscaleRates":
				// The rates of the listed payscales, shown in the report's second table.
				s.add(new String[] {"PayscaleID",	"INTKEY",	"40",	"8"});
				s.add(new String[] {"PayorID",		"INTKEY",	"40",	"8"});
				s.add(new String[] {"CodeID",		"INTKEY",	"40",	"8"});
				s.add(new String[] {"Payscale",		"CHAR",		"160",	"16"});
				s.add(new String[] {"Payor",		"CHAR",		"160",	"16"});
				s.add(new String[] {"Service",		"CHAR",		"200",	"20"});
				// Typed CHAR, so getColumnClass reports String and a header click sorts the values
				// as text.
				s.add(new String[] {"Minutes",		"CHAR",		"80",	"8"});
				s.add(new String[] {"Rate",			"FLOAT",	"80",	"10"});
				break;
		}
		// Returns the list even when it is empty, so callers get a layout for every valid id.
		return s;
	}

	//-------------------------------------------------------------------------------------
	// Patients

	private static List<String[]> getPatientStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// The pixel width, the third entry, goes through Integer.parseInt in
		// TableListModel.setTable, so it must be plain digits here and in every layout. ID at 0 is
		// a visible INT, not a hidden key.
		s.add(new String[] {"ID",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		// Admitted is CHAR, so it is shown and sorted as text, not rendered as a LocalDate.
		s.add(new String[] {"Admitted",		"CHAR",		"80",	"10"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Therapist",	"CHAR",		"160",	"16"});
		s.add(new String[] {"Program",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Payor",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Extra 1",		"CHAR",		"140",	"14"});
		s.add(new String[] {"Extra 2",		"CHAR",		"140",	"14"});
		s.add(new String[] {"Extra 3",		"CHAR",		"140",	"14"});
		return s;
	}

	private static List<String[]> getPatientAgingStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Invoices sits at column 3, so addAging puts 30Days through Total at columns 4 to 9.
		s.add(new String[] {"ID",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Invoices",		"INT",		"60",	"6"});
		addAging(s);
		return s;
	}

	private static List<String[]> getEligibilityStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		s.add(new String[] {"ID",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Payor",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Program",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"10"});
		s.add(new String[] {"Eligible",		"CHAR",		"60",	"6"});
		s.add(new String[] {"Checked",		"CHAR",		"80",	"10"});
		return s;
	}

	private static List<String[]> getTPSStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Five visible columns with no hidden key; Admitted and Discharged are text.
		s.add(new String[] {"ID",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Admitted",		"CHAR",		"80",	"10"});
		s.add(new String[] {"Discharged",	"CHAR",		"80",	"10"});
		return s;
	}

	//-------------------------------------------------------------------------------------
	// Prior authorizations

	private static List<String[]> getCDCStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// INTKEY, so setTable removes it from the view. The rows still carry it at model column 0,
		// so the visible Id is model column 1 but view column 0.
		s.add(new String[] {"PatientID",	"INTKEY",	"40",	"8"});
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Payor",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Therapist",	"CHAR",		"160",	"16"});
		s.add(new String[] {"Type",			"INT",		"40",	"4"});
		s.add(new String[] {"Date",			"DATE",		"80",	"10"});
		s.add(new String[] {"SSN",			"CHAR",		"90",	"11"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"10"});
		// getColumnClass has no TEXT case, so this column falls to String like CHAR.
		s.add(new String[] {"Comments",		"TEXT",		"300",	"30"});
		return s;
	}

	private static List<String[]> getPriorAuthStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Thirteen visible columns. Effective and Expires at 8 and 9 are DATE, so RenderLocalDate
		// draws them.
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Payor",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Writer",		"CHAR",		"140",	"14"});
		s.add(new String[] {"Type",			"CHAR",		"100",	"12"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"10"});
		s.add(new String[] {"PA Number",	"CHAR",		"100",	"12"});
		s.add(new String[] {"Effective",	"DATE",		"80",	"10"});
		s.add(new String[] {"Expires",		"DATE",		"80",	"10"});
		s.add(new String[] {"Extra 1",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Extra 2",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Extra 3",		"CHAR",		"120",	"12"});
		return s;
	}

	private static List<String[]> getAuthDetailStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Proposed and Granted are INT, while Used and Unused are FLOAT and drawn through the
		// Hundreths renderer.
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Payor",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Therapist",	"CHAR",		"160",	"16"});
		s.add(new String[] {"Service",		"CHAR",		"200",	"20"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"10"});
		s.add(new String[] {"PA Number",	"CHAR",		"100",	"12"});
		s.add(new String[] {"Effective",	"DATE",		"80",	"10"});
		s.add(new String[] {"Expires",		"DATE",		"80",	"10"});
		s.add(new String[] {"Proposed",		"INT",		"60",	"6"});
		s.add(new String[] {"Granted",		"INT",		"60",	"6"});
		s.add(new String[] {"Used",			"FLOAT",	"60",	"8"});
		s.add(new String[] {"Unused",		"FLOAT",	"60",	"8"});
		return s;
	}

	private static List<String[]> getAuthSummaryStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Group and Subgroup take columns 0 and 1, so Auths is column 2.
		addGroups(s);
		s.add(new String[] {"Auths",		"INT",		"60",	"6"});
		s.add(new String[] {"Proposed",		"INT",		"60",	"6"});
		s.add(new String[] {"Granted",		"INT",		"60",	"6"});
		s.add(new String[] {"Weekly",		"FLOAT",	"60",	"8"});
		s.add(new String[] {"Used",			"FLOAT",	"60",	"8"});
		s.add(new String[] {"Unused",		"FLOAT",	"60",	"8"});
		s.add(new String[] {"Util",			"FLOAT",	"60",	"6"});
		return s;
	}

	private static List<String[]> getLOTStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// A hidden PatientID at 0 is followed by the visible Id at 1; the same start is used by
		// LetterOfCollab, DMHNotices and PATermination.
		s.add(new String[] {"PatientID",	"INTKEY",	"40",	"8"});
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Date",			"DATE",		"80",	"10"});
		s.add(new String[] {"Therapist",	"CHAR",		"160",	"16"});
		s.add(new String[] {"Payor",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"10"});
		return s;
	}

	private static List<String[]> getLOCStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		s.add(new String[] {"PatientID",	"INTKEY",	"40",	"8"});
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Date",			"DATE",		"80",	"10"});
		s.add(new String[] {"Source",		"CHAR",		"80",	"8"});
		s.add(new String[] {"Status",		"CHAR",		"100",	"12"});
		s.add(new String[] {"PA Number",	"CHAR",		"100",	"12"});
		return s;
	}

	private static List<String[]> getDMHNoticeStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		s.add(new String[] {"PatientID",	"INTKEY",	"40",	"8"});
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Date",			"DATE",		"80",	"10"});
		// Type is an INT here, 4 characters wide, unlike PATermination's 16-character CHAR Type.
		s.add(new String[] {"Type",			"INT",		"40",	"4"});
		s.add(new String[] {"PA Number",	"CHAR",		"100",	"12"});
		s.add(new String[] {"Read",			"CHAR",		"40",	"4"});
		return s;
	}

	private static List<String[]> getPATermStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		s.add(new String[] {"PatientID",	"INTKEY",	"40",	"8"});
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Date",			"DATE",		"80",	"10"});
		// A CHAR type name, where DMHNotices uses an INT.
		s.add(new String[] {"Type",			"CHAR",		"160",	"16"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"10"});
		return s;
	}

	//-------------------------------------------------------------------------------------
	// Notes. Columns 0 to 10 are read and rewritten by ServiceReport.SRIterator.

	private static List<String[]> getNoteStruct()
	{
		// getNoteAdminStruct and getPayrollDetailStruct append to the list this returns. A column
		// added here pushes their Paid, Unpaid, Amount and Payroll columns along and breaks every
		// reader that uses those indexes.
		List<String[]> s = new ArrayList<String[]>();
		// IntFlags is INTKEY, hidden from the view but still readable at model column 0; the
		// visible Flags column at 10 is a separate CHAR.
		s.add(new String[] {"IntFlags",		"INTKEY",	"40",	"8"});
		s.add(new String[] {"Id",			"INT",		"80",	"8"});
		s.add(new String[] {"Rv",			"INT",		"40",	"4"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Patient",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Therapist",	"CHAR",		"120",	"12"});
		s.add(new String[] {"Program",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Service",		"CHAR",		"250",	"25"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"8"});
		// DATETIME maps to DateTime, so RenderReportDateTime draws Start.
		s.add(new String[] {"Start",		"DATETIME",	"160",	"18"});
		s.add(new String[] {"Flags",		"CHAR",		"50",	"5"});
		s.add(new String[] {"Minutes",		"INT",		"60",	"6"});
		s.add(new String[] {"Units",		"FLOAT",	"60",	"6"});
		return s;
	}

	private static List<String[]> getNoteAdminStruct()
	{
		// Starts from a fresh note list on each call, so appending here leaves NoteDetail's layout
		// at 13 columns.
		List<String[]> s = getNoteStruct();
		s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
		s.add(new String[] {"Unpaid",		"FLOAT",	"80",	"10"});
		return s;
	}

	private static List<String[]> getPayrollDetailStruct()
	{
		// A fresh note list as well; Amount and Payroll follow the 13 note columns.
		List<String[]> s = getNoteStruct();
		s.add(new String[] {"Amount",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"Payroll",		"INT",		"60",	"8"});
		return s;
	}

	private static List<String[]> getNoteSummaryStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Group and Subgroup at 0 and 1 put Notes at column 2.
		addGroups(s);
		s.add(new String[] {"Notes",		"INT",		"60",	"6"});
		s.add(new String[] {"Hours",		"FLOAT",	"80",	"8"});
		s.add(new String[] {"Units",		"FLOAT",	"80",	"8"});
		s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
		s.add(new String[] {"Unpaid",		"FLOAT",	"80",	"10"});
		return s;
	}

	/**
	 * Never sent: BarcodeReport fills these rows itself (addHistory) and only prints or exports them.
	 */
	private static List<String[]> getBarCodeStruct()
	{
		// No hidden key, so Id is column 0 here but column 1 in the note layout.
		List<String[]> s = new ArrayList<String[]>();
		s.add(new String[] {"Id",			"INT",		"80",	"8"});
		s.add(new String[] {"Rv",			"INT",		"40",	"4"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Therapist",	"CHAR",		"120",	"12"});
		s.add(new String[] {"Patient",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Service",		"CHAR",		"250",	"25"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"8"});
		s.add(new String[] {"Start",		"DATETIME",	"160",	"18"});
		// A FLOAT here, whereas the note layout's Minutes is an INT.
		s.add(new String[] {"Minutes",		"FLOAT",	"60",	"6"});
		s.add(new String[] {"Result",		"CHAR",		"250",	"25"});
		return s;
	}

	//-------------------------------------------------------------------------------------
	// Claims

	private static List<String[]> getClaimDetailStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Id and Seq together name one claim row; Total, Paid and Due close the row at 9 to 11.
		s.add(new String[] {"Id",			"INT",		"80",	"8"});
		s.add(new String[] {"Seq",			"INT",		"40",	"4"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Payor",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Items",		"INT",		"50",	"5"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"8"});
		s.add(new String[] {"Start",		"DATE",		"80",	"10"});
		s.add(new String[] {"Stop",			"DATE",		"80",	"10"});
		s.add(new String[] {"Total",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
		s.add(new String[] {"Due",			"FLOAT",	"80",	"10"});
		return s;
	}

	private static List<String[]> getClaimSummaryStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Total sits at column 3, between Items and Paid, a column the second result set leaves
		// out.
		addGroups(s);
		s.add(new String[] {"Items",		"INT",		"60",	"6"});
		s.add(new String[] {"Total",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
		s.add(new String[] {"Adjust",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"Unpaid",		"FLOAT",	"80",	"10"});
		return s;
	}

	private static List<String[]> getClaimItemDetailStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Thirteen columns; Date at 7 is DATE and Units at 9 is FLOAT.
		s.add(new String[] {"Id",			"INT",		"80",	"8"});
		s.add(new String[] {"Claim",		"INT",		"80",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Therapist",	"CHAR",		"140",	"14"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Payor",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Service",		"CHAR",		"200",	"20"});
		s.add(new String[] {"Date",			"DATE",		"80",	"10"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"8"});
		s.add(new String[] {"Units",		"FLOAT",	"60",	"6"});
		s.add(new String[] {"Total",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
		s.add(new String[] {"Due",			"FLOAT",	"80",	"10"});
		return s;
	}

	private static List<String[]> getClaimItemSummaryStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		addGroups(s);
		s.add(new String[] {"Items",		"INT",		"60",	"6"});
		s.add(new String[] {"Units",		"FLOAT",	"80",	"8"});
		s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
		s.add(new String[] {"Adjust",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"Unpaid",		"FLOAT",	"80",	"10"});
		return s;
	}

	/**
	 * ClaimItemAgingReport.view matches columns 0 to 2 against payor names, region names and
	 * facility labels.
	 */
	private static List<String[]> getClaimItemAgingStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Items sits at column 3, so addAging puts the buckets and Total at columns 4 to 9.
		s.add(new String[] {"Payor",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Region",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Items",		"INT",		"60",	"6"});
		addAging(s);
		return s;
	}

	private static List<String[]> getClaimItemResultStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// No hidden key; Amount at 7 is the one FLOAT column.
		s.add(new String[] {"Id",			"INT",		"80",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Service",		"CHAR",		"200",	"20"});
		s.add(new String[] {"Payor",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Type",			"CHAR",		"50",	"5"});
		s.add(new String[] {"Result",		"CHAR",		"80",	"8"});
		s.add(new String[] {"Date",			"DATE",		"80",	"10"});
		s.add(new String[] {"Amount",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"Source",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Detail",		"CHAR",		"250",	"25"});
		return s;
	}

	private static List<String[]> getBillingStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Batch first, then Date and Payor.
		s.add(new String[] {"Batch",		"INT",		"60",	"8"});
		s.add(new String[] {"Date",			"DATE",		"80",	"10"});
		s.add(new String[] {"Payor",		"CHAR",		"160",	"16"});
		// A hidden key in the middle of the row. Later columns keep their model index but move
		// left in the view: Patient is model column 4 and view column 3.
		s.add(new String[] {"PatientID",	"INTKEY",	"40",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Items",		"INT",		"60",	"6"});
		s.add(new String[] {"Due",			"FLOAT",	"80",	"10"});
		return s;
	}

	/**
	 * Column 1 is the claim sequence as Milan_GetClaim takes it (ViewBillingDialog.print).
	 */
	private static List<String[]> getViewBillingStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Claim and Seq come first, ahead of the item id at 2.
		s.add(new String[] {"Claim",		"INT",		"80",	"8"});
		s.add(new String[] {"Seq",			"INT",		"40",	"4"});
		s.add(new String[] {"Item",			"INT",		"80",	"8"});
		s.add(new String[] {"Status",		"CHAR",		"80",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Service",		"CHAR",		"200",	"20"});
		s.add(new String[] {"Date",			"DATE",		"80",	"10"});
		s.add(new String[] {"Units",		"FLOAT",	"60",	"6"});
		s.add(new String[] {"Due",			"FLOAT",	"80",	"10"});
		return s;
	}

	private static List<String[]> getRAStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Invoice is text, not a number; the four amounts follow at 5 to 8.
		s.add(new String[] {"Id",			"INT",		"80",	"8"});
		s.add(new String[] {"Run Date",		"DATE",		"80",	"10"});
		s.add(new String[] {"Payor",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Provider",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Invoice",		"CHAR",		"100",	"10"});
		s.add(new String[] {"Claimed",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"Recovered",	"FLOAT",	"80",	"10"});
		s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
		s.add(new String[] {"Adjust",		"FLOAT",	"80",	"10"});
		return s;
	}

	private static List<String[]> getViewRAStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Item and Claim ids are visible INTs at 0 and 1.
		s.add(new String[] {"Item",			"INT",		"80",	"8"});
		s.add(new String[] {"Claim",		"INT",		"80",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Service",		"CHAR",		"200",	"20"});
		s.add(new String[] {"Date",			"DATE",		"80",	"10"});
		s.add(new String[] {"Type",			"CHAR",		"50",	"5"});
		s.add(new String[] {"Result",		"CHAR",		"80",	"8"});
		s.add(new String[] {"Claimed",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"Paid",			"FLOAT",	"80",	"10"});
		s.add(new String[] {"Detail",		"CHAR",		"250",	"25"});
		return s;
	}

	//-------------------------------------------------------------------------------------
	// Payroll

	private static List<String[]> getPayrollStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// A hidden TherapistID at 0; Posted at 6 is CHAR, so it shows as text while Effective and
		// Expires are DATE.
		s.add(new String[] {"TherapistID",	"INTKEY",	"40",	"8"});
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Therapist",	"CHAR",		"160",	"16"});
		s.add(new String[] {"Payscale",		"CHAR",		"140",	"14"});
		s.add(new String[] {"Effective",	"DATE",		"80",	"10"});
		s.add(new String[] {"Expires",		"DATE",		"80",	"10"});
		s.add(new String[] {"Posted",		"CHAR",		"80",	"10"});
		s.add(new String[] {"Days",			"INT",		"50",	"5"});
		s.add(new String[] {"Items",		"INT",		"50",	"5"});
		s.add(new String[] {"Amount",		"FLOAT",	"80",	"10"});
		return s;
	}

	//-------------------------------------------------------------------------------------
	// Historical data

	private static List<String[]> getHistoricalSummaryStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Two hidden keys lead the row, so Region is model column 2 but view column 0.
		s.add(new String[] {"HDID",			"INTKEY",	"40",	"8"});
		s.add(new String[] {"RegionID",		"INTKEY",	"40",	"8"});
		s.add(new String[] {"Region",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Patients",		"INT",		"60",	"6"});
		s.add(new String[] {"Admitted",		"INT",		"60",	"6"});
		s.add(new String[] {"Discharged",	"INT",		"60",	"6"});
		s.add(new String[] {"Notes",		"INT",		"60",	"6"});
		s.add(new String[] {"Hours",		"FLOAT",	"80",	"8"});
		return s;
	}

	private static List<String[]> getHistoricalDetailedStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// A hidden PatientID at 0. Admitted, Discharged and Last Note are CHAR and sort as text.
		s.add(new String[] {"PatientID",	"INTKEY",	"40",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Region",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Age",			"INT",		"40",	"4"});
		s.add(new String[] {"Gender",		"CHAR",		"60",	"7"});
		s.add(new String[] {"Race",			"CHAR",		"80",	"8"});
		s.add(new String[] {"Admitted",		"CHAR",		"80",	"10"});
		s.add(new String[] {"Discharged",	"CHAR",		"80",	"10"});
		s.add(new String[] {"Last Note",	"CHAR",		"80",	"10"});
		s.add(new String[] {"Warning",		"CHAR",		"80",	"10"});
		s.add(new String[] {"PA Status",	"CHAR",		"80",	"10"});
		s.add(new String[] {"Note Status",	"CHAR",		"80",	"10"});
		s.add(new String[] {"Claim Status",	"CHAR",		"80",	"10"});
		return s;
	}

	private static List<String[]> getHistoricalPatientStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// A hidden HDID at 0; the visible ID comes after Patient, at model column 2.
		s.add(new String[] {"HDID",			"INTKEY",	"40",	"8"});
		s.add(new String[] {"Patient",		"CHAR",		"180",	"18"});
		s.add(new String[] {"ID",			"INT",		"60",	"8"});
		s.add(new String[] {"Facility",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Admitted",		"CHAR",		"80",	"10"});
		s.add(new String[] {"Discharged",	"CHAR",		"80",	"10"});
		s.add(new String[] {"Notes",		"INT",		"60",	"6"});
		s.add(new String[] {"Hours",		"FLOAT",	"80",	"8"});
		return s;
	}

	private static List<String[]> getHistoricalCodeGroupStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// A hidden HDID at 0, then the service name and its counts.
		s.add(new String[] {"HDID",			"INTKEY",	"40",	"8"});
		s.add(new String[] {"Service",		"CHAR",		"250",	"25"});
		s.add(new String[] {"Notes",		"INT",		"60",	"6"});
		s.add(new String[] {"Patients",		"INT",		"60",	"6"});
		s.add(new String[] {"Hours",		"FLOAT",	"80",	"8"});
		s.add(new String[] {"Units",		"FLOAT",	"80",	"8"});
		return s;
	}

	//-------------------------------------------------------------------------------------
	// Administration lookups

	private static List<String[]> getClientStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Six visible columns with the id first; "Dead?" is a 4-character text column.
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Client Name",	"CHAR",		"200",	"20"});
		s.add(new String[] {"Title",		"CHAR",		"200",	"20"});
		s.add(new String[] {"App Type",		"CHAR",		"80",	"8"});
		s.add(new String[] {"City",			"CHAR",		"120",	"12"});
		s.add(new String[] {"Dead?",		"CHAR",		"50",	"4"});
		return s;
	}

	private static List<String[]> getTherapistStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Gender is text here, 7 characters wide.
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Therapist",	"CHAR",		"180",	"18"});
		s.add(new String[] {"Gender",		"CHAR",		"60",	"7"});
		s.add(new String[] {"Extra 1",		"CHAR",		"140",	"14"});
		s.add(new String[] {"Extra 2",		"CHAR",		"140",	"14"});
		s.add(new String[] {"Extra 3",		"CHAR",		"140",	"14"});
		return s;
	}

	private static List<String[]> getUserStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Eight visible columns, with the three Extra fields last.
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"User",			"CHAR",		"180",	"18"});
		s.add(new String[] {"Login",		"CHAR",		"100",	"12"});
		s.add(new String[] {"Main Role",	"CHAR",		"100",	"10"});
		s.add(new String[] {"Access",		"CHAR",		"100",	"12"});
		s.add(new String[] {"Extra 1",		"CHAR",		"140",	"14"});
		s.add(new String[] {"Extra 2",		"CHAR",		"140",	"14"});
		s.add(new String[] {"Extra 3",		"CHAR",		"140",	"14"});
		return s;
	}

	private static List<String[]> getFacilityStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Seven visible columns, all text after the id.
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Facility",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Type",			"CHAR",		"120",	"12"});
		s.add(new String[] {"Region",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Contact",		"CHAR",		"160",	"16"});
		s.add(new String[] {"City",			"CHAR",		"120",	"12"});
		s.add(new String[] {"Phone",		"CHAR",		"100",	"12"});
		return s;
	}

	/**
	 * PayorRateReport.edit reads 0 rate set, 1 payor, 2 code, 11 minutes and 12 rate.
	 */
	private static List<String[]> getPayorRateStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Three hidden keys at 0 to 2, so the first visible column, Rate Set, is model column 3
		// and view column 0.
		s.add(new String[] {"RateSetID",	"INTKEY",	"40",	"8"});
		s.add(new String[] {"PayorID",		"INTKEY",	"40",	"8"});
		s.add(new String[] {"CodeID",		"INTKEY",	"40",	"8"});
		s.add(new String[] {"Rate Set",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Payor",		"CHAR",		"140",	"14"});
		s.add(new String[] {"Program",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Code",			"CHAR",		"80",	"8"});
		s.add(new String[] {"Service",		"CHAR",		"200",	"20"});
		s.add(new String[] {"Effective",	"DATE",		"80",	"10"});
		// Expires is CHAR while Effective is DATE, so only Effective gets the date renderer.
		s.add(new String[] {"Expires",		"CHAR",		"80",	"10"});
		s.add(new String[] {"Duration",		"INT",		"60",	"6"});
		s.add(new String[] {"Minutes",		"CHAR",		"80",	"8"});
		s.add(new String[] {"Rate",			"FLOAT",	"80",	"10"});
		return s;
	}

	/**
	 * RetailRateReport.edit reads 0 id, 1 code group, 5 minutes and 6 rate.
	 */
	private static List<String[]> getRetailRateStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// Id is visible at 0 and the hidden ServiceID sits at 1, so Provider is model column 2 but
		// view column 1.
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"ServiceID",	"INTKEY",	"40",	"8"});
		s.add(new String[] {"Provider",		"CHAR",		"160",	"16"});
		s.add(new String[] {"Service",		"CHAR",		"250",	"25"});
		s.add(new String[] {"Rate Set",		"CHAR",		"120",	"12"});
		s.add(new String[] {"Minutes",		"CHAR",		"80",	"8"});
		s.add(new String[] {"Rate",			"FLOAT",	"80",	"10"});
		return s;
	}

	private static List<String[]> getPayscaleStruct()
	{
		List<String[]> s = new ArrayList<String[]>();
		// As in the rate layouts, Effective is DATE and Expires is CHAR.
		s.add(new String[] {"Id",			"INT",		"60",	"8"});
		s.add(new String[] {"Payscale",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Basis",		"CHAR",		"100",	"10"});
		s.add(new String[] {"Sorting",		"CHAR",		"100",	"10"});
		s.add(new String[] {"Effective",	"DATE",		"80",	"10"});
		s.add(new String[] {"Expires",		"CHAR",		"80",	"10"});
		return s;
	}

	//-------------------------------------------------------------------------------------

	/**
	 * The two grouping columns of the summary reports, filled as the chosen breakdown names them;
	 * a one-level breakdown leaves Subgroup empty.
	 */
	private static void addGroups(List<String[]> s)
	{
		// Appended first by every caller (AuthSummary, NoteSummary, ClaimSummary and
		// ClaimItemSummary rows), so these two always land at columns 0 and 1.
		s.add(new String[] {"Group",		"CHAR",		"180",	"18"});
		s.add(new String[] {"Subgroup",		"CHAR",		"180",	"18"});
	}

	private static void addAging(List<String[]> s)
	{
		// Six FLOAT columns in bucket order, with Total last. Each caller adds them right after a
		// count column: at 4 to 9 for PatientAging and ClaimItemAging rows, and at 1 to 6 for the
		// ClaimItemAging totals.
		s.add(new String[] {"30Days",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"60Days",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"90Days",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"120Days",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"120+Days",		"FLOAT",	"80",	"10"});
		s.add(new String[] {"Total",		"FLOAT",	"80",	"10"});
	}
}
