/*
 * Turns faxed form pages into per-form page sets by polling an incoming directory for PNG images.
 * Each image is straightened and its page id is read from a row of digit boxes between two
 * alignment dots. The page is then added to a ScannableNoteUnit that is serialized as
 * "<id>.ScannableNoteUnit" in the snu directory. The start loop handles images one at a time and
 * re-polls after each. After more than five idle polls it walks the saved units: it mails a report
 * for duplicate or missing pages, or stores generated questions on the server through MilanIO and
 * deletes the unit file. Most failures end in handleError, which moves the file into the error
 * directory with an external mv and mails the details, while a STOP file or a call to stop sets a
 * flag that the loop reads under the object lock.
 */
package dvns.milan.scanning;

import dvns.milan.data.ServiceForm;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.scanning.Filters.RotatorFilter;
import dvns.milan.scanning.data.AlignmentDot;
import dvns.milan.scanning.data.QuestionSet;
import dvns.milan.scanning.data.ScannableNoteUnit;
import dvns.milan.scanning.data.ScannedPage;
import dvns.scan.ocr.NumberFont;
import dvns.util.HTTPComm;
import dvns.util.ImageUtils;
import dvns.util.MailHandler;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileSystemView;

public class IncomingFaxProcessor
{
    /**
     * Applied to the processor's logger in main; the file handler itself is set to ALL, so this
     * level is what filters records.
     */
    private static final Level DEFAULTLOGLEVEL = Level.INFO;
    /**
     * Idle wait between polls, converted to milliseconds for Thread.sleep.
     */
    private static final int POLLSECONDS = 60;
    private File _incomingDir;
    /**
     * Receives files that failed processing, and also the temporary zip files built as mail
     * attachments.
     */
    private File _errorDir;
    private File _snuDir;
    private Logger _logger;
    /**
     * Read and written only through the synchronized keepRunning and stop, so a stop requested
     * from another thread is seen by the polling loop.
     */
    private boolean _stop;
    /**
     * Created once in the constructor; the session and comm taken from it are passed to every
     * ServiceForm and QuestionSet.
     */
    private MilanIO _cio;
    private Session _session;
    private HTTPComm _comm;
    /**
     * _key hands these two values to MilanIO through getE and getN. The system property
     * dvns.milan.scanning.IncomingFaxProcessor.Modulus (hex) replaces the pinned modulus.
     */
    private static final java.math.BigInteger _e =
        new java.math.BigInteger("10001",16);
    /**
     * The property text is parsed as hex when the class loads, so text that is not valid hex
     * throws NumberFormatException and class initialization fails.
     */
    private static final java.math.BigInteger _n =
        new java.math.BigInteger(System.getProperty("dvns.milan.scanning.IncomingFaxProcessor.Modulus",
            "00f8f281bf1e3d6248fcf113401a250933bf96fc80885332c43a6bb53cc258e3cd"+
            "a72f57d2e627aedc51b91ac6206ad7bb0f123eea67e2e6324076fe2a25fb039a2"+
            "a9f75004677209dccc1768e14ecf62a4c5c5d176d20bf49119346e79a884483b3"+
            "c1c0e9b08372b738736241d6307606b3ac5ac06da9e3db3e0e984dad7f3dd9"),16);
    public static final dvns.crypt.RSAKey _key = new dvns.crypt.RSAKey()
    {
        public java.math.BigInteger getE() { return _e; }
        public java.math.BigInteger getN() { return _n; }
    };
    
    /**
     * Connects and logs in while constructing, so any exception from MilanIO or getSession
     * propagates to the caller and no processor is returned.
     */
    public IncomingFaxProcessor(File incomingdir, File errordir, File snudir, Logger logger,
                                        String server, int port, String username,
                                        String password)
        throws Exception
    {
        _incomingDir = incomingdir;
        _errorDir = errordir;
        _snuDir = snudir;
        _stop = false;
        _logger = logger;
        _logger.log(Level.FINE, "Constructed");
        _cio = new MilanIO(server, port, _key, null, true);
        _session = _cio.getSession(username, password, null);
        _comm = _cio.getComm();
    }
    
    /**
     * Blocks the calling thread until a stop is requested. polltimes counts idle passes: any image
     * resets it to 0, and each pass that finds none increments it. On the sixth idle pass it
     * reaches 6, is clamped back to 5 and the saved units are handled, so from then on units are
     * revisited on every idle pass, roughly once per POLLSECONDS.
     */
    public void start()
    {
        _logger.log(Level.INFO, "Started");
        int polltimes = 0;
        while(keepRunning())
        {
            List<File> files = pollForFiles();
            while(keepRunning() && files.size() > 0)
            {
                polltimes = 0;
                // Always takes the first entry of a fresh poll. processFile deletes or moves the
                // image, so re-polling after each one also picks up images that arrived in the
                // meantime.
                File f = files.get(0);
                processFile(f);
                files = pollForFiles();
                System.gc();
            }
            // Example: after a batch, idle passes 1 through 5 only sleep; pass 6 handles units,
            // and if new images appeared meanwhile polltimes drops to 0.
            if( (++polltimes) > 5)
            {
                polltimes = 5;
                handleScannableNoteUnitFiles();
                // once we are up to re-checking the snu files
                //  lets take a poll for files, if there is
                //  incoming files lets reset polltimes and
                //  handle them
                if(pollForFiles().size() > 0)
                {
                    polltimes = 0;
                }                
            }
            // With polltimes at 0 the loop skips the sleep and re-polls at once, because images
            // were just seen.
            if(keepRunning() && polltimes > 0)
            {
                try {
                    _logger.log(Level.FINEST, "Sleeping for "+POLLSECONDS+
                                    " secs.");
                    Thread.sleep(POLLSECONDS * 1000);                    
                } catch (InterruptedException e) {
                    _logger.log(Level.WARNING,"PREMATURLY AWAKEN!",e);
                }
                _logger.log(Level.FINEST, "Awake");
            }
        }
        _logger.log(Level.INFO, "Stopped");
    }
    
    /**
     * Image processing takes priority: after each unit it re-polls and returns as soon as any
     * image is waiting. Because pollForFiles can also act on a STOP file, the keepRunning check
     * that follows can end the walk.
     */
    private void handleScannableNoteUnitFiles()
    {
        List<File> files = pollForScannableNoteUnits();
        Iterator<File> it = files.iterator();
        while(it.hasNext())
        {
            File f = it.next();
            _logger.fine("Handling ScannableNoteUnit "+f);
            handleScannableNoteUnitFile(f);
            if(pollForFiles().size() > 0)
            {
                // if we have any image files to process
                //  bail out and let them get processed
                return;
            }
            if(!keepRunning())
            {
                return;
            }
        }
    }
    
    /**
     * A unit file that cannot be read, or reads as null, is passed to handleError and so leaves
     * the snu directory for the error directory.
     */
    private void handleScannableNoteUnitFile(File snufile)
    {
        ScannableNoteUnit snu = null;
        try {
            snu = loadSNU(snufile);
        } catch (Exception e) {
            handleError(snufile, "Unable to load ScannableNoteUnit from "+snufile,e);
            return;
        }
        if(snu == null)
        {
            handleError(snufile, "The ScannableNoteUnit did not load from "+snufile,new NullPointerException("The ScannableNoteUnit was NULL!"));
            return;
        }
        try {
            // Any status other than the three listed throws. That exception, or one thrown by a
            // handler, is caught below and the unit file is moved to the error directory.
            switch(snu.getStatus())
            {
                case DuplicatePages:
                    handleDuplicatePagesSNU(snu,snufile);
                    break;
                case MissingPages:
                    handleMissingPagesSNU(snu,snufile);
                    break;
                case Valid:
                    handleQuestions(snu,snufile);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown ScannableNoteStatus: "+snu.getStatus());
            }
        } catch(Exception e) {
            handleError(snufile,"Was Unable to handle ScannableNoteUnit "+snu.getId(),e);
        }
        
    }
    
    /**
     * Reports a unit holding repeated pages. It returns early unless needsHandling is true;
     * otherwise it builds an info zip, mails per-page copy counts, then marks the unit handled and
     * rewrites its file so that state lasts across passes and restarts.
     */
    private void handleDuplicatePagesSNU(ScannableNoteUnit snu, File snufile)
        throws Exception
    {
        if(!snu.needsHandling())
        {
            _logger.finer("Duplicate SNU "+snufile+" does not need to be "+
                            "handled at this time.");
            return;
        }
        // createTempFile inserts generated characters between prefix and suffix, so repeated
        // reports for the same unit get distinct zip names in the error directory.
        File tmpfile = File.createTempFile("ScannableNoteUnit_"+snu.getId()+
                            "_DuplicatePages_",".zip",_errorDir);
        _logger.fine("Creating tmpfile "+tmpfile);
        snu.createInfoZip(tmpfile, _logger);
        // Any exception from createInfoZip, or a missing file here, propagates to
        // handleScannableNoteUnitFile, which moves the unit file to the error directory.
        if(!tmpfile.exists())
        {
            throw new RuntimeException("Was unable to create Duplicate ZIP "+
                                "file  for duplicate file "+snufile);
        }
        String msg = "";
        // Page numbers run 1 to getNumPages and are cast to byte for findAllPages. Example: a
        // three-page form with page 2 received twice gives lines saying 1, 2 and 1 copies.
        for(int i=1;i<=snu.getNumPages();i++)
        {
            msg += "For Page "+i+" I have recieved "+snu.findAllPages((byte) i).size()+
                                " copies of the page.\r\n";
        }
        sendMailMessage("Duplicate Pages Recieved for "+snu.getId(),
                                "I have recieved 2 or more copies of 1 or more pages for "+
                                "Scannable Note Form "+snu.getId()+"."+
                                "\r\nBecause of the duplicate pages I am "+
                                "unable to generate questions and create a note."+
                                "\r\nYou will need to manually enter these notes.\r\n"+
                                msg, tmpfile);
        // sendMailMessage swallows mail failures, so the unit is marked handled and saved even
        // when no mail went out.
        snu.handled();
        saveSNU(snu,snufile);
    }

    /**
     * Same flow as handleDuplicatePagesSNU; in the per-page counts, a count of 0 marks each page
     * still to be faxed.
     */
    private void handleMissingPagesSNU(ScannableNoteUnit snu, File snufile)
        throws Exception
    {
        if(!snu.needsHandling())
        {
            _logger.finer("Missing Pages SNU "+snufile+" does not need to be "+
                            "handled at this time.");
            return;
        }
        File tmpfile = File.createTempFile("ScannableNoteUnit_"+snu.getId()+
                            "_MissingPages_",".zip",_errorDir);
        snu.createInfoZip(tmpfile,_logger);
        if(!tmpfile.exists())
        {
            throw new RuntimeException("Was unable to create Missing ZIP "+
                                "file  for missing pages file "+snufile);
        }
        
        String msg = "";
        for(int i=1;i<=snu.getNumPages();i++)
        {
            msg += "For Page "+i+" I have recieved "+snu.findAllPages((byte) i).size()+
                                " copies of the page.\r\n";
        }
        sendMailMessage("Missing Pages NOT Recieved for "+snu.getId(),
                                "I have not recieved all of the pages for " +
                                " Scannable Note Form "+snu.getId()+"\r\n."+
                                " You need to fax in the missing pages." +
                                " Untill the missing pages are found I am unable" +
                                " to generate questions and create a note.\r\n"+msg, tmpfile);
        snu.handled();
        saveSNU(snu,snufile);
    }
    
    /**
     * Runs for a Valid unit and branches on the server state of the ServiceForm with the unit's
     * id. If a service already exists, the case is mailed and the unit file is moved to the error
     * directory. If questions already exist, the stored pages are merged in and reported as
     * duplicates. Otherwise new questions are stored and the local file is deleted.
     */
    public void handleQuestions(ScannableNoteUnit snu, File snufile)
        throws Exception
    {
        ServiceForm sf = new ServiceForm(snu.getId(), _session, _comm);
        if(sf == null)
        {
            throw new NullPointerException("ServiceForm for "+snu.getId()+" was null!");
        }
        // A nonzero service number means this form has already been entered on the server.
        if(sf.getService() != 0)
        {
            File tmpfile = File.createTempFile("ScannableNoteUnit_"+snu.getId()+
                                "_ServiceExistsDuplicate_",".zip",_errorDir);
            snu.createInfoZip(tmpfile, _logger);
            if(!tmpfile.exists())
            {
                throw new RuntimeException("Was unable to create dup ZIP "+
                                    "file  for existing service "+
                                    sf.getService()+" on snu "+snu.getId());
            }
            sendMailMessage("Found ScannableNoteUnit with an existing Service",
                                "The Scannable Note Form "+snu.getId()+" already has been "+
                                "entered as Service: "+sf.getService()+
                                "\r\nThis appears to be a duplicate that needs to be "+
                                "handled manually!",tmpfile);
            // handleError moves snufile into the error directory, so this unit is not revisited on
            // later passes.
            handleError(snufile,"Service already exists, file must be a duplicate",
                    new RuntimeException("Recieved a ScannableNoteUnit "+snu.getId()+
                    " however appears to be duplicate because I have a"+
                    " service "+sf.getService()));
            return;
        }
        byte[] questions_array = sf.getQuestions();
        if(questions_array.length > 0)
        {
            _logger.severe("SNU: "+snu.getId()+" ALREADY HAS QUESTIONS");
            // we already have questions, so lets pull
            //  them into a SNU and handle the two
            // THUS hopeing that it goes into a duplicate pages situation
            QuestionSet questions = QuestionSet.readByteArray(questions_array);
            // Every copy of every page from the unit stored with the earlier questions is appended
            // to this unit, so pages present in both now have two or more copies.
            ScannableNoteUnit origsnu = questions.getScannableNoteUnit();
            for(int i=1;i<=origsnu.getNumPages();i++)
            {
                Iterator<ScannedPage> iter = origsnu.findAllPages((byte) i).iterator();
                while(iter.hasNext())
                {
                    snu.addPage(iter.next());
                }
            }
            // The duplicate report is sent only if snu.needsHandling is true. The server questions
            // are then cleared with null, and the unit file is kept, not deleted.
            handleDuplicatePagesSNU(snu,snufile);
            sf.setQuestions(null, _comm);
            return;
        }
        // array was zero length so lets go ahead and set some questions
        //  XXX THIS IS THE ONLY PLACE WE SET THE QUESTIONS!!!!
        QuestionSet questions = new QuestionSet(_session, snu, sf);
        // Stored in the form read back by QuestionSet.readByteArray above. If this call throws,
        // the exception reaches the caller's catch and the unit file is moved to the error
        // directory instead of being deleted.
        sf.setQuestions(QuestionSet.createByteArray(questions),_comm);
        // now that the questions are set on the server we can delete our file
        _logger.fine("Deleting file "+snufile+" after setting questions");
        snufile.delete();
    }
    
    /**
     * May be called from another thread, or from pollForFiles on the loop thread when a STOP file
     * is found; it only sets the flag, so the current file or unit finishes first.
     */
    public synchronized void stop()
    {
        _logger.log(Level.INFO, "Stop Called");
        _stop = true;
    }
    
    private synchronized boolean keepRunning()
    {
        return !_stop;
    }
    
    /**
     * getFiles with hiding off also lists hidden entries. Images are matched case-sensitively on a
     * ".png" ending of the full path. Directories such as the errors directory that main places
     * inside the incoming directory are passed over without a log line, because only regular files
     * are reported as unexpected.
     */
    private java.util.List<File> pollForFiles()
    {
        java.util.List<File> list = new java.util.ArrayList<File>();
        File[] children = FileSystemView.getFileSystemView().getFiles(
                                            _incomingDir, false);
        for(int i=0;i<children.length;i++)
        {
            File f = children[i];
            if(f.toString().endsWith(".png"))
            {
                list.add(f);
            }
            else if(f.getName().equals("IncomingFaxProcessor.STOP"))
            {
                // if there is a file "IncomingFaxProcessor.STOP" 
                //   we will stop the processor
                _logger.log(Level.INFO, "Found Stop File "+f+" Scheduling STOP");
                // Finding the STOP file discards any images already collected and returns an empty
                // list. Deleting the file lets the next run start without stopping at once.
                stop();
                // now lets remove the file
                if(f.delete())
                {
                    _logger.log(Level.FINE, "Deleted STOP File");
                }
                else
                {
                    _logger.log(Level.SEVERE, "Unable to remove STOP File!");                
                }
                // if we found a stop file we are stopping NOW!
                //  so lets erase any list we had built
                return new java.util.ArrayList<File>();
            }
            else if(f.isFile())
            { 
                _logger.log(Level.SEVERE, "Do not know what to do with unexpected file "+f);
            }
        }
        _logger.log(Level.FINEST, "found "+list.size()+" files on poll");
        return list;
    }
    
    /**
     * Every entry without the ".ScannableNoteUnit" ending is logged as severe on each poll,
     * directories included.
     */
    private java.util.List<File> pollForScannableNoteUnits()
    {
        java.util.List<File> list = new java.util.ArrayList<File>();
        File[] children = FileSystemView.getFileSystemView().getFiles(
                                            _snuDir, false);
        for(int i=0;i<children.length;i++)
        {
            File f = children[i];
            if(f.toString().endsWith(".ScannableNoteUnit"))
            {
                list.add(f);
            }
            else
            { 
                _logger.log(Level.SEVERE, "Do not know what to do with unexpected file "+f);
            }
        }
        _logger.finest("Found "+list.size()+" ScannableNoteUnits on poll");
        return list;
    }
    
    /**
     * Takes one image through the pipeline: read, find dots, flip if needed, rotate into a
     * ScannedPage, read the page id, serialize the page beside the image, reload it, merge it into
     * its form's unit, save the unit and delete the page file. Failures before savePage succeeds
     * hand the PNG to handleError; later failures hand over the .ScannedPage file, because
     * savePage has already deleted the PNG.
     */
    private void processFile(File f)
    {
        _logger.log(Level.INFO, "Working on file: "+f.getName());
        
        BufferedImage img = null;
        try {
            img = ImageIO.read(f);
        } catch(Exception e) {
            _logger.log(Level.SEVERE, "Unable to load File "+f, e);
            handleError(f,"Unable to load File "+f,e);
            return;
        }
        if(img == null)
        {
            _logger.log(Level.SEVERE, "Did not recieve BufferedImage from File "+f);
            handleError(f,"Unable to load File "+f,new NullPointerException("BufferedImage was null"));
            return;            
        }
        java.util.List<java.awt.geom.Point2D.Float> dots = OMRWorker.findDots(img, _logger);
        if(dots == null || dots.size() < 1)
        {
            _logger.log(Level.WARNING, "Jordan's dot find alorithm did not find the dots!");
            handleError(f,"Unable to find dots for initial rotate!",new Exception("Did not find required dots!"));
            return;
        }
        // A first dot in the lower half means the page arrived upside down. Example: in a
        // 2200-pixel-high image, a first dot at y=1900 exceeds 1100, so the image is flipped
        // before rotation.
        if(dots.get(0).getY() > img.getHeight()/2)
        {
            _logger.log(Level.INFO, "FastDetect AutoFlipping Page.");
            img = OMRWorker.flip(img,dots);
        }
        
        ScannedPage sp = null;
        try {
            sp = RotatorFilter.rotate(img, f, _logger);
        } catch(Exception e) {
            _logger.log(Level.SEVERE, "Unable to rotate File "+f, e);
            handleError(f,"Unable to rotate File "+f,e);
            return;            
        }
        if(sp == null)
        {
            _logger.log(Level.SEVERE, "Unable to Rotate Image from File "+f);
            handleError(f,"Unable to load File "+f,new NullPointerException("Rotated Image Was null"));
            return;            
        }
        
        try {
            // Reads the page id while the ScannedPage is still in memory, before anything is
            // written to disk.
            setPageId(sp);
        } catch(Exception e) {
            _logger.severe("Unable to obtain page id for file "+f);
            handleError(f,"Unable to read page id for "+f,e);
            return;
        }
        if(!sp.hasPageInfo())
        {
            _logger.severe("Unable to read the page id for file "+f);
            handleError(f,"The PageId Information did not get set for "+f,new RuntimeException("PageId Information NOT found"));
            return;
        }
        
        File pfile = null;
        try {
            pfile = savePage(sp,f);
        } catch(Exception e) {
            _logger.severe("Unable to save Roated Image for "+f);
            handleError(f,"Unable to save Rotated Image File "+f, e);
            return;
        }
        if(pfile == null || !pfile.exists())
        {
            _logger.severe("Rotated Image File did not get saved!");
            handleError(f,"Rotated Image File did not get saved!",new NullPointerException("Rotated Image File Was null"));
            return;
        }
        // Reloading proves the saved page can be deserialized, and the reloaded copy, not the
        // in-memory one, is what goes into the unit.
        ScannedPage p = null;
        try {
            p = loadPage(pfile);
        } catch (Exception e) {
            _logger.severe("Unable to reload Rotated File "+pfile+" Something Went Wrong on RoundTrip!");
            handleError(pfile,"Unable to reload Rotated File "+pfile+" Something Went Wrong on RoundTrip!",e);
            return;
        }
        if(p == null)
        {
            _logger.severe("Rotated RoundTrip File Save/Load returned NULL!");
            handleError(pfile,"Rotated RoundTrip File Save/Load returned NULL",new NullPointerException("Rotated Image from File was NULL!"));
            return;
        }
        ScannableNoteUnit snu = null;
        try {
            // The form id and page count come from the page info that setPageId decoded.
            snu = loadSNU(p.getServiceNoteFormId(), p.getNumPages());
        } catch (Exception e) {
            _logger.severe("Unable to obtain SNU for "+p.getServiceNoteFormId());
            handleError(pfile,"Unable to obtain SNU for "+p.getServiceNoteFormId(),e);
            return;
        }
        if(snu == null)
        {
            _logger.severe("Unable to get SNU for "+p.getServiceNoteFormId());
            handleError(pfile,"Unable to obtain SNU for "+p.getServiceNoteFormId(),new NullPointerException("ScannableNoteUnit was null for "+p.getServiceNoteFormId()));
            return;            
        }
        try {
            snu.addPage(p);
        } catch (Exception e) {
            _logger.severe("Unable to add ScannedPage to SNU for "+p.getServiceNoteFormId());
            handleError(pfile,"Unable to add ScannedPage to SNU for "+p.getServiceNoteFormId(),e);
            return;            
        }
        File snufile = null;
        try {
            snufile = saveSNU(snu);
        } catch(Exception e) {
            _logger.severe("Unable to save SNU for "+p.getServiceNoteFormId()+" on "+pfile);
            handleError(pfile,"Unable to save SNU for "+p.getServiceNoteFormId(),e);
            return;
        }
        if(snufile == null || !snufile.exists())
        {
            _logger.severe("Unable to save SNU File for "+p.getServiceNoteFormId()+" on "+pfile);
            handleError(pfile,"Unable to save SNU File for "+p.getServiceNoteFormId(),new NullPointerException("SNUFile was null"));
            return;
        }
        // The page file is removed only once the unit containing the page is on disk, so a page is
        // never lost between the two files.
        pfile.delete();
    }
    
    /**
     * Finds the unit for a form by the name "<id>.ScannableNoteUnit", e.g. 4521 gives
     * "4521.ScannableNoteUnit". A missing file yields a new empty unit that exists only in memory
     * until saveSNU writes it. A stored unit whose id or page count differs from the page's values
     * throws, so processFile moves the page to the error directory.
     */
    private ScannableNoteUnit loadSNU(int id, byte numpages) throws Exception
    {
        File snufile = new File(_snuDir, ""+id+".ScannableNoteUnit");
        if(!snufile.exists())
        {
            return new ScannableNoteUnit(id, numpages);
        }
        ScannableNoteUnit snu = loadSNU(snufile);
        if(snu.getId() != id)
        {
            throw new IllegalArgumentException("The id "+snu.getId()+" for "+
                                snufile+" did not match expected id of "+id);
        }
        if(snu.getNumPages() != numpages)
        {
            throw new IllegalArgumentException("NumPages given did not match "+
                                "numpages in object from "+snufile);
        }
        return snu;
    }
    
    /**
     * Reads the unit with Java object serialization, so the stored file must match the
     * ScannableNoteUnit class in use.
     */
    private ScannableNoteUnit loadSNU(File snufile) throws Exception
    {
        if(!snufile.exists())
        {
            throw new IllegalArgumentException("Was Given NON-Existant File "+
                            snufile);
        }
        FileInputStream fis = new FileInputStream(snufile);
        ScannableNoteUnit snu;
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            snu = (ScannableNoteUnit)ois.readObject();
            ois.close();
        } finally {
            // Runs even when readObject throws; when ois was opened, its close has already closed
            // fis, and closing again has no effect.
            fis.close();
        }
        if(snu == null)
        {
            throw new NullPointerException("Was unable to read "+snufile);
        }
        return snu;
    }
    
    private File saveSNU(ScannableNoteUnit snu) throws Exception
    {
        // Uses the same naming as loadSNU(int, byte), so a saved unit is found again by its id.
        File snufile = new File(_snuDir, ""+snu.getId()+".ScannableNoteUnit");
        return saveSNU(snu, snufile);
    }
    
    private File saveSNU(ScannableNoteUnit snu, File snufile)
        throws Exception
    {
        FileOutputStream fos = new FileOutputStream(snufile);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(snu);
            oos.close();
        } finally {
            fos.close();
        }
        return snufile;
    }
    
    /**
     * Builds the page file name by replacing the last three characters of the path. Example:
     * "scan01.png" becomes "scan01." plus "ScannedPage", giving "scan01.ScannedPage". This relies
     * on pollForFiles passing only paths that end in ".png". The input image is deleted only after
     * the page has been written.
     */
    private File savePage(ScannedPage p, File f) throws Exception
    {
        String path = f.getPath();
        String newpath = path.substring(0, path.length() - 3);
        newpath += "ScannedPage";
        File pfile = new File(newpath);
        FileOutputStream fos = new FileOutputStream(pfile);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(p);
        oos.close();
        fos.close();
        if(!f.delete())
        {
            // we didnt delete the input file
            //   this is a problem
            throw new RuntimeException("Was Unable to remove file "+f+
                                " which I am finished with!");
        }
        return pfile;
    }
    
    /**
     * Reads back exactly one serialized ScannedPage written by savePage.
     */
    private ScannedPage loadPage(File f) throws Exception
    {
        FileInputStream fis = new FileInputStream(f);
        ObjectInputStream ois = new ObjectInputStream(fis);
        ScannedPage p = (ScannedPage)ois.readObject();
        ois.close();
        fis.close();
        return p;
    }
    
    /**
     * Never throws to its caller: failures to move the file or send mail are logged or reported by
     * mail. The move runs the external mv command, so mv must be available on the path of the
     * running system.
     */
    private void handleError(File f, String msg, Exception e)
    {
        _logger.log(Level.SEVERE, "error on file '"+f+"' : "+msg,e);
        File errorfile = new File(_errorDir, f.getName());
        // A file of the same name already in the error directory blocks the move; the source file
        // is left where it is and only a mail is sent.
        if(errorfile.exists())
        {
            _logger.log(Level.SEVERE, "Error location "+errorfile+" already exists!");
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(msg).append("\n");
            sbuf.append("Unable to move File '");
            sbuf.append(f).append("' to '");
            sbuf.append(errorfile).append("'\n");
            sbuf.append("The ErrorFile appears to already exist!\n");
            sbuf.append("File '").append(f).append("' exists: ");
            sbuf.append(f.exists()).append("\n");
            sbuf.append("ErrorFile '").append(errorfile).append("' exists: ");
            sbuf.append(errorfile.exists());
            java.util.List<Exception> al = new java.util.ArrayList<Exception>(); 
            al.add(e);
            sendMailMessage("Error Processing File err file already exists",
                            sbuf.toString(),
                            al);
        }
        else
        {
            java.util.List<String> command = new java.util.ArrayList<String>();
            command.add("mv");
            command.add(f.toString());
            command.add(errorfile.toString());
            ProcessBuilder pb = new ProcessBuilder(command);
            Process pr = null;
            try {
                pr = pb.start();
            } catch(Exception e2) {
                _logger.log(Level.SEVERE, "Unable to move error file from "+f+" to "+errorfile,e);
                java.util.List<Exception> al = new java.util.ArrayList<Exception>(); 
                al.add(e);
                al.add(e2);
                sendMailMessage("Error Processing File err on handle", msg+"\n"+
                        "Error while moving "+f+" to "+errorfile, al);
                return;
            }
            // Stays -1 only if waitFor fails, and that path returns early; otherwise it holds mv's
            // exit status, where 0 means the file was moved.
            int retcode = -1;
            try {
                retcode = pr.waitFor();
            } catch (Exception e2) {
                _logger.log(Level.SEVERE, "Error while waiting for mv operation", e);
                java.util.List<Exception> al = new java.util.ArrayList<Exception>(); 
                al.add(e);
                al.add(e2);
                sendMailMessage("Error Processing File err on handle", msg+"\n"+
                        "Error while moving "+f+" to "+errorfile, al);
                return;                
            }
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(msg);
            sbuf.append("\n");
            sbuf.append("Moved File '");
            sbuf.append(f).append("' to '");
            sbuf.append(errorfile).append("'\n");
            // On a nonzero exit the body is rebuilt so it reports the move as failed rather than
            // done, then the exit code is added.
            if(retcode != 0)
            {
                sbuf.setLength(0);
                sbuf.append(msg).append("\n");
                sbuf.append("Unable to move File '");
                sbuf.append(f).append("' to '");
                sbuf.append(errorfile).append("'\n");
            }
            if(retcode != 0)
            {
                sbuf.append("The mv cmd exit code was ").append(retcode).append("\n");
            }
            sbuf.append("File '").append(f).append("' exists: ");
            sbuf.append(f.exists()).append("\n");
            sbuf.append("ErrorFile '").append(errorfile).append("' exists: ");
            sbuf.append(errorfile.exists());
            String subject = "Error Processing File";
            if(retcode == 0)
            {
                subject += " Moved";
            }
            else
            {
                subject += " NOT Moved";
            }
            java.util.List<Exception> al = new java.util.ArrayList<Exception>(); 
            al.add(e);
            sendMailMessage(subject, sbuf.toString(), al);
        }
    }
    
    /**
     * Sends the body plus one section per exception, numbered from 0 and closed by an END OF
     * EXCEPTION marker. The recipient comes from the EMAIL system property or a fixed default, and
     * any failure is logged, never thrown.
     */
    private void sendMailMessage(String subj, String body, java.util.List<Exception> exes)
    {
        try {
            String mailfrom = "support@faxcenter.example";
            String mailto = System.getProperty("dvns.milan.MilanIO.FaxProcessor.EMAIL");
            mailto = mailto == null ? "support@faxcenter.example" : mailto;
            java.util.List<String> msg = new java.util.ArrayList<String>();
            msg.add(body);
            for(int i=0;i<exes.size();i++)
            {
                String section = MailHandler.buildExceptionString("EXCEPTION "+i+":", exes.get(i));
                section += "END OF EXCEPTION "+i;
                msg.add(section);
            }
            MailHandler.sendMail(mailfrom, mailto, subj, msg);
        } catch (Exception e) {
            _logger.log(Level.SEVERE, "UNABLE TO SEND MAIL!", e);
        }
    }
    
    /**
     * Same sender and recipient rules as the other overload, with the file sent as an attachment;
     * failures are logged, never thrown.
     */
    private void sendMailMessage(String subj, String body, File filetoattach)
    {
        try {
            String mailfrom = "support@faxcenter.example";
            String mailto = System.getProperty("dvns.milan.MilanIO.FaxProcessor.EMAIL");
            mailto = mailto == null ? "support@faxcenter.example" : mailto;
            MailHandler.sendMail(mailfrom, mailto, subj, body,
                                            filetoattach);
        } catch (Exception e) {
            _logger.log(Level.SEVERE, "UNABLE TO SEND MAIL WITH ATTACHMENT!", e);
        }
    }
    
    /**
     * Reads the page id from the strip between the two alignment dots. It starts 10 px right of
     * the left dot's right edge and ends 10 px before the right dot's left edge. Its top is 2 px
     * above the higher dot and its height is the taller dot's plus 15. Example: a left dot at
     * x=100, w=40, y=50, h=30 and a right dot at x=900, y=48, h=32 give the rectangle x=150, y=46,
     * w=740, h=47.
     */
    private void setPageId(ScannedPage p) throws Exception
    {
        if(p.hasPageInfo())
        {
            // it already has its page info set
            //   so lets just return
            _logger.warning("ScannedPage has already had page info set!");
            return;
        }
        AlignmentDot left = p.getAlignmentDot1();
        AlignmentDot right = p.getAlignmentDot2();
        int x = left.getBounds().x + left.getBounds().width + 10;
        int y = Math.min(left.getBounds().y, right.getBounds().y) - 2;
        int w = right.getBounds().x - 10 - x;
        int h = Math.max(left.getBounds().height, right.getBounds().height) + 15;
        Rectangle rect = new Rectangle(x, y, w, h);
        java.awt.image.BufferedImage img = p.getImage();
        if(img == null)
        {
            // something went awry
            //  lets throw an exception
            throw new NullPointerException("Img from ScannedPage was null!");
        }
        // Converted to a binary image, where sample 0 is black in the default palette; the box
        // finding below relies on that.
        img = ImageUtils.getSubImage(img,rect,BufferedImage.TYPE_BYTE_BINARY);
        java.util.List<Rectangle> list = obtainRectangles(img, new Rectangle(0,0,img.getWidth(),img.getHeight()));
        // Orders boxes by x, then y, then width, then height, so they are passed to the decoder
        // left to right. Subtracting pixel coordinates of image size cannot overflow an int.
        Collections.sort(list, new java.util.Comparator<Rectangle>()
        {

            public int compare(Rectangle r1, Rectangle r2)
            {
                int result = r1.x - r2.x;
                if(result != 0)
                {
                    return result;
                }
                result = r1.y - r2.y;
                if(result != 0)
                {
                    return result;
                }
                result = r1.width - r2.width;
                if(result != 0)
                {
                    return result;
                }
                return r1.height - r2.height;
            }
            
        });
        // Fewer than nine boxes throws, and processFile then moves the image to the error
        // directory.
        if(list.size() < 9)
        {
            throw new RuntimeException("Only found "+list.size()+" "+
                                "character boxes.  I need at least 9");
        }
        String pageinfo = NumberFont.decodeCRC(img,list.toArray(new Rectangle[0]));
        if(pageinfo == null)
        {
            throw new NullPointerException("Number Font returned a null "+
                                "decode, was unable to deterime page info");
        }
        _logger.info("NumberFont decode returned '"+pageinfo+"'");
        // Once set, hasPageInfo is true, and a second call returns early with a warning.
        p.setPageInfo(pageinfo);
    }
    
    /**
     * Scans columns 0 to width-5 of the whole image; bounds supplies only the vertical range.
     * Thread.yield between columns lets other threads run during the long scan.
     */
    private java.util.List<Rectangle> obtainRectangles(BufferedImage img,
                                                       Rectangle bounds)
    {
        java.util.List<Rectangle> list = new java.util.ArrayList<Rectangle>();
        java.awt.image.Raster r = img.getData();
        for(int x=0;x<(img.getWidth()-4);x++)
        {           
            scanColumnForRect(x,bounds.y,bounds.y+bounds.height,r,list);
            Thread.yield();
        }
        return list;
    }
    
    /**
     * Skips any column that lies within an already found box, right edge included, so each box is
     * recorded once. Down the column it looks for an L of seven pixels: four across from (x,y) and
     * three down from (x,y+1). A sum of 0 means all seven are black, and that seeds a 3x3
     * rectangle which is then grown.
     */
    private void scanColumnForRect(int x, int starty, int endy, Raster r,
                                    java.util.List<Rectangle> list)
    {
        Iterator<Rectangle> iter = list.iterator();
        while(iter.hasNext())
        {
            Rectangle look = iter.next();
            if(x >= look.x && x <= (look.x+look.width))
            {
                return;
            }
        }
        for(int y=starty;y<(endy-4);y++)
        {
            int val = r.getSample(x,y,0) + r.getSample(x+1,y,0) +
                        r.getSample(x+2,y,0) + r.getSample(x+3,y,0) +
                        r.getSample(x,y+1,0) + r.getSample(x,y+2,0) +
                        r.getSample(x,y+3,0);
            if(val == 0)
            {
                // we found a 3x3 square
                //   we need to find out the full extent of our rectangle
                Rectangle rect = new Rectangle(x,y,3,3);
                // now lets grow it
                growRectangle(rect,r);
                // Growth that stops under 15 px wide or 18 px tall is treated as noise rather than
                // a digit box.
                if(rect.width < 15 || rect.height < 18)
                {
                    _logger.fine("Rect: "+rect+" was to small for number font img");
                }
                else
                {
                    list.add(rect);
                    // now that we are on our own we can change the y
                    //   to skip over the bounds of our rectangle
                    y = rect.y + rect.height + 1;
                }
            }
        }
    }
    
    /**
     * Each grow step moves one side by one pixel. Passes repeat until a full pass over all four
     * sides changes nothing, which happens once no tested line holds three black pixels or the
     * sides reach the raster border.
     */
    private void growRectangle(Rectangle rect, Raster r)
    {
        boolean changed = true;
        while(changed)
        {
            changed = false;
            changed |= growTop(rect,r);
            changed |= growRight(rect,r);
            changed |= growBottom(rect,r);
            changed |= growLeft(rect,r);
        }
    }
    
    /**
     * Tests the rectangle's current top row across its columns; three black pixels move the top up
     * by one while the bottom stays put. A negative y is first clamped to 0, and growth ends at
     * row 0.
     */
    private boolean growTop(Rectangle rect, Raster r)
    {  
        if(rect.y < 0)
        {
            rect.y = 0;
        }
        if(rect.y == 0)
        {
            // our rectangle is already all the way up
            //  lets return false because we didn't change
            return false;
        }
        int count = 0;
        for(int x=rect.x;x<(rect.x+rect.width);x++)
        {
            if(r.getSample(x,rect.y,0) == 0)
            {
                count++;
            }
            if(count >= 3)
            {
                // we found at least 3 black pixels
                //  we will consider this a good line
                break;
            }
        }
        if(count >= 3)
        {
            rect.y--;
            rect.height++;
            // we found at least 3 black pixels
            //   and we changed our value
            return true;
        }
        return false;
    }
    
    /**
     * Tests the column just right of the rectangle, at x+width; three black pixels add one to the
     * width. A width reaching past the raster is clamped first.
     */
    private boolean growRight(Rectangle rect, Raster r)
    {
        if(rect.x + rect.width > r.getWidth())
        {
            rect.width = r.getWidth() - rect.x;
        }
        if((rect.x + rect.width) == r.getWidth())
        {
            // our rectangle is already all the way right
            //  lets return false because we didnt change
            return false;
        }
        int count = 0;
        for(int y=rect.y;y<(rect.y+rect.height);y++)
        {
            if(r.getSample(rect.x+rect.width,y,0) == 0)
            {
                count++;
            }
            if(count >= 3)
            {
                // we found at least 3 black pixels
                //  we will consider this a good line
                break;
            }
        }
        if(count >= 3)
        {
            rect.width++;
            // we found at least 3 black pixels
            //   and we changed our value
            return true;
        }
        return false;
    }
    
    /**
     * Tests the row just below the rectangle, at y+height; three black pixels add one to the
     * height. The height is clamped to the raster first.
     */
    private boolean growBottom(Rectangle rect, Raster r)
    {
        if(rect.y + rect.height > r.getHeight())
        {
            rect.height = r.getHeight() - rect.y;
        }
        if((rect.y + rect.height) == r.getHeight())
        {
            // our rectangle is already all the way down
            //  lets return false because we didnt change
            return false;
        }
        int count = 0;
        for(int x=rect.x;x<(rect.x+rect.width);x++)
        {
            if(r.getSample(x,rect.y+rect.height,0) == 0)
            {
                count++;
            }
            if(count >= 3)
            {
                // we found at least 3 black pixels
                //  we will consider this a good line
                break;
            }
        }
        if(count >= 3)
        {
            rect.height++;
            // we found at least 3 black pixels
            //   and we changed our value
            return true;
        }
        return false;
    }
    
    /**
     * Tests the rectangle's current left column; three black pixels move the left edge out by one
     * while the right edge stays put. Growth ends at column 0.
     */
    private boolean growLeft(Rectangle rect, Raster r)
    {
        if(rect.x < 0)
        {
            rect.x = 0;
        }
        if(rect.x == 0)
        {
            // our rectangle is already all the way left
            //  lets return false because we didnt change
            return false;
        }
        int count = 0;
        for(int y=rect.y;y<(rect.y+rect.height);y++)
        {
            if(r.getSample(rect.x,y,0) == 0)
            {
                count++;
            }
            if(count >= 3)
            {
                // we found at least 3 black pixels
                //  we will consider this a good line
                break;
            }
        }
        if(count >= 3)
        {
            rect.x--;
            rect.width++;
            // we found at least 3 black pixels
            //   and we changed our value
            return true;
        }
        return false;
    }
    
    /**
     * Arguments are server, port, username, optional password and optional logfile. Fewer than
     * three or more than five prints usage and exits with status 1. Password and logfile given
     * here override the system properties, and absent ones fall back to fixed defaults. The
     * directories are fixed paths, and start blocks until a stop is requested.
     */
    public static void main(String[] args)
        throws Exception
    {
        if(args.length < 3 || args.length > 5)
        {
            System.out.println("Usage: dvns.milan.scanning.IncomingFaxProcessor server port username password logfile");
            System.exit(1);
        }
        String host = args[0];
        // A port that is not a number throws NumberFormatException and ends main before any
        // logging is set up.
        int port = Integer.parseInt(args[1]);
        String user = args[2];
        String pw = "";
        String logfile = "";
        if(args.length > 3) { pw = args[3]; }
        if(args.length > 4) { logfile = args[4]; }
        String logger_name = "IncomingFaxProcessor";
        // Set before any of these classes is used in this process, so they take effect for the
        // whole run.
        System.setProperty("dvns.scan.ocr.NumberFont.LoggerName","dvns.scan.ocr.NumberFont");
        System.setProperty("dvns.util.Transaction.LoggerName","dvns.util.Transaction");
        System.setProperty("dvns.milan.MilanIO.LoggerName","dvns.milan.MilanIO");
        if(System.getProperty("dvns.milan.MilanIO.FaxProcessor.EMAIL") == null)
        {
            System.setProperty("dvns.milan.MilanIO.FaxProcessor.EMAIL","support@faxcenter.example");
        }
        if(logfile != null && logfile.length() > 0)
        {
            System.setProperty("dvns.milan.MilanIO.FaxProcessor.LOGFILE",logfile);
        }
        if(System.getProperty("dvns.milan.MilanIO.FaxProcessor.LOGFILE") == null)
        {
            System.setProperty("dvns.milan.MilanIO.FaxProcessor.LOGFILE","/tmp/FaxProcessor.log");
        }
        if(pw != null && pw.length() > 0)
        {
            System.setProperty("dvns.milan.MilanIO.FaxProcessor.PASSWORD",pw);            
        }
        if(System.getProperty("dvns.milan.MilanIO.FaxProcessor.PASSWORD") == null)
        {
            System.setProperty("dvns.milan.MilanIO.FaxProcessor.PASSWORD","CHANGE_ME");            
        }
        File indir = new File("/net/ocr/milan");
        indir = new File(indir,"incoming");
        // The errors directory sits inside the incoming directory; pollForFiles passes over it
        // because it is not a regular file.
        File errdir = new File(indir,"errors");
        File snudir = new File("/net/ocr/milan");
        snudir = new File(snudir,"snu");
        // XXX Note, I am turning the parent logger off!
        // XXX Which will prevent spew on the console!
        Logger logger = Logger.getLogger(logger_name);
        logger.setLevel(DEFAULTLOGLEVEL);
        // Turning off every ancestor and its handlers also silences any other logger in this
        // process that relies on those ancestors' handlers.
        Logger parent = logger.getParent();
        while(parent != null)
        {
            parent.setLevel(Level.OFF);
            Handler[] handlers = parent.getHandlers();
            for(int i=0;i<handlers.length;i++)
            {
                handlers[i].setLevel(Level.OFF);
            }
            parent = parent.getParent();
        }
        try {
            // Appends to the log file across runs. If the handler cannot be created, the stack
            // trace is printed and the exception rethrown, so main ends before connecting to the
            // server.
            Handler h_file = new FileHandler(System.getProperty("dvns.milan.MilanIO.FaxProcessor.LOGFILE"), true);
            h_file.setLevel(Level.ALL);
            logger.addHandler(h_file);
            logger.log(Level.INFO,"Logging To File");
        } catch (Exception e) {
            e.printStackTrace();
            Logger l = Logger.getLogger("dvns.milan.scanning.IncomingFaxProcessor");
            l.log(Level.SEVERE, "Error setting up file logger!",e);
            throw e;
        }
        
        if(false)
        {
            Handler h_console = new ConsoleHandler();
            h_console.setLevel(Level.ALL);
            logger.addHandler(h_console);
            logger.log(Level.INFO,"Logging To Console");            
        }
        
        // The password is read back from the property, so the argument, a preset property or the
        // default is used in that order.
        IncomingFaxProcessor ifp = new IncomingFaxProcessor(indir,errdir,snudir,logger,host, port, user, System.getProperty("dvns.milan.MilanIO.FaxProcessor.PASSWORD")); 
        ifp.start();
        // Ends the JVM once start returns, even if other non-daemon threads are still running.
        System.exit(0);
    }
}
