/*
 * Represents a notice posted to users, with a status, a severity, four timestamps each paired with
 * a time zone, a subject, a body and the roles and facilities it targets. load reads notices from
 * the server over HTTPComm and builds them with the sync flag off. setPurged marks a notice for
 * sync, and send then posts it with Milan_PutNotice and takes the id the server returns. setStatus
 * posts a status change on its own, validate checks a notice against the session before posting,
 * and compareTo and the table methods order and show notices in a list.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Id;
import dvns.gui.table.RenderDateTime;
import dvns.gui.table.TableObject;
import dvns.milan.data.ProgramType.AppType;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class Notice
    implements Id, Serializable, TableObject, Comparable<Notice>
{
    /**
     * The id is what setStatus sends; compareTo uses declaration order, so UNREAD sorts before
     * READ and READ before DELETED.
     */
    public enum Status
    {
        UNREAD (0, "Unread"),
        READ   (1, "Read"),
        DELETED(2, "Deleted");

        private int _id;
        private String _desc;
        private Status(int id, String desc)
        {
            _id = id;
            _desc = desc;
        }
        public int getId()
        {
            return _id;
        }
        public String toString()
        {
            return _desc;
        }
    }

    /**
     * send writes the id plus one and load subtracts one before indexing values(), so declaration
     * order must stay aligned with the ids 0 to 2.
     */
    public enum Severity
    {
        INFO   (0, "Info"),
        WARN   (1, "Warn"),
        SYSTEM (2, "System");

        private int _id;
        private String _desc;
        private Severity(int id, String desc)
        {
            _id = id;
            _desc = desc;
        }
        public int getId()
        {
            return _id;
        }
        public String toString()
        {
            return _desc;
        }
    }

    private int _id;
    /**
     * 0 when built, 1 after setPurged; it is sent to the server and is part of equals.
     */
    private int _purge;
    private AppType _appType;
    private Client _client;
    private User _postedBy;
    private Status _status;
    private Severity _severity;
    private DateTime _posted;
    private DateTime _effective;
    private DateTime _locked;
    private DateTime _expires;
    private CustomTimeZone _postedTZ;
    private CustomTimeZone _effectiveTZ;
    private CustomTimeZone _lockedTZ;
    private CustomTimeZone _expiresTZ;
    private String _subject;
    private String _body;
    private List<User.MainRole> _roles;
    private List<Facility> _facilities;
    /**
     * True when send should post this notice; load builds notices with it false, and send clears
     * it after a reply is processed.
     */
    private boolean _needSync;

    public Notice(int id, AppType appType, Client client, User postedBy,
                  Status status, Severity severity,
                  DateTime posted, DateTime effective, DateTime locked, DateTime expires,
                  CustomTimeZone postedTZ, CustomTimeZone effectiveTZ,
                  CustomTimeZone lockedTZ, CustomTimeZone expiresTZ,
                  String subject, String body,
                  List<User.MainRole> roles, List<Facility> facilities, boolean needSync)
    {
        _id = id;
        _purge = 0;
        _appType = appType;
        _client = client;
        _postedBy = postedBy;
        _status = status;
        _severity = severity;
        _postedTZ = postedTZ;
        _effectiveTZ = effectiveTZ;
        _lockedTZ = lockedTZ;
        _expiresTZ = expiresTZ;
        _posted = posted;
        _effective = effective;
        _locked = locked;
        _expires = expires;
        _subject = subject;
        _body = body;
        _roles = roles;
        _facilities = facilities;
        _needSync = needSync;
    }

    public int getId()
    {
        return _id;
    }

    public AppType getAppType()
    {
        return _appType;
    }

    public Client getClient()
    {
        return _client;
    }

    public User getPostedBy()
    {
        return _postedBy;
    }

    public Severity getSeverity()
    {
        return _severity;
    }

    public Status getStatus()
    {
        return _status;
    }

    public DateTime getPostedOn()
    {
        return _posted;
    }

    public DateTime getEffective()
    {
        return _effective;
    }

    public DateTime getLocked()
    {
        return _locked;
    }

    public DateTime getExpires()
    {
        return _expires;
    }

    public CustomTimeZone getPostedTZ()
    {
        return _postedTZ;
    }

    public CustomTimeZone getEffectiveTZ()
    {
        return _effectiveTZ;
    }

    public CustomTimeZone getLockedTZ()
    {
        return _lockedTZ;
    }

    public CustomTimeZone getExpiresTZ()
    {
        return _expiresTZ;
    }

    public String getSubject()
    {
        return _subject;
    }

    public String getBody()
    {
        return _body;
    }

    public List<User.MainRole> getRoles()
    {
        return _roles;
    }

    public List<Facility> getFacilities()
    {
        return _facilities;
    }

    public String toString()
    {
        return _id + ":" + _subject;
    }

    /**
     * App type, client and poster are compared by id rather than by object, and the other fields
     * by value; only the locked time may be null on both sides.
     */
    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (o == null)
            return false;

        if (!(o instanceof Notice))
            return false;

        Notice n = (Notice) o;
        if (_id != n._id)
            return false;

        if (_purge != n._purge)
            return false;

        if (_appType.getId() != n._appType.getId())
            return false;

        if (_client.getId() != n._client.getId())
            return false;

        if (_postedBy.getId() != n._postedBy.getId())
            return false;

        if (_severity != n._severity)
            return false;

        if (_status != n._status)
            return false;

        if (!_posted.equals(n._posted))
            return false;

        if (!_effective.equals(n._effective))
            return false;

        if (_locked == null ? n._locked != null : !_locked.equals(n._locked))
            return false;

        if (!_expires.equals(n._expires))
            return false;

        if (!_postedTZ.equals(n._postedTZ))
            return false;

        if (!_effectiveTZ.equals(n._effectiveTZ))
            return false;

        if (!_lockedTZ.equals(n._lockedTZ))
            return false;

        if (!_expiresTZ.equals(n._expiresTZ))
            return false;

        if (!_subject.equals(n._subject))
            return false;

        if (!_body.equals(n._body))
            return false;

        if (!_roles.equals(n._roles))
            return false;

        if (!_facilities.equals(n._facilities))
            return false;

        return true;
    }

    /**
     * Returns the first failing message or null. Required fields come first, and expires must not
     * be earlier than now. Sessions that are not system sessions also may not set a lock or SYSTEM
     * severity, and must post for their own client and its app type.
     */
    public Object validate(Session session)
    {
        if (_appType == null)
            return "Invalid AppType for notice";

        if (_client == null)
            return "Invalid Client for notice";

        if (_postedBy == null)
            return "Invalid Posted By for notice";

        if (_severity == null)
            return "Invalid Severity for notice";

        if (_status == null)
            return "Invalid Status for notice";

        if (_posted == null)
            return "Invalid Posted date for notice";

        if (_effective == null)
            return "Invalid Effective date for notice";

        if (_expires == null || _expires.isBefore(new DateTime()))
            return "Invalid Expires date for notice";

        if (_subject == null || _subject.length() == 0)
            return "You must enter a subject for the notice";

        if (_body == null || _body.length() == 0)
            return "You must enter the body of the notice";

        if (_roles == null || _roles.size() < 1)
            return "You must select at least one role";

        if (_facilities == null || _facilities.size() < 1)
            return "You must select at least one facility";

        if (!session.isSystem())
        {
            if (_locked != null)
                return "Invalid Locked for notice";

            if (_severity == Severity.SYSTEM)
                return "Invalid Severity for notice";

            if (_appType.getId() != session.getUser().getClient().getAppType().getId())
                return "Invalid AppType for notice";

            if (_client.getId() != session.getUser().getClient().getId())
                return "Invalid Client for notice";
        }

        // At least one listed facility must have id 0, which passes for any session, or be held by
        // the session today.
        boolean good = false;
        for (Facility f : _facilities)
        {
            if (f.getId() == 0 || session.hasFacility(f, new LocalDate()))
                good = true;
        }

        if (!good)
            return "At least one facility must be valid for you";

        good = false;
        // A role passes when its id is 0 or it is the user's own main role.
        for (User.MainRole r : _roles)
        {
            if (r.getId() == 0 || r == session.getUser().getMainRole())
                good = true;
        }

        if (!good)
            return "At least one role must be valid for you";

        return null;
    }

    /**
     * Orders by status in declaration order, then severity highest first, then posted time newest
     * first, then subject ignoring case, then id. For example, two unread notices of equal
     * severity sort with the more recently posted one first.
     */
    public int compareTo(Notice n)
    {
        int r = _status.compareTo(n._status);
        if (r != 0)
            return r;

        r = 0 - _severity.compareTo(n._severity);
        if (r != 0)
            return r;

        r = 0 - _posted.compareTo(n._posted);
        if (r != 0)
            return r;

        r = _subject.compareToIgnoreCase(n._subject);
        if (r != 0)
            return r;

        r = _id - n._id;
        return r;
    }

    /**
     * Only the id is used; equal notices have equal ids, so this agrees with equals.
     */
    public int hashCode()
    {
        return _id;
    }

    private static final String[] _headers = new String [] {
        "Status",
        "Severity",
        "PostedBy",
        "PostedAt",
        "Subject"
    };

    public static int getTableColumnCount()
    {
        return _headers.length;
    }

    /**
     * Column 3 reports RenderDateTime as its class, while getTableField returns the DateTime
     * itself; unknown columns give Object.class.
     */
    public static Class getTableColumnClass(int column)
    {
        switch (column)
        {
        case 0: return Status.class;
        case 1: return Severity.class;
        case 2: return User.class;
        case 3: return RenderDateTime.class;
        case 4: return String.class;
        }
        return Object.class;
    }

    public static String getTableColumnName(int column)
    {
        return _headers[column];
    }

    public Object getTableField(int column)
    {
        switch (column)
        {
        case 0: return _status;
        case 1: return _severity;
        case 2: return _postedBy;
        case 3: return _posted;
        case 4: return _subject;
        }
        return "unknown";
    }

    public static int getTableColumnWidth(int column)
    {
        switch (column)
        {
        case 0: return 20;
        case 1: return 20;
        case 2: return 60;
        case 3: return 120;
        case 4: return 280;
        }
        return -1;
    }

    // comm methods

    public void setPurged()
    {
        // The removal reaches the server only on the next send, which the flag enables.
        _purge = 1;
        _needSync = true;
    }

    public void setStatus(HTTPComm comm, Status status)
        throws Exception
    {
        // The field changes before the request is made, so it stays changed even if the exchange
        // throws.
        _status = status;

        // The request carries only the notice id and the status id; the reply header is read to
        // complete the exchange.
        Transaction.log("Milan_SetNoticeStatus", 1, "Send");
        DataOutput out = comm.getOutput("Milan_SetNoticeStatus", 1);
        out.writeInt(_id);
        out.writeInt(_status.getId());

        Transaction.processReturnHeader(comm.getInput(), 1);
    }

    public void send(HTTPComm comm)
        throws Exception
    {
        // Notices with nothing to post are skipped, including those just built by load.
        if (!_needSync)
            return;

        Transaction.log("Milan_PutNotice", 1, "Send");
        final DataOutput out = comm.getOutput("Milan_PutNotice", 1);
        out.writeInt(_id);
        out.writeInt(_purge);
        out.writeInt(_appType.getId());
        out.writeInt(_client.getId());
        out.writeInt(_postedBy.getId());
        // Severity goes out one higher than its enum id; load undoes this.
        out.writeInt(_severity.getId() + 1);
        // A missing time zone is sent as 4.
        out.writeInt(_postedTZ == null ? 4 : _postedTZ.getId());
        out.writeInt(_effectiveTZ == null ? 4 : _effectiveTZ.getId());
        out.writeInt(_lockedTZ == null ? 4 : _lockedTZ.getId());
        out.writeInt(_expiresTZ == null ? 4 : _expiresTZ.getId());
        out.writeUTF(DateUtils.localDateTimeToUTC(_posted));
        out.writeUTF(DateUtils.localDateTimeToUTC(_effective));
        out.writeUTF(DateUtils.localDateTimeToUTC(_locked));
        out.writeUTF(DateUtils.localDateTimeToUTC(_expires));
        out.writeUTF(_subject);
        out.writeUTF(_body);
        // Role ids and then facility ids each end with -1, which load reads back as the end of
        // each list.
        for (User.MainRole r : _roles)
            out.writeInt(r.getId());
        out.writeInt(-1);
        for (Facility f : _facilities)
            out.writeInt(f.getId());
        out.writeInt(-1);

        // The reply's detail code becomes the id, so a new notice takes the id the server assigns;
        // if processing the reply throws, the flag stays set and a later send tries again.
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;

        _needSync = false;
    }

    public static List<Notice> load(Session session, HTTPComm comm)
        throws Exception
    {
        Transaction.log("Milan_GetNotices", 1);
        comm.getOutput("Milan_GetNotices", 1);
        final DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);

        List<Notice> ret = new ArrayList<Notice>();

        // get each record
        int id;
        // A record id of 0 marks the end of the records.
        while ((id = in.readInt()) != 0)
        {
            int c_id = in.readInt();
            int readBy = in.readInt();
            int trashed = in.readInt();
            // App type is read as a direct index into values(), while severity arrives one higher
            // and is shifted back.
            AppType appType = AppType.values()[in.readInt()];
            User postedBy = session.getUser(in.readInt());
            Severity severity = Severity.values()[in.readInt() - 1];
            CustomTimeZone posted_tz = session.getTimeZoneById(in.readInt());
            CustomTimeZone effective_tz = session.getTimeZoneById(in.readInt());
            CustomTimeZone locked_tz = session.getTimeZoneById(in.readInt());
            CustomTimeZone expires_tz = session.getTimeZoneById(in.readInt());
            DateTime posted = DateUtils.UTF2DateTime(in.readUTF(), posted_tz.getZone());
            DateTime effective = DateUtils.UTF2DateTime(in.readUTF(), effective_tz.getZone());
            DateTime locked = DateUtils.UTF2DateTime(in.readUTF(), locked_tz.getZone());
            DateTime expires = DateUtils.UTF2DateTime(in.readUTF(), expires_tz.getZone());
            String subject = in.readUTF();
            String body = in.readUTF();

            // Status is derived from the flags, and trashed wins over read: trashed 1 and readBy 2
            // gives DELETED, trashed 0 and readBy 2 gives READ, and both 0 gives UNREAD.
            Status status = Status.UNREAD;
            if (trashed > 0)
                status = Status.DELETED;
            else if (readBy > 0)
                status = Status.READ;

            // A notice for another client gets Client.getBogus() instead of the user's client.
            Client c = session.getUser().getClient();
            if (c.getId() != c_id)
                c = Client.getBogus();

            List<User.MainRole> roles = new ArrayList<User.MainRole>();
            int role;
            // Any negative value ends a list; each role value indexes MainRole.values().
            while ((role = in.readInt()) >= 0)
                roles.add(User.MainRole.values()[role]);

            List<Facility> facilities = new ArrayList<Facility>();
            int f_id;
            while ((f_id = in.readInt()) >= 0)
            {
                // Facility id 0 is stored as Facility.getBogus() rather than looked up in the
                // session.
                if (f_id == 0)
                    facilities.add(Facility.getBogus());
                else
                    facilities.add(session.getFacility(f_id));
            }

            // Loaded notices start with needSync false, so send skips them until setPurged marks
            // them.
            Notice n = new Notice(id, appType, c, postedBy, status, severity,
                                  posted, effective, locked, expires,
                                  posted_tz, effective_tz, locked_tz, expires_tz,
                                  subject, body, roles, facilities, false);
            ret.add(n);
        }

        // The result is sorted with IdUtils.OrderById, not by compareTo.
        Collections.sort(ret, new IdUtils.OrderById());

        return ret;
    }
}
