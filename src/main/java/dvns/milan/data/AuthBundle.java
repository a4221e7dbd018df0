/*
 * Describes an authorization bundle read from the server. Each bundle holds its payor, an age
 * range, billing basis, duration, location, total type, validity dates, and the codes it covers
 * with their maximum usage. load reads every bundle in one call into an unmodifiable list sorted
 * by id. The static helpers pick a bundle for an authorization from the session's bundles and
 * bundle levels, and check whether an authorization's bundle fits its payor on a date. Each of the
 * four enums carries one-based ids, and the stream constructor turns those ids into indexes into
 * values().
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

public class AuthBundle implements Id, Serializable, Comparable<AuthBundle> {

	/**
	 * Ids run from 1 upward in declaration order, as in the other enums, and the stream
	 * constructor relies on that when it maps a byte b to values()[b - 1].
	 */
	public static enum BillBasis {
		MIN15(1, "15 Min"), MIN60(2, "60 Min"), SESSION(3, "Session");

		private int _id;
		private String _desc;

		private BillBasis(int id, String desc) {
			_id = id;
			_desc = desc;
		}

		public int getId() {
			return _id;
		}

		public String toString() {
			return _desc;
		}
	}

	public static enum Duration {
		EXTENT(1, "Extent"), MONTH(2, "Month");

		private int _id;
		private String _desc;

		private Duration(int id, String desc) {
			_id = id;
			_desc = desc;
		}

		public int getId() {
			return _id;
		}

		public String toString() {
			return _desc;
		}
	}

	public static enum Location {
		ONSITE(1, "On-Site"), HOME(2, "Home"), OFFSITE(3, "Off-Site");

		private int _id;
		private String _desc;

		private Location(int id, String desc) {
			_id = id;
			_desc = desc;
		}

		public int getId() {
			return _id;
		}

		public String toString() {
			return _desc;
		}
	}

	public static enum TotalType {
		UNITS(1, "Units"), MONEY(2, "Money"), NONE(3, "None");

		private int _id;
		private String _desc;

		private TotalType(int id, String desc) {
			_id = id;
			_desc = desc;
		}

		public int getId() {
			return _id;
		}

		public String toString() {
			return _desc;
		}
	}

	/**
	 * One code covered by the bundle, read as a code id resolved through the session and then its
	 * maximum usage.
	 */
	public static class Detail implements Id, Serializable {

		private int _id;
		private Code _code;
		private int _maxUsage;

		public Detail(Session session, int id, DataInput dis) throws Exception {
			_id = id;
			_code = session.getCode(dis.readInt());
			_maxUsage = dis.readInt();
		}

		public int getId() {
			return _id;
		}

		public Code getCode() {
			return _code;
		}

		public int getMaxUsage() {
			return _maxUsage;
		}

	}

	private int _id;
	private Payor _payor;
	private String _name;
	private String _title;
	private int _minAge;
	private int _maxAge;
	private int _total;
	private BillBasis _billBasis;
	private Duration _duration;
	private Location _location;
	private TotalType _totalType;
	private LocalDate _effective;
	private LocalDate _expires;
	private List<Detail> _details;
	private boolean _stillValid;
	

	/**
	 * Caps that getRehabCap returns for the three named groups of bundle names.
	 */
	public final static int PG042_REHABCAP = 32;
	public final static int PG043_REHABCAP = 48;
	public final static int PG044_REHABCAP = 64;

	/**
	 * Reads the payor id, total, min and max age, four enum bytes, name, title, and effective and
	 * expiry dates. It then reads Detail records, each led by a nonzero id, until a 0. An enum
	 * byte of 0, or one past the number of constants, throws ArrayIndexOutOfBoundsException.
	 */
	public AuthBundle(Session session, int i, DataInput dis) throws Exception {
		_id = i;
		_payor = session.getPayor(dis.readInt());
		_total = dis.readInt();
		_minAge = dis.readInt();
		_maxAge = dis.readInt();
		_billBasis = BillBasis.values()[dis.readByte() - 1];
		_duration = Duration.values()[dis.readByte() - 1];
		_location = Location.values()[dis.readByte() - 1];
		_totalType = TotalType.values()[dis.readByte() - 1];
		_name = dis.readUTF();
		_title = dis.readUTF();
		_effective = DateUtils.UTF2LocalDate(dis.readUTF());
		_expires = DateUtils.UTF2LocalDate(dis.readUTF());
		int eid;
		_details = new ArrayList<Detail>();
		while ((eid = dis.readInt()) != 0) {
			Detail d = new Detail(session, eid, dis);
			_details.add(d);
		}
	}

	public int getId() {
		return _id;
	}

	public Payor getPayor() {
		return _payor;
	}
	
	public String getName() {
		return _name;
	}

	public String getTitle() {
		return _title;
	}

	public int getMinAge() {
		return _minAge;
	}

	public int getMaxAge() {
		return _maxAge;
	}

	public int getTotal() {
		return _total;
	}

	public BillBasis getBillBasis() {
		return _billBasis;
	}

	public Duration getDuration() {
		return _duration;
	}

	public Location getLocation() {
		return _location;
	}

	public TotalType getTotalType() {
		return _totalType;
	}

	public LocalDate getEffective() {
		return _effective;
	}

	public LocalDate getExpires() {
		return _expires;
	}

	public List<Detail> details() {
		return _details;
	}
	public String toString() {
		return _name;
	}

	/**
	 * Identity is the id alone, matching hashCode.
	 */
	public boolean equals(Object obj) {
		if ((obj != null) && (obj instanceof AuthBundle)) {
			return _id == ((AuthBundle) obj)._id;
		} else
			return false;
	}

	public int hashCode() {
		return _id;
	}
	/**
	 * Sends the request with no arguments and reads bundles until an id of 0; callers get an
	 * unmodifiable list sorted by id.
	 */
	public static List<AuthBundle> load(Session session, HTTPComm con)throws Exception {
		con.getOutput("Milan_GetAuthBundles", 1);
		DataInput dis = con.getInput();
		Transaction.processReturnHeader(dis, 1);
		int id;
		List<AuthBundle> authBundles = new ArrayList<AuthBundle>();
		while ((id = dis.readInt()) != 0) {
			authBundles.add(new AuthBundle(session, id, dis));
		}
		Collections.sort(authBundles, new IdUtils.OrderById());
		return Collections.unmodifiableList(authBundles);
	}

	/**
	 * Names outside the listed groups, and a null name, keep the default 9999, while PG008 and
	 * PG049 subtract one from it, giving 9998.
	 */
	public int getRehabCap(){
		int rehabCap = 9999;
		if (_name != null) {
			if ((_name.equals("PG042")) || (_name.equals("PG002")) || (_name.equals("PG046"))) {
				rehabCap = PG042_REHABCAP; 
			} else if ((_name.equals("PG043")) || (_name.equals("PG003")) || (_name.equals("PG047"))) {
				rehabCap = PG043_REHABCAP; 
			} else if ((_name.equals("PG044")) || (_name.equals("PG004")) || (_name.equals("PG048"))) {
				rehabCap = PG044_REHABCAP;
			} else if ((_name.equals("PG049")) || (_name.equals("PG008"))) {
				rehabCap -= 1;
			}
		}
		return rehabCap;
	}

	/**
	 * Both bounds are strict, so the window runs from the minAge birthday through the day before
	 * the (maxAge + 1) birthday. With minAge 3 and maxAge 5, a child qualifies from the third
	 * birthday until the day before the sixth.
	 */
	public boolean ageValid(LocalDate effective, LocalDate dob) {
		return (effective.isAfter(dob.minusDays(1).plusYears(_minAge)) && effective.isBefore(dob.plusYears(_maxAge + 1)));
	}
	
	/**
	 * Returns null when the session has no bundle for the payor on start, or when nothing matches.
	 * Otherwise every age-valid bundle is tested against every level. A level matches when item A
	 * is the program type id, item B is payorCode, the label equals the bundle name and the
	 * level's dates enclose start.
	 */
	public static AuthBundle getAuthBundle(Session session, Authorization auth, ProgramType pType, LocalDate start, LocalDate dob, int payorCode){
	    AuthBundle ref = null;

		if (session.hasAuthBundle(auth.getPayor(), start)) {
			for (AuthBundle bundle : session.getAuthBundles(auth.getPayor(), start)) {
				if (bundle.ageValid(start, dob)) {
					// The minimum-age test is strict, so a later bundle with the same minimum age
					// never replaces one already chosen.
					for (ACL bLevel : session.getAuthBundleLevels()) {
						// among the matching levels, keep the bundle with the lowest minimum age
						if (pType.getId() == bLevel.getItemA() && bLevel.getItemB() == payorCode	&&
							(ref == null || ref.getMinAge() > bundle.getMinAge())                                          &&
							(bundle.getName().equals(bLevel.getLabel()))                                                   &&
							(DateUtils.betweenClosed(start , bLevel.getEffective() , bLevel.getExpires()))
							)
							ref = bundle;
					}
				}
			}
		}
		return ref;
	}
	
	/**
	 * Returns an error message or null. If the payor has bundles on dos, an authorization with a
	 * bundle passes. One without passes only if some CodePayor matches its payor and code id,
	 * covers dos and has TxService 1. If the payor has no bundles, only a bundle id above 2 is
	 * reported.
	 */
	public static Object authValid(Session session, LocalDate dos, Authorization auth) {
		if (session.hasAuthBundle(auth.getPayor(), dos)) {
			if (auth.getAuthBundle() == null) {
				boolean exists = false;
				for (CodePayor codePayor : session.getCodePayors()) {
					if ((codePayor.getPayor() == auth.getPayor())						//Valid Payor + 
							&& (codePayor.getCode() == auth.getCode().getId())			//Valid Code + 
							&& DateUtils.betweenClosed(dos, codePayor.getEffective(),	//matching dos
									codePayor.getExpires())								
							&& (codePayor.getTxService() == 1))
						exists = true;													//it exists
				}
				if (!exists)
					return "No bundle found for Payor, TxPlan Type, and Level for authorization:\n"
							+ auth.toString();
			}
		} else if ((auth.getAuthBundle() != null)
				&& (auth.getAuthBundle().getId() > 2)) {
			return "Bogus bundle for Payor, TxPlan Type, and Level for authorization:\n"
					+ auth.toString();
		}
		return null;
	}
	


	/**
	 * Orders by title alone, while equals and hashCode use the id.
	 */
	public int compareTo(AuthBundle other) {
		return _title.compareTo(other._title);
	}
}
