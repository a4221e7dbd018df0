/*
 * Installs a singleton EventQueue that resets a shared elapsed-time counter on every key or mouse
 * event. A Swing timer advances that counter and runs the caller's tasks. The static block pushes
 * the instance onto the system queue as soon as the class loads. start then sets the periods in
 * seconds, and a counter value of -1 means stopped.
 */
package dvns.util;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Timer;

import org.joda.time.DateTime;

public class InactivityTimer extends EventQueue {

	private int _period;
	private int _maxTime;
	private int _warning;
	private static int _thisTime;
	private Timer _timer;
	private static final InactivityTimer _instance = new InactivityTimer();

	private InactivityTimer() {
	}

	public void stop() {
		_thisTime = -1;
	}

	//periods in seconds!!!
	public void start(int period, int warningTime, int maxTime, final TimerTask tick, final TimerTask warning, final TimerTask finalAction) {
		// Seconds become milliseconds. With period 60, warning 120 and max 600, the warning runs
		// at 480 and 540 s and the final action at 600 s.
		_thisTime = 0;
		_period = period * 1000;
		_maxTime = maxTime * 1000;
		_warning = warningTime * 1000;
		// Stopping the old timer keeps a restart from leaving two timers firing.
		if (_timer != null) _timer.stop();
		_timer = new Timer(_period, new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (tick == null) {
					stop();
					return;
				}
				if (warning == null) {
					stop();
					return;
				}
				if (finalAction == null) {
					stop();
					return;
				}
				// tick runs every period even while stopped; only the counting below checks for
				// -1.
				tick.run();
				if (_thisTime >= 0) {
					_thisTime += _period;
					if (_thisTime + _warning >= _maxTime) {
						if (_thisTime < _maxTime) {
							warning.run();
						}
					}
					if (_thisTime >= _maxTime) {
						// Setting -1 stops further counting and warnings until start is called
						// again.
						_thisTime = -1;
						System.out.println("Performing final action at " + new DateTime() + "...");
						finalAction.run();
					}
				}
			}
		});
		_timer.start();
	}

	public static InactivityTimer getInstance() {
		return _instance;
	}

	protected void dispatchEvent(AWTEvent newEvent) {
		if ((newEvent instanceof KeyEvent) || (newEvent instanceof MouseEvent)) {
			if (_thisTime >= 0) { //only if running
				_thisTime = 0;
			}
		}
		super.dispatchEvent(newEvent);
	}

	static {
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(_instance);
	}
}
