/*
 * Highlights a Swing component while it has keyboard focus by swapping its border for a compound
 * border, a one-pixel colored line outside the original border, and restoring the original on
 * focus loss. The static addTo helpers attach one listener per component, using green when no
 * color is given.
 */
package dvns.gui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

public class HighlightedFocusListener implements FocusListener{

	private JComponent        _originalComponent;
	private Border            _originalBorder, _highlightBorder;

	//Draws a line border of the given color around the component's
	//original border while the component has focus.
	public HighlightedFocusListener(Color color, JComponent comp){
		_originalComponent = comp;
		// The border is captured once, so a border set on the component later is replaced on the
		// next focus change.
		_originalBorder = comp.getBorder();
		_highlightBorder = new CompoundBorder(new LineBorder(color, 1),
				               _originalBorder);
	}

	public void focusLost(FocusEvent e){_originalComponent.setBorder(_originalBorder);}

	public void focusGained(FocusEvent e){_originalComponent.setBorder(_highlightBorder);}

	public static void addTo(JComponent... comps){
		addTo(Color.green, comps);
	}

	public static void addTo(Color color, JComponent... comps){
		for(JComponent comp: comps)
			comp.addFocusListener(new HighlightedFocusListener(color, comp));
	}

	/**
	 * Entries that are not JComponents are skipped.
	 */
	public static void addTo(Color color, List<Component> comps){
		for(Component comp: comps)
			if(comp instanceof JComponent)
				comp.addFocusListener(new HighlightedFocusListener(color, (JComponent)comp));
	}
}
