/*
 * Shows an undecorated window with a bold title, a message and a progress bar, and makes showing
 * it block until it is hidden or disposed. While it is shown, the glass pane of every other Swing
 * window is replaced by a translucent tinted panel, and the originals are put back on hide or
 * dispose. Mutators act on the event dispatch thread, re-queuing themselves through invokeLater
 * when called from any other thread, and after each change setInternalValues copies the component
 * state into mirror fields. Getters refresh that copy on the EDT and return it, so worker threads
 * read the last snapshot without touching Swing. Blocking uses a nested event pump on the EDT and
 * a wait on _modalLock elsewhere, which stopModal releases.
 */
package dvns.gui;

import dvns.util.GBC;
import dvns.util.GPair;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.MenuComponent;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ProgressBarUI;

/**
 * In main the window is built, packed and then shown with setVisible(true), which blocks. Progress
 * updates then come from a worker thread, and the window ends with dispose.
 */
public class ModalProgress extends JWindow {

    // region INSTANCE fields
    private JLabel _titleLabel;
    private JLabel _messageLabel;
    private JProgressBar _progressBar;
    // Used only when showing modally
    private final Object _modalLock = new Object();
    // Original glass panes of the other windows, restored once this window is hidden
    HashMap<RootPaneContainer, GPair<Component, Boolean>> _glassPanes;

    // region internal values of swing components - useful if working off the EDT
    private String                   _title;
    /**
     * Only setInternalValues writes these mirror fields, except _indeterminate, which
     * setIndeterminate also writes at once. Reads off the EDT can therefore lag behind setters
     * still waiting in the event queue.
     */
    private String                   _message;
    private ChangeListener[]         _changeListeners;
    private int                      _minimum;
    private int                      _maximum;
    private BoundedRangeModel        _model;
    private int                      _orientation;
    private double                   _percentComplete;
    private String                   _note;
    private javax.swing.plaf.ProgressBarUI _pbui;
    private int                      _value;
    private boolean                  _indeterminate;
    private boolean                  _stringPainted;
    // endregion
    // endregion

    // region CONSTRUCTORS

    public ModalProgress(String title, String message, String note, int min, int max, int initial) {
        init(title, message, note, min, max, initial);
    }

    /**
     * Passing a frame makes it the owner, so showing centers this window on it instead of calling
     * UIUtils.center.
     */
    public ModalProgress(Frame frame, String title, String message, String note, int min, int max, int initial) {
        super(frame);
        init(title, message, note, min, max, initial);
    }

    public ModalProgress(GraphicsConfiguration gconf, String title, String message, String note, int min, int max,
                         int initial) {
        super(gconf);
        init(title, message, note, min, max, initial);
    }

    public ModalProgress(Window owner, String title, String message, String note, int min, int max, int initial) {
        super(owner);
        init(title, message, note, min, max, initial);
    }

    public ModalProgress(Window owner, GraphicsConfiguration gconf, String title, String message, String note, int min,
                         int max, int initial) {
        super(owner, gconf);
        init(title, message, note, min, max, initial);
    }
    // endregion

    // region METHODS

    // region INSTANCE methods
    private void init(String title, String message, String note, int min, int max, int initial) {
        // set up our layout
        JPanel contentPanel = new JPanel(new GridBagLayout());
        // The panel stacks three rows: title in row 0, message in row 1 and progress bar in row 2.
        getContentPane().add(contentPanel);
        // Sensibility check
        if (title == null || title.length() < 1)
            title = "Progress";
        // handle title and message
        _titleLabel = new JLabel(title);
        // Note: the options added below are the values for Font#getStyle()
        Font f = new Font(_titleLabel.getFont().getFontName(), Font.BOLD | 0, _titleLabel.getFont().getSize());
        // The title keeps the label's default font name and size; only the style becomes bold.
        _titleLabel.setFont(f);
        _titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Rows 0 and 2 get no vertical weight, so any extra height goes to the message in row 1,
        // which fills both ways.
        contentPanel.add(_titleLabel, new GBC(0, 0, 1, 1, 1.0, .0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL));

        if (message == null)
            message = "";
        _messageLabel = new JLabel(message);
        contentPanel.add(_messageLabel, new GBC(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH));

        // Only an inverted range is rejected; an out-of-range initial value is clamped instead.
        // For example, min 0, max 1000 and initial 1500 give 1000, and initial -5 gives 0.
        if (min > max)
            throw new IllegalArgumentException("MIN must be <= MAX");
        if (initial < min)
            initial = min;
        if (initial > max)
            initial = max;
        _progressBar = new JProgressBar(min, max);
        _progressBar.setIndeterminate(false);
        _progressBar.setValue(initial);
        _progressBar.setStringPainted(true);
        // A null note leaves the bar's string unset, so with string painting on, JProgressBar
        // shows its percentage text instead.
        _progressBar.setString(note);
        contentPanel.add(_progressBar, new GBC(0, 2, 1, 1, 1.0, .0, GridBagConstraints.SOUTH,
                GridBagConstraints.HORIZONTAL));
        // The label needs setOpaque(true) for its gray background to show, giving a gray title
        // band that matches the gray border.
        contentPanel.setBorder(new LineBorder(Color.GRAY, 3));
        _titleLabel.setBackground(Color.GRAY);
        _titleLabel.setOpaque(true);
        _titleLabel.setForeground(Color.WHITE);
        // This runs last so the mirror fields are filled before any getter runs. If the window is
        // built off the EDT, the copy is queued, and the fields keep their defaults until it runs.
        setInternalValues();
    }

    /**
     * Takes every mirrored property in one pass under the instance lock, so a synchronized getter
     * on another thread never sees a mix of old and new fields. Off the EDT nothing is read; the
     * whole snapshot is queued instead.
     */
    private synchronized void setInternalValues() {
        if (SwingUtilities.isEventDispatchThread()) {
            _title = _titleLabel.getText();
            _message = _messageLabel.getText();
            _changeListeners = _progressBar.getChangeListeners();
            _minimum = _progressBar.getMinimum();
            _maximum = _progressBar.getMaximum();
            _model = _progressBar.getModel();
            _orientation = _progressBar.getOrientation();
            _percentComplete = _progressBar.getPercentComplete();
            _note = _progressBar.getString();
            _pbui = _progressBar.getUI();
            _value = _progressBar.getValue();
            _indeterminate = _progressBar.isIndeterminate();
            _stringPainted = _progressBar.isStringPainted();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setInternalValues(); } });
        }
    }

    /**
     * Off the EDT the call is queued and returns at once. The listener is therefore not yet
     * registered on return, and a worker calling getChangeListeners still sees the old array until
     * the queued refresh runs.
     */
    public synchronized void addChangeListener(final ChangeListener listener) {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.addChangeListener(listener);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { addChangeListener(listener); } });
        }
    }

    /**
     * On the EDT the snapshot is refreshed first, so the result is live. On any other thread this
     * returns the last snapshot without touching the bar. Every getter below works the same way.
     */
    public synchronized ChangeListener[] getChangeListeners() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _changeListeners;
    }

    public synchronized int getMaximum() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _maximum;
    }

    public synchronized int getMinimum() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _minimum;
    }

    public synchronized BoundedRangeModel getModel() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _model;
    }

    public synchronized int getOrientation() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _orientation;
    }

    /**
     * The fraction is copied from the bar at snapshot time; for example, value 250 in 0..1000
     * gives 0.25. Off the EDT it reflects the last refresh, not any setValue calls still queued.
     */
    public synchronized double getPercentComplete() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _percentComplete;
    }

    public synchronized String getNote() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _note;
    }

    public synchronized ProgressBarUI getUI() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _pbui;
    }

    public synchronized int getValue() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _value;
    }

    public synchronized boolean isIndeterminate() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _indeterminate;
    }

    public synchronized boolean isStringPainted() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _stringPainted;
    }

    public synchronized void removeChangeListener(final ChangeListener listener) {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.removeChangeListener(listener);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { removeChangeListener(listener); } });
        }
    }

    /**
     * Unlike the other setters, this one sets the mirror field before the thread check. A worker
     * calling isIndeterminate right afterwards sees the new value even while the bar update is
     * still queued.
     */
    public synchronized void setIndeterminate(final boolean newValue) {
        _indeterminate = newValue;
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.setIndeterminate(newValue);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setIndeterminate(newValue); } });
        }
    }

    /**
     * Every setter takes the same route: it applies the change on the EDT and takes a new
     * snapshot, or it queues a call to itself that will take that route. invokeLater runs queued
     * calls in the order they were made.
     */
    public synchronized void setMaximum(final int maximum) {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.setMaximum(maximum);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setMaximum(maximum); } });
        }
    }

    public synchronized void setMinimum(final int minimum) {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.setMinimum(minimum);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setMinimum(minimum); } });
        }
    }

    public synchronized void setModel(final BoundedRangeModel newModel) {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.setModel(newModel);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setModel(newModel); } });
        }
    }

    public synchronized void setNote(final String note) {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.setString(note);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setNote(note); } });
        }
    }

    public synchronized void setOrientation(final int orientation) {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.setOrientation(orientation);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setOrientation(orientation); } });
        }
    }

    public synchronized void setStringPainted(final boolean stringPainted) {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.setStringPainted(stringPainted);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setStringPainted(stringPainted); } });
        }
    }

    public synchronized void setUI(final ProgressBarUI ui) {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.setUI(ui);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setUI(ui); } });
        }
    }

    /**
     * With the model created in init, JProgressBar keeps the value inside its range. main's worker
     * sends 1400 increments to a bar ending at 1000, and the value stays at 1000.
     */
    public synchronized void setValue(final int value) {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.setValue(value);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setValue(value); } });
        }
    }

    public synchronized void updateUI() {
        if (SwingUtilities.isEventDispatchThread()) {
            _progressBar.updateUI();
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { updateUI(); } });
        }
    }

    public synchronized String getTitle() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _title;
    }

    public synchronized String getMessage() {
        if (SwingUtilities.isEventDispatchThread())
            setInternalValues();
        return _message;
    }

    /**
     * The fallback to Progress matches init. It is applied before queuing, so the queued call
     * receives the corrected text.
     */
    public synchronized void setTitle(final String title) {
        final String actual;
        if (title == null || title.length() < 1)
            actual = "Progress";
        else
            actual = title;
        if (SwingUtilities.isEventDispatchThread()) {
            _titleLabel.setText(actual);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setTitle(actual); } });
        }
    }

    /**
     * Null becomes an empty message, as in init.
     */
    public synchronized void setMessage(final String message) {
        final String actualMessage;
        actualMessage = message == null ? "" : message;
        if (SwingUtilities.isEventDispatchThread()) {
            _messageLabel.setText(actualMessage);
            setInternalValues();
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { setMessage(actualMessage); } });
        }
    }

    /**
     * Alias for getValue, so it has the same snapshot behavior off the EDT.
     */
    public synchronized int getProgress() {
        return getValue();
    }

    public synchronized void setProgress(final int progress) {
        setValue(progress);
    }

    /**
     * Off the EDT the whole step is queued, not just the write, so the current value is read on
     * the EDT when the step runs. For example, three quick worker calls on value 10 end at 13, not
     * at a stale 11 computed from the snapshot.
     */
    public synchronized void increment() {
        if (SwingUtilities.isEventDispatchThread())
            setProgress(getProgress() + 1);
        else
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { increment(); } });
    }

    public synchronized void increment(final int amount) {
        if (SwingUtilities.isEventDispatchThread())
            setProgress(getProgress() + amount);
        else
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { increment(amount); } });
    }

    /**
     * The step and the new note are applied within one EDT task, so no repaint between them shows
     * the new value with the old note.
     */
    public synchronized void increment(final String newNote) {
        if (SwingUtilities.isEventDispatchThread()) {
            increment();
            setNote(newNote);
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { increment(newNote); } });
        }
    }

    public synchronized void increment(final int amount, final String newNote) {
        if (SwingUtilities.isEventDispatchThread()) {
            increment(amount);
            setNote(newNote);
        } else {
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { increment(amount, newNote); } });
        }
    }

    /**
     * Returns this at once for chaining, even when the change is only queued, so the maximum may
     * not have grown yet when a worker uses the result.
     */
    public synchronized ModalProgress incrementMax() {
        if (SwingUtilities.isEventDispatchThread())
            incrementMax(1);
        else
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { incrementMax(); } });
        return this;
    }

    /**
     * For example, a maximum of 1000 and incrementMax(250) give 1250, which lowers the shown
     * percentage for the same value.
     */
    public synchronized ModalProgress incrementMax(final int maxAmount) {
        if (SwingUtilities.isEventDispatchThread())
            setMaximum(getMaximum() + maxAmount);
        else
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { incrementMax(maxAmount); } });
        return this;
    }

    // region JWindow methods
    public void setVisible(final boolean isVisible) {
        // The window is made visible before startModal, whose loops run only while isVisible is
        // true, so this call does not return until the window is hidden or disposed. When hiding,
        // the window is hidden first and stopModal then wakes waiting threads so they see it
        // hidden.
        setActualVisible(isVisible);
        if (isVisible)
            startModal();
        else
            stopModal();
    }

    /** Sets this ModalProgress to be visible or not visible at the given location.
     *
     * @param isVisible true if to be displayed, false if to be hidden
     * @param location the position to show this window at; if the given position is null, falls back to the
     *                 behavior of calling ModalProgress.setVisible(isVisible)
     *
     * @see #setVisible(boolean) */
    public void setVisible(final boolean isVisible, final Point location) {
        // A null location keeps the usual centering behavior.
        if (location == null) {
            setVisible(isVisible);
            return;
        }
        setActualVisible(isVisible, location);
        if (isVisible)
            startModal();
        else
            stopModal();
    }

    /**
     * Swaps the glass panes of other windows, so callers run it on the EDT or queue it there.
     * Window.getWindows lists all windows of the application; only RootPaneContainers, the Swing
     * top-level kinds, are tinted, and this window is skipped.
     */
    private synchronized void disableWindows(final boolean disable) {
        if (_glassPanes == null)
            _glassPanes = new HashMap<RootPaneContainer, GPair<Component, Boolean>>();
        if (disable) {
            for (Window window : getWindows()) {
                if (window == this || window.equals(this))
                    continue;
                if (!(window instanceof RootPaneContainer))
                    continue;
                RootPaneContainer container = (RootPaneContainer) window;
                Component glass = container.getGlassPane();
                Boolean originalState = glass != null && glass.isVisible();
                // Only the first original is recorded. Without this check, a repeated disable
                // would record the tint panel just installed as the original, and the real glass
                // pane would never come back.
                if (!_glassPanes.containsKey(container))
                    _glassPanes.put(container, new GPair<Component, Boolean>(glass, originalState));
                // A fresh opaque panel with an alpha background is painted over the window's
                // content while it is visible as the glass pane.
                JPanel newGlass = new JPanel();
                newGlass.setOpaque(true);
                newGlass.setBackground(new Color(0.3f, 0.0f, 0.0f, 0.35f));
                container.setGlassPane(newGlass);
                newGlass.setVisible(true);
            }
        } else {
            // The keys are copied into a list first because entries are removed inside the loop,
            // which an iterator over keySet itself would not allow.
            List<RootPaneContainer> windows = new ArrayList<RootPaneContainer>();
            windows.addAll(_glassPanes.keySet());
            for (RootPaneContainer window : windows) {
                GPair<Component, Boolean> values = _glassPanes.get(window);
                // The saved visibility is reapplied, so a glass pane that was showing before stays
                // showing. An entry with no saved pane is only removed from the map.
                if (values != null && values.left() != null) {
                    window.setGlassPane(values.left());
                    values.left().setVisible(values.right());
                }
                _glassPanes.remove(window);
            }
        }
    }

    /**
     * Positions the window only when showing: on its owner if there is one, otherwise through
     * UIUtils.center.
     */
    private synchronized void setActualVisible(final boolean isVisible) {
        super.setVisible(isVisible);
        Window owner = getOwner();
        if (isVisible) {
            if (owner != null)
                setLocationRelativeTo(owner);
            else
                UIUtils.center(this);
        }
        // Put the following in a runnable to make sure the window has actually been fully set up before changing
        // the glass panes
        SwingUtilities.invokeLater(new Runnable() { @Override public void run() { disableWindows(isVisible); } });
    }

    /**
     * Same as the one-argument form, except that the given point replaces centering.
     */
    private synchronized void setActualVisible(final boolean isVisible, final Point location) {
        super.setVisible(isVisible);
        getOwner();
        if (isVisible)
            setLocation(location);
        // Put the following in a runnable to make sure the window has actually been fully set up before changing
        // the glass panes
        SwingUtilities.invokeLater(new Runnable() { @Override public void run() { disableWindows(isVisible); } });
    }

    public void dispose() {
        // The original glass panes are restored on the EDT, so other windows are not left tinted.
        // This can be called off the EDT, as in main's worker thread; the restore is then queued.
        if (SwingUtilities.isEventDispatchThread())
            disableWindows(false);
        else
            SwingUtilities.invokeLater(new Runnable() { @Override public void run() { disableWindows(false); } });
        super.dispose();
        // This comes after super.dispose, which hides the window, so threads woken from the wait
        // see isVisible as false and return.
        stopModal();
    }
    // endregion

    public synchronized boolean isVisible() {
        // Adds the instance lock around the inherited check; startModal and acceptEvent call this
        // on every pass.
        return super.isVisible();
    }

    /** Blocks until this window is hidden; on the EDT a nested event pumping loop keeps dispatching events */
    private void startModal() {
        // Both branches return once isVisible turns false. An InterruptedException from
        // getNextEvent or wait ends the blocking early, even if the window is still shown.
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                // Run a new event dispatching loop on the current thread without blocking it.
                EventQueue theQueue = getToolkit().getSystemEventQueue();
                // Events are taken from the system queue here, so invokeLater tasks from workers,
                // such as increments and the deferred disableWindows call, still run while the
                // caller is blocked; they are ActiveEvents. Rejected events are dropped, not put
                // back. Visibility is checked between events, so the loop ends on the first event
                // handled after the window is hidden.
                while (isVisible()) {
                    AWTEvent event = theQueue.getNextEvent();
                    Object source = event.getSource();
                    if (acceptEvent(event, source)) {
                        if (event instanceof ActiveEvent) {
                            ((ActiveEvent) event).dispatch();
                        } else if (source instanceof Component) {
                            ((Component) source).dispatchEvent(event);
                        } else if (source instanceof MenuComponent) {
                            ((MenuComponent) source).dispatchEvent(event);
                        } else {
                            System.err.println("unable to dispatch event: " + event);
                        }
                    }
                }
            } else {
                // Block the calling thread on a lock object until this window is hidden
                synchronized (_modalLock) {
                    // Visibility is rechecked after each wake-up, so a notify that arrives while
                    // the window is still visible, or a spurious wake-up, leads back to waiting.
                    while (isVisible())
                        _modalLock.wait();
                }
            }
        } catch (InterruptedException e) {
            /* ignore */
        }
    }

    /** Return true if the given event should be dispatched, otherwise return false */
    private boolean acceptEvent(AWTEvent actualEvent, Object source) {
        // Once the window is hidden, nothing is filtered.
        if (!isVisible())
            return true;
        int id = actualEvent.getID();
        // Mouse, action and window-closing events only pass if they belong to this window
        if (id == WindowEvent.WINDOW_CLOSING || id >= MouseEvent.MOUSE_FIRST && id <= MouseEvent.MOUSE_LAST || id >= ActionEvent.ACTION_FIRST && id <= ActionEvent.ACTION_LAST) {
            if (source instanceof Component) {
                Component comp = (Component) source;
                while (comp != null && !(comp instanceof Window))
                    comp = comp.getParent();
                // A component with no window ancestor passes.
                if (comp != null)
                    if (comp == this || comp.equals(this))
                        return true;
                    else
                        return false;
            }
        }
        return true;
    }

    /** End a modal event pump */
    private void stopModal() {
        // Wakes every thread blocked in startModal's wait; each then rechecks visibility.
        synchronized (_modalLock) {
            _modalLock.notifyAll();
        }
    }
    // endregion
    // endregion

    public static void main(String[] args) {
        // Builds a test frame with a plain button and a Progress button, plus an ownerless dialog,
        // to show that other windows are tinted and their clicks are filtered while the progress
        // window is up.
        final JFrame jf = new JFrame("Modal Progress Test");
        jf.getContentPane().setLayout(new GridBagLayout());
        jf.getContentPane().add(new JButton(new AbstractAction("Test Button") {
            @Override public void actionPerformed(ActionEvent e) { System.out.println("test button pressed"); }
        }), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH));

        // Because it has no owner, this dialog is reached only through Window.getWindows, not
        // through the frame.
        final JDialog testother = new JDialog((JFrame) null, "Test for multiple windows");
        final JButton progbut = new JButton();
        progbut.setAction(new AbstractAction("Progress") {
            @Override public void actionPerformed(ActionEvent e) {
                String title = null;
                String message = null;
                String note = null;
                int minimum = 0;
                int maximum = 1000;
                int initial = 0;
                progbut.setEnabled(false);
                // Null title, message and note exercise the fallbacks in init: the title becomes
                // Progress, the message is empty and the bar shows a percentage.
                final ModalProgress mp = new ModalProgress(jf, title, message, note, minimum, maximum, initial);
                mp.pack();
                Thread progressThread = new Thread(new Runnable() {
                    @Override public void run() {
                        // 1400 steps of about 5 ms each run past the maximum of 1000; from step
                        // 1001 on, the note replaces the percentage text.
                        int total = 1400;
                        for (int i = 0; i < total; i++) {
                            try { Thread.sleep(5); } catch (InterruptedException ex) { }
                            mp.increment();
                            if (i > 1000)
                                mp.setNote("Saving " + i + " of " + total);
                        }
                        System.out.println("Progress thread is disposing");
                        // This dispose ends the nested event loop, so mp.setVisible(true) below
                        // returns.
                        mp.dispose();
                    }
                });
                // Lowered by one step only when above the minimum, since setPriority throws
                // IllegalArgumentException for values below MIN_PRIORITY.
                if (progressThread.getPriority() > Thread.MIN_PRIORITY)
                    progressThread.setPriority(progressThread.getPriority() - 1);
                progressThread.setName("ModalProgress_TestingThread");
                progressThread.start();
                System.out.println("Preparing to show progress");
                // actionPerformed runs on the EDT, so this enters the nested event pump, which
                // also runs the worker's queued increments.
                mp.setVisible(true);
                System.out.println("mp.setVisible(true) returned, will sleep and dispose");
                // Ten seconds after the progress window ends, both test windows are disposed on
                // the EDT.
                Thread sleepAndDispose = new Thread(new Runnable() {
                    @Override public void run() {
                        try { Thread.sleep(10000); } catch (InterruptedException ex) { }
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() {
                                jf.dispose();
                                testother.dispose();
                            }
                        });
                    }
                });
                sleepAndDispose.setPriority(Thread.MIN_PRIORITY);
                sleepAndDispose.setName("ModalProgress_TestingGlassPane");
                sleepAndDispose.start();
            }
        });
        jf.getContentPane().add(progbut,
                new GBC(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        // Closing the frame disposes it instead of hiding it.
        jf.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        jf.setPreferredSize(new Dimension(400, 250));
        jf.pack();
        UIUtils.center(jf);
        jf.setVisible(true);

        testother.setLayout(new GridBagLayout());
        testother.add(new JButton("Do Nothing"),
                new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
        JTextArea taText = new JTextArea();
        taText.setText("A test of other components/windows/dialogs getting\ndisabled as needed.");
        testother.add(taText, new GBC(0, 1, 1, 1, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.BOTH));
        testother.pack();
        // The dialog is shown after the frame, so both are open and listed by Window.getWindows
        // before Progress is pressed.
        testother.setVisible(true);
    }

}
