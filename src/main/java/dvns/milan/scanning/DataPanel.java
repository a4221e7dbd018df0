package dvns.milan.scanning;

import dvns.milan.data.ServiceForm;

import javax.swing.JPanel;

/**
 * An abstract JPanel class which is used to get the data for a ScanItem
 * and save it into a service form.
 */
public abstract class DataPanel extends JPanel{
	/**
	 * Save the given appliction specific data into a service form.
	 */
	public abstract void savePanelData(ServiceForm f) throws Exception;
	
	
	/**
	 * returns true iff the dataPanel holds a valid
	 * value which can be stored via savePanelData(form).
	 */
	public abstract boolean readyForNext(); 
}
