/*
 * Running 8-bit CRC: each byte given to add() is folded into _crc, and getCRC() returns the
 * current value.
 */
package dvns.util;

public class CRC8
{
	private final static short POLY = 0x107;
	
	byte _crc = 0;

	public CRC8()
	{
	}

	public void add(byte b)
	{
		int crc = _crc ^ b;
		// Each of the eight steps shifts left and, when bit 8 comes out set, XORs POLY to bring
		// the value back under nine bits.
		for (byte i = 0; i < 8; i++) {
			crc = crc << 1;
			if ((crc & 0x100) == 0x100)
				crc = crc ^ POLY;
		}
		_crc = (byte)(crc & 0377);
	}

	public byte getCRC()
	{
		return _crc;
	}

	public static void main(String[] args)
	{
		CRC8 crc = new CRC8();
		crc.add((byte)0x8);
		crc.add((byte)0x0);
	}

} // end of class
