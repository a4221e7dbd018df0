/*
 * Extends the base Name with a maiden name and a suffix. Its wire format, used by the stream
 * constructor and send(), is the base fields, then the maiden name as UTF, then the suffix id as
 * one byte. Equality, hashing and ordering all build on the base Name's versions and then add the
 * two extra fields.
 */
package dvns.milan.data;

import dvns.data.Name;
import dvns.data.Validator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public class APSName extends Name implements Serializable, Comparable
{
    private String _maiden;
    private Suffix _suffix;

    public APSName()
    {
        super();
        _maiden="";
        _suffix=Suffix.NONE;
    }

    public APSName(String last, String first, String middle, String maiden, Suffix suffix)
    {
        super(last,first,middle);
        _maiden=maiden;
        _suffix=suffix;
    }

    /**
     * The base constructor reads its own fields first, so read() must follow it to keep the stream
     * in step with send().
     */
    public APSName(DataInput input) throws IOException
    {
        super(input);

        read(input);
    }

    private void read(DataInput input) throws IOException
    {
        _maiden=input.readUTF();
        _suffix=Suffix.find(input);
    }

    /**
     * Writes in the same order the stream constructor reads.
     */
    public void send(DataOutput output) throws IOException
    {
        super.send(output);

        output.writeUTF(_maiden);

        _suffix.send(output);
    }

    public String getMaiden()
    {
        return _maiden;
    }

    /**
     * Returns an empty string both for a missing suffix and for NONE.
     */
    public String getSuffixStr()
    {
        return (_suffix!=null && _suffix!=Suffix.NONE)?_suffix.toString() : "";
    }

    public Suffix getSuffix()
    {
        return _suffix;
    }

    /**
     * Checks the base name first, then a 40-character limit on the maiden name, then that a suffix
     * is present. The first failure's message is returned, and null means valid.
     */
    public Object validate(String label)
    {
        Object result = super.validate(label);
        if (result!=null)
        {
            return result;
        }

        result = Validator.limit(_maiden, label, "maiden name", 40);
        if (result!=null)
        {
            return result;
        }

        if (_suffix==null)
        {
            return "No suffix set!";
        }

        return null;
    }

    public boolean equals(Object o)
    {
        if (o==null)
        {
            return false;
        }

        if (!(o instanceof APSName))
        {
            return false;
        }

        APSName name=(APSName) o;

        // Suffixes are enum constants, so comparing them with == is exact.
        return     (super.equals(name))
                && (_maiden.equals(name._maiden))
                && (_suffix==name._suffix);
    }

    public int hashCode()
    {
        return super.hashCode()
             ^ (_suffix!=null ? _suffix.getId() : 0);
    }

    /**
     * Produces the form last (maiden), first middle suffix. The maiden part is left out when it is
     * empty and the suffix is left out for NONE, for example "Smith (Jones), Ann B Jr".
     */
    public String toString()
    {
        return getLast()
                + ((_maiden!=null && _maiden.length()>=1)?" (" + _maiden + ")" : "")
                + ", " + getFirst() + " " + getMiddle()
                + ((_suffix!=null && _suffix!=Suffix.NONE)?" " + _suffix : "");
    }

    /**
     * Null sorts before this name. Other Name types fall back to the base ordering, and ties
     * between two APSNames are broken by maiden name and then by suffix code.
     */
    public int compareTo(Object o)
    {
        if (o==null)
        {
            return Integer.MAX_VALUE;
        }

        if (!(o instanceof APSName))
        {
            return super.compareTo(o);
        }

        APSName name=(APSName) o;

        int result=super.compareTo(name);
        if (result!=0)
        {
            return result;
        }

        result = _maiden.compareTo(name._maiden);
        if (result!=0)
        {
            return result;
        }

        // Codes are compared as strings. NONE's empty code sorts first and the single digits 1 to
        // 5 keep their numeric order.
        return _suffix.getAPSCode().compareTo(name._suffix.getAPSCode());
    }

    /**
     * Each suffix has a byte id for the wire, a display text, and a code that compareTo uses for
     * ordering.
     */
    public enum Suffix implements Serializable
    {
        NONE(1,"NONE",""),
        JR(2,"Jr","1"),
        SR(3,"Sr","2"),
        II(4,"II","3"),
        III(5,"III","4"),
        IV(6,"IV","5");

        private byte _id;
        private String _desc;
        private String _code;

        Suffix(int id, String desc, String code)
        {
            _id=(byte) id;
            _desc=desc;
            _code=code;
        }

        public byte getId()
        {
            return _id;
        }

        public String toString()
        {
            return _desc;
        }

        public String getAPSCode()
        {
            return _code;
        }

        public void send(DataOutput output) throws IOException
        {
            output.writeByte(_id);
        }

        public static Suffix find(DataInput input) throws IOException
        {
            return find(input.readByte());
        }

        /**
         * Linear search over the six constants. It returns null for an unknown id, which
         * validate() then reports as a missing suffix.
         */
        public static Suffix find(byte id)
        {
            for(Suffix st : Suffix.values())
            {
                if (st.getId()==id)
                {
                    return st;
                }
            }

            return null;
        }
    }
}
