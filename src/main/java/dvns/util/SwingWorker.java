package dvns.util;

/**
 * Runs construct() on its own thread, away from the event dispatch thread.
 */
public abstract class SwingWorker
{
	/**
	 * The work to do; it runs on the worker thread.
	 */
	public abstract Object construct();

	/**
	 * Starts the worker thread, which runs construct() once.
	 */
	public void start()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				construct();
			}
		}).start();
	}
}
