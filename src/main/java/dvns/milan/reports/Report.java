/*
 * Contract for a report panel: getComponent supplies its Swing view, setCallBack takes a callback,
 * and runQuery loads a Query and reports success. DateType lists date kinds.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.util.CallBack;

import javax.swing.JComponent;

/**
 * A Report implementation must have a sort of server backed Query built in.
 */
public interface Report {

    public JComponent getComponent();

    public void setCallBack(CallBack callback);

    public boolean runQuery(Query q);

    /**
     * Each constant pairs an integer from getId with the label toString returns.
     */
    public static enum DateType {
        PERFORMED(1, "Performed"),
        CHANGED(2, "Changed"),
        BILLED(3, "Billed"),
        RECONCILED(4, "Reconciled");

        private int _id;
        private String _desc;

        private DateType(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }
    }
}
