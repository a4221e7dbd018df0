/*
 * Value object for a category that scanned images can be filed under. Two categories count as the
 * same when their id and sequence match, and no method changes a field after construction.
 */
package dvns.milan.data;

import dvns.data.Id;

import java.io.Serializable;

/** A ScanningCategory is a category that scanned documents can be assigned to.
 */
public class ScanningCategory implements Serializable, Id {
	private int _id;
	private int _sequence;
	private int _client;
	private String _name;
	private String _description;
	private boolean _deleted;

	/** Constructor -- generates a new ScanningCategory object with the data
	 *  passed in.
	 */
	public ScanningCategory(int id, int sequence, int client, String name, String description, boolean deleted) {
		_id = id;
		_sequence = sequence;
		_client = client;
		_name = name;
		_description = description;
		_deleted = deleted;
	}
	
	/** Copy constructor - constructs a new ScanningCategory object as a copy of
	 *  the one provided.
	 */
	public ScanningCategory(ScanningCategory cat) {
		// Copies through the getters, so all six fields match the source, including the deleted
		// flag.
		_id = cat.getId();
		_sequence = cat.getSequence();
		_client = cat.getClient();
		_name = cat.getName();
		_description = cat.getDescription();
		_deleted = cat.isDeleted();
	}
	
  public int getId() { return _id; }
	public int getSequence() { return _sequence; }
	public int getClient() { return _client; }
	public String getName() { return _name; }
	public String getDescription() { return _description; }
	public boolean isDeleted() { return _deleted; }
	
	public String toString() { return getName(); }
	
	/** More thorough equals comparison - base on ID and sequence and ensure
	 *  non-null and instance of
	 */
  @Override
	public boolean equals(Object x) {
		if (x == this) return true;
		if (x == null) return false;
		if (!(x instanceof ScanningCategory)) return false;
		ScanningCategory y = (ScanningCategory) x;
		// Name, client, description and deleted flag are ignored, so two categories with the same
		// id and sequence are equal.
		return (y.getId() == getId() && y.getSequence() == getSequence());
	}
	
  @Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal categories always hash alike; for id 6 and
		// sequence 3 the result is 6 XOR 3, which is 5.
		return getId() ^ getSequence();
	}
}
