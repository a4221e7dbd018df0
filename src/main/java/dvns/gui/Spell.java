/*
 * Runs a spell checker over several text components in turn and adds up the error counts it
 * reports. The callback version works on a new background thread and hands the total to the
 * callback on the Swing event thread. The List version runs on the calling thread and returns the
 * total directly. A cancelled check stops at that component in both versions: the callback is then
 * never called, and the List version returns 0.
 */
package dvns.gui;

import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.swing.JTextComponentSpellChecker;

import java.awt.Component;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class Spell {

    public interface Callback {
        void done(int errorCount);
    }

    /**
     * Only a zero count produces a message; any other count shows nothing.
     */
    public static void showNoErrors (Component parent, int cnt) {
        if (cnt == 0)
            MsgDlg.showInfo(parent, "No errors", "Spell Checker");
    }
    
    public static void check (final Component parent, JTextComponentSpellChecker sc, JTextComponent ... comps) {
        check( new Callback() {
            public void done(int errorCount) {
                showNoErrors(parent, errorCount);
            }
        }, sc, comps);
    }

    public static void check (final Callback cb, JTextComponentSpellChecker sc, JTextComponent ... comps) {
        if (sc == null) return;
        // An exception here is printed and ends the thread without calling the callback.
        final Thread thrd = new Thread() {
            public void run () {
                try {
                    int errorCount = 0;
                    for (JTextComponent comp : comps) {
                        int result = sc.spellCheck(comp);
                        // -2: the user cancelled the check
                        if (result == SpellChecker.SPELLCHECK_CANCEL)
                            return;
                        // -1: no errors to count
                        else if (result != SpellChecker.SPELLCHECK_OK)
                            errorCount += result;
                    }
                    // Copied to a final local so the Runnable below can read it.
                    final int finalErrors = errorCount;
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            cb.done(finalErrors);
                        }
                    });
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thrd.start();
    }

    /**
     * A null checker, a cancel and a clean run all return 0; an exception part way through returns
     * the errors counted so far.
     */
    public static int check(Component parent, JTextComponentSpellChecker sc, List<JTextComponent> comps) {
        if (sc == null) return 0;
        int errorCount = 0;
        try {
            for (JTextComponent comp : comps) {
                int result = sc.spellCheck(comp);
                // -2: the user cancelled the check
                if (result == SpellChecker.SPELLCHECK_CANCEL)
                    return 0;
                // -1: no errors to count
                else if (result != SpellChecker.SPELLCHECK_OK)
                    errorCount += result;

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return errorCount;
    }
}
