/*
 * Runs the desktop client's main window. It connects to the server through a MilanIO object and
 * logs the user in, then swaps the frame's content pane among three views: a cockpit, a patient
 * chart with a button footer, and a reports panel, each built according to the session's
 * permissions and whether the connection is online. The constructor drives startup: it creates the
 * I/O object, tries the startup credentials, and keeps prompting until a session exists; doLogin
 * then builds the menu bar, opens the cockpit and starts the inactivity timers. State is shared
 * through instance fields: the session, the three panels, and the menu items whose enabled flags
 * mark the current view. openCockpit, openReports and openChart(boolean) first resolve unapplied
 * chart changes through cancel, and normal exits go through callExit, which saves, stores the
 * session and logs out before ending the process.
 */
package dvns.milan;

import dvns.crypt.RSAKey;
import dvns.data.Gender;
import dvns.data.Query;
import dvns.gui.IncrementingProgressMonitor;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.Notice;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientTherapist;
import dvns.milan.data.Payscale2;
import dvns.milan.data.Program;
import dvns.milan.data.ProgramType;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceForm;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.data.storage.StandardFileManager;
import dvns.milan.editors.AddClientDialog;
import dvns.milan.editors.ChartPanel;
import dvns.milan.editors.ClientSettingDialog;
import dvns.milan.editors.CockpitPanel;
import dvns.milan.editors.FacilityDialog;
import dvns.milan.editors.InvoicesDialog;
import dvns.milan.editors.NoticeDialog;
import dvns.milan.editors.PasswordDialog;
import dvns.milan.editors.PatientDialog;
import dvns.milan.editors.PatientEditor;
import dvns.milan.editors.Payroll2;
import dvns.milan.editors.PriorAuthEditor;
import dvns.milan.editors.ReferralsEditor;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.ScannedDocumentsEditor;
import dvns.milan.editors.ScannerRunningException;
import dvns.milan.editors.ServiceDialog;
import dvns.milan.editors.ServiceEditor;
import dvns.milan.editors.TherapistDialog;
import dvns.milan.editors.TxPlanDialog;
import dvns.milan.editors.UserDialog;
import dvns.milan.io.MilanIO;
import dvns.milan.io.UploadTransaction;
import dvns.milan.reports.AuthDetailedReport;
import dvns.milan.reports.AuthSummaryReport;
import dvns.milan.reports.BarcodeReport;
import dvns.milan.reports.BillingReport;
import dvns.milan.reports.CDCReport;
import dvns.milan.reports.ClaimDetailedReport;
import dvns.milan.reports.ClaimItemAgingReport;
import dvns.milan.reports.ClaimItemDetailedReport;
import dvns.milan.reports.ClaimItemResultReport;
import dvns.milan.reports.ClaimItemSummaryReport;
import dvns.milan.reports.ClaimSummaryReport;
import dvns.milan.reports.ClientReport;
import dvns.milan.reports.DMHNoteReport;
import dvns.milan.reports.EligibilityReport;
import dvns.milan.reports.FacilityReport;
import dvns.milan.reports.HistoricalDataDetailedReport;
import dvns.milan.reports.HistoricalDataSummaryReport;
import dvns.milan.reports.LOCReport;
import dvns.milan.reports.LOTReport;
import dvns.milan.reports.PATermReport;
import dvns.milan.reports.PatientAgingReport;
import dvns.milan.reports.PatientDetailedReport;
import dvns.milan.reports.PayorRateReport;
import dvns.milan.reports.PayrollDetailedReport;
import dvns.milan.reports.PayrollReport2;
import dvns.milan.reports.PayscaleRateReport;
import dvns.milan.reports.PriorAuthReport;
import dvns.milan.reports.RAReport;
import dvns.milan.reports.Report;
import dvns.milan.reports.RetailRateReport;
import dvns.milan.reports.ServiceDetailedReport;
import dvns.milan.reports.ServiceDoubleBillReport;
import dvns.milan.reports.ServiceSummaryReport;
import dvns.milan.reports.TPSReport;
import dvns.milan.reports.TherapistReport;
import dvns.milan.reports.UserReport;
import dvns.milan.scanning.SignedFaxProcessingWizard;
import dvns.util.BadUserNamePasswordException;
import dvns.util.DateUtils;
import dvns.util.DaylightSavingsTimeCheck;
import dvns.util.GBC;
import dvns.util.InactivityTimer;
import dvns.util.Transaction;
import dvns.util.ValidationException;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Main client side user interface controller for the Milan system
 */
public class MilanApp extends JFrame implements WindowListener, OpenDialog.Listener {

    /**
     * client of the application
     */
    public Client _client;
    /**
     * File lock taken only when logging in offline, so a second client for the same user and mode
     * cannot start; it is released and its channel closed at the start of every later login.
     */
    private FileLock _lock;
    /**
     * Mode given at construction; getAppName appends its name to every title and getLock puts it
     * into the lock file name.
     */
    private MilanMode _milanMode;

    /**
     * the menu bar (connected to different actions)
     */
    private JMenuBar _menuBar;
    /**
     * inactivity timer for logout
     */
    private InactivityTimer _iat;
    /**
     * web data I/O object
     */
    private static MilanIO _io;
    /**
     * current session
     */
    private Session _session;
    /**
     * Open chart item in menu
     */
    private JMenuItem _chartItem;
    /**
     * Open cockpit item in menu
     */
    private JMenuItem _cockpitItem;
    /**
     * Open reports item in menu
     */
    private JMenuItem _reportsItem;
    /**
     * the chart panel contain patient information and services
     */
    private ChartPanel _chartPanel;
    /**
     * the cockpit panel containing specific patients requiring attention due
     * to various reasons
     */
    private CockpitPanel _cockpitPanel;
    /**
     * the main panel for viewing and analyzing reports
     */
    private ReportsPanel _reportsPanel;
    /**
     * One key object shared by every connection; getIO hands it to the MilanIO constructor.
     */
    private static final RSAKey _key = new ClientKey();

    /**
     * constructor for the MilanApp
     *
     * @param serv server host
     * @param port host port
     * @param login username login
     * @param password user's password
     * @param mode mode of the application
     * @param optionPurge whether to clear the local data cache
     * @param outputDir local data directory
     */
    public MilanApp(String serv, // milan server
            int port,  // milan server port
            String login, // user login
            String password, // user password
            MilanMode mode,
            boolean optionPurge, // delete local file data
            String outputDir) {

        // The mode is stored first because getAppName, used just below for the dialog and window
        // titles, reads it through getMode.
        _milanMode = mode;

        // The message-dialog statics are filled before any dialog can appear, so error and bug
        // reports carry the application name, version and login; organisation, email and phone are
        // added only after a session exists.
        MsgDlg.APPNAME = getAppName();
        // getRevNums reads a bundled class-path resource; see its rules on the text that resource
        // must contain.
        MsgDlg.APPVERSION = getAppVer() + getRevNums();
        MsgDlg.BUGNOTE = "Including an email address or phone number<br>greatly increases the likelihood of a response.";
        MsgDlg.BUGEMAIL = "support@vendor.example";
        MsgDlg.USERNAME = login;

        setTitle(getAppName());

        // Closing the window does nothing on its own; windowClosing asks for confirmation and
        // sends a yes through callExit, so the session is stored and logged out before the process
        // ends.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);

        //get the icon
        String iconPath = getIconURL();
        // Note: hard-coded filename
        ClassLoader loader = getClass().getClassLoader();
        // The icon is looked up on the class path; a missing resource only prints a message and
        // the frame keeps the default icon.
        URL imgURL = loader.getResource(iconPath);
        if (imgURL == null) {
            System.out.println("Unable to load application icon.");
        } else {
            ImageIcon icon = new ImageIcon(imgURL, getAppName());
            setIconImage(icon.getImage());
        }

        // check the java version, then connect and log in
        try {
            // get the major version number as a integer: "1.6.0_45" gives 6, "17.0.2" gives 17
            Integer javaVersion = Integer.parseInt(System.getProperty("java.version").replaceFirst("^1\\.", "").replaceAll("\\D.*", ""), 10);

            //check if version number is less than 7
            if (javaVersion < 7) {
                // show the java version and suggestion
                JOptionPane.showMessageDialog(null,
                        "Java Version Detected: " + System.getProperty("java.version")
                        + "\n\n**** Java version 6 and older are no longer actively supported. ****\n\n"
                        + "We do not recommend you access Milan using this Java version.\n"
                        + "It may not work properly and we no longer provide help on issues with older Java.\n"
                        + "You should "
                        + "upgrade to version 7 (1.7.*) or later.  Please use http://www.java.com to get "
                        + "the latest\nversion of Java for your operating system.\n\n "
                        + "**** Java version 6 and older are no longer actively supported. ****\n\n       "
                        + "                                           Press OK to continue loading Milan.",
                        "Warning: Unsupported Java Version Detected",
                        JOptionPane.WARNING_MESSAGE);
            }

            // io object is the one associated between the client and server
            _io = getIO(serv, port, login, password, optionPurge, outputDir);

            // set the size of the whole frame/panel
            setSize(1024, 768);
            // The frame is sized to 1024x768 first; when UIUtils.forceFit reports false, the frame
            // is instead centred at that size.
            if (!UIUtils.forceFit(this)) {
                UIUtils.center(this);
            }

            //get an instance of the inactivity timer
            _iat = InactivityTimer.getInstance();

            // log in with the credentials given on startup
            if (login != null) {
                // The startup credentials are tried once; a bad login leaves _session null,
                // because doLogin clears it first, so the loop below takes over.
                doLogin(login, password);
            }

            // loop to continously ask user for login credentials
            while (_session == null) {
                // cancel option will call on a exit 
                if (!doLogin()) {
                    // Cancelling the login dialog exits with code 1; a positive code makes
                    // callExit skip the save-or-discard prompt.
                    callExit(1);
                }
            }

            // check for inbox notices
            checkForUnreadNotices();

            // set the message dialogs with the necessary information based on the user
            MsgDlg.USERORG = _session.getUser().getClient().toString();
            // Overwrites the startup login with the one the session actually used, which differs
            // when the first attempt failed and the user typed another.
            MsgDlg.USERNAME = _session.getUser().getLogin();
            MsgDlg.USEREMAIL = _session.getUser().getEmail();
            MsgDlg.USERPHONE = _session.getUser().getPhone();

            // print out exception to the right screen
        } catch (Exception e) {
            // Any failure during startup, including one from getIO, is shown and the process exits
            // with code 2.
            MsgDlg.showException(this, e);
            callExit(2);
        }
    }

    /**
     * Get the milan mode.
     *
     * @return Server mode.
     */
    public MilanMode getMode() {
        return _milanMode;
    }

    /**
     * timer task that exits the application after inactivity
     */
    public class TimerExit extends TimerTask {

        /**
         * methods that runs the timer thread
         */
        @Override
        public void run() {
            // Code 3 makes callExit skip the save-or-discard prompt and save the open chart before
            // storing the session.
            callExit(3);
        }
    }

    /**
     * warning timer to warn the users for logging out
     */
    public class TimerWarn extends TimerTask {

        /**
         * thread showing the warning
         */
        private Thread t;

        /**
         * method to run the thread during timer
         */
        @Override
        public void run() {
            // only one warning thread at a time
            if ((t == null) || !(t.isAlive())) {
                // The field keeps the last warning thread. MsgDlg.showWarning blocks until OK, so
                // while a warning is still on screen the thread is alive and later ticks do not
                // open a second dialog.
                t = new Thread() {
                    @Override
                    public void run() {
                        System.out.println("Performing warning action at " + new DateTime());

                        MsgDlg.showWarning(MilanApp.this, "Click OK or you will be logged out\nof " + getAppName() + " Milan Medical!");
                    }
                };
                // Priority drops one step below the timer thread's own, but never below
                // MIN_PRIORITY.
                int priority = t.getPriority();
                if (priority > Thread.MIN_PRIORITY) {
                    t.setPriority(priority - 1);
                }
                t.setName("Milan_TimerWarn_TimerTask");
                t.start();
            }
        }
    }

    /**
     * periodic check that exits when the session has been locked
     */
    public class TimerTick extends TimerTask {

        @Override
        public void run() {
            // Polled by the inactivity timer; once the session reports itself locked, the client
            // exits with code 3, which saves the open chart first.
            if (_session != null && _session.isLocked()) {
                callExit(3);
            }

        }
    }

    /**
     * static wrapper around the dialog fit window size (calculates and sets
     * dimensions to parent or own size)
     *
     * @param dialog the dialog to adjust size and fit with window param
     * @param doParent whether to use the parent's dimensions
     */
    public static void forceFit(JDialog dialog, boolean doParent) {
        // pack gives the dialog its preferred size, which is the starting width and height.
        dialog.pack();
        // set sizes for width and height
        int width = (int) dialog.getBounds().getWidth();
        int height = (int) dialog.getBounds().getHeight();

        // With doParent, the parent's width and its height minus 28 replace the packed size, and
        // the height is raised to at least 740; the width is raised to at least 1024 in every
        // case. Example: a 1280x800 parent gives 1280x772; an 800x600 parent gives 1024x740.
        if (doParent) {
            if (dialog.getParent() != null) {
                width = (int) dialog.getParent().getBounds().getWidth();
                height = (int) dialog.getParent().getBounds().getHeight() - 28;
            }
            if (height < 740) {
                height = 740;
            }
        }
        if (width < 1024) {
            width = 1024;
        }

        dialog.setSize(width, height);

        // redraw the dialog in sized constraints
        dialog.repaint();
        // center the dialog window
        if (!UIUtils.forceFit(dialog)) {
            // When UIUtils.forceFit returns false, the dialog is centred on screen if it has no
            // parent, or placed over its parent otherwise.
            if (dialog.getParent() == null) {
                UIUtils.center(dialog);
            } else {
                dialog.setLocationRelativeTo(dialog.getParent());
            }
        }
    }

    /**
     * Perform the login to the system
     *
     * @return false if the login was canceled, true otherwise
     */
    private boolean doLogin() {
        // The result is true unless the dialog is cancelled; true does not mean the login worked,
        // so the constructor checks _session afterwards.
        boolean loggedIn = true;
        // showLogin pops up the dialog by requesting user's login credentials
        List list = MilanLoginDialog.showLogin(this, getAppName());
        // A null list means cancel; a list with fewer than two entries skips the login attempt but
        // still returns true.
        if (list == null) {
            return false; // canceled login
        } else if (list.size() > 1) {
            // username login
            String user = (String) list.get(0);
            // password login
            String pass = (String) list.get(1);
            // login to the server
            doLogin(user, pass);
        }
        return loggedIn;
    }

    /**
     * Logout other previously logged in user and log in again
     */
    private void doLoginAgain() {
        // showLogin pops up the dialog by requesting user's login credentials
        List list = MilanLoginDialog.showLogin(this, getAppName());
        // Cancel keeps the current session; only when new credentials arrive is the server session
        // logged out, with any failure just logged before the new login goes ahead.
        if (list == null) {
            return; // canceled login
        } else if (list.size() > 1) {
            // setup logout to reset server
            try {
                _io.logOut();
            } catch (Exception ex) {
                Logger.getLogger(MilanApp.class.getName()).log(Level.SEVERE, null, ex);
            }
            // username login
            String user = (String) list.get(0);
            // password login
            String pass = (String) list.get(1);
            // login to the server
            doLogin(user, pass);
        }
    }

    /**
     * Contact text to display in the dialog
     *
     * @return string of support contact information
     */
    public static String getContactHelp() {
        // Being static, the text needs no application instance; lines are broken with newlines for
        // the message dialog.
        return "Please direct questions, comments,\n"
                + "feature requests, bug reports, and\n"
                + "concerns to:\n\n"
                + "(555) 010-0100\n"
                + "http://www.vendor.example\n"
                + "support@vendor.example\n\n"
                + "Phone support is available 24 hours\n"
                + "a day (though some issues may need\n"
                + "to be solved during standard business\n"
                + "hours (M-F 8-5 except holidays).";
    }

    /**
     * gets the version of milan associated with revision numbers
     *
     * @return revision suffix, or an empty string if unavailable
     */
    private String getRevNums() {
        // Both parts start empty, and a missing resource returns an empty suffix, so the shown
        // version is then just getAppVer.
        String revision = "";
        String build = "";

        // get file path from current directory via classloader
        ClassLoader loader = getClass().getClassLoader();
        URL versionURL = loader.getResource(getVersionURL());
        StringBuffer s = new StringBuffer();

        if (versionURL == null) {
            System.out.println("Unable to load revision history.");
            return "";
        } else {
            try {
                // Lines are joined with no separator, so line breaks in the resource disappear
                // before splitting; a read error is only printed and whatever was read so far is
                // parsed.
                InputStream in = versionURL.openStream();
                BufferedReader inbr = new BufferedReader(new InputStreamReader(in));
                String str;
                while ((str = inbr.readLine()) != null) {
                    s.append(str + "");
                }
                in.close();
            } catch (IOException ex) {
                System.out.println("IO Exception = " + ex);
            }
            // replace all alpha with empty string
            String sfix = s.toString().replaceAll("[A-Za-z]", "");

            // Letters are removed, then the text is split on colons; piece 1 becomes the revision
            // and piece 3 the build. Example: 'a:1:b:2' becomes ':1::2', pieces '', '1', '', '2',
            // and the method returns '.2.1'. Fewer than four pieces throws
            // ArrayIndexOutOfBoundsException.
            String[] splitted = sfix.split(":");

            // build and version
            revision = splitted[1];
            build = splitted[3];
        }

        // Whitespace around each number is trimmed so the suffix joins directly onto getAppVer,
        // giving for example '1.5' followed by '.2.1'.
        return "." + build.trim() + "." + revision.trim();
    }

    /**
     * dialog info screen containing necessary information
     *
     * @return text info to pass to Dialog message
     */
    private String getAboutHelp() {
        // Re-reads the version resource on every call through getRevNums; the application name
        // reflects the current session and mode.
        return getAppName() + "\n"
                + "Version " + getAppVer() + getRevNums() + "" + "\n"
                + "http://www.vendor.example/ \n\n"
                + "Copyright (C) 1999-2014\n"
                + "Acme Systems, Inc.\n"
                + "http://www.acme-systems.example\n\n"
                + "Acknowledgements:\n"
                + "   Barbecue (http://barbecue.sourceforge.net)\n"
                + "   Batik (http://xmlgraphics.apache.org/batik/)\n"
                + "   iText (http://www.lowagie.com/iText/)\n"
                + "   Jazzy (http://jazzy.sourceforge.net)\n"
                + "   Java (http://java.sun.com/)\n"
                + "   Joda (http://joda-time.sourceforge.net)\n"
                + "   PDF Renderer (http://pdf-renderer.dev.java.net/)\n"
                + "   Xerces (http://xerces.apache.org/xerces-j/)\n"
                + "   XStream (http://xstream.codehaus.org/)\n"
                + "\n";
    }

    /**
     * CORE: performs the login and gets checks for valid user/session
     *
     * @param user username from login
     * @param pass password from login credentials
     */
    private void doLogin(String user, String pass) {
        // load a new bar each time login is called
        IncrementingProgressMonitor progress = new IncrementingProgressMonitor(this,
                "Loading data for " + user, "HI", 0, 3);
        // The monitor runs from 0 to 3 and is advanced once after the session loads and once after
        // the menu is built; the try covers the whole login, so the catches below can still leave
        // a usable window.
        try {

            System.out.println("Free Memory: " + Runtime.getRuntime().freeMemory());
            System.out.println("Hello " + user + "!");

            // Set before the session exists, so an error dialog during loading names the user
            // being tried.
            MsgDlg.USERNAME = user;

            // kill charts and cockpit
            _session = null;
            // Clearing the session and panels first means a failed login below leaves _session
            // null, which the constructor's loop uses to prompt again, and no view from a previous
            // user is reused.
            _chartPanel = null;
            _reportsPanel = null;
            _cockpitPanel = null;

            // stop the inactivity timer
            _iat.stop();
            // Any earlier server login is ended; errors here are ignored so a fresh login can go
            // on.
            try {
                _io.logOut();
            } catch (Exception e) {
            }
            // A lock left from an earlier offline login is released and its channel closed before
            // a new one can be taken.
            if (_lock != null) {
                _lock.release();
                _lock.channel().close();
            }

            // when offline, exit if another instance already holds the lock
            if (!_io.isOnline() && !getLock(user)) {
                MsgDlg.showError(this, "You appear to be running Milan already.");
                // System.exit is called directly here, so callExit's session save and logout do
                // not run.
                System.exit(0);
            }

            // get the session based on credentials
            _session = getSession(user, pass, progress);
            // Cancelling the progress monitor at any of the three checkpoints exits with code 0;
            // since the chart panel was cleared above, saveOrCancel finds nothing pending and the
            // process ends.
            if (progress.isCanceled()) {
                callExit(0);
            }
            progress.increment();

            // The reports panel is built only online; offline it stays null, which openCockpit
            // passes on and runReport treats as having no reports.
            if (_io.isOnline()) {
                progress.setNote("Loading reports");
                _reportsPanel = new ReportsPanel(this);
                _reportsPanel.setPanel(getReports(_reportsPanel));
            }
            // The menu is built after the reports panel because its Reports menu comes from
            // _reportsPanel.getMenu.
            buildMenu();
            if (progress.isCanceled()) {
                callExit(0);
            }
            progress.increment();

            progress.setNote("Loading cockpit");
            // The cockpit is opened before the timer starts; the timer receives the three tasks
            // defined above, which check for a locked session, warn, and exit.
            openCockpit();
            _iat.start(60, 300, 900, new TimerTick(), new TimerWarn(), new TimerExit());

            if (progress.isCanceled()) {
                callExit(0);
            }
            // The monitor is closed before any dialog below can appear.
            progress.close();

            // prompt user to change password
            if (_session.getUser().badPassword()) {
                // A flagged password must be replaced: cancelling the dialog exits with code 2.
                // Otherwise the new password is sent to the server, the user is stored back into
                // the session, and the login and new password are passed to the I/O object.
                String name = PasswordDialog.showDialog(this, true);
                if (name == null) {
                    MsgDlg.showError(this, "A new password was not selected!");
                    callExit(2);
                } else {
                    User u = _session.getUser();
                    u.setGoodPassword(name);
                    u.send(_io.getComm());
                    _session.setUser(u);
                    _io.setUserPass(u.getLogin(), name);
                }
            }

            Patient patient = null;
            Facility facility = null;
            Therapist therapist = null;

            // check the look and feel
            String systemLaf = UIManager.getSystemLookAndFeelClassName();
            String crossPlatformLaf = UIManager.getCrossPlatformLookAndFeelClassName();
            String motifLaf = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
            String wind = "WIN";

            // initial theme based on OS type
            String os = System.getProperty("os.name").toUpperCase();

            // The user's theme picks the look and feel; each branch sets one and then refreshes
            // the component tree of this frame so the change shows.
            User.Theme theme = _session.getUser().getTheme();

            // Check for Windows first
            if (theme.toString() == "Custom") {
                // The OS name is upper-cased, so for example 'Windows 10' contains 'WIN' and gets
                // the system look; other systems get the cross-platform one.
                if (os.toUpperCase().contains(wind)) {
                    UIManager.setLookAndFeel(systemLaf);
                    SwingUtilities.updateComponentTreeUI(this);
                } else {
                    UIManager.setLookAndFeel(crossPlatformLaf);
                    SwingUtilities.updateComponentTreeUI(this);
                }
            }
            if (theme.toString() == "Original") {
                UIManager.setLookAndFeel(crossPlatformLaf);
                SwingUtilities.updateComponentTreeUI(this);
            }
            if (theme.toString() == "Motif") {
                UIManager.setLookAndFeel(motifLaf);
                SwingUtilities.updateComponentTreeUI(this);
            }

            // make the client visible now that data load is complete
            setVisible(true);

            // check for valid email on login
            try {
                // A strict parse of the user's email address; any exception only produces a
                // warning, and the login continues.
                InternetAddress ia = new InternetAddress(_session.getUser().getEmail(), true);
            } catch (Exception ex) {
                MsgDlg.showWarning(this, "Your email address appears to be invalid.\nPlease go to Actions -> Edit Login and\nenter a valid email address.");
            }


            // These checks need the server, so an offline login skips them.
            if (_io.isOnline()) {

                // collect the startup warnings
                String str = "";
                // The warnings are gathered into one string so at most one dialog shows them; each
                // later part begins with a newline.
                if (_session.hasUnreadNotice()) {
                    str += "You have unread notices!";
                }

                // warn when logged into the training database
                if (_session.getDatabase() == Session.Database.TRAINING) {
                    str += "\nYou have logged into the Training "
                            + "database, so any changes\nyou make while "
                            + "logged in here will eventually be discarded!";
                }

                // REFRESH and NONE each add their own wording; any other cockpit setting adds
                // nothing.
                if (_session.getUser().getClient().getCockpit() == Client.CockpitLoad.REFRESH) {
                    str += "\nAutomatic loading of cockpit values has been "
                            + "temporarily\ndisabled. All reports and charts are still "
                            + "available.\n"
                            + "Click the Refresh button to load the cockpit.";
                } else if (_session.getUser().getClient().getCockpit() == Client.CockpitLoad.NONE) {
                    str += "\nLoading of the cockpit values has been temp"
                            + "orarily\ndisabled. All reports and charts are still available.";
                }
                // No dialog appears when none of the three conditions held.
                if (!str.equals("")) {
                    MsgDlg.showWarning(this, str);
                }
                // check that this computer handles daylight savings time
                if (!DaylightSavingsTimeCheck.validTimeChange()) {
                    MsgDlg.showError(this, "Your computer does not appear to handle daylight\n"
                            + "savings time as expected. Please make sure that\n"
                            + "your computer is set to automatically adjust your\n"
                            + "clock for daylight savings time. If you still get\n"
                            + "this message then please update your Java to the\n"
                            + "latest version (Version 6). If you still get this\n"
                            + "message or have any questions please contact\n"
                            + "Acme Systems at (555) 010-0100.");
                }
                // A session locked for maintenance ends the client right after login with code 0;
                // with no chart open, callExit does not prompt.
                if (_session.isLocked()) {
                    MsgDlg.showError(this, "The system is currently unavailable due to\n" + "system maintenance. Please try again later.");
                    callExit(0);
                }
            }

            // Singular or plural wording: 1 gives '1 unsuccessful login attempt', 3 gives '3
            // unsuccessful login attempts'. The dialog is shown without a parent frame.
            int attempts = _io.getAttempts();
            if (attempts != 0) {
                String attemptString = "attempts";
                if (attempts == 1) {
                    attemptString = "attempt";
                }
                MsgDlg.showWarning(null, "NOTICE: Your account has had " + attempts + " unsuccessful login " + attemptString + " since your " + "previous successful login.");
            }

        } catch (BadUserNamePasswordException ba) {
            // Wrong credentials only show the error; _session stays null, so the constructor's
            // loop asks again, and no menu or window is built here.
            MsgDlg.showError(this, "Login credential error:\n" + ba.getMessage());
        } catch (ValidationException ve) {
            // For validation and other errors the window is still built and shown from whatever
            // state was reached; if _session is still null, openCockpit shows the blank cockpit.
            buildMenu();
            openCockpit();
            setVisible(true);
            progress.close();
            MsgDlg.showError(this, ve.getMessage());
        } catch (Exception e) {
            buildMenu();
            openCockpit();
            setVisible(true);
            progress.close();
            MsgDlg.showException(this, e);
        }
    }

    /**
     * CORE: locks to prevent more than one Milan client to be running
     * concurrently
     *
     * @param user username for locking
     * @return true if the lock was acquired
     * @throws Exception
     */
    private boolean getLock(String user) throws Exception {
        // '@' is replaced before the login goes into the file name. Example: login 'a@b' becomes
        // 'a_SUAT_b', giving 'milan_M_<mode>.a_SUAT_b.lok' in the JVM's temp directory.
        user = user.replace("@", "_SUAT_");
        File lockf = new File(System.getProperty("java.io.tmpdir"),
                "milan_M_" + _milanMode + "." + user + ".lok");
        System.out.println("Using locking file: " + lockf);
        // Opening in read-write mode creates the file if it is absent; the channel stays open
        // while the lock is held and is closed by doLogin on the next login.
        FileChannel channel = new RandomAccessFile(lockf, "rw").getChannel();
        try {
            // tryLock returns null when another process holds the lock;
            // OverlappingFileLockException means this JVM already holds one, and because it is
            // ignored, _lock keeps whatever value it had before.
            _lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
        }

        // Acquired only when a lock object exists and is still valid; a null or already released
        // lock returns false, and doLogin then exits.
        return _lock != null && _lock.isValid();
    }

    /**
     * CORE: format and add objects (buttons below the chart panel)
     *
     * @param main container receiving the button row
     */
    private void addFooter(Container main) {
        Client c = null;
        String str;
        // All buttons go into one flow panel placed in row 1 of the caller's grid, below the chart
        // panel in row 0.
        JPanel flow = new JPanel();
        JButton button;
        Action action;

        // Users with NERF get no Save, Edit Patient or Refresh Chart button; Open Chart depends on
        // CHARTVIEW, and Discard Changes is added in every case.
        if (!_session.hasPerm(Session.Perm.NERF)) {
            // apply: saves input in the text fields
            action = new AbstractAction("SAVE") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    apply();
                }
            };
            button = new JButton(action);
            // Mnemonics used in the footer: S save, E edit patient, F refresh, T open chart, D
            // discard.
            button.setMnemonic(KeyEvent.VK_S);
            flow.add(button);

            // edit patients
            if (_io.isOnline() && _session.hasPerm(Session.Perm.EDITPATIENT)) {
                action = new AbstractAction("Edit Patient") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Pending work is resolved first through saveOrCancel and then through the
                        // chart panel's own checkSaved; a refusal from either stops the edit.
                        if (saveOrCancel()) {
                            if (!_chartPanel.checkSaved()) {
                                return;
                            }
                            Patient patient = _chartPanel.getChart().getPatient();
                            // When the dialog returns a result, the panel is dropped and the
                            // cached chart cleared, so openChart rebuilds everything from the
                            // session's current record for that patient id.
                            if (openPatient(patient)) {
                                _chartPanel = null;
                                clearChart(patient.getId());
                                openChart(_session.getPatient(patient.getId()));
                            }
                        }
                    }
                };
                button = new JButton(action);
                button.setMnemonic(KeyEvent.VK_E);
                flow.add(button);
            }

            // refresh charts: refresh the updates of the current patient 
            action = new AbstractAction("Refresh Chart") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Refresh uses the same rebuild as Edit Patient: drop the panel, clear the
                    // cached chart, and reopen from the session's patient with the same id.
                    if (saveOrCancel()) {
                        Patient patient = _chartPanel.getChart().getPatient();
                        _chartPanel = null;
                        clearChart(patient.getId());
                        openChart(_session.getPatient(patient.getId()));
                    }
                }
            };
            button = new JButton(action);
            button.setMnemonic(KeyEvent.VK_F);
            flow.add(button);
        }

        // open chart
        if (_session.hasPerm(Session.Perm.CHARTVIEW)) {
            action = new AbstractAction("Open Chart") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // True forces the patient-selection dialog even while a chart is open.
                    openChart(true);
                }
            };
            button = new JButton(action);
            button.setMnemonic(KeyEvent.VK_T);
            flow.add(button);
        }

        // cancel: discard any updates to the current chart
        action = new AbstractAction("Discard Changes") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Verbose mode tells the user when there was nothing to discard.
                cancel(true);
            }
        };
        button = new JButton(action);
        button.setMnemonic(KeyEvent.VK_D);
        flow.add(button);

        // Row 1 of the grid, centred with no fill, with 4 pixels of inset above and 2 below.
        GridBagConstraints gbc = new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(4, 0, 2, 0), 0, 0);
        main.add(flow, gbc);
    }

    /**
     * open the reports panel and run the given report
     *
     * @param type type of report to run
     * @param query the query of the database
     */
    public void runReport(ReportStruct.ReportType type, Query query) {
        // Does nothing before login, or when no reports panel exists, as when offline; unapplied
        // chart changes must be resolved before the view switches.
        if (_session != null && _reportsPanel != null) {
            if (!cancel(false)) {
                return;
            }
            try {
                openReports();
                _reportsPanel.runReport(type, query);
            } catch (Exception e) {
                MsgDlg.showException(this, e);
            }
        }
    }

    /**
     * open the report display panel
     */
    private void openReports() {
        // Leaving a chart requires its changes to be saved or discarded; a refusal keeps the
        // current view.
        if (!cancel(false)) {
            return;
        }
        // set the cursor to "wait" while processing load
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // setup the reports tab if user has permission
        if (_session != null && _session.hasPerm(Session.Perm.REPORT)) {
            // update GUI window title bar
            setTitle(getAppName() + " : "
                    + _session.getUser().getClient().toString() + " : "
                    + _session.getUser() + ": Reports");
            // display the report on current panel
            _reportsPanel.setOpaque(true);
            // The panel built during login is reused, so report state carries over between visits.
            setContentPane(_reportsPanel);

            // check which GUI panels/tabs to enabled
            if (_chartItem != null) {
                // The menu items mark the current view: the item for the open view is disabled and
                // the others enabled; a null field means that item was not built.
                _chartItem.setEnabled(true);
            }
            if (_cockpitItem != null) {
                _cockpitItem.setEnabled(true);
            }
            if (_reportsItem != null) {
                _reportsItem.setEnabled(false);
            }
            // validate panel (layout) in the container
            validate();
            // Nulling the cockpit panel lets getAppMode report REPORTS, since it checks the
            // cockpit first, and stops openPatient and openTherapist from rebuilding the cockpit.
            _cockpitPanel = null;
        }
        // reset cursor
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * open the cockpit tab display to select patient charts
     */
    private void openCockpit() {
        // The whole method is in one try, so any failure resets the cursor and shows the error.
        try {
            if (!cancel(false)) {
                return;
            }

            // start the cockpit to display the patients on session/panel
            if (_session == null) {
                // Before login, or after a failed one, only a blank cockpit with a short title is
                // shown.
                setTitle(getAppName() + " : Cockpit");
                setContentPane(getBlankCockpit());
                validate();
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            } else {
                Patient patient = null;
                Facility facility = null;
                Therapist therapist = null;

                JPanel flow = new JPanel(new GridBagLayout());
                // has is true when the user may view charts or edit patients; only then is this
                // frame passed on as the chart opener, otherwise null is passed.
                boolean has = (_session.hasPerm(Session.Perm.CHARTVIEW) || _session.hasPerm(Session.Perm.EDITPATIENT));

                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                MilanApp chartOpener = (has ? this : null);

                // add the cockpit panel
                if (_io.isOnline() && _session.hasPerm(Session.Perm.VIEWCOCKPIT)) {
                    // The live cockpit needs the server and VIEWCOCKPIT; it receives the I/O
                    // object, session, reports panel and chart opener.
                    _cockpitPanel = new CockpitPanel(_io, _session, _reportsPanel, chartOpener);
                    if (_cockpitPanel != null) {
                        flow.add(_cockpitPanel, new GBC(0, 0, 1, 1, 0.9f, 1.0,
                                GridBagConstraints.WEST, GridBagConstraints.BOTH));
                    }
                }

                // fall back to a blank cockpit
                if (_cockpitPanel == null) {
                    flow.add(getBlankCockpit(), new GBC(0, 0, 1, 1, 0.7f, 1.0,
                            GridBagConstraints.WEST, GridBagConstraints.BOTH));
                }
                // set the panel for selective controls
                if (_chartPanel != null && _chartPanel.getChart() != null) {
                    // A chart still held from earlier preselects its patient in the open dialog;
                    // facility and therapist are passed as null.
                    patient = _chartPanel.getChart().getPatient();
                }
                if (has) {
                    // The open dialog is embedded beside the cockpit in column 1 rather than shown
                    // as a separate window.
                    flow.add(new OpenDialog(this, _session, patient, facility, therapist, chartOpener, _io.isOnline()),
                            new GBC(1, 0, 1, 1, 0.1f, 1.0,
                                    GridBagConstraints.WEST, GridBagConstraints.BOTH));
                }

                // update the GUI title bar with cockpit and client host info
                // also includes the client's username from the session info
                setTitle(getAppName() + " : " + _session.getUser().getClient().toString() + " : "
                        + _session.getUser() + ": Cockpit");
                flow.setOpaque(true); // content panes must be opaque
                setContentPane(flow);

                if (_chartItem != null) {
                    _chartItem.setEnabled(true);
                }
                if (_cockpitItem != null) {
                    _cockpitItem.setEnabled(false);
                }
                if (_reportsItem != null) {
                    _reportsItem.setEnabled(true);
                }

                // validate the contents of the container
                validate();
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

            // wrap try-catch around all methods to display new message dialog  
        } catch (Exception e) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            MsgDlg.showException(this, e);
        }
    }

    /**
     * open the chart for patient with dialog
     *
     * @param autoSelect open chart dialog box
     */
    private void openChart(boolean autoSelect) {
        // Pending chart changes must be resolved first. With autoSelect false and a chart already
        // open, that patient's chart is reopened directly; otherwise the selection dialog is
        // shown.
        if (!cancel(false)) {
            return;
        }

        // get the current patient, facility and therapist
        Patient patient = null;
        Facility facility = null;
        Therapist therapist = null;
        if (_chartPanel != null) {
            patient = _chartPanel.getChart().getPatient();
        }
        // builds and assigns current values and outputs opendialog
        if (patient == null || autoSelect) {
            // This frame is passed as the dialog's listener, so the selected patient comes back
            // through openChart(Patient).
            OpenDialog.showOpen(this, _session, patient,
                    facility, therapist, this, _io.isOnline());
            // reopen the current patient's chart
        } else {
            openChart(patient);
        }
    }

    /**
     * open the chart with patient
     *
     * @param patient patient whose chart is opened
     */
    @Override
    public void openChart(Patient patient) {
        try {
            JPanel pn = null;

            // set the container to use flexible sized panel layouts
            pn = new JPanel();
            // A fresh container is built on each call, even when the chart panel itself is reused.
            pn.setLayout(new GridBagLayout());

            // Not Already showing that patient, make it so
            if (_chartPanel == null || _chartPanel.getChart().getPatient() != patient) {
                // Patients are compared by reference, so an equal but separate Patient object
                // builds a new panel; the Edit and Refresh buttons null the panel to force a
                // rebuild.
                _chartPanel = getChartPanel(patient);
            }
            // The chart panel fills row 0; addFooter puts its buttons in row 1.
            pn.add(_chartPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            // specific data attributes of current patient
            addFooter(pn);
            setContentPane(pn);
            // The title takes the first letter of the first name, so an empty first name throws
            // and the catch below reports that the chart could not be opened. Example: '<app name>
            // : <client> : <user>: Chart : <last name>, <initial>. : Milan ID 42'.
            setTitle(getAppName() + " : " + _session.getUser().getClient().toString()
                    + " : " + _session.getUser() + ": Chart : " + patient.getLastName() + ", "
                    + patient.getFirstName().substring(0, 1) + ". : Milan " + "ID " + patient.getId());

            // decides if panels (tabs) shall be enabled or disabled
            if (_chartItem != null) {
                _chartItem.setEnabled(false);
            }
            if (_cockpitItem != null) {
                _cockpitItem.setEnabled(true);
            }
            if (_reportsItem != null) {
                _reportsItem.setEnabled(true);
            }
            validate();
            // Nulling the cockpit panel lets getAppMode report CHART, and openPatient and
            // openTherapist then skip the cockpit rebuild.
            _cockpitPanel = null;
            // catching any exceptions on processes  
        } catch (Exception e) {
            MsgDlg.showException(this, e, "Couldn't open chart \"" + patient + "\": " + e);
        }
    }

    /**
     * open the particular patient information
     *
     * @param patient the patient
     * @return true if the patient dialog returned a result
     */
    @Override
    public boolean openPatient(Patient patient) {
        boolean result = false;
        // show dialog box with details
        try {
            // A non-null dialog result counts as success; the cockpit is rebuilt only when it is
            // the current view, so its lists reflect the change. The New Patient menu item passes
            // null.
            result = PatientDialog.showDialog(this, patient, _session, _io) != null;
            if (result && _cockpitPanel != null) {
                openCockpit();
            }
        } catch (Exception e) {
            MsgDlg.showException(this, e, "Unable to view Patient");
        }
        return result;
    }

    /**
     * show a report and then edit a patient
     */
    public void openPatient() {
        // Runs a Patient detailed report with no filters and shows it as a modal 'Edit Patient'
        // report; an empty result shows an error instead.
        Query query;
        PatientDetailedReport report;

        try {
            // The query uses today at midnight and the session's time zones; the zero and
            // empty-string arguments are the same in the other editor lookups below, except where
            // noted.
            query = new Query(new Query.QueryType(new ReportStruct(), "Patient"),
                    0, 0, 0, 0, 0, 0, 0, 0, new DateTime(new DateMidnight()), null, null,
                    null, "", "", "", "", "", _session.getTimeZones());
            report = new PatientDetailedReport(_reportsPanel, _session, _io);
            // based on report, make a decision to edit patient info
            if (report.runQuery(query)) {
                ReportsPanel.doModalRpt(this, "Edit Patient", report);
            } else {
                MsgDlg.showError(this, "No patients found!");
            }
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    /**
     * display or edit a therapist
     *
     * @param therapist the therapist
     */
    @Override
    public void openTherapist(Therapist therapist) {
        // The dialog's result is not checked, so whenever the cockpit is the current view it is
        // rebuilt after the dialog closes.
        try {
            TherapistDialog.showDialog(this, therapist, _session, _io);
            if (_cockpitPanel != null) {
                openCockpit();
            }
        } catch (Exception e) {
            MsgDlg.showException(this, e, "Unable to view Therapist");
        }
    }

    /**
     * open the therapist details
     */
    public void openTherapist() {
        Query query;
        TherapistReport report;
        // Same flow as openPatient(), with a Therapist query and report.
        try {
            query = new Query(new Query.QueryType(new ReportStruct(), "Therapist"),
                    0, 0, 0, 0, 0, 0, 0, 0, new DateTime(new DateMidnight()),
                    null, null, null, "", "", "", "", "", _session.getTimeZones());
            report = new TherapistReport(_reportsPanel, _session, _io);
            if (report.runQuery(query)) {
                ReportsPanel.doModalRpt(this, "Edit Therapist", report);
            } else {
                MsgDlg.showError(this, "No Therapists found!");
            }
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    /**
     * show and edit options for user in the userdialog
     *
     * @param user the user
     */
    public void openUser(User user) {
        // Unlike the patient and therapist versions, this does not refresh the cockpit afterwards;
        // the New User menu item passes null.
        try {
            UserDialog.showDialog(this, user, _session, _io);
        } catch (Exception e) {
            MsgDlg.showException(this, e, "Unable to view User");
        }
    }

    /**
     * open the user's information
     */
    public void openUser() {
        Query query;
        UserReport report;
        // Same flow as openPatient(), with a User query and report.
        try {
            query = new Query(new Query.QueryType(new ReportStruct(), "User"),
                    0, 0, 0, 0, 0, 0, 0, 0, new DateTime(new DateMidnight()), null, null,
                    null, "", "", "", "", "", _session.getTimeZones());
            report = new UserReport(_reportsPanel, _session, _io);
            if (report.runQuery(query)) {
                ReportsPanel.doModalRpt(this, "Edit User", report);
            } else {
                MsgDlg.showError(this, "No Users found!");
            }
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    /**
     * Also called with null from the System menu's New Facility item; errors are shown rather than
     * thrown.
     */
    public void openFacility(Facility facility) {
        try {
            FacilityDialog.showDialog(this, facility, _session, _io);
        } catch (Exception e) {
            MsgDlg.showException(this, e, "Unable to view Facility");
        }
    }

    public void openFacility() {
        Query query;
        FacilityReport report;
        // Same flow as openPatient(), with a Facility query and report.
        try {
            query = new Query(new Query.QueryType(new ReportStruct(), "Facility"),
                    0, 0, 0, 0, 0, 0, 0, 0, new DateTime(new DateMidnight()), null, null,
                    null, "", "", "", "", "", _session.getTimeZones());
            report = new FacilityReport(_reportsPanel, _session, _io);
            if (report.runQuery(query)) {
                ReportsPanel.doModalRpt(this, "Edit Facility", report);
            } else {
                MsgDlg.showError(this, "No Facilities found!");
            }
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    public void openPayorRates() {
        Query query;
        PayorRateReport report;
        // Same lookup flow, for payor rates.
        try {
            query = new Query(new Query.QueryType(new ReportStruct(), "PayorRates"),
                    0, 0, 0, 0, 0, 0, 0, 0, new DateTime(new DateMidnight()), null, null,
                    null, "", "", "", "", "", _session.getTimeZones());
            report = new PayorRateReport(_reportsPanel, _session, _io);
            if (report.runQuery(query)) {
                ReportsPanel.doModalRpt(this, "Edit Payor Rates", report);
            } else {
                MsgDlg.showError(this, "No Payor Rates Found!");
            }
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    public void openRetailRates() {
        Query query;
        RetailRateReport report;
        try {
            // Unlike the other lookups, the date argument here is null rather than today.
            query = new Query(new Query.QueryType(new ReportStruct(), "RetailRates"),
                    0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, "", "", "", "", "", _session.getTimeZones());
            report = new RetailRateReport(_reportsPanel, _session, _io);
            if (report.runQuery(query)) {
                ReportsPanel.doModalRpt(this, "Edit Retail Rates", report);
            } else {
                MsgDlg.showError(this, "No Retail Rates Found!");
            }
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    public void openPayscaleRates() {
        Query query;
        PayscaleRateReport report;
        try {
            // Same lookup flow, for payscale rates.
            query = new Query(new Query.QueryType(new ReportStruct(), "PayscaleRates"),
                    0, 0, 0, 0, 0, 0, 0, 0, new DateTime(new DateMidnight()), null, null,
                    null, "", "", "", "", "", _session.getTimeZones());
            report = new PayscaleRateReport(_reportsPanel, _session, _io);
            if (report.runQuery(query)) {
                ReportsPanel.doModalRpt(this, "Edit Payscale Rates", report);
            } else {
                MsgDlg.showError(this, "No Payscale Rates Found!");
            }
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    private void openPayroll() {
        // Pending chart changes are resolved before payroll posting opens; a new Payroll2 object
        // is created on each call.
        if (!cancel(false)) {
            return;
        }
        new Payroll2(_io, _session).printNew(this, "Post Payroll");
    }
    
    private void openPatientInvoice() {
        // The same change check runs before the invoices dialog opens.
        if (!cancel(false)) {
            return;
        }
        InvoicesDialog.show(this, _io, _session);
    }

    /**
     * add a new client
     */
    public void addClient() {
        try {
            // Any error from the dialog is shown and the current view is left unchanged.
            AddClientDialog.show(_session, _io);
        } catch (Exception e) {
            MsgDlg.showException(this, e, "Unable to view Facility");
        }
    }

    public void openClient() {
        Query query;
        ClientReport report;
        try {
            // This query differs from the other lookups by a 1 in the fifth numeric argument.
            query = new Query(new Query.QueryType(new ReportStruct(), "Client"),
                    0, 0, 0, 0, 1, 0, 0, 0, new DateTime(new DateMidnight()), null, null,
                    null, "", "", "", "", "", _session.getTimeZones());
            report = new ClientReport(_reportsPanel, _session, _io);
            if (report.runQuery(query)) {
                ReportsPanel.doModalRpt(this, "Edit Client", report);
            } else {
                MsgDlg.showError(this, "No Clients found!");
            }
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    /**
     * resource path of the application icon
     *
     * @return the icon URL
     */
    private String getIconURL() {
        // Resolved through the class loader in the constructor.
        return "dvns/milan/milan.gif";
    }

    /**
     * resource path of the version info text file
     *
     * @return the version-info URL
     */
    private String getVersionURL() {
        // Read through the class loader by getRevNums.
        return "dvns/data/version_info.txt";
    }

    /**
     * get the version of the application
     *
     * @return version of the client application
     */
    private String getAppVer() {
        // Base version; getRevNums appends the build and revision to it.
        return "1.5";
    }

    /**
     * application name and mode for current Milan session
     *
     * @return string application name
     */
    private String getAppName() {
        // Before login the name is 'Milan Medical ' followed by the mode name; after login, the
        // client's app type and a space are inserted in between. An empty mode name adds nothing.
        String str = "Milan Medical ";
        if (_session != null) {
            str += _session.getUser().getClient().getAppType() + " ";
        }
        if (getMode().getModeName().length() > 0) {
            str += getMode().getModeName();
        }
        return str;
    }

    private void putSession() throws Exception {
        // Passes this frame to the I/O object along with the session.
        _io.putSession(_session, this);
    }

    /**
     * server port and IP params for processing the IO and FileManager objects
     *
     * @param server server host name
     * @param port server port
     * @param user user login
     * @param password user password
     * @param del whether to offer clearing the data cache
     * @param dataDir data directory
     * @return data cache using standard IO (with FileManager) wrapper
     * @throws Exception
     */
    private MilanIO getIO(String server, int port, String user, String password,
            boolean del, String dataDir)
            throws Exception {
        // The file manager receives the login, server details and data directory, which main
        // passes as null.
        StandardFileManager fileManager = new StandardFileManager(user, password, server, port, "Milan", dataDir);
        if (del) {
            // Only YES clears the cache; NO, CANCEL or closing the dialog keeps it.
            if (JOptionPane.showConfirmDialog(this, "Are you absolutly sure that you want to clear your data cache?\n" + "Any offline notes for '" + user + "' th" + "at have not been uploaded will be d" + "eleted!", "Confirm deletion of Offline Data", JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
                fileManager.clearDataCache();
            }
        }
        // The connection is online unless the file manager reports offline; that flag later
        // decides whether the reports, cockpit and server-dependent menus are built.
        boolean online = true;
        if (fileManager.isOffline()) {
            online = false;
        }
        System.out.println("FileManager in Online Mode: " + online);
        return new MilanIO(server, port, _key, fileManager, online);
    }

    /**
     * Get the actual session
     *
     * @param user login username
     * @param pass login password
     * @param bar progress monitor
     * @return session object
     * @throws Exception
     */
    private Session getSession(String user, String pass,
            IncrementingProgressMonitor bar)
            throws Exception {
        // The progress monitor is passed through to the I/O layer along with the credentials.
        return _io.getSession(user, pass, bar);
    }

    /**
     * clear the cached chart
     *
     * @param patientId id of the particular patient in the current database
     */
    private void clearChart(int patientId) {
        // Callers follow this with a chart panel rebuild, so the chart is fetched again from the
        // session.
        _session.clearChart(patientId);
    }

    /**
     * Get the chart of a patient
     *
     * @param patient patient
     * @param reqd passed through to the session
     * @return the chart
     * @throws Exception
     */
    private Chart getChart(Patient patient, boolean reqd) throws Exception {
        // reqd is forwarded unchanged; loadCharts passes its create flag here.
        return _session.getChart(_io, patient, reqd);
    }

    /**
     * create a new service (note) for the patient
     *
     * @param patient patient selected
     */
    @Override
    public void newService(Patient patient) {

        // The chart is fetched with true as the third argument, and a blank service with an empty
        // sequence is edited in the dialog before anything is added to the chart.
        try {
            // create a blank service for the chart
            Chart chart = _session.getChart(_io, patient, true);
            Service service = new Service(chart, new ServiceSequence(null, null, null));
            // show the servicedialog window
            service = ServiceDialog.show(this, _session, chart, service, _io);
            // A null result from the dialog adds nothing and saves nothing.
            if (service != null) {
                _chartPanel = null; // garbage collection hint
                // Example: existing ids 5, -1, -3 in that order move the value to -2 after -1 and
                // to -4 after -3, so the new service gets -4; with no services it stays -1.
                int tempId = -1;
                // pick a temporary id below every existing id
                for (Service s : chart.getServices()) {
                    if (s.getId() <= tempId) {
                        tempId = s.getId() - 1;
                    }
                }
                // The returned service is rebuilt around the temporary id, keeping the dialog's
                // current sequence.
                service = new Service(chart, tempId, service.getCurrent());
                // add to the chart
                chart.getServices().add(service);

                // show the "wait" cursor while saving
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The chart is saved at once with false as the last flag; the chart panel was
                // nulled above, so the next openChart builds a new one.
                chart.save(_session, _io, false);
                // change the cursor back to default state 
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            // catch exceptions in processing the patient
        } catch (Exception e) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            MsgDlg.showException(this, e, "Error creating new note for " + patient);
        }
    }

    private HashMap<ReportStruct.ReportType, Report> getReports(ReportsPanel rp) {
        // Each report is put in under its type only when the user's permissions allow it, and for
        // some reports also the client's add-ons, online state or data access; ReportsPanel
        // receives the finished map.
        HashMap<ReportStruct.ReportType, Report> reports = new HashMap<ReportStruct.ReportType, Report>();

        // TPS backup needs both the client add-on and ADMIN, and does not depend on REPORT.
        if (_session.getUser().getClient().hasValueAdded(Client.ValueAdded.TPSBACKUP)
                && _session.hasPerm(Session.Perm.ADMIN)) {
            // add TPS report
            reports.put(ReportStruct.ReportType.TPSREPORT, new TPSReport(rp, _session, _io));
        }

        // Every other report needs REPORT; without it the map holds at most the TPS report.
        if (_session.hasPerm(Session.Perm.REPORT)) {
            // add main patient details report 
            reports.put(ReportStruct.ReportType.PATIENT, new PatientDetailedReport(rp, _session, _io));
            // add 2nd report (patient aging details)
            reports.put(ReportStruct.ReportType.PATIENTAGING, new PatientAgingReport(rp, _session, _io));
            // add eligibility report
            reports.put(ReportStruct.ReportType.ELIGIBILITY, new EligibilityReport(rp, _session, _io));
            // add prior authorization reports
            if (_session.hasPerm(Session.Perm.REPORTPA)) {
                reports.put(ReportStruct.ReportType.CDC, new CDCReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.PRIORAUTH, new PriorAuthReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.AUTHDETAILED, new AuthDetailedReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.AUTHSUMMARY, new AuthSummaryReport(rp, _session, _io));
            }

            // note reports
            if (_session.hasPerm(Session.Perm.CHARTNOTEVIEW)) {
                reports.put(ReportStruct.ReportType.DOUBLEBILL, new ServiceDoubleBillReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.NOTEDETAILED, new ServiceDetailedReport(rp, _session, _io));
            }
            if (_session.hasPerm(Session.Perm.REPORTBARCODE)) {
                reports.put(ReportStruct.ReportType.NOTEBARCODE, new BarcodeReport(rp, _session, _io));
            }

            if (_session.hasPerm(Session.Perm.REPORTSUMMARY)) {
                reports.put(ReportStruct.ReportType.NOTESUMMARY, new ServiceSummaryReport(rp, _session, _io));
            }

            // The historical data reports need the server, ADMIN and no NERF.
            if (_session != null && _io.isOnline() && !_session.hasPerm(Session.Perm.NERF) && _session.hasPerm(Session.Perm.ADMIN)) {
                reports.put(ReportStruct.ReportType.HISTORICALDATASUMMARY, new HistoricalDataSummaryReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.HISTORICALDATADETAILED, new HistoricalDataDetailedReport(rp, _session, _io));
            }

            // The LOT, LOC, DMH note and PA term reports need the server and either ADMIN or
            // LOTLOC.
            if (_session != null && _io.isOnline() && (_session.hasPerm(Session.Perm.ADMIN) || _session.hasPerm(Session.Perm.LOTLOC))) {
                reports.put(ReportStruct.ReportType.LOT, new LOTReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.LOC, new LOCReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.DMHNOTE, new DMHNoteReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.PATERM, new PATermReport(rp, _session, _io));
            }
            // if user has the permissions to run a manage billing report
            if (_session.hasPerm(Session.Perm.REPORTMANBILL)) {
                reports.put(ReportStruct.ReportType.CLAIMDETAILED, new ClaimDetailedReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.CLAIMSUMMARY, new ClaimSummaryReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.CIAGING, new ClaimItemAgingReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.CIDETAILED, new ClaimItemDetailedReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.CLAIMITEMRESULT, new ClaimItemResultReport(rp, _session, _io));
                reports.put(ReportStruct.ReportType.CISUMMARY, new ClaimItemSummaryReport(rp, _session, _io));
            }

            // if user has the permissions to run a financial report
            // AND has access to all data
            if (_session.hasPerm(Session.Perm.FINANCIAL) && _session.getUser().getAccess() == User.Access.ALL) {
                // The billing report needs FINANCIAL together with ALL data access.
                reports.put(ReportStruct.ReportType.BILLING, new BillingReport(rp, _session, _io));
            }

            // if user has the permissions to run a remittance advice report
            // AND if they are not a therapist
            if (_session.hasPerm(Session.Perm.REPORTRA) && _session.getUser().getAccess() != User.Access.THERAPIST) {
                // The remittance report needs REPORTRA, and users with THERAPIST access are left
                // out.
                reports.put(ReportStruct.ReportType.RA, new RAReport(rp, _session, _io));
            }

            // if user has the permissions to run a payroll report
            // AND the client must have timesheets as an available value added of their account
            if (Payscale2.hasPayroll(_session) && _session.hasPerm(Session.Perm.REPORTPAYROLL) && _session.getUser().getClient().hasValueAdded(Client.ValueAdded.TIMESHEETS)) {
                // Both payroll reports need payroll set up, REPORTPAYROLL and the client's
                // TIMESHEETS add-on.
                reports.put(ReportStruct.ReportType.PAYROLL2, new PayrollReport2(rp, _session, _io));
                reports.put(ReportStruct.ReportType.PAYROLLDETAILED, new PayrollDetailedReport(rp, _session, _io));
            }
        }
        return reports;
    }

    /**
     * creates the chart panel from Editor data structures
     *
     * @param p patient of the chart
     * @return ChartPanel object
     * @throws Exception
     */
    private ChartPanel getChartPanel(Patient p)
            throws Exception {
        // An empty ChartPanel is returned when the user lacks CHARTVIEW.
        ChartPanel cp = new ChartPanel(); // outer panel containing the editor tabs
        if (_session.hasPerm(Session.Perm.CHARTVIEW)) {

            // has and hasNot are set true only just before the partial plan dialog, and both are
            // passed to it.
            boolean has = false;
            boolean hasNot = false;

            // tab names of the editors, in display order
            String[] names = {"Patient", "Scans", "Referrals", "TxPlans", "Notes"};

            boolean printEnabled;
            boolean editEnabled;
            boolean scanEnabled;
            boolean moveEnabled;
            boolean editCategoriesEnabled;
            boolean viewDeletedEnabled;
            Chart chart = _session.getChart(_io, p, true);
            // Editors are keyed by tab name; the names array fixes the tab order and is passed to
            // setPanel with the map, even for names with no editor, such as TxPlans without
            // CHARTPAVIEW.
            HashMap editors = new HashMap();

            // insert key-value pairs in the hash map
            editors.put("Patient", new PatientEditor(_session, _io, chart.getPatient()));
            editors.put("Referrals", new ReferralsEditor(cp, _session, chart, _io.isOnline()));
            if (_session.hasPerm(Session.Perm.CHARTPAVIEW)) {
                editors.put("TxPlans", new PriorAuthEditor(cp, _session, _io, chart));
            }
            if (_session.hasPerm(Session.Perm.CHARTNOTEVIEW)) {
                editors.put("Notes", new ServiceEditor(cp, _session, _io, chart));
            }
            // Scans appear only online, with SCANNINGVIEW and the client's SCANS add-on; the six
            // flags pass the finer scanning permissions to the editor.
            if (_session.isOnline() && _session.hasPerm(Session.Perm.SCANNINGVIEW) && _session.getUser().getClient().hasValueAdded(Client.ValueAdded.SCANS)) {
                // scanning permissions passed to the editor
                printEnabled = _session.hasPerm(Session.Perm.SCANNINGPRINT);
                editEnabled = _session.hasPerm(Session.Perm.SCANNINGEDIT);
                scanEnabled = _session.hasPerm(Session.Perm.SCANNINGSCAN);
                moveEnabled = _session.hasPerm(Session.Perm.SCANNINGMOVE);
                editCategoriesEnabled = _session.hasPerm(Session.Perm.EDITSCANCATS);
                viewDeletedEnabled = _session.hasPerm(Session.Perm.SCANSVIEWDEL);
                editors.put("Scans",
                        new ScannedDocumentsEditor(_session, _io, p, cp, printEnabled, editEnabled,
                        scanEnabled, moveEnabled, editCategoriesEnabled, viewDeletedEnabled));
            }
            cp.setPanel(chart, editors, names);

            // The gender warning appears only online, before the prior-authorization check.
            if (_io.isOnline()) {
                if (p.getGender() == Gender.UNKNOWN) {
                    MsgDlg.showWarning(this, "Current gender is 'unknown': you will be unable to " + "complete the treatment plan unless this is fixed.", "Gender unknown");
                }
            }
            boolean req = false;
            // req becomes true when any of the patient's programs for today carries the PREAUTH
            // flag.
            for (Program program : _session.getPatientPrograms(p.getId(), new LocalDate())) {
                ProgramType pt = program.getProgramType();
                if (pt.getFlag(ProgramType.Flags.PREAUTH.getId())) {
                    req = true;
                }
            }

            // a program requiring prior authorization needs a partial treatment plan
            if (req && _io.isOnline() && !chart.hasPartial()
                    && !_session.hasPerm(Session.Perm.NERF)
                    && _session.hasPerm(Session.Perm.CHARTEDIT)) {
                has = true;
                hasNot = true;
                String m = "A partial treatment plan must be entered in\n" + "order to enter progress notes. Would you like\n" + "to enter a partial treatment plan now?";
                // On YES the partial plan dialog runs, the cached chart is cleared and the whole
                // panel is rebuilt by a recursive call, which asks again if the reloaded chart
                // still lacks a partial plan; any other answer keeps the panel already built.
                if (JOptionPane.showConfirmDialog(this, m, "Enter Partial TxPlan Now?", JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
                    TxPlanDialog.show(this, _session, _io, cp, null, has, hasNot, false);
                    clearChart(p.getId());
                    cp = getChartPanel(p);
                }
            }
        }
        return cp;
    }

    /**
     * load and post all the faxnotes [using another thread]
     */
    private void openFaxNotes() {

        // Started on its own thread from the menu; pending chart changes must be resolved first.
        if (!cancel(false)) {
            return;
        }

        List<Integer> noteIds = new ArrayList<Integer>();
        try {
            // A failure to load the id list is shown and leaves the list empty, so the 'no
            // FaxNotes' message follows.
            noteIds = ServiceForm.getQuestionable(_io.getComm());
        } catch (Exception e) {
            MsgDlg.showException(this, e, "Error loading FaxNote id numbers");
        }
        if (noteIds.size() > 0) {
            List<ServiceForm> forms = new ArrayList<ServiceForm>();
            // The monitor runs from 1 to the number of ids, and progress is set to the count of
            // forms loaded so far, so a form that fails to load does not advance it.
            ProgressMonitor progress = new ProgressMonitor(this, "Loading FaxNotes...", "HI", 1, noteIds.size());
            for (int noteId : noteIds) {

                progress.setNote("Loading FaxNote #" + noteId);
                try {
                    forms.add(new ServiceForm(noteId, _session, _io.getComm()));
                } catch (Exception e) {
                    MsgDlg.showException(this, e, "Error loading FaxNote #" + noteId);
                }
                progress.setProgress(forms.size());
            }
            progress.close();
            if (forms.size() < 1) {
                MsgDlg.showWarning(this, "Unable to load any of the FaxNotes for posting!", "No FaxNotes Available for Posting");
                return;
            }
            for (int i = 0; i < forms.size(); i++) {
                ServiceForm form = forms.get(i);
                try {
                    // Forms are posted in order, with their 1-based position and the total; when
                    // the wizard returns true the loop stops without the final message. A failure
                    // on one form is shown and the next is tried.
                    if (SignedFaxProcessingWizard.processSignedFax(form, _session, _io, i + 1, forms.size())) {
                        return;
                    }
                } catch (Exception e) {
                    MsgDlg.showException(this, e, "Error Posting FaxNote #" + form.getId());
                }
            }
            MsgDlg.showInfo(this, "All FaxNotes have been posted.", "Finished Posting FaxNotes");
        } else {
            MsgDlg.showInfo(this, "There are no FaxNotes to post.", "No FaxNotes to Post");
        }
    }

    /**
     * save the open chart and the session
     *
     * @throws Exception
     */
    private void save() throws Exception {

        // apply, save and validate the open chart
        if (_chartPanel != null) {
            // Order matters: the panel's fields are applied to the chart, the chart is saved, and
            // then values are checked, so a ValidationException from checkValues comes after the
            // chart is already saved. The session is stored last, and only when nothing above
            // threw.
            _chartPanel.apply();
            _chartPanel.getChart().save(_session, _io, false);
            _chartPanel.checkValues();
        }
        _io.putSession(_session, this);
    }

    /**
     * save and report any errors to the user
     */
    private void apply() {
        try {
            // Scanner, validation and other errors each get their own dialog, and nothing is
            // rethrown to the caller.
            save();
        } catch (ScannerRunningException see) {
            MsgDlg.showWarning(this, "The scanning process is still running,\n" + see.getMessage(), "Wait until scanner stops");
        } catch (ValidationException ve) {
            MsgDlg.showError(this, ve.getMessage());
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    /**
     * check for unapplied changes and offer to discard them
     *
     * @param verbose when true, report that no changes were found
     * @return true if it is safe to continue
     */
    private boolean cancel(boolean verbose) {
        // hasChanges is used for its exception: returning normally means nothing is pending and
        // the caller may go on. A running scanner blocks with a warning, and any other exception's
        // message is shown with a discard question.
        try {
            if (_chartPanel != null) {
                _chartPanel.hasChanges();
            }

            if (verbose) {
                MsgDlg.showInfo(this, "No unapplied changes found.");
            }
            return true;
        } catch (ScannerRunningException see) {
            MsgDlg.showWarning(this, "The Image Scanning System is still active.\n" + see.getMessage(), "Finish Scanning First!");
            return false;
        } catch (Exception e) {

            if (JOptionPane.showConfirmDialog(this, e.getMessage() + " Discard Changes ?", "Confirm Discard Changes", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                if (_chartPanel != null) {
                    // Discarding reverts the panel, rechecks its values while ignoring any error
                    // from the check, and lets the caller proceed; NO keeps the changes and
                    // returns false.
                    _chartPanel.revert();
                    try {
                        _chartPanel.checkValues();
                    } catch (Exception ignore) {
                    }

                }
                return true;
            }
            return false;
        }
    }

    /**
     * all conditions to exit out of the application
     *
     * @param exitCode value to return based on exit value
     */
    public void callExit(int exitCode) {
        // A positive code skips the prompt; code 0 exits only if saveOrCancel allows it, so Cancel
        // there keeps the application running. Codes used in this class: 0 for a user exit, 1 for
        // a cancelled login, 2 for a startup failure or no new password, and 3 for a timer exit or
        // locked session.
        if (exitCode > 0 || saveOrCancel()) {
            // save pending chart changes
            try {
                // Only codes above 2 save the open chart first; errors are ignored so the exit
                // goes on.
                if (exitCode > 2 && _io != null) {
                    save();
                }
            } catch (Exception ex) {
            }

            // save the current session
            if (_io != null) {
                // The session is stored whenever one exists; a failure is shown but does not stop
                // the exit.
                try {
                    if (_session != null) {
                        putSession();
                    }
                } catch (Exception e) {
                    MsgDlg.showException(this, e);
                }
            }
            // Stopping the timer before logout keeps its tasks from calling callExit again during
            // shutdown.
            if (_iat != null) {
                _iat.stop();
            }
            // logout of the current session
            if (_io != null) {
                try {
                    _io.logOut();
                } catch (Exception ex) {
                }
            }

            Thread sde_shutdown = null;
            if (sde_shutdown != null) {
                // exit only after the shutdown thread completes
                final Thread msw = sde_shutdown;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Thread.State state = msw.getState();
                        if (state == Thread.State.NEW) {
                            System.out.println("sde_shutdown_thread ready to start");
                            msw.start();
                        } else {
                            System.err.println("sde_shutdown_thread already started: " + state);
                        }
                        while (msw.isAlive()) {
                            System.out.println("sde_shutdown_thread is alive..." + msw.getState());
                            try {
                                msw.join(1000L);
                            } catch (InterruptedException ie) {
                            }
                        }
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                setVisible(false);
                                System.exit(exitCode);
                            }
                        });
                    }
                };

                try {
                    t.setPriority(Thread.MIN_PRIORITY);
                } catch (Exception e) {
                }
                t.setName("MilanApp_callExit_sdeshutdownwait");
                t.start();
            } else {
                setVisible(false);
                System.exit(exitCode);
            }
        }
    }

    /**
     * ask to save or discard unapplied changes
     *
     * @return true if it is safe to continue
     */
    public boolean saveOrCancel() {
        // Uses the same exception signal as cancel, but the dialog offers Save, Discard and
        // Cancel; a running scanner returns false with an error.
        try {
            if (_chartPanel != null) {
                _chartPanel.hasChanges();
            }
            return true;
        } catch (ScannerRunningException see) {
            MsgDlg.showError(this, "The Scanner Process is still going,\n" + see.getMessage(), "Please wait for scanner to finish");
            return false;
        } catch (Exception e) {

            System.err.println("MilanApp::saveOrExit() on " + _chartPanel + " obtained "
                    + "exception.  This is expected program flow if unsaved changes "
                    + " exist, but perhaps is a real exception...FIX MY DOC MODEL");
            e.printStackTrace();
            // With DEFAULT_OPTION and custom options, the result is the chosen index: 0 (Save)
            // equals YES_OPTION, 1 (Discard) equals NO_OPTION, and 2 or a closed dialog (-1)
            // returns false.
            String[] options = {"Save", "Discard", "Cancel"};
            int n = JOptionPane.showOptionDialog(this, e.getMessage(), "Confirm Exit", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (n == JOptionPane.YES_OPTION) {
                try {
                    // Save returns true only when save completes; a validation or other failure is
                    // shown and returns false, so the caller stays where it was.
                    save();

                    return true;
                } catch (ValidationException ve2) {
                    MsgDlg.showError(this, ve2.getMessage());
                    return false;
                } catch (Exception e2) {
                    MsgDlg.showException(this, e2);
                    return false;
                }
            } else if (n == JOptionPane.NO_OPTION) {
                // Discard reverts the chart panel without rechecking its values.
                _chartPanel.revert();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * create a cockpit panel without cockpit data
     *
     * @return JPanel object
     */
    private JPanel getBlankCockpit() {
        // The offline text is used only when logged in over an offline connection; otherwise the
        // general 'no cockpit information' text is shown, with the label filling the whole panel.
        JPanel p = new JPanel(new GridBagLayout());
        String desc;
        desc = "<html><font size=5>No cockpit information is available</font></html>";
        if (_session != null && _io != null && !_io.isOnline()) {
            desc = "<html><font size=7>You are offline</font><br>" + "<font size=5>If your patient list is empty then you<br>" + "probably did not use \"Go Offline\" to<br>" + "download your patient information</font></html>";

        }
        p.add(new JLabel(desc, JLabel.CENTER), new GBC(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        return p;
    }

    /**
     * loads a limited number of charts
     *
     * @param active load all patients instead of only those of the user's
     * therapists
     * @param create passed through when loading each chart
     */
    private void loadCharts(boolean active, boolean create) {
        // The cap is checked before each load, so up to 61 charts load, for counts 0 through 60;
        // cancelling the monitor also stops the loop early.
        final int max = 60;
        int count = 0;
        LocalDate today = new LocalDate();
        boolean ok;


        List<Patient> patients = new ArrayList<Patient>();
        List<Therapist> myTherapists = _session.getUserTherapists();

        // select the patients currently assigned to the user's therapists
        for (Patient p : _session.getPatients()) {
            // With active true every patient is taken. Otherwise a patient is kept only if the
            // discharge date is after today and one of their therapist links names one of the
            // user's therapists by id, with today between its effective and expiry dates.
            ok = active;
            List<PatientTherapist> pts = _session.getPatientTherapist().get(new Integer(p.getId()));
            if (!ok && p.getDischarged().isAfter(new LocalDate()) && pts != null) {
                for (PatientTherapist pt : pts) {
                    for (Therapist t2 : myTherapists) {
                        if (pt.getTherapist() != null && pt.getTherapist().getId() == t2.getId()) {
                            if (DateUtils.between(today, pt.getEffective(), pt.getExpires())) {

                                ok = true;
                            }
                        }
                    }
                }
            }
            if (ok) {
                patients.add(p);
            }
        }
        if (patients.size() > 0) {
            // Patients are sorted by their natural order, so the cap keeps the first ones in that
            // order.
            Collections.sort(patients);
        }
        ProgressMonitor progress = new ProgressMonitor(this,
                "Loading Charts", "HI", 1, patients.size());
        try {
            for (Patient p : patients) {
                if (progress.isCanceled() || count > max) {
                    break;
                }
                count++;
                progress.setProgress(count);
                progress.setNote(p.toString());
                // Each chart is loaded into the session and the result is not kept here; an
                // exception ends the whole loop.
                getChart(p, create);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MsgDlg.showException(this, e, "Chart Load Error");
        }
        progress.close();
        // No charts loaded gives one warning; fewer than selected, whether from the cap, a cancel
        // or an error, gives another.
        if (count == 0) {
            MsgDlg.showWarning(this, "No charts loaded!", "Chart Load Error");
        } else if (count != patients.size()) {
            MsgDlg.showWarning(this, "Not all charts loaded!", "Chart Load Error");
        }
    }

    /**
     * Sends a request named Milan_LookupEscrowKey over the server connection, checks the reply
     * header and returns the string that follows; offline only calls this while online.
     */
    private String lookupOfflineDataKey() throws Exception {
        DataInput in;

        // request the escrow key from the server
        _io.getComm().getOutput("Milan_LookupEscrowKey", 1);
        in = _io.getComm().getInput();
        Transaction.processReturnHeader(in, 1);
        return in.readUTF();
    }

    /**
     * load charts and save the session for offline use, then log out
     */
    private void offline() {

        try {
            // The key is fetched only while online; a failure is shown, but offline preparation
            // still goes on.
            if (_io != null && _io.isOnline()) {
                _io.setOfflineEscrowKey(lookupOfflineDataKey());
            }
        } catch (Exception ex) {
            MsgDlg.showException(this, ex, "Unable to obtain offline secret key");
        }
        // Nothing further happens if the user cancels the save-or-discard prompt.
        if (saveOrCancel()) {
            try {
                // With active false, only the user's current patients are loaded; false is passed
                // on as the create flag for each chart.
                loadCharts(false, false);
                if (_io != null) {
                    save();
                }
                if (_session != null) {
                    // The session is switched to offline through the I/O object before it is
                    // stored, and then the server login is ended.
                    _session.setOffline(_io);
                    putSession();
                }
                if (_io != null) {
                    try {
                        _io.logOut();
                    } catch (Exception ignore) {
                    }
                }

            } catch (Exception e) {
                MsgDlg.showException(this, e);
            }
            // The panels are dropped and the menu and cockpit rebuilt even after an error, so the
            // views match the new state.
            _chartPanel = null;
            _cockpitPanel = null;
            _reportsPanel = null;
            buildMenu();
            openCockpit();
        }
    }

    /**
     * get the current application mode
     *
     * @return the current mode, or null if none is set
     */
    public AppMode getAppMode() {

        // The cockpit takes priority over reports and reports over chart, because more than one
        // panel can be non-null at once. Reports count only while the reports panel is showing.
        if (_cockpitPanel != null) {
            return AppMode.COCKPIT;
        } else if (_reportsPanel != null && getContentPane() == _reportsPanel) {
            return AppMode.REPORTS;
        } else if (_chartPanel != null) {
            return AppMode.CHART;
        }

        //error: no mode set
        return null;
    }

    /* Contains all of the actions for the main menu bar.
     */
    private void buildMenu() {
        // A new menu bar is built and installed on every call, so its items match the current
        // session, permissions and online state; it runs after each login and after going offline.
        JMenuBar menuBar = new JMenuBar();

        Action action;
        JMenuItem item;

        JMenu menu = new JMenu("Actions");
        menu.setMnemonic(KeyEvent.VK_A);
        menu.getAccessibleContext().setAccessibleDescription("Actions");
        menuBar.add(menu);

        // Only use clients if the session exists, otherwise this can be null
        if (_session != null) {
            // Without a session, only Exit and the Help items are built.
            Client c = _session.getUser().getClient();

            // The chart, cockpit and reports items and the work actions below exist only online;
            // the three view items are kept in fields so the view methods can toggle them.
            if (_io.isOnline()) {
                // open chart
                action = new AbstractAction("Open Chart") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openChart(false);
                    }
                };
                _chartItem = new JMenuItem(action);
                // Accelerators: Ctrl+T for chart, Ctrl+C for cockpit, Ctrl+R for reports.
                _chartItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, java.awt.Event.CTRL_MASK));
                _chartItem.getAccessibleContext().setAccessibleDescription("Open Chart");
                _chartItem.setEnabled(true);
                menu.add(_chartItem);

                // open cockpit
                action = new AbstractAction("Open Cockpit") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openCockpit();
                    }
                };
                _cockpitItem = new JMenuItem(action);
                _cockpitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, java.awt.Event.CTRL_MASK));
                _cockpitItem.getAccessibleContext().setAccessibleDescription("Open Cockpit");
                _cockpitItem.setEnabled(true);
                menu.add(_cockpitItem);

                // open reports
                if (_session.hasPerm(Session.Perm.REPORT)) {
                    action = new AbstractAction("Open Reports") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            openReports();
                        }
                    };
                    _reportsItem = new JMenuItem(action);
                    _reportsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, java.awt.Event.CTRL_MASK));
                    _reportsItem.getAccessibleContext().setAccessibleDescription("Run reports");
                    _reportsItem.setEnabled(true);
                    menu.add(_reportsItem);
                }

                // login updates
                if (!_session.hasPerm(Session.Perm.NERF)) {
                    menu.add(new JSeparator());
                    action = new AbstractAction("Edit Login") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            try {
                                // The user is fetched by id before and after the dialog, so the
                                // session ends up holding the record as it stands after editing.
                                User u = _session.getUser(_session.getUser().getId());
                                UserDialog.showDialog(MilanApp.this, u, _session, _io);
                                u = _session.getUser(_session.getUser().getId());
                                _session.setUser(u);
                            } catch (Exception e2) {
                                MsgDlg.showException(MilanApp.this, e2, "Unable to edit login information");
                            }
                        }
                    };

                    item = new JMenuItem(action);
                    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, java.awt.Event.CTRL_MASK));
                    item.getAccessibleContext().setAccessibleDescription("Edit login information");
                    item.setEnabled(true);
                    menu.add(item);
                }

                // Post Payroll needs payroll set up, PAYROLLPOST, the client's TIMESHEETS add-on
                // and no NERF.
                if (Payscale2.hasPayroll(_session) && _session.hasPerm(Session.Perm.PAYROLLPOST)
                        && c.hasValueAdded(Client.ValueAdded.TIMESHEETS)
                        && !_session.hasPerm(Session.Perm.NERF)) {
                    // link to the payroll section [tool]
                    action = new AbstractAction("Post Payroll") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            openPayroll();
                        }
                    };
                    item = new JMenuItem(action);
                    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, java.awt.Event.CTRL_MASK));
                    item.getAccessibleContext().setAccessibleDescription("Post new payroll");
                    item.setEnabled(true);
                    menu.add(item);
                }

                if (c.hasNoteScan() && _session.hasPerm(Session.Perm.NOTEFAXPROC)
                        && !_session.hasPerm(Session.Perm.NERF)) {
                    action = new AbstractAction("Post FaxNotes") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // FaxNote posting runs on its own thread, one priority step lower
                            // where possible, rather than in the menu handler.
                            Thread t;
                            // calls on a new thread
                            t = new Thread() {

                                @Override
                                public void run() {
                                    openFaxNotes();
                                }
                            };
                            int priority = t.getPriority();
                            if (priority > Thread.MIN_PRIORITY) {
                                t.setPriority(priority - 1);
                            }
                            t.setName("MilanApp_PostFaxNotesMenu_openFaxNotes");
                            t.start();
                        }
                    };
                    item = new JMenuItem(action);
                    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, java.awt.Event.CTRL_MASK));
                    item.getAccessibleContext().setAccessibleDescription("Post faxable progress notes");
                    item.setEnabled(true);
                    menu.add(item);
                }

                if (c.hasValueAdded(Client.ValueAdded.CASHPAY) && _session.hasPerm(Session.Perm.INVOICEPATIENT)
                        && !_session.hasPerm(Session.Perm.NERF)) {
                    action = new AbstractAction("Patient Invoices") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            openPatientInvoice();
                        }
                    };
                    item = new JMenuItem(action);
                    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, java.awt.Event.CTRL_MASK));
                    item.getAccessibleContext().setAccessibleDescription("View and post patient invoices");
                    item.setEnabled(true);
                    menu.add(item);
                }

                // download the user's charts and work offline
                action = new AbstractAction("Go Offline") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        offline();
                    }
                };
                // Go Offline has no accelerator.
                menu.add(new JMenuItem(action));

                menu.add(new JSeparator());
            }
            // Always give the ability to switch sessions
            action = new AbstractAction("Login Again") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Pending changes are resolved on the event thread first; the new login then
                    // runs on a separate thread with lowered priority.
                    if (!saveOrCancel()) {
                        return;
                    }
                    Thread t;
                    t = new Thread() {

                        @Override
                        public void run() {
                            doLoginAgain();
                        }
                    };
                    int priority = t.getPriority();
                    if (priority > Thread.MIN_PRIORITY) {
                        t.setPriority(priority - 1);
                    }
                    t.setName("MilanApp_LoginAgainMenu_doLogin");
                    t.start();
                }
            };
            item = new JMenuItem(action);
            item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, java.awt.Event.CTRL_MASK));
            item.getAccessibleContext().setAccessibleDescription("Login again");
            menu.add(item);
        }

        // Allow exiting to be possible
        action = new AbstractAction("Exit") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Exit uses code 0, so unsaved chart changes bring up the Save/Discard/Cancel
                // prompt.
                callExit(0);
            }
        };
        item = new JMenuItem(action);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, java.awt.Event.CTRL_MASK));
        item.getAccessibleContext().setAccessibleDescription("Exit the application");
        menu.add(item);

        // Provide the administrator with some system tools
        if (_session != null && _session.isSystem() && _session.isOnline()) {
            // The System menu is built only for system sessions while online.
            JMenu sysMenu = new JMenu("System");
            sysMenu.setMnemonic(KeyEvent.VK_Y);
            sysMenu.getAccessibleContext().setAccessibleDescription("System Actions");

            //create new client
            action = new AbstractAction("Add Client") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    addClient();
                }
            };
            item = new JMenuItem(action);
            item.getAccessibleContext().setAccessibleDescription("Add new Client");
            item.setEnabled(true);
            sysMenu.add(item);

            //edit current client
            action = new AbstractAction("Edit Clients") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    openClient();
                }
            };
            item = new JMenuItem(action);
            item.getAccessibleContext().setAccessibleDescription("Edit an existing client");
            item.setEnabled(true);
            sysMenu.add(item);

            //new Facility
            action = new AbstractAction("New Facility") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    openFacility(null);
                }
            };
            item = new JMenuItem(action);
            item.getAccessibleContext().setAccessibleDescription("Add a new facility");
            item.setEnabled(true);
            sysMenu.add(item);

            menuBar.add(sysMenu);
        }

        // Admin tools for online users with admin permission
        if (_session != null && _io.isOnline() && !_session.hasPerm(Session.Perm.NERF)) {
            // The Admin menu needs the server, no NERF and ADMIN.
            if (_session.hasPerm(Session.Perm.ADMIN)) {
                JMenu adminMenu = new JMenu("Admin");
                adminMenu.setMnemonic(KeyEvent.VK_M);
                adminMenu.getAccessibleContext().setAccessibleDescription("Admin Options");
                menuBar.add(adminMenu);

                // Organize patients, therapists, and facilities
                action = new AbstractAction("New Patient") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openPatient(null);
                    }
                };
                item = new JMenuItem(action);
                item.getAccessibleContext().setAccessibleDescription("Add a new patient");
                item.setEnabled(true);
                adminMenu.add(item);
                action = new AbstractAction("Edit Patient") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openPatient();
                    }
                };
                item = new JMenuItem(action);
                item.getAccessibleContext().setAccessibleDescription("Edit an existing patient");
                item.setEnabled(true);
                adminMenu.add(item);
                action = new AbstractAction("New Therapist") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openTherapist(null);
                    }
                };
                item = new JMenuItem(action);
                item.getAccessibleContext().setAccessibleDescription("Add a new therapist");
                item.setEnabled(true);
                adminMenu.add(item);
                action = new AbstractAction("Edit Therapist") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openTherapist();
                    }
                };
                item = new JMenuItem(action);
                item.getAccessibleContext().setAccessibleDescription("Edit an existing therapist");
                item.setEnabled(true);
                adminMenu.add(item);

                // allow setting of users unless it is restricted
                if (_session.isSystem() || !_session.hasPerm(Session.Perm.ADMINNERF)) {
                    // The user items appear for system sessions, or when ADMINNERF is absent.
                    action = new AbstractAction("New User") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            openUser(null);
                        }
                    };
                    item = new JMenuItem(action);
                    item.getAccessibleContext().setAccessibleDescription("Add a new user");
                    item.setEnabled(true);
                    adminMenu.add(item);
                    action = new AbstractAction("Edit User") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            openUser();
                        }
                    };
                    item = new JMenuItem(action);
                    item.getAccessibleContext().setAccessibleDescription("Edit an existing user");
                    item.setEnabled(true);
                    adminMenu.add(item);
                }

                action = new AbstractAction("Edit Facility") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openFacility();
                    }
                };
                item = new JMenuItem(action);
                item.getAccessibleContext().setAccessibleDescription("Edit an existing facility");
                item.setEnabled(true);
                adminMenu.add(item);

                // Edit client settings
                action = new AbstractAction("Edit Settings") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            ClientSettingDialog.showDialog(MilanApp.this, _session, _io);
                        } catch (Exception ex) {
                            // Errors from the settings dialog are only printed, not shown to the
                            // user.
                            ex.printStackTrace();
                        }
                    }
                };
                item = new JMenuItem(action);
                item.getAccessibleContext().setAccessibleDescription("Edit Client Settings");
                item.setEnabled(true);
                adminMenu.add(item);

                // The rate editors need ALL data access; payscale rates also need payroll set up,
                // PAYROLL and no NERF.
                if (_session.getUser().getAccess() == User.Access.ALL) {
                    adminMenu.add(new JSeparator());

                    action = new AbstractAction("Edit Retail Rates") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            openRetailRates();
                        }
                    };
                    item = new JMenuItem(action);
                    item.getAccessibleContext().setAccessibleDescription("Edit retail rates");
                    item.setEnabled(true);
                    adminMenu.add(item);

                    action = new AbstractAction("Edit Payor Rates") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            openPayorRates();
                        }
                    };
                    item = new JMenuItem(action);
                    item.getAccessibleContext().setAccessibleDescription("Edit expected payor rates");
                    item.setEnabled(true);
                    adminMenu.add(item);

                    if (Payscale2.hasPayroll(_session) && _session.hasPerm(Session.Perm.PAYROLL)
                            && !_session.hasPerm(Session.Perm.NERF)) {
                        action = new AbstractAction("Edit Payscale Rates") {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                openPayscaleRates();
                            }
                        };
                        item = new JMenuItem(action);
                        item.getAccessibleContext().setAccessibleDescription("Edit rates paid to therapists");
                        item.setEnabled(true);
                        adminMenu.add(item);
                    }
                }
            }
        }

        /* Reports menu for users with report permission */
        if (_session != null && _io.isOnline() && _session.hasPerm(Session.Perm.REPORT)) {
            // The reports menu comes from the panel built in doLogin, which exists only online,
            // matching this condition.
            menuBar.add(_reportsPanel.getMenu(this));
        }

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.getAccessibleContext().setAccessibleDescription("Help");
        menuBar.add(helpMenu);

        action = new AbstractAction("About") {

            @Override
            public void actionPerformed(ActionEvent e) {
                MsgDlg.showInfo(MilanApp.this, getAboutHelp(), "About");
            }
        };
        item = new JMenuItem(action);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, java.awt.Event.CTRL_MASK));
        item.getAccessibleContext().setAccessibleDescription("Display About");
        helpMenu.add(item);


        action = new AbstractAction("Contact Info") {

            @Override
            public void actionPerformed(ActionEvent e) {
                MsgDlg.showInfo(MilanApp.this, getContactHelp(), "Contact Info");
            }
        };
        item = new JMenuItem(action);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, java.awt.Event.CTRL_MASK));
        item.getAccessibleContext().setAccessibleDescription("Display Contact Info");
        helpMenu.add(item);

        action = new AbstractAction("Email Support") {

            @Override
            public void actionPerformed(ActionEvent e) {
                MsgDlg.sendEmail(MilanApp.this, "Email Support");
            }
        };
        item = new JMenuItem(action);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, java.awt.Event.CTRL_MASK));
        item.getAccessibleContext().setAccessibleDescription("Email Us");
        helpMenu.add(item);

        /* Ctrl-F upload file: sends a chosen file to the server under a
         * sanitized name and reports the upload to support.
         */
        action = new AbstractAction("Upload File") {

            @Override
            public void actionPerformed(ActionEvent e) {

                // set up a common window to upload new data
                JFileChooser chooser = new JFileChooser();
                // Upload takes one file; its size, existence and readability are checked before
                // any bytes are read.
                chooser.setDialogType(JFileChooser.OPEN_DIALOG);
                chooser.setDialogTitle("Upload a file");
                chooser.setMultiSelectionEnabled(false);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                if (chooser.showOpenDialog(MilanApp.this) == JFileChooser.APPROVE_OPTION) {
                    // the chosen file
                    File f = chooser.getSelectedFile();

                    //limit upload of files to 10 MB
                    if (f.length() > 10000000L) {
                        // The limit is 10,000,000 bytes and is tested before the existence check;
                        // a missing file reports length 0, so it passes this test and is caught by
                        // 'Cannot find file!'.
                        MsgDlg.showInfo(MilanApp.this, "Cannot upload a file over 10 MB in size!");
                        return;
                    }

                    //make a safe name
                    String safeName = f.getName();
                    // Every character other than ASCII letters, digits and dots is removed.
                    // Example: 'my report (1).pdf' becomes 'myreport1.pdf'; a name with none of
                    // those characters becomes empty.
                    safeName = safeName.replaceAll("[^0-9A-Za-z\\.]", "");

                    // is the file readable?
                    if (!f.exists()) {
                        MsgDlg.showInfo(MilanApp.this, "Cannot find file!");
                        return;
                    }

                    if (!f.canRead()) {
                        MsgDlg.showInfo(MilanApp.this, "File cannot be read!");
                        return;
                    }

                    try {
                        FileInputStream fs = new FileInputStream(f);
                            // The whole file is read into one array sized from f.length(); read
                            // can return fewer bytes than asked for, so the loop repeats until the
                            // array is full or read returns -1.
                            byte data[] = new byte[(int) f.length()];

                        int tot = 0;
                        int len = data.length;
                        int got;
                        while (tot < len && (got = fs.read(data, tot, len - tot)) >= 0) {
                            tot += got;
                        }
                        fs.close();

                        // The bytes go to the server under the cleaned name, and then a bug report
                        // records both the original and the cleaned name.
                        UploadTransaction.uploadFile(data, safeName, _io.getComm());

                        MsgDlg.showInfo(MilanApp.this, "File successfully uploaded!");

                        String username = _session.getUser().toString();
                        String clientname = _session.getUser().getClient().toString();

                        MsgDlg.reportBug("User " + username + " from " + clientname + " has uploaded the file\n "
                                + f.getName() + " as /var/tmp/" + safeName);

                    } catch (Exception ex) {
                        MsgDlg.showException(MilanApp.this, ex);
                    }
                }
            }
        };
        item = new JMenuItem(action);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, java.awt.Event.CTRL_MASK));
        item.getAccessibleContext().setAccessibleDescription("Upload File");
        // Upload File and Remote Assistance are added only online with a session; the upload item
        // is built in every case but added only here.
        if (_session != null && _io.isOnline()) {
            helpMenu.add(item);

            action = new AbstractAction("Remote Assistance") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Both browser items do nothing when the desktop cannot browse, and an
                    // IOException is only printed.
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        try {
                            Desktop.getDesktop().browse(URI.create("http://showmypc.com/mac/java-client.html?ci=CLIENT_ID&pl=2&keepThis=true&TB_iframe=true&height=300&width=600"));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
            item = new JMenuItem(action);
            item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, java.awt.Event.CTRL_MASK));
            item.getAccessibleContext().setAccessibleDescription("Remote Assistance");
            helpMenu.add(item);
        }

        action = new AbstractAction("Help Website") {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop().browse(URI.create("http://vendor.example/support.htm"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        item = new JMenuItem(action);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, java.awt.Event.CTRL_MASK));
        item.getAccessibleContext().setAccessibleDescription("Help Website");
        helpMenu.add(item);

        // The new bar replaces any earlier one and is revalidated so the change shows at once.
        _menuBar = menuBar;
        setJMenuBar(_menuBar);
        _menuBar.revalidate();
    }

    /**
     * show the first unread notice and mark it as read
     */
    private void checkForUnreadNotices() {
        // check if notice is unread or not
        if (_session.hasUnreadNotice()) {
            // Only the first unread notice is shown; it is then marked read on the server and the
            // session's notice list is reloaded.
            NoticeDialog.show(this, _session, _session.getUnreadNotices().get(0), false);
            try {
                _session.getUnreadNotices().get(0).setStatus(_io.getComm(), Notice.Status.READ);
                _session.setNotices(Notice.load(_session, _io.getComm()));
            } catch (Exception e) {
                // A failure leaves the notice unread and only shows an error.
                MsgDlg.showError(this, "Unable to mark notice as read!");
            }
            // If more than one unread notice remains after the reload, the cockpit moves to its
            // Notices tab; any error, such as there being no cockpit panel when offline, is
            // ignored.
            if (_session.getUnreadNotices().size() > 1) {
                try {
                    _cockpitPanel.setFocus("Notices");
                } catch (Exception ignore) {
                }

            }
        } else {
            try {
                // With no unread notices, the cockpit's main tab gets focus, again ignoring
                // errors.
                _cockpitPanel.setFocus("Cockpit");
            } catch (Exception ignore) {
            }

        }
    }

    // The application can be in the following different modes
    public enum AppMode {

        /**
         * Each mode carries a numeric id and the text that toString returns; getAppMode picks one
         * based on which panel fields are set.
         */
        COCKPIT(1, "Cockpit"),
        CHART(2, "Chart"),
        REPORTS(3, "Reports");
        private int _id;
        private String _desc;

        /**
         * create constructor for mode
         *
         * @param id id as integer
         * @param desc description string
         */
        private AppMode(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        /**
         * get the id number of mode
         *
         * @return integer id of mode
         */
        public int getId() {
            return _id;
        }

        @Override
        public String toString() {
            return _desc;
        }
    }

    /* These methods are present for the window listener so that we can
     * ask the user to confirm before exiting.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        // The only path from the window's close button: NO leaves the application running, and YES
        // calls callExit(0), which can still be cancelled at the Save/Discard/Cancel prompt.
        if (JOptionPane.showConfirmDialog(this, "Do you want to EXIT Milan?",
                "Are you sure? ", JOptionPane.YES_NO_OPTION)
                == JOptionPane.YES_OPTION) {
            callExit(0);
        }
    }

    /**
     * The other window events need no action.
     */
    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * application entry point
     *
     * @param args command line arguments (server=, port=, mode=)
     * @throws Exception
     */
    public static void main(String[] args)
            throws Exception {
        // get the usage command methods
        String usage1 = "Usage " + MilanApp.class + " server=servername port="
                + "serverport [mode=";
        // The usage line lists every mode name separated by ' | '; a separator is added only once
        // the list holds more than one character.
        String items = "";
        for (MilanMode m : MilanMode.values()) {
            if (items.length() > 1) {
                items += " | ";
            }
            items += m.getModeName();
        }
        usage1 += items + "]";
        // Fewer than two arguments, or a missing server= or port= argument, prints the usage and
        // exits with 1; when a prefix repeats, the last argument with it wins.
        if (args.length < 2) {
            System.out.println(usage1);
            System.exit(1);
        }

        String serv = null;
        String port = null;
        String modeF = null;
        for (String arg : args) {
            if (arg.startsWith("server=")) {
                serv = arg;
            }
            if (arg.startsWith("port=")) {
                port = arg;
            }
            if (arg.startsWith("mode=")) {
                modeF = arg;
            }
        }
        if (serv == null) {
            System.out.println(usage1);
            System.exit(1);
        }
        if (port == null) {
            System.out.println(usage1);
            System.exit(1);
        }
        String mode = null;
        if (modeF != null) {
            // Only the text between the first and second '=' is kept, so 'server=host=x' gives
            // 'host'; 'port=' with no value throws on the index, and a non-numeric port throws
            // NumberFormatException.
            mode = modeF.split("=")[1];
        }
        serv = serv.split("=")[1];
        int portS = Integer.parseInt(port.split("=")[1]);

        // Credentials are collected before the frame exists; a third list entry equal to 'Purge'
        // makes getIO offer to clear the data cache, and the data directory is passed as null.
        List list = MilanLoginDialog.showLogin(null, "Milan Medical");
        if (list == null || list.size() < 2) {
            System.out.println("User canceled login");
            System.exit(0);
        }
        try {
            // Anything thrown that the constructor's own catch does not handle, including Errors,
            // is shown here.
            MilanApp da = new MilanApp(serv, portS, list.get(0).toString(),
                    list.get(1).toString(), MilanMode.find(mode),
                    (list.size() >= 3 && list.get(2).toString().equals("Purge")), null);
        } catch (Throwable t) {
            MsgDlg.showException(null, t, "Error occured: " + t.getMessage());
        }
    }
}
