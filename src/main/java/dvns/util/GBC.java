/*
 * Extends GridBagConstraints with shorter constructors. The nine-argument form passes zero
 * padding, and the eight-argument form also uses the shared default insets.
 */
package dvns.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GBC extends GridBagConstraints {

    /**
     * Used by each GBC built with the eight-argument constructor; it starts at 2 on every side.
     */
    private static Insets _insets;
    
    static {
        _insets = new Insets(2, 2, 2, 2);
    }
    
    public GBC(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill, Insets insets, int ipadx, int ipady) {
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, 
                anchor, fill, insets, ipadx, ipady);
    }

    public GBC(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill, Insets insets) {
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, 
                anchor, fill, insets, 0, 0);
    }

    public GBC(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill) {
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, 
                anchor, fill, _insets, 0, 0);
    }

    public static void setDefaultInsets(Insets insets) {
        // Affects only constraints built after this call, through the eight-argument constructor.
        _insets = insets;
    }
}
