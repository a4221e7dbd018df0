package dvns.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class VBitSetTest {

	private static byte[] wire(VBitSet v) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		v.send(new DataOutputStream(b));
		return b.toByteArray();
	}

	@Test
	public void wireFormAndBitOrder() throws Exception {
		// bits 0, 3 and 8 of a 9-bit set: byte 0 holds bits 0-7, byte 1 holds bit 8
		VBitSet v = new VBitSet(1 | 1 << 3 | 1 << 8, 9);
		assertTrue(v.get(0) && v.get(3) && v.get(8));
		assertFalse(v.get(1) || v.get(9));
		assertEquals(265, v.intValue());
		byte[] b = wire(v);
		assertArrayEquals(new byte[] {0x09, 0x01}, b);
		VBitSet back = new VBitSet(new DataInputStream(new ByteArrayInputStream(b)), 9);
		assertEquals(v, back);
		assertEquals(265, back.intValue());
		// an empty set of up to 8 bits is the single zero byte written in place of a null set
		assertArrayEquals(new byte[] {0}, wire(new VBitSet(0, 8)));
		// bits above the size are dropped
		assertEquals(3, new VBitSet(0xFF, 2).intValue());
	}

	@Test
	public void equalityFollowsBits() {
		VBitSet a = new VBitSet(5, 4);
		VBitSet b = new VBitSet(a);
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		b.set(1, true);
		assertNotEquals(a, b);
		assertNotEquals(new VBitSet(0, 4), new VBitSet(0, 2));
	}
}
