/*
 * Shows a modal dialog where the user picks a printer, a copy count from 1 to 10, duplex and a
 * to-PDF option, and returns the chosen PrintService. show builds the dialog against the parent's
 * window, packs and places it, then blocks in setVisible until a button disposes it. The Print
 * action writes Copies, Sides and, when to-PDF is checked, a Destination into the caller's
 * attribute set, and records the service. Cancel, or closing the window, leaves the service null,
 * so null means no printing.
 */
package dvns.util.print;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;
import java.net.URI;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.Sides;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class PrintSetup extends JDialog {

	private JSpinner _copies;
	private JCheckBox _toPDF;
	private JCheckBox _duplex;

	@SuppressWarnings("rawtypes")
	private JComboBox _services;
	private PrintService _service;

	/**
	 * A JComponent is replaced by its top-level ancestor; if that is null, the Frame branch runs
	 * with no owner. Any other component type throws.
	 */
	public static PrintService show(Component parent,PrintRequestAttributeSet attrs) throws Exception{
		PrintSetup ps=null;
		if (parent instanceof Dialog){
			ps=new PrintSetup((Dialog)parent,attrs);
		}else if (parent instanceof Frame || parent==null){
			ps=new PrintSetup((Frame)parent,attrs);
		}else if (parent instanceof JComponent){
			return show(((JComponent)parent).getTopLevelAncestor(),attrs);
		}else{
			throw new RuntimeException("Invalid parent component");
		}

		if (ps == null) {
			MsgDlg.showError(parent,"Unable to set up printing module!");
			return null;
		}

		ps.pack();

		// With no owner the dialog is centered on screen; otherwise it is placed over the parent.
		if (parent==null){
			UIUtils.center(ps);
		}else{
			ps.setLocationRelativeTo(parent);
		}

		// The call blocks here because the dialog is modal, and the result is read only after
		// dispose.
		ps.setVisible(true);

		return ps.getPrintService();
	}
    public PrintSetup(Frame f,PrintRequestAttributeSet attrs)
    throws Exception{
        super(f,"Print Setup",true);
        init(attrs);
    }
    public PrintSetup(Dialog d,PrintRequestAttributeSet attrs)
    throws Exception{
        // Always modal, whatever the owner's modality, so show waits until a choice
        // is made.
        super(d,"Print Setup",true);
        init(attrs);
    }
	@SuppressWarnings({"rawtypes","unchecked"})
	public void init(final PrintRequestAttributeSet attrs)
	throws Exception {

		PrinterJob pj = PrinterJob.getPrinterJob();

		// Services the printer job can use for 2D printing come first. If there are none, every
		// service is listed with no flavor or attribute filter; the dialog then shows a label
		// instead of the list and prints to the default service.
		PrintService[] pservs=PrinterJob.lookupPrintServices();
		String psType="YES";
		if (pservs==null || pservs.length==0) {
			pservs=PrintServiceLookup.lookupPrintServices(null, null);
			if (pservs==null || pservs.length<=0){
				throw new Exception("No printers are available!");
			}
			psType="DEFAULT";
		}
		// Final copy so the Print action can tell which mode was chosen.
		final String hasPS=psType;

		// Starts as null so that closing the window without pressing Print returns null.
		_service=null;

		_toPDF=new JCheckBox();
		_duplex=new JCheckBox();
		_copies=new JSpinner(new SpinnerNumberModel(1,1,10,1));
		_services=new JComboBox(pservs);

		_duplex.setSelected(true);
		_toPDF.setSelected(false);

		JPanel otherPanel=new JPanel();
		otherPanel.setLayout(new GridBagLayout());
		otherPanel.add(new JLabel("Duplex"),new GBC(0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		otherPanel.add(_duplex,new GBC(1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		otherPanel.add(new JLabel("To PDF"),new GBC(2,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		otherPanel.add(_toPDF,new GBC(3,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		otherPanel.add(new JLabel("Copies"),new GBC(4,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		otherPanel.add(_copies,new GBC(5,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

		Container contentPane=this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		contentPane.add(new JLabel("Printer"),new GBC(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		if (hasPS.equals("YES")) {
			contentPane.add(_services,new GBC(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
		} else {
			contentPane.add(new JLabel("Using Default Printer"),new GBC(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
		}
		contentPane.add(otherPanel,new GBC(0,1,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		JPanel buttonPane=new JPanel();
		buttonPane.add(new JButton(new AbstractAction("Print"){

			public void actionPerformed(ActionEvent e) {
				// Attributes go into the caller's set only here. Adding one whose category is
				// already present replaces it, so a reused set keeps the latest choices. The cast
				// holds because the spinner model holds Integers.
				attrs.add(new Copies((Integer)_copies.getValue()));
				if (hasPS.equals("YES")) {
					_service=(PrintService)_services.getSelectedItem();
				} else {
					// In the fallback mode the default service is looked up at click time, and the
					// lookup may return null.
					_service=PrintServiceLookup.lookupDefaultPrintService();
				}
				if (_duplex.isSelected()){
					attrs.add(Sides.DUPLEX);
				}else{
					attrs.add(Sides.ONE_SIDED);
				}
				// When this is unchecked no Destination is added, but one already in a reused set
				// stays.
				if (_toPDF.isSelected()){
					URI uri=null;
					try{
						uri=new URI("dummy:///nowhere");
					}catch(Exception ee){
						ee.printStackTrace();
					}
					attrs.add(new Destination(uri));
				}
				dispose();
			}
		}));

		buttonPane.add(new JButton(new AbstractAction("Cancel"){

			public void actionPerformed(ActionEvent e) {
				_service=null;
				dispose();
			}}));

		contentPane.add(buttonPane,new GBC(0,5,2,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		_toPDF.setSelected(false);
		// Preselects the printer job's current service in the list.
		_services.setSelectedItem(pj.getPrintService());
	}
	private PrintService getPrintService(){
		return _service;
	}
}
