package dvns.bugs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the vendor's bug report script (dvns.gui.MsgDlg.BUGURL), which can't be had: an HTTPS
 * server on this machine's loopback address that takes the form MsgDlg.reportBug posts (bug reports,
 * Email Support, upload and offline-upload notices) and records each one, field by field, on stdout
 * and at the end of the record file. Its certificate, for localhost and 127.0.0.1, is in
 * stubs/bugs/bugserver.p12 (PKCS12, password "bugserver"); stubs/bugs/bugs-trust.p12 (password
 * "bugstrust") holds that certificate alone, for the client's javax.net.ssl.trustStore, so the client
 * checks the server as it would the real one.
 *
 * Usage: BugServer port [recordfile]
 * The client's setting: -Ddvns.gui.MsgDlg.BUGURL=https://localhost:port/bug.cgi
 */
public class BugServer
{
	/*-----------------------------------*/
	public static void main(String[] args)
		throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: BugServer port [recordfile]");
			System.exit(1);
		}
		final String file = args.length > 1 ? args[1] : null;
		char[] pass = "bugserver".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream f = new FileInputStream(System.getProperty("dvns.bugs.BugServer.KeyStore",
				"stubs/bugs/bugserver.p12")))
		{
			ks.load(f, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sc));
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex)
				throws java.io.IOException
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					body.write(buf, 0, n);
				StringBuilder rec = new StringBuilder("--- " + ex.getRequestMethod() + " " + ex.getRequestURI() + " "
						+ new Date() + "\n");
				for (String pair : body.toString("UTF-8").split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0)
						rec.append(pair.substring(0, eq)).append(": ")
								.append(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")).append("\n");
				}
				synchronized (BugServer.class)
				{
					System.out.print(rec);
					System.out.flush();
					if (file != null)
						try (PrintWriter w = new PrintWriter(new FileWriter(file, true)))
						{
							w.print(rec);
						}
				}
				byte[] reply = "Report received\n".getBytes("UTF-8");
				ex.sendResponseHeaders(200, reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		System.out.println("BugServer listening on https://localhost:" + server.getAddress().getPort() + "/");
	}
}
