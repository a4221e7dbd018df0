/*
 * Converts between bytes and hex text, escapes text for HTML, and decodes or encodes byte arrays
 * carrying Unicode byte-order marks. The private BOM enum holds each Unicode form's charset names
 * and mark bytes. detectBOM finds the mark at the front of the data, and decodeString strips it
 * and decodes with that charset. Failing that, decodeString falls back through Windows-1252,
 * ISO-8859-1, the platform default, then byte-by-byte decoding. encodeString goes the other way,
 * putting the UTF-8 mark before the UTF-8 output.
 */
package dvns.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringUtils {
  
  
  /**
   * Each byte becomes two lowercase hex digits, padded with a leading 0 below 16; for example,
   * {10, -1} gives "0aff".
   */
  public static String hexStringFromBytes(byte[] bytes) {
    StringBuffer sb = new StringBuffer(bytes.length*2);

    for (int i = 0; i<bytes.length;i++) {
      // Masking turns the signed byte into 0..255, so -1 becomes 255 rather than a negative
      // number.
      int bt1 = bytes[i] & 0xFF;
      if (bt1 < 16) sb.append(0);
      sb.append(Long.toString(bt1,16));
    }
    return sb.toString();
  }
  
  /**
   * @param s the hex string
   * @throws IllegalArgumentException if the hexString is of an invalid length or has invalid characters
   */
  public static byte[] bytesFromHexString(String s) {
    
    if (s.length()==0) return new byte[0];
    
    // Upper-casing lets lowercase digits pass the A-F check below.
    String hex = s.toUpperCase();
    
    RuntimeException rt = null;
    
    // The odd-length error is set first and stops the character scan, so it takes precedence over
    // a bad character.
    if (s.length() % 2 ==1) {
      rt = new IllegalArgumentException("dvns.util.StringUtils.bytesFromHexString(String hexString) was given a string with " + s.length() + " which is not even, hex string lengths must" + "be multiples of 2!");      
    }
    
    for (int i = 0; i < hex.length() && rt == null; i++) {
      char ch = hex.charAt(i);
      // Accepts only ASCII 0-9 (48-57) and A-F (65-70) after upper-casing.
      if (!(ch >= 48 && ch <= 57) && !(ch>=65 && ch <= 70)) {
        rt = new IllegalArgumentException("dvns.util.StringUtils.bytesFromHexString(String hexString) was given a string with an invalid character '" + s.charAt(i) + "' at pos " + i + "!");      
      }
    }
    
    if (rt != null) throw rt;
    
    byte[] rslt = new byte[hex.length()/2];
    
    for (int i = 0; i < rslt.length; i++) {
      // Each digit pair parses to 0..255, and the cast wraps values over 127 to negative bytes;
      // for example, "0AFF" yields {10, -1}.
      rslt[i] = (byte)Integer.parseInt(hex.substring(2*i,2*i+2),16);
    }
    
    return rslt;
    
  }
  
  /**
   * Transforms a string that might have HTML chars to a string
   * safe for inclusion in HTML tags.
   * @return The HTML-safe source string.
   */
  public static String escapeHTML (String s)
  {
    StringBuffer sb = new StringBuffer (s.length ());
    int len = s.length ();
    boolean lastWasBlankChar = false;
    char c;

    for (int i = 0; i < len; i++)
    {
      c = s.charAt (i);

      // Runs of spaces alternate a plain space and &nbsp;, so three spaces become " &nbsp; " and
      // HTML does not collapse the run to one space.
      if (c == ' ')
      {
        if (lastWasBlankChar)
        {
          lastWasBlankChar = false;
          sb.append ("&nbsp;");
        }
        else
        {
          lastWasBlankChar = true;
          sb.append (' ');
        }
      }
      else
      {
        lastWasBlankChar = false;

        //
        // HTML Special Chars
        if (c == '"')
          sb.append ("&quot;");
        else if (c == '&')
          sb.append ("&amp;");
        else if (c == '<')
          sb.append ("&lt;");
        else if (c == '>')
          sb.append ("&gt;");
        else if (c== '\n')
          sb.append("<br/>");
        else
        {
          // Characters from 160 up become decimal references, so 'é' (233) becomes &#233;; other
          // characters below 160 pass through unchanged.
          int ci = 0xffff & c;
          if (ci < 160)
            //
            // below 160, append as is
            sb.append (c);
          else
          {
            //
            // otherwise use a numeric character reference
            sb.append ("&#");
            sb.append (new Integer (ci).toString ());
            sb.append (';');
          }
        }
      }
    }
    return sb.toString ();
  }
  
  
  /**
   * This method attempts to decode the given byte array using
   * the best possible method.
   * 
   * The following Encodings are attempted, in this order:
   *  UTF8/16/32 if the appropriate BOM is present
   *  CP1252 
   *  ISO 8859 (first 256 chars of unicode)
   *  system-default character set
   *  
   * Should any of these fail, control passes onto the next, till one works.
   * 
   * If it all fails, then the bytes are decoded one by one, with the same
   * precedence system used for the array, and the resulting String is glued
   * back together.
   * 
   * This is quite expensive, especially if it is big.
   */
  public static String decodeString(byte[] value)
  {
    
    // A detected mark is stripped and its charset tried first; if that fails, the original array,
    // mark included, goes to the fallbacks.
    BOM aBOM = detectBOM(value);
    
    if (aBOM!=null) {
      
      byte[] strippedBuf = aBOM.stripBOM(value);
      
      try {
        return decodeString(strippedBuf,aBOM.getCharset());
      } catch (Throwable t) {
        System.err.println("Error decoding UTF string using '" + aBOM + "' : " + t);
        System.err.println("Undecodeable data: 0x" + StringUtils.hexStringFromBytes(strippedBuf));
        t.printStackTrace();
      }
    }
    
    // A charset that cannot be found stays null, and the private decodeString then throws, which
    // moves on to the next fallback.
    Charset cp1252 = null;
    Charset iso = null;
    
    try {
      cp1252 = Charset.forName("windows-1252");
    } catch (Throwable t) {
    }
    
    try {
      iso = Charset.forName("ISO-8859-1");
    } catch (Throwable t) {
    }

    try {
      return decodeString(value,cp1252);
    } catch (Throwable t) {
      System.err.println("Error decoding string using CP1252 : " + t);
    }
    
    try {
      return decodeString(value,iso);
    } catch (Throwable t) {
      System.err.println("Error decoding string using ISO8859 : " + t);
    }
    
    try {
      // Decodes with the platform default charset.
      return new String(value);
    } catch (Throwable t) {
      System.err.println("Error letting system decode the string: " + t);
    }
    
    StringBuffer out = new StringBuffer();
    
    // Last resort: each byte is decoded alone, with CP1252 first, then ISO-8859-1 if that fails or
    // gives an empty string; bytes that neither decodes are dropped.
    for (byte b : value) {
      
      byte[] s = new byte[1];
      s[0] = b;
      
      boolean worked = false;
      
      String str = "";
      
      try {
        str = decodeString(s, cp1252);
        worked = true;
      } catch (Throwable t) {        
      }
      
      if (!worked || str.length() < 1 ) {
        try {
          str = decodeString(s, iso);
          worked = true;
        } catch (Throwable t) {        
        }
      }
      
      if (worked) {
        out.append(str);
      }
    }
    
    return out.toString();    
  }  
  
  private static String decodeString(byte[] value, Charset cs) throws UnsupportedEncodingException {
    
    // Turning a null charset into an exception lets each caller's catch move on to its next
    // choice.
    if (cs==null) throw new NullPointerException("Not given a charset");
    
    return new String(value,cs.name());
  }
  
  public static byte[] encodeString(String value) throws UnsupportedEncodingException {
    return encodeString(value,BOM.UTF8);
  }
  
  private static byte[] encodeString(String value, BOM utfFormat) throws UnsupportedEncodingException
  {
    
    // Output is the mark followed by the encoded text; for example, "A" in UTF-8 gives 3 mark
    // bytes plus 1.
    byte[] rslt = value.getBytes(utfFormat.getCharset().name());
    
    byte[] bom = utfFormat.getBOM();
    
    byte[] out = new byte[bom.length+rslt.length];
    
    System.arraycopy(bom,0,out,0,bom.length);
    System.arraycopy(rslt,0,out,bom.length,rslt.length);        
    
    return out;
  }
  
  private enum BOM {
    UTF8("UTF-8","UTF8",3,0xEFBBBF),
    UTF32BE("UTF-32BE","UTF_32BE",4,0x0000FEFF),
    UTF32LE("UTF-32LE","UTF_32LE",4,0xFFFE0000),
    UTF16BE("UTF-16BE","UnicodeBigUnmarked",2,0x0000FEFF),
    UTF16LE("UTF-16LE","UnicodeLittleUnmarked",2,0x0000FFFE)
    ;
    private String _canonicalName;
    /**
     * Holds an older Java charset alias; only toString, and through it log messages, use it.
     */
    private String _name;
    private byte[] _bom;
    
    /**
     * Splits bomValue into bomSize bytes, most significant first: the loop fills from the end with
     * the low byte, then shifts right 8. For example, UTF16LE with size 2 and 0x0000FFFE gives
     * {0xFF, 0xFE}. The 0x00FFFFFF mask drops the sign bits that the shift copies in from values
     * such as 0xFFFE0000.
     */
    private BOM(String canonName, String name, int bomSize, int bomValue) {
      _canonicalName = canonName;
      _name = name;
      
      _bom = new byte[bomSize];
      
      int v = bomValue;

      for (int i = _bom.length-1; i >= 0; i--) {
        int vt =v; 
        _bom[i] = (byte)(vt & (0xFF));
        vt = v>>8;
        v = vt & 0x00FFFFFF;
      }
    }
    public String toString() {
      return getName();
    }
    public boolean dataHasBOM(byte[] buf) {
      if (buf.length < _bom.length) {
        return false;
      }
      for (int i = 0; i < _bom.length;i++) {
        if (buf[i] != _bom[i]) {
          return false;
        }
      }
      return true;
    }
    /**
     * Data without the mark comes back as the same array. Data with the mark comes back as a copy
     * without the leading bytes, which is empty if the data was only the mark.
     */
    public byte[] stripBOM(byte[] value) {
      if (!dataHasBOM(value)) return value;      
      
      int bl = _bom.length;
      int nl = value.length - bl;
      byte[] out = new byte[nl];
      if (nl > 0) System.arraycopy(value,bl,out,0,nl);              
      
      return out;
    }
    
    /**
     * Returns a copy so callers cannot change the shared mark.
     */
    public byte[] getBOM() {
      byte[] rslt = new byte[_bom.length];
      System.arraycopy(_bom,0,rslt,0,rslt.length);
      return rslt;
    }
    
    public String getCanonicalName() {
      return _canonicalName;
    }
    
    public String getName() {
      return _name;
    }
    
    /**
     * Null when the runtime lacks the charset, in which case the decode and encode callers throw.
     */
    public Charset getCharset() {
      Charset rslt = null;
      try {
        rslt = Charset.forName(getCanonicalName());
      } catch (Throwable t) {
        System.err.println("Unable to obtain Charset '" + getCanonicalName() + "' with details " + t.getMessage());
      }
      
      return rslt;
    }    
  }
  
  /**
   * Order matters: the UTF-32LE mark begins with the UTF-16LE mark, so UTF32LE is tested before
   * UTF16LE. Returns null when no mark matches or the data is shorter than every mark.
   */
  private static BOM detectBOM(byte[] bytes)
  {
    if (BOM.UTF8.dataHasBOM(bytes)) return BOM.UTF8;

    if (BOM.UTF32LE.dataHasBOM(bytes)) return BOM.UTF32LE;

    for (BOM b : BOM.values()) {
      if (b == BOM.UTF8) continue;//its first
      if (b == BOM.UTF32LE) continue;//has precedence
      
      if (b.dataHasBOM(bytes)) return b;      
    }            

    return null;      
  }
}
