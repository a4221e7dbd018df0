/*
 * Connects the Milan client to its server and to an optional local data file, decides at login
 * whether to work online or offline, and saves sessions either by sending charts to the server or
 * by writing the file. The original instance owns a pool of one background MilanIO, created on
 * demand. getBackgroundIO takes that instance from a blocking queue and queues a runnable on it to
 * be run at logout; the caller must hand it back with putBackgroundIO, because later takers block
 * until it returns. At logout or shutdown, SecondaryLogoutThread runs the queued runnables one at
 * a time on lower-priority threads. Server-only operations throw while the instance is offline.
 */
package dvns.milan.io;

import dvns.crypt.RSAKey;
import dvns.data.Query;
import dvns.gui.IncrementingProgressMonitor;
import dvns.gui.ModalProgress;
import dvns.gui.MsgDlg;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.Relation;
import dvns.milan.data.storage.StandardFileManager;
import dvns.util.BadUserNamePasswordException;
import dvns.util.IOManager;
import dvns.util.LockoutException;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class MilanIO extends IOManager {

	/**
	 * Set by the constructor, by setOnline or by a successful server check at login; cleared by
	 * every logOut and when login falls back to offline data in the data file.
	 */
	private boolean _online ;
	private StandardFileManager<Session> _fileManager ;

	/**
	 * Non-null only on the original instance; getBackgroundIO adds a thread only while the list is
	 * empty, so it holds at most one.
	 */
	private List<SecondaryLogoutThread> _secondaryIOs ;
	/**
	 * Holds the idle background instance; take blocks while that instance is out with a caller.
	 */
	private LinkedBlockingQueue<MilanIO> _secondaryQue ;
	/**
	 * Null on the original instance, so addRunnable ignores runnables there; only background
	 * instances collect logout work.
	 */
	private LinkedBlockingQueue<Runnable> _outstandingLogoutActions ;

	public MilanIO(String server, int port, RSAKey rsa, StandardFileManager<Session> dataFile,
		boolean online) throws Exception {
		super(server, port, rsa) ;

		_online = online ;

		_secondaryIOs = new ArrayList<SecondaryLogoutThread>() ;
		_secondaryQue = new LinkedBlockingQueue<MilanIO>() ;
		_outstandingLogoutActions = null ;

		_fileManager = dataFile ;
	}

	/**
	 * Builds a background instance from the master's connection through super(master) and copies
	 * its online flag; it gets its own runnable queue but no pool, so calling getBackgroundIO on
	 * it throws.
	 */
	private MilanIO(MilanIO master) {
		super(master) ;
		_online = master._online ;
		_outstandingLogoutActions = new LinkedBlockingQueue<Runnable>() ;
		_secondaryIOs = null ;
		_secondaryQue = null ;
	}

	private void addRunnable(Runnable r) throws InterruptedException {
		if (r != null && _outstandingLogoutActions != null)
			_outstandingLogoutActions.put(r) ;
	}

	private void addSecondaryLogoutThread(SecondaryLogoutThread slt) {
		_secondaryIOs.add(slt) ;
	}

	/**
	 * Hands out a background MilanIO whose queued runnables are run during
	 * logout. Only the original MilanIO holds the pool; a single background
	 * MilanIO is created on first use.
	 * 
	 * @param logoutIO
	 *            The runnable that will be run before completing logout.
	 * 
	 * @return the background MilanIO the runnable was queued on
	 * @throws InterruptedException
	 */
	public MilanIO getBackgroundIO(Runnable logoutIO) throws InterruptedException {
		MilanIO rval = null ;

		if (_secondaryIOs == null || _secondaryQue == null)
			throw new RuntimeException("Background IO only exists on Original IO!") ;

		/** Create the background MilanIO if none exists yet. **/
		if (_secondaryIOs.size() < 1) {
			MilanIO bio = createAdditionalMilanIO() ;
			// The id is the list size plus one, so the first thread gets id 1, which appears in
			// the names of the threads it starts.
			addSecondaryLogoutThread(new SecondaryLogoutThread(bio, _secondaryIOs.size() + 1)) ;
			// Queued here so that the take below returns it at once.
			putBackgroundIO(bio) ;
		}

		// Blocks until an earlier holder returns the instance through putBackgroundIO.
		rval = _secondaryQue.take() ;
		rval.addRunnable(logoutIO) ;

		return rval ;
	}

	public void putBackgroundIO(MilanIO bio) throws InterruptedException {
		for (SecondaryLogoutThread t : _secondaryIOs) {
			if (t._milanlogout == bio) {
				_secondaryQue.put(bio) ;
				return ;
			}
		}
	}

	private MilanIO createAdditionalMilanIO() {
		return new MilanIO(this) ;
	}

	public Session getSession(String user, String password, IncrementingProgressMonitor mon) throws Exception {
		// The credentials are stored on this instance and on the file manager before the server
		// check, so the data file can be opened with them later.
		_user = user ;
		_password = password ;

		if (_fileManager != null) {
			_fileManager.setUserName(_user) ;
			_fileManager.setPassword(_password) ;
		}

		boolean commOK = false ;
		Session session = null ;

		try {
			// A lockout only shows a message and leaves commOK false, so login goes on as if the
			// server were unreachable. A bad password is rethrown with the _canComm count when
			// that count is nonzero. Any other failure is printed and treated as having no
			// connection.
			commOK = canComm() ;
		} catch (LockoutException le) {
			MsgDlg.showError(null, "Your account has been locked due\n"
							+ "too many failed login attempts.\n"
							+ "Please contact your admininstrator.") ;
		} catch (BadUserNamePasswordException bad) {
			if (_canComm == 0)
				throw new BadUserNamePasswordException() ;
			else
				throw new BadUserNamePasswordException(_canComm) ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}

		// A successful check turns online mode on; a failed one never turns it off here.
		if (!isOnline() && commOK) setOnline() ;

		if (_fileManager == null) {
			/** Behavior if no data file manager exists. **/
			if (!isOnline()) {
				throw new Exception("Unable to contact server.") ;
			} else if (commOK) {
				// Without a file manager, being online with a working connection is the only way
				// to get a session. Online without a connection logs out and then throws below,
				// because the session stays null.
				session = getSession(mon) ;
			} else {
				logOut() ;
			}

			if (session == null) {
				throw new Exception("There was a problem trying to contact the server.") ;
			}
		} else {
			/**
			 * behavior IF there is a data file manager. Summary is if user wants
			 * to go online and there is data to upload, upload it and close.
			 * Otherwise, load the data file and proceed either offline or online.
			 **/
			session = _fileManager.loadFile() ;

			if (session != null)
				Relation.initialize(session.getRelations()) ;

			String onlinePrompt = "You are currently working offline. If you go online then you will\n"
							+ "need to select \"Go Offline\" to go offline again. Do you want to go\n"
							+ "online and upload any progress notes you entered while offline? " ;

			if (isOnline() && commOK) {
				// The server session is fetched directly when there is no local session, when the
				// local session is marked online, or when the file manager is not in offline
				// state. Only an offline file holding a session prompts the user.
				if (session == null || session.isOnline() || !_fileManager.isOffline()) {
					if (session != null && session.isOnline()) {
						System.out.println("Switching to online mode, session marked as online") ;
					} else if (!_fileManager.isOffline()) {
						System.out.println("Switching to online mode, FileManager is marked as online") ;
					}

					session = getSession(mon) ;
				} else {
					int userResponse = JOptionPane.showConfirmDialog(null, onlinePrompt, "Go online?",
									JOptionPane.YES_NO_OPTION) ;

					if (userResponse == JOptionPane.YES_OPTION) /** user hit yes to the confirm dialog. **/
					{
						if (session != null) {
							setOnline() ;
							session.setOnline() ;

							/** upload the offline session data to the server **/
							this.putSession(session) ;

							if (_fileManager.markOnline()) {
								System.out.println("Marked file online") ;
							} else
								throw new Exception("Error updating datafile as online!") ;
						}

						MsgDlg.USERORG = session.getUser().getClient().toString() ;
						MsgDlg.USERNAME = session.getUser().getLogin() ;
						MsgDlg.USEREMAIL = session.getUser().getEmail() ;
						MsgDlg.USERPHONE = session.getUser().getPhone() ;

						MsgDlg.reportBug("Offline Milan notes have been uploaded!") ;

						logOut() ;

						MsgDlg.showInfo(null, "Your progress notes have been uploaded to"
										+ "\nthe server and you have been logged out.", "Progress notes Uploaded") ;

						// After uploading, the process ends instead of returning a session.
						System.exit(0) ;
					} else {
						// Declining logs out of the server, which clears the online flag, so the
						// loaded local session is returned and work continues offline.
						logOut() ;
					}
				}
			} else {
				// A _canComm of -10 or below ends the process at once.
				if (_canComm <= -10) System.exit(0) ;

				/** we are in offline mode. **/
				if (!_fileManager.isOffline()) throw new Exception(
								"UNABLE to contact server AND no offline data found!"
												+ "\nPlease Check your internet connection and firewall settings!") ;
				_online = false ;
			}

			if (session == null) {
				throw new Exception("Unable to load data file. Bad password?") ;
			}
		}

		return session ;
	}

	public void setOfflineEscrowKey(String escrowKey) {
		_fileManager.setEscrowKey(escrowKey) ;
	}

	public Session getSession(IncrementingProgressMonitor mon) throws Exception {
		// Builds the session from the open server connection.
		return new Session(_comm, mon) ;
	}

	/**
	 * Online, the charts are sent through this instance. Offline with a file manager, the file is
	 * written on a worker thread while a progress dialog is shown. With neither, nothing is saved.
	 * The result is always true.
	 */
	public boolean putSession(Session session, Frame owner) throws Exception {
		if (isOnline()) {
			session.sendCharts(this) ;
		} else if (_fileManager != null) {
			int chartCount = session.getCharts().size() ;

			final ModalProgress mp = new ModalProgress("Exiting", "Saving charts...", "Please wait", 1,
							chartCount, 1) ;
			mp.setIndeterminate(true) ;
			mp.pack() ;

			Thread mpThread = new Thread() {
				public void run() {
					try {
						_fileManager.saveFile(session, mp) ;
					} catch (Exception e) {
						MsgDlg.showException(null, e) ;
					}
				}
			} ;

			int t = mpThread.getPriority() ;
			// The worker runs one priority step below the caller, never going under MIN_PRIORITY.
			if (t > Thread.MIN_PRIORITY) mpThread.setPriority(t - 1) ;

			mpThread.start() ;

			// The dialog is shown after the worker starts, so the save runs while it is displayed;
			// save errors are reported from the worker, not thrown to the caller.
			mp.setVisible(true) ;
		}

		return true ;
	}

	public boolean isOnline() {
		return _online ;
	}

	public void setOnline() {
		_online = true ;
	}

	@Override
	public void logOut() throws Exception {
		logOut(true) ;
	}

	public void logOut(boolean waitForSecondary) throws Exception {
		// The base logout runs first, then the online flag is cleared. Each secondary thread is
		// then started and joined in turn, so all queued logout runnables finish before this
		// returns. The background instance, still logged in as this user, is then logged out and
		// dropped, so the next getBackgroundIO makes one with the next login's credentials.
		super.logOut() ;
		_online = false ;
		if (waitForSecondary && _secondaryIOs != null) {
			for (SecondaryLogoutThread t : _secondaryIOs) {
				t.start() ;
				t.join() ;
				t._milanlogout.logOut(false) ;
			}
			_secondaryIOs.clear() ;
			_secondaryQue.clear() ;
		}
	}

	/**
	 * With a background pool, the pool's logout work runs on a new thread that shows progress and
	 * starts dispose only when all of it is done. Without a pool, dispose starts at once.
	 */
	public void closeDownSecondary(Thread dispose) {
		if (_secondaryIOs != null && _secondaryIOs.size() > 0) {
			// The initial maximum is 7 plus one per secondary thread, for example 8 for one
			// thread. It is raised later by the number of queued runnables, since each of those
			// also advances the monitor.
			final int initsize = 5 + 2 + _secondaryIOs.size() ;
			final ProgressMonitor pm = new ProgressMonitor(null, "Waiting for background operations to finish", "", 0,
							initsize) ;
			pm.setMillisToDecideToPopup(250) ;
			pm.setMillisToPopup(500) ;
			pm.setProgress(0) ;

			Thread pmthread = new Thread(new Runnable() {
				public void run() {
					MilanIO logIO = null ;
					SecondaryLogoutThread lt = null ;
					int privProgress = 0 ;
					pm.setNote("Obtaining Background Operation Access") ;
					pm.setProgress(++privProgress) ;

					// Each attempt sleeps 5 seconds and then takes the background instance, which
					// waits until any caller holding it has returned it. An interrupt leaves logIO
					// null and the loop tries again.
					while (logIO == null) {
						try {
							Thread.sleep(5000) ;
						} catch (InterruptedException e1) {
							e1.printStackTrace() ;
						}
						pm.setProgress(2) ;

						try {
							logIO = _secondaryQue.take() ;
						} catch (InterruptedException e) {
							e.printStackTrace() ;
						}
					}

					privProgress = 3 ;
					pm.setProgress(privProgress) ;
					pm.setNote("Recacluating remaining operations") ;

					// The runnable count is read from the background instance because that is
					// where getBackgroundIO queued them.
					int osize = logIO._outstandingLogoutActions.size() ;

					pm.setMaximum(initsize + osize) ;
					pm.setProgress(++privProgress) ;

					pm.setNote("Waiting on background operations") ;

					while (_secondaryIOs.size() > 0) {
						lt = _secondaryIOs.remove(0) ;

						pm.setProgress(++privProgress) ;
						// The thread gets the monitor and the current count, advances it once per
						// runnable, and the result is read back at the end.
						lt.setProgress(pm, privProgress) ;

						lt.start() ;

						while (lt.isAlive()) {

							try {
								lt.join() ;
							} catch (InterruptedException e) {
								e.printStackTrace() ;
							}
						}

						privProgress = lt.getProgress() ;

						try {
							Thread.sleep(200) ;
						} catch (InterruptedException e) {
							e.printStackTrace() ;
						}
					}

					pm.setProgress(++privProgress) ;
					pm.setNote("Logging out background operation system") ;
					_secondaryIOs.clear() ;
					try {
						// False is passed because a background instance has no pool of its own to
						// wait for.
						logIO.logOut(false) ;
					} catch (Exception e) {
						e.printStackTrace() ;
					}

					pm.close() ;
					// dispose starts only after every background runnable has finished and the
					// background instance has logged out.
					dispose.start() ;
				}
			}) ;

			pmthread.setPriority(dispose.getPriority()) ;
			pmthread.start() ;
		} else {
			dispose.start() ;
		}
	}

	/**
	 * Sends the query to the server. Only available while online.
	 * 
	 * @param query
	 *            The Query object to send.
	 * 
	 * @param interactive
	 *            passed through to Query.send.
	 * 
	 * @throws Exception
	 */
	public void runQuery(Query query, boolean interactive) throws Exception {
		if (!isOnline()) throw new Exception("You must be online to run a report.") ;

		query.send(_comm, interactive) ;
		return ;
	}

	/**
	 * Like the other server-only operations, this one throws while offline and otherwise hands the
	 * work to its transaction class over _comm.
	 */
	public void checkEligibility(List eligReqs) throws Exception {
		if (!isOnline()) throw new Exception("You must be online to check eligibility.") ;

		EligibilityTransaction.get(eligReqs, _comm) ;
		return ;
	}

	public void unpostPayroll(List crefs, Component parent) throws Exception {
		if (!isOnline()) throw new Exception("You must be online to unpost payroll.") ;

		UnpostPayrollTransaction.get(crefs, parent, _comm) ;
		return ;
	}

	public void repostPayroll2(List crefs, Component parent) throws Exception {
		if (!isOnline()) throw new Exception("You must be online to repost payroll.") ;

		RepostPayrollTransaction2.get(crefs, parent, _comm) ;
		return ;
	}

	public void unpostPayroll2(List crefs, Component parent) throws Exception {
		if (!isOnline()) throw new Exception("You must be online to unpost payroll.") ;

		UnpostPayrollTransaction2.get(crefs, parent, _comm) ;
		return ;
	}

	public boolean putSession(Session session) throws Exception {
		return putSession(session, null) ;
	}

	/**
	 * Any failure is swallowed and reported as false.
	 */
	public boolean putSessionQuiet(Session session) {
		try {
			return putSession(session) ;
		} catch (Exception e) {

		}

		return false ;
	}

	/**
	 * Drains the runnable queue of one background instance, running each runnable on a new thread
	 * and waiting for it, so runnables run strictly one after another in queue order.
	 */
	private class SecondaryLogoutThread extends Thread {
		private MilanIO _milanlogout ;
		private int _id ;
		private ProgressMonitor _pm ;
		private int _progress ;

		public SecondaryLogoutThread(MilanIO mo, int id) {
			try {
				// One priority step below the creating thread; if that step is not allowed, the
				// failure is ignored and the thread keeps its default priority.
				setPriority(Thread.currentThread().getPriority() - 1) ;
			} catch (Exception e) {
			}

			_milanlogout = mo ;
			_id = id ;
		}

		protected void setProgress(ProgressMonitor pm, int p) {
			_pm = pm ;
			_progress = p ;
		}

		protected int getProgress() {
			return _progress ;
		}

		public void run() {
			int run = 0 ;
			// The loop stops once the queue is empty, so runnables queued after that point are not
			// run by this thread.
			while (_milanlogout._outstandingLogoutActions.size() > 0) {
				try {
					Runnable logoutRunnable = _milanlogout._outstandingLogoutActions.take() ;
					Thread backgroundRunnable = null ;
					++run ;
					backgroundRunnable = new Thread(logoutRunnable) ;
					try {
						backgroundRunnable.setPriority(getPriority() - 1) ;// set
																			// runnable
																			// thread
																			// to
																			// a
																			// lower
																			// priority
					} catch (Exception e) {
					}
					backgroundRunnable.setName("MilanIO_backgroundlogout_ioid_" + _id + "_r_" + run) ;
					backgroundRunnable.start() ;

					// The join is repeated until the runnable's thread has ended, so an interrupt
					// never leaves a runnable behind while the next one starts.
					while (backgroundRunnable.isAlive()) {
						try {
							backgroundRunnable.join() ;
						} catch (InterruptedException e) {
							System.err.println("Interrupted background logout run runnable: "
											+ backgroundRunnable.getName()) ;
							e.printStackTrace() ;
						}
					}
				} catch (InterruptedException e) {
					System.err.println("Interrupted background logout take runnable: " + _id) ;
					e.printStackTrace() ;
				}

				Thread.yield() ;

				// Progress advances once per runnable, and only when closeDownSecondary has set a
				// monitor.
				if (_pm != null) _pm.setProgress(++_progress) ;
			}
		}
	}
}
