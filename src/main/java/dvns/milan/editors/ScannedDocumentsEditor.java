package dvns.milan.editors;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import dvns.data.CustomTimeZone;
import dvns.data.Query;
import dvns.gui.ImageViewer;
import dvns.gui.IncrementingProgressMonitor;
import dvns.gui.MsgDlg;
import dvns.gui.PrintPreview;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ScannedDataManager;
import dvns.milan.data.ScannedDocument;
import dvns.milan.data.ScannedDocumentChangeListener;
import dvns.milan.data.ScannedDocumentInterface;
import dvns.milan.data.ScannedImage;
import dvns.milan.data.ScannedImageChangeListener;
import dvns.milan.data.ScanningCategory;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.scan.morena.ImageData;
import dvns.scan.morena.ImageDataQueue;
import dvns.scan.morena.ImageUtils;
import dvns.scan.morena.ScanStatusListener;
import dvns.scan.morena.gui.ScanningPanel;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A GUI implementation of the ScannedDocument editor, obtains patient specific
 * data, and provides GUI control over the ScannedImage and ScannedDocument
 * objects.
 *
 * <p>
 * This class supports importing images from PDF files.
 */
public class ScannedDocumentsEditor extends JPanel implements Editor, ScanningPanel.ObtainExtraImageDataInforamation {

    private static final boolean PRELOAD_DELETED = true;
    private static final boolean PRELOAD_FULL_IMAGE_DATA = false;

    /**
     * Shown when no image is selected.
     */
    private final static BufferedImage NO_SCANNEDIMAGE_SELECTED;
    /**
     * Shown while the image data is loading.
     */
    private final static BufferedImage SCANNEDIMAGE_LOADING;

    static {
        int width = 850;
        int height = 1100;

        NO_SCANNEDIMAGE_SELECTED = ImageUtils.getCompatableImage(width, height);
        Graphics2D g = NO_SCANNEDIMAGE_SELECTED.createGraphics();
        g.setBackground(Color.BLACK);
        g.clearRect(0, 0, width, height);
        g.setColor(Color.CYAN);
        g.setFont(new Font("Arial", Font.BOLD, 36));
        FontMetrics fmg = g.getFontMetrics();
        String strg = "NO IMAGE SELECTED";
        g.drawString(
                strg,
                (float) (width - fmg.stringWidth(strg)) / (float) 2,
                (height - fmg.getLineMetrics(strg, g)
                        .getHeight()) / (float) 2);

        SCANNEDIMAGE_LOADING = ImageUtils.getCompatableImage(width, height);
        g = SCANNEDIMAGE_LOADING.createGraphics();
        g.setBackground(Color.DARK_GRAY);
        g.clearRect(0, 0, width, height);
        g.setColor(Color.CYAN);
        g.setFont(new Font("Arial", Font.BOLD, 28));
        fmg = g.getFontMetrics();
        strg = "LOADING IMAGE DATA";
        g.drawString(
                strg,
                (float) (width - fmg.stringWidth(strg)) / (float) 2,
                (height - fmg.getLineMetrics(strg, g).getHeight()) / (float) 2);
    }

    private enum CATSpecial {

        ALL(1, "** ALL **"),
        NONE(2, "** Uncategorized **");
        private int _id;
        private String _toString;

        private CATSpecial(int id, String toString) {
            _id = id;
            _toString = toString;
        }

        @Override
        public String toString() {
            return _toString;
        }
    };

    /***************************************************************************************
     * Controls access to the background MilanIO, which is used for loading
     * thumbnails and images and for sending image operations to the server.
     */
    private final static Lock _bio_lock = new ReentrantLock();
    private static AtomicBoolean _bioInitialized = new AtomicBoolean(false);

    /**
     * Used for controlling the ThreadPoolExecutor.
     */
    private final static Lock _bte_lock = new ReentrantLock();
    /**
     * Used for sending various transactions for processing to the background
     * io.
     */
    private static ThreadPoolExecutor _backgroundTransactionExecuter = null;

    /**
     * Controls access to the shutdown thread, which finishes the pending
     * image work when the application shuts down or logs out.
     */
    private final static Lock _st_lock = new ReentrantLock();
    private static Thread _shutdownThread = null;

    /**
     * The most recently created editor. When a new editor is created, the
     * previous one is cleaned up.
     */
    private static ScannedDocumentsEditor CURRENTSDE = null;

    /**
     * Controls access to the CURRENTSDE object.
     */
    private final static Lock CSDE_lock = new ReentrantLock();

    /***************************************************************************************
     * Object Instance Settings, limiting access to what the user can do in this
     * system or not.
     */
    private boolean _printEnabled;
    private boolean _editEnabled;
    private boolean _scanEnabled;
    private boolean _moveEnabled;
    private boolean _editCategoriesEnabled;
    private boolean _viewDeletedEnabled;

    /**
     * The ChartPanel we belong to.
     */
    private ChartPanel _chartPanel;
    /**
     * Session information.
     */
    private Session _session;
    /**
     * Connections back to the server.
     */
    private MilanIO _io;

    /**
     * The current Patient.
     */
    private Patient _patient;

    /**
     * A simple thread for saving the scanned images into the database in a
     * background thread so that the scannerPanel can focus on keeping the scans
     * going.
     */
    private ImageSavingThread _ist;

    private Runnable _afterScanningStoped;

    /**
     * The document returned by getScanToDocument, guarded by _scan2SDLock.
     */
    private final Lock _scan2SDLock = new ReentrantLock();
    private ScannedDocument _scan2SD;

    /**
     * The table model listing the documents of the patient.
     */
    private DocumentsTableModel _documentsTableModel;

    /**
     * Provides thumbnail view of the images.
     */
    private ThumbListModel _thumbListModel;

    /**
     * A List containing the images that have not been assigned to a particular
     * ScannedDocument.
     */
    private NoDocumentAssigned _nodocimages;
    private boolean _cleanupRan;

    /**
     * The que used for saving new images when scanning and images that are to
     * be imported from PDF files.
     */
    private ImageDataQueue _importQue;

    /**
     * Tracks the interface we use to get our data from.
     */
    private ScannedDataManager _SDM;
    /**
     * The scanning GUI panel that enables the scan.
     */
    private ScanningPanel _scanningPanel;

    /**
     * Selects which category of documents is listed in the documents table.
     */
    private JComboBox _categorySelection;

    /**
     * Has the image viewing on the right, the thumbnail / document viewing on
     * the left.
     */
    private JSplitPane _imgSplitPane;
    /**
     * ScrollPane holding the full size image viewer.
     */
    private JScrollPane _jsp;
    /**
     * The table that displays the documents of the patient.
     */
    private JTable _documentsTable;

    private JSplitPane _thumbSplitPane;

    /**
     * This is the large image being viewed in the viewing pane.
     */
    private ScannedImageViewer _iv;
    private JList _thumbsList;
    private JCheckBox _viewDeleted;
    private JProgressBar _scansProgress;
    private JProgressBar _savesProgress;
    private JScrollPane _thumbScrollPane;
    private JButton _newDocButton;
    private JButton _editDocButton;
    private JButton _delDocButton;
    private JButton _printDocButton;
    private JButton _flipImgButton;
    private JButton _delImgButton;
    private JButton _zoomIn;
    private JButton _zoomOut;

    private DragSource _dragSource;
    private DragGestureListener _dragGesterListener;
    private DragSourceListener _dragSourceListener;

    private DropTarget _dropTargetDocumentTable;
    private DropTargetListener _dropTargetListener;
    private DropTarget _dropTargetImageList;

    /**
     *
     * @param session The current Session
     * @param io The interface to the server
     * @param patient The current Patient
     * @param panel The ChartPanel this editor belongs to
     *
     * @throws Exception Thrown when creating the scanned data manager
     */
    public ScannedDocumentsEditor(
            Session session, //
            MilanIO io, //
            Patient patient, //
            final ChartPanel panel,//
            boolean printEnabled, //
            boolean editEnabled,//
            boolean scanEnabled, //
            boolean moveEnabled, //
            boolean editCategoriesEnabled, //
            boolean viewDeletedEnabled //
    ) throws Exception {
        // The data manager is shared per session, so every editor created for the same session
        // works on the same cached images and documents.
        _SDM = ScannedDataManager.singleton(session);
        _importQue = new ImageDataQueue();
        _importQue.addChangeListener(
                new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (_scansProgress != null) {
                    final JProgressBar jpbi = _scansProgress;
                    final JProgressBar jpbs = _savesProgress;
                    // Progress is derived from the queue counters: with 10 images added in total
                    // and 3 still waiting, the bar shows 7 of 10.
                    final int max = _importQue.totalAdded();
                    final int cur = max - _importQue.size();

                    // The queue may report changes from a non-GUI thread, so the progress bars are
                    // only touched on the event thread, using copies of the current values.
                    SwingUtilities.invokeLater(
                            new Runnable() {
                        @Override
                        public void run() {
                            jpbi.setMaximum(max);
                            jpbi.setValue(cur);
                            if (max == cur) {
                                jpbi.setString("Processed " + max);
                            } else {
                                jpbi.setString("Processing " + cur + "/" + max);
                            }

                            jpbs.setMaximum(max);
                        }
                    });
                }
            }
        });
        // The scan target is read under this lock from other threads, so even the initial null is
        // written under it.
        _scan2SDLock.lock();
        try {
            _scan2SD = null;
        } finally {
            _scan2SDLock.unlock();
        }
        _afterScanningStoped = null;

        _chartPanel = panel;

        _session = session;
        _io = io;
        _patient = patient;

        _printEnabled = printEnabled;
        _editEnabled = editEnabled;
        _scanEnabled = scanEnabled;
        _moveEnabled = moveEnabled;
        _editCategoriesEnabled = editCategoriesEnabled;
        _viewDeletedEnabled = viewDeletedEnabled;

        setLayout(
                new GridBagLayout());

        _cleanupRan = false;

        final ScannedDocumentsEditor fstsde;
        final ScannedDocumentsEditor fcursde;

        // take over the shutdown hook from the editor that used it before
        ScannedDocumentsEditor stsde = null;
        _st_lock.lock();
        try {
            Thread tst = getShutdownThread();
            // Only a logoutShutdownHook carries an editor reference; any other shutdown thread is
            // left untouched.
            if (tst != null && tst instanceof logoutShutdownHook) {
                logoutShutdownHook hook = (logoutShutdownHook) tst;
                stsde = hook._currentSDE;
                hook._currentSDE = this;
            }
        } finally {
            _st_lock.unlock();
        }

        // become the current editor
        ScannedDocumentsEditor currentSDE = null;
        // Swapping CURRENTSDE under its lock guarantees that exactly one editor sees itself as the
        // replacement for each previous editor.
        CSDE_lock.lock();
        try {
            currentSDE = CURRENTSDE;
            CURRENTSDE = this;
        } finally {
            CSDE_lock.unlock();
        }
        // Final copies are needed because the cleanup thread below is an anonymous class.
        fstsde = stsde;
        fcursde = currentSDE;

        final ScannedDocumentsEditor sdethis = this;
        final ProgressMonitor pm = new ProgressMonitor(_chartPanel.getRootPane(), //
                "Please wait while Last Open Chart closes the Scanning System", "", 0, 4);
        pm.setMillisToDecideToPopup(1);
        pm.setMillisToPopup(50);

        // Cleaning up the old editors waits on their scanning stop, which can take a long time, so
        // it runs off the constructor's thread to keep the GUI responsive.
        Thread t = new Thread(
                new Runnable() {
            @Override
            public void run() {
                // The same editor can be both the hook's editor and CURRENTSDE; cleanUpFromNew
                // guards against a second run through _cleanupRan.
                if (fstsde != null && fstsde != sdethis) {
                    fstsde.cleanUpFromNew(true);
                }

                pm.setProgress(1);// progress 1 of max 4

                if (fcursde != null && fcursde != sdethis) {
                    fcursde.cleanUpFromNew(false);
                }

                pm.setProgress(2);// progress 2 of 4
                // The listener makes initialization happen whenever this tab becomes the selected
                // one, not only at creation.
                _chartPanel.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        startCheckInitialize();
                    }
                });

                pm.setProgress(3); // progress 3 of 4

                // Checked once right away as well, for the case where this tab is already
                // selected.
                startCheckInitialize();

                pm.setProgress(4); // progress 4 of 4
                pm.close();
            }
        });
        t.start();
    }

    @Override
    public List<JTextComponent> getFields(

    ) {
        return null;
    }

    /**
     * Advances the upload progress bar by one image.
     */
    private void incrementSaveCount() {
        final JProgressBar jpb = _savesProgress;
        SwingUtilities.invokeLater(
                new Runnable() {
            @Override
            public void run() {
                int nv = _savesProgress.getValue() + 1;
                int max = _savesProgress.getMaximum();
                if (nv > max) {
                    nv = max;
                }
                jpb.setValue(nv);
                if (max == nv) {
                    jpb.setString("Uploaded " + max);
                } else {
                    jpb.setString("Uploading " + nv + "/" + max);
                }
            }
        });
    }

    /**
     * Stops the scanning of this editor because a newer editor replaced it,
     * and waits until the stop finished.
     *
     * @param shutdownthreadcopy true if this editor was held by the shutdown
     * thread, false if it was the previous current editor
     */
    private void cleanUpFromNew(final boolean shutdownthreadcopy) {
        // Runs at most once per editor, because the shutdown hook and CURRENTSDE can both refer to
        // the same editor.
        if (_cleanupRan) {
            return;
        }
        _cleanupRan = true;
        final AtomicInteger _phase = new AtomicInteger(0);

        /**
         * When this runs, move to phase one.
         */
        final Runnable cleanupfinsihed = new Runnable() {
            @Override
            public void run() {
                System.out.println("cleanUpFromNew:cleanupFinished changed phase from " + _phase.get() + " to " + _phase.incrementAndGet() + " on " + (shutdownthreadcopy ? " previous shutdown thread sde" : " previous current sde" ));
            }
        };

        // The stop runs on a separate thread because it may show dialogs and wait on the saving
        // thread, while this thread polls below.
        Thread t = new Thread(
                new Runnable() {
            @Override
            public void run() {
                requestScanningStop(cleanupfinsihed);
            }
        });
        t.start();

        // wait until the stop callback has run
        boolean compareAndSet = _phase.compareAndSet(1, 2);
        // Polls every 250 ms; there is no timeout, so a stop callback that never runs blocks this
        // thread forever.
        while (!compareAndSet) {
            try {
                Thread.sleep(250);
            } catch (Throwable tt) {
            }
            compareAndSet = _phase.compareAndSet(1, 2);
        }
    }

    public static Thread getShutdownThread() {
        Thread t = null;
        _st_lock.lock();
        try {
            t = _shutdownThread;
        } finally {
            _st_lock.unlock();
        }
        return t;
    }

    private static void setShutdownThread(Thread t) {
        _st_lock.lock();
        try {
            _shutdownThread = t;
        } finally {
            _st_lock.unlock();
        }
    }

    /**
     * This is called each time the chartpanel selection changes and each time
     * when the tab is determined to being initiated.
     */
    private void startCheckInitialize() {
        // Work is done only while this editor's tab is the one selected in the chart panel.
        if (_chartPanel.getSelectedIndex() == _chartPanel.indexOfComponent(this)) {
            // this tab is the selected one, so make checks
            boolean canComm = false;
            boolean online = _io.isOnline();

            if (online) {
                try {
                    canComm = _io.isOnline();
                } catch (Exception e) {
                    System.err.println("While io.online=" + online + ", io.cancomm() exception!");
                    canComm = false;
                }
            }
            if (canComm) {
                // we can talk to the server
                initializeData();
            } else {
                // we can not talk to the server
                goOffline();
            }

            repaint();

            // Several repaints spread over about five seconds, at lower priority, so the panel
            // catches up after the layout was replaced.
            new Thread( //
                    new Runnable() {
                @Override
                public void run() {
                    try {
                        // The priority drop is best effort; a failure to change it is ignored.
                        Thread.currentThread().setPriority(Thread.currentThread().getPriority() - 1);
                    } catch (Exception e) {
                    }
                    ScannedDocumentsEditor.this.repaint();
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    ScannedDocumentsEditor.this.repaint();
                    try {
                        Thread.sleep(1500);
                    } catch (Exception e) {
                    }
                    ScannedDocumentsEditor.this.repaint();
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                    ScannedDocumentsEditor.this.repaint();
                    SwingUtilities.invokeLater(
                            new Runnable() {
                        @Override
                        public void run() {
                            ScannedDocumentsEditor.this.repaint();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Set up the panel so that it warns that it can not help the user and looks
     * disabled because there is no idle io to work with.
     */
    private void goOffline() {
        removeAll();
        // display an error message
        JLabel jl = new JLabel("MUST BE ONLINE FOR SCANNING TO WORK", SwingConstants.CENTER);
        jl.setForeground(Color.red);
        add(jl, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE));
        _SDM.goOffline();
    }

    /**
     * This is called the first time we know that we are online and that we are
     * displaying the tab to the user. All other times, it is an update request
     * and the data is already loaded.
     */
    private void initializeData() {
        boolean started = false;
        StringBuffer sb = new StringBuffer();
        System.out.flush();
        // get an idle MilanIO port
        MilanIO io = null;
        _bio_lock.lock();
        try {
            System.out.flush();
            try {
                // Only the first initialization passes a prepLogoutBackgroundIO, which also
                // registers the global shutdown hook; later calls pass null.
                if (!_bioInitialized.get()) {
                    // we have not initilized yet
                    // obtain the prep runnable
                    prepLogoutBackgroundIO prepio = new prepLogoutBackgroundIO();
                    // start the IO preperation
                    io = _io.getBackgroundIO(prepio);
                    // we have now initilialized
                    _bioInitialized.set(true);
                } else {
                    // we have already initialized
                    io = _io.getBackgroundIO(null);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(ScannedDocumentsEditor.class.getName()).log(Level.SEVERE, "Unable to initialize the BackgroundIO with a runnable!", ex);
            }
            boolean canComm = false;
            try {
                try {
                    // test the comm
                    canComm = io != null && io.isOnline() && io.isOnline();
                } catch (Exception e) {
                    canComm = false;
                    sb.append("Error while background io was testing canComm\n");
                    sb.append(e.getStackTrace());
                }
                if (canComm) {
                    System.out.flush();
                    _bte_lock.lock();
                    try {
                        System.out.flush();
                        // initalize the background transaction executer
                        if (_backgroundTransactionExecuter != null) {
                            _backgroundTransactionExecuter.shutdown();
                        }
                        _backgroundTransactionExecuter = new ThreadPoolExecutor(
                                1, 1, //
                                30, TimeUnit.SECONDS, //
                                new LinkedBlockingQueue(), //
                                new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable r) {
                                Thread t = new Thread(r);
                                // Low priority keeps uploads from competing with the GUI.
                                t.setPriority(2);
                                return t;
                            }
                        },//
                                new ThreadPoolExecutor.AbortPolicy());
                        started = true;
                    } finally {
                        System.out.flush();
                        _bte_lock.unlock();
                        System.out.flush();
                    }
                } else {
                    // we can not perform transactions
                    sb.append("Background io unable to comm, resetting to offline\n");
                    // Clearing the executor makes later print and image load requests find nothing
                    // to submit to and do nothing.
                    _backgroundTransactionExecuter = null;
                }
            } finally {
                // The IO is always handed back, and io set to null so the outer finally does not
                // return it twice.
                if (io != null) {
                    try {
                        _io.putBackgroundIO(io);
                        io = null;
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ScannedDocumentsEditor.class.getName()).log(Level.SEVERE, "Error returning the BackgroundIO to the MilanIO obj during SDE initialization", ex);
                    }
                }
            }
        } finally {
            _bio_lock.unlock();
            if (io != null) {
                try {
                    _io.putBackgroundIO(io);
                    io = null;
                } catch (InterruptedException ex) {
                    Logger.getLogger(ScannedDocumentsEditor.class.getName()).log(Level.SEVERE, "Error returning the BackgroundIO to the MilanIO obj during SDE init final 2", ex);
                }
            }
        }

        System.err.println(sb);

        // Without a working executor, nothing is loaded and the panel stays in its current state.
        if (!started) {
            System.err.println("No BackgroundIO available in initializeData");
            return;
        }

        // if we get here, then we have initialized a connection to the server
        // and can move onto pulling down the data
        removeAll();
        add( //
                new JLabel("Obtaining list of Patient Documents and Images, please wait."), //
                new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

        // load the document data, which then calls initializeGUI
        SwingUtilities.invokeLater(
                new Runnable() {
            @Override
            public void run() {
                initializeLoad();
            }
        });
        revalidate();
        repaint();
    }

    /**
     * Loads the data for the patient for this SDE.
     */
    private void initializeLoad() {
        HTTPComm comm = null;
        try {
            comm = _io.getComm();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<ScannedDataManager.CountType, Integer> countInfo = _SDM.getCounts(_patient, comm);
        int imgcount = countInfo.get(ScannedDataManager.CountType.IMAGES);
        int doccount = countInfo.get(ScannedDataManager.CountType.DOCUMENTS);
        int total = countInfo.get(ScannedDataManager.CountType.TOTAL);

        IncrementingProgressMonitor _monitor = new IncrementingProgressMonitor(this,//
                "Loading Scanned Images and Documents", "", 0, 2);
        // the monitor handed to the loaders, null when the total is unknown
        IncrementingProgressMonitor monitor = _monitor;

        // A negative total means the count is unknown, so the loaders get no monitor; otherwise
        // the maximum is total plus 2 for the two increments done here. For example, 40 items
        // gives a maximum of 42.
        if (total < 0) {
            monitor = null;
        } else {
            monitor.setMaximum(total + 2);
        }
        _monitor.setMillisToDecideToPopup(25);
        _monitor.setMillisToPopup(100);

        _monitor.setNote("Loading Images");
        try {
            _SDM.loadImages(_patient.getId(), _io.getComm(), monitor);
        } catch (Exception e) {
            MsgDlg.showException(this, e, "Error loading patient Images");
        }
        _monitor.increment();

        _monitor.setNote("Loading Documents");
        List<ScanningCategory> cats = new ArrayList<ScanningCategory>();
        // Only categories belonging to the patient's client are offered.
        for (ScanningCategory sc : _session.getScanningCategories()) {
            if (sc.getClient() == _patient.getClient().getId()) {
                cats.add(sc);
            }
        }

        // Categories are sorted by id so loading uses a stable order.
        Collections.sort(cats, new IdUtils.OrderById());

        try {
            _SDM.loadDocuments(_patient.getId(), _io.getComm(), cats, monitor);
        } catch (Exception e) {
            MsgDlg.showException(this, e, "Error loading patient Documents");
        }
        _monitor.increment();

        _monitor.close();

        initializeGUI();
        revalidate();
        repaint();
    }

    /**
     * Display the Scanned Documents
     */
    private void initializeGUI() {
        removeAll();
        final ScannedDocumentsEditor editor = this;
        // create the selection for what documents the user can view
        List<Object> catsToShow = new ArrayList<Object>();
        // The two special entries always come first, so index 0 is ALL, which is the default
        // selection.
        catsToShow.add(CATSpecial.ALL);
        catsToShow.add(CATSpecial.NONE);

        for (ScanningCategory cat : _session.getScanningCategories()) {
            if (cat.getClient() == _patient.getClient().getId()) {
                catsToShow.add(cat);
            }
        }
        _categorySelection = new JComboBox(catsToShow.toArray());
        _categorySelection.addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                assignDocumentsToTable();
            }
        });

        _viewDeleted = new JCheckBox(
                new AbstractAction("View Deleted") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Deleted items are shown only if the user both checks the box and has permission
                // for it.
                _thumbListModel.setViewDeleted(_viewDeleted.isSelected() && _viewDeletedEnabled);
                _documentsTableModel.setViewDeleted(_viewDeleted.isSelected() && _viewDeletedEnabled);
            }
        });
        _viewDeleted.setSelected(false);
        _viewDeleted.setEnabled(_viewDeletedEnabled); // delete can be turned off
        List<ScannedImage> nodoclist = new ArrayList();
        for (ScannedImage si : _SDM.getCurrentImages(_patient.getId())) {
            // A document id of 0 marks an image that belongs to no document.
            if (si.getDocumentId() == 0) {
                nodoclist.add(si);
            }
        }

        // default is the list of images that are not assigned to a document
        _nodocimages = new NoDocumentAssigned(_session, nodoclist, _patient);
        _documentsTableModel = new DocumentsTableModel(_viewDeleted.isSelected() && _viewDeletedEnabled);
        assignDocumentsToTable();

        // create the documents view table
        _documentsTable = new JTable(_documentsTableModel);
        _documentsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _documentsTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                docSelectionChanged();
            }
        });

        // set up the display for the document list
        JScrollPane docListScrollPane = new JScrollPane(_documentsTable);

        // Obtain an IO to start loading thumbnails
        HTTPComm comm = null;
        try {
            comm = _io.getComm();
        } catch (Exception e) {
            MsgDlg.showException(this, e, "Unable to fully initialize the Thumbnail Viewer");
        }

        // set up the view for the list of thumbnails
        _thumbListModel = new ThumbListModel(_viewDeleted.isSelected() && _viewDeletedEnabled, this, comm);
        _thumbsList = new JList(_thumbListModel);
        _thumbsList.setCellRenderer(_thumbListModel);
        _thumbsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        _thumbsList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        _thumbsList.addListSelectionListener(
                new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                thumbSelectionChanged();
            }
        });
        _thumbScrollPane = new JScrollPane(_thumbsList);
        _thumbScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        _thumbScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Fixed cell sizes let recalcRowsInThumbViewer work out columns by simple division.
        _thumbsList.setFixedCellHeight(193);
        _thumbsList.setFixedCellWidth(108);
        _thumbScrollPane.addComponentListener(
                new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                recalcRowsInThumbViewer();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }
        });
        // Preferred size fits 3 thumbnail columns and 2 rows: 108*3 + 2 + scrollbar width by
        // 193*2.
        Dimension tsppd = new Dimension(
                _thumbsList.getFixedCellWidth() * 3 + 2 + _thumbScrollPane.getVerticalScrollBar().getWidth(),
                _thumbsList.getFixedCellHeight() * 2);
        _thumbScrollPane.setPreferredSize(tsppd);
        docListScrollPane.setMinimumSize(new Dimension(tsppd.width, 100));
        // Minimum size fits 2 columns and 1 row.
        Dimension tspd = new Dimension(
                _thumbsList.getFixedCellWidth() * 2 + 2 + _thumbScrollPane.getVerticalScrollBar().getWidth(),
                _thumbsList.getFixedCellHeight());
        _thumbScrollPane.setMinimumSize(tspd);

        // create panels for document buttons, thumbnail controls and image
        // controls
        JPanel pDocumentSelectionPanel
                = new JPanel(new GridBagLayout());  // holds the progress bars
        JPanel pDocLabelsButtons = new JPanel(new GridBagLayout()); // holds the combobox and buttons
        JPanel pDocListPanel = new JPanel(new GridBagLayout()); // holds the thumbanails, document tables, etc
        JPanel pImageButtons = new JPanel(new GridBagLayout()); // holds the image controls

        // The scanning panel, import button, progress bars and saving thread exist only with scan
        // permission; code elsewhere checks _scanningPanel and _ist for null.
        if (_scanEnabled) {
            // create the scanning panel
            _scanningPanel = new ScanningPanel( //
                    GBC.HORIZONTAL,//
                    new ScanStatusListener() {
                @Override
                public void configurationChanged() {
                    scanPanelConfigurationChanged();
                }

                @Override
                public boolean startScanCheck() {
                    return scanPanelStartScanCheck();
                }

                @Override
                public void scanningStarted() {
                    scanPanelScanningStarted();
                }

                @Override
                public void scanningFinished() {
                    scanPanelScanningFinished();
                }

                @Override
                public void cancelRequested() {
                    scanPanelCancelRequested();
                }
            }, false, false, _importQue, editor);

            //
            // The PDF Import button
            JButton importPDFButton = new JButton(
                    new AbstractAction("Import") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    importPDF();
                }
            });
            pDocumentSelectionPanel.add(importPDFButton, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            pDocumentSelectionPanel.add(_scanningPanel, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

            // add the progess bars for handling scan image processing status
            _scansProgress = new JProgressBar(0, 0);
            _scansProgress.setIndeterminate(false);
            _scansProgress.setString("Processed 0");
            _scansProgress.setStringPainted(true);
            pDocumentSelectionPanel.add(_scansProgress, new GBC(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            _savesProgress = new JProgressBar(0, 0);
            _savesProgress.setIndeterminate(false);
            _savesProgress.setString("Uploaded 0");
            _savesProgress.setStringPainted(true);
            pDocumentSelectionPanel.add(_savesProgress, new GBC(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

            // start the saving image background thread
            if (_ist == null || !_ist.isAlive()) {
                _ist = new ImageSavingThread(this);
                _ist.start();
            }
        }

        // add the view delete check box
        int col = 0;
        pDocLabelsButtons.add(_categorySelection, new GBC(col++, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
        pDocLabelsButtons.add(_viewDeleted, new GBC(col++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        // add the print document button
        if (_printEnabled) {
            _printDocButton = new JButton(
                    new AbstractAction("Print") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    printDocument();
                }
            });
            _printDocButton.setEnabled(false);
            pDocLabelsButtons.add(_printDocButton, new GBC(col++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
        }
        // add the new and delete buttons
        if (_editEnabled) {
            _newDocButton = new JButton(
                    new AbstractAction("New") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    createDocument();
                }
            });
            _editDocButton = new JButton(
                    new AbstractAction("Edit") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    editDocument();
                }
            });

            _editDocButton.setEnabled(false);
            _delDocButton = new JButton(
                    new AbstractAction("Delete") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    delDocument();
                }
            });
            _delDocButton.setEnabled(false);
            pDocLabelsButtons.add(_newDocButton, new GBC(col++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
            pDocLabelsButtons.add(_editDocButton, new GBC(col++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
            pDocLabelsButtons.add(_delDocButton, new GBC(col++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));

            // add the image flip/delete buttons
            _flipImgButton = new JButton(
                    new AbstractAction("Flip") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    flipImage();
                }
            });
            _flipImgButton.setEnabled(false);
            _delImgButton = new JButton(
                    new AbstractAction("Delete") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    delImage();
                }
            });
            _delImgButton.setEnabled(false);
            pImageButtons.add(_flipImgButton, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            pImageButtons.add(_delImgButton, new GBC(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }

        // add a group of the documents and buttons and combination boxes
        _thumbSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, docListScrollPane, _thumbScrollPane);

        // create the thumbnails panel
        pDocListPanel.add(pDocumentSelectionPanel, new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        pDocListPanel.add(pDocLabelsButtons, new GBC(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        pDocListPanel.add(_thumbSplitPane, new GBC(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        _thumbsList.setAutoscrolls(true);
        _thumbScrollPane.setAutoscrolls(true);
        pDocListPanel.add(pImageButtons, new GBC(0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        // Add the thumbnails panel to the split panel, and add the image
        // display panel as well
        JPanel displayImagePanel = new JPanel(new GridBagLayout());
        _iv = new ScannedImageViewer();

        JPanel zoomButtons = new JPanel(new GridBagLayout());
        _zoomIn = new JButton(
                new AbstractAction("+") {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomIn();
            }
        });
        _zoomOut = new JButton(
                new AbstractAction("-") {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomOut();
            }
        });
        _zoomIn.setEnabled(false);
        _zoomOut.setEnabled(false);
        zoomButtons.add(_zoomIn, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        zoomButtons.add(_zoomOut, new GBC(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));

        displayImagePanel.add(zoomButtons, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        _jsp = new JScrollPane(_iv);
        displayImagePanel.add(_jsp, new GBC(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        displayImagePanel.setMinimumSize(new Dimension(180, 240));

        _imgSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pDocListPanel, displayImagePanel);

        add(_imgSplitPane, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        // Puts the divider about half way across a 1020 pixel wide panel.
        _imgSplitPane.setDividerLocation(1020 / 2);
        _thumbSplitPane.setResizeWeight(0.5);
        _thumbSplitPane.setDividerLocation(0.5);

        revalidate();
        repaint();

        // set up stuff to handle drag and drop
        if (_editEnabled) {
            configureDnD();
        }
    }

    @Override
    public Map<String, Object> getExtraImageDataInformation(

    ) {
        /////////
        // Obtain where the image should be saved to
        List<Object> catsToShow = new ArrayList<Object>();
        // ALL is left out because a new document needs one real category or none.
        catsToShow.add(CATSpecial.NONE);

        for (ScanningCategory cat : _session.getScanningCategories()) {
            if (cat.getClient() == _patient.getClient().getId()) {
                catsToShow.add(cat);
            }
        }

        ScannedDocumentInterface sd = null;
        try {
            ImportToDocument itd = new ImportToDocument( //
                    _session, //
                    (JFrame) getTopLevelAncestor(), //
                    "", // filename
                    new DateTime(), // document date
                    "Scanned Images", // info for whole document
                    _nodocimages, ///sdi for no document
                    _SDM.getCurrentDocs(getPatient().getId()), //
                    "Scanned", //source of images is from the scanner
                    catsToShow, //
                    _patient, //
                    this, //
                    _io.getComm() //
            );
            itd.pack();
            itd.setVisible(true);
            sd = itd.getSelected();
        } catch (Throwable t) {
            MsgDlg.showException(this, t, "Error obtaining Document to scan to!");
        }

        // A null result tells the scanning panel no destination was chosen.
        if (sd == null) {
            return null;
        }

        Map<String, Object> extraInfoMap = new HashMap<String, Object>();
        extraInfoMap.put(ImageData.SAVEINDOC, sd);
        return extraInfoMap;
    }

    /**
     * Asks the user for a PDF file and the document to import it into, then
     * imports the pages as images.
     */
    private void importPDF(

    ) {
        File pdf = null;
        try {
            JFileChooser fc = UIUtils.JFC("", //
                    "", //
                    ".pdf", //
                    1);

            fc.setFileFilter(
                    new FileFilter() {
                @Override
                public boolean accept(File f
                ) {
                    return f.getName().toLowerCase().endsWith(".pdf") || f.isDirectory();
                }

                @Override
                public String getDescription(

                ) {
                    return "PDF File";
                }
            });
            if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            } else {
                pdf = fc.getSelectedFile();
            }

            List<Object> catsToShow = new ArrayList<Object>();
            catsToShow.add(CATSpecial.NONE);

            for (ScanningCategory cat : _session.getScanningCategories()) {
                if (cat.getClient() == _patient.getClient().getId()) {
                    catsToShow.add(cat);
                }
            }

            ImportToDocument itd = new ImportToDocument( //
                    _session, //
                    (JFrame) getTopLevelAncestor(), //
                    pdf.getName(), // filename
                    new DateTime(pdf.lastModified()), // document date
                    "Images imported from " + pdf.getCanonicalPath(), // info for whole document
                    _nodocimages, ///sdi for no document
                    _SDM.getCurrentDocs(getPatient().getId()), //
                    "Imported", // selection button names
                    catsToShow, //
                    _patient, //
                    this, //
                    _io.getComm() //
            );
            itd.pack();
            itd.setVisible(true);
            ScannedDocumentInterface sd = itd.getSelected();
            if (sd == null) {
                // canceled at this point
                return;
            }

            // set the cursor to a wait cursor
            Cursor origCursor = getCursor();
            // The wait cursor is put back by the import thread once all pages are processed, not
            // by this method.
            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            RandomAccessFile raf = new RandomAccessFile(pdf, "r");
            MappedByteBuffer buf;
            try {
                FileChannel channel = raf.getChannel();
                // The whole file is mapped read-only for the PDF parser; the mapping stays
                // valid after the file is closed.
                buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            } finally {
                raf.close();
            }
            PDFFile pdffile
                    = new PDFFile(buf);

            // now launch a thread to import things so we do not hang the 
            // gui
            importPDFFile(pdffile, pdf.getName(), origCursor, sd);
        } catch (Exception e) {
            e.printStackTrace();
            MsgDlg.showException(
                    this,
                    e,
                    "Error processing PDF File");
            return;
        }
    }

    private void importPDFFile(
            final PDFFile pdf,
            final String filename,
            final Cursor origCursor,
            final ScannedDocumentInterface sdi

    ) throws Exception {
        // progress monitor for tracking progress.
        final ProgressMonitor pm = new ProgressMonitor(this, "Importing PDF Pages as Images", "Preparing", 0, pdf.getNumPages());
        pm.setMillisToDecideToPopup(10);
        pm.setMillisToPopup(20);

        // start a thread that keeps working on importing until we are finished.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int num = pdf.getNumPages();
                // loop over the pages.
                for (int i = 1; i <= num && !pm.isCanceled(); i++) {
                    pm.setNote("Working on page " + i);

                    PDFPage page = pdf.getPage(i);
                    try {
                        importPDFPage(page, filename + " [Page " + i + " of " + num + "]", sdi);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        MsgDlg.showException(
                                ScannedDocumentsEditor.this,
                                ex,
                                "Error importing page " + i + " of " + num);
                    }

                    pm.setProgress(i);
                }

                // return to the original cursor
                setCursor(origCursor);
            }
        });
        t.setName("PDFImageImportThread_for_" + filename);
        // One below the caller's priority, but never below the minimum of 1.
        t.setPriority(Thread.currentThread().getPriority() > 1 ? Thread.currentThread().getPriority() - 1 : 1);
        t.start();
    }

    private void importPDFPage(PDFPage page,
            final String sourceName,
            final ScannedDocumentInterface sdi
    ) throws InterruptedException {
        // PDF page sizes are in points, 72 per inch, so scaling by 300/72 gives 300 DPI. A Letter
        // page of 612 by 792 points becomes 2550 by 3300 pixels.
        int pdfg2dbd = 300;
        int pdfpsi = 72;
        int width = (int) (page.getBBox().getWidth() * pdfg2dbd / pdfpsi);
        int height = (int) (page.getBBox().getHeight() * pdfg2dbd / pdfpsi);

        // render the page into a gray image
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g2d = img.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        PDFRenderer renderer = new PDFRenderer(page, g2d, new Rectangle(0, 0, width, height), null, Color.WHITE);
        // The page has to finish parsing before rendering, or the image could be missing content.
        page.waitForFinish();
        renderer.run();

        // queue the image data for saving
        ImageData imgData = ImageUtils.obtainImageData(
                img
        );

        imgData.setSource(sourceName);
        // The target document travels with the image data so ImageSaver knows where to put the
        // page.
        imgData.extraData().put(ImageData.SAVEINDOC, sdi);
        _importQue.addGray(imgData);
    }

    /**
     * A Transferable class to allow moving of ScannedImages around in a tightly
     * controlled manner -- the movement of more than one image at a time is
     * common.
     */
    private class ScannedImageTransferable implements Transferable,
            ClipboardOwner {

        private String value;

        /**
         * Encodes the ids of the images as a string.
         *
         * @param images A list of ScannedImages that are going to be moved
         */
        public ScannedImageTransferable(List<ScannedImage> images) {
            StringBuffer sb = new StringBuffer();
            for (ScannedImage image : images) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(image.getId());
            }
            this.value = "ScannedImageListTransferable[" + sb.toString() + "]";
        }

        @Override
        public synchronized DataFlavor[] getTransferDataFlavors() {
            DataFlavor[] flavors = new DataFlavor[2];
            flavors[0] = DataFlavor.getTextPlainUnicodeFlavor();
            flavors[1] = DataFlavor.stringFlavor;
            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            if (flavor.match(DataFlavor.getTextPlainUnicodeFlavor())) {
                return true;
            }
            if (flavor.match(DataFlavor.stringFlavor)) {
                return true;
            }
            return false;
        }

        @Override
        public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (flavor.equals(DataFlavor.getTextPlainUnicodeFlavor())) {
                // The plain Unicode flavor is supplied as a byte stream; the drop handler decodes
                // it and skips zero chars.
                return new ByteArrayInputStream(value.getBytes("Unicode"));
            }
            if (flavor.equals(DataFlavor.stringFlavor)) {
                return value;
            }
            throw new UnsupportedFlavorException(flavor);
        }

        @Override
        public void lostOwnership(Clipboard clipboard, Transferable contents) {
        }
    }

    /**
     * Configure the Drag and Drop source and destination points for the gui.
     */
    private void configureDnD() {
        // The thumbnail list is the drag source; the thumbnail list and the
        // documents table are drop targets.
        //
        // This allows group selection of images to be moved from one document
        // to another.
        _dragSource = DragSource.getDefaultDragSource();
        // the gesture obj
        _dragGesterListener = new DragGestureListener() {
            @Override
            public void dragGestureRecognized(DragGestureEvent dge) {
                List<ScannedImage> images = new ArrayList<ScannedImage>();
                for (Object o : _thumbsList.getSelectedValues()) {
                    if (o instanceof ScannedImage) {
                        images.add((ScannedImage) o);
                    }
                }

                ScannedImageTransferable t = new ScannedImageTransferable(images);
                try {
                    // Only moves are supported, so the drag starts with the no-drop cursor and the
                    // source listener changes it once a move is possible.
                    dge.startDrag(DragSource.DefaultMoveNoDrop, t, _dragSourceListener);
                } catch (InvalidDnDOperationException idoe) {
                    System.err.println(idoe);
                }
            }
        };
        // source listener obj, it basically just changes the cursor when the
        // drag occurs
        _dragSourceListener = new DragSourceListener() {
            @Override
            public void dragEnter(DragSourceDragEvent e) {
                if (e.getDropAction() == DnDConstants.ACTION_MOVE) {
                    e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
                } else {
                    e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);

                }
            }

            @Override
            public void dragOver(DragSourceDragEvent e) {
            }

            @Override
            public void dropActionChanged(DragSourceDragEvent e) {
                if (e.getDropAction() == DnDConstants.ACTION_MOVE) {
                    e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
                } else {
                    e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
                }
            }

            @Override
            public void dragExit(DragSourceEvent e) {
                e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
            }

            @Override
            public void dragDropEnd(DragSourceDropEvent e
            ) {
            }
        };
        _dragSource.createDefaultDragGestureRecognizer(
                _thumbsList,
                DnDConstants.ACTION_MOVE,
                _dragGesterListener);

        // the dropTargetListener to finish the drag drop
        _dropTargetListener = new DropTargetListener() {
            @Override
            public void dragEnter(DropTargetDragEvent e) {
                if (isDragOK(e)) {
                    e.acceptDrag(e.getDropAction());
                } else {
                    e.rejectDrag();
                }
            }

            @Override
            public void dragOver(DropTargetDragEvent e) {
                if (isDragOK(e)) {
                    e.acceptDrag(e.getDropAction());
                } else {
                    e.rejectDrag();
                }
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent e
            ) {
                if (isDragOK(e)) {
                    e.acceptDrag(e.getDropAction());
                } else {
                    e.rejectDrag();
                }
            }

            @Override
            public void dragExit(DropTargetEvent e
            ) {
            }

            /**
             * Used when the user drops onto this component to choose the
             * best flavor choice to worry about and handle correctly.
             *
             * @param e The DropTargetDropEvent that was fired
             *
             * @return The DataFlavor to use in the drop action.
             */
            private DataFlavor chooseDropFlavor(DropTargetDropEvent e) {
                // Within this application the string flavor is used directly, which avoids
                // decoding the byte stream.
                if (e.isLocalTransfer() == true && e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    return DataFlavor.stringFlavor;
                }
                if (e.isDataFlavorSupported(DataFlavor.getTextPlainUnicodeFlavor())) {
                    return DataFlavor.getTextPlainUnicodeFlavor();
                }
                if (e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    return DataFlavor.stringFlavor;
                }
                return null;
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                Transferable tr = null;
                Object o = null;
                DataFlavor flavor = chooseDropFlavor(dtde);
                if (flavor == null) {
                    System.err.println("No flavor match found");
                    dtde.rejectDrop();
                    return;
                }
                try {
                    // The drop is accepted before reading the data, because the transfer data may
                    // not be readable before acceptance.
                    dtde.acceptDrop(dtde.getDropAction());
                    tr = dtde.getTransferable();
                    o = tr.getTransferData(flavor);
                    if (o == null) {
                        throw new NullPointerException();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    dtde.dropComplete(false);
                    return;
                }
                if (o instanceof String) {
                    boolean success = dropData((String) o, dtde);
                    dtde.dropComplete(success);

                } else if (o instanceof InputStream) {
                    InputStream is = (InputStream) o;
                    InputStreamReader isr = null;
                    try {
                        isr = new InputStreamReader(is, "Unicode");
                    } catch (UnsupportedEncodingException e1) {
                        isr = new InputStreamReader(is);
                    }

                    StringBuffer sb = new StringBuffer();
                    int ch = -1;
                    try {
                        while ((ch = isr.read()) >= 0) {
                            // Zero chars, such as a byte order mark decoded oddly, are skipped
                            // before parsing.
                            if (ch != 0) {
                                sb.append((char) ch);
                            }
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        dtde.dropComplete(false);
                        return;
                    }

                    boolean successful = dropData(sb.toString(), dtde);
                    dtde.dropComplete(successful);
                } else {
                    System.err.println("UNKNOWN OBJECT TYPE FOR '" + o + "' OF TYPE '" + o.getClass() + "'");
                    dtde.dropComplete(false);
                    return;
                }
            }

            private boolean dropData(String transferData, DropTargetDropEvent e) {
                // process the string data into data we can use for moving images
                // around and  such.
                if (!transferData.startsWith("ScannedImageListTransferable[")
                        || !transferData.endsWith("]")) {
                    // not a drop that we support
                    return false;
                }
                transferData = transferData.substring("ScannedImageListTransferable[".length());
                transferData = transferData.substring(0, transferData.length() - 1);
                // An empty list between the brackets means nothing to move.
                if (transferData.length() < 1) {
                    // not a drop that we support
                    return false;
                }
                String srcStrIds[] = transferData.split(",");
                // convert the source strings into ScannedImages we reference
                // in the database and on the server. If any fails, no images
                // are moved.
                List<Integer> sourceIntIds = new ArrayList<Integer>();
                HashSet<Integer> checker = new HashSet<Integer>();
                for (String s : srcStrIds) {
                    try {
                        int tmp = Integer.parseInt(s);
                        sourceIntIds.add(tmp);
                        checker.add(tmp);
                    } catch (Exception e1) {
                        // wrong sort of data
                    }
                }
                // Every id must parse, so a single bad token rejects the whole drop.
                if (sourceIntIds.size() != srcStrIds.length) {
                    // came up with some data that was not an integer
                    return false;
                }
                // Duplicate ids would move an image twice, so they reject the drop.
                if (sourceIntIds.size() != checker.size()) {
                    // duplicate data
                    return false;
                }
                // convert to the corresponding objects, fail if any is missing
                ScannedImage si;
                List<ScannedImage> sil = new ArrayList<ScannedImage>();
                for (int id : sourceIntIds) {
                    // Every id must resolve to a known image; if one is missing, nothing is moved.
                    si = _SDM.findPage(id);
                    if (si == null) {
                        return false;
                    }
                    sil.add(si);
                }

                // now we execute the transactions to drag and drop
                // depending upon where we are dropping the images.
                Component dropcomp = e.getDropTargetContext().getDropTarget().getComponent();
                if (dropcomp == _documentsTable) {
                    return transferImagesToDocument(sil, e.getLocation());
                } else if (dropcomp == _thumbsList) {
                    return reorderImages(sil, e.getLocation());
                }

                return false;
            }

            /**
             * Determine if the drag is ok
             *
             * @param dte
             * @return true if the flavor is supported and the target is valid
             */
            private boolean isDragOK(DropTargetDragEvent dte) {
                boolean istarget = validTarget(dte);
                return isDragFlavorSupported(dte) && istarget;
            }

            /////////////////////////
            // Drag and Drop verifications
            private boolean validTarget(DropTargetDragEvent e) {
                Component dropcomp = e.getDropTargetContext().getDropTarget().getComponent();
                if (dropcomp == _documentsTable) {
                    // make sure we are dragging into a different document
                    ScannedDocumentInterface src = _thumbListModel.getDocument();
                    Point pt = e.getLocation();
                    int row = _documentsTable.rowAtPoint(pt);
                    // A drop below the last row lands on no row, and rowAtPoint gives -1.
                    if (row == -1) {
                        // dropped in white space
                        return false;
                    }
                    ScannedDocumentInterface dest = _documentsTableModel.getDocument(row);
                    // Dropping back onto the document the images came from is refused while
                    // dragging.
                    if (src.getId() == dest.getId()) {
                        // not allowed, moving to the same exact document
                        return false;
                    }
                } else if (dropcomp == _thumbsList) {
                    // make sure we are reordering images in a document
                    ScannedDocumentInterface sdi = _thumbListModel.getDocument();
                    if (sdi == null) {
                        return false;
                    }
                    // The list of undocumented images has no page order, so it cannot be
                    // reordered.
                    if (!sdi.actualDocument()) {
                        // is not an actual document, it is the list of
                        // undocumented images
                        return false;
                    }
                } else {
                    // unknown type, ignore it...
                    return false;
                }
                return true;
            }

            private boolean isDragFlavorSupported(DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.getTextPlainUnicodeFlavor())) {
                    return true;
                }
                if (e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    return true;
                }
                return false;
            }
        };
        // create the actual DropTarget
        this._dropTargetDocumentTable
                = new DropTarget(
                        _documentsTable,
                        DnDConstants.ACTION_MOVE,
                        _dropTargetListener,
                        true);
        // create the actual DropTarget on the List
        this._dropTargetImageList
                = new DropTarget(
                        _thumbsList,
                        DnDConstants.ACTION_MOVE,
                        _dropTargetListener,
                        true);

        revalidate();
        repaint();
    }

    /**
     * Moves the images into the document at the drop point.
     *
     * @param images
     * @param p The point where the JComponent received the drop
     *
     * @return true if successful, false if something failed during the drop
     */
    private boolean transferImagesToDocument(List<ScannedImage> images, Point p) {
        // p is the point where the drop occured on the documentsTable
        int row = _documentsTable.rowAtPoint(p);
        if (row < 0) {
            // dropped them in white space, not a valid transfer
            return false;
        }
        ScannedDocumentInterface destDoc = _documentsTableModel.getDocument(row);
        if (destDoc == null) {
            // not a valid transfer
            return false;
        }
        // make sure they are not moving them into the same document
        ScannedDocumentInterface srcDoc = _thumbListModel.getDocument();
        if (srcDoc == null) {
            // not a valid transfer
            return false;
        }
        // Ids are compared, so the undocumented list with id 0 also matches itself.
        if (destDoc.getId() == srcDoc.getId()) {
            // they moved them to the document that they are already in
            // inform and return.
            showWarningLater("Those images are already there, please select a different drop location!",
                    "Invalid Document Location");
            return false;
        }

        // find the document of each image before moving any of them
        Map<ScannedImage, ScannedDocumentInterface> srcImgMap = new HashMap<ScannedImage, ScannedDocumentInterface>();
        for (ScannedImage si : images) {
            ScannedDocumentInterface sdi = findDocumentContaining(si, srcDoc);
            if (sdi == null) {
                showWarningLater("Unable to find document to remove image from!", //
                        "Error moving images");
                return false;
            }
            // An image already in the destination aborts the whole move, before any image is
            // changed.
            if (sdi.getId() == destDoc.getId()) {
                showWarningLater("Unable to move images, Image " + si.getId() + " is already in that document!",//
                        "Invalid Image to Document Move");
                return false;
            }
            srcImgMap.put(si, sdi);
        }

        // now that we are done moving the info into a map, move them over
        for (ScannedImage si : images) {
            ScannedDocumentInterface sdi = srcImgMap.get(si);
            if (sdi != null) {
                // Removing from the old document before appending avoids one image being in two
                // page lists.
                sdi.removeImage(si);
            }
            destDoc.appendImage(si);
        }
        return true;
    }

    /**
     * Used to reorder the images within a particular document.
     *
     * @param images
     * @param p The point where the JComponent received the drop
     *
     * @return true if successful, false if something failed during the reorder
     */
    private boolean reorderImages(List<ScannedImage> images, Point p) {
        // p is the point where the drop occured on the thumbsList
        ScannedDocumentInterface doc = _thumbListModel.getDocument();
        if (doc == null) {
            showWarningLater("Unable to reorder document images", //
                    "Error reordering images");
            return false;
        }
        if (!doc.actualDocument()) {
            showWarningLater("Only images in a Document can be reordered.\nAssign the images to a document, then reorder them.",//
                    "Images not in a document");
            return false;
        }
        // verify all the images in the document
        for (ScannedImage img : images) {
            // Both the image's document id and the document's page list must agree before any
            // change is made.
            if (img.getDocumentId() != doc.getId()) {
                // does not belong to this document
                showWarningLater("Error reordering images, image does not belong to current document.",//
                        "Image not in the document");
                return false;
            }
            if (!doc.containsImage(img)) {
                showWarningLater("Error reordering images, image does not belong to current document.",//
                        "Image not in the document");
                return false;
            }
        }

        // find the location that we are dropping the images at
        int indexOfImage = _thumbsList.locationToIndex(p);
        if (indexOfImage < 0) {
            // no insertion location found, move them to the front
            for (ScannedImage img : images) {
                doc.removeImage(img);
            }
            doc.prependAll(images);

            return true;
        }

        // identify which index we are sending images to initially.
        Rectangle cellBounds = _thumbsList.getCellBounds(indexOfImage, indexOfImage);

        // check which half of the cell the drop was on
        // true = we are to the left, false = we are to the right.
        int mUp = cellBounds.x + cellBounds.width / 2;
        boolean insertLeft = false;
        if (p.x < mUp) {
            insertLeft = true;
        }

        System.out.println("INSERT POINT for " + p + " against " + cellBounds + " on " + indexOfImage + " insert to the '" + (insertLeft ? "left" : "right") + "' using midpoint of " + mUp);

        // handle the fast cases
        if (insertLeft && indexOfImage == 0) {
            // inserting in the absolute left position
            for (ScannedImage img : images) {
                doc.removeImage(img);
            }
            doc.prependAll(images);
            return true;
        } else if (!insertLeft && indexOfImage == _thumbListModel.getSize() - 1) {
            // inserting into the absolute right position
            for (ScannedImage img : images) {
                doc.removeImage(img);
                doc.appendImage(img);
            }
            return true;
        }

        // not inserting at the ends, so find the index in the document
        // including the deleted images
        indexOfImage = _thumbListModel.getCorrectedIndex(indexOfImage);

        if (indexOfImage < 0) {
            // insertion location not found, take this to mean that
            // it is really at the front of the model
            for (ScannedImage img : images) {
                doc.removeImage(img);
            }
            doc.prependAll(images);

            return true;
        }

        // find the last image up to the drop index that is not one of the
        // moved images, it is the anchor for the insertion.
        ScannedImage closests = null;
        // The anchor is the last image at or before the drop index that is not being moved, so the
        // insert point is found after the moved images are taken out.
        for (int i = 0; i <= indexOfImage; i++) {
            ScannedImage tmp = _thumbListModel.getImageFromAll(i);
            if (!images.contains(tmp)) {
                closests = tmp;
            }
        }

        if (closests == null) {
            // no anchor, move them to the front
            for (ScannedImage img : images) {
                doc.removeImage(img);
            }
            doc.prependAll(images);
            return true;
        }

        // remove images from the doc so we have nice clean insertion points
        for (ScannedImage img : images) {
            doc.removeImage(img);
        }

        // find the insertion index by finding the image we want, and
        // then requesting the indexOf
        int insertAt = -1;
        List<ScannedImage> dp = doc.getPages(true);
        insertAt = dp.indexOf(closests);
        if (insertLeft == false) {
            insertAt += 1;
        }

        // indexOf gives -1 when the anchor is gone; insertAt can only be -1 for a left insert,
        // since a right insert adds 1.
        if (insertAt == -1) {
            // error finding it
            doc.prependAll(images);
            return true;
        } else {
            doc.insertAllAt(images, insertAt);
        }
        return true;
    }

    private void showExceptionLater(final Throwable t, final String msg) {
        final Container ancestor = getTopLevelAncestor();
        SwingUtilities.invokeLater(
                new Runnable() {
            @Override
            public void run() {
                MsgDlg.showException(ancestor, t, msg);
            }
        });
    }

    private void showWarningLater(final String msg, final String title) {
        final Container ancestor = getTopLevelAncestor();
        SwingUtilities.invokeLater(
                new Runnable() {
            @Override
            public void run() {
                MsgDlg.showWarning(ancestor, msg, title);
            }
        });
    }

    /**
     * Finds the document holding the image, searching the given document
     * first.
     */
    private ScannedDocumentInterface findDocumentContaining(
            ScannedImage sdi,
            ScannedDocumentInterface srcDoc
    ) {
        if (srcDoc.containsImage(sdi)) {
            return srcDoc;
        }

        if (sdi.getDocumentId() == 0 && _nodocimages.containsImage(sdi)) {
            // its in the no document assigned documents
            return _nodocimages;
        }

        // it could be in a different document...
        for (ScannedDocumentInterface cdoc : _SDM.getCurrentDocs(_patient.getId())) {
            if (cdoc.containsImage(sdi)) {
                return cdoc;
            }
        }

        // we failed to find it if we get to here.....
        return null;
    }

    public void recalcRowsInThumbViewer(

    ) {
        if (_thumbScrollPane != null) {
            int width = _thumbScrollPane.getWidth() - _thumbScrollPane.getVerticalScrollBar().getWidth();
            if (_thumbsList.getFixedCellWidth() > 0) {
                // For example, a width of 340 pixels gives 3 columns of 108, and 10 thumbnails
                // need ceil(10/3) = 4 rows.
                int cols = width / _thumbsList.getFixedCellWidth();
                if (cols < 1) {
                    _thumbsList.setVisibleRowCount(1);
                } else {
                    int rowcnt = (int) Math.ceil((float) _thumbListModel.getSize() / (float) cols);
                    _thumbsList.setVisibleRowCount(rowcnt);
                }
            }
        }
    }

    private void flipImage(

    ) {
        // only a single selected scanned image is flipped
        Object[] objs = _thumbsList.getSelectedValues();
        if (objs.length == 1) {
            if (objs[0] instanceof ScannedImage) {
                ScannedImage img = (ScannedImage) objs[0];
                // Rotation adds 180 each time and is not wrapped, so flipping twice gives 360
                // rather than 0.
                img.setRotation((img.getRotation() + 180));
            }
        }
    }

    private void delImage(

    ) {
        // only a single selected scanned image is deleted or undeleted
        Object[] objs = _thumbsList.getSelectedValues();
        if (objs.length == 1) {
            if (objs[0] instanceof ScannedImage) {
                ScannedImage img = (ScannedImage) objs[0];
                // Switches the deleted flag, so the same button deletes and undeletes.
                img.setDeleted(!img.getDeleted());
            }
        }
    }

    private void zoomIn(

    ) {
        if (_iv != null) {
            _iv.zoomIn();
        }
    }

    private void zoomOut(

    ) {
        if (_iv != null) {
            _iv.zoomOut();
        }
    }

    private void thumbSelectionChanged(

    ) {
        Object[] imgs = _thumbsList.getSelectedValues();
        // With more than one image selected, nothing is shown and the single-image buttons are
        // disabled; the zoom buttons keep their current state.
        if (imgs.length > 1) {
            // more than one image, the flip and del buttons do not apply
            _iv.setScannedImage(null);
            if (_flipImgButton != null) {
                _flipImgButton.setEnabled(false);
            }
            if (_delImgButton != null) {
                _delImgButton.setEnabled(false);
            }
        } else if (imgs.length == 1
                && imgs[0] instanceof ScannedImage) {
            ScannedImage si = (ScannedImage) imgs[0];
            _iv.setScannedImage(si);

            if (_flipImgButton != null) {
                _flipImgButton.setEnabled(_editEnabled);
            }
            if (_delImgButton != null) {
                _delImgButton.setEnabled(_editEnabled);
                if (si.getDeleted()) {
                    _delImgButton.setText("Undelete");
                } else {
                    _delImgButton.setText("Delete");
                }
            }
            if (_zoomIn != null) {
                _zoomIn.setEnabled(true);
            }

            if (_zoomOut != null) {
                _zoomOut.setEnabled(true);
            }

        } else {
            // nothing usable is selected
            // clear the image and disable the buttons
            _iv.setScannedImage(null);

            if (_flipImgButton != null) {
                _flipImgButton.setEnabled(false);
            }
            if (_delImgButton != null) {
                _delImgButton.setEnabled(false);
            }
            if (_zoomOut != null) {
                _zoomOut.setEnabled(false);
            }

            if (_zoomIn != null) {
                _zoomIn.setEnabled(false);
            }

        }
        repaint();
    }

    /**
     * Shows the images of the selected document and updates the document
     * buttons.
     */
    private void docSelectionChanged(

    ) {
        int row = _documentsTable.getSelectedRow();
        if (row < 0) {
            // we did not select a row
            _thumbListModel.setSelectedDocument(null);
            if (_printDocButton != null) {
                _printDocButton.setEnabled(false);
            }
            if (_editDocButton != null) {
                _editDocButton.setEnabled(false);
            }
            if (_delDocButton != null) {
                _delDocButton.setEnabled(false);
            }
        } else {
            // we did select a row
            ScannedDocumentInterface sd = _documentsTableModel.getDocument(row);
            _thumbListModel.setSelectedDocument(sd);

            if (sd == null) {
                if (_printDocButton != null) {
                    _printDocButton.setEnabled(false);
                }
                if (_editDocButton != null) {
                    _editDocButton.setEnabled(false);
                }
                if (_delDocButton != null) {
                    _delDocButton.setEnabled(false);
                }
            } else if (sd.actualDocument()) {
                // we are on a document and not on the list of undocumented images
                if (_printDocButton != null) {
                    // can only print when there is at least one page and when we are not deleted
                    _printDocButton.setEnabled(_printEnabled && !sd.isDeleted() && sd.getPages(false).size() > 0);
                }
                if (_editDocButton != null) {
                    _editDocButton.setEnabled(_editEnabled && !sd.isDeleted());
                }
                if (_delDocButton != null) {
                    // the button is delete or undelete
                    _delDocButton.setEnabled(_editEnabled);
                    if (sd.isDeleted()) {
                        _delDocButton.setText("Undelete");
                    } else {
                        _delDocButton.setText("Delete");
                    }
                }
            } else {
                if (_printDocButton != null) {
                    _printDocButton.setEnabled(false);
                }
                if (_editDocButton != null) {
                    _editDocButton.setEnabled(false);
                }
                if (_delDocButton != null) {
                    _delDocButton.setEnabled(false);
                }
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Using the current display settings, update the tableModel.
     */
    private void assignDocumentsToTable(

    ) {
        // get our document list
        List<ScannedDocumentInterface> docs = new ArrayList<ScannedDocumentInterface>();
        // always add the no document item to the list
        docs.add(_nodocimages);
        // add the rest based on the selection.
        Object sel = _categorySelection.getSelectedItem();

        if (sel instanceof CATSpecial) {
            CATSpecial cs = (CATSpecial) sel;
            if (cs == CATSpecial.ALL) {
                docs.addAll(_SDM.getCurrentDocs(_patient.getId()));
            } else if (cs == CATSpecial.NONE) {
                for (ScannedDocument sd : _SDM.getCurrentDocs(_patient.getId())) {
                    // NONE lists documents with no category.
                    if (sd.getCategory() == null) {
                        docs.add(sd);
                    }
                }
            } else {
                System.err.println("Do not know how to handle CATSpecial '" + cs + "'");
            }
        } else if (sel instanceof ScanningCategory) {
            ScanningCategory sc = (ScanningCategory) sel;
            for (ScannedDocument sd : _SDM.getCurrentDocs(_patient.getId())) {
                System.out.println("  Examining doc " + sd.getId() + " with sc '" + sd.getCategory() + "' with " + "id " + (sd.getCategory() != null ? sd.getCategory().getId() : "0"));
                // equals is called on the category, so a document with a null category is never
                // matched here.
                if (sc.equals(sd.getCategory())) {
                    docs.add(sd);
                }
            }
        } else {
            System.err.println("Do not know how to handle selection '" + sel + "' a '" + sel.getClass() + "'");
        }

        // assign the new document list to the model
        _documentsTableModel.setDocuments(docs);
    }

    private void documentAdded(ScannedDocument newsd) {
        assignDocumentsToTable();
    }

    /**
     * Request full stop of the scanning system.
     *
     * @param afterStopped A runnable done after the system finishes shutting
     * down.
     */
    public void requestScanningStop(final Runnable afterStopped) {
        if (_scanningPanel != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    requestScanningStop2(afterStopped);
                }
            };
            _scanningPanel.requestScanningSystemShutdown(r);
        } else {
            requestScanningStop2(afterStopped);
        }
    }

    private void requestScanningStop2(final Runnable afterStopped) {
        if (_scanningPanel != null) {
            _scanningPanel.setEnabled(false);
        }

        if (_ist != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    requestScanningStop3(afterStopped);
                }
            };
            _ist.stopRunning(r);
        } else {
            requestScanningStop3(afterStopped);
        }
    }

    private void requestScanningStop3(final Runnable afterStopped) {
        /**
         * All that is left is to make sure that we have saved all the pending
         * images that we tried to save or import.
         */
        ImageDataQueue que = _importQue;
        if (que != null) {
            int sz = que.size();
            // Images still in the queue would be lost when the saving thread stops, so the user is
            // asked whether to process them here.
            if (sz > 0) {
                int answer = JOptionPane.showConfirmDialog(
                        this,
                        "There are still "
                        + sz
                        + " scanned images that have not been processed.\nDo you wish to process the remaining images?",
                        "Process remaining images.",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE
                );

                if (answer == JOptionPane.YES_OPTION) {
                    // we drain the entire que and pull it out
                    List<ImageData> ll = new ArrayList<ImageData>();
                    // Draining empties the queue at once, so the saving thread cannot take these
                    // images too.
                    que.drainTo(ll);

                    // now loop over the list, creating the thumbnail and
                    // queueing both for saving
                    ProgressMonitor monitor
                            = new ProgressMonitor(
                                    this,
                                    "Processing remaining Images",
                                    "Processing remaining Images",
                                    0,
                                    ll.size()
                            );
                    ImageData id, t;
                    ScannedDocumentsEditor editor = this;
                    while (ll.size() > 0) {
                        // show that we are working on image X out of Y
                        monitor.setNote(
                                "Processing Image "
                                + (monitor.getMaximum() - ll.size() + 1)
                                + " of "
                                + monitor.getMaximum()
                        );
                        id = ll.remove(0);
                        t = ImageUtils.getThumbnail(id);
                        // Each image is queued to the shared executor; if it was already shut
                        // down, addToQue reports an error and the image is not saved.
                        new ImageSaver(editor, t, id).addToQue();

                        // show that we have finished with image X out of Y
                        monitor.setProgress(
                                monitor.getMaximum() - ll.size()
                        );
                    }
                }
            }// end of que processing
        }

        // run the callback now that the stop is done
        new Thread(afterStopped).start();
    }

    /**
     * Launch the DocumentCreationDialog for a new Document.
     */
    private void createDocument() {
        // obtain the list of categories to work with
        List<Object> catsToShow = new ArrayList<Object>();
        catsToShow.add(CATSpecial.NONE);

        for (ScanningCategory cat : _session.getScanningCategories()) {
            if (cat.getClient() == _patient.getClient().getId()) {
                catsToShow.add(cat);
            }
        }

        try {
            DocumentCreationDialog dcd = new DocumentCreationDialog( //
                    _session, //
                    this, //
                    _patient, //
                    _io.getComm(),//
                    catsToShow,//
                    null // no document to edit
            );
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    /**
     * Launch the DocumentCreationDialog with the selected Document object.
     */
    private void editDocument(

    ) {
        // obtain the list of categories to work with
        List<Object> catsToShow = new ArrayList<Object>();
        catsToShow.add(CATSpecial.NONE);

        for (ScanningCategory cat : _session.getScanningCategories()) {
            if (cat.getClient() == _patient.getClient().getId()) {
                catsToShow.add(cat);
            }
        }

        try {
            // The edit button is only enabled when a real, non-deleted document is selected, so
            // the row is valid here.
            int row = _documentsTable.getSelectedRow();
            ScannedDocumentInterface docimport = _documentsTableModel.getDocument(row);
            DocumentCreationDialog dcd = new DocumentCreationDialog( //
                    _session, //
                    this, //
                    _patient, //
                    _io.getComm(),//
                    catsToShow,//
                    docimport//
            );
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    /**
     * Creates (on another thread) all the document Images and sends it to the
     * PrintPreview object which then manages everything else for printing.
     */
    private void printDocument(

    ) {
        int row = _documentsTable.getSelectedRow();
        final ScannedDocumentInterface sdi = _documentsTableModel.getDocument(row);
        if (sdi != null) {
            Thread t = new Thread(
                    new Runnable() {
                @Override
                public void run() {

                    // The constructor throws IllegalArgumentException for a document without
                    // non-deleted pages; the print button is enabled only when there is at least
                    // one page.
                    ScannedDocumentPrintableCreator creator = new ScannedDocumentPrintableCreator(sdi);
                    // submit the background request and wait for it
                    // to finish
                    Future<ScannedDocumentPrintable> future = null;
                    _bte_lock.lock();
                    try {
                        // This fails if the executor was never started, was cleared at logout or
                        // was shut down; future then stays null.
                        future = _backgroundTransactionExecuter.submit(creator);
                    } catch (RuntimeException re) {
                        future = null;
                    } finally {
                        _bte_lock.unlock();
                    }
                    if (future == null) {
                        // no background io to process the request on, do nothing
                        // at all
                        creator.clearProgressMonitor();
                        return;
                    }
                    // got the background io, continue processing
                    ScannedDocumentPrintable sdp = null;
                    boolean keepAsking = true;
                    // An interrupt only repeats the wait; any other failure ends the loop with sdp
                    // still null, since the thread is only ever interrupted by a retry.
                    while (keepAsking && sdp == null) {
                        try {
                            sdp = future.get();
                            keepAsking = false;
                        } catch (InterruptedException ie) {
                            // ask again
                        } catch (Throwable t) {
                            // error filling request
                            t.printStackTrace();
                            keepAsking = false;
                        }
                    }
                    creator.clearProgressMonitor();
                    if (sdp != null) {
                        // have something to print, so do so
                        final ScannedDocumentPrintable mysdp = sdp;
                        SwingUtilities.invokeLater(
                                new Runnable() {
                            @Override
                            public void run() {
                                printDocument(mysdp);
                            }
                        });
                    } else {
                        // have nothing to print, print out an error message
                        System.err.println("error creating document printer obj to print");
                    }
                    return;
                }
            });
            t.start();
        }
    }

    private void printDocument(ScannedDocumentPrintable sdp) {
        PrintPreview.show(this, sdp);
    }

    /**
     * Deletes or undeletes the selected Document.
     */
    private void delDocument(

    ) {
        int row = _documentsTable.getSelectedRow();
        ScannedDocumentInterface sdi = _documentsTableModel.getDocument(row);

        if (sdi == null
                || !sdi.actualDocument()) {
            // we do not actually have a document selected
            // or it is the list of undocumented images
        } else if (sdi.isDeleted()) {
            sdi.undelete();
            docSelectionChanged();
        } else if (sdi.getPages(false).size() > 0) {
            // we have images associated with the document, so we need to
            // know what to do with them.
            String op1 = "Delete Images";
            String op2 = "Move Images";
            String op3 = "Cancel";
            int answer = JOptionPane.showOptionDialog(this,
                    "When you delete the document, do you\nwish to also deleted the images,\nor do you want to move the images back\nto the list of undocumented scanned images?", //
                    "Also Delete Images?",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, //  icon
                    new String[]{op1, op2, op3},
                    op2 //default option
            );
            if (answer == 0) {
                // delete images also
                for (ScannedImage si : sdi.getPages(false)) {
                    si.setDeleted(true);
                }
                sdi.delete();
            } else if (answer == 1) {
                // move images back to the undocumented images
                for (ScannedImage si : sdi.getPages(false)) {
                    sdi.removeImage(si);
                    _nodocimages.appendImage(si);
                }
                sdi.delete();
                docSelectionChanged();
            } else {
                // canceled, do nothing
                return;
            }
        } else {
            // no images, just delete the document
            sdi.delete();
            docSelectionChanged();
        }
    }

    @Override
    public boolean hasChanges() throws Exception {
        // While scanning, changes cannot be counted, so true is returned to stop the caller from
        // throwing work away.
        if (_scanningPanel != null) {
            if (_scanningPanel.isScanning()) {
                MsgDlg.showWarning(this, "Unable to calculate if changes need saving,\nwhile Scanning System is Scanning!");
                return true;
            }
        }

        for (ScannedImage si : _SDM.getCurrentImages(_patient.getId())) {
            if (si.needsSync()) {
                return true;
            }
        }
        for (ScannedDocument sd : _SDM.getCurrentDocs(_patient.getId())) {
            if (sd.needsSync()) {
                return true;
            }
            // Deleted pages count too, because a pending delete needs to be synced.
            for (ScannedImage si : sd.getPages(true)) {
                if (si.needsSync()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void revert() {
        _SDM.discardChanges();
    }

    @Override
    public void apply(

    ) throws Exception {
        _SDM.syncAll(_io.getComm());
    }

    @Override
    public Object checkValues(boolean showwarnings) {
        if (_scanningPanel != null) {
            ScannerRunningException sre = null;
            // A running scan or images still waiting in the queue block leaving the editor.
            if (_scanningPanel.isScanning()) {
                sre = new ScannerRunningException("The Scanner is Scanning, please cancel first");
            } else if (_importQue.size() > 0) {
                sre = new ScannerRunningException("Scanned Images are being processed for sending to server, please wait.");
            }

            if (sre != null) {
                return sre;
            }
        }
        return null;
    }

    @Override
    public boolean clobberCheck(boolean showwarnings) {
        // no forms to clobber
        return true;
    }

    /**
     * Determines if the editor has no images, no documents, no running scan
     * and no pending background transactions.
     *
     * @return true if there is nothing in this editor
     */
    private boolean isEmpty() throws Exception {
        if (_SDM.getCurrentImages(_patient.getId()).size() > 0) {
            return false;
        }
        if (_SDM.getCurrentDocs(_patient.getId()).size() > 0) {
            return false;
        }

        if (_scanningPanel != null && _scanningPanel.isScanning()) {
            return false;
        }

        boolean empty = true;
        System.out.println("SDE:isEmpty obtaining bte_lock");
        System.out.flush();
        _bte_lock.lock();
        try {
            System.out.println("SDE:isEmpty obtained bte_lock");
            System.out.flush();
            if (_backgroundTransactionExecuter != null) {
                // Fewer completed tasks than submitted tasks means background transactions are
                // still pending.
                if (_backgroundTransactionExecuter.getCompletedTaskCount() < _backgroundTransactionExecuter.getTaskCount()) {
                    empty = false;
                }
            }

        } finally {
            System.out.println("SDE:isEmpty releasing bte_lock");
            System.out.flush();
            _bte_lock.unlock();
            System.out.println("SDE:isEmpty released bte_lock");
            System.out.flush();
        }

        // Checked again after the wait on the lock, in case images or documents arrived meanwhile.
        if (_SDM.getCurrentImages(_patient.getId()).size() > 0) {
            return false;
        }
        if (_SDM.getCurrentDocs(_patient.getId()).size() > 0) {
            return false;
        }
        return empty;
    }

    @Override
    public void changeClient() {
        System.err.println("ChangeClient here");
    }

    @Override
    public void runReport(ReportStruct.ReportType type, Query query) {
    }

    @Override
    public JComponent getComponent(

    ) {
        return this;
    }

    @Override
    public boolean isEditable(

    ) {
        return _editEnabled;
    }

    private void scanPanelConfigurationChanged(

    ) {
        // currently... nothing to do
    }

    private boolean scanPanelStartScanCheck(

    ) {
        // currently... nothing to do
        return true;
    }

    private void scanPanelScanningStarted(

    ) {
        // currently... nothing to do
    }

    private void scanPanelScanningFinished(

    ) {
        // currently... nothing to do
    }

    private void scanPanelCancelRequested(

    ) {
        // currently... nothing to do
    }

    ImageDataQueue getImportQue(

    ) {
        return _importQue;
    }

    /**
     * Waits for the image saving thread to end.
     */
    void savingThreadFinished(

    ) {
        while (_ist != null) {
            try {
                _ist.join();
                if (_ist.isAlive()) {
                    // do nothing
                } else {
                    _ist = null;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    ScannedDocument getScanToDocument(

    ) {
        ScannedDocument ret = null;
        _scan2SDLock.lock();
        try {
            ret = _scan2SD;
        } finally {
            _scan2SDLock.unlock();
        }
        return ret;
    }

    MilanIO getIO(

    ) {
        return this._io;
    }

    Patient getPatient(

    ) {
        return this._patient;
    }

    void imageAddedToDocument(ScannedDocument sd, ScannedImage si) {
    }

    void imageAdded(ScannedImage oi) {
        // Setting document id 0 puts the image into the undocumented list and notifies its
        // listeners.
        _nodocimages.appendImage(oi);
    }

    /**
     * A class for managing the thumbnails in the scroll window down the center
     * of the screen.
     */
    private class ThumbListModel extends AbstractListModel implements
            ListCellRenderer,
            ScannedImageChangeListener,
            ScannedDocumentChangeListener {

        private boolean _viewDeleted;
        public DefaultListCellRenderer _dlcr;
        private ScannedDocumentInterface _sdi;
        private List<ScannedImage> _images;
        private ScannedDocumentsEditor _sde;
        private HTTPComm _comm;

        public ThumbListModel(boolean viewDeleted, ScannedDocumentsEditor sde, HTTPComm comm) {
            this._comm = comm;
            this._sde = sde;
            _viewDeleted = viewDeleted;
            _dlcr = new DefaultListCellRenderer();
            _sdi = null;
            _thumbCache = new HashMap<Integer, byte[]>();
            rebuildImageList();
        }

        /**
         * Returns the proper index into a _sdi document's image list given the
         * index of this thumblist model.
         *
         * @param ix The index of the item in the thumb list
         *
         * @return The index in a document that also represents that image.
         */
        public int getCorrectedIndex(int ix) {
            if (ix < 0) {
                return -1;
            }
            if (_sdi == null) {
                return -1;
            }
            ScannedImage si = this.getImage(ix);
            if (si == null) {
                return -1;
            }

            return _sdi.getPages(true).indexOf(si);
        }

        /**
         * Returns the ScannedImage at the index from a _sdi document, or null.
         * This is similiar to the getCorrectedIndex method.
         *
         * @param i The index into a document and not a list of thumbnails
         *
         * @return The particular page
         */
        public ScannedImage getImageFromAll(int i) {
            if (i < 0) {
                return null;
            }
            if (_sdi == null) {
                return null;
            }
            List<ScannedImage> ll = _sdi.getPages(true);
            if (ll == null) {
                return null;
            }
            if (i > ll.size() - 1) {
                return null;
            }
            return ll.get(i);
        }

        /**
         * Returns the current ScannedDocument interface that this list model is
         * working with or null if it is not working with one.
         *
         * @return the current document or null
         */
        public ScannedDocumentInterface getDocument() {
            return _sdi;
        }

        /**
         * Set the listmodel to either view the deleted states or not
         *
         * @param viewDeleted
         */
        public void setViewDeleted(boolean viewDeleted) {
            this._viewDeleted = viewDeleted;
            rebuildImageList();
        }

        /**
         * Changes the current document that this listModel is viewing the
         * images for. As well, it determines what thumbnail cache elements to
         * keep around.
         *
         * @param sdi
         */
        public void setSelectedDocument(ScannedDocumentInterface sdi) {
            // Reselecting the shown document does nothing, which avoids reloading thumbnails.
            if (_sdi != null && _sdi.equals(sdi)) {
                // already viewing this document
                return;
            }

            // keep the thumbs of the previous document
            HashMap<Integer, byte[]> lastThumbs = new HashMap<Integer, byte[]>();
            if (_sdi != null) {
                _thumbCacheLock.lock();
                try {
                    // The old cache is kept apart so thumbnails already downloaded can be reused
                    // by the new document instead of fetched again.
                    lastThumbs = _thumbCache;
                    _thumbCache = new HashMap<Integer, byte[]>();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    _thumbCacheLock.unlock();
                }
                _sdi.removeScannedDocumentChangeListener(this);
            }

            // forget which full images were already requested
            _iv.clearImageRequests();

            _sdi = sdi;
            if (_sdi != null) {
                _sdi.addScannedDocumentChangeListener(this);

                // fill the thumb cache for all images of the document
                _thumbCacheLock.lock();
                try {
                    for (ScannedImage si : _sdi.getPages(true)) {
                        byte[] data = _SDM.getImageDataFromCache(si.getId());
                        if (data == null) {
                            // not in the cache of the data manager, get it
                            // from the thumbs of the previous document
                            data = lastThumbs.get(si.getId());
                        }
                        if (data != null) {
                            _thumbCache.put(si.getId(), data);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    _thumbCacheLock.unlock();
                }
            } else {
                // not viewing anything, use the old cache, if the new one is empty

                _thumbCacheLock.lock();
                try {
                    // With no document selected the new cache is only replaced if it is still
                    // empty, so thumbnails are not thrown away.
                    if (_thumbCache.size() < 1) {
                        _thumbCache = lastThumbs;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    _thumbCacheLock.unlock();
                }
            }
            rebuildImageList();
        }

        /**
         * Evaluates the images in the document for thumbs that we have not
         * downloaded and asynchronously downloads.
         */
        private void rebuildImageList(

        ) {
            // the images of the current document
            List<ScannedImage> goodImgs = new ArrayList<ScannedImage>();
            List<ScannedImage> neededSIs = new ArrayList<ScannedImage>();
            if (_sdi != null) {
                goodImgs.addAll(_sdi.getPages(_viewDeleted));
            }

            // Display what we have in the thumbcache and download the rest
            _thumbCacheLock.lock();
            try {
                for (ScannedImage si : goodImgs) {
                    byte[] data = _thumbCache.get(si.getId());
                    // An empty byte array counts as missing, like null.
                    if (data == null || data.length < 1) {
                        neededSIs.add(si);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                _thumbCacheLock.unlock();
            }

            if (neededSIs.size() > 0) {
                loadThumbData(neededSIs, goodImgs);
            } else {
                rebuildImageList(goodImgs);
            }
        }

        /**
         * Downloads the missing thumbnails one by one and then swaps in the new list. Each
         * download runs on the event thread through invokeAndWait, so the GUI blocks while one
         * thumbnail is fetched.
         */
        private void loadThumbData(final List<ScannedImage> neededThumbs, final List<ScannedImage> finalList) {
            // set a progress monitor up and start loading images
            IncrementingProgressMonitor pm
                    = new IncrementingProgressMonitor(_sde,
                            "Loading Thumbnails",
                            "",
                            0,
                            neededThumbs.size());
            pm.setMillisToDecideToPopup(50);
            pm.setMillisToPopup(250);
            Thread t = new Thread(
                    new Runnable() {
                @Override
                public void run() {
                    for (final ScannedImage fsi : neededThumbs) {
                        try {
                            SwingUtilities.invokeAndWait(
                                    new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        byte[] data = _SDM.getThumbData(fsi.getId(), fsi.getThumbType(), _io.getComm());
                                        _thumbCacheLock.lock();

                                        try {
                                            _thumbCache.put(fsi.getId(), data);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        } finally {
                                            _thumbCacheLock.unlock();
                                        }
                                        pm.increment();
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                        // A failed thumbnail is reported and the next one is still
                                        // tried; its cell keeps showing "Loading".
                                        MsgDlg.showException(_sde, t, "Error downloading thumbnail image " + fsi.getId());
                                    }
                                }
                            });
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        Thread.yield();
                    }

                    // do a asynch rebuild of the images once they are available
                    SwingUtilities.invokeLater(
                            new Runnable() {
                        @Override
                        public void run() {
                            rebuildImageList(finalList);
                        }
                    });
                }
            });
            t.setName("ScannedDocumentsEditor_downloadThumbData");
            if (Thread.currentThread().getPriority() > 1) {
                t.setPriority(Thread.currentThread().getPriority() - 1);
            }
            t.start();
        }

        /**
         * Replaces the shown images and moves the change listeners from the old images to the new
         * ones, so only shown images cause updates.
         */
        private void rebuildImageList(List<ScannedImage> newList) {
            int oldSize = 0;
            if (_images == null) {
                _images = newList;
                for (ScannedImage si : _images) {
                    si.addChangeListener(this);
                }
            } else {
                oldSize = _images.size();
                for (ScannedImage si : _images) {
                    si.removeChangeListener(this);
                }
                _images = newList;
                for (ScannedImage si : _images) {
                    si.addChangeListener(this);
                }
            }
            if (oldSize > 0) {
                // we cleared it
                fireIntervalRemoved(this, 0, oldSize);
            }
            if (_images.size() > 0) {
                fireIntervalAdded(this, 0, _images.size());
            }
            _sde.recalcRowsInThumbViewer();
        }

        public ScannedImage getImage(int ix) {
            return _images.get(ix);
        }

        public int findImage(ScannedImage si) {
            return _images.indexOf(si);
        }

        @Override
        public Object getElementAt(int i
        ) {
            return getImage(i);
        }

        @Override
        public int getSize(

        ) {
            return _images.size();
        }

        /**
         * A HashMap for finding the thumbnails for the entries in this list.
         */
        final Lock _thumbCacheLock = new ReentrantLock();
        HashMap<Integer, byte[]> _thumbCache;

        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected,
                boolean cellHasFocus

        ) {
            Component jp = _dlcr.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);

            if (value instanceof ScannedImage) {
                ScannedImage si = (ScannedImage) value;
                // display the image thumbnail from the thumb cache
                byte[] imgData = null;
                _thumbCacheLock.lock();

                try {
                    imgData = _thumbCache.get(si.getId());
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    _thumbCacheLock.unlock();
                }

                // The placeholder text is shown until the thumbnail bytes arrive; deleted images
                // are shown in red.
                if (imgData == null
                        || imgData.length < 1) {
                    JLabel panel = new JLabel("Loading\nThumb\n" + si.getId());
                    panel.setOpaque(true);
                    if (isSelected) {
                        panel.setBackground(jp.getBackground());
                    }
                    if (si.getDeleted()) {
                        panel.setForeground(Color.red);
                    } else {
                        panel.setForeground(list.getForeground());

                    }
                    if (cellHasFocus) {
                        panel.setBorder(new EtchedBorder());
                    }
                    return panel;
                } else {
                    // got something to work with, put it on a pannel.
                    JPanel panel = new JPanel(new GridBagLayout());

                    panel.setOpaque(true);

                    // Selected images use the list selection color, selected deleted images
                    // magenta, and deleted ones red.
                    if (isSelected && !si.getDeleted()) {
                        Color c = jp.getBackground();
                        if (c != null) {
                            panel.setBackground(c);
                        }
                    } else if (si.getDeleted() && isSelected) {
                        Color c = Color.MAGENTA;
                        if (c != null) {
                            panel.setBackground(c);
                        }
                    } else if (si.getDeleted()) {
                        Color c = Color.RED;
                        if (c != null) {
                            panel.setBackground(c);
                        }
                    }
                    if (cellHasFocus) {
                        panel.setBorder(
                                new CompoundBorder(
                                        new EtchedBorder(EtchedBorder.RAISED),
                                        new EmptyBorder(2, 2, 2, 2)));
                    } else {
                        panel.setBorder( //
                                new EmptyBorder(3, 3, 3, 3) //
                        );
                    }

                    ImageViewer iv = null;
                    BufferedImage fi;
                    fi = ImageUtils.obtainBufferedImage(imgData, si.getRotation());
                    // If the bytes cannot be decoded, a dark gray 85 by 110 box takes the
                    // thumbnail's place.
                    if (fi == null) {
                        fi = ImageUtils.getCompatableImage(85, 110);
                        if (fi != null) {
                            Graphics2D g = fi.createGraphics();
                            g.setBackground(Color.darkGray);
                            g.clearRect(0, 0, 85, 110);
                        }
                    }
                    iv = new ImageViewer(fi);
                    if (fi != null) {
                        iv.setPreferredSize(new Dimension(85, 110));
                    }
                    panel.add(iv, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE));
                    DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy");
                    DateTimeFormatter dtfTime = DateTimeFormat.forPattern("hh:mm:ss aa");
                    JLabel date = new JLabel(dtf.print(si.getSourceDate()), SwingConstants.CENTER);
                    JLabel time = new JLabel(dtfTime.print(si.getSourceDate()), SwingConstants.CENTER);
                    // The page number is the list position from 1, so it changes when deleted
                    // images are hidden.
                    JLabel pg = new JLabel("Page " + (index + 1), SwingConstants.CENTER);
                    date.setOpaque(false);
                    time.setOpaque(false);
                    pg.setOpaque(false);

                    Font f = date.getFont();
                    f = new Font(f.getFontName(), Font.PLAIN, 12);
                    date.setFont(f);
                    time.setFont(f);
                    pg.setFont(f);

                    Color c = jp.getForeground();
                    date.setForeground(c);
                    time.setForeground(c);
                    pg.setForeground(c);

                    panel.add(date, new GBC(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
                    panel.add(time, new GBC(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
                    panel.add(pg, new GBC(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));

                    JPanel jpadd = new JPanel();
                    jpadd.add(panel);
                    jpadd.setOpaque(false);
                    jpadd.setBorder(new EmptyBorder(1, 1, 2, 2));
                    return jpadd;
                }
            }

            // is not the thing this renderer knows how to handle, send it back
            return jp;
        }

        /**
         * Rebuild the list model and repaint the changed item.
         *
         * @param si The changed item
         * @param changeType The type of change it was
         */
        @Override
        public void scannedImageValueUpdated(ScannedImage si, String changeType) {
            // Any image change, such as rotation or delete, can change which images are visible,
            // so the list is rebuilt first.
            rebuildImageList();
            int index = findImage(si);
            if (index >= 0) {
                fireContentsChanged(this, index, index);
            }

            _sde.recalcRowsInThumbViewer();
        }

        @Override
        public void scannedDocumentValueUpdated(ScannedDocumentInterface sdi, String changeType) {
            rebuildImageList();
            fireContentsChanged(this, 0, (_images != null ? _images.size() : 0));

            _sde.recalcRowsInThumbViewer();
        }
    }

    /**
     * The table model for the documents in this Patient.
     */
    private class DocumentsTableModel extends AbstractTableModel implements ScannedDocumentChangeListener {

        /**
         * All the documents given to this model.
         */
        List<ScannedDocumentInterface> _allDocs;
        /**
         * The model for viewing the table, subset of the _allDocs
         */
        List<ScannedDocumentInterface> _viewDocs;
        /**
         * If we are to display stuff that is marked as deleted.
         */
        private boolean _viewDeleted = false;

        protected DocumentsTableModel(boolean viewDeleted) {
            super();
            _viewDeleted = viewDeleted;
            _allDocs = new ArrayList<ScannedDocumentInterface>();
            rebuildViewList();
        }

        /**
         * Determines if deleted items are seen or not
         *
         * @param viewDeleted
         */
        protected void setViewDeleted(boolean viewDeleted) {
            if (viewDeleted == _viewDeleted) {
                return;
            }
            _viewDeleted = viewDeleted;
            rebuildViewList();
        }

        /**
         * The list is compared first, so an unchanged list does not redo the listeners or redraw
         * the table.
         */
        protected void setDocuments(List<ScannedDocumentInterface> docs) {
            // change the document listeners out
            if (_allDocs.equals(docs)) {
                return;
            }
            for (ScannedDocumentInterface sdi : _allDocs) {
                sdi.removeScannedDocumentChangeListener(this);
            }
            _allDocs.clear();
            _allDocs.addAll(docs);

            for (ScannedDocumentInterface sdi : _allDocs) {
                sdi.addScannedDocumentChangeListener(this);
            }
            rebuildViewList();
        }

        @Override
        public void scannedDocumentValueUpdated(ScannedDocumentInterface sdi, String changeType) {
            // this is called when something within the ScannedDocument needs to be repainted
            //  (such as the delete codition )
            rebuildViewList();
            // The view list is rebuilt first, so the row index refers to the current list.
            int ix = findDocument(sdi);
            if (ix >= 0) {
                fireTableRowsUpdated(ix, ix);
            }
        }

        private void rebuildViewList(

        ) {
            List<ScannedDocumentInterface> nlist = new ArrayList<ScannedDocumentInterface>();
            if (_viewDeleted) {
                nlist.addAll(_allDocs);
            } else {
                for (ScannedDocumentInterface sdi : _allDocs) {
                    if (!sdi.isDeleted()) {
                        nlist.add(sdi);
                    }
                }
            }
            // The table is only redrawn when the visible list really changed.
            if (_viewDocs == null) {
                _viewDocs = nlist;
                fireTableDataChanged();
            } else if (_viewDocs.equals(nlist)) {
                return;
            } else {
                _viewDocs = nlist;
                fireTableDataChanged();
            }
        }

        protected ScannedDocumentInterface getDocument(int row) {
            return _viewDocs.get(row);
        }

        protected int findDocument(ScannedDocumentInterface sdi) {
            return _viewDocs.indexOf(sdi);
        }

        @Override
        public int getRowCount(

        ) {
            return _viewDocs.size();
        }

        @Override
        public int getColumnCount(

        ) {
            return 5; // category, name, date, pages, modified
        }

        @Override
        public Object getValueAt(
                int row,
                int col

        ) {
            // get the ScannedDocument for the current row, and give the appropriate
            // column value for it.

            ScannedDocumentInterface sdi = this.getDocument(row);
            // Without a category, real documents show "** UNCATEGORIZED **" and the undocumented
            // list shows "** SCANS **".
            if (col == 0) {
                // return the category or if null, the defaults
                return sdi.getCategory() == null
                        ? (sdi.actualDocument() ? "** UNCATEGORIZED **" : "** SCANS **")
                        : sdi.getCategory();
            } else if (col == 1) {
                return sdi.getName();
            } else if (col == 2) {
                return DateUtils.formatJodaHumanDate(sdi.getDate());
            } else if (col == 3) { 
                // return the page count, with or without deleted elements
                String sval = "";
                int total = sdi.getPages(true).size();
                int good = sdi.getPages(false).size();
                // For example, 5 pages with 2 deleted show as "5 (2 deleted)" when deleted pages
                // are visible, and as 3 otherwise.
                int bad = total - good;
                if (_viewDeleted) {
                    if (bad > 0) {
                        sval = "" + total + " (" + bad + " deleted)";
                    } else {
                        sval = "" + total;
                    }
                } else {
                    sval = "" + good;
                }
                return sval;
            } else if (col == 4) { 
                return sdi.needsSync();
            } else {
                return "INVALID COLUMN " + col;
            }

        }

        @Override
        public String getColumnName(int col

        ) {
            if (col == 0) {
                return "Category";
            } else if (col == 1) {
                return "Name";
            } else if (col == 2) {
                return "Date";
            } else if (col == 3) { // page count and total count
                return "Pages";
            } else if (col == 4) {
                return "Modified";
            }

            return "UNKNOWN COL " + col;
        }

        @Override
        public void setValueAt(Object val, int r, int c

        ) {
            System.err.println("ChartPanel Tabled asked to set " + r + "," + c + " to '" + val + "'");
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            // no editing from here
            return false;
        }

        @Override
        public Class<?> getColumnClass(int c) {
            if (c == 0) { 
                // category            
                return String.class;
            } else if (c == 1) { 
                // name
                return String.class;
            } else if (c == 2) { 
                // date
                return DateTime.class;
            } else if (c == 3) { 
                // pages
                return String.class;
            } else if (c == 4) { //needs save
                return Boolean.class;
            } else {
                return null;
            }
        }
    }

    /**
     * A document wrapper around the images of the patient that are not
     * assigned to any document.
     */
    protected class NoDocumentAssigned implements ScannedDocumentInterface {

        private Patient _patient;
        private Session _session;
        private List<ScannedDocumentChangeListener> _listeners;
        private ScannedDataManager _sdm;

        public void removeAll(

        ) {
            notifyListeners("CLEARED");
        }

        /**
         * Public constructor that creates a new NoDocumentAssigned document
         * instance.
         *
         * @param session The current Session
         * @param documentlessimages The list of images without a document,
         * the pages are read from the data manager instead.
         * @param patient The Patient
         */
        public NoDocumentAssigned(
                Session session,
                List<ScannedImage> documentlessimages,
                Patient patient

        ) {
            _session = session;
            _patient = patient;
            _listeners = new ArrayList<ScannedDocumentChangeListener>();
            _sdm = ScannedDataManager.singleton(_session);
        }

        /**
         * Return the Patient that all the images are assigned to.
         */
        public Patient getPatient(

        ) {
            return _patient;
        }

        /** Return the id of the Patient that owns the images. */
        @Override
        public int getPatientId(

        ) {
            return _patient.getId();
        }

        @Override
        public ScanningCategory getCategory(

        ) {
            return null;
        }
        /** Name of the part of the document */

        @Override
        public String getName(

        ) {
            return "UNDOCUMENTED SCANS";
        }
        /** Information about the image that is specified by the user. */

        @Override
        public String getInfo(

        ) {
            return "Default location for newly scanned images.";
        }

        @Override
        public void setInfo(String info
        ) {
            throw new UnsupportedOperationException("Unable to set info on the undocumented images list");
        }

        @Override
        public void setCategory(ScanningCategory sc
        ) {
            throw new UnsupportedOperationException("Unable to set category on the undocumented images list");
        }

        @Override
        public void setName(String name) {
            throw new UnsupportedOperationException("Unable to set name on the undocumented images list");
        }

        @Override
        public void setDate(DateTime newDate) {
            throw new UnsupportedOperationException("Unable to set date on the undocumented images list");
        }

        @Override
        public DateTime getDate(

        ) {
            return null;
        }
        /** The undocumented images list is never deleted */

        @Override
        public boolean isDeleted(

        ) {
            return false;
        }
        /** Return the images without a document, sorted by id */

        @Override
        public List<ScannedImage> getPages(boolean deleted
        ) {
            // Built anew on each call from the images in the data manager, sorted by id, so this
            // has no page order of its own.
            List<ScannedImage> ll = new ArrayList<ScannedImage>();
            for (ScannedImage si : _sdm.getCurrentImages(getPatientId())) {
                if (si.getDocumentId() == 0) {
                    if (deleted) {
                        ll.add(si);
                    } else {
                        if (!si.getDeleted()) {
                            ll.add(si);
                        }
                    }
                }
            }
            Collections.sort(ll, new IdUtils.OrderById());
            return ll;
        }

        @Override
        public void changePatient(Patient p) {
            throw new UnsupportedOperationException("Undocumented Scanned Images does not support patient changes");
        }

        public void changeCategory(ScanningCategory sc

        ) {
            throw new UnsupportedOperationException("Undocumented Scanned Images does not support category changes");
        }

        public void changeName(String newName
        ) {
            throw new UnsupportedOperationException("Undocumented Scanned Images does not support name changes");
        }

        public void changeInfo(String newInfo
        ) {
            throw new UnsupportedOperationException("Undocumented Scanned Images does not support info changes");
        }

        public void changeDate(DateTime d
        ) {
            throw new UnsupportedOperationException("Undocumented Scanned Images does not support date changes");
        }

        @Override
        public void delete(

        ) {
            throw new UnsupportedOperationException("Undocumented Scanned Images does not support deletion operations");
        }

        @Override
        public void undelete(

        ) {
            throw new UnsupportedOperationException("Undocumented Scanned Images does not support deletion operations");
        }

        @Override
        public boolean containsImage(ScannedImage image
        ) {
            return getPages(true).contains(image);
        }

        @Override
        public void addScannedDocumentChangeListener(ScannedDocumentChangeListener sdcl
        ) {
            if (!_listeners.contains(sdcl)) {
                _listeners.add(sdcl);
            }
        }

        @Override
        public void removeScannedDocumentChangeListener(ScannedDocumentChangeListener sdcl
        ) {
            _listeners.remove(sdcl);
        }

        @Override
        public boolean sync(HTTPComm comm) {
            try {
                // Syncs all the data the data manager holds, not just the undocumented images.
                _SDM.syncAll(comm);
            } catch (Throwable t) {
                MsgDlg.showException(ScannedDocumentsEditor.this, t, "Error syncing scanned documents and images");
                return false;
            }
            return true;
        }

        @Override
        public boolean needsSync(

        ) {
            for (ScannedImage si : getPages(true)) {
                if (si.needsSync()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void deleteImage(ScannedImage si) {
            if (getPages(false).contains(si)) {
                si.setDeleted(true);
            }
        }

        @Override
        public void removeImage(ScannedImage image

        ) {
            // Nothing is removed here; the image leaves this list when another document sets its
            // document id, so only listeners are told.
            notifyListeners("PagesChanged");
        }

        private void notifyListeners(String desc
        ) {
            for (ScannedDocumentChangeListener sdcl : _listeners) {
                sdcl.scannedDocumentValueUpdated(this, desc);
            }
        }

        @Override
        public void moveImageDownOne(ScannedImage image) {
            throw new UnsupportedOperationException("Undocumented Scanned Images do not support document position information");
        }

        @Override
        public void moveImageUpOne(ScannedImage image) {
            throw new UnsupportedOperationException("Undocumented Scanned Images do not support document position information");
        }

        @Override
        public void insertAllAt(List<ScannedImage> images,
                int pos
        ) {
            throw new UnsupportedOperationException("Undocumented Scanned Images do not support document position  information");
        }

        @Override
        public void prependAll(List<ScannedImage> images
        ) {
            // Positions are not supported, so this throws through insertAllAt.
            insertAllAt(images, 0);
        }

        @Override
        public void prependImage(ScannedImage image
        ) {
            // Giving the image document id 0 is what makes it part of this list.
            image.setDocumentId(0);
            notifyListeners("PagesChanged");
        }

        @Override
        public void appendImage(ScannedImage image

        ) {
            image.setDocumentId(0);
            notifyListeners("PagesChanged");
        }

        @Override
        public int getId(

        ) {
            return 0;
        }

        @Override
        public boolean actualDocument(

        ) {
            return false;
        }
    }

    /**
     * A simple thread for managing the saving of the scanned images to the
     * server in a background setting.
     */
    private class ImageSavingThread extends Thread {

        /**
         * Used to show that we should run
         */
        boolean _run = true;
        /**
         * Controls access to the _run boolean
         */
        final Lock _runLock = new ReentrantLock();
        /**
         * A separate runnable that should be run after this thread is finished
         * execution.
         */
        Runnable _whenFinished;
        /**
         * The editor we notifiy when done.
         */
        ScannedDocumentsEditor _sde;
        /**
         * The que we pull objects from for saving
         */
        ImageDataQueue _que;

        /**
         * Creates a new image saving thread.
         *
         * @param sde
         */
        public ImageSavingThread(ScannedDocumentsEditor sde) {
            super();
            _run = true;
            _sde = sde;
            _que = sde.getImportQue();
        }

        /**
         * Stop the thread and run a runnable upon the termination
         */
        public void stopRunning(Runnable r) {
            // The runnable is stored before the flag is cleared, so cleanUp sees it once the loop
            // ends.
            this._whenFinished = r;
            stopRunning();
        }

        /**
         * Tell the saving thread to stop.
         */
        public void stopRunning(

        ) {
            _runLock.lock();
            try {
                _run = false;
            } finally {
                _runLock.unlock();
            }
        }

        public boolean keepRunning(

        ) {
            boolean running = false;
            _runLock.lock();
            try {
                running = _run;
            } finally {
                _runLock.unlock();
            }
            return running;
        }

        @Override
        public void run(

        ) {
            int nPri = 0;
            int priority = this.getPriority();
            // Five below the start priority, but not below 1.
            nPri = priority - 5 > 1 ? priority - 5 : 1;
            setPriority(nPri);

            // try to operate on objects from the que, creating thumbnails
            // for imagedata objects and saving
            if (_que != null) {
                while (this.keepRunning()) {
                    ImageData imgdata;
                    try {
                        // A one second poll lets the loop notice a stop request even while the
                        // queue is empty.
                        imgdata = _que.poll(1, TimeUnit.SECONDS);
                        if (imgdata != null) {
                            handleImageData(imgdata);
                        }
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // release references and notify the editor
            cleanUp();
        }

        /**
         * Creates the thumbnail and queues the image for saving.
         *
         * @param imgdata
         */
        private void handleImageData(ImageData imgdata) {
            ImageData t = null;
            t = ImageUtils.getThumbnail(imgdata);
            new ImageSaver(//
                    _sde, //
                    t, // thumbnail
                    imgdata // fullsize  
            ).addToQue();
        }

        /**
         * Runs when the loop ends: starts the stop callback on its own thread and asks the editor
         * to join this thread on the event thread.
         */
        private void cleanUp(

        ) {
            final ScannedDocumentsEditor temp = _sde;
            _sde = null;
            // If there is an external runnable that we need to run, do so in
            // another thread.
            if (_whenFinished != null) {
                new Thread(_whenFinished).start();
            }

            // let the editor wait for this thread on the event thread
            SwingUtilities.invokeLater(
                    new Runnable() {
                @Override
                public void run() {
                    temp.savingThreadFinished();
                }
            });
        }
    }

    /**
     * Saves an image with its thumbnail to the server, run on the background
     * transaction executer.
     */
    private class ImageSaver implements Runnable {

        private ScannedDocumentsEditor _sde;
        private ImageData _img;
        private ImageData _thumb;

        /**
         *
         * @param sde The ScannedDocumentEditor that we sending this to
         * @param thumb the thumb data of the image to be saved
         * @param img the full data of the image
         */
        public ImageSaver(
                ScannedDocumentsEditor sde,
                ImageData thumb,
                ImageData img

        ) {
            _sde = sde;
            _thumb = thumb;
            _img = img;
        }

        /**
         * Add this runnable to the processing que.
         *
         * @return true if it was added properly, this does not guarantee
         * success of the save
         */
        public boolean addToQue(

        ) {
            boolean ret = false;
            _bte_lock.lock();
            try {
                // Throws RejectedExecutionException once the executor is shut down, or
                // NullPointerException when it is null; both are reported and false is returned.
                _backgroundTransactionExecuter.execute(this);
                ret = true;
            } catch (Throwable t) {
                SwingUtilities.invokeLater(
                        new Runnable() {
                    @Override
                    public void run() {
                        MsgDlg.showException(_sde, t, "Error queing newly scanned image for saving.");
                    }
                });
            } finally {
                _bte_lock.unlock();
            }
            return ret;
        }

        @Override
        public void run() {
            // run this through the background io, saving the data into
            // the scanning data manager
            int patientid = _sde.getPatient().getId();
            int docid = 0;
            Object o = _img.extraData().get(ImageData.SAVEINDOC);

            // The target document can be given as a document object or as an Integer id; any other
            // value leaves the image undocumented.
            if (o != null) {
                if (o instanceof ScannedDocumentInterface) {
                    docid = ((ScannedDocumentInterface) o).getId();
                } else if (o instanceof Integer) {
                    docid = ((Integer) o).intValue();
                } else {
                    System.err.println(
                            "Do not know what to do with ImageData doc info '" //
                            + ImageData.SAVEINDOC //
                            + "' of '" + o //
                            + "' a '" + o.getClass() + "'");
                }
            }

            int pagePosition = 0;// 0 = append

            ScannedDocument tmpsd = null;
            if (docid != 0) {
                // find the document
                for (ScannedDocument sd : _SDM.getCurrentDocs(patientid)) {
                    if (sd.getId() == docid) {
                        tmpsd = sd;
                    }
                }
                // A document that is no longer known sends the image to the undocumented list.
                if (tmpsd == null) {
                    System.err.println("Unable to find ScannedDocument for " + docid);
                    docid = 0;
                }
            }

            MilanIO io = null;
            ScannedImage si = null;
            // The lock is held for the whole upload, so background IO use is one at a time across
            // all editors.
            _bio_lock.lock();
            try {
                io = _io.getBackgroundIO(null);
                HTTPComm comm = io.getComm();
                si = _SDM.createImage(patientid, docid, pagePosition, _thumb, _img, comm);

            } catch (Throwable t) {
                SwingUtilities.invokeLater(
                        new Runnable() {
                    @Override
                    public void run() {
                        MsgDlg.showException(_sde, t, "Error sending new image to server");
                    }
                });
            } finally {
                _bio_lock.unlock();
                if (io != null) {
                    try {
                        _io.putBackgroundIO(io);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ScannedDocumentsEditor.class.getName()).log(Level.SEVERE, "Error returning BackgroundIO to MilanIO obj", ex);
                    }
                    io = null;
                }
            }

            // if the image was created, also put it in the thumbnail cache
            if (si != null) {
                if (_thumbListModel != null) {
                    _thumbListModel._thumbCacheLock.lock();
                    try {
                        // The new thumbnail goes into the cache right away, so the new image does
                        // not need a download.
                        _thumbListModel._thumbCache.put(si.getId(), _thumb.getData());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        _thumbListModel._thumbCacheLock.unlock();
                    }
                }

                final ScannedImage fsi = si;
                final ScannedDocument fsd = tmpsd;
                final ScannedDocumentsEditor sdeadd = _sde;
                if (_sde != null) {
                    SwingUtilities.invokeLater(
                            new Runnable() {
                        @Override
                        public void run() {
                            // without a document the image goes to the
                            // undocumented images
                            if (fsd != null) {
                                sdeadd.imageAddedToDocument(fsd, fsi);
                            } else {
                                sdeadd.imageAdded(fsi);
                            }
                            sdeadd.incrementSaveCount();
                        }
                    });
                }
            }
            // The editor reference is dropped after the run so this queued task does not keep the
            // editor alive.
            _sde = null;
        }
    }

    /**
     * This is the component that provides the actual image viewing on this
     * editor.
     */
    private class ScannedImageViewer extends ImageViewer implements ScannedImageChangeListener {

        /**
         * This is the image that we are currently viewing
         */
        private ScannedImage _image = null;
        private HashMap<Integer, Boolean> _loadRequested = new HashMap<Integer, Boolean>();

        public ScannedImageViewer() {
            super(NO_SCANNEDIMAGE_SELECTED);
        }

        public void setScannedImage(ScannedImage image) {
            if (_image != null) {
                _image.removeChangeListener(this);
            }
            this._image = image;
            if (_image != null) {
                _image.addChangeListener(this);

                // load the data either from the cache or from the server
                byte[] data = _SDM.getImageDataFromCache(image.getId());
                if (data != null && data.length >= 1) {
                    this.setViewImage(ImageUtils.obtainBufferedImage(data, image.getRotation()));
                } else {
                    // A request already made for this image is not sent again; the view keeps its
                    // current picture.
                    if (_loadRequested.containsKey(_image.getId())
                            && _loadRequested.get(_image.getId()) != null
                            && _loadRequested.get(_image.getId()).booleanValue()
                            == true) {
                        // was already asked to load the image
                        return;
                    } else {
                        _bte_lock.lock();
                        ThreadPoolExecutor execr = null;
                        try {
                            execr = _backgroundTransactionExecuter;
                        } finally {
                            _bte_lock.unlock();
                        }
                        // Without an executor nothing is requested, and the loading picture stays
                        // until another selection.
                        if (execr != null) {
                            try {
                                // load the image in the background
                                final int id = _image.getId();
                                final ScannedImage fsi = _image;
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        byte[] data = null;
                                        MilanIO io = null;
                                        _bio_lock.lock();
                                        try {
                                            io = _io.getBackgroundIO(null);
                                            // load the data
                                            data = _SDM.getImageData(fsi.getId(), fsi.getImageType(), io.getComm());
                                            // send it back to the gui
                                            final byte[] dataF = data;
                                            SwingUtilities.invokeLater(
                                                    new Runnable() {
                                                @Override
                                                public void run() {
                                                    setViewImageFor(fsi, dataF);
                                                }
                                            });

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            _bio_lock.unlock();
                                            if (io != null) {
                                                try {
                                                    _io.putBackgroundIO(io);
                                                } catch (InterruptedException ex) {
                                                    Logger.getLogger(ScannedDocumentsEditor.class.getName()).log(Level.SEVERE, "Error returning BackgroundIO to MilanIO obj", ex);
                                                }
                                                io = null;
                                            }
                                        }
                                    }
                                };

                                execr.execute(r);
                                // The request is marked only after it was accepted, so a rejected
                                // request can be retried later.
                                _loadRequested.put(id, true);
                            } catch (Exception i) {
                                i.printStackTrace();
                            }
                        }
                        this.setViewImage(SCANNEDIMAGE_LOADING);
                    }
                }
            } else {
                this.setViewImage(NO_SCANNEDIMAGE_SELECTED);
            }
            this.repaint();
        }

        /**
         * Clears the image requests so that when we move to a different list
         * all the image requests are cleared out.
         */
        public void clearImageRequests() {
            _loadRequested.clear();
        }

        /**
         * If the image is still the one that user is viewing then set the Image
         * data.
         */
        protected void setViewImageFor(ScannedImage fsi, byte[] dataF) {
            // Only the image still being viewed is replaced; a late answer for an earlier
            // selection is dropped.
            if (_image != null && _image.getId() == fsi.getId()) {
                this.setViewImage(ImageUtils.obtainBufferedImage(dataF, fsi.getRotation()));
            } else {
                System.out.println("Image data finally loaded for image no longer being viewed");
            }
        }

        @Override
        public void scannedImageValueUpdated(ScannedImage si, String changeType) {
            if (_image != null) {
                byte[] data = _SDM.getImageDataFromCache(_image.getId());
                if (data != null && data.length >= 1) {
                    this.setViewImage(ImageUtils.obtainBufferedImage(data, si.getRotation()));
                } else {
                    this.setViewImage(SCANNEDIMAGE_LOADING);
                }
            } else {
                this.setViewImage(NO_SCANNEDIMAGE_SELECTED);
            }
            this.repaint();
        }
    }

    /**
     * Stops the scanning and sends the remaining background work to the
     * server, then returns the editor to offline mode.
     */
    private class prepLogoutBackgroundIO extends Thread {

        logoutShutdownHook shutdownhook;
        ProgressMonitor pm;
        boolean handled_cancel_request = false;

        public prepLogoutBackgroundIO() {
            super();
            // Creating the worker registers its hook as the global shutdown thread, so each
            // initialization replaces the previous hook.
            setShutdownThread(shutdownhook = new logoutShutdownHook(this));
            pm = null;
        }

        public void runFromShutdown(

        ) {
            // A thread can only be started once, so a worker already running is just awaited by
            // the hook.
            if (this.isAlive()) {
                System.out.println("was running logout code before global shutdown called");
            } else {
                System.out.println("running preplogout from global shutdown");
                try {
                    start();
                } catch (Throwable t) {
                    System.err.println("prepLogoutBackgroundIO runfromshutdown error");
                    t.printStackTrace();
                }
            }
        }

        protected synchronized void stopProgressMonitor() {
            if (pm != null) {
                pm.close();
                pm = null;
            }
        }

        protected synchronized void startProgressMonitor(ThreadPoolExecutor ppexe) {
            stopProgressMonitor();
            pm = new ProgressMonitor(ScannedDocumentsEditor.this._chartPanel, //
                    "Sending remaining Image operations to server", //
                    "", 0, (int) ppexe.getTaskCount());
            pm.setMillisToDecideToPopup(100);
            pm.setMillisToPopup(500);
            handled_cancel_request = false;
        }

        private synchronized ProgressMonitor getPM() {
            return pm;
        }

        @Override
        public void run(

        ) {
            final ScannedDocumentsEditor currentSDE = shutdownhook._currentSDE;
            if (currentSDE != null) {
                final AtomicInteger shutdownphase = new AtomicInteger(0);
                Runnable cleanupfinsihed = new Runnable() {
                    @Override
                    public void run() {
                        shutdownphase.incrementAndGet(); // 0->1 here
                    }
                };
                currentSDE.requestScanningStop(cleanupfinsihed);
                // Waits for the three stop steps, polling every 250 ms; the callback moves the
                // phase from 0 to 1.
                boolean compareAndSet = shutdownphase.compareAndSet(1, 2);
                while (!compareAndSet) {
                    try {
                        sleep(250);
                    } catch (InterruptedException i) {
                    }
                    compareAndSet = shutdownphase.compareAndSet(1, 2);
                }
                try {
                    sleep(250);
                } catch (InterruptedException ex) {
                }
            }
            // try the background transaction executer until it is empty, 
            runPhase2();
        }

        public void runPhase2() {
            // try the background transaction executer until it is empty,
            // or the user cancels....
            ThreadPoolExecutor ppexe = null;
            _bte_lock.lock();
            try {
                ppexe = _backgroundTransactionExecuter;
            } finally {
                _bte_lock.unlock();
            }
            if (ppexe != null) {
                // shutdown accepts no new tasks but still runs the queued ones; new saves get
                // rejected from here on.
                ppexe.shutdown();
                startProgressMonitor(ppexe);
                while (!ppexe.isTerminated()) {
                    // show the user what we are doing
                    int max = (int) ppexe.getTaskCount();
                    int cur = (int) ppexe.getCompletedTaskCount();

                    ProgressMonitor lpm = getPM();
                    if (lpm != null) {
                        final ProgressMonitor fpm = lpm;
                        final int fmax = max;
                        final int fcur = cur;
                        SwingUtilities.invokeLater(
                                new Runnable() {
                            @Override
                            public void run() {
                                fpm.setMaximum(fmax);
                                fpm.setProgress(fcur);
                                fpm.setNote("" + (fmax - fcur) + " Image operations remaining");
                            }
                        });
                    }

                    try {
                        ppexe.awaitTermination(1, TimeUnit.SECONDS);
                        boolean stopisowned;
                        // Only one cancel question is open at a time; handled_cancel_request is
                        // cleared again when the monitor is replaced.
                        synchronized (this) {
                            stopisowned = handled_cancel_request;
                        }
                        if (lpm != null //
                                && stopisowned == false //
                                ) {
                            if (lpm.isCanceled()) {
                                synchronized (this) {
                                    handled_cancel_request = true; // only allow one cancel request
                                }
                                final ThreadPoolExecutor pexe = ppexe;
                                final int remaining = (int) (pexe.getTaskCount() - pexe.getCompletedTaskCount());
                                final prepLogoutBackgroundIO tpexe = this;
                                SwingUtilities.invokeLater(
                                        new Runnable() {
                                    @Override
                                    public void run() {

                                        int answer = JOptionPane.showConfirmDialog(_chartPanel,
                                                "There are at least "
                                                + remaining
                                                + " remaining image operations,\n"
                                                + "being sent to the server.\n"
                                                + "If you cancel now, you may need to rescan "
                                                + "any pages that have not been saved later.\n"
                                                + "(The images operations are still in the "
                                                + "process of being sent to the server for processing)"
                                                + "\n\nOK to discard scans and image changes?",
                                                "Discard unsaved Scans and Image Changes?", // title
                                                JOptionPane.OK_CANCEL_OPTION,
                                                JOptionPane.WARNING_MESSAGE
                                        );
                                        if (answer == JOptionPane.OK_OPTION) {
                                            // shutdownNow drops the queued uploads; their images
                                            // are not saved.
                                            List<Runnable> lll = pexe.shutdownNow();
                                            System.err.println("User canceled " + lll.size() + " transaction operations in secondary io shutdown thread");
                                        } else {
                                            // create a new progress monitor to show what we are doing
                                            tpexe.startProgressMonitor(pexe);
                                        }
                                    }
                                });
                            }
                        }
                        Thread.yield();
                    } catch (InterruptedException ee) {
                        System.out.println("Was interupted while awaitingTermination on ScannedDocumentEditor._backgroundTransactionExecuter");
                    }
                }
                // finish closing, show it 100% complete
                final int max = (int) ppexe.getTaskCount();
                final ProgressMonitor spm = getPM();

                final prepLogoutBackgroundIO tpexe = this;

                if (spm != null) {
                    SwingUtilities.invokeLater(
                            new Runnable() {
                        @Override
                        public void run() {
                            spm.setMaximum(max);
                            spm.setProgress(max);
                            spm.close();
                            tpexe.stopProgressMonitor();
                        }
                    });
                }

                // Both locks are taken in the same order as initializeData, bio before bte, to
                // avoid deadlock.
                _bio_lock.lock();
                try {
                    _bte_lock.lock();
                    try {
                        _backgroundTransactionExecuter = null;
                    } finally {
                        _bte_lock.unlock();
                    }
                    // Clearing the flag lets the next initialization register a new worker and
                    // hook.
                    _bioInitialized.set(false);
                } finally {
                    _bio_lock.unlock();
                }

                // switch over to offline mode with the gui
                SwingUtilities.invokeLater(
                        new Runnable() {
                    @Override
                    public void run() {
                        goOffline();
                    }
                });
            }
            setShutdownThread(null);
        }
    }

    /**
     * A shutdown hook that starts the logout worker thread and waits for it
     * to finish.
     */
    private class logoutShutdownHook extends Thread {

        private prepLogoutBackgroundIO _workerThread;
        public ScannedDocumentsEditor _currentSDE;

        public logoutShutdownHook(prepLogoutBackgroundIO wt) {
            super();
            this._workerThread = wt;
            _currentSDE = null;
        }

        @Override
        public void run(

        ) {
            System.out.println("ScannedDocumentEditor.shutdownhook: Started");
            // ask the background thread to start running, unless it already
            // is running
            _workerThread.runFromShutdown();
            System.out.println("ScannedDocumentEditor.shutdownhook: Asked worker thread to start");
            // wait for the worker thread to finish
            while (_workerThread.isAlive()) {
                try {
                    _workerThread.join();
                } catch (InterruptedException ie) {
                }
                Thread.yield();
            }
            System.out.println("ScannedDocumentEditor.shutdownhook: Worker thread finished");
            System.out.println("ScannedDocumentEditor.shutdownhook: Finished");
        }
    } // end of shutdown hook

    private class ScannedDocumentPrintable implements Printable, Pageable {

        private java.util.Map<ScannedImage, byte[]> _imageData;
        private List<ScannedImage> _images;

        public ScannedDocumentPrintable(
                List<ScannedImage> images,
                java.util.Map<ScannedImage, byte[]> imageData
        ) {
            _images = images;
            _imageData = imageData;
        }

        @Override
        public int getNumberOfPages() {
            return _images.size();
        }

        @Override
        public PageFormat getPageFormat(int pageIndex) {
            // return a pageFormat, landscape if the image is wider than high,
            // on letter or legal paper depending on which aspect ratio is
            // closer to the image's.
            ScannedImage si = _images.get(pageIndex);
            BufferedImage tmp = ImageUtils.obtainBufferedImage(_imageData.get(si), si.getRotation());
            if (tmp == null) {
                return new PageFormat();
            }
            int w = tmp.getWidth();
            int h = tmp.getHeight();
            boolean flipdim = false;
            tmp = null;

            float myratio = (float) w / (float) h;
            if (myratio > 1) {
                myratio = (float) h / (float) w;
                flipdim = true;
            }

            // Compares the image's short to long side ratio with Letter (8.5 by 11) and Legal (8.5
            // by 14), and picks the paper that is closer. For example, a ratio of 0.70 is 0.0053
            // from Letter squared and 0.0086 from Legal, so Letter is chosen.
            float a1 = 0.77272725f; // 8.5 / 11
            float a2 = 0.60714287f; // 8.5 / 14
            float t1 = a1 - myratio;
            float t2 = a2 - myratio;
            t1 = t1 * t1;
            t2 = t2 * t2;

            PageFormat pf = new PageFormat();
            Paper p = new Paper();
            System.err.println("On pageIndex " + pageIndex + " x11r=" + a1 + " and x14r" + "=" + a2 + " with myratio " + myratio + ", t1=" + t1 + ", t2=" + t2);
            if (t1 < t2) {
                // Paper sizes are in points, 72 per inch.
                p.setSize(8.5 * 72, 11 * 72);
            } else {
                p.setSize(8.5 * 72, 14 * 72);
            }
            // The imageable area covers the whole sheet, with no margins.
            p.setImageableArea(0, 0, p.getWidth(), p.getHeight());
            pf.setPaper(p);

            int orientation = flipdim
                    ? PageFormat.LANDSCAPE
                    : PageFormat.PORTRAIT;
            pf.setOrientation(orientation);

            return pf;
        }

        @Override
        public Printable getPrintable(int pageIndex) {
            ScannedImage si = _images.get(pageIndex);

            return this;
        }

        @Override
        public int print(
                Graphics g,
                PageFormat pf,
                int pageIndex

        ) {
            ScannedImage si = null;
            try {
                si = _images.get(pageIndex);
            } catch (Exception e) {
            }
            if (si == null) {
                return Printable.NO_SUCH_PAGE;
            }
            byte[] data = _imageData.get(si);
            if (data == null) {
                return Printable.NO_SUCH_PAGE;
            }
            if (data.length < 1) {
                return Printable.NO_SUCH_PAGE;
            }
            BufferedImage origImg = ImageUtils.obtainBufferedImage(data, si.getRotation());
            // get a graphics 2d device so that we have better control on the image sizes
            // and things.
            Graphics2D g2 = (Graphics2D) g.create();

            // set better rendering constraints
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            Rectangle2D.Double rPaper = new Rectangle2D.Double(
                    0,
                    0,
                    pf.getPaper().getWidth(),
                    pf.getPaper().getHeight()
            );

            Rectangle2D.Double rImg = new Rectangle2D.Double(
                    0,
                    0,
                    origImg.getWidth(),
                    origImg.getHeight()
            );

            double xscale = rPaper.width / rImg.width;
            double yscale = rPaper.height / rImg.height;

            // scale the image to fit the page
            xscale = Math.min(pf.getWidth() / origImg.getWidth(), pf.getHeight() / origImg.getHeight());
            yscale = xscale;

            AffineTransform at = AffineTransform.getScaleInstance(xscale, yscale);
            g2.drawRenderedImage(origImg, at);
            g2.dispose();

            return Printable.PAGE_EXISTS;
        }
    }

    /**
     * Used to run a long running operation to get all the image data to print
     * in the background transaction executer, which has access to the
     * BackgroundIO.
     */
    private class ScannedDocumentPrintableCreator implements Callable<ScannedDocumentPrintable> {

        private ScannedDocumentInterface _sd;
        private ProgressMonitor _pm;
        private List<ScannedImage> _pages;

        /**
         * Creates a new instance of this object that is created through the
         * printDocument call from the gui.
         *
         * @param sdi The document to obtain images to print for.
         */
        public ScannedDocumentPrintableCreator(ScannedDocumentInterface sdi) {
            // Only non-deleted pages are printed, in document order.
            _sd = sdi;
            _pages = _sd.getPages(false);
            if (_pages.size() < 1) {
                // we can not return anything useful without pages.
                throw new IllegalArgumentException("Was not given a Document with any pages");
            }
            _pm = new ProgressMonitor(_chartPanel, //
                    "Loading all Page Image Data for Printing '" + _sd.getName() + "'",
                    "Waiting for Server Access to Images",
                    0,
                    _pages.size() //
            );
            _pm.setMillisToDecideToPopup(250);
            _pm.setMillisToPopup(750);
        }

        /**
         * Clears the progress monitor that we are using to track progress.
         */
        public void clearProgressMonitor(

        ) {
            if (_pm != null) {
                _pm.setProgress(_pm.getMaximum());
                _pm.close();
            }
        }

        @Override
        public ScannedDocumentPrintable call(

        ) {
            // gather up all the image data to build the SDP from
            java.util.Map<ScannedImage, byte[]> imgMap = new HashMap<ScannedImage, byte[]>();
            MilanIO io = null;
            int cur = 0;
            // Holds the background IO lock for all pages. Pages in the cache are used directly;
            // the others are downloaded.
            _bio_lock.lock();
            try {
                io = _io.getBackgroundIO(null);
                HTTPComm comm = io.getComm();

                byte[] data = null;
                for (ScannedImage si : _pages) {
                    data = _SDM.getImageDataFromCache(si.getId());
                    if (data != null && data.length >= 1) {
                        imgMap.put(si, data);
                    } else {
                        imgMap.put(si, _SDM.getImageData(si.getId(), si.getImageType(), comm));
                    }
                    if (_pm != null) {
                        _pm.setProgress(++cur);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If a page fails, the pages collected so far are still returned, and the missing
                // ones print as NO_SUCH_PAGE.
                showExceptionLater(e, "Error obtaining all the images for printing");
            } finally {
                _bio_lock.unlock();

                if (io != null) {
                    try {
                        _io.putBackgroundIO(io);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ScannedDocumentsEditor.class.getName()).log(Level.SEVERE, "Error returning BackgroundIO to MilanIO object", ex);
                    }
                    io = null;
                }
                if (_pm != null) {
                    _pm.setProgress(_pm.getMaximum());
                    _pm.close();
                }
            }
            // the pages are the non deleted images of the document
            return new ScannedDocumentPrintable(_pages, imgMap);
        }
    }

    private class DocumentCreationDialog extends JDialog {

        HTTPComm _comm;
        ScannedDocumentsEditor _sde;
        Patient _patient;
        ScannedDocumentInterface _sd;
        Session _session;
        JComboBox _catbox;
        JTextField _name;
        JTextField _date;
        JTextArea _info;
        DateTimeFormatter _dtf = DateUtils.JODA_LOCALDATE;
        DateTimeFormatter _dtfTime = DateUtils.JODA_DATETIME_FMT;

        public DocumentCreationDialog(
                Session session,
                ScannedDocumentsEditor sde,
                Patient patient,
                HTTPComm comm,
                List<Object> catsToShow,
                ScannedDocumentInterface docToImport

        ) {
            super(
                    (JFrame) sde.getTopLevelAncestor(),
                    docToImport == null ? "Create new Document" : "Edit Document",
                    true);
            setLayout(new GridBagLayout());
            _session = session;
            _comm = comm;
            _sde = sde;
            _patient = patient;
            _sd = docToImport;
            _catbox = new JComboBox(catsToShow.toArray());
            _name = UIUtils.createTextField(0);
            _info = UIUtils.createTextArea(4, 30);
            _date = UIUtils.createTextField(20);
            _date.setText(_dtfTime.print(new DateTime()));
            JLabel catl = new JLabel("Category");
            JLabel namel = new JLabel("Name");
            JLabel datel = new JLabel("Date");
            JLabel infol = new JLabel("Additional Info");

            AbstractAction cancel = new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            };
            AbstractAction ok = new AbstractAction("Ok") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ok();
                }
            };

            JButton jb = null;

            jb = new JButton(ok);
            add(namel, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            add(_name, new GBC(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            add(catl, new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            add(_catbox, new GBC(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            add(datel, new GBC(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            add(_date, new GBC(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            add(infol, new GBC(0, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            add(_info, new GBC(0, 4, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

            add(jb, new GBC(0, 5, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            jb = new JButton(cancel);
            add(jb, new GBC(1, 5, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));

            // if we are editing a document, then set the values to be equal
            if (_sd != null) {
                System.err.println("Editing document");
                if (_sd.getCategory() == null) {
                    // Index 0 is the NONE entry, since callers put CATSpecial.NONE first.
                    _catbox.setSelectedIndex(0);
                } else {
                    _catbox.setSelectedItem(_sd.getCategory());
                }
                _name.setText(_sd.getName());
                _info.setText(_sd.getInfo());
                if (docToImport.getDate() != null) {
                    String s = _dtfTime.print(_sd.getDate());
                    System.err.println("doc edit date was not null setting to '" + s + "'");
                    _date.setText(s);
                } else {
                    System.err.println("doc edit date was null");
                    _date.setText("");
                }
            } else {
                System.err.println("Creating documet");
            }
            pack();
            setVisible(true);
        }

        public void cancel(

        ) {
            dispose();
        }

        public void ok(

        ) {
            System.out.println("OK pressed");
            try {
                if (valuesValid()) {
                    if (_sd == null) {
                        save();
                    } else {
                        updateDocument();
                    }
                } else {
                    // The dialog stays open when validation failed, so the user can correct the
                    // input.
                    return;
                }
            } catch (Exception e) {
                MsgDlg.showException(this, e);
            }
            dispose();
        }

        private void save(

        ) {
            ScannedDocument sd = null;
            ScanningCategory sc = null;
            Object tmp = _catbox.getSelectedItem();
            if (tmp != null
                    && tmp instanceof ScanningCategory) {
                sc = (ScanningCategory) tmp;
            }
            try {
                DateTime dtToUse = getDate();
                // A blank date (getDate returns null) is saved as none, in the user's time zone.
                CustomTimeZone defaultcz = (dtToUse == null) ? _session.getUserCustomTZ() : _session.getTimeZoneByCanonicalName(dtToUse.getZone().getID());
                List<ScannedImage> imgToImport = new ArrayList<ScannedImage>();
                sd = _SDM.createDocument(
                        _patient.getId(),
                        _name.getText(),
                        _info.getText(),
                        sc,
                        dtToUse,
                        defaultcz,
                        imgToImport,
                        _comm
                );
            } catch (Exception e) {
                MsgDlg.showException(this, e);
            }

            if (sd != null) {
                // inform the views that the document was added and they can refresh.
                _sde.documentAdded(sd);
            }

            dispose();
        }

        private void updateDocument(

        ) {
            ScanningCategory sc = null;
            Object tmp = _catbox.getSelectedItem();
            if (tmp != null
                    && tmp instanceof ScanningCategory) {
                sc = (ScanningCategory) tmp;
            }
            _sd.setCategory(sc);
            _sd.setDate(getDate());
            _sd.setInfo(_info.getText());
            _sd.setName(_name.getText());
        }

        /**
         * Validates that the name, date and info is valid.
         *
         * @return true if it is valid, false if not
         */
        private boolean valuesValid(

        ) {
            // name must be set and at most 200 characters
            if (_name.getText().length() < 1) {
                MsgDlg.showWarning(this, "The Document Name must be set", "Invalid Values");
                return false;
            }
            if (_name.getText().length() > 200) {
                MsgDlg.showWarning(this, "The Document Name must be under 200 characters", "Invalid Values");
                return false;

            }
            // info at most 2048 characters
            if (_info.getText().length() > 2048) {
                MsgDlg.showWarning(this, "The Document Info must be under 2048 characters", "Invalid Values");
                return false;
            }

            // date must be blank or parseable
            if (_date.getText().length() > 0
                    && getDate() == null) {
                MsgDlg.showWarning(this, "The Document Date is not valid,\neither set to blank or use one of the following formats:\nMM/DD/YYYY or MM/DD/YYYY HH:MM AM", "Invalid Date Value");
                return false;
            }
            return true;
        }

        /**
         * Tries the date-time format first, then the date-only format. On success the field text
         * is rewritten in the date-time format. Returns null for a blank or unparseable field.
         */
        private DateTime getDate(

        ) {
            if (_date.getText().length() < 1) {
                return null;
            }
            DateTime dt = null;
            try {
                dt = _dtfTime.parseDateTime(_date.getText());
            } catch (Exception ret) {
            }
            if (dt != null) {
                // set the _date appropriately...
                _date.setText(_dtfTime.print(dt));
                return dt;
            }

            try {
                dt = _dtf.parseDateTime(_date.getText());
            } catch (Exception ret) {
            }
            if (dt != null) {
                // set the _date appropriately...
                _date.setText(_dtfTime.print(dt));
            }
            return dt;
        }
    }

    private class ImportToDocument extends JDialog {

        private ScannedDocumentInterface _selected, _noDoc;
        private Patient _patient;
        private Session _session;
        private ScannedDocumentsEditor _sde;
        private HTTPComm _comm;

        // chooser buttons
        private JRadioButton _new, _existing, _none;
        // newButton controls
        private JTextField _nameTextField;
        private JComboBox _selectedCatCB;
        private DateTimeEditor _dateEditor2;
        private JTextArea _infoTextArea;
        // existing button controls
        private JComboBox _selectedDocCB;

        public ImportToDocument(
                Session s, //
                JFrame ancestor,//
                String filename, // filename
                DateTime pdfdate, // document date
                String info, // info for whole document
                ScannedDocumentInterface noDoc, ///sdi for no document
                List<ScannedDocument> pdocs, //
                String buttonNameSuffix,//
                List<Object> categories, //
                Patient patient, //
                ScannedDocumentsEditor sde, //
                HTTPComm comm //
        ) {
            super(ancestor, "Document Information", true);
            setLayout(new GridBagLayout());
            _session = s;
            _noDoc = noDoc;
            _selected = null;
            _patient = patient;
            _sde = sde;
            _comm = comm;

            // set up the buttons for choosing the destination
            AbstractAction newDoc = new AbstractAction("New Document") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    newDocumentSelected();
                }
            };
            AbstractAction existingDoc = new AbstractAction("Existing Document") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    existingDocumentSelected();
                }
            };
            AbstractAction noDocSel = new AbstractAction("New Scans (Undocumented)") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    noneSelected();
                }
            };
            _new = new JRadioButton(newDoc);
            _existing = new JRadioButton(existingDoc);
            _none = new JRadioButton(noDocSel);
            ButtonGroup radioBG = new ButtonGroup();
            radioBG.add(_new);
            radioBG.add(_existing);
            radioBG.add(_none);

            // ok cancel buttons
            AbstractAction cancel = new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            };
            AbstractAction ok = new AbstractAction("Ok") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ok();
                }
            };
            JPanel bpanel = new JPanel(new GridBagLayout());
            bpanel.add(new JButton(cancel), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE));
            bpanel.add(new JButton(ok), new GBC(1, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE));

            // now set up newButton panels to show when valid
            _nameTextField = new JTextField(filename);
            if (pdfdate == null) {
                pdfdate = new DateTime();
            }
            _dateEditor2 = new DateTimeEditor(
                    pdfdate,
                    new DateTime(0),
                    new DateTime(Long.MAX_VALUE),
                    true, true, true,
                    _session.isDifferentTimeZone(),
                    "",
                    _session.getUserCustomTZ(),
                    _session.getFacZones());
            _selectedCatCB = new JComboBox(categories.toArray());
            _infoTextArea = UIUtils.createTextArea(4, 30);
            _infoTextArea.setText(info);

            // now set up the existing document selection
            _selectedDocCB = new JComboBox(pdocs.toArray());

            // now add everything to the panel and show.
            JLabel tmpl = new JLabel("Select destination for " + buttonNameSuffix + " images.");
            add(tmpl, new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
            add(_new, new GBC(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));

            // now add all the newButton fields
            JPanel newPanel = new JPanel(new GridBagLayout());
            newPanel.add(new JLabel("Name"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            newPanel.add(_nameTextField, new GBC(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            newPanel.add(new JLabel("Category"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            newPanel.add(_selectedCatCB, new GBC(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            newPanel.add(new JLabel("Date"), new GBC(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            newPanel.add(_dateEditor2, new GBC(1, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            newPanel.add(new JLabel("Additional Info"), new GBC(0, 3, 2, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE));
            newPanel.add(_infoTextArea, new GBC(0, 4, 2, 2, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));

            add(newPanel, new GBC(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));

            // now add the existing document button
            add(_existing, new GBC(0, 3, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE));
            add(_selectedDocCB, new GBC(0, 4, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

            // none button
            add(_none, new GBC(0, 5, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE));
            add(bpanel, new GBC(0, 6, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

            // The undocumented list is the default, so only its fields start disabled.
            _none.setSelected(true);
            noneSelected();
        }

        public ScannedDocumentInterface getSelected(

        ) {
            return _selected;
        }

        private void cancel(

        ) {
            _selected = null;
            dispose();
        }

        private void ok(

        ) {
            _selected = null;

            // Only one radio button can be selected, so at most one of these branches sets the
            // result.
            if (_none.isSelected()) {
                _selected = _noDoc;
            }

            if (_existing.isSelected()) {
                _selected = (ScannedDocumentInterface) _selectedDocCB.getSelectedItem();
            }

            if (_new.isSelected()) {
                if (valuesValid()) {
                    // save and set selected.
                    _selected = save();
                    // The dialog stays open when saving fails, so the user can fix the values or
                    // cancel.
                    if (_selected == null) {
                        // did not save...
                        return;
                    }
                } else {
                    return;
                }
            }

            dispose();
        }

        private void noneSelected(

        ) {
            _selectedDocCB.setEnabled(false);
            _selectedCatCB.setEnabled(false);
            _infoTextArea.setEnabled(false);
            _dateEditor2.setEnabled(false);
            _nameTextField.setEnabled(false);
        }

        private void existingDocumentSelected(

        ) {
            _selectedDocCB.setEnabled(true);
            _selectedCatCB.setEnabled(false);
            _infoTextArea.setEnabled(false);
            _dateEditor2.setEnabled(false);
            _nameTextField.setEnabled(false);
        }

        private void newDocumentSelected(

        ) {
            _selectedDocCB.setEnabled(false);
            _selectedCatCB.setEnabled(true);
            _infoTextArea.setEnabled(true);
            _dateEditor2.setEnabled(true);
            _nameTextField.setEnabled(true);
        }

        private ScannedDocument save(

        ) {
            ScannedDocument sd = null;
            ScanningCategory sc = null;
            Object tmp = _selectedCatCB.getSelectedItem();
            if (tmp != null
                    && tmp instanceof ScanningCategory) {
                sc = (ScanningCategory) tmp;
            }
            try {
                ScannedDataManager sdm = ScannedDataManager.singleton(_session);
                List<ScannedImage> imgToImport = new ArrayList<ScannedImage>();
                sd = sdm.createDocument(
                        _patient.getId(),
                        _nameTextField.getText(),
                        _infoTextArea.getText(),
                        sc,
                        _dateEditor2.getDateTime(),
                        _dateEditor2.getZone(),
                        imgToImport,
                        _comm
                );
            } catch (Exception e) {
                MsgDlg.showException(this, e);
                return null;
            }

            if (sd != null) {
                // inform the views that the document was added and they can refresh.
                _sde.documentAdded(sd);
            }

            return sd;
        }

        /**
         * Validates that the name, date and info is valid.
         *
         * @return true if it is valid, false if not
         */
        private boolean valuesValid(

        ) {
            // name must be set and at most 200 characters
            if (_nameTextField.getText().length() < 1) {
                MsgDlg.showWarning(this, "The Document Name must be set", "Invalid Values");
                return false;
            }
            if (_nameTextField.getText().length() > 200) {
                MsgDlg.showWarning(this, "The Document Name must be under 200 characters", "Invalid Values");
                return false;

            }
            // info at most 2048 characters
            if (_infoTextArea.getText().length() > 2048) {
                MsgDlg.showWarning(this, "The Document Info must be under 2048 characters", "Invalid Values");
                return false;
            }

            // date must be available from the editor
            DateTime dt = null;
            try {
                dt = _dateEditor2.getDateTime();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (dt == null) {
                MsgDlg.showWarning(this, //
                        "The Document Date is not valid;\n" //
                        + "either leave blank or use one of the following formats:\n" //
                        + "MM/DD/YYYY or MM/DD/YYYY HH:MM AM", //
                        "Invalid Date Value");
                return false;
            }
            return true;
        }
    }
}
