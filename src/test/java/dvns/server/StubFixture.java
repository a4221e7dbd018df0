package dvns.server;

import dvns.crypt.RSAKey;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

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

	/** The button of the text in the container, or null. */
	public static AbstractButton button(Container c, String text)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof AbstractButton && text.equals(((AbstractButton)k).getText()))
				return (AbstractButton)k;
			AbstractButton b = k instanceof Container ? button((Container)k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** Clicks the button of the text once a showing window has it, waiting up to ten seconds. */
	public static void click(String text)
		throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window w : Window.getWindows())
			{
				final AbstractButton b = w.isShowing() ? button(w, text) : null;
				if (b != null)
				{
					SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run() { b.doClick(); }
					});
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + text + " button");
	}
}
