/*
 * Holds a diagnosis code with its parent, level, code text, label and a set of boolean flags, and
 * its dates of validity through LinkItem. validate first runs the LinkItem check and then tests
 * whether a given date falls within the code's effective and expiry dates. equals takes a DiagCode
 * rather than any Object, and compares every field one after another.
 */
package dvns.milan.data;

import dvns.data.LinkItem;
import dvns.util.DateUtils;

import org.joda.time.LocalDate;

public class DiagCode extends LinkItem {

    private int _parent;
    private int _level;
    private String _code;
    private String _label;
    private boolean _flags[];

    public DiagCode(int id, int parent, int level, LocalDate effective,
            LocalDate expires, String code, String name, String label, boolean flags[]) {
        super(id, label, effective, expires);
        _parent = parent;
        _level = level;
        _code = code;
        _flags = flags;
        _label = name;
    }

    public DiagCode(DiagCode dc) {
        super(dc.getId(), dc.getName(), dc.getEffective(), dc.getExpires());
        _parent = dc.getParent();
        _level = dc.getLevel();
        _code = dc.getCode();
        _label = dc.getLabel();
        // The flag array is shared with the source object, not copied, so changing one changes the
        // other.
        _flags = dc.getFlags();
    }

    public int getParent() {
        return _parent;
    }

    public int getLevel() {
        return _level;
    }

    public String getCode() {
        return _code;
    }

    public String getLabel() {
        return _label;
    }

    public boolean getFlag(int f) {
        return _flags[f];
    }

    public boolean[] getFlags() {
        return _flags;
    }

    public Object validate(LocalDate date) {
        Object r = super.validate();
        if (r != null) {
            return r;
        }
        // Both ends are inclusive: a date equal to the expiry date still passes, and the day after
        // gives the message.
        if (!DateUtils.betweenClosed(date, getEffective(), getExpires())) {
            return ("Diagnosis code " + _code + " is no longer valid!");
        }
        return null;
    }

    public boolean equals(DiagCode o) {
        super.equals(o);
        if (super.getId() != o.getId()) {
            return false;
        }
        if (_parent != o.getParent()) {
            return false;
        }
        if (_level != o.getLevel()) {
            return false;
        }
        if (!super.getEffective().equals(o.getEffective())) {
            return false;
        }
        if (!super.getExpires().equals(o.getExpires())) {
            return false;
        }
        if (!_code.equals(o.getCode())) {
            return false;
        }
        if (!super.getName().equals(o.getName())) {
            return false;
        }
        if (!_label.equals(o.getLabel())) {
            return false;
        }
        // Lengths are checked only when both arrays are non-null, and any difference in length
        // gives false.
        if (_flags != null && o.getFlags() != null) {
            if (o.getFlags().length != _flags.length) {
                return false;
            }
        }
        for (int i = 0; i < _flags.length; i++) {
            // True when the two flags differ, so the first flag that differs at the same index
            // gives false.
            if (_flags[i] && !o.getFlags()[i] || !_flags[i] && o.getFlags()[i]) {
                return false;
            }
        }
        return true;
    }
}
