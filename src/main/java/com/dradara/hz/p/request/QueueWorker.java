/*
 * Background thread that drains one TaskQueue in order. It runs the head task and removes it once
 * execute returns true, or on the third pass in a row without success. It exits when the queue is
 * empty and clears the queue's worker field, so the next offer starts a new thread.
 */
package com.dradara.hz.p.request;

class QueueWorker extends Thread
{
	final TaskQueue queue;
	
	QueueWorker(TaskQueue queue)
	{
		super();
		this.queue = queue;
	}

	public void run()
	{
		int failCount = 0;	// 连续失败的次数
		while (true)
		{
			BaseTask task = (BaseTask)queue.peek();
			
			// 队列中已经没有任务了，队列任务完成，退出
			if (task == null)
				break;
			
			boolean needPoll = false;
			if (task.canStart() == true)
			{
				needPoll = queue.pool.runTask(task);
			}
			
			// 如果任务正常完成，或失败次数超过一定数量
			if ((needPoll == true) || (failCount > 1))
			{
				failCount = 0;
				queue.poll();
			}
			else if (needPoll == false)
			{
				failCount++;
			}
		}
		
		queue.worker = null;
	}
}
