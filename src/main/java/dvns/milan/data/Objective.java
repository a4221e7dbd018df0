/*
 * Holds one objective: a therapeutic method and treatment service, initiated and target dates,
 * free-text name, intervention, progress and internal comments, and a retroactive flag. The
 * DataInput constructor and send read and write the same nine fields in the same order, so the two
 * must change together. validate checks the dates and text limits, and the table methods show one
 * objective per row.
 */
package dvns.milan.data;

import dvns.data.Validator;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.IdUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

public class Objective
    implements Serializable, TableObject
{
    private Lookup _txMethod;
    private TxService _txService;
    private LocalDate _initiated;
    private LocalDate _target;
    private String _intervention;
    private String _name;
    private String _progress;
    private String _intComments;
    private boolean _isRetro;

    public Objective(Lookup txMethod, TxService txService,
                     LocalDate initiated, LocalDate target,
                     String intervention, String intComments, String name, String progress,
                     boolean isRetro)
    {
        _initiated = initiated;
        _target = target;
        _intervention = intervention;
        _intComments = intComments;
        _txMethod = txMethod;
        _txService = txService;
        _name = name;
        _progress = progress;
        _isRetro = isRetro;
    }

    /**
     * Reads the fields in the order send writes them; the method and service ids are resolved
     * against the passed lists with IdUtils.find.
     */
    public Objective(List<TxService> txServices, List<Lookup> txMethods, DataInput in)
        throws Exception
    {
        _txMethod = IdUtils.find(txMethods, in.readInt());
        _txService = IdUtils.find(txServices, in.readInt());
        _initiated = DateUtils.UTF2LocalDate(in.readUTF());
        _target = DateUtils.UTF2LocalDate(in.readUTF());
        _intervention = in.readUTF();
        _intComments = in.readUTF();
        _name = in.readUTF();
        _progress = in.readUTF();
        _isRetro = in.readBoolean();
    }

    public Lookup getTxMethod()
    {
        return _txMethod;
    }

    public TxService getTxService()
    {
        return _txService;
    }

    public LocalDate getInitiated()
    {
        return _initiated;
    }

    public LocalDate getTarget()
    {
        return _target;
    }

    public String getName()
    {
        return _name;
    }

    public String getIntervention()
    {
        return _intervention;
    }

    public String getIntComments()
    {
        return _intComments;
    }

    public String getProgress()
    {
        return _progress;
    }

    public boolean isRetroactive()
    {
        return _isRetro;
    }

    public void setInitiated(LocalDate date)
    {
        // Only the two dates can be changed after construction.
        _initiated = date;
    }

    public void setTarget(LocalDate date)
    {
        _target = date;
    }

    // copy method, service and dates of an objective, with empty texts and the given retro flag
    public static Objective clone(Objective obj, boolean isRetro)
    {
        return new Objective(obj.getTxMethod(), obj.getTxService(),
                             obj.getInitiated(), obj.getTarget(), "", "", "", "",
                             isRetro);
    }

    private static final String[] _headers = new String [] {
        "Initiated",
        "Target",
        "Therapeutic Method",
        "Treatment Service",
        "Objective"
    };

    public static int getTableColumnCount()
    {
        return _headers.length;
    }

    public static Class getTableColumnClass(int column)
    {
        switch (column)
        {
        case 0: return RenderLocalDate.class;
        case 1: return RenderLocalDate.class;
        case 2: return Lookup.class;
        case 3: return TxService.class;
        case 4: return Objective.class;
        }
        return null;
    }

    public static String getTableColumnName(int column)
    {
        return _headers[column];
    }

    public Object getTableField(int column)
    {
        switch (column)
        {
        case 0: return _initiated;
        case 1: return _target;
        case 2: return _txMethod;
        case 3: return _txService;
        // Returns toString(), which is the name, although getTableColumnClass reports
        // Objective.class for this column.
        case 4: return toString();
        }
        return null;
    }

    public static int getTableColumnWidth(int column)
    {
        switch (column)
        {
        case 0: return 125;
        case 1: return 125;
        case 2: return 350;
        case 3: return 350;
        case 4: return 700;
        }
        return -1;
    }

    public String toString()
    {
        return _name;
    }

    /**
     * Returns null when valid, a String for service, method or date problems, or the StringBuffer
     * err for text problems. Both dates must be on or after DateUtils.JODA_Y2K, and the target
     * must be strictly after initiated. The name is required up to 1500 characters; progress,
     * intervention and internal comments are only limited to 1500, 80 and 250.
     */
    public Object validate()
    {
        if (_txService == null)
            return "Treatment service required";
        if (_txMethod == null)
            return "Theraputic method required";

        if (_initiated == null)
            return "Initiated required";
        if (_initiated.compareTo(DateUtils.JODA_Y2K) < 0)
            return "Bad initiated date";
        if (_target == null)
            return "Target required";
        if (_target.compareTo(DateUtils.JODA_Y2K) < 0)
            return "Bad target date";
        // With initiated and target on the same day, compareTo returns 0 and this message is
        // returned.
        if (_target.compareTo(_initiated) <= 0)
            return "Target must be after Intiated";

        // err is returned as soon as a Validator call returns true, so at most one text problem is
        // reported.
        StringBuffer err = new StringBuffer();
        if (Validator.require(_name, 1500, "Objective", err))
            return err;
        if (Validator.limit(_progress, 1500, "Progress", err))
            return err;
        if (Validator.limit(_intervention, 80, "Intervention", err))
            return err;
        if (Validator.limit(_intComments, 250, "Internal Comments", err))
            return err;

        return null;
    }

    public void send(DataOutput out)
        throws Exception
    {
        // A missing method or service is written as id 0.
        out.writeInt(_txMethod == null ? 0 : _txMethod.getId());
        out.writeInt(_txService == null ? 0 : _txService.getId());
        out.writeUTF(DateUtils.formatSQLDate(_initiated));
        out.writeUTF(DateUtils.formatSQLDate(_target));
        out.writeUTF(_intervention);
        out.writeUTF(_intComments);
        out.writeUTF(_name);
        out.writeUTF(_progress);
        out.writeBoolean(_isRetro);
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (o == null)
            return false;

        if (!(o instanceof Objective))
            return false;

        Objective obj = (Objective) o;

        // Method and service are compared by reference, so equal objectives must hold the very
        // same instances.
        if (_txMethod != obj._txMethod)
            return false;

        if (_txService != obj._txService)
            return false;

        if (!_initiated.equals(obj._initiated))
            return false;

        if (!_target.equals(obj._target))
            return false;

        if (!_intervention.equals(obj._intervention))
            return false;

        if (!_intComments.equals(obj._intComments))
            return false;

        if (!_name.equals(obj._name))
            return false;

        if (!_progress.equals(obj._progress))
            return false;

        if (_isRetro != obj._isRetro)
            return false;

        return true;
    }

    public int hashCode()
    {
        // Uses the method and service ids; equal objectives share those instances, so they hash
        // alike.
        return _txMethod.getId() ^ _txService.getId();
    }
}
