package dvns.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class NameTest {

	@Test
	public void orderingLastFirstMiddle() {
		Name n = new Name("Smith", "Ann", "B");
		assertTrue(n.compareTo(new Name("Jones", "Zed", "Z")) > 0);
		assertTrue(n.compareTo(new Name("Smith", "Bob", "A")) < 0);
		assertTrue(n.compareTo(new Name("Smith", "Ann", "C")) < 0);
		assertEquals(0, n.compareTo(new Name("Smith", "Ann", "B")));
	}

	@Test
	public void wireFormLastFirstMiddle() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new Name("Smith", "Ann", "Beth").send(new DataOutputStream(b));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
		assertEquals("Smith", in.readUTF());
		assertEquals("Ann", in.readUTF());
		assertEquals("Beth", in.readUTF());
		Name back = new Name(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		assertEquals(new Name("Smith", "Ann", "Beth"), back);
		assertEquals("B", back.getMiddle(1));
	}

	@Test
	public void validateNeedsLastAndFirst() {
		assertNull(new Name("Smith", "Ann", "").validate());
		assertEquals("Patient first name may not be blank", new Name("Smith", "", "").validate());
	}
}
