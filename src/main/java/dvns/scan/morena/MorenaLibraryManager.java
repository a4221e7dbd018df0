/*
 * A process-wide singleton that lets one thread at a time mark the Morena library as in use, and
 * reports each change to registered listeners on the Swing event thread. A thread calls
 * obtainLock, which returns false at once if another thread holds the lock, and later calls
 * releaseLock from the same thread; nothing waits or queues. Three monitors split the state:
 * LIBLOCK for the flag and owner, LISTENERLOCK for the listener list, and EVENTLOCK for the
 * counter and last event. Events are built while LIBLOCK is held but delivered after it is
 * released, from a copy of the listener list.
 */
package dvns.scan.morena;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Hands out a lock on the Morena library to one thread at a time and notifies
 * listeners whenever the lock changes hands.
 */
public class MorenaLibraryManager {

    /**
     * Where these monitors nest, the order is LIBLOCK, then LISTENERLOCK, then EVENTLOCK, as in
     * the constructor and in createEvent under LIBLOCK; keep that order when adding code, or
     * threads can deadlock.
     */
    private final Object LIBLOCK = new Object();
    private boolean _inUse;
    private Thread _inUseBy;
    private final Object LISTENERLOCK = new Object();
    private ArrayList<MorenaLibraryUseListener> _listeners;
    private final Object EVENTLOCK = new Object();
    /**
     * Starts at Long.MIN_VALUE for the initial OTHER event and is incremented before each new
     * event, so the first LOCKED event gets MIN_VALUE + 2.
     */
    private long _eventID;
    private MorenaLibraryManagerEvent _lastEvent;

    public static MorenaLibraryManager manager() {
        return _singleton;
    }
    /**
     * Set when the class loads, before any call to manager() can run, so manager() never returns
     * null.
     */
    private final static MorenaLibraryManager _singleton = new MorenaLibraryManager();

    private MorenaLibraryManager() {
        synchronized (LIBLOCK) {
            synchronized (LISTENERLOCK) {
                synchronized (EVENTLOCK) {
                    _inUse = false;
                    _inUseBy = null;
                    _listeners = new ArrayList<>();
                    _eventID = Long.MIN_VALUE;
                    _lastEvent = new MorenaLibraryManagerEvent(
                            MorenaLibraryManagerEvent.TYPE.OTHER,
                            _eventID, _inUse, _inUse,
                            _inUseBy, _inUseBy);
                    _eventID++;
                }

            }
        }
    }

    public boolean obtainLock() {
        return this.obtainLock(Thread.currentThread());
    }

    /**
     * Gives the lock to the thread it is passed, which need not be the caller; after that, only
     * that thread's hasLock and releaseLock succeed. A second call by the owner returns true
     * without a new event, and any other thread gets false.
     */
    public boolean obtainLock(Thread thread) {
        boolean retVal = false;
        MorenaLibraryManagerEvent event = null;
        synchronized (LIBLOCK) {
            if (_inUse == true) {
                if (_inUseBy == thread) {
                    retVal = true;
                }
            } else {
                _inUse = true;
                _inUseBy = thread;
                retVal = true;
                event = createEvent(MorenaLibraryManagerEvent.TYPE.LOCKED, _inUse, _inUseBy);
            }
        }

        // Listeners are copied and notified only after LIBLOCK is released, so slow listeners
        // can't hold up other threads waiting on the lock.
        if (event != null) {
            this.notify(event, this.getListenersToNotify());
        }
        return retVal;
    }

    /**
     * Delivery is posted to the Swing event thread and runs later, so a listener may receive an
     * event after the state has already changed again.
     */
    private void notify(final MorenaLibraryManagerEvent event, final ArrayList<MorenaLibraryUseListener> listeners) {
        Runnable notifier = new Runnable() {
            @Override
            public void run() {
                for (MorenaLibraryUseListener listener : listeners) {
                    listener.MorenaLibraryUsageChange(event);
                }
            }
        };

        SwingUtilities.invokeLater(notifier);
    }

    /**
     * Checks only the calling thread, so it is false for a thread that obtained the lock on
     * another thread's behalf.
     */
    public boolean hasLock() {

        boolean acquired = false;

        synchronized (LIBLOCK) {
            if (_inUse == false) {
                acquired = false;
            } else if (_inUseBy == Thread.currentThread()) {
                acquired = true;
            }
        }

        return acquired;
    }

    /**
     * The problem is created under LIBLOCK but thrown after it is released. The lock does not
     * count: a single release frees it however many times obtainLock returned true.
     */
    public void releaseLock() throws Exception {
        Exception problem = null;
        MorenaLibraryManagerEvent event = null;
        synchronized (LIBLOCK) {

            // hasLock takes LIBLOCK again, which is allowed because Java monitors are reentrant.
            if (hasLock() == true) {
                _inUse = false;
                _inUseBy = null;
                event = createEvent(MorenaLibraryManagerEvent.TYPE.UNLOCKED, _inUse, _inUseBy);
            } else {
                if (_inUse == false) {
                    problem = new Exception("There is not a lock on the Morena Library");
                } else {
                    problem = new Exception("A different thread owns the lock");
                }
            }
        }

        if (problem != null) {
            throw problem;
        } else {
            if (event != null) {
                this.notify(event, this.getListenersToNotify());
            }
        }
    }

    /**
     * Pairs the new state with the previous event's state, so each event carries both before and
     * after; the first LOCKED event after startup has inUse true, wasInUse false and a null
     * previous owner.
     */
    private MorenaLibraryManagerEvent createEvent(MorenaLibraryManagerEvent.TYPE inEvent, boolean inUse, Thread inUseBy) {
        MorenaLibraryManagerEvent evt = null;
        synchronized (EVENTLOCK) {
            MorenaLibraryManagerEvent lastOne = _lastEvent;
            _eventID++;
            evt = new MorenaLibraryManagerEvent(inEvent, _eventID, inUse, lastOne.isInUse(), inUseBy, lastOne.inUseBy());
            _lastEvent = evt;
        }
        return evt;
    }

    public MorenaLibraryManagerEvent lastEvent() {
        MorenaLibraryManagerEvent lastOne = null;
        synchronized (EVENTLOCK) {
            lastOne = _lastEvent;
        }

        return lastOne;
    }

    /**
     * Duplicates are found by identity through isListener and rejected; a null listener is never
     * added and returns false.
     */
    public boolean addLibraryManagerEventListener(MorenaLibraryUseListener listener) {
        boolean added = false;
        if (listener == null) {
            return added;
        }

        synchronized (LISTENERLOCK) {
            if (this.isListener(listener)) {
                added = false;
            } else {
                this._listeners.add(listener);
                added = true;
            }
        }
        return added;
    }

    public boolean removeLibraryManagementEventListener(MorenaLibraryUseListener listener) {
        boolean removed = false;
        if (listener == null) {
            return removed;
        }
        synchronized (LISTENERLOCK) {
            if (this.isListener(listener)) {
                this._listeners.remove(listener);
                // True only when the listener is no longer in the list after the removal.
                removed = !isListener(listener);
            }
        }
        return removed;
    }

    public boolean isListener(MorenaLibraryUseListener listener) {
        boolean exists = false;
        if (listener == null) {
            return false;
        }
        synchronized (LISTENERLOCK) {
            for (MorenaLibraryUseListener l : this._listeners) {
                if (l == listener) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    /**
     * The copy taken under the lock lets listeners be added or removed while a delivery is still
     * looping.
     */
    private ArrayList<MorenaLibraryUseListener> getListenersToNotify() {
        ArrayList<MorenaLibraryUseListener> listeners = new ArrayList<>();
        synchronized (LISTENERLOCK) {
            listeners.addAll(_listeners);
        }

        return listeners;
    }

}
