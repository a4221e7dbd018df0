package dvns.server;

import static org.junit.Assert.*;

import dvns.milan.io.MilanIO;
import dvns.util.BadUserNamePasswordException;
import dvns.util.LockoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The bad-password and lock-out paths of IOManager.canComm against the stand-in server. */
public class BadLoginTest
{
	private StubFixture _fx;
	private MilanIO _io;

	@Before
	public void start() throws Exception { _fx = new StubFixture(); _io = _fx.io(); }

	@After
	public void stop() throws Exception { _fx.close(); }

	// Logs in afresh as thera, as MilanApp.doLogin does after logOut; returns what canComm threw.
	private Exception login(String password) throws Exception
	{
		_io.logOut();
		_io.setUserPass("thera", password);
		try
		{
			assertTrue(_io.canComm());
			return null;
		}
		catch (BadUserNamePasswordException | LockoutException e)
		{
			return e;
		}
	}

	// A wrong password tells the tries left; the next good login counts the failure.
	@Test
	public void badPassword() throws Exception
	{
		Exception e = login("wrong");
		assertTrue(e instanceof BadUserNamePasswordException);
		assertTrue(e.getMessage(), e.getMessage().contains("You have 9 incorrect attempts"));
		assertNull(login("thera"));
		assertEquals(1, _io.getAttempts());
	}

	// The tenth wrong password locks the account.
	@Test
	public void lockOut() throws Exception
	{
		for (int i = 1; i < 10; i++)
			assertTrue(login("wrong") instanceof BadUserNamePasswordException);
		assertTrue(login("wrong") instanceof LockoutException);
	}

	// The password changed while logged in: when the connection is lost, the login again fails once
	// and the request ends in an error, not in a retry without end that locks the account.
	@Test(timeout = 30000)
	public void failedReloginEnds() throws Exception
	{
		assertNull(login("thera"));
		_io.setUserPass("thera", "changed");
		_io.getComm().tryLogout();
		try
		{
			_io.getComm().getOutput("Milan_GetStates", 1);
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Comm: login failed", e.getMessage());
		}
		assertNull(login("thera"));
		assertEquals(1, _io.getAttempts());
	}
}
