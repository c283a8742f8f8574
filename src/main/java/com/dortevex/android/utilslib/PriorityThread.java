package com.dortevex.android.utilslib;

/**
 * Class intended to set thread priority according to Android process &
 * threads priority scheme.<br>
 * Example: <code>
 * <pre> 
	PriorityThread wt = new PriorityThread(new Runnable(){  
 		@Override
		public void run()
		{
			//TODO...
		}
 	});
 	wt.setProcessPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
 </pre></code><br>
 * 
 */
public class PriorityThread extends Thread
{
	/**
	 * If setProcessPriority is never called, the thread runs at the default priority.
	 */
	private int mAndroidPriority = android.os.Process.THREAD_PRIORITY_DEFAULT;

	public PriorityThread()
	{
		super();
	}

	public PriorityThread(Runnable runnable, String threadName)
	{
		super(runnable, threadName);
	}

	public PriorityThread(Runnable runnable)
	{
		super(runnable);
	}

	public PriorityThread(String threadName)
	{
		super(threadName);
	}

	public PriorityThread(ThreadGroup group, Runnable runnable, String threadName, long stackSize)
	{
		super(group, runnable, threadName, stackSize);
	}

	public PriorityThread(ThreadGroup group, Runnable runnable, String threadName)
	{
		super(group, runnable, threadName);
	}

	public PriorityThread(ThreadGroup group, Runnable runnable)
	{
		super(group, runnable);
	}

	public PriorityThread(ThreadGroup group, String threadName)
	{
		super(group, threadName);
	}

	/**
	 * 
	 * @param androidPriority
	 *            - must be the value of one of the following types of
	 *            priorities:
	 *            <ul>
	 *            <li>android.os.Process.THREAD_PRIORITY_BACKGROUND</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_LOWEST</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_FOREGROUND</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_AUDIO</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_DISPLAY</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_URGENT_AUDIO</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_NORMAL</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_HIGHEST</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_DEFAULT</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_ABOVE_NORMAL</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_BELOW_NORMAL</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE</li>
	 *            <li>android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE</li>
	 *            </ul>
	 */
	public void setProcessPriority(int androidPriority)
	{
		// This only takes effect when set before start(), because run reads the value once when
		// the thread begins.
		mAndroidPriority = androidPriority;
	}

	@Override
	public void run()
	{
		// setThreadPriority(int) changes the calling thread. Calling it here applies the priority
		// to this new thread, not to the thread that configured it.
		android.os.Process.setThreadPriority(mAndroidPriority);
		// This runs the Runnable passed to the constructor. A subclass that overrides run must
		// call super.run() or the priority is never applied.
		super.run();
	}
}
