package dvns.util;

import static org.junit.Assert.*;

import java.util.TimerTask;

import org.junit.Test;

public class InactivityTimerTest {

	@Test
	public void restartKeepsOneClock() throws Exception {
		// MilanApp.doLogin restarts the timer at every Login Again; the idle time must still grow
		// by one period per period, so the final action comes after maxTime, not sooner
		final long[] done = new long[1];
		TimerTask none = new TimerTask() { public void run() {} };
		InactivityTimer iat = InactivityTimer.getInstance();
		iat.start(1, 1, 60, none, none, none);
		long t0 = System.currentTimeMillis();
		iat.start(1, 1, 3, none, none, new TimerTask() { public void run() { done[0] = System.currentTimeMillis(); } });
		Thread.sleep(4000);
		iat.stop();
		assertTrue(done[0] - t0 >= 2900);
	}
}
