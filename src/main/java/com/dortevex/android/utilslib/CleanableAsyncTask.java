package com.dortevex.android.utilslib;

import android.os.AsyncTask;

public abstract class CleanableAsyncTask extends AsyncTask<Object, Integer, Integer>
{
	private boolean mCleaned = false;
	
    @Override
    protected final void onPreExecute()
    {
        try
        {
        	doBeforeExecute();
	        if (isCancelled())
	        {
	            clean();
	        }
        }
    	catch(ActivityAccessException ex)
    	{
    		ex.printStackTrace();
    		clean();
    	}
    }

    @Override
    protected final Integer doInBackground(Object... params)
    {
    	Integer res = 1;
        if (mCleaned)
        {
            res = -1;
        }
        else
        {
            try
            {
	            res = doExecute(params);
	            if (isCancelled())
	            {
	                clean();
	            }
			} catch (ActivityAccessException e) {
				e.printStackTrace();
				clean();
			}
        }
        return res;
    }

    @Override
    protected final void onProgressUpdate(Integer... progress)
    {
        if (!mCleaned)
        {
        	try
            {
        		doProgressUpdate(progress);
    	        if (isCancelled())
    	        {
    	            clean();
    	        }
            }
        	catch(ActivityAccessException ex)
        	{
        		clean();
        		ex.printStackTrace();
        	}
        }
    }

    @Override
    protected final void onPostExecute(Integer result)
    {
        if (!mCleaned)
        {
        	try {
				doAfterExecute(result);
			} catch (ActivityAccessException e) {
				e.printStackTrace();
			}
	        clean();
        }
    }

    private synchronized void clean()
    {
    	if(!mCleaned)
    	{
    		mCleaned = true;
    		cleanData();
    	}
    }

    /**
     * @throws ActivityAccessException 
     * @see CleanableAsyncTask
     */
    protected void doBeforeExecute() throws ActivityAccessException
    {
        
    }
    
    /**
     * Can throw a new {@link ActivityAccessException}
     * In case the Activity is no longer running, the class protects from continuing running
     * @param params
	 * @throws ActivityAccessException 
     */
    protected abstract Integer doExecute(Object... params) throws ActivityAccessException;
    
    /**
     * Can throw a new {@link ActivityAccessException}
     * In case the Activity is no longer running, the class protects from continuing running
     * @param progress
	 * @throws ActivityAccessException 
     */
    protected void doProgressUpdate(Integer... progress) throws ActivityAccessException
    {
        
    }
    
    /**
     * Can throw a new {@link ActivityAccessException}
     * In case the Activity is no longer running, the class protects from continuing running
     * @param result
	 * @throws ActivityAccessException 
     */
    protected void doAfterExecute(Integer result) throws ActivityAccessException
    {
        
    }
    
    /**
     * 
     * Clean Declared fields in the sub-class.
     */
    public abstract void cleanData();
    
    
    public static class ActivityAccessException extends Exception
    {
		private static final long serialVersionUID = 8825935117526298741L;

		public ActivityAccessException()
    	{
    		super();
    	}
    	
    }
    
}
