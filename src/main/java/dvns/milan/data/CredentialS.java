/*
 * Lists therapist credentials whose expiry date is before a given date, and supplies the column
 * layout for showing them in a table. build takes the therapists the session gives for the date
 * and, for each one, scans every credential ACL from the session. It keeps the entries whose item
 * B is that therapist's id, whose item C is 0 and whose expiry is before the date. The credential
 * is looked up by item A among the session's credentials. The result is sorted with the earliest
 * expiry first.
 */
package dvns.milan.data;

import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.IdUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class CredentialS implements Serializable, TableObject, dvns.milan.data.HasTherapist, Comparable<CredentialS> {

    private Therapist _therapist;
    private Lookup _credential;
    private LocalDate _expires;

    private CredentialS(Therapist therapist, Lookup credential, LocalDate expires) {
        _therapist = therapist;
        _credential = credential;
        _expires = expires;
    }

    @Override
    public Therapist getTherapist() {
        return _therapist;
    }

    @Override
    public String toString() {
        return _therapist + ": " + _credential;
    }
    // Comparable

    @Override
    public int compareTo(CredentialS cr) {
        // Earliest expiry comes first, and entries with the same expiry are ordered by therapist.
        int i = _expires.compareTo(cr._expires);
        if (i == 0) {
            i = _therapist.compareTo(cr._therapist);
        }
        return i;
    }
//TableObject

    public static int getTableColumnCount() {
        return 3;
    }

    /**
     * Any column outside 0 to 2 throws, while the name and width methods return "Invalid column"
     * or -1 instead.
     */
    public static Class getTableColumnClass(int c) {
        switch (c) {
            case 0:
                return String.class;
            case 1:
                return String.class;
            case 2:
                return RenderLocalDate.class;
            default:
                throw new RuntimeException("Invalid column");
        }
    }

    public static String getTableColumnName(int c) {
        switch (c) {
            case 0:
                return "Therapist";
            case 1:
                return "Credential";
            case 2:
                return "Expires";
            default:
                return "Invalid column";
        }
    }

    public static int getTableColumnWidth(int c) {
        switch (c) {
            case 0:
            case 1:
                // Columns 0 and 1 share the same width of 450.
                return 450;
            case 2:
                return 75;
            default:
                return -1;
        }
    }

    @Override
    public Object getTableField(int c) {
        switch (c) {
            case 0:
                return _therapist.toString();
            case 1:
                return _credential.toString();
            case 2:
                return _expires;
            default:
                return "Invalid column";
        }
    }

    public static List<CredentialS> build(Session session, LocalDate date) {
        List<CredentialS> l = new ArrayList<>();
        List<Lookup> credentials = session.getCredentials();
        List<Therapist> therapists = session.getUserTherapists(date);
        for (Therapist th : therapists) {
            for (ACL acl : session.getCredentialThera()) {
                // This test does not depend on the ACL: a user with ALL access passes for every
                // therapist, and any other user passes only for therapists the session has on the
                // date.
                if (session.getUser().getAccess() == User.Access.ALL || session.hasTherapist(th, date)) {
                    if (acl.getItemB() == th.getId()) {
                        if (acl.getItemC() == 0) {
                            // isBefore is strict, so a credential that expires on the date itself
                            // is left out.
                            if (acl.getExpires().isBefore(date)) {
                                // IdUtils.find looks up item A as an id in the session's
                                // credential list.
                                l.add(new CredentialS(th, IdUtils.find(credentials, acl.getItemA()), acl.getExpires()));
                            }
                        }
                    }
                }
            }
        }
        // Uses compareTo, that is, expiry date and then therapist.
        Collections.sort(l);
        return l;
    }
}
