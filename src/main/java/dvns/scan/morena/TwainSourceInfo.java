package dvns.scan.morena;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import dvns.scan.morena.twain.BooleanCAP;
import dvns.scan.morena.twain.Capability;
import dvns.scan.morena.twain.DoubleRangeCAP;
import dvns.scan.morena.twain.IntegerCAP;
import dvns.scan.morena.twain.IntegerRangeCAP;
import dvns.scan.morena.twain.StringCAP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains information about a Source.
 */
public class TwainSourceInfo {
    public static final boolean DEBUG = true;
    public static final boolean DEBUGEXCEPTION = true;
    public static final boolean DEBUGMORENAEXCEPTION = false;
    String                  _productName;
    HashMap<String, Capability> _capabilities;

    private Logger getLogger() {
        return Logger.getLogger("dvns.scan.morena.TwainSourceInfo");
    }

    /**
     * Sources are matched by their toString() text alone, so two sources that report the same
     * product name will match each other.
     */
    public boolean matches(TwainSource source) {
        return source.toString().equals(_productName);
    }

    /**
     * Create a new SourceInfo.
     *
     * @param source The unselected source.
     *
     */
    public TwainSourceInfo(TwainSource source) {

        this._productName = source.toString();
        this._capabilities = new HashMap<String, Capability>();

        if (DEBUG) debug("\n\n\nProductName '" + _productName + "'");

        // make sure we can see Capability Exceptions
        if (DEBUGEXCEPTION) {
            // Unmasking unsupported-capability exceptions depends on DEBUGEXCEPTION; a failure is
            // logged, and construction goes on.
            try {
                source.maskUnsupportedCapabilityException( false );
            } catch (TwainException e) {
                String err = "Error while unmasking Capability Exceptions";
                System.err.println(err);
                e.printStackTrace();
                getLogger().log(Level.SEVERE, err, e);
            }
        }
        // Bad-value exceptions are always unmasked; a failure here is also only logged, and the
        // capabilities are still probed.
        try {
            source.maskBadValueException( false );
        } catch (TwainException e) {
            String err = "Error while unmasking Capability Exceptions";
            System.err.println(err);
            e.printStackTrace();
            getLogger().log(Level.SEVERE, err, e);
        }


        addCap(new BooleanCAP(source, "CAP_AUTOFEED", "AutoFeed"));
        addCap(new BooleanCAP(source, "CAP_AUTOSCAN", "AutoScan"));
        addCap(new IntegerCAP(source, "CAP_CLEARBUFFERS", "ClearBuffers"));
        addCap(new IntegerCAP(source, "CAP_DUPLEX", "getDuplex", ""));
        addCap(new BooleanCAP(source, "CAP_DUPLEXENABLED", "DuplexEnabled"));
        addCap(new IntegerCAP(source, "CAP_FEEDERALIGNMENT", "FeederAlignment"));
        addCap(new BooleanCAP(source, "CAP_FEEDERENABLED", "FeederEnabled"));
        addCap(new BooleanCAP(source, "CAP_FEEDERLOADED", "getFeederLoaded", ""));
        addCap(new IntegerCAP(source, "CAP_FEEDERORDER", "FeederOrder"));
        addCap(new BooleanCAP(source, "CAP_INDICATORS", "Indicators"));
        addCap(new IntegerRangeCAP(source, "CAP_MaxBatchBuffers", "MaxBatchBuffers"));
        addCap(new BooleanCAP(source, "CAP_PAPERDETECTABLE", "getPaperDetectable", ""));
        addCap(new IntegerRangeCAP(source, "ICAP_BITDEPTHREDUCTION", "BitDepthReduction"));
        addCap(new StringCAP(source, "CAP_SERIALNUMBER", "getSerialNumber", ""));
        addCap(new IntegerCAP(source, "CAP_XFERCOUNT", "TransferCount"));
        addCap(new BooleanCAP(source, "ICAP_AUTOMATICBORDERDETECTION", "AutomaticBorderDetection"));
        addCap(new BooleanCAP(source, "ICAP_AUTOBRIGHT", "AutoBright"));
        addCap(new BooleanCAP(source, "ICAP_AUTOMATICEDESKEW", "AutomaticDeskew"));
        addCap(new BooleanCAP(source, "ICAP_AUTOMATICROTATE", "AutomaticRotate"));
        addCap(new IntegerRangeCAP(source, "ICAP_BITDEPTH", "BitDepth"));
        addCap(new DoubleRangeCAP(source, "ICAP_BRIGHTNESS", "Brightness"));
        addCap(new DoubleRangeCAP(source, "ICAP_CONTRAST", "Contrast"));
        addCap(new IntegerCAP(source, "ICAP_FLIPROTATION", "FlipRotation"));
        addCap(new DoubleRangeCAP(source, "ICAP_GAMMA", "Gamma"));
        addCap(new StringCAP(source, "ICAP_HALFTONES", "Halftones"));
        addCap(new DoubleRangeCAP(source, "ICAP_HIGHLIGHT", "Highlight"));
        addCap(new IntegerRangeCAP(source, "ICAP_IMAGEFILTER", "ImageFilter"));
        addCap(new IntegerRangeCAP(source, "ICAP_PIXELTYPE", "PixelType"));
        addCap(new DoubleRangeCAP(source, "ICAP_ROTATION", "Rotation"));
        addCap(new DoubleRangeCAP(source, "ICAP_SHADOW", "Shadow"));
        addCap(new DoubleRangeCAP(source, "ICAP_THRESHOLD", "Threshold"));
        addCap(new BooleanCAP(source, "ICAP_UNDEFINEDIMAGESIZE", "UndefinedImageSize"));
        addCap(new IntegerRangeCAP(source, "ICAP_UNITS", "Units"));

        // this "simple resolution" selector allows us to set the x and y resolution in a single
        // stroke (thus retaining aspect ratio accurately).
        addCap(new DoubleRangeCAP(source, "simple resolution", "Resolution"));

        addCap(new DoubleRangeCAP(source, "ICAP_XRESOLUTION", "XResolution"));
        addCap(new DoubleRangeCAP(source, "ICAP_YRESOLUTION", "YResolution"));

        // sort and display the found capabilities
        Set set = _capabilities.keySet();
        // The keys are sorted only so the debug listing comes out in a stable, alphabetical order.
        List list = new ArrayList();
        list.addAll(set);
        Collections.sort(list);
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            String s = (String) iterator.next();
            Capability c = _capabilities.get(s);
            // Only capabilities the source can read are printed.
            if (c.supportsGet()) {
                debug(c.toString());
            }
        }
    }

    /**
     * Given a selected TWAINSource adjust this sourceinfo to that sources capabilities.
     *
     * @param source selected TWAINSource
     *
     */
    public void configure(TwainSource source) {
        // create a temporary copy of the capabilities we can both get and set
        HashMap map = new HashMap();
        Collection values = _capabilities.values();
        Iterator it = values.iterator();
        while (it.hasNext()) {
            Capability c = (Capability)it.next();
            // Only capabilities that support both get and set are pushed; read-only ones such as
            // the serial number are left out of the copy.
            if (c.supportsGet() && c.supportsSet()) {
                map.put(c.getName(), c);
            }
        }
        // pull known ones in order to target the pixel and depth states
        Capability c = (Capability) map.remove("ICAP_PIXELTYPE");
        if (c != null) {
            boolean result = c.updateSourceValue(source);
            getLogger().log(Level.INFO, "Set TWAINSOURCE " + c.getName() + " to " + c.getWantedValue() + ": " + result );
        }
        c = (Capability) map.remove("ICAP_BITDEPTH");
        if (c != null) {
            boolean result = c.updateSourceValue(source);
            getLogger().log(Level.INFO, "Set TWAINSOURCE " + c.getName() + " to " + c.getWantedValue() + ": " + result );
        }
        // now iterate the remainder
        it = map.values().iterator();
        while (it.hasNext()) {
            c = (Capability)it.next();
            boolean result = c.updateSourceValue(source);
            getLogger().log(Level.INFO, "Set TWAINSOURCE " + c.getName() + " to " + c.getWantedValue() + ": " + result );
        }
    }

    /**
     * Helper method for adding a capability to this source.
     *
     * @param c The Capabiltiy to add.
     *
     */
    private void addCap(Capability c) {
        // Capabilities are keyed by name, so adding a second one with the same name replaces the
        // first.
        _capabilities.put(c.getName(), c);
        getLogger().log(Level.INFO, "Added Capability '" + c.getName() + "' DETAILS: " + c);
    }

    /**
     * Helper method to output debugging strings.
     * If DEBUG is enabled, print to stdout.
     *
     * @param msg The message to print.
     *
     */
    private void debug(String msg) {
        // stdout output follows DEBUG, but the message always goes to the logger as well.
        if (DEBUG) System.out.println(msg);
        getLogger().log(Level.INFO, msg);
    }

    /**
     * Try to get the named capability.
     *
     * @param name The requested capability.
     *
     * @return The capability or null if it is not found.
     */
    public Capability getCapability(String name) {
        // Returns null for any name that was never added, so callers must check for null before
        // use.
        Capability c = _capabilities.get(name);
        getLogger().log(Level.INFO, "Asked for capability '" + name + "' have: " + c);
        return c;
    }

    /**
     * Fluff this sourceInfo with settings that tend to optimize the TwainSource.
     * Once a sourceInfo is configured to a source then this is normally invoked prior to
     * acquire of the image.
     */
    public void optimize() {
        // optimize() only changes wanted values; nothing reaches the device until configure()
        // pushes them to the source.
        Capability cf = getCapability("CAP_FEEDERENABLED");
        if ( cf != null && cf.supportsSet() && cf instanceof BooleanCAP ) {
            BooleanCAP fe = (BooleanCAP) cf;
            // The feeder is asked for only when the capability is settable and is a BooleanCAP;
            // otherwise the current mode stays.
            fe.setWantedValue(Boolean.valueOf(true));
            getLogger().log(Level.INFO, "Optimization for '" + this + "' set Feeder to true");
        } else {
            getLogger().log(Level.INFO, "Optimization unable to set feeder mode for '" + this + "'");
        }
        Capability ci = getCapability("CAP_INDICATORS");
        if (ci != null && ci.supportsSet() && ci instanceof BooleanCAP) {
            BooleanCAP in = (BooleanCAP) ci;
            in.setWantedValue(Boolean.valueOf(false));
            getLogger().log(Level.INFO, "Optimization for '" + this + "' set Indicator to false");
        } else {
            getLogger().log(Level.INFO, "Optimiazation unable to set idicator mode for '" + this + "'");
        }
        // prefer greyscale, then color, then black and white
        Capability cp = getCapability("ICAP_PIXELTYPE");
        // preferredPixel stays null unless one of the values 0, 1 or 2 is in the settable range; a
        // null here makes the bit depth step below skip.
        Integer preferredPixel = null;
        IntegerRangeCAP irp = null;
        if (cp != null && cp.supportsSet() && cp.supportsRange() && cp instanceof IntegerRangeCAP) {
            // and alias it for convenience
            irp = (IntegerRangeCAP) cp;
            Integer[] irpr = irp.getRange();
            Integer grey = null;
            Integer color = null;
            Integer blackwhite = null;
            for (Integer a: irpr ) {
                int b = a.intValue();
                // pixel types: 0 black and white, 1 greyscale, 2 color
                if (b == 0) blackwhite = a;
                if (b == 1) grey = a;
                if (b == 2) color = a;
            }
            // The preference order is grey, then color, then black and white, whatever order the
            // range lists them in.
            if (grey != null) {
                // got 1
                preferredPixel = grey;
                irp.setWantedValue(grey);
                getLogger().log(Level.INFO, "Optimization for '" + this + "' set pixel to GrayScale");
            } else {
                if (color != null) {
                    // got 2
                    preferredPixel = color;
                    irp.setWantedValue(color);
                    getLogger().log(Level.INFO, "Optimization for '" + this + "' set pixel to Color");
                } else {
                    if (blackwhite != null) {
                        // got 0
                        preferredPixel = blackwhite;
                        irp.setWantedValue(blackwhite);
                        getLogger().log(Level.INFO, "Optimization for '" + this + "' set pixel to Black&White");
                    } else {
                        // ? got no good option
                        getLogger().log(Level.INFO, "Optimization for '" + this + "' did not know pixel type left at '" + cp.getLastValue());
                    }
                }
            }
        } else {
            getLogger().log(Level.INFO, "Optimization unable to set pixeltype for '" + this + "'");
        }
        // Bit depth is chosen only after a pixel type was picked in this call, so the two wanted
        // values stay consistent; when no pixel type was picked, the depth is left untouched.
        if (preferredPixel != null) {
            // if we know a suitable preferredPixel then we can set bitdepth iff it matches
            Capability cb = getCapability("ICAP_BITDEPTH");
            if (cb != null && cb.supportsSet() && cb.supportsRange() && cb instanceof IntegerRangeCAP) {
                IntegerRangeCAP irb = (IntegerRangeCAP) cb;
                // map off to get this pixels supported bitdepths for random access testing
                HashSet hs = new HashSet();
                Integer[] available = irb.getRange();
                for (Integer bd: available ) {
                    hs.add(bd);
                }
                // Grey wants 8 bits first, then 24, then 16; for example, a range of {1, 8} yields
                // 8, while {1, 16, 24} yields 24, because 24 is tried before 16.
                if (preferredPixel.intValue() == 1) {
                    // just use 8
                    if (hs.contains(new Integer(8))) {
                        irb.setWantedValue(Integer.valueOf(8));
                        getLogger().log(Level.INFO, "Optimization for '" + this + "' set BitDepth to 8");
                    } else {
                        // ? try 24
                        if (hs.contains(new Integer(24))) {
                            irb.setWantedValue(Integer.valueOf(24));
                            getLogger().log(Level.INFO, "Optimization for '" + this + "' set BitDepth to 24");
                        } else {
                            // give up rgb after that
                            if (hs.contains(new Integer(16))) {
                                irb.setWantedValue(Integer.valueOf(16));
                                getLogger().log(Level.INFO, "Optimization for '" + this + "' set BitDepth to 16");
                            } else {
                                // if we got this far the only option left is 1 and that would directly conflict with pixel setting
                                getLogger().log(Level.INFO, "Optimization leaving bitdepth at " + irb.getDefault() + " on '" + this + "'");
                            }
                        }
                    }
                } else {
                    // Color tries 24, then 16, then 8; a pixel type of 0 falls to the else branch,
                    // and its bit depth is never changed.
                    if (preferredPixel.intValue() == 2) {
                        // just use 24
                        if (hs.contains(new Integer(24))) {
                            irb.setWantedValue(Integer.valueOf(24));
                            getLogger().log(Level.INFO, "Optimization for '" + this + "' COLOR set BitDepth to 24");
                        } else {
                            // ? try 16
                            if (hs.contains(new Integer(16))) {
                                irb.setWantedValue(Integer.valueOf(16));
                                getLogger().log(Level.INFO, "Optimization for '" + this + "' COLOR set BitDepth to 16");
                            } else {
                                // give up after 8
                                if (hs.contains(new Integer(8))) {
                                    irb.setWantedValue(Integer.valueOf(8));
                                    getLogger().log(Level.INFO, "Optimization for '" + this + "' COLOR set BitDepth to 8");
                                } else {
                                    // if we got this far we want something that we don't know
                                    getLogger().log(Level.INFO, "Optimization leaving COLOR bitdepth at " + irb.getDefault() + " on '" + this + "'");
                                }
                            }
                        }
                    } else {
                        // we didn't know what to do so leave as is
                        getLogger().log(Level.INFO, "Optimization ignoring COLOR bitdepth at " + irb.getDefault() + " on '" + this + "'");
                    }
                }
            } else {
                getLogger().log(Level.INFO, "Optimization unable to set COLOR bitdepth for '" + this + "'");
            }
        } else {
            getLogger().log(Level.INFO, "Optimization Ignoring bitdepth without pixeltype on '" + this + "'");
        }
    }

    /**
     * Generates a short descriptive string about the source.
     */
    public String toString() {
        return _productName;
    }
}
