package dvns.data;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;

public class LinkItemTest {

	@Test
	public void orderingByNameThenId() {
		LinkItem any = new LinkItem(0, " *ANY*", null, null);
		LinkItem beta = new LinkItem(1, "beta");
		LinkItem alpha3 = new LinkItem(3, "Alpha");
		LinkItem alpha2 = new LinkItem(2, "alpha");
		List<LinkItem> l = new ArrayList<LinkItem>(Arrays.asList(beta, alpha3, any, alpha2));
		Collections.sort(l);
		assertEquals(Arrays.asList(any, alpha2, alpha3, beta), l);
	}

	@Test
	public void equalityNeedsIdNameAndDates() {
		LocalDate d = new LocalDate(2020, 1, 1);
		LinkItem a = new LinkItem(7, "Smith", d, d.plusYears(1));
		assertEquals(a, new LinkItem(7, "Smith", d, d.plusYears(1)));
		assertNotEquals(a, new LinkItem(7, "Smith", d, d.plusYears(2)));
		assertNotEquals(a, new LinkItem(8, "Smith", d, d.plusYears(1)));
		assertEquals(new LinkItem(0, " *ANY*", null, null), new LinkItem(0, " *ANY*", null, null));
		assertNotEquals(new LinkItem(0, " *ANY*", null, null), new LinkItem(0, " *ANY*"));
		assertTrue(Arrays.asList(new LinkItem(0, "*ANY*")).contains(new LinkItem(0, "*ANY*")));
	}

	@Test
	public void validateRejectsMissingDates() {
		assertNull(new LinkItem(1, "x").validate());
		assertNotNull(new LinkItem(1, "x", new LocalDate(), null).validate());
	}
}
