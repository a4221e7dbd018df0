/*
 * Keeps one SSL connection to a host and port, accepting the server only when its certificate's
 * RSA key matches the given exponent and modulus. A LoginHandler runs the login exchange over the
 * data streams. getOutput reconnects and logs in as needed, sends a ping and a message header, and
 * returns the stream so the caller can write the body. The _connected flag, read and set by most
 * methods, decides when a new socket is opened.
 */
package dvns.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Comm
{
	protected SSLSocket _socket;
	protected DataOutputStream _out;
	protected DataInputStream _in;
	protected String _host;
	protected int _port;
	protected BigInteger _e;
	protected BigInteger _n;
	protected Comm.LoginHandler _loginHandler;
	protected boolean _connected;

	/*-----------------------------------*/
	public Comm(String host, int port,
				BigInteger e, BigInteger n,
				Comm.LoginHandler loginHandler)
		throws Exception
	{
		// Connects at once, but does not log in.
		this(host, port, e, n, loginHandler, true);
	}

	/*-----------------------------------*/
	public Comm(String host, int port,
				BigInteger e, BigInteger n,
				Comm.LoginHandler loginHandler,
				boolean connect)
		throws Exception
	{
		_host = host;
		_port = port;
		_loginHandler = loginHandler;
		_e = e;
		_n = n;
		// With connect false, nothing is opened until tryLogin, getOutput or getInput runs.
		if (connect)
			openConnection();
	}

	/*-----------------------------------*/
	public String getHost()
	{
		return _host;
	}

	/*-----------------------------------*/
	public int getPort()
	{
		return _port;
	}

	/*-----------------------------------*/
	protected void openConnection()
		throws Exception
	{
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, getTrustManagers(_e, _n), null);
		SSLSocketFactory sslsf = sc.getSocketFactory();
		_socket = (SSLSocket)sslsf.createSocket(_host, _port);
		_in = new DataInputStream(_socket.getInputStream());
		_out = new DataOutputStream(_socket.getOutputStream());
		_connected = true;
	} // end of openConnection()

	/*-----------------------------------*/

	// Accepts only a server whose certificate carries the RSA key (e, n)

	protected static TrustManager[] getTrustManagers(final BigInteger e,
													 final BigInteger n)
	{
		TrustManager[] tms = { new X509TrustManager()
							   {
							public void checkClientTrusted(X509Certificate[] xx, String ss)
							{
								System.out.println(xx);
							}

							public void checkServerTrusted(X509Certificate[] xx, String ss)
							{
								// Only the first certificate in the chain is checked, and a
								// non-RSA key fails this cast with a ClassCastException.
								RSAPublicKey key = (RSAPublicKey)xx[0].getPublicKey();
								if (key.getModulus().equals(n) && key.getPublicExponent().equals(e))
									return;
								throw new RuntimeException("Bad server key");
							}

							public X509Certificate[] getAcceptedIssuers()
							{
								return null;
							}

							}

		};
		return tms;
	}

	/*-----------------------------------*/
	protected void closeConnection()
		throws Exception
	{
		// Only the socket is closed; _in and _out still point to its streams until the next
		// openConnection replaces them.
		if (_connected)
		{
			_socket.close();
			_socket = null;
			_connected = false;
		}
	}

	/*-----------------------------------*/
	// Logging out only closes the connection
	public void tryLogout()
		throws Exception
	{
		closeConnection();
	}

	/*-----------------------------------*/
	public boolean tryLogin()
		throws Exception
	{
		// Opens a socket first if none is open; a false result from the handler leaves the
		// connection open.
		if (!_connected)
			openConnection();
		return _loginHandler.doLogin(_out, _in);
	}

	/*-----------------------------------*/
	public DataOutputStream getOutput(String msgType, int n)
		throws Exception
	{
		// This loop retries every 2 seconds until a ping and header are written or the thread is
		// interrupted. Only IOException is retried; other exceptions propagate.
		for (;;)
		{
			try
			{
				// Login runs only when no connection is open, so a connection opened by the
				// constructor or by getInput is used without a login here. A failed login closes
				// the socket and throws a plain Exception, which the loop does not retry.
				if (!_connected && !tryLogin())
				{
					closeConnection();
					throw new Exception("Comm: login failed");
				}
				// The reply is read and discarded. This round trip makes a dead socket fail here
				// with an IOException instead of during the caller's writes.
				_out.writeUTF("CommPing");
				_in.readUTF();
				_out.writeUTF(msgType);
				// The header is msgType and then n; the caller writes the rest to the returned
				// stream.
				_out.writeInt(n);
				return _out;
			}
			catch (IOException ex)
			{
				System.out.println("Comm: lost connection, retrying");
				if (_socket != null)
				{
					try
					{
						_socket.close();
					}
					catch (IOException cx)
					{
					}
				}
				// Clearing the flag makes the next pass open a new socket and log in again.
				_connected = false;
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException ix)
				{
					throw ix;
				}
			}
		}
	}

	/*-----------------------------------*/
	public DataInputStream getInput()
		throws Exception
	{
		// Failures to open are printed and thrown to the caller.
		try
		{
			// Opens without logging in, unlike getOutput.
			if (!_connected)
				openConnection();
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw e;
		}
		return _in;
	}

	/*-----------------------------------*/
	public static interface Transaction
	{
		public void post(DataOutputStream out, DataInputStream in)
			throws Exception;
	} // end of interface Transaction

	/*-----------------------------------*/
	public static interface LoginHandler
	{
		public boolean doLogin(DataOutputStream out, DataInputStream in)
			throws Exception;
	} // end of interface LoginHandler

} // end of class
