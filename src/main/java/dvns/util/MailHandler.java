/*
 * Sends plain-text, multipart, HTML-with-text-alternative and file-attachment mail over SMTP, and
 * turns exceptions with their cause chains into text suitable for a mail body. Each sendMail
 * overload builds its own properties, session and MimeMessage with one From and one TO address,
 * then hands the message to Transport.send. The single-string and five-string overloads delegate
 * to fuller ones. The public DEBUG flag is the only shared state, and it is read whenever a send
 * builds its session properties.
 */
package dvns.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailHandler
{

  /**
   * Every member is static, so no instances are made.
   */
  private MailHandler() {
  }

  /**
   * Copied into the mail.debug property each time a send builds its session properties.
   */
  public static boolean DEBUG = false;


  /**
   * builds & sends a mail message to a single recipient 
   */
  public static void sendMail(String sender, String recipient, String subject, String msg) throws AddressException, MessagingException
  {

    // Wraps the one body in a list so the multipart overload does the work, which means the
    // message is still multipart, with a single text part.
    List<String> msgs = new ArrayList<String>();
    msgs.add(msg);
    
    sendMail(sender, recipient, subject, msgs);

  }
  
  /**
   * builds & sends a mail message to a single recipient 
   */
  public static void sendMail(String sender, String recipient, String subject, List<String> msgs) throws AddressException, MessagingException
  {

    //create session
    Properties props = new Properties();
    // Fixed host: this overload and the attachment overload deliver through an SMTP server on this
    // machine.
    props.setProperty("mail.smtp.host", "localhost");
    props.setProperty("mail.debug",Boolean.toString(DEBUG));

    // getDefaultInstance hands back the JVM-wide default session, unlike the getInstance call in
    // the server overload.
    Session session = Session.getDefaultInstance(props);

    //create message
    MimeMessage message = new MimeMessage(session);
    // Address parsing can throw AddressException before anything is sent.
    InternetAddress from = new InternetAddress(sender);
    InternetAddress recipient_TO_Address = new InternetAddress(recipient);

    message.setFrom(from);
    message.setSentDate(new Date());
    message.addRecipient(Message.RecipientType.TO, recipient_TO_Address);

    message.setSubject(subject);

    Multipart mp = new MimeMultipart();
    for (String msg : msgs) {
      // Null entries are skipped, so a list holding only nulls yields a multipart with no body
      // parts.
      if (msg == null) {
        continue;
      }
      BodyPart mbp = new MimeBodyPart();
      mbp.setText(msg);
      mp.addBodyPart(mbp);
    }

    message.setContent(mp);

    //send
    Transport.send(message);


  }


  /**
   * builds & sends a mail message to a single recipient 
   */
  public static void sendMail(String sender, String recipient, String subject, String plain_text_msg, String html_msg) throws AddressException, MessagingException
  {
    // A null server makes the full overload fall back to localhost.
    sendMail(sender, recipient, subject, plain_text_msg, html_msg, null);
  }
  
  /**
   * builds & sends a mail message to a single recipient, optionally specify
   * SMTP server to use as host name or IP address.
   */
  public static void sendMail(String sender, String recipient, String subject, String plain_text_msg, String html_msg, String server) throws AddressException, MessagingException
  {

    //create session
    Properties props = new Properties();
    // A null or empty server falls back to localhost; any other host name or IP address is used as
    // given.
    if (server != null && server.length() > 0) {
      props.setProperty("mail.smtp.host", server);
    } else {
      props.setProperty("mail.smtp.host", "localhost");
    }
    props.setProperty("mail.debug",Boolean.toString(DEBUG));

    // getInstance builds a fresh session, so the host chosen above is the one used.
    Session session = Session.getInstance(props);

    //create message
    MimeMessage message = new MimeMessage(session);
    InternetAddress from = new InternetAddress(sender);
    InternetAddress recipient_TO_Address = new InternetAddress(recipient);

    message.setSentDate(new Date());
    message.setFrom(from);
    message.addRecipient(Message.RecipientType.TO, recipient_TO_Address);

    message.setSubject(subject);

    // The alternative subtype marks both parts as the same content, and MIME readers prefer the
    // last part they can display, so plain text goes first and HTML last.
    Multipart mp = new MimeMultipart("alternative");
    
    MimeBodyPart plain = new MimeBodyPart();
    plain.setText(plain_text_msg);
    mp.addBodyPart(plain);

    MimeBodyPart html = new MimeBodyPart();
    // setContent with text/html labels the part as HTML, not the plain text that setText gives.
    html.setContent(html_msg, "text/html");

    mp.addBodyPart(html);
    
    message.setContent(mp);

    //send
    Transport.send(message);


  }


  /**
   * builds & sends a mail message to a single recipient 
   */
  public static void sendMail(String sender, String recipient, String subject, String txt_msg, File attachment) throws AddressException, MessagingException, IOException
  {

    //create session
    Properties props = new Properties();
    props.setProperty("mail.smtp.host", "localhost");
    props.setProperty("mail.debug",Boolean.toString(DEBUG));

    Session session = Session.getDefaultInstance(props);

    //create message
    MimeMessage message = new MimeMessage(session);
    InternetAddress from = new InternetAddress(sender);
    InternetAddress recipient_TO_Address = new InternetAddress(recipient);

    message.setFrom(from);
    message.setSentDate(new Date());
    message.addRecipient(Message.RecipientType.TO, recipient_TO_Address);

    message.setSubject(subject);

    Multipart mp = new MimeMultipart();
    
    MimeBodyPart str_mbp = new MimeBodyPart();

str_mbp.setText(txt_msg);

mp.addBodyPart(str_mbp);

MimeBodyPart file_mbp = new MimeBodyPart();

// attachFile names the part after the file and may throw IOException; the attachment follows the
// text part.
file_mbp.attachFile(attachment);

mp.addBodyPart(file_mbp);
message.setContent(mp);

    //send
    Transport.send(message);


  }


  /**
   * Same as the two-argument form with an empty prefix, so the output starts directly with the
   * exception message.
   */
  public static String buildExceptionString(Exception e) {
    return buildExceptionString("",e);
  }

  /**
   * Builds a text block from: the trimmed prefix plus a newline when it is non-empty; the
   * exception message; one stack frame per line; then each cause in turn, tab-indented and headed
   * by the prefix and a level counted from 0. For example, prefix "Load" with an exception that
   * has one cause puts a "\tLoad Throwable Cause 0" header before the cause's frames.
   */
  public static String buildExceptionString(String msg, Exception e) {

    StringBuffer sb = new StringBuffer();

    sb.append(msg.trim());
    if (msg.trim().length() > 0) sb.append("\n");
    // A null exception is noted and replaced by a NullPointerException created here, so the output
    // still carries a trace, starting inside this method.
    if (e == null) {
      sb.append("Was not given an Exception!\n");
      e = new NullPointerException("Asked to build msg with a null Exception");
    }
    sb.append(e.getMessage());
    sb.append("\n");
    StackTraceElement[] stes = e.getStackTrace();
    for (StackTraceElement ste : stes) {
      sb.append(ste);
      sb.append("\n");
    }
    // Walks the cause chain to its end; lvl numbers each cause by its depth below e.
    Throwable tc = e.getCause();
    int lvl = 0;
    while (tc != null) {
      sb.append("\t");
      sb.append(msg.trim());
      sb.append(" Throwable Cause ");
      sb.append(lvl);
      sb.append("\n\t");
      sb.append(tc.getMessage());
      sb.append("\n\t");
      stes = tc.getStackTrace();
      for (StackTraceElement ste : stes) {
        sb.append(ste);
        sb.append("\n\t");
      }

      tc = tc.getCause();
      lvl++;
    }

    return sb.toString();

  }

}
