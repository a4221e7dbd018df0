/*
 * Formats each log record as one line: date and time, level, the message type of a DVNSLogRecord,
 * the message, then the source class or logger name and the method. Any exception's stack trace
 * follows that line.
 */
package dvns.util;

import dvns.util.logging.DVNSLogRecord;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CustomFormatter
	extends Formatter
{
	MutableDateTime dat = new MutableDateTime();

	private static final String pattern = "{0,date} {0,time}";
	private MessageFormat formatter;

	public CustomFormatter()
	{
	}

	/**
	 * Synchronized because every call reuses the shared dat field. After the timestamp, an INFO
	 * record of type net with the message started, from method run of class Foo, gives
	 * "INFO:net:started :@: Foo run".
	 */
	public synchronized String format(LogRecord record)
	{
		StringBuffer sb = new StringBuffer();

		dat.setMillis(record.getMillis());
		StringBuffer dateStr = new StringBuffer();

		DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss");
		sb.append(fmt.print(dat));

		sb.append(" ");

		sb.append(record.getLevel().getLocalizedName());
		if (record instanceof DVNSLogRecord)
			sb.append(":" + ((DVNSLogRecord)record).getMessageType() + ":");
		else
			sb.append("::");

		sb.append(formatMessage(record));
		sb.append(" :@: ");
		if (record.getSourceClassName() != null)
		{
			sb.append(record.getSourceClassName());
		}
		else
		{
			sb.append(record.getLoggerName());
		}
		if (record.getSourceMethodName() != null)
		{
			sb.append(" ");
			sb.append(record.getSourceMethodName());
		}
		sb.append("\n");

		if (record.getThrown() != null)
		{
			try
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				sb.append(sw.toString());
			}
			catch (Exception ex)
			{
			}
		}

		return sb.toString();

	}

} // end of class
