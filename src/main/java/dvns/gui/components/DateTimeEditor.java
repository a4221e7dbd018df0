/*
 * Provides a Swing panel with a text field and a calendar button for entering a date, optionally
 * with a time, limited to a min/max range and shifted into a selectable time zone. Typing, focus
 * loss and calendar picks all pass into setDateTime(DateTime, boolean), which stores the value,
 * rewrites the field text when needed and calls validateDateField. validateDateField turns the
 * field pink, with a message tooltip, when the text is missing but required, unparseable or out of
 * range. getDate and getDateTime re-parse the text on demand and throw a field-named message
 * instead of recoloring. _currentDate and _editorZone are state shared by the listeners, the
 * calendar panel and the getters.
 */
package dvns.gui.components;

import dvns.data.CustomTimeZone;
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
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;

public class DateTimeEditor extends JPanel {
	private JTextField               _dateField;
	private DateTime                 _min;
	private DateTime                 _max;
	private DateTime                 _currentDate;
	private DateTime				 _originalDate;
	private JButton                  _calBtn;
	private boolean                  _required, _mismatch, _hasTime, _hasTimeReq;
	/**
	 * Used whenever no min or max is given, and also as the hard clamp in parseDateTime, both in
	 * UTC.
	 */
	private static DateTime         DEFAULT_MIN = new DateTime(1800, 1, 1, 0, 0, DateTimeZone.UTC),
									DEFAULT_MAX = new DateTime(9999, 12, 31, 23, 59, DateTimeZone.UTC);
	private String                   _fieldName;
	private ImageIcon				 _calIcon;
	private JDialog                  _cal;
	private DateTimePanel            _dp;
	private Color					 _normalBackground, _invalidBackground;
	private Border					 _normalBorder, _invalidBorder;
	/**
	 * _userZone is the constructor's zone handed to the calendar panel; _editorZone starts equal
	 * to it and later takes the zone confirmed in the calendar; when it is null, no zone shift is
	 * applied anywhere.
	 */
	private CustomTimeZone         _editorZone, _userZone;
	private Set<CustomTimeZone>     _zones;

	/**
	 * create a DateTimeEditor with no initial date and default min and max
	 * @param required whether field is required
	 * @param fieldName field name
	 */
	public DateTimeEditor(boolean required, String fieldName){
		// Delegates with mismatch false.
		this(required, false, fieldName);
	}

	/**
	 * create a required DateTimeEditor with default min and max
	 * @param _db_date initial date
	 * @param fieldName field name
	 */
	public DateTimeEditor(LocalDate _db_date, String fieldName){
		// The LocalDate becomes midnight in the JVM default zone; time display is off and the
		// field is required.
		this(_db_date==null? null: _db_date.toDateTimeAtStartOfDay(), null, null, false, false, true, false, fieldName, null, null);
	}

	/**
	 * create a DateTimeEditor with default min and max
	 * @param _db_date initial date
	 * @param required whether field is required
	 * @param fieldName field name
	 */
	public DateTimeEditor(LocalDate _db_date, boolean required, String fieldName){
		this(_db_date==null? null: _db_date.toDateTimeAtStartOfDay(), null, null, false, false, required, false, fieldName, null, null);
	}

	/**
	 * create a DateTimeEditor with only date arguments to min and max, defaults to no time
	 * @param min
	 * @param max
	 */
	public DateTimeEditor(LocalDate min, LocalDate max, boolean required, String fieldName){
		// Both bounds become midnight of their day, so a max date excludes any time later that
		// day.
		this(null, min==null? null: min.toDateTimeAtStartOfDay(), max==null? null: max.toDateTimeAtStartOfDay(), false, false, required, false, fieldName, null, null);
	}

	/**
	 * create a DateTimeEditor with no initial date and default min and max
	 * @param required whether field is required
	 * @param mismatch mismatch flag
	 * @param fieldName field name
	 */
	public DateTimeEditor(boolean required, boolean mismatch, String fieldName){
		this(null, null, null, false, false,required, mismatch, fieldName, null, null);
	}

	/**
	 * create a DateTimeEditor
	 * @param date initial date
	 * @param min earliest valid date, default used when null
	 * @param max latest valid date, default used when null
	 * @param hasTime whether the field shows a time
	 * @param hasTimeReq whether a time is required
	 * @param required whether field is required
	 * @param mismatch mismatch flag
	 * @param fieldName field Name
	 * @param zone default time zone
	 * @param zones selectable time zones
	 */
	public DateTimeEditor(DateTime date, DateTime min, DateTime max,
			boolean hasTime, boolean hasTimeReq, boolean required, boolean mismatch, String fieldName,
			CustomTimeZone zone, Set<CustomTimeZone> zones){
		super(new GridBagLayout());
		_userZone = zone;
		_editorZone = _userZone;
		// A non-empty caller set is used as the same object; otherwise a new set holds only the
		// default zone, which is a null entry when zone is null.
		_zones = new HashSet<CustomTimeZone>();
		if (zones != null && zones.size() != 0) {
			_zones = zones;
		} else {
			_zones.add(_userZone);
		}
		// Captured before any child is added so the calendar panel can be reset to it each time it
		// opens.
		final Color backgroundColor = super.getBackground();
		_min = min == null? DEFAULT_MIN: min;
		_max = max == null? DEFAULT_MAX: max;
		_fieldName = fieldName;
		_hasTime = hasTime;
		_hasTimeReq = hasTimeReq;
		_required = required;
		_mismatch = mismatch;
		// 10 columns fit MM/DD/YYYY; 16 leave room for a time part.
		_dateField = new JTextField(_hasTime? 16: 10);

		_dateField.getDocument().addDocumentListener(new DocumentListener(){
			public void insertUpdate(DocumentEvent e){
				updateLog(e);
			}

			public void removeUpdate(DocumentEvent e){
				updateLog(e);
			}

			public void changedUpdate(DocumentEvent e){}

			public void updateLog(DocumentEvent e){
				e.getDocument();
				// Text of 5 or fewer characters is not revalidated, so the field keeps its last
				// coloring while the user starts typing.
				if(_dateField.getText().length() > 5){
					validateDateField();
				}
			}
		});

		_dateField.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e){
				unselectText();
				// First stores any parsed value that differs from _currentDate; then the strict
				// getDateTime either yields a value to store or throws (required but empty,
				// invalid, out of range), in which case the text is forced back to the last stored
				// date.
				validateDateFieldChange();
				try{
					setDateTime(getDateTime());
				}catch(Exception ex){
					setDateTime(_currentDate, true);
				}
			}

			@Override
			public void focusGained(FocusEvent e){
				selectText();
			}
		});

		// One modal dialog is built here and reused; the listener below only hides it between
		// openings.
		_cal = new JDialog((Dialog)this.getParent(), "Calendar", true);
		// The starting value is a placeholder; the button handler sets the real value before each
		// opening.
		_dp = new DateTimePanel(new MutableDateTime(), _hasTime, _hasTimeReq, _userZone, _zones);
		_cal.add(_dp);
		_cal.pack();
		_calIcon = new ImageIcon(DateEditor._iconData);
		_calIcon.setDescription("monthly calendar");

		_cal.setIconImage(_calIcon.getImage());
		_cal.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		_dp.addListener(new DateTimePanel.Listener(){

			@Override
			public void actionPerformed(boolean cancelled){
				// On confirm the panel value is stored only if it differs from what the field
				// yields, and the panel's zone becomes the editor zone; cancel only hides the
				// dialog.
				if(!cancelled){
					try{
						if(!getDateTime().equals(_dp.getValue())){
							setDateTime(_dp.getValue());
						}
					}catch(Exception e){//revert to the calendar selection if the field is in error state
						// Reached when the field text fails getDateTime, and also when an empty
						// optional field gives null, so the calendar value wins in both cases.
						setDateTime(_dp.getValue());
					}
					_editorZone = _dp.getSelectedZone();
				}
				_cal.setVisible(false);
			}

			@Override
			public boolean checkValue(MutableDateTime now){
				if(_min != null && now.isBefore(_min.toInstant())){
					JOptionPane pane = new JOptionPane("Set to earliest valid date?", JOptionPane.WARNING_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
					final JDialog d = pane.createDialog(_dp, "Invalid Date Selected");
					_cal.setVisible(false);
					d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					d.setModal(true);
					d.setVisible(true);
					Object val = pane.getValue();
					if(val == null)//pane was canceled
						return false;
					// The option buttons report Integer values, hence the cast.
					if((Integer)val == JOptionPane.OK_OPTION){ //ok was clicked
						now.setDate(_min.toInstant());
						_cal.setVisible(false);
						return true;
					}
					return false;
				}else if(_max != null && now.isAfter(_max.toInstant())){
					JOptionPane pane = new JOptionPane("Set to latest valid date?", JOptionPane.WARNING_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
					final JDialog d = pane.createDialog(_dp, "Invalid Date Selected");
					_cal.setVisible(false);
					d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					d.setModal(true);
					d.setVisible(true);
					Object val = pane.getValue();
					if(val == null)//pane was canceled
						return false;
					if((Integer)val == JOptionPane.OK_OPTION){ //ok was clicked
						now.setDate(_max.toInstant());
						_cal.setVisible(false);
						return true;
					}
					return false;
				}
				return true;
			}
		});

		_calBtn = new JButton(new AbstractAction(null, _calIcon){
			public void actionPerformed(ActionEvent e){
				MutableDateTime now = new MutableDateTime();
				// The start value is the parsed field text, else the last stored date, else now.
				DateTime pf = parseDateTime(_dateField.getText());
				if(pf == null)
					pf = _currentDate;
				if(pf == null){
					pf = new DateTime();
				}

				// Copies wall-clock fields into a MutableDateTime in the default zone, so 10:30 in
				// pf's zone opens as 10:30 local.
				now.setDateTime(pf.getYear(), pf.getMonthOfYear(), pf.getDayOfMonth(),
						pf.getHourOfDay(), pf.getMinuteOfHour(), pf.getSecondOfMinute(), pf.getMillisOfSecond());

				_dp.setValue(now);
				_dp.setBackground(backgroundColor);
				_cal.setLocationRelativeTo(_calBtn);
				_cal.setVisible(true);
			}
		});
		final Insets noInsets = new Insets(0, 0, 0, 0);
		_calBtn.setMargin(noInsets);
		// The field takes all extra width (weightx 1); the button keeps its preferred size.
		this.add(_dateField, new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
		this.add(_calBtn, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));

		// Set before setDateTime so that call sees the initial date as the prior value; the forced
		// call then writes the formatted text and runs the first validation.
		_currentDate = date;
		_normalBackground = _dateField.getBackground();
		_normalBorder = _dateField.getBorder();
		_invalidBackground = new Color(1f, 0.7f, 0.7f);
		// Only required fields get a red border; optional invalid fields change background only.
		_invalidBorder = _required? new LineBorder(Color.RED): _normalBorder;
		setDateTime(date, true);
	}

	public String getText(){
		return _dateField.getText() == null? "": _dateField.getText();
	}

	public void addDocumentListener(DocumentListener dl){
		_dateField.getDocument().addDocumentListener(dl);
	}

	public CustomTimeZone getZone(){
		return _editorZone;
	}

	public DateTime parseDateTime(){
		return this.parseDateTime(_dateField.getText());
	}

	/**
	 * Text under 10 characters returns null without parsing; only the first 10 characters are
	 * checked against the placeholders. Results are clamped to the default range, not to
	 * _min/_max, so a year before 1800 becomes DEFAULT_MIN.
	 */
	public DateTime parseDateTime(String date_str){
		DateTime res = null;
		if(date_str.length() >= 10 ){
			// these placeholder dates are replaced by the current time
			if(date_str.substring(0, 10).equals("01/01/1900") || date_str.substring(0, 10).equals("12/31/9999") ){
				res = new DateTime();
			} else
				res = DateUtils.parseStringDateTime(date_str);
		}

		if(res != null){
			if(res.isBefore(DEFAULT_MIN)){
				res = DEFAULT_MIN;
			}
			if(res.isAfter(DEFAULT_MAX)){
				res = DEFAULT_MAX;
			}
		}
		return res;
	}

	private void unselectText(){
		_dateField.setSelectionStart(0);
		_dateField.setSelectionEnd(0);
	}

	/**
	 * Selecting all on focus gain lets typing replace the whole value.
	 */
	private void selectText(){
		_dateField.setSelectionStart(0);
		_dateField.setSelectionEnd(_dateField.getText().length());
	}

    /**
     * Only the field and button change state; validateDateField then shows a disabled field with
     * normal colors.
     */
    public void setEnabled(boolean isEnabled){
    	_dateField.setEnabled(isEnabled);
    	_calBtn.setEnabled(isEnabled);
    	validateDateField();
    }

    public void setDate(DateTime date){
    	this.setDateTime(date);
    }

	public void setDateTime(DateTime date) {
		_originalDate = _currentDate;
		this.setDateTime(date, false);
	}

	public void setLocalDate(LocalDate date) {
		_originalDate = _currentDate;
		this.setDateTime(date==null? null: date.toDateTimeAtStartOfDay(), false);
	}

	/**
	 * set the date with the option to force it with text entered
	 * @param date
	 * @param forceText=true the _dateField text is replaced whenever it differs from the formatted date
	 */
	public void setDateTime(DateTime date, boolean forceText){
		// withZoneRetainFields keeps the wall-clock fields and changes the instant, so 09:00 stays
		// 09:00 in the editor zone.
		if (_editorZone != null && date != null)
			date = date.withZoneRetainFields(_editorZone.getZone());
		_originalDate = _currentDate;
		_currentDate = date;

    	String currDateStr = _dateField.getText();
    	String newDateStr = this.getFormattedDate(_currentDate);

		// Forced mode rewrites the text whenever the string differs; otherwise it rewrites only
		// when the text parses to a different date, keeping an equivalent spelling the user typed,
		// and a null date always blanks the field.
		if(forceText){
			if(!currDateStr.equals(newDateStr)){
				_dateField.setText(newDateStr);
			}
    	}else{
    		DateTime pf = parseDateTime(currDateStr);
    		if(_currentDate == null || !_currentDate.equals(pf)){
    			_dateField.setText(newDateStr);
    		}
    	}
    	validateDateField();
	}

	public String getFormattedDate(DateTime date){
		// Returning an empty string lets a null date clear the field.
		if (date == null) {
			return "";
		}
		if(_hasTime){
			return DateUtils.formatJodaDateTime(date);
		}else{
			return DateUtils.formatJodaDateTimeNoTime(date);
		}
	}

	/**
	 * get the date
	 * @throws Exception
	 */
    public LocalDate getDate() throws Exception{
    	String date_str = _dateField.getText();
    	// Empty text is an error only when the field is required and enabled; non-empty text is
    	// parsed without any range check.
    	if(date_str.equals("")){
    		if(_required && _dateField.isEnabled()){
    			throw new Exception(_fieldName+ ": Date Required");
    		}
    		return null;
    	}else{
    		return DateUtils.parseLocalDate(date_str);
    	}
    }

	/**
	 * get the date and time
	 * @throws Exception
	 */
	public DateTime getDateTime() throws Exception{
    	String date_str = _dateField.getText();
    	if(date_str.equals("")){
    		if(_required && _dateField.isEnabled()){
    			throw new Exception(_fieldName+ ": Date Required");
    		}
    		return null;
    	}else{
    		DateTime pf = null;
    		// With time shown, the full format is tried first; if it fails and time is optional, a
    		// date-only parse at midnight is the fallback.
    		if(_hasTime){
    			pf = DateUtils.parseStringDateTime(date_str);
        		if(pf == null){
        			if(_hasTimeReq){
        				throw new Exception(_fieldName+ ": Invalid date (MM/DD/YYYY mm:ss AM/PM)");
        			}else{
        				pf = DateUtils.JODA_LOCALDATE.parseDateTime(date_str);
        			}
        		}
    		}else{
        		pf = DateUtils.JODA_LOCALDATE.parseDateTime(date_str);
        		if(pf == null){
        			throw new Exception(_fieldName+ ": Invalid date (MM/DD/YYYY)");
        		}
    		}
    		// Catches the date-only fallback also failing in time mode.
    		if(pf == null){
    			throw new Exception(_fieldName+ ": Invalid date (MM/DD/YYYY)");
    		}
        	// Compared as instants against the bounds, which the constructor never leaves null.
        	if(_min != null && pf.compareTo(_min) < 0){
    			throw new Exception(_fieldName+ ": Date cannot be before "+ _min);
    		}
        	if(_max != null && pf.compareTo(_max) > 0){
    			throw new Exception(_fieldName+ ": Date cannot be after "+ _max);
    		}
        	if(_editorZone == null) {
        		return pf;
        	} else {
        		// The parsed wall-clock fields are relabeled into the editor zone.
        		return pf.withZoneRetainFields(_editorZone.getZone());
        	}
    	}
	}

	public CustomTimeZone getEditorTimeZone(){
		return _editorZone;
	}

    private void validateDateFieldChange(){
    	String date_str = _dateField.getText();

    	// Clearing the text clears the stored date; unparseable text leaves _currentDate as it
    	// was.
    	if(date_str.length() < 1){
    		setDate(null);
    		return;
    	}
    	DateTime newDate = parseDateTime(date_str);
    	if(newDate != null && !newDate.equals(_currentDate)){
    		setDateTime(newDate);
    	}
    	validateDateField();
    }

    private void validateDateField(){
    	// A disabled field is always shown as valid.
    	if(!_dateField.isEnabled()){
    		_dateField.setBackground(_normalBackground);
    		_dateField.setBorder(_normalBorder);
    		return;
    	}
    	String date_str = _dateField.getText(),
    			valMsg = "";

    	// valMsg stays empty when the text is valid; the first failing check sets it.
    	DateTime pf = null;
    	if(date_str.equals("") && _required){
    		valMsg = _fieldName+ ": Date Required";
    	}else if(!date_str.equals("")){//validate:
    		if(_hasTime){
        		// This path uses the clamping parseDateTime, so placeholder text counts as now and
        		// far-out years are pulled into the default range before the bounds check.
        		pf = parseDateTime(date_str);
        		if(pf == null){
        			if(_hasTimeReq){
        				valMsg = _fieldName+ ": Invalid Date (MM/DD/YYYY HH:MM AM/PM)";
        			}else{
						final LocalDate date = DateUtils.parseLocalDate(date_str);
	            		pf = date==null? null: date.toDateTimeAtStartOfDay();
        			}
        		}

    		}else{
				final LocalDate date = DateUtils.parseLocalDate(date_str);
        		if(date == null){
        			valMsg = _fieldName+ ": Invalid Date (MM/DD/YYYY)";

        		}else{
            		pf = date.toDateTimeAtStartOfDay();
        		}
    		}


    		if(valMsg.length() < 1){//continue
				if( pf != null && _min != null && pf.compareTo(_min) < 0 ){
					valMsg = _fieldName+ ": Date cannot be before "+ _min;
				}
				if( pf != null && _max != null && pf.compareTo(_max) > 0 ){
					valMsg = _fieldName+ ": Date cannot be after "+ _max;
				}
    		}
    	}

			// A valid field also gets its tooltip cleared so old messages vanish.
			if(valMsg.length() < 1){
				_dateField.setBackground(_normalBackground);
				_dateField.setBorder(_normalBorder);
				_dateField.setToolTipText("");

			}else{
				_dateField.setBackground(_invalidBackground);
				_dateField.setBorder( _invalidBorder );
				_dateField.setToolTipText(valMsg);
			}
	}

	/**
	 * Moves keyboard focus to the text field.
	 */
	public void actionPerformed(ActionEvent e){
		_dateField.requestFocus();
	}
}
