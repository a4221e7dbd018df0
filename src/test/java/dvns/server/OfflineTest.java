package dvns.server;

import static org.junit.Assert.*;

import dvns.milan.data.Session;
import dvns.milan.data.storage.StandardFileManager;
import dvns.milan.io.MilanIO;
import dvns.milan.io.PatientsTransaction;
import dvns.util.BadUserNamePasswordException;
import dvns.util.Transaction;

import java.io.DataInput;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Offline work: going offline as MilanApp.offline does (the escrow key from the server, the user's
 * charts, the session into the encrypted file) and an offline login from that file once the server
 * is gone.
 */
public class OfflineTest
{
	@Rule
	public TemporaryFolder _home = new TemporaryFolder();
	private String _oldHome;
	private StubFixture _fx;

	@Before
	public void start() throws Exception
	{
		_oldHome = System.setProperty("user.home", _home.getRoot().getPath());
		_fx = new StubFixture();
	}

	@After
	public void stop() throws Exception
	{
		_fx.close();
		System.setProperty("user.home", _oldHome);
	}

	@Test
	public void offlineFileWrittenAndReadAtOfflineLogin() throws Exception
	{
		int port = _fx.server.getPort();
		final MilanIO io = new MilanIO("localhost", port, StubFixture.key(),
				new StandardFileManager("thera", "thera", "localhost", port, "Milan", null), true);
		final Session s = io.getSession("thera", "thera", null);
		io.getComm().getOutput("Milan_LookupEscrowKey", 1);
		DataInput in = io.getComm().getInput();
		Transaction.processReturnHeader(in, 1);
		io.setOfflineEscrowKey(in.readUTF());
		s.getChart(io, s.getPatient(1), false);
		// the cockpit reloads the patients; going offline then finds the chart already loaded
		s.setPatients(PatientsTransaction.get(s, io.getComm()));
		s.getChart(io, s.getPatient(1), false);
		s.setOffline(io);
		io.logOut();
		// as at Exit, on the event thread, which the save's modal progress window needs
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					io.putSession(s, null);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		_fx.close();

		// the server is gone: no host to reach, as the client finds when it cannot connect
		Session r = new MilanIO(null, port, StubFixture.key(),
				new StandardFileManager("thera", "thera", "localhost", port, "Milan", null), false)
				.getSession("thera", "thera", null);
		assertFalse(r.isOnline());
		assertEquals("thera", r.getUser().getLogin());
		assertTrue(r.getPatient(1).hasChart());
		assertEquals(1, r.getCharts().size());
		try
		{
			new MilanIO(null, port, StubFixture.key(),
					new StandardFileManager("thera", "wrong", "localhost", port, "Milan", null), false)
					.getSession("thera", "wrong", null);
			fail("the file opened with a wrong password");
		}
		catch (BadUserNamePasswordException e)
		{
		}
	}
}
