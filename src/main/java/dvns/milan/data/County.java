/*
 * Describes a county with its state number, name, code and whether it is valid as a residence,
 * loaded from the server's "Milan_GetCounties" reply. load checks the reply header, then reads
 * records until an id of 0, and the constructor that takes a DataInput reads the rest of each
 * record. The returned list is sorted by id and cannot be changed, while compareTo orders counties
 * by name.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class County implements Serializable, Id, Comparable<County> {

    private int _id;
    private int _state;
    private String _name;
    private String _code;
    private boolean _validResidence;

    protected County(int id, DataInput di) throws Exception {
        _id = id;
        _state = di.readInt();
        _name = di.readUTF();
        _code = di.readUTF();
        // The flag arrives as text, and only "true" in any letter case gives true.
        _validResidence = Boolean.parseBoolean(di.readUTF());
    }

    public County(int id, int state, String name, String code, boolean validResidence) {
        _id = id;
        _state = state;
        _name = name;
        _code = code;
        _validResidence = validResidence;
    }

    @Override
    public int compareTo(County c) {
        return _name.compareTo(c.getName());
    }

    @Override
    public int getId() {
        return _id;
    }

    public int getState() {
        return _state;
    }

    public String getName() {
        return _name;
    }
    
    @Override
    public String toString(){
        return getName();
    }

    public String getCode() {
        return _code;
    }

    public boolean validResidence() {
        return _validResidence;
    }

    @Override
    public int hashCode() {
        return (_id);
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    public static List<County> load(HTTPComm comm) throws Exception {
        int version = 1;
        comm.getOutput("Milan_GetCounties", version);
        DataInput di = comm.getInput();
        Transaction.processReturnHeader(di, version);
        List<County> l = new ArrayList<>();
        int id;
        // Only 0 ends the loop, so a negative id is read as a record.
        while ((id = di.readInt()) != 0) {
            l.add(new County(id, di));
        }
        Collections.sort(l, new IdUtils.OrderById());
        return Collections.unmodifiableList(l);
    }
}
