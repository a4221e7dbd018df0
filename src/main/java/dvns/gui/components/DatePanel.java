/*
 * Shows a month calendar of 42 day buttons (six weeks of seven) with year and month navigation,
 * and, when asked, rows for entering a time of day. Two calendars hold the state: _cal is the
 * pending date and time that the grid and spinners display, and _committedCal is the last value
 * accepted through setValue, which getValue and getLabel report. Every navigation or selection
 * changes _cal and then calls updateCal, which rebuilds the day dates, their styling and the
 * spinners from it. Choosing a day (or pressing Set in time mode) asks each Listener through
 * checkValue; the value is then either committed with setValue or reverted with cancel, and
 * firePerformed tells listeners which happened. Without a time field a day press commits at once;
 * with one, a day press only moves the pending date until Set is pressed.
 */
package dvns.gui.components;

import dvns.util.CalUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

import org.joda.time.DateTime;

public class DatePanel extends JPanel
{
  /**
   * Six rows of seven cells; _cals and _days are parallel arrays indexed row by row, so cell 0 is
   * the top-left Sunday and cell 41 the bottom-right Saturday.
   */
  private static final int DAYS = 42;
  /**
   * checkValue can veto a pending value, and actionPerformed runs after each commit attempt with
   * canceled true when it was vetoed; by default every value is accepted and nothing is done
   * afterwards.
   */
  public static abstract class Listener {
    public boolean checkValue(Calendar c) { return true; }
    public void actionPerformed(boolean canceled) {};
  }

  /**
   * Shared by every instance: "d" gives the bare day number on each button and the other gives the
   * month and year in the title.
   */
  private static final SimpleDateFormat SDF = new SimpleDateFormat("d");
  private static final SimpleDateFormat MMMMYY = new SimpleDateFormat("MMM yyyy");
  private static final Font FONT = new Font("dialog", Font.PLAIN, 10);
  private static final Font BOLDFONT = new Font("dialog", Font.BOLD, 10);
  /**
   * Zero margins let the "<<" and ">>" text fit inside the 46 by 24 buttons.
   */
  private static final Insets margin = new Insets(0, 0, 0, 0);

  /**
   * _timeField decides whether the time rows are built; when _timeRequired is false, a checkbox is
   * added that can turn the time off.
   */
  private boolean _timeField;
  private boolean _timeRequired;
  private boolean _topRow;
  private boolean _bottomRow;

  /**
   * The date behind each day button, rebuilt by updateCal and looked up by selectDay through the
   * index in the button name.
   */
  private Calendar _cals[] = new Calendar[DAYS];

  private Calendar _cal;
  /**
   * The accepted value; cancel restores the display to it, and getValue and getLabel read it.
   */
  private Calendar _committedCal;

  private Color _backgroundColor;
  private JButton _days[] = new JButton[DAYS];
  private JLabel _weekdays[] = new JLabel[7];
  private String _hdgs[] = new String[] { "S", "M", "T", "W", "T", "F", "S" };
  private JLabel _title;

  private JSpinner _mSpinner;
  private JSpinner _hSpinner;
  private JSpinner _apSpinner;
  private JLabel _minLabel;
  private JLabel _hourLabel;

  private SimpleDateFormat _MMDDYY = new SimpleDateFormat("MM/dd/yyyy");

  private SpinnerNumberModel _mModel;
  private SpinnerNumberModel _hModel;
  private SpinnerListModel _apModel;
  private JCheckBox _noTime;

  /**
   * Optional inclusive range that updateCal shades; it shades nothing while either end is null.
   */
  private Date _start;
  private Date _end;

  /**
   * Created by the first addListener call; while it is null, checkValue accepts everything and
   * firePerformed does nothing.
   */
  private Vector<Listener> _listeners;

  private JComboBox _zone;
  private JButton _reset;

  public DatePanel(Calendar cal) {
    this(cal, false, false);
  }

  /**
   * Rows are added top to bottom: navigation, weekday headings, six week rows, then two time rows
   * when timeField is true; setValue comes last because updateCal writes into all of these
   * components.
   */
  public DatePanel(Calendar cal, boolean timeField, boolean timeRequired) {
    super(new GridBagLayout());

    Color color = super.getBackground();
    setBackground(color);
    _timeField = timeField;
    _timeRequired = timeRequired;

    int y = 0;

    // Eight rows are navigation, headings and six weeks, and the time rows raise it to 11, so the
    // fixed height is 24 * 8 = 192 or 24 * 11 = 264 pixels, and the width is 46 * 7 = 322.
    int dateFieldHeight = _timeField ? 11 : 8;

    // These actions repeat what the mouse handlers do, so SPACE and ENTER on a focused button run
    // the same code through key bindings.
    AbstractAction selectAction, yrForwardAction, moForwardAction, moBackwardAction, updateAction, yrBackwardAction;
    selectAction = new AbstractAction()
      { public void actionPerformed(ActionEvent e)
        { selectDay(e);
        };
      };

    yrForwardAction = new AbstractAction()
      { public void actionPerformed(ActionEvent e)
        { changeYear(e, 1);
        };
      };
    yrBackwardAction = new AbstractAction()
      { public void actionPerformed(ActionEvent e)
        { changeYear(e, -1);
        };
      };
    moForwardAction = new AbstractAction()
      { public void actionPerformed(ActionEvent e)
        { changeMonth(e, 1);
        }
      };
    moBackwardAction = new AbstractAction()
      { public void actionPerformed(ActionEvent e)
        { changeMonth(e, -1);
        }
      };
    // Define the action that is performed when the "Set" button is pressed.
    updateAction = new AbstractAction()
      { public void actionPerformed(ActionEvent e)
        { update(e);
        }
      };
    
    // The existing traversal sets are copied before RIGHT and LEFT are added, so the arrow keys
    // move focus between the buttons just as TAB and SHIFT-TAB do.
    HashSet tsKeys=new HashSet(this.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
    tsKeys.add(javax.swing.KeyStroke.getKeyStroke("RIGHT"));
    this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,tsKeys);
    tsKeys = new HashSet(this.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
    tsKeys.add(javax.swing.KeyStroke.getKeyStroke("LEFT"));
    this.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,tsKeys);
    

    final Dimension buttonDim = new Dimension(46,24);
    final Dimension titleDim = new Dimension(54,18);
    
    int width = 7;
    this.setPreferredSize(new Dimension((int)(buttonDim.getWidth()*width),(int)(buttonDim.getHeight()*dateFieldHeight)));
    // Minimum, preferred and maximum sizes are equal, so a parent layout cannot stretch or shrink
    // the grid.
    this.setMaximumSize(this.getPreferredSize());
    this.setMinimumSize(this.getPreferredSize());

    JButton prevButton;
    add(prevButton = new JButton("<<"), new GBC(0, y, 1, 1, 0, 0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));
    prevButton.setPreferredSize(buttonDim);
    prevButton.setMaximumSize(buttonDim);
    prevButton.setMinimumSize(buttonDim);
    prevButton.setMargin(margin);
    prevButton.addActionListener(new ActionListener()
      { public void actionPerformed(ActionEvent e) { changeYear(e, -1); }
      });

    // SPACE and ENTER both point to the same action name in the focused-button input map, so
    // either key moves one year back.
    prevButton.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("SPACE"),"yrbackward");
    prevButton.getActionMap().put("yrbackward", yrBackwardAction);
    prevButton.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"),"yrbackward");
    prevButton.getActionMap().put("yrbackward", yrBackwardAction);

    // One constant tooltip text is shared by the navigation and day buttons.
    String buttonText = setButtonTip();
    prevButton.setToolTipText(buttonText);

    JButton prevMonthButton;
    add(prevMonthButton = new JButton("<"), new GBC(1, y, 1, 1, 0, 0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));
    prevMonthButton.setPreferredSize(buttonDim);
    prevMonthButton.setMaximumSize(buttonDim);
    prevMonthButton.setMinimumSize(buttonDim);
    prevMonthButton.setMargin(margin);
    prevMonthButton.addActionListener(new ActionListener()
      { public void actionPerformed(ActionEvent e) { changeMonth(e, -1); }
      });

    prevMonthButton.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("SPACE"),"mobackward");
    prevMonthButton.getActionMap().put("mobackward", moBackwardAction);
    prevMonthButton.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"),"mobackward");
    prevMonthButton.getActionMap().put("mobackward", moBackwardAction);
    prevMonthButton.setToolTipText(buttonText);

    _title = new JLabel();
    _title.setOpaque(true);
    _title.setFont(new Font("dialog", Font.BOLD, 10));
    _title.setHorizontalAlignment(_title.CENTER);
    _title.setPreferredSize(titleDim);
    _title.setMaximumSize(titleDim);
    _title.setMinimumSize(titleDim);
    // The title spans columns 2 to 4, between the month buttons in columns 1 and 5.
    add(_title, new GBC(2, y, 3, 1, 0, 0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));

    JButton nextMonthButton;
    add(nextMonthButton = new JButton(">"), new GBC(5, y, 1, 1, 0, 0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));
    nextMonthButton.setPreferredSize(buttonDim);
    nextMonthButton.setMaximumSize(buttonDim);
    nextMonthButton.setMinimumSize(buttonDim);
    nextMonthButton.setMargin(margin);
    nextMonthButton.addActionListener(new ActionListener()
      { public void actionPerformed(ActionEvent e) { changeMonth(e, 1); }
      });

    nextMonthButton.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("SPACE"),"moforward");
    nextMonthButton.getActionMap().put("moforward", moForwardAction);
    nextMonthButton.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"),"moforward");
    nextMonthButton.getActionMap().put("moforward", moForwardAction);
    nextMonthButton.setToolTipText(buttonText);

    JButton nextButton;
    add(nextButton = new JButton(">>"), new GBC(6, y, 1, 1, 0, 0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));
    nextButton.setPreferredSize(buttonDim);
    nextButton.setMaximumSize(buttonDim);
    nextButton.setMinimumSize(buttonDim);
    nextButton.setMargin(margin);
    nextButton.addActionListener(new ActionListener()
      { public void actionPerformed(ActionEvent e) { changeYear(e, 1); }
      });

    nextButton.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("SPACE"),"yrforward");
    nextButton.getActionMap().put("yrforward", yrForwardAction);
    nextButton.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"),"yrforward");
    nextButton.getActionMap().put("yrforward", yrForwardAction);
    nextButton.setToolTipText(buttonText);


    y++;
    
    for (int i = 0; i < 7; i++) {
      JLabel hdgLabel;
      // Headings start on Sunday, matching updateCal, which always moves the first cell back to a
      // Sunday.
      add(_weekdays[i] = hdgLabel = new JLabel(_hdgs[i]), new GBC(i, y, 1, 1, 0, 0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));
      hdgLabel.setFont(FONT);
      hdgLabel.setHorizontalAlignment(hdgLabel.CENTER);
      hdgLabel.setPreferredSize(buttonDim);
      hdgLabel.setMaximumSize(buttonDim);
      hdgLabel.setMinimumSize(buttonDim);
    }

    y++;

    int day = 0;
    for (int j = 0; j < 6; j++) {
      for (int i = 0; i < 7; i++) {
        // Placeholder calendars; updateCal replaces each one with the real date of its cell.
        _cals[day] = Calendar.getInstance();
        add(_days[day] = new JButton(), new GBC(i, y, 1, 1, 0, 0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));
        _days[day].setPreferredSize(buttonDim);
        _days[day].setMaximumSize(buttonDim);
        _days[day].setMinimumSize(buttonDim);
        _days[day].setOpaque(true);
        _days[day].setBackground(color);
        // The index is carried in the name, so "l17" tells selectDay to read _cals[17].
        _days[day].setName("l" + day);
        _days[day].setToolTipText(buttonText);
        _days[day].addMouseListener(new MouseListener() {
          public void mouseExited(MouseEvent e) {}
          public void mouseEntered(MouseEvent e) {}
          public void mouseReleased(MouseEvent e) {}
          // Selection happens on mouse press; the day buttons have no ActionListener.
          public void mousePressed(MouseEvent e) { selectDay(e); }
          public void mouseClicked(MouseEvent e) {}
        });
        _days[day].getInputMap().put(javax.swing.KeyStroke.getKeyStroke("SPACE"),"pressed");
        // Binding selectAction under the name "pressed" in the button's own action map makes SPACE
        // and ENTER call selectDay.
        _days[day].getActionMap().put("pressed", selectAction);
        _days[day].getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"),"pressed");
        _days[day].getActionMap().put("pressed", selectAction);
        day++;
      }
      y++;
    }

    if (_timeField) {
      // hmPanel holds the time label, hour, minute and AM/PM spinners and the Set and Reset
      // buttons; setPanel holds the optional time checkbox and the zone panel.
      JPanel hmPanel = new JPanel();

      JPanel zonePanel = new JPanel(new GridBagLayout());
      hmPanel.setLayout(new GridBagLayout());
      JPanel setPanel = new JPanel();
      setPanel.setLayout(new GridBagLayout());

      _zone = new JComboBox(new String[] { "Pacific", "Arizona", "Mountain", "Central", "Eastern" });

      add(hmPanel, new GBC(0, y, width, 1, 1.0F, 0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
      y++;
      add(setPanel, new GBC(0, y, width, 1, 0, 0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));
      y++;

      // Hour label.
      _hourLabel = new JLabel("TIME: ");
      hmPanel.add(_hourLabel, new GBC(0, 0, 1, 1, 1, 0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));

      // Hour Spinner.
      _hModel = new DateEditor.CyclingSpinnerNumberModel(1, 1, 12, 1);
      // The hour model runs from 1 to 12 and starts at 1; the "0" pattern shows it without
      // padding, while the minute pattern "00" pads, so 5 shows as "05".
      _hSpinner = new JSpinner(_hModel);
      _hSpinner.setEditor(new JSpinner.NumberEditor(_hSpinner, "0"));
      _hSpinner.setToolTipText(setSpinnerTip());
      hmPanel.add(_hSpinner, new GBC(1, 0, 1, 2, 0, 1, GBC.WEST, GBC.VERTICAL, new Insets(2, 2, 2, 2)));

      // Minute Spinner.
      _mModel = new DateEditor.CyclingSpinnerNumberModel(1, 0, 59, 1);
      _mSpinner = new JSpinner(_mModel);
      _mSpinner.setEditor(new JSpinner.NumberEditor(_mSpinner, "00"));
      _mSpinner.setToolTipText(setSpinnerTip());
      hmPanel.add(_mSpinner, new GBC(2, 0, 1, 2, 0, 1, GBC.WEST, GBC.VERTICAL, new Insets(2, 2, 2, 2)));

      String[] ap = new String[] { "AM", "PM" };
      _apModel = new DateEditor.CyclingSpinnerStringModel(ap);
      _apSpinner = new JSpinner(_apModel);
      _apSpinner.setEditor(new JSpinner.ListEditor(_apSpinner));
      _apSpinner.setToolTipText(setSpinnerTip());
      // AM/PM changes are written into _cal at once, so the pending value changes even before Set
      // is pressed.
      _apSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          _cal.set(_cal.AM_PM, _apModel.getValue()=="AM"?_cal.AM:_cal.PM);
        }
      });
      hmPanel.add(_apSpinner, new GBC(3, 0, 1, 2, 0, 1, GBC.WEST, GBC.VERTICAL, new Insets(2, 2, 2, 2)));

      JButton cmdSet;
      // Clicks run update directly, and the key bindings below send SPACE and ENTER to the same
      // method.
      cmdSet = new JButton(new AbstractAction("Set") {
        public void actionPerformed(ActionEvent e)
          {
            update(e);
          }
        });

      cmdSet.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("SPACE"),"update");
      cmdSet.getActionMap().put("update",updateAction);
      cmdSet.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"),"update");
      cmdSet.getActionMap().put("update",updateAction);
      cmdSet.setToolTipText(setButtonTip());

      _reset = new JButton(new AbstractAction("Reset") {
        public void actionPerformed(ActionEvent e) {
          reset();
        }
      });

      // With an optional time, the checkbox starts selected and the time controls enabled;
      // clearing it disables them and makes setTimeFromUI write midnight.
      if (!_timeRequired) {
        _noTime = new JCheckBox();
        _noTime.setSelected(true);
        _noTime.addItemListener(new ItemListener()
          {
            public void itemStateChanged(ItemEvent e) {
              if (e.getStateChange()==ItemEvent.SELECTED) {
                // Turn on buttons
                _hourLabel.setEnabled(true);
                _hSpinner.setEnabled(true);
                _mSpinner.setEnabled(true);
                _apSpinner.setEnabled(true);
                _zone.setEnabled(true);
                _reset.setEnabled(true);
              } else {
                // Turn off buttons
                _hourLabel.setEnabled(false);
                _hSpinner.setEnabled(false);
                _mSpinner.setEnabled(false);
                _apSpinner.setEnabled(false);
                _zone.setEnabled(false);
                _reset.setEnabled(false);
              }
            }
          });
        setPanel.add(new JLabel("Time: "), new GBC(0, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, GridBagConstants.NO_INSETS));
        setPanel.add(_noTime, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL, GridBagConstants.NO_INSETS));
        setPanel.add(zonePanel, new GBC(5, 0, 4, 1, 1, 0, GBC.EAST, GBC.NONE, new Insets(0, 30, 0, 0)));
      }
      else
        setPanel.add(zonePanel, new GBC(0, 0, 4, 1, 0, 0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));

      // Set and Reset sit in columns 7 and 8, to the right of the spinners in columns 1 to 3.
      hmPanel.add(cmdSet, new GBC(7, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));
      hmPanel.add(_reset, new GBC(8, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));

      //Time Zone.
      JLabel zonelabel = new JLabel("Time Zone: ");
      zonePanel.add(zonelabel, new GBC(1, 0, 2, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
      zonePanel.add(_zone, new GBC(3, 0, 2, 1, 1, 0, GBC.WEST, GBC.NONE));
    }

    // _cal is still null here, so setCal's equality check fails and the grid is always drawn once
    // before the value is committed.
    setValue(cal);
  }

  private String setButtonTip() {
    return "Use TAB/SHIFT-TAB or left/right arrow keys to cycle through buttons; use ENTER or space to select.";
  }

  private String setSpinnerTip() {
    return "Use up/down arrow keys to change value when blinking cursor is in field.";
  }
  
  /**
   * The clicked calendar is cloned so that filling in the time does not change the stored cell
   * date.
   */
  private void selectDay(AWTEvent e) {
    String name = ((JButton)e.getSource()).getName();
    int n = Integer.parseInt(name.substring(1, name.length()));
    Calendar c1 = (Calendar)_cals[n].clone();

    if (_timeField) {
      setTimeFromUI(c1);  // Set the new time to be the same as the currently selected time.
      setCal(c1);         // Set the date to be the newly clicked on date. 
    }
    else {
      // Commit the day only if the listeners accept it.
      boolean ok = checkValue(c1);
      if (ok) setValue(c1);
      else {
        cancel();
      }
      firePerformed(!ok);
    }
  }

  /** Change the month by val (positive indicates forward, negative indicates backwards)
   */
  private void changeMonth(AWTEvent e, int val) {
    // First store the current time and set of shown dates.
    setTimeFromUI(_cal);
    // Calendar.add clamps the day of the month, so a pending date of the 31st moved into a 30-day
    // month lands on the 30th.
    _cal.add(Calendar.MONTH, val);
    updateCal();
  }
  
  /** Change the year by val (positive indicates forward, negative indicates backwards)
   */
  private void changeYear(AWTEvent e, int val) {
    // First store the current time and set of shown dates.
    setTimeFromUI(_cal);
    // Adding a year to February 29 gives February 28 when the new year is not a leap year.
    _cal.add(Calendar.YEAR, val);
    updateCal();
  }
  
  /** Call back function for the "Set" button (only shown for Time Entry)
   */
  private void update(AWTEvent e)
    {
      // Create a new calendar with the selected day and set the time to the currently displayed
      // values of the spinners.
      Calendar c1 = (Calendar)_cal.clone();
      // Only the pending date and the spinner time go into the candidate; _cal stays unchanged
      // unless setValue commits the candidate.
      setTimeFromUI(c1);
      CalUtils.truncate(c1, Calendar.SECOND);
      // Listeners are asked about the pending date with the spinner time, which is the value
      // that is committed.
      boolean ok = checkValue(c1);
      
      if (ok) setValue(c1);
      else
        {
          cancel();
        }
      firePerformed(!ok);
    }

  private void reset() {
    // Only the spinners move to the current local time; nothing is committed, although changing
    // the AM/PM spinner also writes AM_PM into _cal through its listener.
    DateTime now = new DateTime();
    
    int hour = now.getHourOfDay();
    String ampm = now.getHourOfDay() > 11 ? "PM" : "AM";
    // Midnight is shown as 12 AM.
    int hourOfDay = hour > 12 ? hour-12 : (hour == 0 ? 12 : hour);
      
    _hSpinner.setValue(hourOfDay);
    _mSpinner.setValue(now.getMinuteOfHour());
    _apSpinner.setValue(ampm);
  }

  /** Copy the time (hrs, minutes, AM/PM) being displayed on the UI to the calendar.
   */
  private void setTimeFromUI(Calendar c1)
    {
      // Set the time from the display (if it's a time field)
      if (_timeField && (_timeRequired || _noTime.isSelected()))
        {
          int hour = ((Integer)_hSpinner.getValue()).intValue();
          // Calendar.HOUR runs from 0 to 11, so the spinner's 12 is stored as 0; with AM_PM this
          // turns 12 AM into midnight and 12 PM into noon, and 3 PM into 15:00.
          c1.set(c1.HOUR, hour==12?0:hour);
          c1.set(c1.MINUTE, ((Integer)_mSpinner.getValue()).intValue());
          c1.set(c1.AM_PM, _apModel.getValue()=="AM"?_cal.AM:_cal.PM);
        }
      else
        {
          // With no time in use, the hour and minute are zeroed and AM is chosen, which means
          // midnight; seconds and milliseconds are not touched here.
          c1.set(c1.HOUR, 0);
          c1.set(c1.MINUTE, 0);
          c1.set(c1.AM_PM, _cal.AM);
        }
    }

  private void setCal(Calendar cal) {
    // An equal calendar skips the redraw; otherwise a clone is kept, so later changes to the
    // caller's object do not reach the panel.
    if (cal.equals(_cal))
      return;
    this._cal = (Calendar)cal.clone();
    updateCal();
  }

  /**
   * The shown month is the month of _cal; the first cell is the Sunday on or before the first of
   * that month, and the 42 cells then run day by day.
   */
  private void updateCal() {
    _title.setText(MMMMYY.format(_cal.getTime()));
    Calendar workCal = (Calendar)_cal.clone();
    workCal.set(Calendar.DAY_OF_MONTH, 1);
    Calendar currentCal = (Calendar)workCal.clone();
    
    // Now set the current date back to the start of the week (Sunday).
    currentCal.add(Calendar.DAY_OF_MONTH, 1 - workCal.get(Calendar.DAY_OF_WEEK));
    // Set all the dates so that they are sequential from that day on.
    for (int day = 0; day < DAYS; day++) {
      _cals[day] = (Calendar)currentCal.clone();
      // Each cell starts as a copy of _cal with only the year, month and day replaced, so it keeps
      // _cal's time of day and equals _cal exactly on the pending day.
      _cals[day].set(currentCal.get(currentCal.YEAR), currentCal.get(currentCal.MONTH),
                     currentCal.get(currentCal.DAY_OF_MONTH));
      
       _days[day].setText(SDF.format(_cals[day].getTime()));
      _days[day].setFont(FONT);
      _days[day].setOpaque(true);
      _days[day].setBackground(_backgroundColor);
      _days[day].setHorizontalAlignment(_days[day].CENTER);
      
      // Change background color.
      // Remember the user can supply start and end dates that will be shaded between.
      if (_start != null && _end != null)
        if ((_cals[day].getTime().after(_start) && _cals[day].getTime().before(_end))
            || _cals[day].getTime().equals(_start) || _cals[day].getTime().equals(_end)) {
          Color c = new Color(229,227,227);
          _days[day].setOpaque(true);
          _days[day].setBackground(c);
          _days[day].setForeground(Color.white);
          _days[day].setFont(BOLDFONT);
        }

      // This check comes after the range shading, so the pending day's blue styling wins over it.
      if (_cals[day].equals(_cal)) {
        _days[day].setOpaque(true);
        _days[day].setBackground(Color.blue);
        _days[day].setForeground(Color.white);
        _days[day].setFont(BOLDFONT);
      }
      else if (currentCal.get(currentCal.MONTH) == _cal.get(_cal.MONTH)) {
        _days[day].setForeground(Color.black);
      }
      else {
        _days[day].setForeground(Color.black);
        _days[day].setBackground(_backgroundColor);
      }
      currentCal.add(Calendar.DAY_OF_MONTH, 1);
    }
    
    // Set the UI to display the current time information (if applicable). 
      if (_timeField) {
      // HOUR is 0 for 12 o'clock, which the spinner shows as 12.
      if (_cal.get(Calendar.HOUR) == 0)
        _hModel.setValue(12);
      else
        _hModel.setValue(_cal.get(_cal.HOUR));
      _mModel.setValue(_cal.get(_cal.MINUTE));
      
      // Instead of being set directly, the AM/PM list model is stepped to its next or previous
      // value when it disagrees with _cal.
      if (_apModel.getValue()=="AM" && _cal.get(_cal.AM_PM)==_cal.PM)
        _apModel.setValue(_apModel.getNextValue());
      else if (_apModel.getValue()=="PM" && _cal.get(_cal.AM_PM)==_cal.AM)
        _apModel.setValue(_apModel.getPreviousValue());
    }
    }

  /**
   * The display is updated first and then a copy is committed, so the panel owns its own calendar
   * instance.
   */
  public void setValue(Calendar cal) {
    setCal(cal);
    _committedCal = (Calendar)cal.clone();
  }

  public void cancel() {
    // Only the display returns to the committed value; listeners are not told here.
    setCal(_committedCal);
  }

  /**
   * Redraws at once; passing null for either end removes the shading.
   */
  public void setHighlightRange(Date start, Date end) {
    this._start = start;
    this._end = end;
    updateCal();
  }

  public Date getValue() { return _committedCal.getTime(); }
  /**
   * Two-digit month and day with a four-digit year, taken from the committed value and not the
   * pending one.
   */
  public String getLabel() { return _MMDDYY.format(getValue()); }

  public void addListener(Listener l) {
    // Duplicates are kept, so a listener added twice is asked and told twice.
    if (_listeners == null) _listeners = new Vector();
    _listeners.add(l);
  }

  /**
   * The list is copied so that a listener can add listeners while the loop runs; the first veto
   * stops the loop and rejects the value.
   */
  private boolean checkValue(Calendar value) {
    if (_listeners == null) return true;
    Vector<Listener> listeners = (Vector<Listener>)_listeners.clone();
    for (Listener l: listeners) {
      if (!l.checkValue(value)) return false;
    }
    return true;
  }

  /**
   * The argument is true when the pending value was rejected and the display went back to the
   * committed value.
   */
  private void firePerformed(boolean cancelled) {
    if (_listeners == null) return;
    Vector<Listener> listeners = (Vector<Listener>)_listeners.clone();
    for (Listener l: listeners) {
      l.actionPerformed(cancelled);
    }
  }
}
