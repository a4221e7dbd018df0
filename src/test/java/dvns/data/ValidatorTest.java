package dvns.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class ValidatorTest {

	@Test
	public void bufferFormsReturnTrueOnFailure() {
		StringBuffer sb = new StringBuffer();
		assertFalse(Validator.require("ok", 5, "Goal", sb));
		assertFalse(Validator.limit(null, 5, "Goal", sb));
		assertFalse(Validator.limit("", 5, "Goal", sb));
		assertEquals("", sb.toString());
		assertTrue(Validator.require(" ", 5, "Goal", sb));
		assertEquals("Goal may not be blank", sb.toString());
		sb = new StringBuffer();
		assertTrue(Validator.limit("123456", 5, "Goal", sb));
		assertEquals("Goal may not exceed 5 characters", sb.toString());
	}

	@Test
	public void stringFormsReturnMessageOrNull() {
		assertNull(Validator.require("x", "Axis III", 250));
		assertEquals("Axis III may not be blank", Validator.require(null, "Axis III", 250));
		assertEquals("Axis III may not exceed 2 characters", Validator.require("abc", "Axis III", 2));
		assertNull(Validator.limit(null, "Axis I", 25));
		assertNull(Validator.limit("12", "Axis I", 2));
		assertEquals("Patient maiden name may not exceed 2 characters",
				Validator.limit("abc", "Patient", "maiden name", 2));
	}
}
