package dvns.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class GenderTest {

	@Test
	public void wireIdsAreOneBased() {
		// the wire carries getId()+1 and readers take values()[n-1]
		assertEquals(0, Gender.UNKNOWN.getId());
		assertEquals(1, Gender.FEMALE.getId());
		assertEquals(2, Gender.MALE.getId());
		for (Gender g : Gender.values())
			assertEquals(g.ordinal(), g.getId());
	}
}
