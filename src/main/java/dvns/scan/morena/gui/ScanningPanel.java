/*
 * Provides a scanner control panel whose Find Scanners button, searching label, Configure and Scan
 * buttons, Cancel button and Canceling bar share one grid area and are swapped by visibility.
 * Configuration runs off the Swing thread: configureScanners starts a delayed thread that calls
 * configureMorena, which builds a ScannerConfig on another thread and hands it to setScannerConfig
 * to reveal Configure and Scan. Scanning starts a ScanningThread, and both its completion callback
 * and the Cancel path end in scanningFinished, which waits for the thread and restores the
 * buttons. The static CONFIGURED flag is shared by every panel in the JVM.
 */
package dvns.scan.morena.gui;

import dvns.gui.MsgDlg;
import dvns.scan.morena.ImageDataQueue;
import dvns.scan.morena.ScanStatusListener;
import dvns.scan.morena.ScannerConfig;
import dvns.scan.morena.ScanningThread;
import dvns.util.GBC;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class ScanningPanel extends JPanel
{

   /**
    * Guards _scanconfig, which is written by a background configuration thread and read on the
    * Swing thread and by the shutdown thread.
    */
   private final Object _configLock = new Object();
   /**
    * Shared by all instances. It is set when any panel begins configuring and cleared when a
    * scanner fails to stop in time, so a panel created afterwards configures itself even without
    * autoConfigure.
    */
   private static boolean CONFIGURED = false;
   private static final Lock CONFIGURED_LOCK = new ReentrantLock();
   /**
    * Cleared by requestScanningSystemShutdown and never set again in this class. While it is
    * false, configureScanners returns early and setStatus keeps Configure and Scan disabled.
    */
   private boolean ALLOWCONFIGURE = true;
   private final Lock ALLOWCONFIGURE_LOCK = new ReentrantLock();
   private ScannerConfig _scanconfig = null;
   private ImageDataQueue _scannedImages;
   private JButton _configure;
   private JButton _scan;
   private JButton _cancel;
   private JButton _init;
   private JLabel _search;
   private JProgressBar _canceling;
   /**
    * Set by cancel and cleared when scanning starts or finishes; exposed through needsCancel.
    */
   private boolean _needCancel ;
   private final Object _needCancelLock = new Object();
   private boolean _scanning;
   private final Object _scanningLock = new Object();
   /**
    * Compared only against GBC.VERTICAL; any other value selects the horizontal layout.
    */
   private int _directionMode;
   private ScanningThread _scanningThread;
   private ScanStatusListener _scanstatuslistner;
   /**
    * Read and set under synchronized(this), so configuration starts at most once per panel.
    */
   private boolean _checkedForScanners;
   private ObtainExtraImageDataInforamation _oeidi;
   /**
    * Supplies per-scan extra data; when it returns null, scan does nothing.
    */
   public interface ObtainExtraImageDataInforamation
   {
      public Map<String,Object> getExtraImageDataInformation();
   }
   public ScanningPanel(ScanStatusListener ssl, ImageDataQueue imageDataQueue,ObtainExtraImageDataInforamation oeidi)
   {
      // GBC.HORIZONTAL is passed as the direction; any value other than GBC.VERTICAL gives the
      // horizontal layout.
      this(GBC.HORIZONTAL,ssl,true,true,imageDataQueue,oeidi);
   }
   public ScanningPanel(int directionMode, ScanStatusListener ssl, boolean autoConfigure, boolean showBorder, ImageDataQueue imageDataQueue,ObtainExtraImageDataInforamation oeidi)
   {
      _oeidi = oeidi;
      _checkedForScanners = false;
      _scanstatuslistner = ssl;
      _directionMode = directionMode;
      _scannedImages = imageDataQueue;
      _configure = new JButton(new AbstractAction("Configure")
      {

         public void actionPerformed(ActionEvent e)
         {
            configure();
         }
      });
      _scan = new JButton(new AbstractAction("Scan")
      {

         public void actionPerformed(ActionEvent e)
         {
            scan();
         }
      });
      _cancel = new JButton(new AbstractAction("Cancel")
      {

         public void actionPerformed(ActionEvent e)
         {
            cancel();
         }
      });
      _init = new JButton(new AbstractAction("Find Scanners")
      {

         public void actionPerformed(ActionEvent e)
         {
            configureScannersLater();
         }
      });
      _canceling = new JProgressBar(_directionMode==GBC.VERTICAL?JProgressBar.VERTICAL:JProgressBar.HORIZONTAL);
      _canceling.setIndeterminate(true);
      _canceling.setString("Canceling");
      _canceling.setStringPainted(true);
      setLayout(new GridBagLayout());
      if (_directionMode == GBC.VERTICAL)
      {
         _search = new JLabel("Searching\nfor\nScanners",JLabel.CENTER);
      }
      else
      {
         _search = new JLabel("Searching for Scanners",JLabel.CENTER);
      }
      _search.setForeground(Color.RED);
      if (_directionMode == GBC.VERTICAL)
      {
         // All components sit in cell (0,0) spanning two rows. Configure and Scan split the two
         // rows while the others cover both, and only visible ones show, so toggling visibility
         // swaps the whole view in place.
         add(_init, new GBC(0, 0, 1, 2, 1, 1, GBC.CENTER, GBC.BOTH));
         add(_search, new GBC(0, 0, 1, 2, 1, 2, GBC.CENTER, GBC.BOTH));
         add(_configure, new GBC(0, 0, 1, 1, 1, 1, GBC.CENTER, GBC.HORIZONTAL));
         add(_scan, new GBC(0, 1, 1, 1, 1, 1, GBC.CENTER, GBC.BOTH));
         add(_cancel, new GBC(0,0,1,2,1,2,GBC.CENTER,GBC.BOTH));
         add(_canceling,new GBC(0,0,1,2,1,2,GBC.CENTER,GBC.BOTH));
      }
      else
      {
         // Same overlay as the vertical case, but spanning two columns, with Configure in column 0
         // and Scan in column 1.
         add(_init, new GBC(0, 0, 2, 1, 1, 1, GBC.CENTER, GBC.BOTH));
         add(_search, new GBC(0, 0, 2, 1, 2, 1, GBC.CENTER, GBC.BOTH));
         add(_configure, new GBC(0, 0, 1, 1, 1, 1, GBC.CENTER, GBC.VERTICAL));
         add(_scan, new GBC(1, 0, 1, 1, 1, 1, GBC.CENTER, GBC.BOTH));
         add(_cancel, new GBC(0,0,2,1,2,1,GBC.CENTER,GBC.BOTH));
         add(_canceling,new GBC(0,0,2,1,2,1,GBC.CENTER,GBC.BOTH));
      }

      Dimension dim1 = _configure.getPreferredSize();
      Dimension dim2 = _scan.getPreferredSize();
      // Sizes the overlay components to the combined area of Configure and Scan. With 100x30 and
      // 80x30 buttons, the horizontal case gives 180x30 and the vertical case gives 100x60, so the
      // panel keeps its size when views swap.
      Dimension dim3 = _directionMode==GBC.VERTICAL?new Dimension(Math.max(dim1.width,dim2.width),dim1.height+dim2.height):new Dimension(dim1.width+dim2.width,Math.max(dim1.height,dim2.height));
      _search.setPreferredSize(dim3);
      _search.setMinimumSize(dim3);
      _init.setPreferredSize(dim3);
      _init.setMinimumSize(dim3);
      _configure.setMinimumSize(dim1);
      _scan.setMinimumSize(dim2);
      _cancel.setPreferredSize(dim3);
      _cancel.setMinimumSize(dim3);
      _canceling.setPreferredSize(dim3);
      _canceling.setMinimumSize(dim3);
      _configure.setEnabled(false);
      _scan.setEnabled(false);
      _cancel.setEnabled(false);
      // With auto configuration the searching label shows at once. Otherwise the Find Scanners
      // button shows, and the search starts only when it is clicked.
      if (autoConfigure)
      {
         _init.setVisible(false);
      }
      else
      {
         _search.setVisible(false);
      }
      boolean alreadyConfigured = false;
      CONFIGURED_LOCK.lock();
      alreadyConfigured = CONFIGURED;
      CONFIGURED_LOCK.unlock();
      // A panel created after any other panel has begun configuring skips the Find Scanners step
      // and searches straight away.
      if (alreadyConfigured)
      {
         _init.setVisible(false);
         _search.setVisible(true);
      }
      _configure.setVisible(false);
      _scan.setVisible(false);
      _cancel.setVisible(false);
      _canceling.setVisible(false);
      _needCancel = false;
      _scanning = false;
      if (showBorder)
      {
         setBorder(new TitledBorder("Scanner"));
      }
      repaint();
      // Deferred to the Swing thread so the constructor returns first; configureScanners itself
      // only starts a background thread.
      if (autoConfigure || alreadyConfigured)
      {
         System.out.println("dvns.scan.morena.gui.ScanningPanel with autoconfig="+autoConfigure+" and alreadyConfigured="+alreadyConfigured+" will configure scanners");
         SwingUtilities.invokeLater(new Runnable()
         {

            public void run()
            {
               configureScanners();
            }
         });
      }
   }
   private void configureScannersLater()
   {
      // Swaps the Find Scanners button for the searching label on the calling thread, then runs
      // configureScanners on a lower-priority thread.
      Thread configuringThread = new Thread(new Runnable()
      {

         public void run()
         {
            ScanningPanel.this.revalidate();
            ScanningPanel.this.repaint();
            configureScanners();
            ScanningPanel.this.revalidate();
            ScanningPanel.this.repaint();
         }
      });
      configuringThread.setPriority(Thread.currentThread().getPriority() - 3);
      configuringThread.setName("ScanningPanel_configureScannersLater");
      _init.setVisible(false);
      _search.setVisible(true);
      revalidate();
      repaint();
      configuringThread.start();
   }
   public void configureScanners()
   {
      // Refuses to configure once shutdown has been requested. Otherwise it marks the JVM-wide
      // flag before the per-panel check, so even a repeated call keeps that flag set.
      ALLOWCONFIGURE_LOCK.lock();
      boolean doconfigure = ALLOWCONFIGURE;
      ALLOWCONFIGURE_LOCK.unlock();
      if (!doconfigure)
      {
         return;
      }
      CONFIGURED_LOCK.lock();
      CONFIGURED = true;
      CONFIGURED_LOCK.unlock();
      boolean alreadyChecked;
      // Test-and-set under the panel's monitor, so that among concurrent callers only the first
      // goes on to start configuration.
      synchronized (this)
      {
         alreadyChecked = _checkedForScanners;
         _checkedForScanners = true;
      }
      if (alreadyChecked)
      {
         return;
      }
      Thread configuringThread = new Thread(new Runnable()
      {

         public void run()
         {
            try
            {
               // Delays half a second before configureMorena, which waits a further 1.5 seconds on
               // its own thread before querying the system.
               Thread.sleep(500L);
            }
            catch (Exception exception)
            {
            }
            configureMorena();
         }
      });
      // Drops the priority by one only when it is above the minimum, since setPriority rejects
      // values below Thread.MIN_PRIORITY.
      if (configuringThread.getPriority() > Thread.MIN_PRIORITY)
      {
         configuringThread.setPriority(configuringThread.getPriority() - 1);
      }
      configuringThread.setName("ScanningPanel_ConfigureMorena_LaterBackground");
      configuringThread.start();
   }

   private boolean haveConfig()
   {
      boolean retval = false;
      synchronized (_configLock)
      {
         if(_scanconfig != null) retval = true;
      }
      return retval;
   }

   /**
    * Returns false while no config has been loaded, so Scan stays disabled until setScannerConfig
    * has run.
    */
   private boolean validToScan()
   {
      boolean vts = false;
      synchronized (_configLock)
      {
         if (_scanconfig != null && _scanconfig.validToScan())
         {
            vts = true;
         }
      }
      return vts;
   }

   /**
    * Assumes _scanconfig is set, which holds when called from the Configure button, because
    * setStatus enables that button only after setScannerConfig. The dialog is modal and blocks
    * here until OK, so the listener hears configurationChanged only after the user closes it, even
    * if nothing changed.
    */
   private void configure()
   {
      if (!_scanconfig.getIsTwainAvailable())
      {
         MsgDlg.showInfo(this, "No TWAIN library available on System.", "No Scanning Configuration Available");
         return;
      }
      if (_scanconfig.getAvailableTwainSources().length < 1)
      {
         MsgDlg.showInfo(this, "No TWAIN Scanner Detected", "No Scanning Configuration Available");
         return;
      }
      new ConfigureDialog(_scanconfig);
      _scanstatuslistner.configurationChanged();
   }

   private void scan()
   {
      // A null map from the supplier stops the scan before any buttons change.
      final Map extra = _oeidi.getExtraImageDataInformation();
      if(extra == null)
      {
         return;
      }
      // Starts only when no scanning thread exists and the listener agrees; the view switches
      // right away to a disabled Cancel button.
      if ((_scanningThread == null) && _scanstatuslistner.startScanCheck())
      {

         _configure.setEnabled(false);
         _scan.setEnabled(false);
         _cancel.setEnabled(false);
         _cancel.setVisible(true);
         _scan.setVisible(false);
         _configure.setVisible(false);
         repaint();
         // The thread is created and started on a later Swing pass. Cancel is enabled only after
         // that, so the Cancel button cannot be pressed before _scanningThread is set.
         SwingUtilities.invokeLater(new Runnable()
         {

            public void run()
            {
               _scanningThread = new ScanningThread(_scanconfig, _scannedImages, new AbstractAction()
               {

                  public void actionPerformed(ActionEvent e)
                  {
                     // The thread fires this action when it ends, which routes back into
                     // scanningFinished.
                     scanningFinished();
                  }
               },extra);
               scanningStarted();
               _scanningThread.start();
               _cancel.setEnabled(true);
               repaint();
            }
         });
      }
      else
      {
         System.out.println("Have scanning thread already!");
      }
   }

   private void cancel()
   {
      // Shows the Canceling bar alone and raises the cancel flag for callers polling needsCancel.
      _scanstatuslistner.cancelRequested();
      _canceling.setVisible(true);
      _configure.setVisible(false);
      _scan.setVisible(false);
      _cancel.setVisible(false);
      synchronized (_needCancelLock)
      {
         _needCancel = true;
      }
      // Copied to a local so that a concurrent scanningFinished nulling the field cannot cause a
      // null dereference between the check and the call. When no thread exists yet, finishing is
      // done directly to restore the buttons.
      ScanningThread scanningThread = _scanningThread;
      if (scanningThread != null)
      {
         scanningThread.stopScanning();
      }
      else
      {
         scanningFinished();
      }
   }

   public boolean isScanning()
   {
      synchronized (_scanningLock)
      {
         return _scanning;
      }

   }

   public boolean needsCancel()
   {
      synchronized (_needCancelLock)
      {
         return _needCancel;
      }

   }

   public void scanningFinished()
   {
      // Takes _needCancelLock inside _scanningLock, the same order scanningStarted uses, so the
      // two methods cannot block each other in opposite order.
      synchronized (_scanningLock)
      {
         _scanning = false;
         synchronized (_needCancelLock)
         {
            _needCancel = false;
         }
      }
      int count=0;
      // Waits for up to 180 one-second joins, about three minutes. After 5 joins the note shows
      // 180-5 = 175 seconds, written as 2:55.
      int max=60*3;
      ProgressMonitor pm = new ProgressMonitor(this,"Waiting for scanner to stop","",count,max);
      while(_scanningThread != null && _scanningThread.isAlive() && max > count)
      {
         try
         {
            _scanningThread.join(1000L);
            count++;
         }
         catch (InterruptedException e)
         {
         }
         if(count%4==0 && _scanningThread != null && _scanningThread.isAlive()) { System.out.println("Join on scanning thread did not finish retrying"); }
         int secs = max-count;
         int seconds = secs%60;
         int minutes = secs/60;
         pm.setProgress(count);
         pm.setNote("Will wait " + minutes + ":" + (seconds<10?("0"+seconds):(""+seconds)));
      }
      pm.close();
      // If the thread is still alive after the wait, the user is told and the shared CONFIGURED
      // flag is cleared, so later panels no longer configure automatically.
      if(_scanningThread != null && _scanningThread.isAlive())
      {
         System.err.println("Scanner failed to shutdown, isAlive()==true");
         MsgDlg.showError(this,"Scanner failed to shutdown and timed out!\nScanning system may cease to scan any new pages,\nor have other errors untill system reboot and/or scanner reset.","Error disengaging the scanner.");
         CONFIGURED_LOCK.lock();
         CONFIGURED = false;
         CONFIGURED_LOCK.unlock();
      }
      // Restores Configure and Scan; Scan is enabled only if the config is still valid to scan.
      _scanningThread = null;
      _canceling.setVisible(false);
      _configure.setVisible(true);
      _scan.setVisible(true);
      _cancel.setVisible(false);
      setStatus(true, validToScan(), false);
      _scanstatuslistner.scanningFinished();
   }

   public void scanningStarted()
   {
      synchronized (_scanningLock)
      {
         // While scanning, Cancel is the only button left enabled.
         _scanning = true;
         synchronized (_needCancelLock)
         {
            _needCancel = false;
            // setStatus only queues work on the Swing thread, so holding both locks here does not
            // block on the UI.
            setStatus(false, false, true);
         }
      }
      _scanstatuslistner.scanningStarted();
   }

   public void requestScanningSystemShutdown(final Runnable afterCancel)
   {
      // Cleared first, so any pending configureScanners call returns early and every later
      // setStatus keeps Configure and Scan disabled.
      ALLOWCONFIGURE_LOCK.lock();
      ALLOWCONFIGURE = false;
      ALLOWCONFIGURE_LOCK.unlock();
      setStatus(false, false, false);
      Runnable shut = new Runnable()
      {
         public void run()
         {
            boolean config;
            CONFIGURED_LOCK.lock();
            config = CONFIGURED;
            CONFIGURED_LOCK.unlock();
            // If configuration has begun anywhere, waits up to 8 polls of 250 ms (two seconds) for
            // this panel's config to arrive. The give-up message computes 8*250/1000 = 2 seconds.
            if(config) 
            { 
               int count=0;
               int max = 8;
               ProgressMonitor pm = new ProgressMonitor(ScanningPanel.this,"Examining Scanning System","",count,max);
               if(!haveConfig()) //only wait if have not yet recieved config
               {
                  while(!haveConfig() && count < max)
                  {
                     count++;
                     pm.setProgress(count);
                     try { Thread.sleep(250); } catch (InterruptedException e) { }
                     if((count%3)==0) System.err.println("scanning panel shutdown: Wait1 to obtain config...");
                  }
               }
               if(!haveConfig()) System.err.println("scanning panel shutdown: Giving up after " + (count*250/1000) + " seconds!");
               pm.close();
               System.out.println("scanning panel shutdown: Config "+haveConfig());
            }
            setStatus(false, false, false);
            // Cancels only an active scan, then polls isScanning once a second for up to three
            // minutes, with the same minutes-and-seconds note as scanningFinished.
            if(isScanning()) 
            { 
               System.out.println("scanning panel shutdown: Canceling");
               cancel();
            }
            setStatus(false, false, false);
            int count=0;
            int max = 60*3;
            ProgressMonitor pm = new ProgressMonitor(ScanningPanel.this,"Waiting for scanner stop","",count,max);
            while(isScanning() && max > count)
            {
               try { count++; Thread.sleep(1000); } catch (InterruptedException e) { }
               if((count%4)==0 && isScanning()) { System.out.println("scanningpanel:isScanning() after " + count); }
               int secs = max-count;
               int seconds = secs%60;
               int minutes = secs/60;
               pm.setProgress(count);
               pm.setNote("Will wait " + minutes + ":" + (seconds<10?("0"+seconds):(""+seconds)));
            }
            pm.close();
            // On timeout the shared flag is cleared, as in scanningFinished.
            if(isScanning())
            {
               System.err.println("Scanner failed to shutdown,isScanning()==true");
               MsgDlg.showError(ScanningPanel.this,"Scanner failed to shutdown and timed out!\nScanning system may cease to scan new pages,\nor have other errors untill system reboot or\n scanner reset.","Error disengaging the scanner.");
               CONFIGURED_LOCK.lock();
               CONFIGURED = false;
               CONFIGURED_LOCK.unlock();
            }
            setStatus(false, false, false);
            // afterCancel runs on its own thread whether or not the scanner stopped, after the
            // final status update has been queued.
            Thread afterCancelThread = new Thread(afterCancel);
            afterCancelThread.setName("ScanningPanel_requestScanningSystemShutdown_afterCancelRunnable");
            System.out.flush();
            afterCancelThread.start();
         }
      };
      Thread st = new Thread(shut);
      if (st.getPriority() > Thread.MIN_PRIORITY)
      {
         st.setPriority(st.getPriority() - 1);
      }
      st.setName("ScanningPanel_requestScanningSystemShutdown");
      st.start();
   }

   /**
    * Queues enabled states for the three buttons on the Swing thread, so it returns at once from
    * any thread and several calls run in the order they are made; Configure and Scan stay
    * disabled once shutdown has been requested.
    */
   private void setStatus(final boolean configure, final boolean scan, final boolean cancel)
   {
      SwingUtilities.invokeLater(new Runnable()
      {

         public void run()
         {
            ALLOWCONFIGURE_LOCK.lock();
            boolean allow = ALLOWCONFIGURE;
            ALLOWCONFIGURE_LOCK.unlock();
            _configure.setEnabled(configure && allow);
            _scan.setEnabled(scan && allow);
            _cancel.setEnabled(cancel);
         }
      });
   }

   private void configureMorena()
   {
      Runnable run = new Runnable()
      {

         public void run()
         {
            // Lowers this thread's priority by two, clamped at Thread.MIN_PRIORITY, before
            // sleeping 1.5 seconds and querying the scanning system.
            int p = Thread.currentThread().getPriority();
            if (p - 2 >= Thread.MIN_PRIORITY)
            {
               Thread.currentThread().setPriority(p - 2);
            }
            else
            {
               Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            }
            try
            {
               Thread.sleep(1500L);
            }
            catch (Exception exception)
            {
            }
            ScannerConfig sc = new ScannerConfig();
            sc.obtainScanningInfo(false);
            setScannerConfig(sc);
         }
      };
      Thread st = new Thread(run);
      st.setName("ScanningPanel_configureMorena_actual");
      st.start();
   }

   private void setScannerConfig(ScannerConfig sc)
   {
      // The field is written under _configLock, while the view update is queued to the Swing
      // thread, where validToScan rereads the new config.
      synchronized (_configLock)
      {
         _scanconfig = sc;
         SwingUtilities.invokeLater(new Runnable()
         {

            public void run()
            {
               _search.setVisible(false);
               _configure.setVisible(true);
               _scan.setVisible(true);
               repaint();
               setStatus(true, validToScan(), false);
            }
         });
      }
   }
}
