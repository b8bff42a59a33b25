/*
 * Thread-safe FIFO of BaseTasks owned by a TaskPool. It starts a QueueWorker on an offer that
 * finds no worker, and relies on that worker setting the worker field back to null once it finds
 * the queue empty.
 */
package com.dradara.hz.p.request;

import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

class TaskQueue extends ConcurrentLinkedQueue
{
	final TaskPool pool;
	
	Thread worker;
	
	private int id = new Random().nextInt();
	
	public TaskQueue(TaskPool pool)
	{
		super();
		this.pool = pool;
	}
	
	public void removeFinished()
	{
		Iterator it = iterator();
		while (it.hasNext())
		{
			BaseTask task = (BaseTask)it.next();
			// Only STATUS_ERROR tasks are dropped here; completed tasks are removed by the
			// worker's poll.
			if (task.getStatus() == BaseTask.STATUS_ERROR)
				it.remove();
		}
	}
	
	public boolean offer(BaseTask task)
	{
		boolean retval = super.add(task);
		if ((retval == true) && (worker == null))
		{
			worker = new QueueWorker(this);
			worker.start();
		}
		return retval;
	}

	@Override
	public boolean add(Object e)
	{
		// Routing add through offer means this insertion path can also start a worker.
		return offer((BaseTask)e);
	}

	@Override
	public String toString()
	{
		// The random id serves only as this queue's text form.
		return id + "";
	}
}
