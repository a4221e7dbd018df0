package dvns.milan.scanning;

import dvns.milan.data.ServiceForm;
import dvns.milan.reports.PrintService;
import dvns.milan.scanning.data.BooleanQuestion;
import dvns.milan.scanning.data.QuestionSet;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A data panel entering boolean data for a ScanItem as a row of checkboxes,
 * without displaying the scanned image.
 * @see DataPanel
 */

public class NonImageBooleanDataPanel extends FocusDataPanel{

	private PrintService.ScanItem _scanItem;	// the scanItem represented
	private QuestionSet _questionSet;	// and its data
	private BooleanQuestion _question;
	private BufferedImage _image;		// the scannedPage answer
	private JCheckBox[] _checkboxes;
	private boolean _canProcede;

	/**
	 * @param scanItem - the scanItem to enter data for.
	 * @param questionSet - the question set from which the suggested values are drawn.
	 */
	public NonImageBooleanDataPanel(PrintService.ScanItem scanItem, QuestionSet questionSet) throws Exception{
		this.setLayout(new GridBagLayout());
		_canProcede = true;
		_scanItem = scanItem;
		_questionSet = questionSet;
		
		_question = _questionSet.getBooleanQuestion(scanItem);
		if (_question == null)
			throw new NullPointerException("The BooleanQuestion for ScanItem" +
					" was null!");

		_image = _question.getImage(_questionSet.getScannableNoteUnit());

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		_checkboxes = new JCheckBox[scanItem.getItems().size()];
		for (int button = 0; button < _checkboxes.length; button++){
			_checkboxes[button] = new JCheckBox(""+ (button +1));
			_checkboxes[button].setSelected(_question.getSuggestion()[button]);
			if (button < _checkboxes.length - 1)
				buttonPanel.add(_checkboxes[button],new GBC(button,0,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE));
			else
				buttonPanel.add(_checkboxes[button],new GBC(button,0,1,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
		this.add(buttonPanel, new GBC(0,1,1,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
	}
	
	/**
	 * Get the scanItem represented by this NonImageBooleanDataPanel.
	 */
	public PrintService.ScanItem getScanItem(){
		return _scanItem;
	}

	/**
	 * Get the user control focus order for this NonImageBooleanDataPanel
	 * - the checkboxes in order.
	 */
	public List<Component> getFocusComponents(){
		List<Component> components = new ArrayList<Component>();
		for(int b = 0; b < _checkboxes.length; b++)
			components.add(_checkboxes[b]);
		return components;
	}

	/**
	 * Any combination of checkboxes is valid, so this is always true.
	 */
	public boolean readyForNext(){
		return _canProcede;
	}

	@Override
	public void savePanelData(ServiceForm f) throws Exception {
		List<Boolean> choices = new ArrayList<Boolean>();
		for(int b = 0; b < _checkboxes.length; b++)
			choices.add(_checkboxes[b].isSelected());
		f.setBoolean(_scanItem, choices);
	}
}
