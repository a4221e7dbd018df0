package dvns.gui.components;

import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** GUI component used to enter and choose dates and/or times
*/

public class DateEditor extends JPanel {
    private JTextField _dateField;
    private JComboBox _tz;
    private Date _currentDate;
    private Date _originalDate;
    private JButton _calBtn;
    private Date _min;
    private Date _max;
    private boolean _required;
    private boolean _hasTime;
    private boolean _hasTimeReq;

    private static Date DEFAULT_MIN = DateUtils.parseStringDate("1/1/1800");
    private static Date DEFAULT_MAX = DateUtils.parseStringDate("12/31/9999");
    private String _fieldName;

    private ImageIcon _calIcon;
    private JDialog _jpm;
    private DatePanel _dp;

    private java.util.List<ChangeListener> _listeners = new ArrayList<ChangeListener>();
    private java.util.List<PropertyChangeListener> _propListeners = new ArrayList<PropertyChangeListener>();
    
    private Color _normalBackground;
    private Border _normalBorder;
    private Color _invalidBackground;
    private Border _invalidBorder;

	
	/** create a date editor showing today's date with an empty field name
	 */
	
	public DateEditor () { this(""); }
	
	/** create a date editor showing today's date
	 * 
	 * @param fieldName name of the field being edited
	 */
	
	public DateEditor (String fieldName) { this(new Date(), fieldName); }	
	
	/** create a date editor showing today's date
	 * 
	 * @param required if the field is required
	 * @param fieldName name of the field being edited
	 */
	
	public DateEditor (boolean required, String fieldName) {
		this(new Date(), null, null, required, fieldName); }
				
	/** create a date editor
	 * 
	 * @param currentDate optional date to edit
	 * @param fieldName name of the field being edited
	 */
	
	public DateEditor (Date currentDate, String fieldName) {
		this(currentDate, null, null, true, fieldName); }

	/** create a date editor
	 * 
	 * @param currentDate optional date to edit
	 * @param required if the field is required
	 * @param fieldName name of the field being edited
	 */
	
	public DateEditor (Date currentDate, boolean required, String fieldName) {
		this(currentDate, null, null, required, fieldName); }
	
	/** create a date editor showing today's date
	 * 
	 * @param minDate minimum date to allow
	 * @param maxDate maximum date to allow
	 * @param fieldName name of the field being edited
	 */
	
	public DateEditor (Date minDate, Date maxDate, String fieldName) {
		this(new Date(), minDate, maxDate, true, fieldName); }	
	
	/** create a date editor
	 * 
	 * @param currentDate optional date to edit
	 * @param minDate minimum date to allow
	 * @param maxDate maximum date to allow
	 * @param fieldName name of the field being edited
	 */
	
	public DateEditor (Date currentDate, Date minDate, Date maxDate, String fieldName) {
		this(currentDate, minDate, maxDate, true, fieldName); }	
	
	/** create a date editor showing today's date
	 * 
	 * @param minDate minimum date to allow
	 * @param maxDate maximum date to allow
	 * @param required if the field is required
	 * @param fieldName name of the field being edited
	 */
	
	public DateEditor (Date minDate, Date maxDate, boolean required, String fieldName) {
		this(new Date(), minDate, maxDate, required, fieldName); }	
	
	/** create a date editor
	 * 
	 * @param currentDate optional date to edit
	 * @param minDate minimum date to allow
	 * @param maxDate maximum date to allow
	 * @param required if the field is required
	 * @param fieldName name of the field being edited
	 */
	
	public DateEditor (Date currentDate, Date minDate, Date maxDate, boolean required, String fieldName) {
		this (false, false, currentDate, minDate, maxDate, required, fieldName); }
	
	/** create a datetime editor
	 * 
	 * @param hasTime indicates time should be displayed and edited
	 * @param hasTimeReq indicates time is required for valid value
	 * @param currentDate optional date to edit
	 * @param minDate minimum date to allow
	 * @param maxDate maximum date to allow
	 * @param required if the field is required
	 * @param fieldName name of the field being edited
	 */
	
	public DateEditor (boolean hasTime, boolean hasTimeReq, Date currentDate, Date minDate, Date maxDate, boolean required, String fieldName) {
		super (new GridBagLayout());
		Color backgroundColor = super.getBackground();
		_min = (minDate == null ? DEFAULT_MIN : minDate);
		_max = (maxDate == null ? DEFAULT_MAX : maxDate);
		_fieldName = fieldName;
		_hasTime = hasTime;
		_hasTimeReq = hasTimeReq;
		_dateField = new JTextField (hasTime ? 14 : 10);
		_dateField.addKeyListener(new KeyListener () {
			public void keyTyped (KeyEvent e) { }
			public void keyPressed (KeyEvent e) { }
			public void keyReleased (KeyEvent e) { validateDateFieldChange(); }});			
		_dateField.addFocusListener (new FocusAdapter () {
			public void focusGained (FocusEvent e) { selectText(); }
			// Validation runs before the date is committed so the field colour reflects the typed
			// text even when getDate throws.
			public void focusLost (FocusEvent e) { 
				unselectText(); 
				validateDateFieldChange();
				try {
					setDate (getDate()); }
				catch (Exception e2) { 
					// If the typed text cannot be accepted, the last valid date is written back
					// into the field.
					setDate (_currentDate, true); }}});			
		// The dialog is modal, so the calendar button blocks until the date panel closes it.
		_jpm = new JDialog((Dialog)getParent(),"Calendar",true);
		_dp = new DatePanel (Calendar.getInstance(), hasTime, hasTimeReq);
		_jpm.add(_dp);
		_jpm.pack();
		_calIcon = new ImageIcon (_iconData);
		_calIcon.setDescription("monthly calendar");
		_jpm.setIconImage(_calIcon.getImage());
		_jpm.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	
		_required = required;
				
		_dp.addListener (new DatePanel.Listener () {
			public void actionPerformed (boolean cancelled) {
				try {
					if (!cancelled)
						if (getDate().equals(_dp.getValue()))
							;
						else
							setDate (_dp.getValue(), true); }
				catch (Exception e3) {
					setDate (_dp.getValue(), true); }
				_jpm.setVisible(false); }
		
			public boolean checkValue (Calendar value) {
				// An out-of-range pick is only accepted if the user agrees to clamp it to the
				// limit; a closed or cancelled prompt rejects it.
				if (_min != null && value.getTime().compareTo(_min) < 0) {
					JOptionPane pane = new JOptionPane("Set to earliest valid date?",JOptionPane.WARNING_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
					JDialog dialog = pane.createDialog(_dp, "Invalid Date Selected");
					_jpm.setVisible(false);
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.setModal(true);
					dialog.setVisible (true);
					Object selectedValue = pane.getValue();
					if (selectedValue == null) return false;
					else if (((Integer)selectedValue).intValue() == JOptionPane.OK_OPTION) { 
						value.setTime (_min);
						_jpm.setVisible(false);
						return true; }
					return false; }
				if (_max != null && value.getTime().compareTo(_max) > 0) {
					JOptionPane pane = new JOptionPane("Set to latest valid date?",JOptionPane.WARNING_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
					JDialog dialog = pane.createDialog(_dp, "Invalid Date Selected");
					_jpm.setVisible(false);
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.setModal(true);
					dialog.setVisible (true);
					Object selectedValue = pane.getValue();
					if (selectedValue == null) return false;
					else if (((Integer)selectedValue).intValue() == JOptionPane.OK_OPTION) { 
						value.setTime (_max);
						_jpm.setVisible(false);
						return true; }
					return false; }
				return true; }});
				
		_calBtn = new JButton (new AbstractAction (null,_calIcon) {
			public void actionPerformed (ActionEvent e) {
				Calendar cal = Calendar.getInstance();
				// Fallback order for the calendar's start date: the typed text, then the last
				// valid date, then today.
				Date date = parseDate();
				if (date == null)
					date = _currentDate;
				if (date == null)
					date = correctDateForTime(new Date());
				if (date == null)
					date = new Date();
				cal.setTime (date);
				_dp.setValue(cal);
				_dp.setBackground(backgroundColor);
				_jpm.setLocationRelativeTo(_calBtn);
				_jpm.setVisible(true); }});
		_calBtn.setMargin(new Insets (0, 0, 0, 0));
		
		add (_dateField, new GBC (0,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL));
		add (_calBtn, new GBC (1,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE));	
				
		_currentDate = currentDate;
		_normalBackground = _dateField.getBackground();
		_normalBorder = _dateField.getBorder();
		_invalidBackground = new Color (1.0f,0.7f,0.7f);
		// An invalid border is shown only for required fields; optional fields change only the
		// background colour.
		_invalidBorder = _required ? new LineBorder (Color.RED) : _normalBorder;
		setDate (currentDate, true);
	}
	
	/** parse the current date field
	 * 
	 * @return parsed date
	 */
	
	public Date parseDate () { return parseDate(_dateField.getText()); }
	
	private Date parseDate (String s) { 
		if (_hasTime) {
			// These two strings are treated as placeholders and parse to the current date instead
			// of their literal value.
			if (s.equals("01/01/1900 00:00:00")
			|| (s.equals("12/31/9999 00:00:00") ))
				return new Date();
			return DateUtils.parseStringDate(s); }
		if (s.equals("01/01/1900")
		|| (s.equals("12/31/9999") ))
			return new Date();
		return DateUtils.parseStringNonTime(s); }
	
	private Date correctDateForTime (Date d) {
		// Formatting and reparsing drops whatever the display format cannot show, so the result
		// matches what the field would hold.
		return parseDate (getFormattedDate (d)); }
	
	private void unselectText () {
		_dateField.setSelectionStart(0);
		_dateField.setSelectionEnd(0); }

	private void selectText () {
		_dateField.setSelectionStart (0);
		_dateField.setSelectionEnd (_dateField.getText().length()); }

	/** set the field's name
	 * 
	 * @param fieldName name to set
	 */
	
	public void setFieldName (String fieldName) { _fieldName = fieldName; }
	
	/** get the field's name
	 * 
	 * @return name
	 */

	public String getFieldName () { return _fieldName; }
	
	/** add a listener to the component
	 * 
	 * @param l listener to add
	 */
	
	public void addChangeListener (ChangeListener l) { _listeners.add (l); }
	
	/** remove a listener from the component
	 * 
	 * @param l listener to remove
	 */
	
	public void removeChangeListener (ChangeListener l) { 
		_listeners.remove(l); }
	
	/** add a property change listener
	 * 
	 * @param l listener to add
	 */
	
	public void addPropertyChangeListener (PropertyChangeListener l) { 
		_propListeners.add (l); }
	
	/** remove a property change listener
	 * 
	 * @param l listener to remove
	 */
	
	public void removePropertyChangeListener (PropertyChangeListener l) { 
		_propListeners.remove(l); }
	
	private void callListeners () {
		// Listeners run only when the date actually changed; a change between two nulls is skipped
		// by the inner test.
		if (_originalDate == null || !_originalDate.equals(_currentDate) ) {
			if ((_originalDate != null || _currentDate!=null)) {
				// The listener lists are copied so a listener may add or remove listeners while
				// being notified without disturbing the loop.
				java.util.List<ChangeListener> l = new ArrayList<ChangeListener>(_listeners); 
				java.util.List<PropertyChangeListener> l2 = new ArrayList<PropertyChangeListener>(_propListeners); 
				ChangeEvent ce = new ChangeEvent(this);
				PropertyChangeEvent pe = 
					new PropertyChangeEvent(this,"date",_originalDate,_currentDate);
				for (ChangeListener cl : l)
					cl.stateChanged(ce);
				for (PropertyChangeListener cl : l2)
					cl.propertyChange(pe); }
		}}
	
	public void setEnabled (boolean state) { 
		_dateField.setEnabled(state); 
		_calBtn.setEnabled(state);
		if (_tz != null)
			_tz.setEnabled(state);
		validateDateField(); 
	}
	
	public void setDate (Date date) {
		// The previous date is recorded so callListeners can report the old and new values.
		_originalDate = _currentDate;
		setDate (date, false); }
	
	/** set the date to display in the date text field and choose from the date panel
	 * 
	 * @param date Date to set as the current date
	 * @param force compare the formatted text instead of the parsed date when deciding whether to update the text field
	 */
	
	public void setDate (Date date, boolean force) { 
		_originalDate = _currentDate;
		_currentDate = date;
		String oldDate = _dateField.getText();
		String newDate = getFormattedDate(_currentDate);
		// With force the text is replaced whenever it differs from the formatted date; without it
		// the text is kept if it already parses to the same date, so partly typed or differently
		// formatted input is not overwritten.
		if (force) {
			if (!oldDate.equals(newDate))		
				_dateField.setText(newDate); }
		else {
			Date oldDate2 = parseDate(oldDate);
			if (_currentDate==null||!_currentDate.equals (oldDate2)) {
				_dateField.setText (newDate); }}
		callListeners();
		validateDateField(); }
	
	/** get the date formatted for this component
	 * 
	 * @param d Date
	 * @return formatted String
	 */
	
	public String getFormattedDate (Date d) {
		if (d == null) 
			return "";
		if (_hasTime) {
			if (_hasTimeReq)
				return DateUtils.formatStringDate(d);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			// Without required time, a value at midnight is shown as a date only, so a time of
			// 00:00 cannot be shown.
			if ((c.get(Calendar.HOUR_OF_DAY) == 0 
				&& c.get(Calendar.MINUTE) == 0) )
				return DateUtils.formatStringNonTime(d);
			return DateUtils.formatStringDate(d); }
		return DateUtils.formatStringNonTime(d); }
	
	/** get the date entered in the text box
	 * 
	 * @return current date
	 */
	
	public Date getDate () throws Exception {
		// An empty field is an error only if the field is required and enabled; otherwise it
		// yields null.
		if (_dateField.getText().equals("")) {
			if (_required && _dateField.isEnabled())
				throw new Exception (_fieldName+": Date Required");
			return null; }
		Date date;
		if (_hasTime) {
			date = DateUtils.parseStringDate(_dateField.getText());
			// When time is optional, a value that fails the date-time parse is tried again as a
			// date only.
			if (date == null) {
				if (_hasTimeReq)
					throw new Exception (_fieldName+": Invalid date (MM/DD/YYYY MM:SS AM/PM)");
				else
					date = DateUtils.parseStringNonTime(_dateField.getText()); }}
		else {
			date = DateUtils.parseStringNonTime(_dateField.getText());
			if (date == null) 
				throw new Exception (_fieldName+": Invalid date (MM/DD/YYYY)");
		}
		if (date == null) 
			throw new Exception (_fieldName+": Invalid date (MM/DD/YYYY)");

		if (_min != null && date.compareTo(_min) < 0)
			throw new Exception (_fieldName+": Date cannot be before "+_min);
		if (_max != null && date.compareTo(_max) > 0)
			throw new Exception (_fieldName+": Date cannot be after "+_max);

		return date; }
	
	private void validateDateFieldChange () {
		// Clearing the field sets the date to null and notifies listeners.
		if (_dateField.getText().length()<1) {
			setDate (null);
			return; }
		else {
			Date d = parseDate();
			// Text that does not parse is left in the field and only marked invalid, so the last
			// valid date stays current.
			if (d != null && !d.equals(_currentDate)
					&& (_min == null || d.compareTo(_min) >= 0)
					&& (_max == null || d.compareTo(_max) <= 0)) {
				setDate (d); }
			validateDateField(); }}
	
	private void validateDateField () {
		// A disabled field always looks normal, whatever its text.
		if (!_dateField.isEnabled()) {
			_dateField.setBackground(_normalBackground);
			_dateField.setBorder(_normalBorder);
			return; }
		// An empty message means the text is valid; the later range checks overwrite earlier
		// messages.
		String errorMsg = "";
		String dateString = _dateField.getText();
		if (dateString.equals("") && _required) 
			errorMsg = _fieldName+": Date Required";
		else {
			Date testDate = null;
			// parse the date string
			if (_hasTime) {
				testDate = DateUtils.parseStringDate(dateString);
				if (testDate == null) { 
					if (_hasTimeReq) {
						errorMsg = _fieldName+": Invalid Date (MM/DD/YYYY HH:MM AM/PM)"; }
					else
						testDate = DateUtils.parseStringNonTime(dateString); }}
			else {
				testDate = DateUtils.parseStringNonTime(dateString); 
				if (testDate == null) 
					errorMsg = _fieldName+": Invalid Date (MM/DD/YYYY)"; }
			if (errorMsg.length()<1) {
				if (testDate==null) {
					errorMsg = _fieldName+": Invalid Date (MM/DD/YYYY)"; }
				if (testDate!=null && _min != null && 
						testDate.compareTo(_min) < 0)
					errorMsg = _fieldName+": Date cannot be before "+_min;
				if (testDate!=null && _max != null && 
						testDate.compareTo(_max) > 0) 
					errorMsg = _fieldName+": Date cannot be after "+_max; }}
				
		if (errorMsg.length()<1) {
			_dateField.setBackground(_normalBackground);
			_dateField.setBorder(_normalBorder);
			_dateField.setToolTipText(""); }
		else {
			_dateField.setBackground(_invalidBackground);
			_dateField.setBorder(_invalidBorder);
			_dateField.setToolTipText(errorMsg); }}
	
	static byte[] _iconData = {
		-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,
		19,0,0,0,15,8,2,0,0,0,-119,38,99,123,0,0,0,9,112,72,89,115,0,0,14,-60,0,
		0,14,-60,1,-107,43,14,27,0,0,0,7,116,73,77,69,7,-43,6,20,22,6,7,14,-119,
		-1,-77,0,0,0,70,73,68,65,84,40,-49,-19,-114,49,17,-64,48,12,3,-19,-80,48,
		-62,-89,97,24,98,24,24,-22,-42,57,-11,-40,-117,38,13,-6,-45,39,16,-93,-84,
		-120,-112,36,-23,16,120,-57,57,-2,12,-64,-74,-19,-18,62,47,-64,-118,105,18,
		-88,-86,-81,-40,-34,-5,-38,-2,-49,118,70,62,120,83,-50,-121,125,-108,97,-63,
		0,0,0,0,73,69,78,68,-82,66,96,-126};
		
	public static class CyclingSpinnerNumberModel extends SpinnerNumberModel {
		private int _start;
		private int _end;
		public CyclingSpinnerNumberModel (int value, int min, int max, int step) {
			super (value, min, max, step);
			_start = min;
			_end = max;}
		
		/**
		 * The base model returns null past the maximum, so stepping wraps to the minimum, and
		 * below the minimum to the maximum.
		 */
		public Object getNextValue () {
			Object val = super.getNextValue();
			if (val == null)
				val = _start;
			return val; }
		
		public Object getPreviousValue () {
			Object val = super.getPreviousValue();
			if (val == null)
				val = _end;
			return val; }}
	
	public static class CyclingSpinnerStringModel extends SpinnerListModel {
		private Object _start;
		private Object _end;
		private int _lastIndex;
		public CyclingSpinnerStringModel (Object [] values) {
			super (values);
			// The values array must not be empty, because the first and last entries are read
			// here.
			_start = values[0];
			_lastIndex = values.length-1;
			_end = values[_lastIndex];}
		
		/**
		 * Stepping past either end wraps to the other end instead of stopping.
		 */
		public Object getNextValue () {
			Object val = super.getNextValue();
			if (val == null)
				val = _start;
			return val; }
		
		public Object getPreviousValue () {
			Object val = super.getPreviousValue();
			if (val == null)
				val = _end;
			return val; }	
	

	}

}
