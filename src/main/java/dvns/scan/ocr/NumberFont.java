/*
 * Draws and reads digit strings in a blocky font where each symbol is a 5 by 6 grid of filled or
 * empty cells, packed into a 30 bit integer. encode and encodeCRC turn a string into a
 * black-on-white binary image, and encodeCRC appends a space and a three digit CRC-8 of the text.
 * decode thresholds the source image, splits each caller-supplied symbol rectangle into the same
 * grid, and looks the resulting bit pattern up in the font. When no exact match exists it falls
 * back to the nearest pattern by bit count, and then to trying every glyph at nearby sizes against
 * the pixels. decodeCRC checks the CRC on the decoded text. All state is in static lookup maps
 * filled once in the static block.
 */
package dvns.scan.ocr;

import dvns.util.CRC8;
import dvns.util.ImageUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/*
 * The Numbers framework is made up of 11 symbols (0-9 and space).
 * Each symbol is a grid of COLS x ROWS cells stored as a 30 bit
 * bitmap, row by row, with the top left cell in the highest bit.
 */
public class NumberFont
{
    /**
     * Glyph pattern for each of the 11 symbols; cell (x, y) of the grid is bit 29 - (x + 5*y), so
     * the top left cell is bit 29 and the bottom right cell is bit 0.
     */
    protected static Map<Character,Integer> _CHARMAP = new HashMap(11);
    /**
     * Inverse of _CHARMAP, from bit pattern back to symbol; it only works because no two symbols
     * share a pattern, otherwise one entry would overwrite the other.
     */
    protected static Map<Integer,Character> _VALUEMAP = new HashMap(11);
    /**
     * Byte fed into the CRC for each symbol: digits give their own value 0 to 9 and space gives
     * 10, not their character codes.
     */
    protected static Map<Character, Byte> _CRC8BYTEVAL = new HashMap(11);

    public static final int COLS = 5;
    public static final int ROWS = 6;
    
    /**
     * _VALUEMAP is filled only after every _CHARMAP entry exists, so the inverse map holds all 11
     * symbols.
     */
    static
    {
        /* Values for 0-9 and space */
        _CHARMAP.put('0', 1058588223);
        _CHARMAP.put('1', 406982815);
        _CHARMAP.put('2', 505397790);
        _CHARMAP.put('3', 1041472575);
        _CHARMAP.put('4', 623876294);
        _CHARMAP.put('5', 1066171455);
        _CHARMAP.put('6', 1057520255);
        _CHARMAP.put('7', 1058117828);
        _CHARMAP.put('8', 961506879);
        _CHARMAP.put('9', 1058913379);
        _CHARMAP.put(' ', 938611707);
        /*Fill in value maps*/
        for(Character c: _CHARMAP.keySet())
        {
            _VALUEMAP.put(_CHARMAP.get(c),c);
        }
        
        _CRC8BYTEVAL.put('0',(byte)0);
        _CRC8BYTEVAL.put('1',(byte)1);
        _CRC8BYTEVAL.put('2',(byte)2);
        _CRC8BYTEVAL.put('3',(byte)3);
        _CRC8BYTEVAL.put('4',(byte)4);
        _CRC8BYTEVAL.put('5',(byte)5);
        _CRC8BYTEVAL.put('6',(byte)6);
        _CRC8BYTEVAL.put('7',(byte)7);
        _CRC8BYTEVAL.put('8',(byte)8);
        _CRC8BYTEVAL.put('9',(byte)9);
        _CRC8BYTEVAL.put(' ',(byte)10);
    }
    /**
     * A cell counts as filled or empty by comparing its average sample value against this
     * fraction.
     */
    protected static final float AREATHRESHOLD=0.5f;

    /**
     * Also used to grow the collation crop by 3 pixels per side, and as the largest bit difference
     * findBestComparison accepts. With 5 columns and 6 rows, each decode rectangle must be at
     * least 15 by 18 pixels.
     */
    public static final int PIXMIN = 3;//Min number of pixels needed in a crop-rect to collate
    protected static final int PREFERREDPIXSIZE = 20;//the preferred pixel size of a symbol
    /**
     * Blank margin, in pixels, put on every side of a glyph when collation renders it for
     * comparison.
     */
    protected static final int SPACING=2;// the space between symbols

    /**
     * Encodes the given Number String so that it can be added to physical media and
     * be successfully gleaned from the media via NumberFont. The String given here has
     * a CRC-8 value encoded at the end.  This is in fact the CRC-8 of the mssage without
     * the checksum.
     * @param msg the string representing the digital message to encode
     * @return  a BufferedImage which is the legible image of the message followed
     * by a space and its 3 digit CRC.
     * @throws IllegalArgumentException if the given String is not composed of digits and spaces.
     */
    public static BufferedImage encodeCRC(String msg)
    throws IllegalArgumentException
    {
        if(!msg.matches("^(\\d| )+$"))
            throw new IllegalArgumentException("The String may only contains digits and spaces!");

        //compute the String crc8
        short crc8val = calcCRC8(msg);

        
        // The CRC is zero padded to three digits, so a CRC of 7 is written as "007" and decodeCRC
        // can always cut exactly 3 characters from the end.
        DecimalFormat format = new DecimalFormat("000");
        String crcstr = format.format(crc8val);
        return encode( msg+" "+crcstr);
    }
/**
 * Feeds the mapped value of each character into a fresh CRC8 and keeps the low 8 bits, so the
 * result is 0 to 255. Only digits and spaces have a value in the map, so msg must hold nothing
 * else.
 */
public static short calcCRC8(String msg)
{
        CRC8 crc8 = new CRC8();
        for(int a=0;a<msg.length();a++)
        {
            crc8.add(_CRC8BYTEVAL.get(msg.charAt(a)));
        }
        return (short) (crc8.getCRC() & 0xFF);
    }
    /**
     * Encodes a numberic String value in number font
     * @param msg the digits and spaces to encode.
     * @return The BufferedImage of the encoded digits
     * @throws IllegalArgumentException if string is not all digit or spaces.
     */
    public static BufferedImage encode(String msg)
        throws IllegalArgumentException
    {
        if(!msg.matches("^(\\d| )+$"))
            throw new IllegalArgumentException("The String may only contains digits and spaces!");

        // One glyph image per character, collected first so the total width and height are known
        // before the output image is made.
        BufferedImage[] images = new BufferedImage[msg.length()];
        int width=0,i=0,height=0;
        // Each glyph after the first starts 1.4 glyph widths after the previous one. With 100
        // pixel wide glyphs that is an advance of ceil(140) = 140, which leaves a 40 pixel white
        // gap.
        float SCALE=1.4F;
        BufferedImage image0;
        for(int a=0;a<msg.length();a++)
        {
            image0 = encode(msg.charAt(a));
            // Only the last glyph adds its plain width, so no trailing gap is left. For example,
            // "12" gives 140 + 100 = 240 by 120 pixels.
            if(a<(msg.length()-1))
                width=(int) (width + Math.ceil(SCALE * image0.getWidth()));
            else
                width+=image0.getWidth();
            
            height = Math.max(height,image0.getHeight());
            images[i++]=image0;
        }
        // The image starts black in a binary buffer, so it is filled white before the glyphs are
        // drawn.
        BufferedImage retimage = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_BINARY);
        Graphics g = retimage.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0,0,retimage.getWidth(),retimage.getHeight());
        int x=0;
        for(BufferedImage img:images)
        {
            g.drawImage(img,x,0,null);
            x=(int) (x + Math.ceil(SCALE * img.getWidth()));
            
        }
        return retimage;
        
    }
    /**
     * Renders one symbol into a 100 by 120 binary image. createBoxes splits that image into cells
     * of 20 by 20 pixels, and the cells whose bit is set are painted black on white.
     */
    public static BufferedImage encode(char val) throws IllegalArgumentException
    {
        if(!_CHARMAP.containsKey(val))
            throw new IllegalArgumentException("Not a Valid character to Encode");
        BufferedImage retimage = new BufferedImage(100,120,BufferedImage.TYPE_BYTE_BINARY);
        int map = _CHARMAP.get(val);
        Rectangle bounds = new Rectangle(0,0,retimage.getWidth(),retimage.getHeight());
        
        Graphics g = retimage.getGraphics();
        g.setColor(Color.white);
        
        g.fillRect(bounds.x,bounds.y,bounds.width,bounds.height);
        g.setColor(Color.black);
        Rectangle[][] boxes = createBoxes(bounds);
        int index;
        Rectangle box;
        
        for(int x=0;x<COLS;x++)
        {
            for(int y=0;y<ROWS;y++)
            {
                // Same bit layout as convertToInt produces on decode. For example, x = 0, y = 0
                // tests bit 29, and x = 4, y = 5 tests bit 0.
                index = 1 <<(((COLS*ROWS)-(x+(y*COLS)))-1);
                // The highest mask used is 1 << 29, which is still positive, so the
                // greater-than-zero test is the same as a non-zero test.
                if((index & map) > 0)
                {
                    box = boxes[x][y];
                    g.fillRect(box.x,box.y,box.width,box.height);
                }
            }
        }
        return retimage;
    }
    
    /**
     * Public entry point that always thresholds the image first.
     */
    public static String decode(Image image, Rectangle[] symbolBounds)
        throws IllegalArgumentException
    {
        return decode(image,symbolBounds,true);
    }
    /**
     * Returns the message without its CRC, or null. For example, a decoded "12 007" is checked by
     * comparing calcCRC8("12") with 7.
     */
    public static String decodeCRC(Image image,Rectangle[] symbolbounds)
    throws IllegalArgumentException
    {
        String decoded = decode(image,symbolbounds);
        // matches() needs the whole string to fit, so there must be one or more digits or spaces,
        // then a space, then exactly three digits.
        if(!decoded.matches("(\\d| )+ \\d{3}$"))
        {
            getLogger().severe("Decoded String '" + decoded + "' does not appear to " +
                        "have a CRC at the end!");
            return null;
        }
        // Only the separating space and the CRC are cut off, so the message keeps its own leading
        // and trailing spaces for the CRC check. This returns null both when no CRC is found and
        // when the CRC does not match.
        String msg = decoded.substring(0,decoded.length()-4);
        // Short.parseShort accepts the three digits with their leading zeros, so "007" becomes 7.
        String crcStr= decoded.substring(decoded.length()-3).trim();
        getLogger().info("Checking '"+msg+"' to see if crc matches '"+crcStr+"'");
        short crcVal = calcCRC8(msg);
        short crcValPrsd = Short.parseShort(crcStr);
        if(crcVal == crcValPrsd)
        {
            return msg;
        }
        else
        {
            getLogger().warning("The CRC8 of the msg ("+crcVal+") did not match" +
                " the crc decoded("+crcValPrsd+")");
            return null;
        }
    }
    /**
     * The threshold image is built once, over the union of all symbol rectangles, and every symbol
     * is then read from it. Each symbol tries the grid lookup first and then collation.
     */
    private static String decode(Image image, Rectangle[] symbolBounds, boolean createThresholdImage)
        throws IllegalArgumentException
    {
        RenderedImage renderedImage = null;
        Rectangle bounds = null;
        if(symbolBounds.length < 1)
            throw new IllegalArgumentException("Was given an empty array of character bounding rectangles");
        for(Rectangle r: symbolBounds)
        {
            // All rectangles are checked before any decoding starts, so one undersized rectangle
            // fails the whole call with nothing decoded.
            if(r.width < (PIXMIN*COLS) || r.height < (PIXMIN*ROWS))
                throw new IllegalArgumentException("The Rectangle "+r+" is "+
                        "to small to sample.  The bounding rect for a NUBMER symbol "+
                        "must be at least "+(PIXMIN*COLS)+"x"+
                        (PIXMIN*ROWS)+"pixels in size.");
        }
        if(createThresholdImage)
        {
            // Copying the first rectangle keeps Rectangle.add from growing the caller's own
            // bounds.
            bounds = new Rectangle(symbolBounds[0]);
            for(Rectangle r: symbolBounds)
            {
                bounds.add(r);
            }

            renderedImage = createThresholdImage(image,bounds);
        }
        else
            renderedImage = createRenderedImage(image);
        String retstr="";
        Character c;
        for(Rectangle r:symbolBounds)
        {
            c = decodeRendered(renderedImage,r);
            if(c == null)
            {
                getLogger().info("in String deocde(Image, Rectangle[],boolean)"+
                          "unable to match will collate instead");
                c = collatePossibleCharacters(image,r);
                if(c == null)
                    getLogger().severe("collate did not work either...");
            }
            // A symbol that neither method can read is skipped, so the returned string can be
            // shorter than symbolBounds and later characters shift left.
            if(c != null)
                retstr+=c;
        }
        return retstr;
    }

    /**
     * Crops the area around the rectangle and tries every known glyph at sizes near the
     * rectangle's size. It keeps the glyph with the smallest pixel difference, or null if no glyph
     * produced a fit.
     */
    private static Character collatePossibleCharacters(Image img, Rectangle bounds)
    {
        Rectangle bounds2 = new Rectangle(bounds);
        // The crop grows by 3 pixels on each side, so a 20 by 24 box at (10,10) becomes 26 by 30
        // at (7,7). This leaves room for a glyph that is slightly off position.
        bounds2.grow(PIXMIN,PIXMIN);

        Character bestchar = null;
        BufferedImage bi  = ImageUtils.getSubImage(img,bounds2,BufferedImage.TYPE_BYTE_BINARY);

        ImageUtils.BestImageFit bestfit=null,fit;
        // Each glyph is given the best difference so far as its limit. On a tie the glyph seen
        // first wins, and which one that is depends on HashMap iteration order.
        for(Character achar:_CHARMAP.keySet())
        {
            fit = null;
            
            //Find the best fit for this character
            if(bestfit == null)
                fit = collateCharacter(bi,bounds.width,bounds.height,achar,Long.MAX_VALUE -PIXMIN);
            else
                fit = collateCharacter(bi,bounds.width,bounds.height,achar,bestfit.getPixelDiff());
            
            if(fit == null)
                continue;
            
            // The first glyph that fits is accepted without comparison, because there is nothing
            // yet to compare against.
            if(bestfit == null)
            {
                getLogger().finest("Assigning Initial best fit for '"+achar+"' on "+fit);
                bestchar = achar;
                bestfit = fit;
                continue;
            }
            
            //if this pixel diff is better than the curr then save it
            if(fit.getPixelDiff() < bestfit.getPixelDiff())
            {
                getLogger().finest("Assiging new best fit for '"+achar+"' on "+fit);
                bestfit = fit;
                bestchar = achar;
            }
        }
        
        // bestchar stays null exactly when no glyph produced a fit.
        if(bestfit==null)
            getLogger().fine("no best char found");
        return bestchar;

    }

/**
 * Renders glyph c at each width from width+1 down to width-1 and each height from height+1 down to
 * height-1, 9 sizes in all. Each one is compared to img through ImageUtils.findBestFit, and the
 * fit with the lowest pixel difference is returned, or null.
 */
private static ImageUtils.BestImageFit collateCharacter(BufferedImage img, int width, int height, Character c,long currbestdiff)
    {
        BufferedImage buff = null;
        ImageUtils.BestImageFit bestfit = null;
        ImageUtils.BestImageFit fit;
        BufferedImage cimg;
        Graphics2D g2d;
        Rectangle r;
        cimg = encode(c);
        for(int x = width+1;x > (width-2);x--)
        {
            for(int y = height+1;y>(height-2);y--)
            {
                //create a new image with x,y dimensions and add the image of the char
                //scaled to the given x,y values
                buff = new BufferedImage(x+(2*SPACING),y+(2*SPACING),BufferedImage.TYPE_BYTE_BINARY);
                // Each candidate canvas is (x + 4) by (y + 4) and filled white. The glyph is
                // scaled with pixel replication so its cells stay hard-edged, and it is drawn at
                // offset (2, 2).
                g2d = buff.createGraphics();
                g2d.setColor(Color.white);
                r = new Rectangle(buff.getWidth(),buff.getHeight());

                g2d.fill(r);
                g2d.drawImage(cimg.getScaledInstance(x,y,Image.SCALE_REPLICATE),SPACING,SPACING,null);
                fit = null;
                // Until this glyph has a fit, the limit is the best difference from other glyphs.
                // After that, its own best fit is the limit.
                if(bestfit == null)
                    fit = ImageUtils.findBestFit(img,buff,currbestdiff);
                else
                    fit = ImageUtils.findBestFit(img,buff,bestfit.getPixelDiff());

                if(fit == null)
                {
                    continue;
                }
                // The first fit for this glyph is kept even without the currbestdiff check that
                // later fits must also pass.
                if(bestfit == null)
                {
                    getLogger().finest("assigning intial best fit of "+fit+
                               " on '"+c+"'");
                    bestfit = fit;
                    continue;
                }

                if(fit.getPixelDiff() < bestfit.getPixelDiff())

                {
                    if(fit.getPixelDiff() < currbestdiff)
                    {
                        getLogger().finest("assigng new best fit of "+fit+" on '"+c+"'");
                        bestfit = fit;
                    }
                }
            }
        }

        return bestfit;
    }

    /**
     * Reads one symbol, thresholding the image to binary before sampling the grid.
     */
    public static Character decode(Image image, Rectangle symbolBounds)
        throws IllegalArgumentException
    {
        return decode(image,symbolBounds,true);
    }
    /**
     * When createthresholdImage is false, the image is sampled as it is. Either way collation
     * falls back to the original image, not the thresholded one.
     */
    private static Character decode(Image image, Rectangle symbolBounds,boolean createthresholdImage)
        throws IllegalArgumentException
    {
        RenderedImage renderedimage=null;
        if(createthresholdImage)//draws the image onto a mono buffer
            renderedimage = createThresholdImage(image,symbolBounds);
        else//otherwise just draw the image as is
            renderedimage = createRenderedImage(image);
        Character value = decodeRendered(renderedimage,symbolBounds);
        if(value == null)
        {
            getLogger().fine("in decode(Image,Rectangle,Boolean) unable to match will collate instead");
            value = collatePossibleCharacters(image,symbolBounds);
            if(value == null)
                getLogger().severe("collate did not work either...");
        }
        return value;
    }
    /**
     * Samples the grid in symbolBounds, packs it into an int and looks it up exactly. If that
     * fails it asks bitcomparer for a close match, and it returns null when neither finds a
     * symbol.
     */
    private static Character decodeRendered(RenderedImage renderedimage, Rectangle symbolBounds)
        throws IllegalArgumentException
    {
        Rectangle[][] boxes = createBoxes(symbolBounds);
        boolean[] binvals = obtainThresholdValues(renderedimage,boxes);
        int bitchar = convertToInt(binvals);
        if(_VALUEMAP.containsKey(bitchar))
        {
            return _VALUEMAP.get(bitchar);
        }
        else
        {
            getLogger().finest("Unable to find exact matching value " +
                    " for '0x"+Integer.toHexString(bitchar)+"'");
        }

        // The nearest match is only accepted when it is unique and within PIXMIN bits.
        Character c = bitcomparer.findBestComparison(bitchar);
        if(c != null)
            return c;
        getLogger().finer("BitCompare for int-bitmap method was unable to find a match will subtract "+
                   "bitmaps and find bitmap "+
                   " with lowest diff count");
        return c;
        
    }
    /**
     * Splits symbolBounds into COLS by ROWS cells that cover it exactly, with no gaps or overlaps,
     * indexed [column][row].
     */
    private static Rectangle[][] createBoxes(Rectangle symbolBounds)
    {
        Rectangle[][] retboxes = new Rectangle[COLS][ROWS];
        int x,y,width,height;
        for(int mx=0;mx<COLS;mx++)
        {
            for(int my=0;my<ROWS;my++)
            {
                x = symbolBounds.x;
                y = symbolBounds.y;
                // Integer division, so the first column and row may be narrower than average;
                // later cells take up the remainder.
                width = symbolBounds.width / COLS;
                height = symbolBounds.height / ROWS;
                // Each column after the first starts where the column before it ends and takes an
                // even share of the width still left. For a width of 22 this gives 4, 4, 4, 5, 5.
                // The last column takes all that remains, because left is then 1.
                if(mx > 0)//get the x position here which is previous x+width
                {
                    Rectangle r = retboxes[mx-1][0];//get a rect from the prev column
                    x = r.x + r.width;//set x to be the end of the previous 
                    width = symbolBounds.width;
                    for(int a=0;a<mx;a++)
                    {
                        //subtract the widths of the 
                        //previous boxes than create a width 
                        //whos size is determined by 
                        //the num of boxes left / currsize
                        width-=retboxes[a][0].width;
                    }
                    int left =((COLS-mx));
                    if(left > 1)
                    {
                        width/=left;
                    }
                }
                // Rows follow the same scheme, so a height of 26 gives 4, 4, 4, 4, 5, 5.
                if(my>0)
                {
                    Rectangle r = retboxes[mx][my-1];
                    y=r.y+r.height;
                    height=symbolBounds.height;
                    for(int b=0;b<my;b++)
                    {
                        height-=retboxes[mx][b].height;
                    }
                    int left=(ROWS-my);
                    if(left > 1)
                    {
                        height/=left;
                    }
                }
                retboxes[mx][my]= new Rectangle(x,y,width,height);
            }
        }
        return retboxes;
    }
    /**
     * Thresholds each cell and stores it in row-major order at x + 5*y, which is the order
     * convertToInt turns into bits 29 down to 0.
     */
    private static boolean[] obtainThresholdValues(RenderedImage image, Rectangle[][] boxes)
    {
        boolean[] retvals = new boolean[(ROWS*COLS)];
        for(int x=0;x<COLS;x++)
        {
            for(int y=0;y<ROWS;y++)
            {
                retvals[x+(y*COLS)]=obtainThresholdValue(image,boxes[x][y]);
            }
        }
        // The threshold is true for cells at or above the sample threshold. Inverting it makes the
        // cells below it the set bits, matching encode, which sets bits for the cells it paints
        // black.
        for(int a=0;a<retvals.length;a++)
            retvals[a]=!retvals[a];//invert bits
        return retvals;
    }

    /**
     * Averages every byte sample in the cell and reports whether that average reaches
     * AREATHRESHOLD.
     */
    private static boolean obtainThresholdValue(RenderedImage image, Rectangle rectangle)
    {
        // getData copies just this cell, and the raster's own bounds are then used to read all of
        // its elements in one call.
        Raster raster = image.getData(rectangle);
        Object dataelement=null;
        Rectangle bounds = raster.getBounds();
        dataelement = raster.getDataElements(bounds.x,bounds.y,
                                                bounds.width,bounds.height,dataelement);
        
        int datatype = raster.getTransferType();
        float thresholdpct = (float)0;
        // Only rasters whose transfer type is TYPE_BYTE can be averaged. Others, such as
        // integer-packed RGB images, make this throw.
        if(datatype == DataBuffer.TYPE_BYTE)
        {
            float avg=0;
            byte[] data = (byte[])dataelement;
            for(int a=0;a<data.length;a++)
            {
                avg+=data[a];
            }
            
            thresholdpct = avg / data.length;
            return thresholdpct >= AREATHRESHOLD;
        }
        throw new IllegalArgumentException("Do not know how to perform threshold computation for a raster with "
                                      + datatype + " data type");

    }

    /**
     * Returns the image itself when it is already a RenderedImage. Otherwise it copies the image
     * into an ABGR buffer once it has loaded.
     */
    private static RenderedImage createRenderedImage(Image image)
    {
        if(image instanceof RenderedImage)
            return (RenderedImage)image;
        int width=-1,height=-1;
        // Image.getWidth returns -1 while the size is not yet known, so this polls every 50 ms.
        // There is no limit, so the call blocks until the size is available.
        while(width < 0)
        {
            width = image.getWidth(null);
            try
            {
                Thread.sleep(50);
            }
            catch(Exception exc){}
        }
        while(height <0)
        {
            height = image.getHeight(null);
            try
            {
                Thread.sleep(50);
            }
            catch(Exception exc){}
        }
        
        BufferedImage buffer = 
            new BufferedImage(width,height,
                              BufferedImage.TYPE_4BYTE_ABGR);
                              Graphics g = buffer.getGraphics();
         boolean done=false;
         // drawImage returns false while the image is still loading, so the draw is repeated every
         // 500 ms until it reports completion.
         while (!done)
         {
             done = g.drawImage(image,0,0,null);
             try
             {
                 Thread.sleep(500);
             }
             catch(Exception exc){}
         }
         return buffer;
    }

    /**
     * Draws the entire source image at the origin into a binary buffer the same size as the image.
     * This turns every pixel into black or white, and the symbol rectangles are then sampled at
     * the same coordinates.
     */
    private static RenderedImage createThresholdImage(Image image, Rectangle crop)
    {
        int width=-1;
        while(width < 0)
        {
            width = image.getWidth(null);
            try
            {
                Thread.sleep(50);
            }
            catch(Exception exc){}
        }
        int height=-1;
        while(height < 0)
        {
            height = image.getHeight(null);
            try
            {
                Thread.sleep(50);
            }
            catch(Exception exc){}
        }
        
        BufferedImage buffer = new BufferedImage(width,height,
                                                 BufferedImage.TYPE_BYTE_BINARY);
        Graphics g = buffer.getGraphics();
        // A white background makes any transparent or undrawn area read as empty, not filled.
        g.setColor(new Color(255,255,255));
        g.fillRect(0,0,buffer.getWidth(),buffer.getHeight());
        boolean done=false;
        while (!done)
        {
            done = g.drawImage(image,0,0,null);
            try
            {
                Thread.sleep(500);
            }
            catch(Exception exc){}
        }
        return buffer;
    }
    private static int convertToInt(boolean[] values)
    {
        int retval=0;
        // Element 0 becomes the highest bit, so a 30 element array fills bits 29 down to 0.
        for(int a=0;a<values.length;a++)
        {
            if(values[a])
                retval= retval | ( 1 << ( ( values.length - a ) - 1 ));
        }
        return retval;
    }

    /**
     * Pairs one known symbol with a sampled pattern and records how many bits differ. Its natural
     * order is by that count, closest first.
     */
    static class bitcomparer implements Comparable<bitcomparer>
    {
        private char _char;
        private int _val;
        private int _bitsdiff;
        public bitcomparer(char achar,int val)
        {
            if(!_CHARMAP.containsKey(achar))
                throw new IllegalArgumentException("Char must be in the map of known chars!");
            _char = achar;
            _val = val;
            // The Hamming distance, which is the number of set bits in the XOR of the two
            // patterns.
            _bitsdiff = Integer.bitCount(_CHARMAP.get(_char) ^ _val);
        }
        public int getBitDiff()
        {
            return _bitsdiff;
        }
        /**
         * Bit differences are at most 30, so the subtraction cannot overflow.
         */
        public int compareTo(bitcomparer c)
        {
            return getBitDiff() - c.getBitDiff();
        }

        public char getCharacter()
        {
            return _char;
        }
        /**
         * Returns the symbol nearest to bitchar, or null when the match is ambiguous or too far
         * away.
         */
        public static Character findBestComparison(int bitchar)
        {
            List<bitcomparer> bitdiffs = createBitComparers(bitchar);
            Collections.sort(bitdiffs);
            // There are always 11 comparers, so both of these exist. If the two nearest are
            // equally close, null is returned, because no single symbol is clearly best.
            bitcomparer first = bitdiffs.get(0);
            bitcomparer second = bitdiffs.get(1);
            //if the first two closest characters are equal
            //Then we know there aresn't unique symbols
            //hence bomb out.
            if(first.getBitDiff() == second.getBitDiff())
            {
                getLogger().severe("Characters '"+first.getCharacter()+"' and '"+
                            second.getCharacter()+"' have an equal distance of "+
                            first.getBitDiff()+" from '0x"+Integer.toHexString(bitchar)+
                            "' unable to "+
                            "determine best match");
                return null;
            }
            // For example, a nearest distance of 2 with a runner-up of 5 returns the nearest
            // symbol, but a nearest distance of 4 is rejected.
            if(first.getBitDiff() > PIXMIN)
            {
                //known symbols differ by at least PIXMIN+1 bits
                //so a larger bit diff can not be matched reliably
                getLogger().info("The closest match '"+first.getCharacter()+"' has "+
                            "a distance of "+first.getBitDiff()+" which is greater or equal "+
                            "to the minium diff of "+(PIXMIN+1)+" between known symbols, Unable to "+
                            "determine best match");
                return null;
            }
            getLogger().fine("Returning Close Match '"+first.getCharacter()+
                       "'"+" with a distance of "+first.getBitDiff());
            return first.getCharacter();
        }
        /**
         * Builds one comparer per symbol in _CHARMAP, against the same sampled pattern.
         */
        public static List<bitcomparer> createBitComparers(int bitchar)
        {
            List<bitcomparer> list = new ArrayList();
            for(Character c: _CHARMAP.keySet())
            {
                list.add(new bitcomparer(c,bitchar));
            }
            return list;
        }
    }

    private static Logger getLogger()
    {
        // The logger name is read from the system property on every call, so changing the property
        // changes the logger used by later calls. The name falls back to "DVNS" when the property
        // is unset.
        String logname=System.getProperty("dvns.scan.ocr.NumberFont.LoggerName");
        if(logname != null)
            return Logger.getLogger(logname);
        else
            return Logger.getLogger("DVNS");
    }
    /**
     * Finds the smallest bit distance between any two of the 11 glyph patterns by checking all 55
     * pairs. It reports each new minimum only at FINER level, so nothing appears unless logging is
     * set that fine.
     */
    public static void main(String[] args)
    {
        char[] leta = new char[]{
            '0','1','2','3','4','5','6','7','8','9',' '
        };
        int smallestdiff=Integer.MAX_VALUE;
        int distance;
        char achar,bchar;
        for(int a=0;a<leta.length -1;a++)
        {
            achar=leta[a];
            for(int b=a+1;b<leta.length;b++)
            {
                bchar = leta[b];
                // This is the same XOR and bit count measure that bitcomparer uses when decoding.
                distance = Integer.bitCount((_CHARMAP.get(achar)) ^ (_CHARMAP.get(bchar)));
                if(distance < smallestdiff)
                {
                    smallestdiff = distance;
                    getLogger().finer("Smallest diff is now '"+achar+"' and '"+bchar+"' with a diff of "+smallestdiff);
                }
            }
        }
    }
}
