/*
 * An immutable record of one ownership change from MorenaLibraryManager, holding its type,
 * sequence number, and the in-use flag and owning thread both after and before the change. Only
 * code in this package can build one, because the constructor is package-private.
 */
package dvns.scan.morena;

public class MorenaLibraryManagerEvent {

    public static enum TYPE {

        LOCKED, UNLOCKED, OTHER
    };
    private MorenaLibraryManagerEvent.TYPE _eventType;
    /**
     * The manager's sequence number, which goes up by one for each event the manager creates.
     */
    private long _eventID;
    private boolean _inUse;
    /**
     * _lastInUse and _lastInUseBy hold the previous event's state, which lets a listener compare
     * the state before and after.
     */
    private boolean _lastInUse;
    private Thread _inUseBy;
    private Thread _lastInUseBy;

    MorenaLibraryManagerEvent(TYPE inEvent, long eventnum, boolean inUse, boolean lastInUse, Thread inUseBy, Thread lastInUseBy) {
        this._eventType = inEvent;
        this._eventID = eventnum;
        this._inUse = inUse;
        this._lastInUse = lastInUse;
        this._inUseBy = inUseBy;
        this._lastInUseBy = lastInUseBy;
    }

    public MorenaLibraryManagerEvent.TYPE getEventType() {
        return this._eventType;
    }

    public long getEventID() {
        return this._eventID;
    }

    public boolean isInUse() {
        return this._inUse;
    }
    
        public boolean wasInUse() {
        return this._lastInUse;
    }

    public Thread inUseBy() {
        return _inUseBy;
    }

    public Thread wasInUseBy() {
        return _lastInUseBy;
    }

    @Override
    public String toString() {
        return "MorenaLibraryManagerEvent(" + _eventType + ","
                + _eventID + ","
                + _inUse + ","
                + _lastInUse + ",["
                + (_inUseBy == null ? "null" : _inUseBy.getId() + ":" + _inUseBy.getName()) + "],["
                + (_lastInUseBy == null ? "null" : _lastInUseBy.getId() + ":" + _lastInUseBy.getName()) + "]);";
    }
}
