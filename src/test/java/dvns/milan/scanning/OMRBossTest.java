/*
 * Runs NioSrv on a free local port in a daemon thread with three handlers keyed by OMRBoss message
 * codes, connects one socket, and checks the framing. The tests cover a reply over four kilobytes,
 * two pipelined requests answered in order, and a handler exception that closes the connection.
 * Requests and replies both start with a short length and then the short code. EXIT echoes the
 * path, GET_WORK replies with 5000 zero bytes, and ROT_ERR always throws.
 */
package dvns.milan.scanning;

import static org.junit.Assert.*;

import dvns.util.NioSrv;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The OMR boss's message server (NioSrv) in-process on a free port, with small handlers of its kind. */
public class OMRBossTest
{
	private Socket _s;
	private DataOutputStream _out;
	private DataInputStream _in;

	@Before
	public void start() throws Exception
	{
		Map<Short, NioSrv.Handler> handlers = new HashMap<Short, NioSrv.Handler>();
		handlers.put(OMRBoss.EXIT, new NioSrv.Handler()
		{
			public void run(DataInputStream i, DataOutputStream o) throws Exception { o.writeUTF(i.readUTF()); }
		});
		handlers.put(OMRBoss.GET_WORK, new NioSrv.Handler()
		{
			public void run(DataInputStream i, DataOutputStream o) throws Exception { o.write(new byte[5000]); }
		});
		handlers.put(OMRBoss.ROT_ERR, new NioSrv.Handler()
		{
			public void run(DataInputStream i, DataOutputStream o) throws Exception { throw new Exception("Rename failed."); }
		});
		final NioSrv srv = new NioSrv(handlers);
		// Opening and closing a socket on port 0 yields a free port number for the server to bind.
		ServerSocket ss = new ServerSocket(0);
		final int port = ss.getLocalPort();
		ss.close();
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try { srv.run(port, 2); } catch (Exception e) { e.printStackTrace(); }
			}
		});
		// As a daemon, the server thread does not keep the JVM alive after the tests end.
		t.setDaemon(true);
		t.start();
		// Retries every 100 ms while the server starts; the refusal seen when i reaches 50, the
		// 51st, is rethrown.
		for (int i = 0; _s == null; i++)
		{
			try { _s = new Socket("localhost", port); }
			catch (ConnectException e) { if (i == 50) throw e; Thread.sleep(100); }
		}
		// Reads give up after 5 seconds, so a reply that never comes fails the test instead of
		// hanging it.
		_s.setSoTimeout(5000);
		_out = new DataOutputStream(new BufferedOutputStream(_s.getOutputStream()));
		_in = new DataInputStream(_s.getInputStream());
	}

	@After
	public void stop() throws Exception { _s.close(); }

	// A request as OMRWorker sends it: length, message code, then a path.
	private void send(short code, String path) throws Exception
	{
		// The length counts the two-byte code and writeUTF's two-byte prefix plus the path: "one"
		// gives 4 + 3 = 7, which matches writeUTF's byte count only for ASCII paths.
		_out.writeShort(4 + path.length());
		_out.writeShort(code);
		_out.writeUTF(path);
	}

	@Test
	public void replyLargerThanFourKilobytes() throws Exception
	{
		send(OMRBoss.GET_WORK, "");
		_out.flush();
		// 5002 is the 5000 payload bytes plus the two-byte code.
		assertEquals(5002, _in.readShort());
		assertEquals(OMRBoss.GET_WORK, _in.readShort());
		_in.readFully(new byte[5000]);
	}

	@Test
	public void twoRequestsBackToBack() throws Exception
	{
		send(OMRBoss.EXIT, "one");
		send(OMRBoss.EXIT, "two");
		_out.flush();
		for (String s : new String[] { "one", "two" })
		{
			// Both requests are flushed together, and each reply must come back in request order
			// with the same length, code and path.
			assertEquals(4 + s.length(), _in.readShort());
			assertEquals(OMRBoss.EXIT, _in.readShort());
			assertEquals(s, _in.readUTF());
		}
	}

	// The client learns of a failed request from the closed connection instead of waiting on.
	@Test(expected = EOFException.class)
	public void failedRequestClosesConnection() throws Exception
	{
		send(OMRBoss.ROT_ERR, "pages/1/1.png");
		_out.flush();
		// The ROT_ERR handler throws, the server closes the socket, and readShort meets end of
		// stream.
		_in.readShort();
	}
}
