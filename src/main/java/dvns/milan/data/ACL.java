/*
 * Holds one access-control entry for the Milan data layer: three integer items, an ACL type, a
 * label, and an effective/expires date range. It tracks whether the entry still has to be sent to
 * the server. The setters for items and dates mark the entry dirty, and send() clears the mark
 * once the server has accepted the write. The nested ACLType maps between the twelve named type
 * codes and their integers, using two static tables that its constructors fill.
 */
package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.HashMap;

import org.joda.time.LocalDate;

public class ACL implements Comparable<ACL>, Serializable
{
    private int _itemA;
    private int _itemB;
    private int _itemC;
    private LocalDate _effective;
    private LocalDate _expires;
    private String _label;
    private ACLType _type;
    /**
     * Dirty flag. Every setter for items and dates sets it, and send() clears it only after the
     * server's reply header has been processed.
     */
    private boolean _needSync=false;

    public ACL(ACLType type, int a, int b, int c, LocalDate effective, LocalDate expires, String label, boolean s)
    {
        _type=type;
        _itemA=a;
        _itemB=b;
        _itemC=c;
        _effective=effective;
        _expires=expires;
        _label=label;
        _needSync=s;
    }

    /**
     * The copy starts with _needSync false, from the field initializer, because the source's flag
     * is not copied.
     */
    public ACL(ACL source)
    {
        _type=source.getType();
        _itemA=source.getItemA();
        _itemB=source.getItemB();
        _itemC=source.getItemC();
        _effective=source.getEffective();
        _expires=source.getExpires();
        _label=source.getLabel();
    }

    public int getItemA()
    {
        return _itemA;
    }

    public int getItemB()
    {
        return _itemB;
    }

    public int getItemC()
    {
        return _itemC;
    }

    public LocalDate getEffective()
    {
        return _effective;
    }

    public LocalDate getExpires()
    {
        return _expires;
    }

    public String getLabel()
    {
        return _label;
    }

    public ACLType getType()
    {
        return _type;
    }

    public boolean getSync()
    {
        return _needSync;
    }

    public String toString()
    {
        return _type + " " + _label + " " + _itemA + " " + _itemB + " " + _itemC + " " + _effective + " " + _expires;
    }

    public void setDirty()
    {
        _needSync=true;
    }

    public void setItemA(int a)
    {
        _itemA=a;
        this.setDirty();
    }

    public void setItemB(int b)
    {
        _itemB=b;
        this.setDirty();
    }

    public void setItemC(int c)
    {
        _itemC=c;
        this.setDirty();
    }

    public void setEffective(LocalDate e)
    {
        _effective=e;
        this.setDirty();
    }

    public void setExpires(LocalDate e)
    {
        _expires=e;
        this.setDirty();
    }

    /**
     * Returns null when the entry is valid, or otherwise a message string for the first rule that
     * fails.
     */
    public Object validate()
    {
        if (_effective==null)
        {
            return "Effective may not be blank";
        }

        if (_expires==null)
        {
            return "Expires may not be blank";
        }

        // Effective must come strictly before expires, so a range whose two dates are the same day
        // is rejected.
        if (_effective.compareTo(_expires)>=0)
        {
            return "Expires must be after effective";
        }

        return null;
    }

    /**
     * Compares items, both dates and the numeric type code. The label is ignored, so two entries
     * with different labels can still be equal.
     */
    public boolean equals(ACL comp)
    {
        if (_itemA!=comp._itemA) return false;
        if (_itemB!=comp._itemB) return false;
        if (_itemC!=comp._itemC) return false;
        if (_effective.compareTo(comp._effective)!=0) return false;
        if (_expires.compareTo(comp._expires)!=0) return false;
        if (_type.getType()!=comp._type.getType()) return false;

        return true;
    }

    public boolean equals(Object comp)
    {
        return (comp instanceof ACL) && equals((ACL) comp);
    }

    /**
     * Built only from the three items, so entries that equals() treats as the same always get the
     * same hash.
     */
    public int hashCode()
    {
        return _itemA ^ _itemB ^ _itemC;
    }

    /**
     * Ordering uses only the label, so sorted lists come out alphabetical by label and ignore
     * items and dates.
     */
    public int compareTo(ACL acl)
    {
        return _label.compareTo(acl.getLabel());
    }

    /**
     * Writes, in this order, clobber, type code, items A, B and C, then both dates as
     * SQL-formatted UTF strings. The receiving side must read the fields in the same order.
     */
    public void send(int clobber, HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_PutACL",1,"Send Clobber=" + clobber);

        DataOutput output=comm.getOutput("Milan_PutACL",1);
        output.writeInt(clobber);
        output.writeInt(_type.getType());
        output.writeInt(_itemA);
        output.writeInt(_itemB);
        output.writeInt(_itemC);
        output.writeUTF(DateUtils.formatSQLDate(_effective));
        output.writeUTF(DateUtils.formatSQLDate(_expires));

        // If the reply header signals failure and throws, the line below never runs and the entry
        // stays dirty, so it can be sent again.
        Transaction.processReturnHeader(comm.getInput(),1);

        _needSync=false;
    }

    /**
     * Wraps an integer ACL type code and its display label. Both lookup tables are static and
     * shared by every instance.
     */
    public static class ACLType implements Serializable
    {
        /**
         * Name-to-code and code-to-name tables. They are filled only when one of the constructors
         * runs, and each construction puts the same twelve pairs again.
         */
        private static final HashMap<String,Integer> desc=new HashMap<String,Integer>();
        private static final HashMap<Integer,String> desc2=new HashMap<Integer,String>();

        private int _type;
        private String _label;

        public ACLType(int type) throws Exception
        {
            desc.put("FacilityUser",new Integer(1));
            desc.put("AuthBundleLevel",new Integer(2));
            desc.put("FacilityTherapist",new Integer(3));
            desc.put("FacilityPatient",new Integer(4));
            desc.put("TherapistUser",new Integer(5));
            desc.put("RoleUser",new Integer(6));
            desc.put("CredentialTherapist",new Integer(7));
            desc.put("CodeGroupTherapist",new Integer(8));
            desc.put("CodeFeeSchedule",new Integer(9));
            desc.put("CodeGroupCredential",new Integer(10));
            desc.put("CodeCodeGroup",new Integer(11));
            desc.put("Permissions",new Integer(12));

            desc2.put(new Integer(1),"FacilityUser");
            desc2.put(new Integer(2),"AuthBundleLevel");
            desc2.put(new Integer(3),"FacilityTherapist");
            desc2.put(new Integer(4),"FacilityPatient");
            desc2.put(new Integer(5),"TherapistUser");
            desc2.put(new Integer(6),"RoleUser");
            desc2.put(new Integer(7),"CredentialTherapist");
            desc2.put(new Integer(8),"CodeGroupTherapist");
            desc2.put(new Integer(9),"CodeFeeSchedule");
            desc2.put(new Integer(10),"CodeGroupCredential");
            desc2.put(new Integer(11),"CodeCodeGroup");
            desc2.put(new Integer(12),"Permissions");

            // The upper bound comes from the table size. With twelve entries it is 13, so any code
            // from 13 upward throws.
            if ((type<0) || (type>=desc2.size()+1))
            {
                throw new Exception("Unknown ACL Type");
            }

            _type=type;
            _label=desc2.get(new Integer(type));
        }

        public ACLType(String type) throws Exception
        {
            desc.put("FacilityUser",new Integer(1));
            desc.put("AuthBundleLevel",new Integer(2));
            desc.put("FacilityTherapist",new Integer(3));
            desc.put("FacilityPatient",new Integer(4));
            desc.put("TherapistUser",new Integer(5));
            desc.put("RoleUser",new Integer(6));
            desc.put("CredentialTherapist",new Integer(7));
            desc.put("CodeGroupTherapist",new Integer(8));
            desc.put("CodeFeeSchedule",new Integer(9));
            desc.put("CodeGroupCredential",new Integer(10));
            desc.put("CodeCodeGroup",new Integer(11));
            desc.put("Permissions",new Integer(12));

            desc2.put(new Integer(1),"FacilityUser");
            desc2.put(new Integer(2),"AuthBundleLevel");
            desc2.put(new Integer(3),"FacilityTherapist");
            desc2.put(new Integer(4),"FacilityPatient");
            desc2.put(new Integer(5),"TherapistUser");
            desc2.put(new Integer(6),"RoleUser");
            desc2.put(new Integer(7),"CredentialTherapist");
            desc2.put(new Integer(8),"CodeGroupTherapist");
            desc2.put(new Integer(9),"CodeFeeSchedule");
            desc2.put(new Integer(10),"CodeGroupCredential");
            desc2.put(new Integer(11),"CodeCodeGroup");
            desc2.put(new Integer(12),"Permissions");

            // The string constructor takes the code from the name table and keeps the given string
            // as its label. Any name outside the twelve keys throws.
            _type=-1;

            if (desc.containsKey(type))
            {
                _type=desc.get(type);
                _label=type;
            } else
            {
                throw new Exception("Unknown ACL Type");
            }
        }

        public int getType()
        {
            return _type;
        }

        public String toString()
        {
            return _label;
        }

        /**
         * Builds one ACLType per code, from 1 up to the size of the static name table. One ACLType
         * is constructed first so that the table is filled.
         */
        public static ACLType[] getACLTypes()
        {
            ACLType[] result=new ACLType[0];
            try
            {
                new ACLType(1);
                result=new ACLType[desc.size()];
                for(int i=0;i<result.length;i++)
                {
                    result[i]=new ACLType(i+1);
                }
            } catch(Exception ignore) {}
            return result;
        }
    }
}
