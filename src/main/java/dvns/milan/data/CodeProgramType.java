/*
 * Holds one link between a code and a program type, with its effective and expiry dates, as sent
 * back by the server. load sends the "Milan_GetCodeProgramType" request, checks the reply header,
 * then reads records from the same stream until it meets an id of zero or less. For each id the
 * constructor reads the rest of the record and resolves the two ints into objects through the
 * Session. The list comes back sorted by id and cannot be changed; equality and hashing use the id
 * alone.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class CodeProgramType implements Id, Serializable {

    private int _id;
    private LocalDate _effective;
    private LocalDate _expires;
    private Code _code;
    private ProgramType _programType;
    private boolean _stillValid;

    /**
     * Reads exactly two ints and two UTF strings, in this order, so that the next readInt in load
     * starts on the next record's id.
     */
    protected CodeProgramType(Session session, int id, DataInput di) throws Exception {
        _id = id;
        _code = session.getCode(di.readInt());
        _programType = session.getProgramType(di.readInt());
        _effective = DateUtils.UTF2LocalDate(di.readUTF());
        _expires = DateUtils.UTF2LocalDate(di.readUTF());
    }

    @Override
    public int getId() {
        return _id;
    }

    public Code getCode() {
        return _code;
    }

    public LocalDate getEffective() {
        return _effective;
    }

    public LocalDate getExpires() {
        return _expires;
    }

    public ProgramType getProgramType() {
        return _programType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof CodeProgramType) {
            if (((CodeProgramType) o)._id == _id) {
                return true;
            }
        }
        return false;
    }

    public static List<CodeProgramType> load(Session session, HTTPComm comm) throws Exception {
        int version = 1;
        comm.getOutput("Milan_GetCodeProgramType", version);
        DataInput di = comm.getInput();
        Transaction.processReturnHeader(di, version);
        List<CodeProgramType> l = new ArrayList<>();
        int id;
        // Any id of zero or less ends the list and is not read as a record.
        while ((id = di.readInt()) > 0) {
            l.add(new CodeProgramType(session, id, di));
        }
        Collections.sort(l, new IdUtils.OrderById());
        return Collections.unmodifiableList(l);
    }

    @Override
    public int hashCode() {
        return (_id);
    }
}
