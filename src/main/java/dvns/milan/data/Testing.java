/*
 * Holds one testing entry attached to a PA: hours, an effective date, an optional therapist and
 * four free-text fields, plus a dirty flag. validate() checks text lengths and validateForPA()
 * checks which fields a PA needs; each returns null on success or the first error as a String or
 * StringBuffer. send() uploads the entry through CMH_AddTesting only while the dirty flag is set.
 * It then takes the server-assigned id and clears the flag, so a second send with no change writes
 * nothing.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.Validator;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class Testing implements Id, Serializable
{
    private int _id;
    private int _hours;
    private LocalDate _effective;
    private Therapist _therapist;
    private String _history;
    private String _reason;
    private String _affected;
    private String _description;
    /**
     * Set by the constructor and cleared only after a successful send(); it decides whether send()
     * writes anything.
     */
    private boolean _needSync;
    
    public Testing
        ( int id
        , int hours
        , LocalDate effective
        , Therapist therapist
        , String history
        , String reason
        , String affected
        , String description
        , boolean needSync
        )
    {
        _id = id;
        _hours = hours;
        _effective = effective;
        _therapist = therapist;
        _history = history;
        _reason = reason;
        _affected = affected;
        _description = description;
        _needSync = needSync;
    }
    
    public int getId()
    {
        return _id;
    }
    
    public int getHours()
    {
        return _hours;
    }
    
    public LocalDate getEffective()
    {
        return _effective;
    }
    
    public Therapist getTherapist()
    {
        return _therapist;
    }
    
    public String getHistory()
    {
        return _history;
    }
    
    public String getReason()
    {
        return _reason;
    }
    
    public String getAffected()
    {
        return _affected;
    }
    
    public String getDescription()
    {
        return _description;
    }

    /**
     * Skips every check when the full chart is NONE or OPTIONAL. Otherwise Treatment History is
     * always required, while a therapist, reason, goals affected and description are required only
     * when _hours is above 0, so an entry with 0 hours passes with just a history.
     */
    public Object validateForPA(Patient.FullChart fullChart)
    {
        if (fullChart == Patient.FullChart.NONE || fullChart == Patient.FullChart.OPTIONAL)
            return null;
        StringBuffer buffer = new StringBuffer();

        // A true result from Validator.require marks the field as failed, and the buffer it was
        // given is returned as the message.
        if (Validator.require(_history, 5000, "Treatment History", buffer))
            return buffer;

        if (_hours > 0)
        {
            if (_therapist == null)
                return "Therapist is required";
            if (Validator.require(_reason, 5000, "Reason", buffer))
                return buffer;
            if (Validator.require(_affected, 5000, "Goals Affected", buffer))
                return buffer;
            if (Validator.require(_description, 5000, "Description", buffer))
                return buffer;
        }
        return null;
    }

    /**
     * When skip is true the method returns null at once without checking. When it is false,
     * each text field is checked against a 5000-character limit in the order shown, and the first
     * failure's buffer is returned.
     */
    public Object validate(boolean skip)
    {
        if (skip)
            return null;

        StringBuffer buffer = new StringBuffer();

        if (Validator.limit(_history, 5000, "Treatment History", buffer))
            return buffer;

        if (Validator.limit(_reason, 5000, "Reason", buffer))
            return buffer;
        if (Validator.limit(_affected, 5000, "Affected", buffer))
            return buffer;
        if (Validator.limit(_description, 5000, "Description", buffer))
            return buffer;
        return null;
    }

    public boolean send(int patientId, HTTPComm comm) throws Exception
    {
        if (!_needSync)
            return false;

        Transaction.log("CMH_AddTesting", 1, "Send");
        // Fields must be written in this order because the stream is read positionally. Reason,
        // affected, description and history are written even when hours is 0.
        DataOutput output = comm.getOutput("CMH_AddTesting", 1);
        output.writeInt(patientId);
        // The effective date is reset to today before it is written, so after sending, _effective
        // holds the send date rather than the value given to the constructor.
        _effective = new LocalDate();
        output.writeUTF(DateUtils.formatSQLDate(_effective));
        output.writeInt(_hours);
        // 0 is written when no therapist is set.
        output.writeInt(_therapist == null ? 0 : _therapist.getId());
        output.writeUTF(_reason);
        output.writeUTF(_affected);
        output.writeUTF(_description);
        output.writeUTF(_history);
        // The reply header's detailCode becomes the id. The flag is cleared only after the header
        // is processed, so if processing throws, the entry stays dirty.
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
        _needSync = false;
        return true;
    }

    /**
     * Equality covers hours, therapist and the four texts, with two null therapists counting as a
     * match. _id, _effective and the dirty flag are ignored, so two entries with the same content
     * but different ids compare equal.
     */
    public boolean equals(Object object)
    {
        if (object == this) return true;
        if (object == null) return false;
        if (!(object instanceof Testing))return false;
        Testing testing = (Testing)object;
        if (_hours != testing._hours) return false;
        if (
                (_therapist != null && testing._therapist == null)
                ||
                (_therapist == null && testing._therapist != null))
        {
            return false;
        }
        if (_therapist != null && !_therapist.equals(testing._therapist))
            return false;
        if (!_history.equals(testing._history)) return false;
        if (!_reason.equals(testing._reason)) return false;
        if (!_affected.equals(testing._affected)) return false;
        if (!_description.equals(testing._description)) return false;
        return true;
    }

    public int hashCode()
    {
        int result = _hours;
        result = 31 * result + (_history == null ? 0 : _history.hashCode());
        result = 31 * result + (_reason == null ? 0 : _reason.hashCode());
        result = 31 * result + (_affected == null ? 0 : _affected.hashCode());
        result = 31 * result + (_description == null ? 0 : _description.hashCode());
        return result;
    }
}
