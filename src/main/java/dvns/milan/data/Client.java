/*
 * Holds one client account record (identity, addresses, billing terms, enum-coded settings and
 * several option bit sets) and uploads it when it has changed. Instances are built whole by one of
 * two constructors, and only the second fills the child lists, so with the first the list getters
 * return null. Readers use the plain getters or the has… helpers, which test fixed bit positions
 * in the option sets. send writes every field in a fixed order over an HTTPComm request, but only
 * when the needSync flag is set; it then takes the id from the reply header and clears the flag.
 * The nested enums supply the integer ids that go on the wire and the text shown in lists.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Implements Id through getId, and compareTo orders clients by label alone.
 */
public class Client
    implements Id, Serializable, Comparable<Client>
{
    // database fields
    private int _user;
    /**
     * getBogus uses 0 here; send overwrites it with the detail code of the reply header.
     */
    private int _id;
    /**
     * _billCap is read through getMonthlyCap and _billAdjust through getMonthlyFee, not through
     * getters named after the fields.
     */
    private int _billCap;
    private int _billAdjust;
    private int _paCourtesy;
    private int _billTerms;
    private int _billMin;

    private String _label, _title, _addr1, _addr2, _city, _state, _zipCode, _billTitle, _billAddr1, _billAddr2,
            _billCity, _billState, _billZip, _billPON, _phone, _fax, _comments;

    /**
     * equals accepts null in any of these five sets, but the int-indexed getters, the has… helpers
     * and send read them directly and so expect a set to be present.
     */
    private VBitSet _noteFields;
    private VBitSet _paConfig;
    private VBitSet _noteConfig;
    private VBitSet _flags;
    private VBitSet _valueAdded;
    private CockpitLoad _cockpit;
    private BillType _billType;
    private FeeSchedule _feeSchedule;
    private PAStatusAuto _paStatusAuto;
    private PAStatusNew _paStatusNew;
    private ProgramType.AppType _appType;

    /**
     * True when the record must be uploaded; send does nothing while it is false and clears it
     * only after the reply header has been read.
     */
    private boolean _needSync = false;

    // child tables
    private List<FacilityLogin> _logins;
    /**
     * Filled only by the second constructor and null after the first.
     */
    private List<Payscale2> _payscales;
    private List<Lookup> _facilityNames;
    private List<User> _users;

    /**
     * Bit positions 0 to 6; the three constant groups reuse the same numbers, so a value only has
     * meaning against the bit set it is used with.
     */
    public static final int TOTALDUR = 0;
    public static final int PROGRESS = 1;
    public static final int MILEAGE = 2;
    public static final int NEXTAPPT = 3;
    public static final int SETTING = 4;
    public static final int DIAGCODE = 5;
    public static final int DOB = 6;

    public static final int PANOTEAUTO = 0;
    public static final int PAOVERAUTH = 1;
    public static final int PAAUTOAUTHALLOC = 2;

    /**
     * Bit positions in _noteConfig read by the hasNote… methods; FULLDIAG and SVCCODE belong to
     * this set as well, even though they lack the NOTE prefix.
     */
    public static final int NOTESCAN = 0;
    public static final int NOTESIGN = 1;
    public static final int NOTECREDS = 2;
    public static final int NOTEMUSTREAD = 3;
    public static final int NOTEZERODEFAULTTIME = 4;
    public static final int FULLDIAG = 5;
    public static final int SVCCODE = 6;

    /**
     * Builds a record without child lists, which stay null. In this parameter order billMin comes
     * after billPON, unlike in the other constructor. needSync decides whether send will upload
     * the record.
     */
    public Client(int id, ProgramType.AppType appType, int user, PAStatusNew paStatusNew, PAStatusAuto paStatusAuto,
            BillType billType, int billTerms, int billCap, int billAdjust, FeeSchedule feeSchedule, int paCourtesy,
            String label, String title, String addr1, String addr2, String city, String state, String zipCode,
            String phone, String fax, CockpitLoad cockpit, VBitSet flags, VBitSet valueAdded, VBitSet paConfig,
            VBitSet noteConfig, VBitSet noteFields, String billTitle, String billAddr1, String billAddr2,
            String billCity, String billState, String billZip, String billPON, int billMin, String comments,
            boolean needSync)
    {
        _id = id;
        _appType = appType;
        _user = user;
        _cockpit = cockpit;
        _paStatusNew = paStatusNew;
        _paStatusAuto = paStatusAuto;
        _billTerms = billTerms;
        _billType = billType;
        _billCap = billCap;
        _billAdjust = billAdjust;
        _feeSchedule = feeSchedule;
        _paCourtesy = paCourtesy;

        _label = label;
        _title = title;
        _addr1 = addr1;
        _addr2 = addr2;
        _city = city;
        _state = state;
        _zipCode = zipCode;
        _phone = phone;
        _fax = fax;
        _flags = flags;
        _valueAdded = valueAdded;
        _paConfig = paConfig;
        _noteConfig = noteConfig;
        _noteFields = noteFields;
        _billTitle = billTitle;
        _billAddr1 = billAddr1;
        _billAddr2 = billAddr2;
        _billCity = billCity;
        _billState = billState;
        _billZip = billZip;
        _billPON = billPON;
        _billMin = billMin;
        _comments = comments;
        _needSync = needSync;
    }

    /**
     * Same as the first constructor plus the four child lists, which are stored as given; here
     * billMin sits right after paCourtesy, so the argument orders of the two constructors differ.
     */
    public Client(int id, ProgramType.AppType appType, int user, PAStatusNew paStatusNew, PAStatusAuto paStatusAuto,
            BillType billType, int billTerms, int billCap, int billAdjust, FeeSchedule feeSchedule, int paCourtesy,
            int billMin, String label, String title, String addr1, String addr2, String city, String state,
            String zipCode, String phone, String fax, CockpitLoad cockpit, VBitSet flags, VBitSet valueAdded,
            VBitSet paConfig, VBitSet noteConfig, VBitSet noteFields, String billTitle, String billAddr1,
            String billAddr2, String billCity, String billState, String billZip, String billPON, String comments,
            List<FacilityLogin> logins, List<Payscale2> payscales, List<Lookup> facilityNames, List<User> users,
            boolean needSync)
    {
        _id = id;
        _appType = appType;
        _user = user;
        _cockpit = cockpit;
        _paStatusNew = paStatusNew;
        _paStatusAuto = paStatusAuto;
        _billTerms = billTerms;
        _billType = billType;
        _billCap = billCap;
        _billAdjust = billAdjust;
        _billMin = billMin;
        _feeSchedule = feeSchedule;
        _paCourtesy = paCourtesy;

        _label = label;
        _title = title;
        _addr1 = addr1;
        _addr2 = addr2;
        _city = city;
        _state = state;
        _zipCode = zipCode;
        _phone = phone;
        _fax = fax;
        _flags = flags;
        _valueAdded = valueAdded;
        _paConfig = paConfig;
        _noteConfig = noteConfig;
        _noteFields = noteFields;
        _billTitle = billTitle;
        _billAddr1 = billAddr1;
        _billAddr2 = billAddr2;
        _billCity = billCity;
        _billState = billState;
        _billZip = billZip;
        _billPON = billPON;
        _comments = comments;

        _logins = logins;
        _payscales = payscales;
        _facilityNames = facilityNames;
        _users = users;
        _needSync = needSync;
    }

    public int getId()
    {
        return _id;
    }

    public int getUser()
    {
        return _user;
    }

    public BillType getInvoiceType()
    {
        return _billType;
    }

    public int getMonthlyCap()
    {
        return _billCap;
    }

    public int getMonthlyFee()
    {
        return _billAdjust;
    }

    public int getCourtesyPA()
    {
        return _paCourtesy;
    }

    public int getBillTerms()
    {
        return _billTerms;
    }

    public int getBillMin()
    {
        return _billMin;
    }

    public String getLabel()
    {
        return _label;
    }

    /**
     * Returns the label, which is what the table renderer and any toString-based list show for a
     * client.
     */
    public String toString()
    {
        return _label;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getAddr1()
    {
        return _addr1;
    }

    public String getAddr2()
    {
        return _addr2;
    }

    public String getCity()
    {
        return _city;
    }

    public String getState()
    {
        return _state;
    }

    public String getZipCode()
    {
        return _zipCode;
    }

    public String getBillTitle()
    {
        return _billTitle;
    }

    public String getBillAddr1()
    {
        return _billAddr1;
    }

    public String getBillAddr2()
    {
        return _billAddr2;
    }

    public String getBillCity()
    {
        return _billCity;
    }

    public String getBillState()
    {
        return _billState;
    }

    public String getBillZip()
    {
        return _billZip;
    }

    public String getBillPON()
    {
        return _billPON;
    }

    public String getComments()
    {
        return _comments;
    }

    public String getPhone()
    {
        return _phone;
    }

    public String getFax()
    {
        return _fax;
    }

    public VBitSet getNoteFields()
    {
        return _noteFields;
    }

    /**
     * The index is a bit position in _noteFields; the set must not be null.
     */
    public boolean getNoteFields(int index)
    {
        return _noteFields.get(index);
    }

    public VBitSet getPAConfig()
    {
        return _paConfig;
    }

    public boolean getPAConfig(int index)
    {
        return _paConfig.get(index);
    }

    public VBitSet getFlags()
    {
        return _flags;
    }

    public boolean getFlags(int index)
    {
        return _flags.get(index);
    }

    public VBitSet getValueAdded()
    {
        return _valueAdded;
    }

    public boolean getValueAdded(int index)
    {
        return _valueAdded.get(index);
    }

    public VBitSet getNoteConfig()
    {
        return _noteConfig;
    }

    public boolean getNoteConfig(int index)
    {
        return _noteConfig.get(index);
    }

    public ProgramType.AppType getAppType()
    {
        return _appType;
    }

    public CockpitLoad getCockpit()
    {
        return _cockpit;
    }

    public FeeSchedule getFeeSchedule()
    {
        return _feeSchedule;
    }

    public PAStatusNew getNewStatusPA()
    {
        return _paStatusNew;
    }

    public PAStatusAuto getAutoStatusPA()
    {
        return _paStatusAuto;
    }

    public List<FacilityLogin> getLogins()
    {
        return _logins;
    }

    public List<Payscale2> getPayscales()
    {
        return _payscales;
    }

    public List<Lookup> getFacilityNames()
    {
        return _facilityNames;
    }

    public List<User> getUsers()
    {
        return _users;
    }

    /**
     * Returns this client's label when user matches _user and null for any other value, so callers
     * can treat null as no match.
     */
    public String getUser(int user)
    {
        return user == _user ? toString() : null;
    }

    /**
     * Returns a new renderer on each call. It draws whatever the base renderer draws but replaces
     * the text with value.toString(), so a Client cell shows its label and an enum cell shows its
     * description.
     */
    public static TableCellRenderer getRenderer()
    {
        return new DefaultTableCellRenderer()
        {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column)
            {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                ((JLabel)c).setText(value.toString());
                return c;
            }
        };
    }

    /**
     * Builds a placeholder with id 0, user 0 and label " *ANY*". The leading space makes it sort
     * ahead of labels that start with a letter or digit under compareTo. validate rejects it with
     * "User may not be zero", and send skips it because needSync is false.
     */
    public static Client getBogus()
    {
        return new Client(0, ProgramType.AppType.MILAN, 0, PAStatusNew.PROPOSED, PAStatusAuto.PREAPPROVED,
                BillType.SCHEDULEPAID, 0, 0, 0, FeeSchedule.STANDARD1, 0, " *ANY*", " *ANY*", "", "", "", "", "", "",
                "", null, null, null, null, null, null, "", "", "", "", "", "", "", 0, "", false);
    }

    public Object validate()
    {
        if (_label.length() == 0)
            return "Name may not be blank";
        if (_title.length() == 0)
            return "Title may not be blank";
        if (_user == 0)
            return "User may not be zero";
        if (_addr1.length() == 0)
            return "Address may not be blank";
        if (_city.length() == 0)
            return "City may not be blank";
        if (_state.length() == 0)
            return "State may not be blank";
        if (_phone.length() == 0)
            return "Phone may not be blank";
        if (_zipCode.length() == 0)
            return "Zip code may not be blank";
        if (_billAddr1.length() == 0)
            return "Billing address may not be blank";
        if (_billCity.length() == 0)
            return "Billing city may not be blank";
        if (_billState.length() == 0)
            return "Billing state may not be blank";
        if (_billZip.length() == 0)
            return "Billing zip code may not be blank";

        return null;
    }

    /**
     * Compares every stored field: strings with equals, ints and enums with ==, and the five bit
     * sets with a null-aware check. The child lists are not compared. The string fields on this
     * side must be non-null.
     */
    public boolean equals(Client client)
    {
        if (client == null)
            return false;

        if (_id != client._id)
            return false;

        if (_appType != client._appType)
            return false;

        if (_user != client._user)
            return false;

        if (_billMin != client._billMin)
            return false;

        if (!_label.equals(client._label))
            return false;

        if (!_title.equals(client._title))
            return false;

        if (!_addr1.equals(client._addr1))
            return false;

        if (!_addr2.equals(client._addr2))
            return false;

        if (!_city.equals(client._city))
            return false;

        if (!_state.equals(client._state))
            return false;

        if (!_zipCode.equals(client._zipCode))
            return false;

        if (!_phone.equals(client._phone))
            return false;

        if (!_fax.equals(client._fax))
            return false;

        if (!_billTitle.equals(client._billTitle))
            return false;

        if (!_billAddr1.equals(client._billAddr1))
            return false;

        if (!_billAddr2.equals(client._billAddr2))
            return false;

        if (!_billCity.equals(client._billCity))
            return false;

        if (!_billState.equals(client._billState))
            return false;

        if (!_billZip.equals(client._billZip))
            return false;

        if (!_billPON.equals(client._billPON))
            return false;

        if (!_comments.equals(client._comments))
            return false;

        if (_cockpit != client._cockpit)
            return false;

        if (_billType != client._billType)
            return false;

        if (_billTerms != client._billTerms)
            return false;

        if (_billCap != client._billCap)
            return false;

        if (_feeSchedule != client._feeSchedule)
            return false;

        if (_paCourtesy != client._paCourtesy)
            return false;

        if (_billAdjust != client._billAdjust)
            return false;

        if (_paStatusAuto != client._paStatusAuto)
            return false;

        if (_paStatusNew != client._paStatusNew)
            return false;

        // Fails when exactly one side is null or when both are set and differ; two nulls count as
        // equal. The same pattern repeats for the four sets below.
        if ((_noteFields != null && client._noteFields == null) || (_noteFields == null && client._noteFields != null)
                || (_noteFields != null && !_noteFields.equals(client._noteFields)))
            return false;

        if ((_noteConfig != null && client._noteConfig == null) || (_noteConfig == null && client._noteConfig != null)
                || (_noteConfig != null && !_noteConfig.equals(client._noteConfig)))
            return false;

        if ((_flags != null && client._flags == null) || (_flags == null && client._flags != null)
                || (_flags != null && !_flags.equals(client._flags)))
            return false;

        if ((_valueAdded != null && client._valueAdded == null) || (_valueAdded == null && client._valueAdded != null)
                || (_valueAdded != null && !_valueAdded.equals(client._valueAdded)))
            return false;

        if ((_paConfig != null && client._paConfig == null) || (_paConfig == null && client._paConfig != null)
                || (_paConfig != null && !_paConfig.equals(client._paConfig)))
            return false;

        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Client && equals((Client)obj);
    }

    /**
     * Combines only cockpit, app type, user, address-1 length, fee schedule and bill type, all of
     * which equals also compares, so equal clients get equal hashes. Example: cockpit id 1, app
     * type id 2, user 5, address length 10, fee schedule id 5 and bill type id 3 give 3·(1+1)=6,
     * +2=8, ·3+5=29, ·3+10=97, ·3+5=296, ·3+3=891.
     */
    public int hashCode()
    {
        return 3
                * (3 * (3 * (3 * (3 * (1 + _cockpit.getId()) + _appType.getId()) + _user) + _addr1.length()) + _feeSchedule
                        .getId()) + _billType.getId();
    }

    /**
     * Case-insensitive label order, so "north" and "North" compare as 0 even when other fields
     * differ.
     */
    public int compareTo(Client cl)
    {
        return _label.compareToIgnoreCase(cl.getLabel());
    }

    /**
     * Uploads the record as request Milan_PutClient version 1, and returns at once when needSync
     * is false.
     */
    public void send(HTTPComm comm) throws Exception
    {
        if (!_needSync)
            return;

        // transaction code
        Transaction.log("Milan_PutClient", 1, "Send");

        DataOutput out = comm.getOutput("Milan_PutClient", 1);

        // Wire layout: thirteen ints (enums as their getId values), then seventeen UTF strings,
        // then the five bit sets in the order flags, paConfig, noteConfig, noteFields, valueAdded.
        // The reading side must use the same order. writeUTF throws if a string encodes to more
        // than 65535 bytes.
        out.writeInt(_id);
        out.writeInt(_appType.getId());
        out.writeInt(_user);
        out.writeInt(_paStatusNew.getId());
        out.writeInt(_paStatusAuto.getId());
        out.writeInt(_billType.getId());
        out.writeInt(_billTerms);
        out.writeInt(_billCap);
        out.writeInt(_billAdjust);
        out.writeInt(_feeSchedule.getId());
        out.writeInt(_paCourtesy);
        out.writeInt(_cockpit.getId());
        out.writeInt(_billMin);

        out.writeUTF(_label);
        out.writeUTF(_title);
        out.writeUTF(_addr1);
        out.writeUTF(_addr2);
        out.writeUTF(_city);
        out.writeUTF(_state);
        out.writeUTF(_zipCode);
        out.writeUTF(_phone);
        out.writeUTF(_fax);
        out.writeUTF(_billTitle);
        out.writeUTF(_billAddr1);
        out.writeUTF(_billAddr2);
        out.writeUTF(_billCity);
        out.writeUTF(_billState);
        out.writeUTF(_billZip);
        out.writeUTF(_billPON);
        out.writeUTF(_comments);
        _flags.send(out);
        _paConfig.send(out);
        _noteConfig.send(out);
        _noteFields.send(out);
        _valueAdded.send(out);

        // The reply header's detail code replaces the id, so a record sent with id 0 takes
        // whatever id the reply carries.
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;

        // Cleared last, so an exception from any write or from the header read leaves the record
        // marked for another send.
        _needSync = false;
    }

    /**
     * Reads bit NOTESCAN of _noteConfig through getNoteConfig; the other has… methods below do the
     * same with their own constants.
     */
    public boolean hasNoteScan()
    {
        return getNoteConfig().get(NOTESCAN);
    }

    public boolean hasNoteSign()
    {
        return getNoteConfig().get(NOTESIGN);
    }

    public boolean hasNoteCreds()
    {
        return getNoteConfig().get(NOTECREDS);
    }

    public boolean hasNoteMustRead()
    {
        return getNoteConfig().get(NOTEMUSTREAD);
    }

    public boolean hasNoteZeroDefaultTime()
    {
        return getNoteConfig().get(NOTEZERODEFAULTTIME);
    }

    public boolean hasNoteFullDiag()
    {
        return getNoteConfig().get(FULLDIAG);
    }

    public boolean hasNoteSvcCode()
    {
        return getNoteConfig().get(SVCCODE);
    }

    /**
     * The enum id is used directly as the bit position in _valueAdded; for example, SCANS checks
     * bit 4.
     */
    public boolean hasValueAdded(ValueAdded added)
    {
        return getValueAdded().get(added.getId());
    }

    /**
     * Each enum here pairs an explicit numeric id, which send writes, with display text returned
     * by toString.
     */
    public static enum PAStatusAuto
    {

        PREAPPROVED(1, "Preapproved"), FINAL(2, "Final");

        private PAStatusAuto(int id, String desc)
        {
            _id = id;
            _desc = desc;
        }

        @Override
        public String toString()
        {
            return _desc;
        }

        public int getId()
        {
            return _id;
        }

        private int _id;
        private String _desc;

    };

    public static enum PAStatusNew
    {

        REVIEW(1, "Review"), PROPOSED(2, "Proposed");

        private PAStatusNew(int id, String desc)
        {
            _id = id;
            _desc = desc;
        }

        @Override
        public String toString()
        {
            return _desc;
        }

        public int getId()
        {
            return _id;
        }

        private int _id;
        private String _desc;
    };

    /**
     * Ids 1 to 4 go on the wire through getId; toString gives the text without spaces, so
     * SCHEDULEPAID shows as SchedulePaid.
     */
    public static enum BillType
    {

        STANDARD(1, "Standard"), FLATFEE(2, "FlatFee"), SCHEDULEPAID(3, "SchedulePaid"), SCHEDULEBILLED(4,
                "ScheduleBilled");

        private BillType(int id, String desc)
        {
            _id = id;
            _desc = desc;
        }

        @Override
        public String toString()
        {
            return _desc;
        }

        public int getId()
        {
            return _id;
        }

        private int _id;
        private String _desc;
    };

    /**
     * Each constant carries an explicit id from 1 to 11, so getId does not depend on declaration
     * position; toString gives the label shown in lists.
     */
    public static enum FeeSchedule
    {

        EPSDT95(1, "EPSDT 9.5%"), EPSDT7(2, "EPSDT 7.0%"), NOCHARGE(3, "No Charge"), ELIGIBILITY(4, "Eligibility"), STANDARD1(
                5, "Standard 1.0%"), EPSDT5(6, "EPSDT 5.0%"), EPSDT3(7, "EPSDT 3.0%"), MANAGED125(8, "DVNS UW 125"), MANAGED150(
                9, "DVNS UW 150"), MANAGED175(10, "DVNS UW 175"), MANAGED200(11, "DVNS UW 200");

        private FeeSchedule(int id, String desc)
        {
            _id = id;
            _desc = desc;
        }

        @Override
        public String toString()
        {
            return _desc;
        }

        public int getId()
        {
            return _id;
        }

        private int _id;
        private String _desc;
    };

    /**
     * BOTH, REFRESH and NONE map to ids 1, 2 and 3.
     */
    public static enum CockpitLoad
    {

        BOTH(1, "Both"), REFRESH(2, "Refresh"), NONE(3, "None");

        private CockpitLoad(int id, String desc)
        {
            _id = id;
            _desc = desc;
        }

        @Override
        public String toString()
        {
            return _desc;
        }

        public int getId()
        {
            return _id;
        }

        private int _id;
        private String _desc;
    };

    /**
     * Ids run from 0 to 6 and serve as bit positions for hasValueAdded.
     */
    public static enum ValueAdded
    {

        TIMESHEETS(0, "TimeSheets"),
        CASHPAY(1, "CashPay"),
        SCHEDULING(2, "Scheduling"),
        FORMS(3, "Forms"),
        SCANS(4, "Scans"),
        FILES(5, "Files"),
        TPSBACKUP(6, "TPSBackup");

        private ValueAdded(int id, String desc)
        {
            _id = id;
            _desc = desc;
        }

        @Override
        public String toString()
        {
            return _desc;
        }

        public int getId()
        {
            return _id;
        }

        private int _id;
        private String _desc;
    };
}
