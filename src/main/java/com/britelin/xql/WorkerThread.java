/*
 * Lets subclasses supply a thread's work by overriding work.
 */
package com.britelin.xql;

/**
 * A thread whose run() does the subclass's work().
 */
abstract class WorkerThread extends Thread
{

	public void run()
	{
		work();
	}

	public abstract void work();
}
