/*
 * Callback that BaseTask.setStatus calls with the task and its new status each time that status
 * changes.
 */
package com.dradara.hz.p.request;

public interface TaskListener
{
	public void onStatusChanged(BaseTask task, int status);
}
