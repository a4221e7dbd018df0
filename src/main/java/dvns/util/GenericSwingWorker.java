package dvns.util;

/**
 * Runs construct() on its own thread at a priority below the caller's.
 */
public abstract class GenericSwingWorker<T>
{
	/**
	 * The work to do; it runs on the worker thread.
	 */
	public abstract T construct();

	/**
	 * Starts the worker thread one step below the calling thread's priority, but never below
	 * Thread.MIN_PRIORITY.
	 */
	public void startlowerpriority()
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				construct();
			}
		});
		t.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.currentThread().getPriority() - 1));
		t.start();
	}
}
