/*
 * Shows error, information, warning and exception dialogs through static methods, and posts bug
 * reports or support messages as an HTTPS form to BUGURL. The public static fields act as shared
 * settings: callers set the application, user and bug values once, and the forms, their defaults
 * and the posted body read them each time they are used. _showDialogs switches the simple show
 * methods to console output, and the Later variants queue those same methods on the Swing event
 * thread. The exception dialog's Report Bug form and sendEmail both end in reportBug, which does
 * the network work.
 */
package dvns.gui;

import dvns.util.GBC;
import dvns.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Helper for showing message, exception and bug report dialogs. Multi-lined
 * messages are converted to HTML so they display properly.
 */
public class MsgDlg
{
  
  /* The name of the application */
  public static String APPNAME = "UNKNOWN";
  
  /* The version of the application */
  public static String APPVERSION = "UNKNOWN";
  
  /* The User Organization */
  public static String USERORG = "";
  
  /* The User Name */
  public static String USERNAME = "";
  
  /* The User Phone */
  public static String USERPHONE = "";
  
  /* The User Email */
  public static String USEREMAIL = "";

  /* Address to send Bug Report To */
  public static String BUGEMAIL = "NONE";

  /* Message describing how to report a bug */
  public static String BUGNOTE = "";

  /* The URL of the bug report script (the system property dvns.gui.MsgDlg.BUGURL replaces it) */
  public static String BUGURL = System.getProperty("dvns.gui.MsgDlg.BUGURL", "https://bugs.example/bug.cgi");

  /* If false, this class will act as though the dialogs were shown but
  * won't display any...good for daemon applications */
  private static boolean _showDialogs = true;
  
  /**
   * If you want to enable or disable headless mode
   */
  public static void useHeadlessMode(boolean bMode)
  {
    // The flag is stored inverted, and only showError, showInfo and showWarning read it;
    // showException and sendEmail build and show their dialogs either way.
    _showDialogs = !bMode;
  }

  /**
   * @param parent The parent component for the dialog
   * @param msg The error message to show
   */
  public static void showError(Component parent, Object msg)
	{
		MsgDlg.showError(parent, msg, "Error");
	}

  /**
   * With dialogs turned off, the call prints one ERROR-tagged line to standard output, built from
   * the toString values of the parent, the message and the title.
   */
  public static void showError(Component parent, Object msg, String title)
	{
    if(_showDialogs)
      JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
    else
      System.out.println("MSGDLG::ERROR::PARENT="+parent+"::MSG="+msg+"::TITLE="+title);
  }
	
	/** 
	 * Trust manager that accepts every certificate.
	 */
	public static class BogusKey implements X509TrustManager 
	{    
	  public void checkClientTrusted(X509Certificate[] chain, String authType) 
	   {
	   }
	  
	  public void checkServerTrusted(X509Certificate[] chain, String authType)
	   {
	   }
	  
	  public X509Certificate[] getAcceptedIssuers() 
	  { 
	    return null; 
	  }
	} 
	
	/** 
	 * Converts a new line string into an HTML new line  
	 */
	private static String handleNewLine(String s)
	{
		// Text that already begins with "<html>" is returned untouched, so callers can pass their
		// own markup.
		if(!s.startsWith("<html>"))
		{
			// split drops trailing empty pieces, so "A\n" gives one piece and comes back unchanged
			// with its newline; text is converted only when some content follows a newline.
			String[] split = s.split("\n");
			if(split.length > 1)
			{
				// Each line goes through StringUtils.escapeHTML before joining, so "A\nB" becomes
				// "<html>", the escaped A, "<br>", the escaped B and "</html>".
				StringBuffer sb = new StringBuffer("<html>");
				for(int i = 0; i < (split.length-1); i++)
					sb.append(StringUtils.escapeHTML(split[i])).append("<br>");
				sb.append(StringUtils.escapeHTML(split[split.length-1])).append("</html>");
				s = sb.toString();
			}
		}
		return s;
	}

	/*
	 * Reports a bug with the specified report text and default data.
	 */
	public static void reportBug(String report) throws Exception
	{
		// The empty strings make the six-argument version fall back to "UNKNOWN" for the title and
		// to USERNAME, USEREMAIL and USERPHONE for the user details, while the trace is sent
		// empty.
		reportBug("", "", "", "", report, "");
	}

	/*
	 * Reports a bug with the specified data
	 */
	public static void reportBug(
			String title,
			String uname,
			String uemail,
			String uphone,
			String rpt,
			String trace
	) throws Exception
	{
		// Only empty strings trigger these defaults; a null argument throws NullPointerException
		// on equals, and rpt and trace get no default at all.
		if(title.equals("")) title = "UNKNOWN";
		if(uname.equals("")) uname = USERNAME;
		if(uemail.equals("")) uemail = USEREMAIL;
		if(uphone.equals("")) uphone = USERPHONE;

		//////////////////////////////////////////////////////////
		// ESTABLISH SECURE CONNECTION TO BUG REPORTER
		URL url = new URL(BUGURL);
		// BUGURL must use https, since any other scheme yields a connection that fails this cast
		// with ClassCastException; a value such as "NONE" already fails in the URL constructor
		// with MalformedURLException.
		HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
		// setDoOutput(true) turns the request into a POST that carries the body written below;
		// setDefaultUseCaches changes the default for URL connections opened later, not just this
		// one.
		conn.setDoInput(true); conn.setDoOutput(true); conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
		DataOutputStream data = null;
		BufferedReader respIn = null;
		try
		{
		// Opening the output stream connects to the server, so failures to reach it are thrown
		// here to the caller after the finally block cleans up. Every value below is URL-encoded
		// as UTF-8 and joined as key=value pairs with "&"; writeBytes keeps only the low byte of
		// each char, which loses nothing because the encoded text is plain ASCII.
		data = new DataOutputStream(conn.getOutputStream());

		// SEND AN HTTP POST FROM THIS COMPUTER WITH DATA ABOVE...
		data.writeBytes("AppName="+URLEncoder.encode(APPNAME, "UTF-8")+
						"&AppVersion="+URLEncoder.encode(APPVERSION, "UTF-8")+
						"&BugPass="+URLEncoder.encode("BUG_REPORT_PASSWORD", "UTF-8")+
						"&BugEmail="+URLEncoder.encode(BUGEMAIL, "UTF-8")+
						"&WinTitle="+URLEncoder.encode(title, "UTF-8")+
						"&UserOrg="+URLEncoder.encode(USERORG, "UTF-8")+
						"&UserName="+URLEncoder.encode(uname, "UTF-8")+
						"&UserEmail="+URLEncoder.encode(uemail, "UTF-8")+
						"&UserPhone="+URLEncoder.encode(uphone, "UTF-8")+
						"&UserReport="+URLEncoder.encode(rpt, "UTF-8")+
						"&UserTrace="+URLEncoder.encode(trace, "UTF-8"));
		// The body must be complete and the stream closed before the response is requested.
		data.flush(); data.close();

		// NOW GET A RESPONSE...
		respIn = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		// Reading to the end waits until the server has handled the post; HttpURLConnection's
		// getInputStream throws IOException on an error status, so a rejected report reaches the
		// caller as an exception.
		String line;
		while(null != (line = respIn.readLine()))
		{
			// THE RESPONSE IS READ AND DISCARDED
		}
		respIn.close();
		}
		finally
		{
			// These run on every path, including after an exception, so both streams are closed
			// and the connection is released; errors while closing are swallowed so they cannot
			// replace the original exception.
			try { if(data != null) data.close(); } catch(Exception e) {}
			try { if(respIn != null) respIn.close(); } catch(Exception e) {}
			conn.disconnect();
		}
	}

  /*
   * Sends an Email From This Client to Technical Support.
   */
	public static void sendEmail(final Component parent, Object msg)
	{
    // The support form is created for the caller's component, and closing its window disposes it.
    final JDialog d = UIUtils.createDialog(parent, "Email Support", true);
		d.setLayout(new GridBagLayout());
		d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    // CREATE EMAIL INFORMATION FIELDS
		final JLabel nameLabel = new JLabel("Sender Name");
		final JTextField nameField = new JTextField(20);
		final JLabel phoneLabel = new JLabel("Sender Phone");
		final JTextField phoneField = new JTextField(20);
		final JLabel emailLabel = new JLabel("Sender E-Mail");
		final JTextField emailField = new JTextField(20);
		// The e-mail field is read-only, so the value sent is always the USEREMAIL value filled in
		// below.
		emailField.setEditable(false);
		final JLabel reportLabel = new JLabel("Message:");
		final JTextArea reportField = UIUtils.createTextArea(0,0);
		final JScrollPane reportPanel = new JScrollPane(reportField);
		reportPanel.setVisible(true);
		reportPanel.setPreferredSize(new Dimension(300,200));

    // LAYOUT THE FORM
		d.add(nameLabel, new GBC(0,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE));
		// Labels sit in column 0 and fields in column 1 on rows 1 to 3; the message label and text
		// area span both columns on rows 4 and 5, and the buttons go on row 6.
		d.add(nameField, new GBC(1,1,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE));
		d.add(phoneLabel, new GBC(0,2,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE));
		d.add(phoneField, new GBC(1,2,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE));
		d.add(emailLabel, new GBC(0,3,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE));
		d.add(emailField, new GBC(1,3,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE));
		d.add(reportLabel, new GBC(0,4,2,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE));
		d.add(reportPanel, new GBC(0,5,2,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH));

    // POPULATE THE FORM ITEMS
		nameField.setText(USERNAME);
		// Name and phone start from the shared user fields and may be edited before sending.
		phoneField.setText(USERPHONE);
		emailField.setText(USEREMAIL);

		// SET UP THE BUTTON PANEL...
		JPanel pan = new JPanel();
		pan.add(new JButton(new AbstractAction("Submit") {
			public void actionPerformed(ActionEvent ev) {
				// The confirmation is shown over the caller's component; answering No or closing
				// it leaves the form open and sends nothing.
				if(JOptionPane.showConfirmDialog(parent,
						"Are you sure you want\nto send this e-mail?",
						"Confirm send",
						JOptionPane.YES_NO_OPTION
				) == JOptionPane.YES_OPTION) {
					// Name and message are required; an empty phone is allowed and is replaced
					// with USERPHONE inside reportBug.
					if((!nameField.getText().equals("")) && (!reportField.getText().equals(""))) {
						try {
							// The fixed title marks the post as a support message, and the trace
							// is sent empty.
							reportBug("Send an e-mail to support",
									nameField.getText(),
									emailField.getText(),
									phoneField.getText(),
									reportField.getText(),
									"");
							showInfo(d, "Your e-mail has been sent.");
						} catch(Exception e) {
							showError(d, "Error while trying to send e-mail!");
							e.printStackTrace();
						}
						// The form is disposed after both success and failure, once the user has
						// seen the result message.
						d.dispose();
					} else {
						showError(d, "Please fill in the required forms. Blank\n" +
								"required forms will appear in red.");
						// Labels are recoloured on every failed attempt, so a field filled in
						// since the last try turns black again.
						if(nameField.getText().equals("")) {
							nameLabel.setForeground(Color.red);
						} else {
							nameLabel.setForeground(Color.black);
						}
						if(reportField.getText().equals("")) {
							reportLabel.setForeground(Color.red);
						} else {
							reportLabel.setForeground(Color.black);
						}
					}
				}
			}}), new GBC(0,0,1,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		// Close disposes the form without sending anything.
		pan.add(new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent ev) {
				d.dispose();
			}}), new GBC(1,0,1,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.NONE));

		d.add(pan,new GBC(0,6,2,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		d.pack();
		// When UIUtils.forceFit returns false, the dialog is centred if there is no parent, and
		// otherwise placed relative to the parent.
		if(!UIUtils.forceFit(d))
		{
			if(parent == null)
				UIUtils.center(d);
			else
				d.setLocationRelativeTo(parent);
		}
		d.setVisible(true);
	}

  /*
   * Shows an Error message when you only have an exception.	Ouputs the
   * stack trace.
   */
  public static void showException(Component parent, Throwable t)
  {
    // An empty message makes the three-argument version fall back to the exception's own message
    // or its class name.
    MsgDlg.showException(parent, t, "");
  }
  
  /*
   * Shows an Error message when you have a custom description. Ouputs the
   * stack trace.
   */
  public static void showException(Component p, Throwable t, Object msg)
  {
    System.out.println("MsgDlg.showException...");
  	// The title stays "UNKNOWN" unless the parent is a Dialog or Frame, so any other component, or
  	// null, keeps it; this value is later sent as WinTitle with a bug report.
  	String winTitle = "UNKNOWN";

    //////////////////////////////////////////////////////////
    // FIND A TITLE OF THE PARENT COMPONENT
  	if(p instanceof Dialog)
    {
  		winTitle = ((Dialog)p).getTitle();
  	} else
      if(p instanceof Frame)
      {
    		winTitle = ((Frame)p).getTitle();
    	}
  	// Final copies let the anonymous button actions below capture the parent and the title.
  	final Component parent = p;
  	final String title = winTitle;

    //////////////////////////////////////////////////////////
    // GET THE MESSAGE TO SHOW
  	final String message;
  	// The order is a non-empty msg text, then a non-empty exception message, then "Error: " and
  	// the class name; for example, msg "" with new java.io.IOException() gives "Error:
  	// java.io.IOException". t must not be null, since it is read here and for the stack trace.
  	if( (msg != null) && (!msg.toString().equals(""))) // MESSAGE NON-NULL
      {
        message = msg.toString();
  	} else
      if((t.getMessage() != null) && !t.getMessage().equals("")) // EXCPT HAS MSG
        {
          message = t.getMessage();
    	} else
        {
          message = "Error: "+t.getClass().getName(); // MAKE A MESSAGE
    	}

    // CONVERT NEW LINES TO HTML FOR THE MSG BOX
  	final String msgStr = handleNewLine(message);

    //////////////////////////////////////////////////////////
    // MAKE THE EXCEPTION/BUG REPORT DIALOG BOX
    final JDialog d = UIUtils.createDialog(parent, "Error", true);
  	// Row 0 holds the icon and message, row 1 the stack trace, and row 2 the buttons.
  	d.setLayout(new GridBagLayout());
  	d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    // ADD THE ERROR ICON TO THE DIALOG
    Icon theIcon = (Icon)UIManager.get("OptionPane.errorIcon");
    d.add(new JLabel(theIcon), new GBC(0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE));

    // ADD TEXT TO THE DIALOG
  	d.add(new JLabel(msgStr), new GBC(1,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH));

    ////////////////////////////////////////////////////////////////////////////
		// ADD STACK TRACE TO DIALOG
		final JTextArea textArea = UIUtils.createTextArea(10, 60);
		// The trace is captured once, through a StringWriter, when the dialog is built; the same
		// text is later sent as UserTrace.
		textArea.setEditable(false);
		StringWriter strWriter = new StringWriter();
		t.printStackTrace(new PrintWriter(strWriter));
		textArea.setText(strWriter.toString());
		final JScrollPane st = new JScrollPane(textArea);
		st.setPreferredSize(new Dimension(500,150));
		d.add(st, new GBC(0,1,2,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		// The trace starts hidden so the first pack gives a compact dialog; Details toggles it.
		st.setVisible(false);

    ////////////////////////////////////////////////////////////////////////////
    // ADD BUTTON TO DIALOG
		JPanel pan = new JPanel();
		pan.add(new JButton(new AbstractAction("Details") {
      public void actionPerformed(ActionEvent ev)	{
        // Every click also prints the message and the stack trace to standard error, whether it
        // shows or hides the area.
        System.err.println("Show ExceptionDialog: "+msg);
        t.printStackTrace();

        if(st.isVisible())
        {
          st.setVisible(false);
        } else
          {
            st.setVisible(true);
            // Revealing the area scrolls back to the top so the first trace line, the exception
            // itself, is in view.
            textArea.setCaretPosition(0);
            st.getVerticalScrollBar().setValue(0);
          }
        // Re-packing makes the dialog grow or shrink with the trace area, and it is then placed
        // again by the same rule as at first.
        d.pack(); d.repaint();
        if(!UIUtils.forceFit(d))
        {
          if(parent == null)
            UIUtils.center(d);
          else
            d.setLocationRelativeTo(parent);
        }

      }}), new GBC(0,0,1,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
    final JButton btn = new JButton(new AbstractAction("Report Bug") {

  public void actionPerformed(ActionEvent ev)	{
    // The report form is created over the error dialog d rather than the original parent.
    final JDialog userInfo = UIUtils.createDialog(d, "Bug Report", true);
    userInfo.setLayout(new GridBagLayout());
    userInfo.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    userInfo.setSize(640, 600);

    ////////////////////////////////////////////////////////////////////////////
    // ANSWER USER QUESTION, USE SPECIAL CASE QUESTION IF DESIRED, BUT DON'T
    // USE WHEN WE HAVE SOMETHING SPECIAL TO INSTRUCT THE USER
    String winTitle = "What were you doing when you got the error?";
    // A non-empty BUGNOTE goes below the question, joined with an HTML line break because the
    // label text is wrapped in html tags.
    if(BUGNOTE.length() > 0) winTitle += "<br>" + BUGNOTE;
    final String jWinTitle = "<html><font 5>" + winTitle + "</font></html>";

  
    // CREATE EMAIL INFORMATION FIELDS
    final JLabel nameLabel = new JLabel("Name");    
    final JTextField nameField = new JTextField(14);
    final JLabel phoneLabel = new JLabel("Phone");    
    final JTextField phoneField = new JTextField(14);
    final JLabel emailLabel = new JLabel("Email");    
    final JTextField emailField = new JTextField(14);
    // This label shows the question text and is the one turned red when the report area is left
    // empty.
    final JLabel reportLabel = new JLabel(jWinTitle);
    final JTextArea reportField = UIUtils.createTextArea(0,0);
    final JScrollPane reportPanel = new JScrollPane(reportField);
                      reportPanel.setVisible(true);
                      reportPanel.setPreferredSize(new Dimension(300,200));

    // LAYOUT THE FORM
    userInfo.add(nameLabel, new GBC(0,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE));
    userInfo.add(nameField, new GBC(1,1,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE));
    userInfo.add(phoneLabel, new GBC(0,2,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE));
    userInfo.add(phoneField, new GBC(1,2,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE));
    userInfo.add(emailLabel, new GBC(0,3,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE));
    userInfo.add(emailField, new GBC(1,3,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE));
    userInfo.add(reportLabel, new GBC(0,4,2,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE));
    userInfo.add(reportPanel, new GBC(0,5,2,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH));
    
    // POPULATE THE FORM ITEMS
    nameField.setText(USERNAME);
    phoneField.setText(USERPHONE);
    emailField.setText(USEREMAIL);
    
    
    // SET UP THE BUTTON PANEL...
    JPanel pan = new JPanel();
    pan.add(new JButton(new AbstractAction("Submit") {
      public void actionPerformed(ActionEvent ev) {
        // Name and report are required here too; the parent's window title and the full trace text
        // from the hidden area are sent with them.
        if((!nameField.getText().equals("")) && (!reportField.getText().equals(""))) {
          try {
            reportBug(title,
                nameField.getText(),
                emailField.getText(),
                phoneField.getText(),
                reportField.getText(),
                textArea.getText());
            showInfo(userInfo, "Your bug has been submitted.");
          } catch(Exception e) {
            showError(userInfo, "Unable to submit bug report!");
            e.printStackTrace();
          }
          // After a submit, whether it worked or failed, the error dialog d itself is disposed,
          // not only this form.
          d.dispose();
        } else {
          showError(userInfo, "Please fill in the required forms. Blank\n" +
          "required forms will appear in red.");
          if(nameField.getText().equals("")) {
            nameLabel.setForeground(Color.red);
          } else {
            nameLabel.setForeground(Color.black);
          }
          if(reportField.getText().equals("")) {
            reportLabel.setForeground(Color.red);
          } else {
            reportLabel.setForeground(Color.black);
          }
        }
      }}), new GBC(0,0,1,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
    
    pan.add(new JButton(new AbstractAction("Close") {
      public void actionPerformed(ActionEvent ev) {
        // Close returns to the error dialog with nothing sent.
        userInfo.dispose();
      }}), new GBC(1,0,1,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
    
    userInfo.add(pan,new GBC(0,6,2,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
    userInfo.pack();
    if(!UIUtils.forceFit(userInfo))
    {
      if(parent == null)
        UIUtils.center(userInfo);
      else
        userInfo.setLocationRelativeTo(parent);
    }
    userInfo.setVisible(true);
  }
});
// Report Bug is offered only when both BUGURL and BUGEMAIL differ from "NONE"; since BUGEMAIL
// starts as "NONE", the button stays hidden until a caller sets a bug address.
if(!(BUGURL.equals("NONE")) && !(BUGEMAIL.equals("NONE")))
		      pan.add(btn, new GBC(1,0,1,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		pan.add(new JButton(new AbstractAction("Exit") {
			public void actionPerformed(ActionEvent ev) {
				// Exit ends the whole JVM with status 1, not just this dialog.
				System.exit(1);
			}}), new GBC(2,0,1,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		pan.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent ev) {
				// Cancel disposes only this dialog and returns control to the caller.
				d.dispose();
			}}), new GBC(3,0,1,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.NONE));
		// The button panel spans both columns on row 2, below the hidden trace area.
		d.add(pan,new GBC(0,2,2,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.BOTH));
		d.pack(); d.repaint();
		if(!UIUtils.forceFit(d))
		{
			if(parent == null)
				UIUtils.center(d);
			else
				d.setLocationRelativeTo(parent);
		}
		d.setVisible(true);
  }

  public static void showInfo(Component parent, Object msg)
	{
		MsgDlg.showInfo(parent, msg, "Information");
	}
	
  public static void showInfo(Component parent, Object msg, String title)
	{
    // Headless output matches showError but uses the INFO tag.
    if(_showDialogs)
      JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
    else
      System.out.println("MSGDLG::INFO::PARENT="+parent+"::MSG="+msg+"::TITLE="+title);
  }

  public static void showWarning(Component parent, Object msg)
	{
		MsgDlg.showWarning(parent, msg, "Warning");
	}
	
  public static void showWarning(Component parent, Object msg, String title)
	{
		// Headless output matches showError but uses the WARN tag.
		if(_showDialogs)
      JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.WARNING_MESSAGE);
    else
      System.out.println("MSGDLG::WARN::PARENT="+parent+"::MSG="+msg+"::TITLE="+title);
  }

  public static void showErrorLater(final Component parent, final Object msg)
	{
		// invokeLater returns at once and runs showError later on the event dispatch thread, so
		// these variants may be called from worker threads; yield is only a scheduling hint and
		// does not wait for the dialog to appear.
		SwingUtilities.invokeLater(
      new Runnable() { public void run() { MsgDlg.showError(parent, msg); } });
		Thread.yield();
	}
	
  public static void showErrorLater(final Component parent, final Object msg, final String title)
	{
		// Queued the same way, with the title passed through to showError.
		SwingUtilities.invokeLater(
    	new Runnable() { public void run() { MsgDlg.showError(parent, msg, title); } });
		Thread.yield();
	}
	
  public static void showInfoLater(final Component parent, final Object msg)
	{
		// Queued on the event dispatch thread like the error variant, using the default
		// "Information" title.
		SwingUtilities.invokeLater(
    	new Runnable() { public void run() { MsgDlg.showInfo(parent, msg); } });
		Thread.yield();
	}
	
  public static void showInfoLater(final Component parent, final Object msg, final String title)
	{
		// Queued the same way, with the title passed through to showInfo.
		SwingUtilities.invokeLater(
    	new Runnable() { public void run() { MsgDlg.showInfo(parent, msg, title); } });
		Thread.yield();
	}
	
  public static void showWarningLater(final Component parent, final Object msg)
	{
		// Queued on the event dispatch thread like the error variant, using the default "Warning"
		// title.
		SwingUtilities.invokeLater(
    	new Runnable() { public void run() { MsgDlg.showWarning(parent, msg); } });
		Thread.yield();
	}
	
  public static void showWarningLater(final Component parent, final Object msg, final String title)
	{
		// Queued the same way, with the title passed through to showWarning.
		SwingUtilities.invokeLater(
    	new Runnable() { public void run() { MsgDlg.showWarning(parent, msg, title); } });
		Thread.yield();
	}
}
