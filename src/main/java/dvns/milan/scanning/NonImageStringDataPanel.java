package dvns.milan.scanning;

import dvns.milan.data.ServiceForm;
import dvns.milan.reports.PrintService;
import dvns.milan.scanning.data.CharQuestion;
import dvns.milan.scanning.data.QuestionSet;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

/*
 * A panel to get a String representation of text from the ScanItem
 * passed into the constructor...
 * @see DataPanel
 */

public class NonImageStringDataPanel extends FocusDataPanel{

	private PrintService.ScanItem _scanItem;	// the scanItem represented
	private QuestionSet _questionSet;	// and its data
	private CharQuestion _question;
	private JTextField _stringdata; // the sole input box
	private boolean _isValid;

	/**
	 * @param scanItem - the scanItem to enter data for.
	 * @param questionSet - the question set from which the suggested text is drawn.
	 */
	public NonImageStringDataPanel(PrintService.ScanItem scanItem, QuestionSet questionSet) throws Exception{
		this.setLayout(new GridBagLayout());
		_scanItem = scanItem;
		_questionSet = questionSet;
		_question = _questionSet.getCharQustion(scanItem);
		if (_question == null)
			throw new NullPointerException("CharQuestion was null for scanitem");
		int size = scanItem.getItems().size();
		if ( size > 15)
			size = 15;
		_stringdata = new JTextField(_question.getSuggestion(),size);
		if (size < 2)
			this.add(_stringdata,new GBC(0,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
		else
			this.add(_stringdata,new GBC(0,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE));

		_stringdata.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent event) {
			}

			public void keyReleased(KeyEvent event) {
				setTextChanged();
			}

			public void keyTyped(KeyEvent event) {
				setTextChanged();
			}
		});
		_isValid=false;
	}

	/**
	 * Get the scanItem represented by this NonImageStringDataPanel.
	 */
	public PrintService.ScanItem getScanItem(){
		return _scanItem;
	}
	
	private void setTextChanged(){
		boolean wasValid = _isValid;
		_isValid = readyForNext();
		if (_isValid != wasValid)
			firePropertyChange("DataPanel Data Entered", wasValid,
					_isValid);
	}

	/**
	 * returns true iff a non-empty String has been entered.
	 */
	public boolean readyForNext(){
		return !_stringdata.getText().equals("");
	}

	public void savePanelData(ServiceForm f) throws Exception {
		f.setString(_scanItem, _stringdata.getText());
	}

	/**
	 * Get the user control focus order for this NonImageStringDataPanel
	 * - alwys 1 item, the String.
	 */
	public List<Component> getFocusComponents(){
		ArrayList<Component> components = new ArrayList<Component>();
		components.add(_stringdata);
		return components;
	}
}
