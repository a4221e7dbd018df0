package dvns.server;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the Milan server, which is not part of the project: an SSL socket on this machine's
 * loopback address that speaks the client's protocol (dvns.util.Comm, IOManager, Transaction) from
 * an in-memory Store seeded from a plain file. Its RSA key pair is its own, in
 * stubs/server/stubserver.p12 (PKCS12, password "stubserver"); the modulus in hex is in
 * stubs/server/server-key.txt for the client's key setting, dvns.milan.ClientKey.Modulus.
 *
 * Usage: StubServer port [seedfile]   (port 0 takes a free port; seedfile defaults to
 * stubs/server/seed.txt; the system property dvns.server.StubServer.KeyStore names another keystore)
 *
 * Each connection gets a thread: first the login (s user, s password, s zone id; the reply is
 * i status, i failed attempts), then requests: s "CommPing" answered at once, s message name,
 * i version, the request body, then the reply, which starts with the return header.
 *
 * Handler API. A handler is a class, one per domain, whose public methods named exactly as a
 * message and taking one Call answer that message, for example
 *     public void Milan_GetStates(Call c) throws Exception { c.table("states", "i id, s name, ..."); }
 * The method reads the whole request body from c.in, then writes the header (c.ok, c.header) and
 * the reply body to c.out; c.store holds the records, c.userId and c.clientId the logged-in user,
 * c.zone the time-zone id the client logged in with.
 * Registering a handler is one line in the constructor below: add(new FooHandler()). A message
 * claimed twice stops the server at start. A message no handler knows gets a SERVERERROR header
 * naming it and the socket is closed, since its request body cannot be skipped; so does a handler
 * that throws, with the exception text as the message.
 */
public class StubServer
{
	// the status at which the client reports a locked account, and the failures that lead to it
	public static final int LOCKED = -10;

	private Store _store = new Store();
	private Map<String, Object[]> _handlers = new HashMap<>();
	private SSLServerSocket _socket;

	/*-----------------------------------*/
	public StubServer(int port, String seedFile)
		throws Exception
	{
		add(new SessionHandler());
		add(new AdminHandler());
		add(new NoticeHandler());
		add(new PatientHandler());
		add(new BillingHandler());
		add(new PayrollHandler());
		add(new ScanHandler());
		add(new ReportHandler());
		add(new ServiceHandler());
		add(new CockpitHandler());
		add(new ChartHandler());
		add(new ChartPlanHandler());
		add(new PriorAuthHandler());

		_store.load(seedFile);

		char[] pass = "stubserver".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream f = new FileInputStream(System.getProperty("dvns.server.StubServer.KeyStore",
				"stubs/server/stubserver.p12")))
		{
			ks.load(f, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		_socket = (SSLServerSocket)sc.getServerSocketFactory().createServerSocket(port, 50,
				InetAddress.getLoopbackAddress());
	}

	/*-----------------------------------*/
	private void add(Object handler)
	{
		for (Method m : handler.getClass().getDeclaredMethods())
			if (Modifier.isPublic(m.getModifiers()) && m.getParameterTypes().length == 1
					&& m.getParameterTypes()[0] == Call.class)
				if (_handlers.put(m.getName(), new Object[] { handler, m }) != null)
					throw new IllegalStateException("Message handled twice: " + m.getName());
	}

	/*-----------------------------------*/
	public int getPort()
	{
		return _socket.getLocalPort();
	}

	/*-----------------------------------*/
	public Store getStore()
	{
		return _store;
	}

	/*-----------------------------------*/
	// Accepts connections until close.
	public void run()
	{
		try
		{
			for (;;)
			{
				final Socket s = _socket.accept();
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						serve(s);
					}
				}, "StubServer " + s.getPort());
				t.setDaemon(true);
				t.start();
			}
		}
		catch (Exception e)
		{
			if (!_socket.isClosed())
				e.printStackTrace();
		}
	}

	/*-----------------------------------*/
	public void close()
		throws Exception
	{
		_socket.close();
	}

	/*-----------------------------------*/
	private void serve(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			String user = in.readUTF(), password = in.readUTF(), zone = in.readUTF();
			int userId = login(user, password, zone, out);
			out.flush();
			if (userId <= 0)
				return;
			int clientId = Store.getInt(_store.get("users", userId), "clientId");
			for (;;)
			{
				if (!in.readUTF().equals("CommPing"))
					return;
				out.writeUTF("CommPing");
				out.flush();
				String name = in.readUTF();
				Call c = new Call(_store, in, in.readInt(), userId, clientId, zone);
				Object[] h = _handlers.get(name);
				String error = null;
				if (h == null)
					error = "Unknown message " + name;
				else
				{
					try
					{
						((Method)h[1]).invoke(h[0], c);
					}
					catch (InvocationTargetException e)
					{
						e.getCause().printStackTrace();
						error = name + ": " + e.getCause();
					}
				}
				if (error != null)
				{
					System.out.println("StubServer: " + error);
					c = new Call(_store, in, c.version, userId, clientId, zone);
					c.header(4, 0, error);
				}
				out.write(c.reply());
				out.flush();
				if (error != null)
					return;
			}
		}
		catch (EOFException e)
		{
			// the client closed the connection
		}
		catch (Exception e)
		{
			System.out.println("StubServer: connection ended: " + e);
		}
		finally
		{
			try
			{
				s.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/*-----------------------------------*/
	// The login exchange as IOManager.canComm reads it. Status: the user id when good; 0 for an
	// unknown user; for a wrong password -failures, so the client shows 10-failures tries left;
	// LOCKED once failures reach 10, and from then on even with the right password. The second int
	// is the failures since the last good login, which a good login then clears. Returns the status.
	private int login(String login, String password, String zone, DataOutputStream out)
		throws Exception
	{
		int status;
		int failures = 0;
		synchronized (_store)
		{
			Map<String, String> u = _store.find("users", "login", login);
			if (u == null)
				status = 0;
			else
			{
				failures = Store.getInt(u, "failures");
				if (failures >= -LOCKED)
					status = LOCKED;
				else if (Store.get(u, "password").equals(password))
				{
					status = Store.getInt(u, "id");
					u.put("failures", "0");
				}
				else
				{
					u.put("failures", String.valueOf(++failures));
					status = failures >= -LOCKED ? LOCKED : -failures;
				}
				_store.put("users", u);
			}
			// The client needs its own zone in the time-zone list; an unknown one is added.
			if (status > 0 && _store.find("timeZones", "canonical", zone) == null)
			{
				Map<String, String> tz = new HashMap<>();
				tz.put("canonical", zone);
				tz.put("display", TimeZone.getTimeZone(zone).getDisplayName());
				_store.put("timeZones", tz);
			}
		}
		System.out.println("StubServer: login " + login + " status " + status);
		out.writeInt(status);
		out.writeInt(failures);
		return status;
	}

	/*-----------------------------------*/
	public static void main(String[] args)
		throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: StubServer port [seedfile]");
			System.exit(1);
		}
		StubServer server = new StubServer(Integer.parseInt(args[0]), args.length > 1 ? args[1]
				: "stubs/server/seed.txt");
		System.out.println("StubServer listening on " + InetAddress.getLoopbackAddress().getHostAddress()
				+ ":" + server.getPort());
		server.run();
	}
}
