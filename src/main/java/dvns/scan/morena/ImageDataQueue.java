/*
 * Turns incoming scans into grayscale or one-bit images, re-encodes them in the source's format
 * and queues them for a consumer thread. Every put, take, poll and drain schedules a ChangeEvent
 * on the Swing event thread. Producers call addGray or addBW, and consumers call take, poll or
 * drainTo. totalAdded counts every item ever queued and never goes down when items leave.
 * Listeners are notified from a copy of the set, so a listener may add or remove listeners while
 * it is being notified.
 */
package dvns.scan.morena;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A simple wrapper around a LinkedBlockingQueue of ImageData that notifies
 * ChangeListeners on the Swing thread whenever the queue changes.
 */
public class ImageDataQueue {

    /**
     * Guarded by countLock; it counts puts, not the current queue size.
     */
    private int totalAddedCount = 0;
    private BlockingQueue<ImageData> queue = new LinkedBlockingQueue<>();
    private final Object countLock = new Object();
    /**
     * Insertion order decides notification order, and registering the same listener twice has no
     * effect.
     */
    private Set<ChangeListener> listeners = new LinkedHashSet<>();

    public ImageDataQueue() {
    }

    /**
     * Decodes the item, draws it onto a TYPE_BYTE_GRAY image of the same size so Java2D converts
     * the colours, and re-encodes it. If the item can't be decoded, getImage returns null and the
     * getWidth call throws, so nothing is queued.
     */
    public void addGray(ImageData item) throws InterruptedException {
        BufferedImage src = item.getImage();
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = dst.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // An identity scale: the draw only converts the pixels into the destination's type.
        g.drawRenderedImage(src, AffineTransform.getScaleInstance(1, 1));
        g.dispose();
        ImageData out = ImageUtils.obtainImageData(item.getFormat(), dst);
        out.setSource(item.getSource());
        out.setSourceDate(item.getSourceDate());
        Map<String,Object> extra = out.extraData();
        // The output's map is replaced with the source item's entries, so the converted image
        // carries the same extra data.
        extra.clear();
        for( String key : item.extraData().keySet()){
            extra.put(key, item.extraData().get(key));
        }
        this.put(out);
    }

    public void addBW(ImageData item) throws InterruptedException {
        BufferedImage src = item.getImage();
        // TYPE_BYTE_BINARY holds one bit per pixel, so every pixel ends up black or white as it is
        // drawn.
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = dst.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g.drawRenderedImage(src, AffineTransform.getScaleInstance(1, 1));
        g.dispose();
        ImageData out = ImageUtils.obtainImageData(item.getFormat(), dst);
        out.setSource(item.getSource());
        out.setSourceDate(item.getSourceDate());
        Map<String,Object> extra = out.extraData();
        extra.clear();
        for( String key : item.extraData().keySet()){
            extra.put(key, item.extraData().get(key));
        }
        this.put(out);
    }

    /**
     * The item is queued before the count goes up, so a consumer can take it before totalAdded
     * includes it.
     */
    private void put(ImageData e) throws InterruptedException {
        queue.put(e);
        synchronized (countLock) {
            totalAddedCount++;
        }
        updateListeners();
    }

    /**
     * Leaves the queue unchanged, so no listeners are notified.
     */
    public ImageData peek() {
        return queue.peek();
    }

    public ImageData take() throws InterruptedException {
        ImageData e = queue.take();
        updateListeners();
        return e;
    }

    /**
     * Returns null when the timeout passes, and listeners are notified in that case too.
     */
    public ImageData poll(long l, TimeUnit tu) throws InterruptedException {
        ImageData e = queue.poll(l, tu);
        updateListeners();
        return e;
    }

    public int size() {
        return queue.size();
    }

    public int totalAdded() {
        synchronized (countLock) {
            return this.totalAddedCount;
        }
    }

    /**
     * Moves every queued item into the collection; listeners are notified even when the count is
     * zero.
     */
    public int drainTo(Collection<ImageData> clctn) {
        int count = queue.drainTo(clctn);
        updateListeners();
        return count;
    }

    public synchronized boolean addChangeListener(ChangeListener listener) {
        return this.listeners.add(listener);
    }

    public synchronized boolean removeChangeListener(ChangeListener listener) {
        return this.listeners.remove(listener);
    }

    private synchronized Set<ChangeListener> getListeners() {
        return new LinkedHashSet<>(this.listeners);
    }

    /**
     * Posts the work and returns at once, so listeners run later and may see a size that has
     * changed since.
     */
    private void updateListeners() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                update_later();
            }
        });
    }

    /**
     * Runs on the event thread and works on the snapshot from getListeners, so listener changes
     * during delivery don't disturb the loop.
     */
    private void update_later() {
        Set<ChangeListener> clisten = this.getListeners();
        ChangeEvent evt = new ChangeEvent(this);

        for (ChangeListener listener : clisten) {
            listener.stateChanged(evt);
        }
    }
}
