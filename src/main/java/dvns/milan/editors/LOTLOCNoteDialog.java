/*
 * Shows one LOT/LOC note read-only in a modal dialog. showDialog picks the owner window, builds
 * the dialog through one of two constructors that both hand off to init, then packs, centers and
 * shows it. init copies the note's date, type, PA number, Medicaid ID and provider ID into labels,
 * and its text into a wrapped, non-editable text area. Because the dialog is modal, setVisible in
 * showDialog blocks until the Close button disposes the window.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.milan.data.LOTLOCNote;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

public class LOTLOCNoteDialog extends JDialog implements GridBagConstants {
	/**
	 * Filled once in init and never written again, so the user can select and copy the note text
	 * but not change it.
	 */
	private JTextArea _noteText;

	public static void showDialog(Component parent, LOTLOCNote note) {
		JDialog dialog = null;
		if (parent instanceof Dialog) {
			dialog = new LOTLOCNoteDialog((Dialog)parent,note);
		} else if (parent == null || parent instanceof Frame) {
			dialog = new LOTLOCNoteDialog((Frame)parent,note);
		} else if (parent instanceof JComponent) {
			showDialog(((JComponent)parent).getTopLevelAncestor(),note);
			return;
		} else {
			throw new RuntimeException("Invalid parent component");
		}
		dialog.pack();
		UIUtils.center(dialog);
		dialog.setVisible(true);
	}

	private LOTLOCNoteDialog(Frame parent, LOTLOCNote note) {
		super(parent,"LOT/LOC DMH Notification (detailed view)",true);
		init(note);
	}

	private LOTLOCNoteDialog(Dialog parent, LOTLOCNote note) {
		super(parent,"LOT/LOC DMH Notification (detailed view)",true);
		init(note);
	}

	private void init(LOTLOCNote note) {
		_noteText = UIUtils.createTextArea(10,3);
		_noteText.setLineWrap(true);
		_noteText.setWrapStyleWord(true);
		_noteText.setEditable(false);
		_noteText.setText(note.getNoteText());
		JScrollPane jsp = new JScrollPane(_noteText);
		jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		JButton closeButton = new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel pControlPanel = new JPanel();
		pControlPanel.add(closeButton);
		String dateStr;
		JPanel pPanel = new JPanel(new GridBagLayout());
		pPanel.setBorder(new TitledBorder("Notification Details"));
		// getNoteDate() must be non-null, or toString throws a NullPointerException before the
		// dialog is shown.
		dateStr = note.getNoteDate().toString();
		pPanel.add(new JLabel("Date:"),new GBC(0,0,1,1,0.0,
				0.0,WEST,BOTH));
		pPanel.add(new JLabel(dateStr),new GBC(1,0,1,1,1.0,0.0,
				EAST,BOTH));
		// Columns 2 and 3 hold no components, so the type pair sits right after the date pair. The
		// note text rows below span all six columns, 0 through 5.
		pPanel.add(new JLabel("Notification Type:"),new GBC(4,0,1,1,0.0,
				0.0,WEST,BOTH));
		// String concatenation turns any type value, including null, into label text.
		pPanel.add(new JLabel(""+note.getNoteType()),new GBC(5,0,1,1,1.0,0.0,
				EAST,BOTH));
		pPanel.add(new JLabel("PA Number:"),new GBC(0,1,1,1,0.0,
				0.0,WEST,BOTH));
		pPanel.add(new JLabel(note.getPANumber()),new GBC(1,1,1,1,1.0,0.0,
				EAST,BOTH));
		pPanel.add(new JLabel("Payor ID:"),new GBC(0,2,1,1,0.0,
				0.0,WEST,BOTH));
		pPanel.add(new JLabel(note.getMedicaidID()),new GBC(1,2,1,1,1.0,0.0,
				EAST,BOTH));
		pPanel.add(new JLabel("Provider ID:"),new GBC(0,3,1,1,0.0,
				0.0,WEST,BOTH));
		pPanel.add(new JLabel(note.getProviderID()),new GBC(1,3,1,1,1.0,0.0,
				EAST,BOTH));
		pPanel.add(new JLabel("Note Text:"),new GBC(0,4,6,1,0.0,0.0,
				WEST,BOTH));
		pPanel.add(jsp,new GBC(0,5,6,3,1.0,1.0,WEST,BOTH));
		setLayout(new GridBagLayout());
		// The details panel gets its own scroll pane so long contents stay reachable. The button
		// row is placed at grid row 4, but rows 1 to 3 are empty, so it sits directly below.
		add(new JScrollPane(pPanel),new GBC(0,0,1,1,1.0,1.0,WEST,BOTH));
		add(pControlPanel,new GBC(0,4,12,1,1.0,0.0,GridBagConstants.CENTER,NONE));
	}
}
