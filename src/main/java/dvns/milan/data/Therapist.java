/*
 * Represents a therapist as a LinkItem whose display name is built as "last, first middle" and
 * whose effective and expiry dates live in the parent. Beyond plain accessors, it derives from the
 * Session's therapist credential links the credentials active on a given date, both as a display
 * string for signatures and as a supervision test. validate() adds name and date-range checks to
 * the parent's. send() uploads a changed therapist through Milan_PutTherapist, takes back the
 * server id and clears the dirty flag.
 */
package dvns.milan.data;

import dvns.data.Gender;
import dvns.data.LinkItem;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class Therapist extends LinkItem
{    
    private Gender _gender;
    private Client _client;
    private Region _region;
    private Payscale2 _payscale;
    private LocalDate _DOB;
    private String _fName;
    private String _mName;
    private String _lName;
    private String _SSN;
    private boolean _needSync;

    public Therapist
        ( int id                // id
        , Client client         // client
        , Region region         // region
        , Payscale2 payscale    // payscale
        , String fName          // fName
        , String mName          // mName
        , String lName          // lName
        , String SSN
        , LocalDate DOB
        , Gender gender
        , LocalDate effective
        , LocalDate expires
        , boolean needSync      // needSync
        )
    {
        // The middle name is appended after a space even when empty, so fName "Ann", mName "" and
        // lName "Lee" give the name "Lee, Ann " with a trailing space.
        super
            ( id                // id
            , lName + ", " + fName + " " + mName     // name
            , effective
            , expires
            );
        _client = client;
        _region = region;
        _payscale = payscale;
        _fName = fName;
        _mName = mName;
        _lName = lName;
        _SSN = SSN;
        _DOB = DOB;
        _gender = gender;
        _needSync = needSync;
    }

    public String getFName()
    {
        return _fName;
    }
    
    public String getMName()
    {
        return _mName;
    }
    
    public String getLName()
    {
        return _lName;
    }
    
    public String getSSN()
    {
        return _SSN;
    }
    
    public LocalDate getDoB()
    {
        return _DOB;
    }
    
    public Gender getGender()
    {
        return _gender;
    }

    public Client getClient()
    {
        return _client;
    }

    public Region getRegion()
    {
        return _region;
    }

    public Payscale2 getPayscale2()
    {
        return _payscale;
    }

    /**
     * Returns the name built in the constructor, not one recomputed from the current name fields.
     */
    public String toString()
    {
        return _name.toString();
    }

    /**
     * Builds "first [middle] last", adding the middle name only when it is non-empty, so "Ann",
     * "", "Lee" gives "Ann Lee". When the session user's client has note credentials turned on,
     * two spaces and the credentials active on date follow, for example "Ann Lee  LPC".
     */
    public String getSignature(Session session, LocalDate date)
    {
        String name = getFName();
        if (getMName().length() > 0)
            name = name + " " + getMName();
        String signature = name + " " + getLName();

        if (session.getUser().getClient().hasNoteCreds())
            signature += "  " + getCredentials(session, date);
        return signature;
    }

    /**
     * Returns a placeholder with id 0, first and last names " *ANY*", and every reference and date
     * null. Its display name comes out as " *ANY*,  *ANY* ".
     */
    static public Therapist getBogus()
    {
        return new Therapist(0, null, null, null, " *ANY*", "", " *ANY*", "", null, null, null, null, false);
    }

    /**
     * A credential link counts when its itemB equals this therapist's id and date lies within its
     * effective and expires dates. The therapist is supervised when any matching label's first
     * word is "Practicum" or has "SUP" as its second hyphen-separated part; for example "LPC-SUP"
     * qualifies and "LPC" does not.
     */
    public boolean underSupervision(Session session, LocalDate date)
    {
        boolean isSupervised = false;
        List<Integer> itemIDs = new ArrayList<Integer>();

        for (ACL acl : session.getCredentialThera())
        {
            LocalDate effective = acl.getEffective();
            LocalDate expires = acl.getExpires();

            // itemB is matched against this therapist's id, and itemA is later looked up as a
            // credential id. The two compareTo tests make both ends of the window inclusive.
            if
                (
                    getId() == acl.getItemB() &&
                    expires.compareTo(date) >= 0 &&
                    effective.compareTo(date) <= 0
                )
            {
                itemIDs.add(acl.getItemA());
            }
        }
        Collections.sort(itemIDs);

        List<String> credentials = new ArrayList<String>();
        String[] parts;
        for (int itemID : itemIDs)
        {
            String label = session.getCredential(itemID).getLabel().split("\\s")[0];
            parts = label.split("-");
            if(label.equals("Practicum") || ((parts.length >1) && (parts[1].equals("SUP"))))
            {
                isSupervised = true;
            }
        }

        return isSupervised;
    }

    /**
     * Uses the same active-on-date filter as underSupervision and sorts the ids, so labels appear
     * in ascending credential-id order. The rewritten labels are joined with ", ", and no active
     * credential gives an empty string.
     */
    public String getCredentials(Session session, LocalDate date)
    {
        List<Integer> itemIDs = new ArrayList<Integer>();

        for (ACL acl : session.getCredentialThera())
        {
            LocalDate effective = acl.getEffective();
            LocalDate expires = acl.getExpires();

            if
                (
                    getId() == acl.getItemB() &&
                    expires.compareTo(date) >= 0 &&
                    effective.compareTo(date) <= 0
                )
            {
                itemIDs.add(acl.getItemA());
            }
        }
        Collections.sort(itemIDs);

        List<String> credentials = new ArrayList<String>();
        String[] parts;
        for (int itemID : itemIDs)
        {
            // Only the first whitespace-separated word of the label is used, so "LPC-SUP extra" is
            // handled as "LPC-SUP".
            String label = session.getCredential(itemID).getLabel().split("\\s")[0];
            parts = label.split("-");
            //is supervised therapist
            if((parts.length >1) && (parts[1].equals("SUP")))
            {
                // In a replaceAll replacement string a backslash escapes the next character, so
                // "LPC-SUP" becomes "LPC-Under Supervision". Every "SUP" in the word is replaced,
                // not only the part after the hyphen.
                label = label.replaceAll("SUP", "\\Under Supervision");
                credentials.add(label);
            }
            else if (label.equals("Practicum"))
            {
                label = "practicum student";
                credentials.add(label);
            }
            else
            {
                credentials.add(label);
            }
        }

        if (credentials.size() == 0)
            return "";

        StringBuffer buffer = new StringBuffer(credentials.get(0));
        for (int x = 1; x < credentials.size(); x++)
            buffer.append(", ").append(credentials.get(x));

        return buffer.toString();
    }

    /**
     * Parent checks run first and their error wins. Equal effective and expiry dates pass, since
     * only an expiry strictly before the effective date is rejected.
     */
    public Object validate()
    {
        Object result = super.validate();
        if (result != null)
            return result;
        if (_fName.length() == 0)
            return "First Name may not be blank";
        if (_lName.length() == 0)
            return "Last Name may not be blank";
        if (_expires.isBefore(_effective))
            return "Effective must not be after Expires";
        return null;
    }

    /**
     * Overloads rather than overrides equals(Object), so it is chosen only when the argument's
     * static type is Therapist. Each field is compared only when this object's value is non-null,
     * and gender, region and payscale are compared by id.
     */
    public boolean equals(Therapist therapist)
    {
        super.equals(therapist);

        if (therapist == null)
            return false;
        if (therapist == this)
            return true;
        if (_id != therapist._id)
            return false;
        if (_fName != null && !_fName.equals(therapist._fName))
            return false;
        if (_mName != null && !_mName.equals(therapist._mName))
            return false;
        if (_lName != null && !_lName.equals(therapist._lName))
            return false;
        if (_SSN != null && !_SSN.equals(therapist._SSN))
            return false;
        if (_DOB != null && !_DOB.equals(therapist._DOB))
            return false;
        if (_gender != null && (therapist._gender == null || _gender.getId() != therapist._gender.getId()))
            return false;
        if (_region != null && (therapist._region == null || _region.getId() != therapist._region.getId()))
            return false;
        if (_payscale != null && (therapist._payscale == null || _payscale.getId() != therapist._payscale.getId()))
            return false;
        return true;
    }

    /**
     * Does nothing unless dirty. Fields go out in a fixed positional order, with dates as
     * SQL-formatted strings. The gender id is sent one higher than the local value, so local 0 is
     * written as 1. The id in the reply header replaces _id before the flag is cleared.
     */
    public void send(HTTPComm comm) throws Exception
    {
        if (!_needSync)
            return;
        Transaction.log("Milan_PutTherapist", 1, "Send");
        DataOutput output = comm.getOutput("Milan_PutTherapist", 1);
        output.writeInt(_id);
        output.writeInt(_client.getId());
        output.writeInt(_region.getId());
        output.writeInt(_payscale.getId());
        output.writeInt(_gender.getId() + 1);
        output.writeUTF(_fName);
        output.writeUTF(_mName);
        output.writeUTF(_lName);
        output.writeUTF(_SSN);
        output.writeUTF(DateUtils.formatSQLDate(_DOB));
        output.writeUTF(DateUtils.formatSQLDate(_effective));
        output.writeUTF(DateUtils.formatSQLDate(_expires));
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
        _needSync = false;
    }
}
