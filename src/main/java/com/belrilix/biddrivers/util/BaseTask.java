/*
 * Adapts AsyncTask to a TaskListener, so callers supply callbacks instead of subclassing. run() is
 * the only way to create one: it starts the task at once, and each AsyncTask stage forwards to the
 * matching listener method.
 */
package com.belrilix.biddrivers.util;

import android.os.AsyncTask;

/**
 * Background work with callbacks: prepare on the caller's thread, run on a worker thread, and the
 * result (the value onTaskRunning returns) on the main thread.
 */
public class BaseTask extends AsyncTask<Object, Object, Object> {

    public interface TaskListener {
        void onTaskPrepare(int taskId, Object data);

        Object onTaskRunning(int taskId, Object data);

        void onTaskProgress(int taskId, Object... values);

        void onTaskResult(int taskId, Object result);

        void onTaskCancelled(int taskId);
    }

    private final int mTaskId;
    private final TaskListener mListener;

    /**
     * Private, so tasks only come from run().
     */
    private BaseTask(int taskId, TaskListener listener) {
        mTaskId = taskId;
        mListener = listener;
    }

    public static BaseTask run(TaskListener listener) {
        // run() always uses task id 0, and both onTaskPrepare and onTaskRunning get null data, so
        // listeners cannot tell tasks apart by id.
        BaseTask task = new BaseTask(0, listener);
        // The thread pool lets this task run in parallel with other AsyncTasks instead of queuing
        // behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    @Override
    protected void onPreExecute() {
        mListener.onTaskPrepare(mTaskId, null);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Whatever the listener returns here reaches onTaskResult, unless the task is cancelled.
        return mListener.onTaskRunning(mTaskId, null);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        mListener.onTaskProgress(mTaskId, values);
    }

    @Override
    protected void onPostExecute(Object result) {
        mListener.onTaskResult(mTaskId, result);
    }

    @Override
    protected void onCancelled() {
        // On cancellation the listener gets this call in place of onTaskResult.
        mListener.onTaskCancelled(mTaskId);
    }
}
