package dvns.server;

import dvns.crypt.RSAKey;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test fixture: the stand-in server started in-process on a free port with the shipped seed, and
 * logins through the client's own MilanIO against it.
 */
public class StubFixture
{
	public StubServer server;

	public StubFixture()
		throws Exception
	{
		server = new StubServer(0, "stubs/server/seed.txt");
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				server.run();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** The stand-in's public key, as the client pins it. */
	public static RSAKey key()
		throws Exception
	{
		final BigInteger n = new BigInteger(new String(Files.readAllBytes(Paths.get("stubs/server/server-key.txt"))).trim(), 16);
		return new RSAKey()
		{
			public BigInteger getE() { return BigInteger.valueOf(65537); }
			public BigInteger getN() { return n; }
		};
	}

	/** A MilanIO online against the stand-in, without an offline data file. */
	public MilanIO io()
		throws Exception
	{
		return new MilanIO("localhost", server.getPort(), key(), null, true);
	}

	/** Logs in and loads a whole session. */
	public Session login(MilanIO io, String user, String password)
		throws Exception
	{
		return io.getSession(user, password, null);
	}

	public void close()
		throws Exception
	{
		server.close();
	}
}
