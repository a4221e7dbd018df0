/*
 * HTTPComm adds nothing to Comm. Its constructor passes every argument to Comm unchanged.
 */
package dvns.util;

import java.math.BigInteger;

public class HTTPComm extends Comm {
	public HTTPComm(String host, int port, BigInteger pubKeyExp, BigInteger modulus, Comm.LoginHandler pl, boolean cryptedInput) throws Exception {
		super(host, port, pubKeyExp, modulus, pl, cryptedInput);
	}
}
