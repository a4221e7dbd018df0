/*
 * Holds one debug-level string and one preferred logging level in static state. set stores a
 * string of colon-delimited names. isSet then tests, ignoring case, whether the given name or
 * "all" appears between colons.
 */
package dvns.util;

import java.util.logging.Level;

public class DebugInfo {
    
    private static DebugInfo _debug        = new DebugInfo();
    private static Level     _logginglevel = Level.INFO;
    
    private String _debuglvl = "";
    
    public static void set(String value) {
            _debug.setValue(value);
    }
    
    public static boolean isSet(String value) {
        String lvl = _debug.getLvls();
        // The surrounding colons make this a whole-token match. For example, levels ":sql:" match
        // "sql" but not "sq".
        if (lvl.toLowerCase().indexOf(":all:") != -1 ||
                lvl.toLowerCase().indexOf(":"+value.toLowerCase()+":") != -1)
            return true;

        return false;
    }
    
    private DebugInfo() {}

    private void setValue(String value) {
        _debuglvl = value;
        // Any value containing ":none:" clears every level, so isSet then returns false for all
        // names.
        if (_debuglvl.toLowerCase().indexOf(":none:") != -1)
            _debuglvl = "";
    }

    private String getLvls() {
        return (_debuglvl);
    }

    public static String getLoggingValues() {
        return _debug.getLvls();
    }

    /** Get the preferred logging level.
      * @return preferred logging level
      */
    public static Level getLoggingLevel() {
        return _logginglevel;
    }

    public static void setLoggingLevel(Level logginglevel) {
        _logginglevel = logginglevel;
    }
}
