/*
 * Keeps one shared client-side store of a patient's scanned images and scanned documents, plus two
 * byte-size-limited caches of raw thumbnail and full image bytes, and talks to the server through
 * HTTPComm requests that each write arguments, read a Transaction return header, then read the
 * payload. Load methods merge server records into the shared maps, reusing cached objects so
 * callers keep the same instances. Create methods send new data, then add the result to the maps
 * and caches under the id the server returns. Whenever both map locks are held, the image map is
 * locked before the document map. goOffline empties every cache and map.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.gui.IncrementingProgressMonitor;
import dvns.gui.MsgDlg;
import dvns.scan.morena.ImageData;
import dvns.scan.morena.ImageUtils;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * One process-wide instance, reached through singleton(), owns the maps and caches that every
 * load, create, sync and discard call works on.
 */
public class ScannedDataManager {
    /**
     * Keys of the map returned by getCounts.
     */
    public static enum CountType {
        IMAGES,
        DOCUMENTS,
        TOTAL;
    }
    /**
     * Created lazily by the first singleton() call.
     */
    private static ScannedDataManager SINGLETON = null;

    private Session _session;
    /**
     * Byte budgets for the two caches: 8 MiB (8388608 bytes) for thumbnails and 32 MiB (33554432
     * bytes) for full images, counted over stored array lengths only.
     */
    private static final int MAX_THUMBIMG = 8 * 1024 * 1024;
    private static final int MAX_FULLIMG = 32 * 1024 * 1024;

    private final MRUDataCache _thumbData, _imageData;
    /**
     * Keyed by server-assigned image id; each entry is shared with callers and updated in place on
     * reload.
     */
    private final Map<Integer, ScannedImage> _scannedImages;
    private final Map<Integer, ScannedDocument> _scannedDocuments;

    /**
     * The session is used only by the call that creates the instance; later calls return that same
     * instance whatever session they pass. The check-then-create is not synchronized.
     */
    public static ScannedDataManager singleton(Session session) {
        if (SINGLETON == null)
            SINGLETON = new ScannedDataManager(session);
        return SINGLETON;
    }

    /**
     * Prints msg indented by two spaces per tab, so tabs = 3 gives six leading spaces.
     */
    public static void out(int tabs, String msg) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tabs; i++)
            sb.append("  ");
        sb.append(msg);
        System.out.println(sb.toString());
    }

    private ScannedDataManager(Session session) {
        _session = session;
        _thumbData = new MRUDataCache(MAX_THUMBIMG);
        _imageData = new MRUDataCache(MAX_FULLIMG);
        _scannedImages = new HashMap<Integer, ScannedImage>();
        _scannedDocuments = new HashMap<Integer, ScannedDocument>();
    }

    /**
     * Clears the byte caches first, then both maps under their locks, taken in the same
     * images-then-documents order used elsewhere.
     */
    public void goOffline() {
        _thumbData.clear();
        _imageData.clear();
        synchronized(_scannedImages) {
            synchronized(_scannedDocuments) {
                _scannedImages.clear();
                _scannedDocuments.clear();
            }
        }
    }

    /**
     * The server sends the total in the header's detailCode, then the image count and the document
     * count, read in that order. On a non-success status the map comes back empty; on any
     * exception all three keys hold -1 after a dialog is shown.
     */
    public Map<CountType, Integer> getCounts(Patient pat, HTTPComm comm) {
        Map<CountType, Integer> ret = new HashMap<CountType, Integer>();
        try {
            DataOutput output = comm.getOutput("Scan_GetCounts", 1);
            output.writeInt(pat.getId());
            DataInput input = comm.getInput();
            Transaction.ReturnHeader ret_head = Transaction.processReturnHeader(input, 1);
            if (ret_head.statusCode == Transaction.StatusCode.SUCCESS) {
                ret.put(CountType.TOTAL, ret_head.detailCode);
                ret.put(CountType.IMAGES, input.readInt());
                ret.put(CountType.DOCUMENTS, input.readInt());
            }
        } catch(Exception ex) {
            MsgDlg.showException(null, ex, "Error obtaining ScannedData counts for " + pat.toString());
            ret.put(CountType.TOTAL, -1);
            ret.put(CountType.IMAGES, -1);
            ret.put(CountType.DOCUMENTS, -1);
        }
        return ret;
    }

    /**
     * Reads only the cache and never goes to the server; a hit also marks the entry as most
     * recently used.
     */
    public byte[] getThumbDataFromCache(int imgID) {
        synchronized (_thumbData) {
            return _thumbData.get(imgID);
        }
    }

    /**
     * Holds the thumbnail cache's lock for the whole network fetch, so concurrent thumbnail
     * requests run one at a time and a second request for the same id finds the bytes already
     * cached. The 85 by 110 size is used only when an error placeholder must be drawn.
     */
    public byte[] getThumbData(int imgID, String sourceUrl, HTTPComm comm) {
        synchronized(_thumbData) {
            return loadImageData(imgID, comm, _thumbData, "Thumb", sourceUrl, 85, 110);
        }
    }

    public byte[] getImageDataFromCache(int imgID) {
        synchronized (_imageData) {
            return _imageData.get(imgID);
        }
    }

    /**
     * Same as getThumbData but for full images, with an 850 by 1100 placeholder size on failure.
     */
    public byte[] getImageData(int imgID, String sourceUrl, HTTPComm comm) {
        synchronized(_imageData) {
            return loadImageData(imgID, comm, _imageData, "Image", sourceUrl, 850, 1100);
        }
    }

    /**
     * Asks every cached image and document to drop its own pending changes; the maps themselves
     * keep all entries.
     */
    public void discardChanges() {
        synchronized(_scannedImages) {
            synchronized(_scannedDocuments) {
                for (ScannedImage si : _scannedImages.values())
                    si.discardChanges();
                for (ScannedDocument sd : _scannedDocuments.values())
                    sd.discardChanges();
            }
        }
    }

    /**
     * Sends only entries that report needsSync, images before documents. The first send that
     * throws stops the loop, so later entries stay unsent.
     */
    public void syncAll(HTTPComm comm) throws Exception {
        synchronized(_scannedImages) {
            synchronized(_scannedDocuments) {
                for (ScannedImage si : _scannedImages.values())
                    if (si.needsSync())
                        si.send(comm);
                for (ScannedDocument sd : _scannedDocuments.values())
                    if (sd.needsSync())
                        sd.send(comm);
            }
        }
    }

    /**
     * Loads documents without progress reporting.
     */
    public List<ScannedDocument> loadDocuments(int id, HTTPComm comm, List<ScanningCategory> cats) throws Exception {
        return loadDocuments(id, comm, cats, null);
     }

    /**
     * The reply is a sequence of records, each led by a positive document id and ended by a
     * non-positive id. The constructor or latestFromServer reads the rest of each record from the
     * same stream, so they must consume exactly one record. Known documents are updated in place
     * rather than replaced. Cached documents of this patient that the reply did not list are then
     * refreshed one by one. A non-success status falls back to the cached copies.
     */
    public List<ScannedDocument> loadDocuments(int patientID, HTTPComm comm, List<ScanningCategory> cats, IncrementingProgressMonitor mon) throws Exception {
        List<ScannedDocument> ret = new ArrayList<ScannedDocument>();
        synchronized(_scannedDocuments) {
            // obtain latest scanned docs from DB
            DataOutput output = comm.getOutput("Scan_GetDocuments", 1);
            output.writeInt(patientID);
            DataInput input = comm.getInput();
            Transaction.ReturnHeader ret_head = Transaction.processReturnHeader(input, 1);
            if (ret_head.statusCode == Transaction.StatusCode.SUCCESS) {
                int docID;
                // Stops at the first id of zero or below, so a zero acts as the end marker.
                while ((docID = input.readInt()) > 0) {
                    ScannedDocument doc = _scannedDocuments.get(docID);
                    if (doc == null) {
                        // does not exist -- load latest data from DB
                        doc = new ScannedDocument(_session, this, docID, input, cats);
                        _scannedDocuments.put(docID, doc);
                    } else
                        doc.latestFromServer(_session, docID, input, cats);
                    ret.add(doc);
                    if (mon != null)
                        mon.increment();
                }
                // refresh any cached documents of this patient that were not in the latest list
                List<ScannedDocument> oldDocs = new ArrayList<ScannedDocument>();
                // Only documents already cached for this patient and absent from this reply are
                // refreshed. Membership is judged by ret.contains.
                for (ScannedDocument doc : _scannedDocuments.values())
                    if (doc.getPatientId() == patientID && ! ret.contains(doc))
                        oldDocs.add(doc);
                if (oldDocs.size() > 0) {
                    if (mon != null) {
                        // Grows the monitor's total so the extra per-document refreshes still end
                        // at one hundred percent.
                        mon.incrementMax(oldDocs.size());
                        mon.setNote("Refreshing old cached documents.");
                    }
                    for (ScannedDocument doc : oldDocs) {
                        doc.updateFromServer(comm, cats);
                        if (mon != null)
                            mon.increment();
                    }
                }
            } else { // could not retrieve latest docs, just return previously loaded docs
                System.err.println("Error reloading Scanned Documents for patient" + patientID + "! Will scan previous loaded values.");
                // getCurrentDocs takes the document lock again; this works because Java monitors
                // are reentrant.
                ret.addAll(getCurrentDocs(patientID));
            }
        }
        return ret;
    }

    public List<ScannedImage> loadImages(int patientID, HTTPComm comm) throws Exception {
        return loadImages(patientID, comm, null);
     }

    /**
     * Mirrors loadDocuments for images, with the same id-terminated record stream, in-place
     * updates, refresh of unlisted cached images and fallback to cached entries on a non-success
     * status.
     */
    public List<ScannedImage> loadImages(int patientID, HTTPComm comm, IncrementingProgressMonitor mon) throws Exception {
        List<ScannedImage> ret = new ArrayList<ScannedImage>();
        synchronized(_scannedImages) {
            DataOutput output = comm.getOutput("Scan_GetImages", 1);
            output.writeInt(patientID);
            DataInput input = comm.getInput();
            Transaction.ReturnHeader ret_head = Transaction.processReturnHeader(input, 1);
            if (ret_head.statusCode == Transaction.StatusCode.SUCCESS) {
                int imgID;
                while ((imgID = input.readInt()) > 0) {
                    ScannedImage img = _scannedImages.get(imgID);
                    if (img == null) {
                        // does not exist -- load latest data from DB
                        img = new ScannedImage(_session, imgID, input);
                        _scannedImages.put(imgID, img);
                    } else {
                        img.latestFromServer(_session, imgID, input);
                    }
                    ret.add(img);
                    if (mon != null)
                        mon.increment();
                }
                // refresh any cached images of this patient that were not in the latest list
                List<ScannedImage> oldImages = new ArrayList<ScannedImage>();
                for (ScannedImage img : _scannedImages.values())
                    if (img.getPatientId() == patientID && ! ret.contains(img))
                        oldImages.add(img);
                if (oldImages.size() > 0) {
                    if (mon != null) {
                        mon.incrementMax(oldImages.size());
                        mon.setNote("Refreshing old cached images.");
                    }
                    for (ScannedImage img : oldImages) {
                        img.updateFromServer(_session, comm);
                        if (mon != null)
                            mon.increment();
                    }
                }
            } else { // could not retrieve latest images, just return previously loaded images
                System.err.println("Error reloading Scanned Images for patient" + patientID + "! Will scan previous loaded values.");
                ret.addAll(getCurrentImages(patientID));
            }
        }
        return ret;
    }

    /**
     * Filters the in-memory map only and never contacts the server.
     */
    public List<ScannedDocument> getCurrentDocs(int patientID) {
        List<ScannedDocument> ret = new ArrayList<ScannedDocument>();
        synchronized(_scannedDocuments) {
            for (ScannedDocument doc : _scannedDocuments.values())
                if (doc.getPatientId() == patientID)
                    ret.add(doc);
        }
        return ret;
    }

    public List<ScannedImage> getCurrentImages(int patientID) {
        List<ScannedImage> ret = new ArrayList<ScannedImage>();
        synchronized(_scannedImages) {
            for (ScannedImage si : _scannedImages.values())
                if (si.getPatientId() == patientID)
                    ret.add(si);
        }
        return ret;
    }

    public ScannedImage findPage(int imgID) {
        ScannedImage ret = null;
        synchronized(_scannedImages) {
            ret = _scannedImages.get(imgID);
        }
        return ret;
    }

    /**
     * Ids not in the image map are skipped, so the result can be shorter than imgIDs, and it keeps
     * the order of imgIDs.
     */
    public List<ScannedImage> findPages(List<Integer> imgIDs) {
        List<ScannedImage> ret = new ArrayList<ScannedImage>(imgIDs.size());
        synchronized(_scannedImages) {
            for (Integer id : imgIDs) {
                ScannedImage si = _scannedImages.get(id);
                if (si != null)
                    ret.add(si);
            }
        }
        return ret;
    }

    /**
     * Uploads a new page and registers it locally. Each byte array must fit in 24 bits (at most
     * 16777215 bytes), because loadImageData masks read lengths to that width. If docID is
     * non-zero and that document is cached, the image is also appended to it.
     */
    public ScannedImage createImage(int patientID, int docID, int catID, ImageData thumb, ImageData full, HTTPComm comm) throws Exception {
        byte[] thumbBites = thumb.getData();
        byte[] fullBites = full.getData();
        if (thumbBites.length > 0xffffff)
            throw new Exception("Thumb of scanned image excedes size of 2^24 (16777215)");
        if (fullBites.length > 0xffffff)
            throw new Exception("Data of scanned image excedes size of 2^24 (16777215)");

        // Fields are written in a fixed order the server reads: patient, document and category
        // ids, source, source date as SQL text, the two formats, then each byte array as a length
        // followed by its bytes, with a length of 0 for empty data.
        DataOutput output = comm.getOutput("Scan_CreateImage", 1);
        output.writeInt(patientID);
        output.writeInt(docID);
        output.writeInt(catID);
        output.writeUTF(full.getSource());
        output.writeUTF(DateUtils.formatSQLDateTime(full.getSourceDate()));
        output.writeUTF(thumb.getFormat());
        output.writeUTF(full.getFormat());
        if (thumbBites != null && thumbBites.length != 0) {
            output.writeInt(thumbBites.length);
            output.write(thumbBites);
        } else
            output.writeInt(0);
        if (fullBites != null && fullBites.length != 0) {
            output.writeInt(fullBites.length);
            output.write(fullBites);
        } else
            output.writeInt(0);
        DataInput input = comm.getInput();
        Transaction.ReturnHeader ret_head = Transaction.processReturnHeader(input, 1);
        if (ret_head.statusCode != Transaction.StatusCode.SUCCESS)
            throw new Exception("Error creating scanned image, status " + ret_head.statusCode);
        // On success the header's detailCode carries the new image id, which keys both caches and
        // the map.
        int img_id = ret_head.detailCode;
        // Seeding both caches means the first display of the new page needs no download.
        _thumbData.set(img_id, thumb.getData());
        _imageData.set(img_id, full.getData());

        // The source date's zone is looked up by its canonical id so the local object uses the
        // session's own time-zone record.
        CustomTimeZone tz = _session.getTimeZoneByCanonicalName(full.getSourceDTZ().getID());
        ScannedImage ret = new ScannedImage(_session, img_id, 0, patientID, docID, catID, false, full.getSource(),
                full.getSourceDate(), tz, thumb.getFormat(), full.getFormat());
        synchronized(_scannedImages) {
            _scannedImages.put(ret.getId(), ret);
            if (docID != 0) {
                synchronized(_scannedDocuments) {
                    ScannedDocument sd = _scannedDocuments.get(docID);
                    if (sd != null)
                        sd.appendImage(ret);
                }
            }
        }
        return ret;
    }

    /**
     * Saves a new document on the server and caches the returned object. Nothing is added to the
     * image map here; the image objects in imgList are passed to the new document as they are.
     */
    public ScannedDocument createDocument(int patientID, String title, String message, ScanningCategory category, DateTime docDate, CustomTimeZone timezone, List<ScannedImage> imgList, HTTPComm comm) throws Exception {
        DataOutput output = comm.getOutput("Scan_SaveDocument", 1);
        output.writeInt(0);
        output.writeInt(0);
        output.writeInt(patientID);
        output.writeUTF(title);
        output.writeUTF(message);
        // A missing category is sent as id 0.
        output.writeInt((category == null) ? 0 : category.getId());
        output.writeUTF(DateUtils.formatSQLDateTime(docDate));
        output.writeInt(timezone.getId());
        // The pages are sent as one comma-joined string of their ids, in list order, so images 12
        // and 15 become "12,15".
        StringBuffer ids = new StringBuffer();
        for (ScannedImage si : imgList) {
            if (ids.length() > 0)
                ids.append(",");
            ids.append(si.getId());
        }
        output.writeUTF(ids.toString());
        output.writeByte(0);
        int docID = 0;
        DataInput input = comm.getInput();
        Transaction.ReturnHeader ret_head = Transaction.processReturnHeader(input, 1);
        if (ret_head.statusCode != Transaction.StatusCode.SUCCESS)
            throw new Exception("Error saving scanned document, status " + ret_head.statusCode);
        docID = ret_head.detailCode;

        // The document gets the id from the header's detailCode once the status code is zero.
        ScannedDocument ret_doc = new ScannedDocument(this, docID, 0, patientID, title, message, category, docDate, timezone, false, imgList, _session);
        synchronized(_scannedDocuments) {
            _scannedDocuments.put(docID, ret_doc);
        }

        return ret_doc;
    }

    /**
     * Checks the given cache first, and on a miss requests "Scan_Get" + type + "Data", so type
     * "Thumb" selects Scan_GetThumbData. A NORECORD status is thrown as RecordNotFoundException
     * and caught just below. Any other status or any exception leaves success false. Only real
     * server bytes are cached; the generated error image is returned uncached, so a later call
     * tries the server again.
     */
    private byte[] loadImageData(int scannedImageID, HTTPComm comm, MRUDataCache cache, String type, String sourceUrl, int w, int h) {
        byte[] ret = cache.get(scannedImageID);
        if (ret != null)
            return ret;
        boolean success = false;
        try {
            DataOutput output = comm.getOutput("Scan_Get" + type + "Data", 1);
            output.writeInt(scannedImageID);
            output.writeUTF(sourceUrl);
            DataInput input = comm.getInput();
            Transaction.ReturnHeader ret_head = Transaction.processReturnHeader(input, 1);
            if(ret_head.statusCode == Transaction.StatusCode.NORECORD)
                throw new ServiceForm.RecordNotFoundException();
            else if(ret_head.statusCode == Transaction.StatusCode.SUCCESS) {
                // Only the low 24 bits of the length are used, matching the limit createImage
                // enforces: a raw value of 0x01000010 yields 16 bytes.
                int datalen = 0xffffff & input.readInt();
                ret = new byte[datalen];
                // readFully blocks until the whole array is filled or throws at end of stream, so
                // a short payload falls into the catch and produces the error image.
                input.readFully(ret);
                success = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (ret == null || ! success)
            ret = errorLoadingImage(type, scannedImageID, w, h).getData();
        else
            cache.set(scannedImageID, ret);
        return ret;
    }

    /**
     * Draws a red message centred on a yellow 850 by 1100 page and returns it encoded. Any other
     * requested size is produced by thumbnailing that page, so the thumbnail call with 85 by 110
     * gets a scaled-down copy.
     */
    private ImageData errorLoadingImage(String loadingOfType, int imageID, int w, int h) {
        int W = 850, H = 1100;
        BufferedImage bi = ImageUtils.getCompatableImage(W, H);
        Graphics2D g = bi.createGraphics();
        g.setBackground(Color.yellow);
        g.clearRect(0, 0, W, H);
        g.setColor(Color.red);
        g.setFont(new Font("arial", Font.BOLD, 28));
        FontMetrics fm = g.getFontMetrics();
        String msg = "ERROR loading " + loadingOfType + ". This is expected for training.";
        float msgW = fm.stringWidth(msg);
        float msgH = fm.getLineMetrics(msg, g).getHeight();
        // Centring uses measured text width and line height: a 500-pixel-wide message starts at x
        // = (850 - 500) / 2 = 175.
        g.drawString(msg, (W - msgW)/2f, (H - msgH)/2f);

        ImageData idat = ImageUtils.obtainImageData(bi);
        if (w == W && h == H)
            return idat;
        return ImageUtils.getThumbnail(idat, w, h);
    }

    /**
     * image data cache limited by total byte size; the least recently used
     * entries are dropped first.
     */
    private class MRUDataCache {
        /**
         * Recency order: index 0 is the least recently used id, and each set or cache hit moves
         * its id to the end.
         */
        private List<Integer> _idsManaged;
        private Map<Integer, byte[]> _data;
        /**
         * The byte limit that set tries to keep the sum of all stored array lengths under.
         */
        private int _maxSize;

        public MRUDataCache(int max) {
            if (max < 1)
                throw new IllegalArgumentException("max bytes must be greater than 0!");
            _idsManaged = new ArrayList<Integer>();
            _data = new HashMap<Integer, byte[]>();
            _maxSize = max;
        }

        public synchronized void clear() {
            _idsManaged.clear();
            _data.clear();
        }

        /**
         * Any old entry for the id is removed first so its bytes are not counted twice. The oldest
         * entries are then evicted until the new array fits. Example with an 8 MiB limit holding 5
         * MiB then 2 MiB: adding 3 MiB gives 10 MiB, so the 5 MiB entry goes and 5 MiB remains. An
         * array larger than the limit empties the cache and is still stored.
         */
        public synchronized void set(int id, byte[] nData) {
            remove(id);
            while (overLimit(nData.length) && reduceSize());
            _idsManaged.add(id);
            _data.put(id, nData);
        }

         /**
          * A hit moves the id to the end of the recency list; a miss leaves the list unchanged and
          * returns null.
          */
         public synchronized byte[] get(int id) {
            byte[] ret = _data.get(id);
            if (ret != null) {
                removeFromList(id);
                _idsManaged.add(id);
            }
            return ret;
        }

        private synchronized boolean overLimit() {
            return overLimit(0);
        }
        private synchronized boolean overLimit(int nByteLength) {
            return (currentSize() + nByteLength) > _maxSize;
        }
        /**
         * Recomputed by summing every stored array on each call, so the time grows with the number
         * of entries.
         */
        private synchronized int currentSize() {
            int ret = 0;
            for (byte[] ba : _data.values())
                ret += ba.length;
            return ret;
        }
        /** this will remove the oldest entry
         @return true if an entry was removed.*/
        private synchronized boolean reduceSize() {
            if (_idsManaged.size() > 0) {
                int oldSize = currentSize();
                // Evicts the id at the front of the list, the least recently used one, and logs
                // the bytes freed.
                remove(_idsManaged.get(0));
                int newSize = currentSize();
                System.err.println("ScannedDataManager.MRUDataCache.reduceSize("
                        + _maxSize + ") before: " + oldSize + " after: "
                        + newSize + " LRU reduction: " + (oldSize - newSize));
                return true;
            }
            return false;
        }
        private synchronized void remove(int id) {
            removeFromList(id);
            removeFromMap(id);
        }
        private synchronized void removeFromList(int id) {
            // Compares each Integer with the int id by unboxed value, and removes every matching
            // occurrence.
            for (Iterator<Integer> iter = _idsManaged.iterator(); iter.hasNext();) {
                if (iter.next() == id)
                    iter.remove();
            }
        }
        private synchronized void removeFromMap(int id) {
            _data.remove(id);
        }
    }

}
