/*
 * Runs the billing and payroll paths end to end on the fixture's store while logged in as admin.
 * BillingHandler.bill turns the seeded notes into a claim that is approved, posted, billed, partly
 * paid and written off, and PrintClaim totals only one claim sequence. Further tests create and
 * pay an invoice by check, make, unpost and repost a payroll, and add a service entry that must
 * leave a payroll's sliding rate unchanged. Each test gets a fresh fixture and session from start,
 * closed in stop, so rows a test writes into the store do not reach the others.
 */
package dvns.server;

import static org.junit.Assert.*;

import dvns.data.VBitSet;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.InvoiceEntry;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientInvoice;
import dvns.milan.data.PatientPayment;
import dvns.milan.data.Payscale2;
import dvns.milan.data.Session;
import dvns.milan.editors.InvoicesDialog;
import dvns.milan.editors.Payroll2;
import dvns.milan.editors.PaymentEntryDialog;
import dvns.milan.io.InvoiceTransaction;
import dvns.milan.io.MilanIO;
import dvns.milan.io.RepostPayrollTransaction2;
import dvns.milan.io.UnpostPayrollTransaction2;
import dvns.milan.reports.PrintClaim;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The billing and payroll jobs against the stand-in's seeded signed notes: patient 1's two notes
 * (Medicaid, 60 and 30 minutes of Individual Therapy at $20 a 15-minute unit) make one claim,
 * patient 2's two (self pay, retail $15 and $10 a unit) invoice items, and therapist 1 is paid $25 a
 * unit for his.
 */
public class BillingTest
{
	private StubFixture _fx;
	private MilanIO _io;
	private Session _s;

	@Before
	public void start() throws Exception
	{
		_fx = new StubFixture();
		_io = _fx.io();
		_s = _fx.login(_io, "admin", "admin");
	}

	@After
	public void stop() throws Exception { _fx.close(); }

	@Test
	public void claimFromNotesIsBilledAndPaid() throws Exception
	{
		BillingHandler.bill(_fx.server.getStore());
		// Takes the id of the first claim row that bill created.
		int id = Store.getInt(_fx.server.getStore().rows("claims").get(0), "id");
		Claim claim = new Claim(id, 1, _s, _io.getComm());
		assertEquals(Claim.ClaimStatus.HOLD, claim.getClaimStatus());
		assertEquals(1301, claim.getPriorAuth());
		assertEquals(2, claim.getItems().size());
		// The 60-minute note at $20 a 15-minute unit gives 4 units and $80.
		assertEquals(80f, claim.getItems().get(0).getTotal(), 0.001);
		assertEquals(4f, claim.getItems().get(0).getUnits(), 0.001);
		// Each action is sent as its own request in this order; afterward the claim reads BILLED.
		for (String action : new String[] { "Approve", "Post", "Bill" })
			Claim.perform(Collections.singletonList(Arrays.<Object>asList(id, 1, action)), null, _io.getComm());
		assertEquals(Claim.ClaimStatus.BILLED, new Claim(id, 1, _s, _io.getComm()).getClaimStatus());

		int item = claim.getItems().get(0).getId();
		ClaimItem.perform(Collections.singletonList(new ClaimItem.PerformItem(item, ClaimItem.PerformAction.PARTIAL,
				"check 12", 50f)), null, _io.getComm());
		// The adjustment's bit set is built from 1 << 2, that is 4, with 8 as its second argument;
		// its result row then reads WO.
		VBitSet wo = new VBitSet(1 << 2, 8);
		ClaimItem.perform(Collections.singletonList(new ClaimItem.PerformItem(item, ClaimItem.PerformAction.ADJUST,
				"write off", 0, 0, 30f, 0, 0, 0, 0, 0, wo)), null, _io.getComm());
		ClaimItem ci = new ClaimItem(item, _s, _io.getComm());
		// $50 paid plus $30 written off covers the $80 item, so $0 is due, the item is FINAL, and
		// its two results are the payment then the adjustment.
		assertEquals(Claim.ClaimStatus.FINAL, ci.getClaimStatus());
		assertEquals(50f, ci.getPaid(), 0.001);
		assertEquals(0f, ci.getDue(), 0.001);
		assertEquals(2, ci.getResults().size());
		assertEquals("WO", ci.getResults().get(1).getTableField(2));
	}

	@Test
	public void claimFormTotalsOnlyItsSequence() throws Exception
	{
		BillingHandler.bill(_fx.server.getStore());
		int id = Store.getInt(_fx.server.getStore().rows("claims").get(0), "id");
		// the claim's $80 item billed again under the next claim sequence
		Map<String, String> again = new LinkedHashMap<>(_fx.server.getStore().rows("claimItems", "claimId", id).get(0));
		// With its id reset to 0 and claimSeq set to 1, the copied item is stored as a further row
		// next to the original.
		again.put("id", "0");
		again.put("claimSeq", "1");
		_fx.server.getStore().put("claimItems", again);
		Claim claim = new Claim(id, 0, _s, _io.getComm());
		// Read this way, the claim lists all three items, the copy included.
		assertEquals(3, claim.getItems().size());
		PrintClaim.ClaimInfo info = new PrintClaim(_s, _io, null, "NONE", Collections.singletonList(claim)).new ClaimInfo(claim);
		// ClaimInfo keeps only the two items of one sequence: $80 + $40 (30 minutes, 2 units at
		// $20) = 120, not 200 with the copy.
		assertEquals(2, info.getItems().size());
		assertEquals("120", info.getTotalChargeA());
		assertEquals("120", info.getBalanceDueA());
	}

	@Test
	public void paymentPaysInvoiceAndLeavesCredit() throws Exception
	{
		List<InvoicesDialog.InvoiceRow> rows = InvoiceTransaction.getInvoiceRows(_io, _s, _s.getUser().getClient(),
				_s.getFacility(1), Lookup.YesNoBoth.YES, "roe");
		assertEquals(1, rows.size());
		assertEquals(2, rows.get(0).getItems());
		// $85 due is $45 for the 45-minute note (3 units at $15) plus $40 for the other note at
		// $10 a unit.
		assertEquals(85f, rows.get(0).getDue(), 0.001);
		Patient pt = rows.get(0).getPatient();
		// his 45-minute note (2700 s) is 3 units, in the client's own lookup (his chart open, as a note's
		// dialog has it) as in the stand-in's $45 (3 x $15)
		assertEquals(3f, _s.getCodePayor(_s.getFacility(1), _s.getChart(_io, 2).getPatient(), _s.getCodeGroup(1),
				new LocalDate(2026, 11, 12)).getDurationSet().getUnits(2700), 0.001);
		InvoiceTransaction.createInvoice(_s, _io, Collections.singletonList(pt));
		// $95 is offered against $85 due, and makePayment's result is expected to be 1000.
		assertEquals(1000, InvoiceTransaction.makePayment(_io, pt, 1, "95.0", 85f, PaymentEntryDialog.PayMethod.CHECK, "Mom"));
		PatientInvoice inv = InvoiceTransaction.getPatientInvoices(_io, _s, pt).get(0);
		assertEquals(85f, inv.getPaid(), 0.001);
		List<InvoiceEntry> entries = InvoiceTransaction.getInvoiceEntries(_io, _s, inv.getId());
		assertEquals(2, entries.size());
		// The first entry still shows its own $45 as due.
		assertEquals(45f, entries.get(0).getAmountDue(), 0.001);
		PatientPayment pay = InvoiceTransaction.getPatientPayments(_io, _s, pt).get(0);
		assertEquals(PaymentEntryDialog.PayMethod.CHECK, pay.getPaymentMethod());
		assertEquals("Mom", pay.getPayorName());
	}

	@Test
	public void payrollFromNotesUnpostedAndReposted() throws Exception
	{
		Payroll2 p2 = new Payroll2(_io, _s);
		Method m = Payroll2.class.getDeclaredMethod("getInfoByThera", dvns.milan.data.Client.class, int.class,
				LocalDate.class, List.class);
		m.setAccessible(true);
		// getInfoByThera is private, so it is called by reflection for therapist 1 alone with 10
		// and a period ending 2026-11-30.
		List<?> made = (List<?>)m.invoke(p2, _s.getUser().getClient(), 10, new LocalDate(2026, 11, 30),
				Collections.singletonList(_s.getTherapist(1)));
		int id = ((Payroll2.PayrollInfo)made.get(0)).getId();
		// 150 is 6 units (4 from the 60-minute note, 2 from the 30-minute note) at $25 a unit.
		assertEquals(150f, ((Payroll2.PayrollInfo)made.get(0)).getGrandTotal(), 0.001);
		UnpostPayrollTransaction2.get(Collections.singletonList(id), null, _io.getComm());
		Payroll2.PayrollInfo unposted = p2.getPayrollByID(id);
		assertNull(unposted.getPostDate());
		// Unposting clears the post date and zeroes the grand total; reposting restores both along
		// with the two detail lines.
		assertEquals(0f, unposted.getGrandTotal(), 0.001);
		RepostPayrollTransaction2.get(Collections.singletonList(id), null, _io.getComm());
		Payroll2.PayrollInfo reposted = p2.getPayrollByID(id);
		assertNotNull(reposted.getPostDate());
		assertEquals(150f, reposted.getGrandTotal(), 0.001);
		assertEquals(2, reposted.getDetails().size());
	}

	@Test
	public void serviceEntryKeepsPayrollsSlidingRate() throws Exception
	{
		Map<String, String> row = new LinkedHashMap<>();
		// Each space-separated name=value pair becomes one column of a new payrolls row; sliding
		// 4250 reads back as 0.425.
		for (String f : "clientId=1 days=10 therapistId=1 payscaleId=1 eff=20261101 end=20261130 postedUserId=1 sliding=4250".split(" "))
			row.put(f.split("=")[0], f.split("=")[1]);
		Payroll2 p2 = new Payroll2(_io, _s);
		// put returns the new row's id, which getPayrollByID then loads.
		Payroll2.PayrollInfo info = p2.getPayrollByID(_fx.server.getStore().put("payrolls", row));
		assertEquals(0.425f, info.getSliding(), 0.0001);
		p2.putServiceEntry(info, 101, 0, 1, 1, 1, new DateTime(2026, 11, 3, 9, 0), 1f, 0f, 0.25f, 5f, "", 1,
				Payscale2.Basis.PAYORUNITS);
		// The entry must not change the sliding rate that was loaded with the payroll.
		assertEquals(0.425f, info.getSliding(), 0.0001);
	}
}
