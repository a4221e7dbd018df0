package dvns.milan.scanning;

import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.ServiceForm;
import dvns.milan.data.Session;
import dvns.milan.reports.PrintService;
import dvns.milan.scanning.data.DateTimeQuestion;
import dvns.milan.scanning.data.QuestionSet;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.joda.time.LocalDate;

/**
 * A data panel entering data for a ScanItem without displaying
 * the scanned image. This data panel is for dates.
 * @see DataPanel
 */

public class NonImageDateTimeDataPanel extends FocusDataPanel{

	private PrintService.ScanItem _scanItem;	// the scanItem represented
	private QuestionSet _questionSet;	// and its data
	private DateTimeQuestion _question;
	private Session _session;
	private DateTimeEditor _dateEditor;
	private boolean _isValid;

	/**
	 * @param session - the session data structure.
	 * @param scanItem - the scanItem to enter data for.
	 * @param questionSet - the question set holding the question for the scanItem.
	 */
	public NonImageDateTimeDataPanel(Session session, PrintService.ScanItem scanItem, QuestionSet questionSet) throws Exception{
		this.setLayout(new GridBagLayout());

		_session = session;
		_isValid = false;
		_scanItem = scanItem;
		_questionSet = questionSet;

		_question = _questionSet.getDateTimeQuestion(_scanItem);
		if (_question == null) throw new NullPointerException("DateTimeQuestion" +
		" for ScanItem was null");

		_dateEditor = new DateTimeEditor(null,null,null,true,true,true,
				_session.isDifferentTimeZone(),scanItem.getName(),
				_session.getUserCustomTZ(),_session.getFacZones());
		this.add(_dateEditor,new GBC(0,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE));

		_dateEditor.addDocumentListener(new DocumentListener(){
			public void insertUpdate(DocumentEvent event) {
				setDateChanged();
			}
			public void removeUpdate(DocumentEvent event) {
				setDateChanged();
			}
			public void changedUpdate(DocumentEvent event) {
				setDateChanged();
			}
		});
	}

	/**
	 * Get the scanItem represented by this NonImageDateTimeDataPanel.
	 */
	public PrintService.ScanItem getScanItem(){
		return _scanItem;
	}

	/**
	 * Get the user control focus order for this NonImageDateTimeDataPanel
	 * - the focusable components of the date editor.
	 */
	public List<Component> getFocusComponents(){
		ArrayList<Component> components = new ArrayList<Component>();
		findFocusItems(_dateEditor,components);
		return components;
	}

	/**
	 * Find the focuable items, which may be nested deeper within
	 * the dateEditor.
	 */
	private  void findFocusItems(Component c, List<Component> v){
		if (c.isFocusable())
			v.add(c);
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (Component child : children)
				findFocusItems(child, v);
		}
	}

	private void setDateChanged(){
		boolean wasValid = _isValid;
		_isValid = readyForNext();
		if (wasValid != _isValid)
			firePropertyChange("DataPanel Data Entered", wasValid, _isValid);
	}

	/**
	 * returns true iff the date editor holds a valid date.
	 */
	public boolean readyForNext(){
		try{
			if (_dateEditor.getDateTime().toLocalDate() == null)
				return false;
		}
		catch(Exception e){
			return false;
		}
		return true;
	}

	@Override
	public void savePanelData(ServiceForm f) throws Exception {
		LocalDate out = null;
		try{
			out = _dateEditor.getDateTime().toLocalDate();
		}catch(Exception e){ e.printStackTrace(); }
		f.setDate(_scanItem,out);
	}
}
