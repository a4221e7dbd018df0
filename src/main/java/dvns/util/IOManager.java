/*
 * Holds the server address, credentials and RSA key, and opens and logs in one HTTPComm session
 * only when it is first needed. canComm controls access. On first use it builds the connection
 * with a login handler that sends user, password and the local time zone id, then reads back a
 * status code and an attempt count. After that it logs in only once, until logOut or a failed
 * connection resets the state. getComm returns the session only when canComm succeeds, so callers
 * set credentials with setUserPass first.
 */
package dvns.util;

import dvns.crypt.RSAKey;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class IOManager {
	public IOManager(String server, int port, RSAKey key) {
		_server = server;
		_port = port;
		_key = key;
	}

	/**
	 * Dropping _comm makes the next canComm build a fresh connection, and _needLogin forces a new
	 * login on it.
	 */
	public void logOut() throws Exception {
		if (_comm != null) {
			_comm.tryLogout();
			_comm = null;
		}
		_needLogin = true;
	}

	/**
	 * Copies the settings and credentials but not the session, so the copy opens and logs in its
	 * own connection on first use.
	 */
	protected IOManager(IOManager proto) {
		_port = proto._port;
		_server = proto._server;
		_user = proto._user;
		_password = proto._password;
		_comm = null;
		_needLogin = true;
		_key = proto._key;
	}

	public void setUserPass(String user, String pass) {
		_user = user;
		_password = pass;
	}

	public String getServer() {
		return _server;
	}

	public int getAttempts() {
		return _attempts;
	}

	public final HTTPComm getComm() throws Exception {
		if (canComm()) {
			return _comm;
		} else {
			return null;
		}
	}

	private String _server;
	private int _port;
	protected int _canComm = 0;
	protected int _attempts = 0;
	protected String _user = null;
	protected String _password = null;

	public int getPort() {
		return _port;
	}

	/**
	 * Returns false when there is no server or the connection cannot be built. When the login is
	 * refused it throws LockoutException for status -10 or lower, and BadUserNamePasswordException
	 * with the status otherwise. After a refused login _comm stays set, so the next call retries
	 * tryLogin on the same connection.
	 */
	public final boolean canComm() throws Exception {
		if (_server == null) {
			return false;
		}
		if (_comm == null) {
			try {
				// The zone is captured once here and sent with every login on this connection.
				final DateTimeZone zone = new DateTime().getZone();
				_comm = new HTTPComm(_server, _port, _key.getE(), _key.getN(), new Comm.LoginHandler() {

					public boolean doLogin(DataOutputStream dos, DataInputStream dis) throws Exception {
						dos.writeUTF(_user);
						dos.writeUTF(_password);
						dos.writeUTF(zone.getID());

						// A status above zero means accepted. The value is kept so canComm can
						// choose which exception to throw.
						_canComm = dis.readInt();
						_attempts = dis.readInt();

						if (_canComm > 0) {
							return true;
						} else {
							return false;
						}
					}
				}, true);
			} catch (ConnectException ce) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "canComm was unable to connect to server:", ce);
				return false;
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "canComm caught a different exception", e);
				return false;
			}
		}
		if (!_needLogin) {
			return true;
		}
		if (_comm.tryLogin()) {
			_needLogin = false;
			return true;
		}
		if (_canComm <= -10) {
			throw new LockoutException();
		} else {
			throw new BadUserNamePasswordException(_canComm);
		}
	}
	protected HTTPComm _comm = null;
	private boolean _needLogin = true;
	private RSAKey _key;
}
