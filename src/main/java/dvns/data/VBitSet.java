package dvns.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.swing.JCheckBox;

/**
 * A fixed-size set of flags. Bit i is (value >> i) & 1 of the int form. On the wire the set takes
 * ceil(size/8) bytes with no length prefix: byte k holds bits 8k..8k+7, bit i being mask
 * 1 << (i % 8) of byte i/8. The size is not sent, so reader and writer must agree on it.
 */
public class VBitSet implements Serializable {

	//--- constructors ---//

	/**
	 * Keeps the low size bits of value.
	 */
	public VBitSet(int value, int size) {
		_bits = new boolean[size];
		for (int i = 0; i < size && i < 32; i++)
			_bits[i] = ((value >> i) & 1) != 0;
	}

	public VBitSet(DataInput in, int size) throws IOException {
		_bits = new boolean[size];
		for (int k = 0; k < (size + 7) / 8; k++) {
			int b = in.readUnsignedByte();
			for (int i = 8 * k; i < size && i < 8 * k + 8; i++)
				_bits[i] = (b & (1 << (i % 8))) != 0;
		}
	}

	/**
	 * One bit per box, set where the box is selected.
	 */
	public VBitSet(JCheckBox[] boxes) {
		_bits = new boolean[boxes.length];
		for (int i = 0; i < boxes.length; i++)
			_bits[i] = boxes[i].isSelected();
	}

	public VBitSet(VBitSet from) {
		_bits = from._bits.clone();
	}

	//--- fields ---//

	private boolean[] _bits;

	//--- accessors ---//

	public int size() { return _bits.length; }
	/**
	 * A bit past the end reads as false.
	 */
	public boolean get(int i) { return i < _bits.length && _bits[i]; }
	public void set(int i, boolean v) { _bits[i] = v; }

	/**
	 * Selects box i when bit i is set and clears it otherwise.
	 */
	public void set(JCheckBox[] boxes) {
		for (int i = 0; i < boxes.length; i++)
			boxes[i].setSelected(get(i));
	}

	/**
	 * The sum of 1 << i over the set bits; only the first 32 bits count.
	 */
	public int intValue() {
		int v = 0;
		for (int i = 0; i < _bits.length && i < 32; i++)
			if (_bits[i]) v |= 1 << i;
		return v;
	}

	//--- class implementation ---//

	public void send(DataOutput out) throws IOException {
		for (int k = 0; k < (_bits.length + 7) / 8; k++) {
			int b = 0;
			for (int i = 8 * k; i < _bits.length && i < 8 * k + 8; i++)
				if (_bits[i]) b |= 1 << (i % 8);
			out.writeByte(b);
		}
	}

	//--- identity ---//

	public boolean equals(Object o) {
		return (o instanceof VBitSet) && Arrays.equals(_bits, ((VBitSet) o)._bits);
	}

	public int hashCode() {
		return Arrays.hashCode(_bits);
	}
}
