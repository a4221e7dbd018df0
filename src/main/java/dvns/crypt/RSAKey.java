package dvns.crypt;

import java.math.BigInteger;

/**
 * Public exponent and modulus of an RSA key; the server's certificate key must equal it.
 */
public interface RSAKey
{
	public BigInteger getE();

	public BigInteger getN();
}
