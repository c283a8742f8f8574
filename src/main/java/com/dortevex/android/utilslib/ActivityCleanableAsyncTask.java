package com.dortevex.android.utilslib;

import android.app.Activity;
import android.os.AsyncTask;

public abstract class ActivityCleanableAsyncTask extends AsyncTask<Object, Integer, Long>
{
    protected Activity mActivity = null;

    public ActivityCleanableAsyncTask(Activity activity)
    {
        super();
        mActivity = activity;
    }
    
    @Override
    protected final void onPreExecute()
    {
        if (shouldExit())
        {
            clean();
        }
        else
        {
    		doBeforeExecute();
	        if (shouldExit())
	        {
	            clean();
	        }
        }
    }

    @Override
    protected final Long doInBackground(Object... params)
    {
        if (shouldExit())
        {
            return -1L;
        }
        else
        {
            long res = doExecute(params);
            if (shouldExit())
            {
                clean();
            }
            return res;
        }
    }

    @Override
    protected final void onProgressUpdate(Integer... progress)
    {
        if (!shouldExit())
        {
    		doProgressUpdate(progress);
	        if (shouldExit())
	        {
	            clean();
	        }
        }
    }

    @Override
    protected final void onPostExecute(Long result)
    {
        if (!shouldExit())
        {
	        doAfterExecute(result);
	        clean();
        }
    }

    private void clean()
    {
        cleanData();
        mActivity = null;
    }

    private boolean shouldExit()
    {
        if (this.isCancelled() || mActivity == null || mActivity.isFinishing())
            return true;

        return false;
    }

    /**
     * Runs in the background; skipped once the task is cancelled or the Activity is gone or finishing.
     * @param params
     */
    protected abstract Long doExecute(Object... params);
    
    /**
     * Runs before execution; skipped once the task is cancelled or the Activity is gone or finishing.
     */
    protected void doBeforeExecute()
    {
        
    }
    
    /**
     * Skipped once the task is cancelled or the Activity is gone or finishing.
     * @param progress
     */
    protected void doProgressUpdate(Integer... progress)
    {
        
    }
    
    /**
     * Skipped once the task is cancelled or the Activity is gone or finishing.
     * @param result
     */
    protected void doAfterExecute(Long result)
    {
        
    }
    
    /**
     * 
     * Clean Declared fields in the sub-class.
     */
    public abstract void cleanData();
}
