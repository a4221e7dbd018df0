/*
 * Static front end over the JDK logger named "dvns": each method first calls create() and then
 * logs a DVNSLogRecord carrying a level, a message type and the text. create() builds the logger
 * and its console handler once. On later calls it only follows changes in
 * DebugInfo.getLoggingLevel(). Output goes through CustomFormatter, with a DVNSFilter on both the
 * logger and the handler.
 */
package dvns.util;

import dvns.util.logging.DVNSFilter;
import dvns.util.logging.DVNSLogRecord;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DVNSLogger
{
	/**
	 * Set by create() and shared by all threads; create() is synchronized, but the logging methods
	 * use _logger after create() returns.
	 */
	private static Logger _logger;
	private static Handler _handler;
	private static Level _level;

	/*-----------------------------------------------------------------------*/
	private static synchronized void create()
	{
		if (_logger == null)
		{
			_level = DebugInfo.getLoggingLevel();

			// Logger.getLogger returns one named instance for the whole JVM, so other code using
			// "dvns" shares this handler and level.
			_logger = Logger.getLogger("dvns");
			_handler = new ConsoleHandler();
			_handler.setFormatter(new CustomFormatter());

			// Records go only to this logger's own console handler,
			// not to the parent loggers' handlers.
			_logger.setUseParentHandlers(false);
			_logger.addHandler(_handler);

			_logger.setLevel(_level);
			// Both get the level: the logger drops records below it, and the handler checks again
			// before publishing.
			_handler.setLevel(_level);
			{
				// Each filter is built with WARNING and the filter that was already installed,
				// which may be null.
				DVNSFilter filter = new DVNSFilter(Level.WARNING, _logger.getFilter());
				_logger.setFilter(filter);
			}
			{
				DVNSFilter filter = new DVNSFilter(Level.WARNING, _handler.getFilter());
				_handler.setFilter(filter);
			}
		}
		else
		{
			// Only the levels are updated when the setting changes; the handler and filters stay
			// as they were first built.
			if (_level.intValue() != DebugInfo.getLoggingLevel().intValue())
			{
				_level = DebugInfo.getLoggingLevel();
				_logger.setLevel(_level);
				_handler.setLevel(_level);
			}
		}
	} // end of create()

	public static void severe(String msgType, String msg)
	{
		create();
		_logger.log(new DVNSLogRecord(Level.SEVERE, msgType, msg));
	}

	/*-----------------------------------------------------------------------*/
	public static void warning(String msgType, String msg)
	{
		create();
		_logger.log(new DVNSLogRecord(Level.WARNING, msgType, msg));
	}

	/*-----------------------------------------------------------------------*/
	public static void info(String msgType, String msg)
	{
		create();
		_logger.log(new DVNSLogRecord(Level.INFO, msgType, msg));
	}

	/*-----------------------------------------------------------------------*/
	public static void config(String msgType, String msg)
	{
		create();
		_logger.log(new DVNSLogRecord(Level.CONFIG, msgType, msg));
	}

	/*-----------------------------------------------------------------------*/
	public static void fine(String msgType, String msg)
	{
		create();
		_logger.log(new DVNSLogRecord(Level.FINE, msgType, msg));
	}

	/*-----------------------------------------------------------------------*/
	public static void finer(String msgType, String msg)
	{
		create();
		_logger.log(new DVNSLogRecord(Level.FINER, msgType, msg));
	}

	/*-----------------------------------------------------------------------*/
	public static void finest(String msgType, String msg)
	{
		create();
		_logger.log(new DVNSLogRecord(Level.FINEST, msgType, msg));
	}

	/*-----------------------------------------------------------------------*/
	public static void log(Level level, String msgType, String msg)
	{
		create();
		_logger.log(new DVNSLogRecord(level, msgType, msg));
	}
} // end of class DVNSLogger
