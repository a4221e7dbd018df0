/*
 * Holds one therapist's billing settings for a payor over a date range. It keeps a set number and
 * four account strings, which validate() treats as rendering NPI, zip code, taxonomy code and a
 * fourth value checked only against "NONE". Every setter marks the object dirty so isDirty()
 * reports unsent changes. The copy constructor yields a dirty duplicate under a new set number.
 * send() uploads through Milan_PutTherapistPayorSet and replaces the set number with the one the
 * reply returns.
 */
package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;

public class TherapistPayorSet implements Comparable<TherapistPayorSet>, Serializable
{
    /**
     * A therapist id held as a plain int, not a Therapist object.
     */
    private int _therapist;
    private int _set;
    private LocalDate _effective;
    private LocalDate _expires;
    private Payor _payor;
    private String _account1;
    private String _account2;
    private String _account3;
    private String _account4;
    private boolean _needSync = false;

    public TherapistPayorSet
        ( int therapist
        , Payor payor
        , int set
        , LocalDate effective
        , LocalDate expires
        , String account1
        , String account2
        , String account3
        , String account4
        , boolean needSync
        )
    {
        _therapist = therapist;
        _payor = payor;
        _set = set;
        _effective = effective;
        _expires = expires;
        _account1 = account1;
        _account2 = account2;
        _account3 = account3;
        _account4 = account4;
        _needSync = needSync;
    }

    /**
     * Copies every field except the set number, which comes from the argument, and always starts
     * dirty. The Payor and date references are shared with the source, not copied.
     */
    public TherapistPayorSet(TherapistPayorSet clone, int set)
    {
        _therapist = clone.getTherapist();
        _payor = clone.getPayor();
        _set = set;
        _effective = clone.getEffective();
        _expires = clone.getExpires();
        _account1 = clone.getAccount1();
        _account2 = clone.getAccount2();
        _account3 = clone.getAccount3();
        _account4 = clone.getAccount4();
        _needSync = true;
    }
            
    public int getTherapist()
    {
        return _therapist;
    }

    public Payor getPayor()
    {
        return _payor;
    }

    public int getSet()
    {
        return _set;
    }

    public LocalDate getEffective()
    {
        return _effective;
    }

    public LocalDate getExpires()
    {
        return _expires;
    }

    public String getAccount1()
    {
        return _account1;
    }

    public String getAccount2()
    {
        return _account2;
    }

    public String getAccount3()
    {
        return _account3;
    }

    public String getAccount4()
    {
        return _account4;
    }

    public boolean isDirty()
    {
        return _needSync;
    }

    public String toString()
    {
        return _payor + " " + _account1;
    }

    public void setDirty()
    {
        _needSync = true;
    }

    public void setTherapist(int therapist)
    {
        _therapist = therapist;
        setDirty();
    }

    public void setPayor(Payor payor)
    {
        _payor = payor;
        setDirty();
    }

    public void setEffective(LocalDate effective)
    {
        _effective =  effective;
        setDirty();
    }

    public void setExpires(LocalDate expires)
    {
        _expires = expires;
        setDirty();
    }

    public void setAccount1(String account1)
    {
        _account1 = account1;
        setDirty();
    }

    public void setAccount2(String account2)
    {
        _account2 = account2;
        setDirty();
    }

    public void setAccount3(String account3)
    {
        _account3 = account3;
        setDirty();
    }

    public void setAccount4(String account4)
    {
        _account4 = account4;
        setDirty();
    }

    /**
     * Checks run in this order and the first failure is returned as a String; null means valid.
     * account1 must be ten digits passing the check-digit test, account2 must be all digits with
     * length 0, 5 or 9, and account3 is checked only for length ten. All four account strings must
     * be non-null, since each is matched or measured directly.
     */
    public Object validate()
    {
        if (_effective == null)
            return "Therapist Payor Effective may not be blank";
        if (_expires == null)
            return "Therapist Payor Expires may not be blank";
        
        // The pattern finds any non-digit, so a match means the string is not all digits; an empty
        // string has no match and passes this test.
        Pattern p = Pattern.compile("[^0-9]");
        if (p.matcher(_account1).find())
            return "NPI can only contain numbers (exactly 10 digits).";
        if (_account1.length() != 10)
            return "Therapist Payor Rendering NPI must be 10 digits";
        // Runs only after the length check, which guarantees the ten characters validateLuhn
        // reads.
        if(!validateLuhn(_account1))
            return "NPI failed validation; please verify with the national database.";

        if (p.matcher(_account2).find())
             return "Zip failed validation; can only contain numbers.";
        // For example "12345" and "123456789" pass and "1234" fails; an empty zip is allowed.
        if(_account2.length() != 9 && _account2.length() != 5 && _account2.length() != 0)
              return "Zip failed validation; must be 5 or 9 digits (numbers only).";
        if (_account3.length() != 10)
            return "Therapist Payor Taxonomy entry must be 10 alphanumeric characters";

        if(_account1.equals("NONE") || _account2.equals("NONE") || _account3.equals("NONE") || _account4.equals("NONE"))
            return "NONE is not valid for Therapist Payor";

        // Equal dates pass; only an effective date later than expires is rejected.
        if (_effective.compareTo(_expires) > 0)
            return "Therapist Payor Effective Date can not be after Expire Date";
        return null;
    }

    /**
     * Expects at least ten digit characters, the tenth being the check digit. For "1234567893",
     * the digits 1,3,5,7,9 at even indices double to 2,6,10,14,18 and reduce to 2,6,1,5,9, summing
     * 23. The odd-index digits 2,4,6,8 sum to 20, and 24+23+20+3 = 70, which is divisible by 10,
     * so it passes.
     */
    public boolean validateLuhn(String npi) {
            int originalCheckDigit = npi.charAt(9) - '0';
            String originalNumber = npi.substring(0, 9);

            // Apply digit restriction... add 24!
            int digitSum = 24;

            for (int i = 0; i < originalNumber.length(); i++) {
                    int digit = originalNumber.charAt(i) - '0';
                    if (i % 2 != 0) {
                            // Don't double digits at odd indices
                            digitSum += digit;
                    }
                    else {
                            // Double digit and if result is > 9, subtract 9, then add this to digitSum
                            int doubleResult = digit * 2;
                            digitSum += (doubleResult > 9 ? doubleResult - 9 : doubleResult);
                    }
            }

            // Add original check digit for original digitSum
            digitSum += originalCheckDigit;

            // If result is divisible by 10, then return true as it follows the Luhn Algorithm
            return digitSum % 10 == 0;
    }

    /**
     * Overloads equals for this type only. The payor is compared by reference, dates with
     * compareTo and accounts by content.
     */
    public boolean equals(TherapistPayorSet tps)
    {
        if (_therapist != tps._therapist)
            return false;
        if (_payor != tps._payor)
            return false;
        if (_set != tps._set)
            return false;
        if (_effective.compareTo(tps._effective) != 0)
            return false;
        if (_expires.compareTo(tps._expires) != 0)
            return false;
        if (!_account1.equals(tps._account1))
            return false;
        if (!_account2.equals(tps._account2))
            return false;
        if (!_account3.equals(tps._account3))
            return false;
        if (!_account4.equals(tps._account4))
            return false;
        return true;
    }

    public int hashCode()
    {
        // Combines therapist id and payor id with XOR; for example, therapist 5 and payor 3 give
        // 6.
        return _therapist ^ _payor.getId();
    }

    /**
     * Orders by the toString text, which is payor then account1, so sets sort by payor display
     * text first.
     */
    public int compareTo(TherapistPayorSet tps)
    {
        return toString().compareTo(tps.toString());
    }

    /**
     * Sends regardless of isDirty(). The set written is the argument, not _set. The set number
     * from the reply header replaces _set before the flag is cleared, so a header that throws
     * leaves the object dirty.
     */
    public void send(int set, HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_PutTherapistPayorSet", 1, "Send");
        DataOutput output = comm.getOutput("Milan_PutTherapistPayorSet", 1);
        output.writeInt(set);
        output.writeInt(_therapist);
        output.writeInt(_payor.getId());
        output.writeUTF(DateUtils.formatSQLDate(_effective));
        output.writeUTF(DateUtils.formatSQLDate(_expires));
        output.writeUTF(_account1);
        output.writeUTF(_account2);
        output.writeUTF(_account3);
        output.writeUTF(_account4);
        _set = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
        _needSync = false;
    }
}
