package dvns.milan.scanning;

import dvns.milan.reports.PrintService;

import java.awt.Component;
import java.util.List;

/**
 * A FocusDataPanel provide the means to get the ScanItem associated
 * with the data panel, and the set of
 * user controls which may be traversed among.
 */
public abstract class FocusDataPanel extends DataPanel{
	/**
	 * Get the scanItem represented by this DataPanel.
	 */
	abstract public PrintService.ScanItem getScanItem();	
	
	/**
	 * Get the user control focus order for this DataPanel.
	 */
	abstract public List<Component> getFocusComponents();	
}
