package dvns.server;

import static org.junit.Assert.*;

import dvns.milan.data.Facility;
import dvns.milan.data.Notice;
import dvns.milan.data.ProgramType.AppType;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;

import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The maintenance lock: a notice posted by the system user locks every session that loads the
 * notices between its lock time and its expiry, and no other time.
 */
public class NoticeTest
{
	private StubFixture _fx;

	@Before
	public void start() throws Exception { _fx = new StubFixture(); }

	@After
	public void stop() throws Exception { _fx.close(); }

	/** Posts (id 0) or changes the notice as sys, then tells whether a new admin session is locked. */
	private boolean lockedWith(int id, int lockHours, int expireHours) throws Exception
	{
		MilanIO io = _fx.io();
		Session sys = _fx.login(io, "sys", "sys");
		DateTime now = new DateTime();
		Notice n = new Notice(id, AppType.MILAN, sys.getUser().getClient(), sys.getUser(), Notice.Status.UNREAD,
				Notice.Severity.SYSTEM, now, now.minusDays(1), now.plusHours(lockHours), now.plusHours(expireHours),
				sys.getUserCustomTZ(), sys.getUserCustomTZ(), sys.getUserCustomTZ(), sys.getUserCustomTZ(),
				"Maintenance", "The server is down for an upgrade.", Collections.singletonList(User.MainRole.ANY),
				Collections.singletonList(Facility.getBogus()), true);
		n.send(io.getComm());
		return _fx.login(_fx.io(), "admin", "admin").isLocked();
	}

	@Test
	public void noticeLocksOnlyInItsWindow() throws Exception
	{
		assertFalse(lockedWith(0, 1, 2));
		int id = Store.getInt(_fx.server.getStore().find("notices", "subject", "Maintenance"), "id");
		assertTrue(lockedWith(id, -1, 1));
		assertFalse(lockedWith(id, -2, -1));
	}
}
