package dvns.server;

import static org.junit.Assert.*;

import dvns.milan.data.Session;
import dvns.util.Comm;

import java.net.ConnectException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The login job: a whole session loads through MilanIO against the stand-in server. */
public class LoginTest
{
	private StubFixture _fx;

	@Before
	public void start() throws Exception { _fx = new StubFixture(); }

	@After
	public void stop() throws Exception { _fx.close(); }

	@Test
	public void sessionLoads() throws Exception
	{
		Session s = _fx.login(_fx.io(), "admin", "admin");
		assertNotNull(s);
		assertEquals("admin", s.getUser().getLogin());
		assertFalse(s.getPatients().isEmpty());
	}

	// With the server down, getInput fails at once instead of handing back no stream.
	@Test(expected = ConnectException.class)
	public void getInputWithServerDown() throws Exception
	{
		int port = _fx.server.getPort();
		_fx.close();
		new Comm("localhost", port, StubFixture.key().getE(), StubFixture.key().getN(), null, false).getInput();
	}
}
