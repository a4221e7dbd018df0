package dvns.util;

import java.awt.Insets;

/** Grid bag constraint constants. */
public interface GridBagConstants {
    
    /** Behavioural constants. */
    int HORIZONTAL = 2;
    /**
     * These equal the matching GridBagConstraints fill constants, so either may be passed to GBC.
     */
    int VERTICAL = 3;
    int BOTH = 1;
    int NONE = 0;

    /* short forms of the fill constants */
    int H = HORIZONTAL;
    int V = VERTICAL;

    /* anchor constants */
    int CENTER     = 10;
    int NORTH      = 11;
    int NORTHEAST  = 12;
    int EAST       = 13;
    int SOUTHEAST  = 14;
    int SOUTH      = 15;
    int SOUTHWEST  = 16;
    int WEST       = 17;
    int NORTHWEST  = 18;

    /* short forms of the anchor constants */
    int C = CENTER;
    int N = NORTH;
    int NE = NORTHEAST;
    int E = EAST;
    int SE = SOUTHEAST;
    int S = SOUTH;
    int SW = SOUTHWEST;
    int W = WEST;
    int NW = NORTHWEST;
    
    /** Default constraint constants that might be useful for you. */
    Insets NO_INSETS = new Insets(0, 0, 0, 0);

}
