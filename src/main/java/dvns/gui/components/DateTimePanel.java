/*
 * A Swing month-grid date picker built on Joda-Time mutable dates, with an optional 12-hour time
 * entry and time zone combo. The constructor lays out year and month navigation buttons, weekday
 * headings and a 6 by 7 grid of day buttons. When time is enabled it adds hour, minute and AM/PM
 * spinners with Set and Reset buttons, and it ends by calling setValue. Two dates are kept: _cal,
 * the date being browsed and drawn by updateCal, and _committedCal, the accepted value that
 * getValue reports. Without a time field a day click is checked by listeners and committed at
 * once; with one, a day click only moves _cal, and Set runs the check and commit, rolling back
 * through cancel when a listener rejects.
 */
package dvns.gui.components;

import dvns.data.CustomTimeZone;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.AWTEvent;
import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimePanel extends JPanel
{
	/**
	 * Hooks for callers. checkValue returns true by default, so a subclass that overrides only
	 * actionPerformed never blocks a value. actionPerformed receives undid=true when a value was
	 * rejected and the display was rolled back.
	 */
	public abstract static class Listener
	{
		public boolean checkValue(MutableDateTime cal) { return true; }
		public void actionPerformed(boolean undid) {}
	}
	
	//date/time picker
	private static final int DAYS = 42;
	
	//formatters used to show day/month/year output
	private static final DateTimeFormatter SDF = DateTimeFormat.forPattern("d");
	/**
	 * Prints the abbreviated month name and four-digit year for the title label.
	 */
	private static final DateTimeFormatter MMMMYY = DateTimeFormat.forPattern("MMM yyyy");
	private static final Font FONT = new Font("dialog", Font.PLAIN, 10);
	private static final Font BOLDFONT = new Font("dialog", Font.PLAIN, 10);
	private static final Insets margin = new Insets(0,0,0,0);

	private boolean _timeField;
	private boolean _timeRequired;

	private boolean _topRow;
	private boolean _bottomRow;
	
	//time zone logic
	private boolean _multiZone;
	/**
	 * One date per grid cell, at the same index as its day button. updateCal fills it, and
	 * selectDay reads it through the index encoded in the button's name.
	 */
	private MutableDateTime[] _cals = new MutableDateTime[DAYS];
	/**
	 * Date currently shown and highlighted. It can run ahead of _committedCal while the user
	 * browses or edits the time before pressing Set.
	 */
	private MutableDateTime _cal;
	/**
	 * Last accepted value. setValue writes it, cancel restores _cal from it, and getValue reads
	 * it.
	 */
	private MutableDateTime _committedCal;
	private Color _backgroundColor;

	//UI components for the calendar
	private JButton[] _days = new JButton[DAYS];
	private JLabel[] _weekdays = new JLabel[7];
	private String[] _hdgs = {"S","M","T","W","T","F","S"};
	private JLabel _title;
	private JSpinner _mSpinner, _hSpinner, _apSpinner;
	private JLabel _minLabel, _hourLabel;
	private DateTimeFormatter _MMDDYY;
	private SpinnerNumberModel _mModel, _hModel;
	private SpinnerListModel _apModel;
	private JCheckBox _noTime;
	
	private Date _start;
	private DateTime _startDT;
	private Date _end;
	private DateTime _endDT;
	
	/**
	 * Created lazily by addListener; null means no listeners, and both checkValue and
	 * firePerformed test for that.
	 */
	private Vector<Listener> _listeners;
	
	private JComboBox _zone;

	private JButton _reset;

	private CustomTimeZone _userZone;

	/**
	 * Date-only picker with no time spinners or zone combo.
	 */
	public DateTimePanel(MutableDateTime cal)
	{
		this(cal, false, false);
	}

	/**
	 * The user zone wraps cal's own zone ID and no zone list is passed, so the combo built by the
	 * full constructor holds one item and stays disabled.
	 */
	public DateTimePanel(MutableDateTime cal, boolean includeTimeField, boolean requireTimeField)
	{
		//includeTimeField, if true, adds a time text field for hours/minutes and a timezone combo
		//requireTimeField, if true, and includeTimeField is true, forces a time to be selected (otherwise a checkbox lets user not choose a time)
		//the zone combo offers only the zone of cal
		this(cal, includeTimeField, requireTimeField, new CustomTimeZone(0, cal.getZone().getID(), cal.getZone().getID()), null);
	}

	public DateTimePanel(final MutableDateTime cal, boolean includeTimeField, boolean requireTimeField, CustomTimeZone userZone, Set<CustomTimeZone> timeZones)
	{
		//includeTimeField, if true, adds a time text field for hours/minutes and a timezone combo
		//requireTimeField, if true, and includeTimeField is true, forces a time to be selected (otherwise a checkbox lets user not choose a time)
		//userZone is the user's timezone (preselected)
		//timeZones are the timezones offered in the combo
		super(new GridBagLayout());

		_userZone = userZone;
		_MMDDYY = DateTimeFormat.forPattern("MM/dd/yyyy");
		Color background = super.getBackground();
		setBackground(background);
		
		_timeField = includeTimeField;
		_timeRequired = requireTimeField;
		
		// The time controls need three extra grid rows of the cell height.
		int outerRows = _timeField ? 11 : 8;
		
		final AbstractAction selectAction = new AbstractAction() { public void actionPerformed(ActionEvent e) { selectDay(e); } };
		final AbstractAction yrForwardAction = new AbstractAction() { public void actionPerformed(ActionEvent e) { changeYear(e, 1); } };
		final AbstractAction yrBackwardAction = new AbstractAction() { public void actionPerformed(ActionEvent e) { changeYear(e, -1); } };
		final AbstractAction moForwardAction = new AbstractAction() { public void actionPerformed(ActionEvent e) { changeMonth(e,1 ); } };
		final AbstractAction moBackwardAction = new AbstractAction() { public void actionPerformed(ActionEvent e) { changeMonth(e, -1); } };
		final AbstractAction updateAction = new AbstractAction() { public void actionPerformed(ActionEvent e) { update(e); } };

		//add right key for forward focus traversal
		Set<AWTKeyStroke> ik = new HashSet<AWTKeyStroke>(getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		// getFocusTraversalKeys returns an unmodifiable set, hence the HashSet copy. Adding RIGHT,
		// and LEFT below, makes the arrow keys move focus between buttons the same way TAB and
		// SHIFT-TAB do.
		ik.add(KeyStroke.getKeyStroke("RIGHT"));
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, ik);
		//ditto, for left
		ik = new HashSet<AWTKeyStroke>(getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
		ik.add(KeyStroke.getKeyStroke("LEFT"));
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, ik);

		final Dimension d = new Dimension(46, 24);		//button/label cell size
		final Dimension d1 = new Dimension(54, 18);		//title label size

		// Fixed size from the cell size: 7 × 46 = 322 px wide, and 8 × 24 = 192 px tall, or 11 ×
		// 24 = 264 px tall with the time field.
		setPreferredSize(new Dimension((int) (d.getWidth() * 7), (int) (d.getHeight() * outerRows)));
		setMaximumSize(getPreferredSize());
		setMinimumSize(getPreferredSize());

		//year previous
		JButton pd = new JButton("<<");
		pd.setPreferredSize(d);
		pd.setMaximumSize(d);
		pd.setMinimumSize(d);
		pd.setMargin(margin);
		pd.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					changeYear(e, -1);
				}
			});

		// SPACE and ENTER share one action name, so either key runs the same year-back step as a
		// mouse click.
		pd.getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "yrbackward");
		pd.getActionMap().put("yrbackward", yrBackwardAction);
		pd.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "yrbackward");
		pd.getActionMap().put("yrbackward", yrBackwardAction);
		pd.setToolTipText(setButtonTip());
		add(pd, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
		
		//month previous
		pd = new JButton("<");
		pd.setPreferredSize(d);
		pd.setMaximumSize(d);
		pd.setMinimumSize(d);
		pd.setMargin(margin);
		pd.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					changeMonth(e, -1);
				}
			});
			
		pd.getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "mobackward");
		pd.getActionMap().put("mobackward", moBackwardAction);
		pd.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "mobackward");
		pd.getActionMap().put("mobackward", moBackwardAction);
		pd.setToolTipText(setButtonTip());
		add(pd, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));

		//month/year label
		_title = new JLabel();
		_title.setOpaque(true);
		_title.setFont(new Font("dialog", Font.BOLD, 10));
		_title.setHorizontalAlignment(SwingConstants.CENTER);
		_title.setPreferredSize(d1);
		_title.setMaximumSize(d1);
		_title.setMinimumSize(d1);

		add(_title, new GBC(2, 0, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
		
		//month next
		pd = new JButton(">");
		pd.setPreferredSize(d);
		pd.setMaximumSize(d);
		pd.setMinimumSize(d);
		pd.setMargin(margin);
		pd.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					changeMonth(e, 1);
				}
			});
		pd.getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "moforward");
		pd.getActionMap().put("moforward", moForwardAction);
		pd.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "moforward");
		pd.getActionMap().put("moforward", moForwardAction);
		pd.setToolTipText(setButtonTip());
		add(pd, new GBC(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
		
		//year next
		pd = new JButton(">>");
		pd.setPreferredSize(d);
		pd.setMaximumSize(d);
		pd.setMinimumSize(d);
		pd.setMargin(margin);
		pd.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					changeYear(e, 1);
				}
			});
			
		pd.getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "yrforward");
		pd.getActionMap().put("yrforward", yrForwardAction);
		pd.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "yrforward");
		pd.getActionMap().put("yrforward", yrForwardAction);
		pd.setToolTipText(setButtonTip());
		add(pd, new GBC(6, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
		
		// Headings start on Sunday to match updateCal, which begins each grid on a Sunday.
		for (int i = 0; i < 7; i++) 
		{
			_weekdays[i] = new JLabel(_hdgs[i]);
			_weekdays[i].setFont(FONT);
			_weekdays[i].setHorizontalAlignment(SwingConstants.CENTER);
			_weekdays[i].setPreferredSize(d);
			_weekdays[i].setMaximumSize(d);
			_weekdays[i].setMinimumSize(d);

			add(_weekdays[i], new GBC(i, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
		}
		
		//create one button for each day
		int idx = 0;
		// 42 cells always cover a month. With the 1st on Saturday it sits at index 6 and the 31st
		// at index 36; with the 1st on Sunday it sits at index 7 and the 31st at 37.
		for (int r = 0; r < 6; r++) 
		{
			for (int ct = 0; ct < 7; ct++) 
			{
				_cals[idx] = new MutableDateTime();
				_days[idx] = new JButton();
				_days[idx].setPreferredSize(d);
				_days[idx].setMaximumSize(d);
				_days[idx].setMinimumSize(d);
				_days[idx].setOpaque(true);
				_days[idx].setBackground(background);
				// selectDay strips the first character of this name and parses the rest as the
				// _cals index, so the name format must stay in step with that parsing.
				_days[idx].setName("l"+idx);

				_days[idx].setToolTipText(setButtonTip());

				_days[idx].getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "pressed");
				_days[idx].getActionMap().put("pressed", selectAction);
				_days[idx].getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "pressed");
				_days[idx].getActionMap().put("pressed", selectAction);
				// Selection fires on mouse press rather than on a completed click.
				_days[idx].addMouseListener(
					new MouseListener() 
					{
						public void mouseExited(MouseEvent e) { }
						public void mouseEntered(MouseEvent e) { }
						public void mouseReleased(MouseEvent e) { }
						public void mousePressed(MouseEvent e) { selectDay(e); }
						public void mouseClicked(MouseEvent e) { }
					}
				);
				add(_days[idx], new GBC(ct, r+2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));

				idx++;
			}
		}

		// Only in this branch are _zone, the spinners, their models and _reset created. Code that
		// touches them checks _timeField first, and getSelectedZone handles a null _zone.
		if (_timeField)
		{
			//add time spinners
			JPanel timePanel = new JPanel();
			JPanel bottomPanel = new JPanel();
			JPanel zonePanel = new JPanel(new GridBagLayout());
			
			timePanel.setLayout(new GridBagLayout());
			bottomPanel.setLayout(new GridBagLayout());
			
			//time zone combo at bottom; without timeZones, it holds the user's zone alone
			_zone = new JComboBox(timeZones == null ? new Object[] {_userZone} : timeZones.toArray()); 
	
			_zone.setSelectedItem(_userZone);
			// _multiZone is true only when the combo has more than one entry. The no-time checkbox
			// restores the enabled state from this flag, so a single zone stays disabled.
			_multiZone = (_zone.getItemCount() > 1);

			_zone.setEnabled(_multiZone);
	
			add(timePanel, new GBC(0, 8, 7, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
			add(bottomPanel, new GBC(0, 9, 7, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
			
			//hour spinner, 12 hour
			_hourLabel = new JLabel("TIME: ");
			timePanel.add(_hourLabel, new GBC(0,0,1,1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
			_hModel = new DateEditor.CyclingSpinnerNumberModel(1, 1, 12,	1);
			_hSpinner = new JSpinner(_hModel);
			// Format "0" shows the hour without padding, while the minute editor's "00" pads, so 5
			// minutes shows as "05".
			_hSpinner.setEditor(new JSpinner.NumberEditor(_hSpinner, "0"));

			final JSpinner.NumberEditor hSpinnerEditor = (JSpinner.NumberEditor) _hSpinner.getEditor();

			// selectAll is deferred with invokeLater so it runs after the focus change has been
			// handled, which stops the text field's own caret placement from clearing the
			// selection.
			hSpinnerEditor.getTextField().addFocusListener(
				new FocusListener() 
				{
					public void focusLost(FocusEvent e) {}
					public void focusGained(FocusEvent e) 
					{ 
						SwingUtilities.invokeLater(
							new Runnable() 
							{ 
								public void run() { hSpinnerEditor.getTextField().selectAll(); }
							}); 
					}
				}
			);
			_hSpinner.setToolTipText(setSpinnerTip());
			timePanel.add(_hSpinner, new GBC(1, 0, 1, 2, 0, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2))); 

			//minute spinner 
			_mModel = new DateEditor.CyclingSpinnerNumberModel(1, 0, 59, 1);
			_mSpinner = new JSpinner(_mModel);
			_mSpinner.setEditor(new JSpinner.NumberEditor(_mSpinner, "00"));

			final JSpinner.NumberEditor mSpinnerEditor = (JSpinner.NumberEditor) _mSpinner.getEditor();

			mSpinnerEditor.getTextField().addFocusListener(new FocusListener() 
			{
				public void focusLost(FocusEvent e) {}
				public void focusGained(FocusEvent e) 
				{ 
					SwingUtilities.invokeLater(
						new Runnable() 
						{ 
							public void run() 
							{ 
								mSpinnerEditor.getTextField().selectAll(); 
							} 
						}
					); 
				}
			});

			_mSpinner.setToolTipText(setSpinnerTip());
			timePanel.add(_mSpinner, new GBC(2,0,1,2, 0, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2)));
			
			//AM/PM spinner
			String[] ampm = {"AM", "PM"};

			_apModel = new DateEditor.CyclingSpinnerStringModel(ampm);
			_apSpinner = new JSpinner(_apModel);
			_apSpinner.setEditor(new JSpinner.ListEditor(_apSpinner));
			final JSpinner.ListEditor apSpinnerEditor = (JSpinner.ListEditor) _apSpinner.getEditor();

			apSpinnerEditor.getTextField().addFocusListener(
				new FocusListener() 
				{
					public void focusLost(FocusEvent e) {}
					public void focusGained(FocusEvent e) 
					{ 
						SwingUtilities.invokeLater(
							new Runnable() 
							{ 
								public void run() 
								{ 
									apSpinnerEditor.getTextField().selectAll(); 
								} 
							}
						); 
					}
				}
			);

			_apSpinner.setToolTipText(setSpinnerTip());
			timePanel.add(_apSpinner, new GBC(3,0,1,2,0,1,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(2,2,2,2)));
			
			//add Set btn
			JButton btn = new JButton(new AbstractAction("Set") { public void actionPerformed(ActionEvent e) { update(e); } });
			
			btn.getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "update");
			btn.getActionMap().put("update", updateAction);
			btn.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "update");
			btn.getActionMap().put("update", updateAction);
			btn.setToolTipText(setButtonTip());
			
			_reset = new JButton(new AbstractAction("Reset") { public void actionPerformed(ActionEvent e) { reset(); } });

			//if time not required, add checkbox to let user bypass that
			if (!_timeRequired)
			{
				// Selected means a time is in use. Unchecking disables the time controls, and
				// setTimeFromUI then zeroes hour and minute. The field exists only when a time is
				// optional.
				_noTime = new JCheckBox();
				_noTime.setSelected(true);
				_noTime.addItemListener(
					new ItemListener()
					{
						public void itemStateChanged(ItemEvent e) 
						{ 
							if (e.getStateChange() == ItemEvent.SELECTED) 
							{ 
								_hourLabel.setEnabled(true); 
								_hSpinner.setEnabled(true);
								_mSpinner.setEnabled(true);
								_apSpinner.setEnabled(true);
								_zone.setEnabled(_multiZone);
								_reset.setEnabled(true);
							} 
							else 
							{ 
								_hourLabel.setEnabled(false); 
								_hSpinner.setEnabled(false);
								_mSpinner.setEnabled(false);
								_apSpinner.setEnabled(false);
								_zone.setEnabled(false);
								_reset.setEnabled(false);
							} 
						}
					}
				);

				bottomPanel.add(new JLabel("Time: "), new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GridBagConstants.NO_INSETS));
				bottomPanel.add(_noTime, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GridBagConstants.NO_INSETS));
				bottomPanel.add(zonePanel, new GBC(5, 0, 4, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 30, 0, 0)));
			}
			else //required; just add zone panel
			{
				bottomPanel.add(zonePanel, new GBC(0, 0, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
			}

			//add Set button
			timePanel.add(btn, new GBC(7,0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
			
			//add Reset button
			timePanel.add(_reset, new GBC(8, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));

			//add time zone combo
			zonePanel.add(new JLabel("Time Zone: "), new GBC(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
			zonePanel.add(_zone, new GBC(3, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
		
		// Runs last because updateCal writes to the title, the day buttons and, with a time field,
		// the spinner models, all of which must exist by then.
		setValue(cal);
	}
	
	private String setButtonTip() { return "Use TAB/SHIFT-TAB or left/right arrow keys to cycle through buttons; use ENTER or space to select."; }

	private String setSpinnerTip() { return "Use up/down arrow keys to change value when blinking cursor is in field."; }

	/**
	 * Works out which cell fired from the source button's name, for example "l17" gives index 17.
	 * The date is cloned so applying the spinner time does not change the grid entry. In time mode
	 * this only moves _cal, and Set commits. Otherwise listeners are asked at once, and the value
	 * is either committed or rolled back before they are notified.
	 */
	private void selectDay(AWTEvent e)
	{
		String idx = ((JButton) e.getSource()).getName();
		
		idx = idx.substring(1, idx.length());
		
		int ix = Integer.parseInt(idx);
		
		MutableDateTime newCal = (MutableDateTime) _cals[ix].clone();
		
		//apply the time fields from the UI; commit happens via the Set button
		if (_timeField) 
		{
			setTimeFromUI(newCal);
			setCal(newCal);
		} 
		else
		{
			// In date-only mode newCal keeps the time of the cloned grid entry, which updateCal
			// copied from _cal.
			boolean pass = checkValue(newCal);

			if (pass)
			{
				setValue(newCal);
			}
			else
			{
				cancel(); 
			}

			firePerformed(!pass);
		}
	}

	/**
	 * Copies the spinner time into _cal before moving, because updateCal rewrites the spinners
	 * from _cal. In date-only mode setTimeFromUI zeroes hour and minute instead. _cal is changed
	 * in place, so setCal's equality shortcut is bypassed and updateCal is called directly.
	 */
	private void changeMonth(AWTEvent e, int val)
	{
		setTimeFromUI(_cal);
		_cal.addMonths(val);
		updateCal();
	}
	
	private void changeYear(AWTEvent e, int val)
	{
		setTimeFromUI(_cal);
		_cal.addYears(val);
		updateCal();
	}
	
	/**
	 * Works on a clone so a rejected value leaves _cal unchanged until cancel restores the
	 * committed date. Seconds are zeroed because the spinners only set hour and minute.
	 */
	private void update(AWTEvent e)
	{
		MutableDateTime theDate = (MutableDateTime) _cal.clone();

		setTimeFromUI(theDate);

		theDate.setSecondOfMinute(0);

		// Listeners see the date with the spinner time applied, as it is committed.
		boolean pass = checkValue(theDate);

		if (pass)
		{
			setValue(theDate);
		}
		else
		{
			cancel();
		}

		firePerformed(!pass);
	}
	
	/**
	 * Moves the spinners and the browsed date to now, and selects the user's zone again. It does
	 * not commit; Set still has to be pressed.
	 */
	private void reset()
	{
		DateTime dt = new DateTime();
		
		int hr = dt.getHourOfDay();
		String ampm = dt.getHourOfDay() > 11 ? "PM" : "AM";
		
		// Converts to 12-hour form, so 15 becomes 3 PM, and 12 stays 12 with PM.
		if (hr > 12)
		{
			hr = hr - 12;
		}
		
		//reset to current time
		_zone.setSelectedItem(_userZone);
		_hSpinner.setValue(hr);
		_mSpinner.setValue(dt.getMinuteOfHour());
		_apSpinner.setValue(ampm);
		
		setCal(new MutableDateTime());
	}
	
	/**
	 * Writes the spinner time into dt in place. When a time is required, _noTime is null, and the
	 * short-circuit on _timeRequired keeps it from being read.
	 */
	private void setTimeFromUI(MutableDateTime dt)
	{
		if (_timeField && (_timeRequired || _noTime.isSelected()))
		{
			// Joda's setZone keeps the instant and changes the zone, so the hour and minute set
			// below are wall-clock values in the selected zone.
			dt.setZone(((CustomTimeZone)_zone.getSelectedItem()).getZone());

			int hour = (Integer)_hSpinner.getValue();
			boolean pm = _apModel.getValue().equals("PM");
			
			// 12 AM maps to 0 and 12 PM to 12. Any other PM hour adds 12, so 7 PM gives 19, while
			// 7 AM stays 7.
			if (!pm && hour == 12)
			{
				dt.setHourOfDay(0);
			}
			else if (pm && hour == 12)
			{
				dt.setHourOfDay(12);
			}
			else if (pm)
			{
				dt.setHourOfDay(hour + 12);
			}
			else
			{
				dt.setHourOfDay(hour);
			}
			
			dt.setMinuteOfHour((Integer)_mSpinner.getValue());
		}
		else
		{
			dt.setHourOfDay(0);
			dt.setMinuteOfHour(0);
		}
	}

	/**
	 * Keeps a private clone so later in-place changes to the caller's object and to _cal stay
	 * separate. A date equal to _cal, meaning the same instant and chronology, skips the redraw.
	 */
	private void setCal(MutableDateTime c)
	{
		if (c.equals(_cal))
		{
			return;
		}
		
		_cal = (MutableDateTime) c.clone();
		
		updateCal();
	}

	/**
	 * Redraws the title, all 42 day cells and, with a time field, the spinners, all from _cal.
	 */
	private void updateCal()
	{
		_title.setText(MMMMYY.print(_cal.toDateTime()));

		MutableDateTime calendar = (MutableDateTime) _cal.clone();
		
		calendar.setDayOfMonth(1);
		
		MutableDateTime current = (MutableDateTime) calendar.clone();
		
		// Joda numbers Monday as 1 through Sunday as 7, so subtracting it always lands on a
		// Sunday. A 1st on Monday steps back 1 day, and a 1st on Sunday steps back 7, leaving the
		// first row entirely in the previous month.
		current.addDays(0-calendar.getDayOfWeek());
		
		for (int i = 0; i < DAYS; i++)
		{
			_cals[i] = (MutableDateTime) current.clone();
			_cals[i].setYear(current.getYear());
			_cals[i].setMonthOfYear(current.getMonthOfYear());
			_cals[i].setDayOfMonth(current.getDayOfMonth());

			_days[i].setText(SDF.print(_cals[i].toDateTime()));
			_days[i].setFont(FONT);
			_days[i].setOpaque(true);
			_days[i].setBackground(_backgroundColor);
			_days[i].setHorizontalAlignment(SwingConstants.CENTER);
			
			// Each cell is _cal shifted by whole days, so its time and zone match _cal's, and
			// equality holds only for the cell on _cal's own day.
			if (_cals[i].equals(_cal))
			{
				_days[i].setOpaque(true);
				_days[i].setBackground(Color.blue);
				_days[i].setForeground(Color.white);
				_days[i].setFont(BOLDFONT);
			}
			else if (current.getMonthOfYear() == _cal.getMonthOfYear())
			{
				_days[i].setForeground(Color.black);
			}
			else
			{
				_days[i].setForeground(Color.black);
				_days[i].setBackground(_backgroundColor);
			}
			
			// Runs after the branches above, so days outside the shown month end up gray on light
			// gray whatever those branches set.
			if (_cals[i].getMonthOfYear() != _cal.getMonthOfYear())
			{
				_days[i].setBackground(Color.lightGray);
				_days[i].setForeground(Color.gray);
			}

			current.addDays(1);
		}
	
		if (_timeField)
		{
			//set time model values; the spinners model a 12-hour clock
			if (_cal.getHourOfDay() == 0 || _cal.getHourOfDay() == 12) 
			{
				_hModel.setValue(12); 
			} 
			else 
			{ 
				_hModel.setValue(_cal.getHourOfDay() % 12); 
			} 
	
			_mModel.setValue(_cal.getMinuteOfHour());

			// The AM/PM model holds two values, so stepping to the next or previous value switches
			// it when it disagrees with _cal's hour.
			if(_apModel.getValue() == "AM" && _cal.getHourOfDay() > 11)
			{
				_apModel.setValue(_apModel.getNextValue());
			}
			else if(_apModel.getValue() == "PM" && _cal.getHourOfDay() < 12)
			{
				_apModel.setValue(_apModel.getPreviousValue());
			}
		}	
	}
	
	/**
	 * Shows and commits a value without consulting listeners. The committed copy is a separate
	 * clone from _cal.
	 */
	public void setValue(MutableDateTime date)
	{
		setCal(date);
		
		_committedCal = (MutableDateTime) date.clone();
	}
	
	/**
	 * Redraws the last committed value. Nothing changes if _cal already equals it.
	 */
	public void cancel()
	{
		setCal(_committedCal);
	}
	
	public void setHighlightRange(Date start, Date end)
	{
		_start = start;
		_end = end;
		updateCal();
	}

	/**
	 * With a time field, withZoneRetainFields keeps the committed wall-clock fields and swaps in
	 * the zone that is selected now. Changing the combo after a commit therefore changes the
	 * reported instant, for example 09:30 stays 09:30 but in the new zone.
	 */
	public DateTime getValue()
	{
		DateTime dt = null; 

		if (_timeField)
		{
			//apply timezone
			dt = _committedCal.toDateTime().withZoneRetainFields(getSelectedZone().getZone());
		}
		else
		{
			dt = _committedCal.toDateTime();
		}
		
		return dt;
	}
	
	/**
	 * The date of getValue as month/day/year with zero padding.
	 */
	public String getLabel()
	{
		DateTime dt = getValue();

		return _MMDDYY.print(dt);
	}

	/**
	 * Returns the combo's current selection, which may not be committed yet.
	 */
	public CustomTimeZone getSelectedZone() 
	{
		//fall back to the user's zone when there is no zone combo
		return _zone == null ? _userZone : (CustomTimeZone) _zone.getSelectedItem(); 
	}
	
	//listeners can reject a chosen value and are told when a value was applied or undone
	public void addListener(Listener l)
	{
		if (_listeners == null)
		{
			_listeners = new Vector<Listener>();
		}
		
		_listeners.add(l);
	}

	/**
	 * Iterates over a copy so a listener can add listeners during the call without disturbing the
	 * loop. The first listener that returns false ends the check, and later listeners are not
	 * asked.
	 */
	private boolean checkValue(MutableDateTime cal)
	{
		if (_listeners == null)
		{
			return true;
		}
		
		Vector<Listener> cloned = (Vector<Listener>) _listeners.clone();
		
		for (Listener l : cloned)
		{
			if (!l.checkValue(cal))
			{
				return false;
			}
		}
						
		return true;
	}

	/**
	 * Notifies every listener registered when the call starts, again iterating over a copy of the
	 * list.
	 */
	private void firePerformed(boolean undid)
	{
		if (_listeners == null)
		{
			return;
		}
		
		Vector<Listener> cloned = (Vector<Listener>) _listeners.clone();
		
		for (Listener l : cloned)
		{
			l.actionPerformed(undid);
		}
	}
}
