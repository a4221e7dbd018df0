package dvns.util.logging;

import dvns.util.DebugInfo;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Filter for DVNSLogger and DVNSLogRecords.
 * DVNSLoger should work automatically. DVNSLogRecord
 * requires use of setMessageType(String);
 *
 */
public class DVNSFilter implements Filter
{
	/** the level that is always logged */
	private Level _alwaysLogLevel;
	/** any previous filter.. this may be null */
	private Filter _previousFilter;

  /**
   * Constructor.
   *
   * @param alwaysLogLevel A level that breaks through any filtering, typically
   * {@link Level#INFO}.
   * @param previousFilter the Filter you want to chain to, this can be null
   *
   */
	public DVNSFilter(Level alwaysLogLevel, Filter previousFilter)
	{
		_alwaysLogLevel = alwaysLogLevel;
		_previousFilter = previousFilter;
	}

  /**
   * @see java.util.logging.Filter#isLoggable(java.util.logging.LogRecord).
   */
	public boolean isLoggable(LogRecord record)
	{
		// Records at or above the always-log level pass before any type check or chained filter is
		// consulted. Example: with INFO as that level, WARNING always passes and FINE goes on to
		// the next checks.
		if (record.getLevel().intValue() >= _alwaysLogLevel.intValue())
			return true;
			
		else if (record instanceof DVNSLogRecord)
		{
			// DVNS records are decided only by their message type, and the previous filter is
			// never asked about them.
			return DebugInfo.isSet(((DVNSLogRecord)record).getMessageType());
		}
		else if (_previousFilter != null)
			return _previousFilter.isLoggable(record);
		else
			return true;
	}
}
