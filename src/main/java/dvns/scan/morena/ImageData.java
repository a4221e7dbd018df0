/*
 * Bundles an encoded image's bytes with its width, height, format name, a source string, a source
 * timestamp and a map of extra values. The constructor copies the caller's extra entries into a
 * new HashMap, so later changes to that map don't show up here, while extraData hands back the
 * live internal map. Decoding and thumbnailing go through ImageUtils, which checks
 * hasValidImageData before it decodes.
 */
package dvns.scan.morena;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds the encoded bytes of a scanned image together with its size, format,
 * source and any extra data.
 */
public class ImageData {
    public static String SAVEINDOC ="SaveToDocumentInfoForCreate";
    private int _width;
    private int _height;
    private String _format;
    private byte[] _data;
    private String _source;
    private DateTime _sourceDate;
    
    /**
     * Package-private and always a HashMap built by this object; anything that holds the map from
     * extraData can change it in place.
     */
    Map<String,Object> _extra;

    
    public ImageData(int width, int height, String format, byte[] data, Map<String,Object>extra){
        _width = width;
        _height = height;
        _format = format;
        _data = data;
        _source = "";
        // The source defaults to an empty string and the source date to the moment of
        // construction, in the default time zone.
        _sourceDate = new DateTime();
        _extra = new HashMap<>();
        // A null extra map throws NullPointerException here, so callers pass an empty map rather
        // than null.
        for( String key : extra.keySet()){
            _extra.put(key, extra.get(key));
        }
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    public String getFormat() {
        return _format;
    }

    public byte[] getData() {
        return _data;
    }

    public String getSource() {
        return _source;
    }

    public DateTime getSourceDate() {
        return _sourceDate;
    }

    /**
     * Falls back to the current default zone when setSourceDate was given null.
     */
    public DateTimeZone getSourceDTZ() {
        if(_sourceDate==null){
            return new DateTime().getZone();
        } else {
            return _sourceDate.getZone();
        }
    }

    public void setSource(String source) {
        this._source = source;
    }

    public void setSourceDate(DateTime sourceDate) {
        this._sourceDate = sourceDate;
    }

    public Map<String, Object> extraData() {
        return _extra;
    }

    
    
    /**
     * True only for width and height of at least 1, a non-empty format name and a non-empty byte
     * array; the 0x0 results that ImageUtils returns on failure all fail this check.
     */
    public boolean hasValidImageData() {
        if (this.getWidth() < 1) {
            return false;
        }
        if (this.getHeight() < 1) {
            return false;
        }
        if (this.getFormat() == null) {
            return false;
        }
        if (this.getFormat().length() < 1) {
            return false;
        }
        if (this.getData() == null) {
            return false;
        }
        if (this.getData().length < 1) {
            return false;
        }
        return true;
    }

    /**
     * Attempt to read this ImageData to a Buffered Image for use with swing.
     */
    public BufferedImage getImage() {
        return ImageUtils.obtainBufferedImage(this);
    }

    /**
     * Convenience function to create an 85 x 110 Thumbnail for this ImageData.
     * 
     * @return An ImageData Thumbnail scaled to 85x110.
     */
    public ImageData createThumb() {
        return ImageUtils.getThumbnail(this);
    }
    
    /**
     * Reads the length of the data array, so it relies on the data being non-null.
     */
    public String toString(){
        return  "ImageData " + this.getData().length + " @ " + this._width + "x" + this._height;
    }

    
}
