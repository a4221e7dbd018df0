package dvns.milan;

import dvns.crypt.RSAKey;

import java.math.BigInteger;

/**
 * RSA public key with a fixed exponent and modulus (the system property dvns.milan.ClientKey.Modulus,
 * in hex, replaces the pinned one); every instance holds the same values, so both are shared by all
 * callers.
 */
public class ClientKey implements RSAKey
{
	private final BigInteger _e;
	private final BigInteger _n;
	
	public ClientKey()
	{
		_e = new BigInteger("10001", 16);
		_n = new BigInteger(System.getProperty("dvns.milan.ClientKey.Modulus", "00f8f281bf1e3d6248fcf113401a250933bf96fc80885332c43a6bb53cc258e3cda72f57d2e627aedc51b91ac6206ad7bb0f123eea67e2e6324076fe2a25fb039a2a9f75004677209dccc1768e14ecf62a4c5c5d176d20bf49119346e79a884483b3c1c0e9b08372b738736241d6307606b3ac5ac06da9e3db3e0e984dad7f3dd9"), 16);
	}
	
	public BigInteger getE()
	{
		return _e;
	}
	
	public BigInteger getN()
	{
		return _n;
	}
}
