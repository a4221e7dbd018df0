/*
 * Holds one medication entry of four strings (drug, dose, frequency and reason) and lets it be
 * checked, written to a stream and shown as a table row. validate enforces presence and length
 * limits. send writes the four fields in a fixed order. The static table methods together with
 * getTableField map columns 0 to 3 onto the same four fields.
 */
package dvns.milan.data;

import dvns.gui.table.TableObject;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public class Medication implements Serializable, TableObject
{
    private String _drug;
    private String _dose;
    private String _frequency;
    private String _reason;

    /**
     * Stores the four references as given; nothing is checked until validate is called.
     */
    public Medication(String drug, String dose, String frequency, String reason)
    {
        _drug = drug;
        _dose = dose;
        _frequency = frequency;
        _reason = reason;
    }

    /**
     * Fills every field with an empty string, so validate on a fresh instance returns the
     * drug-name message first.
     */
    public Medication()
    {
        this("", "", "", "");
    }

    public String getDrug()
    {
        return _drug;
    }

    public String getDose()
    {
        return _dose;
    }

    public String getFrequency()
    {
        return _frequency;
    }

    public String getReason()
    {
        return _reason;
    }

    /**
     * Writes the fields with writeUTF in the order drug, dose, frequency, reason; a reader must
     * take them back in that same order.
     */
    public void send(DataOutput output)
        throws IOException
    {
        output.writeUTF(_drug);
        output.writeUTF(_dose);
        output.writeUTF(_frequency);
        output.writeUTF(_reason);
    }

    /**
     * Returns the first failing rule's message as a String, or null when all pass. Drug must be 1
     * to 20 characters, dose and frequency 1 to 10, and reason may be empty but not null, up to
     * 30. For example, a dose of "500 mg tabs" has 11 characters and yields the dose-too-long
     * message.
     */
    public Object validate()
    {
        if (_drug == null || _drug.length() == 0)
            return "Medication name required";
        else if (_drug.length() > 20)
            return "Medication name too long (limit 20)";
        else
            if (_dose == null || _dose.length() == 0)
                return "Medication dose required";
            else if (_dose.length() > 10)
                return "Medication dose too long (limit 10)";
            else
                if (_frequency == null || _frequency.length() == 0)
                    return "Medication frequency required";
                else if (_frequency.length() > 10)
                    return "Medication frequency too long (limit 10)";
                else
                    if (_reason == null)
                        return "Medication reason required";
                    else if (_reason.length() > 30)
                        return "Medication reason too long (limit 30)";
                    else
                        return null;
    }

    /**
     * Uses only drug and dose; equal objects share both, so equal objects get equal hashes.
     */
    public int hashCode()
    {
        return _drug.hashCode() ^ _dose.hashCode();
    }

    public boolean equals(Object o)
    {
        // A null or non-Medication argument is never equal.
        if (!(o instanceof Medication))
            return false;
        Medication m = (Medication) o;

        // Each field test treats two nulls as equal and a null against a non-null as different.
        if (_drug == null && m._drug != null || _drug != null && !_drug.equals(m._drug))
            return false;

        if (_dose == null && m._dose != null || _dose != null && !_dose.equals(m._dose))
            return false;

        if (_frequency == null && m._frequency != null || _frequency != null && !_frequency.equals(m._frequency))
            return false;

        if (_reason == null && m._reason != null || _reason != null && !_reason.equals(m._reason))
            return false;

        return true;
    }

    private static final String[] _headers = new String [] {
        "Drug",
        "Dose",
        "Frequency",
        "Reason"
    };

    public static int getTableColumnCount()
    {
        return _headers.length;
    }

    /**
     * Returns null for any column outside 0 to 3.
     */
    public static Class getTableColumnClass(int column)
    {
        switch (column)
        {
        case 0: return String.class;
        case 1: return String.class;
        case 2: return String.class;
        case 3: return String.class;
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
        case 0: return _drug;
        case 1: return _dose;
        case 2: return _frequency;
        case 3: return _reason;
        }
        return null;
    }
}
