/*
 * Stand-in for the TWAIN scanner library SK.gnome (which can't be had), written from the project's
 * calls; it scans the image files of the folder named by the system property
 * SK.gnome.twain.TwainSource.Folder.
 */
package SK.gnome.twain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A folder read as a document feeder: its image files (any suffix ImageIO reads), in name order,
 * one page per acquire. With the feeder disabled one page is scanned, as from a flatbed; a
 * TransferCount above zero caps the pages of a run. Capabilities are values kept by name (the
 * base of the get/set accessors dvns.scan.morena.twain finds by reflection); those with a list
 * of supported values refuse others, with a TwainException once bad values are unmasked.
 */
public class TwainSource {
	private static final Map<String,Object> DEFAULTS=new HashMap<String,Object>();
	private static final Map<String,List<?>> SUPPORTED=new HashMap<String,List<?>>();
	static {
		Object[] d={"AutoFeed",true, "AutoScan",false, "DuplexEnabled",false, "FeederEnabled",true,
			"Indicators",true, "AutomaticBorderDetection",false, "AutoBright",false, "AutomaticDeskew",false,
			"AutomaticRotate",false, "UndefinedImageSize",false, "ClearBuffers",0, "FeederAlignment",0,
			"FeederOrder",0, "FlipRotation",0, "TransferCount",-1, "MaxBatchBuffers",1, "BitDepthReduction",0,
			"BitDepth",8, "ImageFilter",0, "PixelType",2, "Units",0, "Brightness",0d, "Contrast",0d,
			"Gamma",2.2d, "Highlight",255d, "Rotation",0d, "Shadow",0d, "Threshold",128d,
			"Resolution",300d, "XResolution",300d, "YResolution",300d, "Halftones",""};
		for(int i=0;i<d.length;i+=2) DEFAULTS.put((String)d[i], d[i+1]);
		List<Double> dpi=Arrays.asList(75d,100d,150d,200d,300d,600d);
		SUPPORTED.put("Resolution", dpi);
		SUPPORTED.put("XResolution", dpi);
		SUPPORTED.put("YResolution", dpi);
		//black and white, grey, colour
		SUPPORTED.put("PixelType", Arrays.asList(0,1,2));
		SUPPORTED.put("BitDepth", Arrays.asList(1,8,24));
		//inches
		SUPPORTED.put("Units", Arrays.asList(0));
		//a file has one side
		SUPPORTED.put("DuplexEnabled", Arrays.asList(false));
	}

	private final File _folder;
	private final Map<String,Object> _caps=new HashMap<String,Object>(DEFAULTS);
	private boolean _maskBadValue=true;
	private File[] _pages;
	private int _next=0;

	TwainSource(File folder){
		_folder=folder;
	}

	public String toString(){ return "Image Folder Scanner"; }

	/**
	 * The folder has no driver dialog to show or hide.
	 */
	public void setVisible(boolean visible){
	}

	/**
	 * Every capability the callers name is kept here, so none is unsupported.
	 */
	public void maskUnsupportedCapabilityException(boolean mask) throws TwainException {
	}

	public void maskBadValueException(boolean mask) throws TwainException {
		_maskBadValue=mask;
	}

	/**
	 * Listed once, at the first look, so a run keeps the pages it started with.
	 */
	private File[] pages(){
		if(_pages==null){
			File[] f=_folder.listFiles(new FileFilter(){
				public boolean accept(File f){
					String n=f.getName().toLowerCase();
					return f.isFile() && n.lastIndexOf('.')>0 && ImageIO.getImageReadersBySuffix(n.substring(n.lastIndexOf('.')+1)).hasNext();
				}
			});
			_pages=f==null ? new File[0] : f;
			Arrays.sort(_pages);
		}
		return _pages;
	}

	/**
	 * The next page, for SK.gnome.morena.MorenaImage.
	 */
	public BufferedImage acquireImage() throws TwainException {
		File[] p=pages();
		if(p.length==0) throw new TwainException("No image files in the scanner folder "+_folder);
		if(_next>=p.length) throw new TwainException("The document feeder is empty");
		File f=p[_next++];
		BufferedImage bi;
		try{
			bi=ImageIO.read(f);
		} catch(IOException e){
			throw new TwainException("Unable to read "+f+": "+e.getMessage());
		}
		if(bi==null) throw new TwainException("Unable to read "+f);
		return bi;
	}

	public boolean hasMoreImages(){
		int count=getTransferCount();
		return getFeederEnabled() && _next<pages().length && (count<0 || _next<count);
	}

	private Object get(String cap){ return _caps.get(cap); }

	private void set(String cap, Object value) throws TwainException {
		List<?> s=SUPPORTED.get(cap);
		if(s==null || s.contains(value)) _caps.put(cap, value);
		else if(!_maskBadValue) throw new TwainException("Bad value "+value+" for "+cap);
	}

	private List<?> supported(String cap) throws TwainException {
		List<?> s=SUPPORTED.get(cap);
		if(s==null) throw new TwainException(cap+" has no list of supported values");
		return s;
	}

	private int[] ints(String cap) throws TwainException {
		List<?> s=supported(cap);
		int[] r=new int[s.size()];
		for(int i=0;i<r.length;i++) r[i]=(Integer)s.get(i);
		return r;
	}

	private double[] doubles(String cap) throws TwainException {
		List<?> s=supported(cap);
		double[] r=new double[s.size()];
		for(int i=0;i<r.length;i++) r[i]=(Double)s.get(i);
		return r;
	}

	public void setGrayScaleMode() throws TwainException { set("PixelType", 1); }

	/**
	 * Sets the x and y resolution with it.
	 */
	public void setResolution(double dpi) throws TwainException {
		set("Resolution", dpi);
		set("XResolution", dpi);
		set("YResolution", dpi);
	}

	//read only
	public boolean getFeederLoaded(){ return _next<pages().length; }
	/**
	 * Always true in this stub, whereas the library reads the source's CAP_PAPERDETECTABLE
	 * capability.
	 */
	public boolean getPaperDetectable(){ return true; }
	/**
	 * Always 0 in this stub, the TWAIN value for no duplex, whereas the library asks the source.
	 */
	public int getDuplex(){ return 0; }
	/**
	 * Gives the folder path in this stub, whereas the library reads the device serial number from
	 * the source's CAP_SERIALNUMBER capability.
	 */
	public String getSerialNumber(){ return _folder.getPath(); }

	public boolean getAutoFeed(){ return (Boolean)get("AutoFeed"); }
	public void setAutoFeed(boolean b) throws TwainException { set("AutoFeed", b); }
	public boolean getAutoScan(){ return (Boolean)get("AutoScan"); }
	public void setAutoScan(boolean b) throws TwainException { set("AutoScan", b); }
	public boolean getDuplexEnabled(){ return (Boolean)get("DuplexEnabled"); }
	public void setDuplexEnabled(boolean b) throws TwainException { set("DuplexEnabled", b); }
	public boolean getFeederEnabled(){ return (Boolean)get("FeederEnabled"); }
	public void setFeederEnabled(boolean b) throws TwainException { set("FeederEnabled", b); }
	public boolean getIndicators(){ return (Boolean)get("Indicators"); }
	public void setIndicators(boolean b) throws TwainException { set("Indicators", b); }
	public boolean getAutomaticBorderDetection(){ return (Boolean)get("AutomaticBorderDetection"); }
	public void setAutomaticBorderDetection(boolean b) throws TwainException { set("AutomaticBorderDetection", b); }
	public boolean getAutoBright(){ return (Boolean)get("AutoBright"); }
	public void setAutoBright(boolean b) throws TwainException { set("AutoBright", b); }
	public boolean getAutomaticDeskew(){ return (Boolean)get("AutomaticDeskew"); }
	public void setAutomaticDeskew(boolean b) throws TwainException { set("AutomaticDeskew", b); }
	public boolean getAutomaticRotate(){ return (Boolean)get("AutomaticRotate"); }
	public void setAutomaticRotate(boolean b) throws TwainException { set("AutomaticRotate", b); }
	public boolean getUndefinedImageSize(){ return (Boolean)get("UndefinedImageSize"); }
	public void setUndefinedImageSize(boolean b) throws TwainException { set("UndefinedImageSize", b); }

	public int getClearBuffers(){ return (Integer)get("ClearBuffers"); }
	public void setClearBuffers(int i) throws TwainException { set("ClearBuffers", i); }
	public int getFeederAlignment(){ return (Integer)get("FeederAlignment"); }
	public void setFeederAlignment(int i) throws TwainException { set("FeederAlignment", i); }
	public int getFeederOrder(){ return (Integer)get("FeederOrder"); }
	public void setFeederOrder(int i) throws TwainException { set("FeederOrder", i); }
	public int getFlipRotation(){ return (Integer)get("FlipRotation"); }
	public void setFlipRotation(int i) throws TwainException { set("FlipRotation", i); }
	public int getTransferCount(){ return (Integer)get("TransferCount"); }
	public void setTransferCount(int i) throws TwainException { set("TransferCount", i); }

	public int getMaxBatchBuffers(){ return (Integer)get("MaxBatchBuffers"); }
	public void setMaxBatchBuffers(int i) throws TwainException { set("MaxBatchBuffers", i); }
	public int getDefaultMaxBatchBuffers(){ return (Integer)DEFAULTS.get("MaxBatchBuffers"); }
	/**
	 * Throws a TwainException in this stub, because MaxBatchBuffers has no list in SUPPORTED,
	 * whereas the library returns the values the source reports. The same holds here for
	 * BitDepthReduction, ImageFilter, Brightness, Contrast, Gamma, Highlight, Rotation, Shadow and
	 * Threshold.
	 */
	public int[] getSupportedMaxBatchBuffers() throws TwainException { return ints("MaxBatchBuffers"); }
	public int getBitDepthReduction(){ return (Integer)get("BitDepthReduction"); }
	public void setBitDepthReduction(int i) throws TwainException { set("BitDepthReduction", i); }
	public int getDefaultBitDepthReduction(){ return (Integer)DEFAULTS.get("BitDepthReduction"); }
	public int[] getSupportedBitDepthReduction() throws TwainException { return ints("BitDepthReduction"); }
	public int getBitDepth(){ return (Integer)get("BitDepth"); }
	public void setBitDepth(int i) throws TwainException { set("BitDepth", i); }
	public int getDefaultBitDepth(){ return (Integer)DEFAULTS.get("BitDepth"); }
	public int[] getSupportedBitDepth() throws TwainException { return ints("BitDepth"); }
	public int getImageFilter(){ return (Integer)get("ImageFilter"); }
	public void setImageFilter(int i) throws TwainException { set("ImageFilter", i); }
	public int getDefaultImageFilter(){ return (Integer)DEFAULTS.get("ImageFilter"); }
	public int[] getSupportedImageFilter() throws TwainException { return ints("ImageFilter"); }
	public int getPixelType(){ return (Integer)get("PixelType"); }
	public void setPixelType(int i) throws TwainException { set("PixelType", i); }
	public int getDefaultPixelType(){ return (Integer)DEFAULTS.get("PixelType"); }
	public int[] getSupportedPixelType() throws TwainException { return ints("PixelType"); }
	public int getUnits(){ return (Integer)get("Units"); }
	public void setUnits(int i) throws TwainException { set("Units", i); }
	public int getDefaultUnits(){ return (Integer)DEFAULTS.get("Units"); }
	public int[] getSupportedUnits() throws TwainException { return ints("Units"); }

	public double getBrightness(){ return (Double)get("Brightness"); }
	public void setBrightness(double v) throws TwainException { set("Brightness", v); }
	public double getDefaultBrightness(){ return (Double)DEFAULTS.get("Brightness"); }
	public double[] getSupportedBrightness() throws TwainException { return doubles("Brightness"); }
	public double getContrast(){ return (Double)get("Contrast"); }
	public void setContrast(double v) throws TwainException { set("Contrast", v); }
	public double getDefaultContrast(){ return (Double)DEFAULTS.get("Contrast"); }
	public double[] getSupportedContrast() throws TwainException { return doubles("Contrast"); }
	public double getGamma(){ return (Double)get("Gamma"); }
	public void setGamma(double v) throws TwainException { set("Gamma", v); }
	public double getDefaultGamma(){ return (Double)DEFAULTS.get("Gamma"); }
	public double[] getSupportedGamma() throws TwainException { return doubles("Gamma"); }
	public double getHighlight(){ return (Double)get("Highlight"); }
	public void setHighlight(double v) throws TwainException { set("Highlight", v); }
	public double getDefaultHighlight(){ return (Double)DEFAULTS.get("Highlight"); }
	public double[] getSupportedHighlight() throws TwainException { return doubles("Highlight"); }
	public double getRotation(){ return (Double)get("Rotation"); }
	public void setRotation(double v) throws TwainException { set("Rotation", v); }
	public double getDefaultRotation(){ return (Double)DEFAULTS.get("Rotation"); }
	public double[] getSupportedRotation() throws TwainException { return doubles("Rotation"); }
	public double getShadow(){ return (Double)get("Shadow"); }
	public void setShadow(double v) throws TwainException { set("Shadow", v); }
	public double getDefaultShadow(){ return (Double)DEFAULTS.get("Shadow"); }
	public double[] getSupportedShadow() throws TwainException { return doubles("Shadow"); }
	public double getThreshold(){ return (Double)get("Threshold"); }
	public void setThreshold(double v) throws TwainException { set("Threshold", v); }
	public double getDefaultThreshold(){ return (Double)DEFAULTS.get("Threshold"); }
	public double[] getSupportedThreshold() throws TwainException { return doubles("Threshold"); }
	public double getResolution(){ return (Double)get("Resolution"); }
	public double getDefaultResolution(){ return (Double)DEFAULTS.get("Resolution"); }
	public double[] getSupportedResolution() throws TwainException { return doubles("Resolution"); }
	public double getXResolution(){ return (Double)get("XResolution"); }
	public void setXResolution(double v) throws TwainException { set("XResolution", v); }
	public double getDefaultXResolution(){ return (Double)DEFAULTS.get("XResolution"); }
	public double[] getSupportedXResolution() throws TwainException { return doubles("XResolution"); }
	public double getYResolution(){ return (Double)get("YResolution"); }
	public void setYResolution(double v) throws TwainException { set("YResolution", v); }
	public double getDefaultYResolution(){ return (Double)DEFAULTS.get("YResolution"); }
	public double[] getSupportedYResolution() throws TwainException { return doubles("YResolution"); }

	public String getHalftones(){ return (String)get("Halftones"); }
	public void setHalftones(String s) throws TwainException { set("Halftones", s); }
}
