package dvns.server;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.helper.BasicMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Stand-in for the mail server on localhost that dvns.util.MailHandler sends through (the fax
 * processor's alerts): a small main around the SubEthaSMTP server (com.github.davidmoten:subethasmtp),
 * listening on this machine's loopback address. Each message it takes is written whole to the
 * folder as n.eml, and a line naming sender, recipient and file is printed.
 *
 * Usage: MailServer [port [folder]]   (port 25, the one MailHandler uses, and folder "mail" by default)
 */
public class MailServer
{
	/*-----------------------------------*/
	public static void main(String[] args)
		throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 25;
		final File folder = new File(args.length > 1 ? args[1] : "mail");
		folder.mkdirs();
		SMTPServer server = SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress())
				.messageHandler(new BasicMessageListener()
				{
					private int _count;

					public synchronized void messageArrived(MessageContext context, String from, String to, byte[] data)
					{
						File f = new File(folder, ++_count + ".eml");
						try (FileOutputStream out = new FileOutputStream(f))
						{
							out.write(data);
						}
						catch (Exception e)
						{
							throw new RuntimeException(e);
						}
						System.out.println("MailServer: mail from " + from + " to " + to + " saved in " + f);
					}
				}).build();
		server.start();
		System.out.println("MailServer listening on " + server.getDisplayableLocalSocketAddress() + ", mail kept in " + folder);
	}
}
