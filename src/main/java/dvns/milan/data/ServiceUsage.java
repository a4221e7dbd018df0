package dvns.milan.data;

import java.io.Serializable;

/**
 * Soft and hard usage recorded for a service sequence against an authorization usage
 */
public class ServiceUsage implements Serializable
{	
	// Authorization usage record
	private int _authUsage;
	// Service the usage belongs to
	private int _service;
	// Service sequence the usage belongs to
	private int _sequence;	
	// Soft and hard usage amounts
	private int _soft;
	private int _hard;
	
	/**
	 * Ids are stored exactly as given, and no check is made that they exist.
	 */
	public ServiceUsage(int authUsage, int service, int sequence, int soft, int hard)
	{
	    _authUsage = authUsage;
	    _service = service;
	    _sequence = sequence;
	    _soft = soft;
	    _hard = hard;
	}
	
	public int getServiceId() { return _service; }
	public int getSequenceId() { return _sequence; }
	public int getAuthUsageId() { return _authUsage; }
	public int getSoft() { return _soft; }
	public int getHard() { return _hard; }
	
}
