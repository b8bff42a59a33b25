/*
 * Spreads submitted tasks over one or more TaskQueues, each drained by its own worker thread.
 * Failed tasks are purged from every queue first, then the queue with the fewest pending tasks is
 * chosen. The pool starts with one queue, and ensureQueues only adds queues. runTask is the one
 * place a task is executed, used both by workers and by direct mode.
 */
package com.dradara.hz.p.request;

import java.util.ArrayList;
import java.util.List;

public class TaskPool
{
	private List queues;
	
	/** 是否在调用线程中直接运行任务 */
	private boolean runDirect = false;

	public TaskPool()
	{
		queues = new ArrayList();
		ensureQueues(1);
	}
	
	private TaskQueue pickQueue()
	{
		TaskQueue pick = null;
		for (TaskQueue queue : (List<TaskQueue>)queues)
		{
			queue.removeFinished();
			// Strict less-than keeps the earlier queue on ties, so among queues of equal size the
			// first one wins.
			if ((pick == null) || (queue.size() < pick.size()))
			{
				pick = queue;
			}
		}
		
		return pick;
	}
	
	final boolean runTask(BaseTask task)
	{
		return task.execute();
	}
	
	/**
	 * 让缓冲池中至少有指定数量的队列
	 * 
	 * @param queueCount 队列数量
	 */
	public void ensureQueues(int queueCount)
	{
		if (queues.size() < queueCount)
		{
			int n = queueCount - queues.size();
			for (int i = 0; i < n; i++)
			{
				queues.add(new TaskQueue(this));
			}
		}
	}
	
	public void submit(BaseTask task)
	{
		// Resetting to NOT_LOAD makes canStart true, so a task that completed before can be queued
		// again.
		task.setStatus(BaseTask.STATUS_NOT_LOAD);
		if (runDirect == true)
		{
			runTask(task);
		}
		else
		{
			TaskQueue queue = pickQueue();
			if (queue != null)
				queue.offer(task);
		}
	}
}
