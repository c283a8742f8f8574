package com.meldevo.android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.meldevo.android.ui.AppActivity;

/**
 * Binds the activity to the two in-process update services and reports connects and disconnects to
 * subclasses. Each service getter returns null until its connection is established and again after
 * a disconnect.
 */
public abstract class ServicesConnectionHandler {

	public ServicesConnectionHandler(final AppActivity activity)
	{
		mActivity = activity;
	}
	
	private AppActivity mActivity;
	private AppActivity getActivity()
	{
		return mActivity;
	}

	//
	// UserPollsUpdateService
	
	public void bindUserPollsUpdateService()
	{
		// bind to user polls service
		Intent intent = new Intent(getActivity(), UserPollsUpdateService.class);
		// Binds through the activity context, matching the unbind in onDestroy.
		getActivity().bindService(intent, mUserPollsServiceConnection, Context.BIND_AUTO_CREATE);		
	}
	
	private UserPollsUpdateService mUserPollsService = null;
	public UserPollsUpdateService getUserPollsService() 
	{
		return mUserPollsService;
	}

	private ServiceConnection mUserPollsServiceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder rawBinder) 
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mUserPollsService = ((UserPollsUpdateService.LocalBinder)rawBinder).getService();
			onUserPollsServiceConnectionEstablished();
			
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			onUserPollsServiceConnectionDisconnected();
			// Cleared after the callback so the subclass can still reach the service while it
			// handles the disconnect.
			mUserPollsService = null;
		}
	};
	
	protected abstract void onUserPollsServiceConnectionEstablished();
	protected abstract void onUserPollsServiceConnectionDisconnected();
	

	//
	// AllPollsUpdateService
	
	public void bindAllPollsUpdateService()
	{
		// bind to all polls service
		Intent intent = new Intent(getActivity(), AllPollsUpdateService.class);
		// This binding goes through the GlobalData context rather than the activity.
		GlobalData.getInstance().getContext()
			.bindService(intent, mAllPollsServiceConnection, Context.BIND_AUTO_CREATE);		
	}
	
	private AllPollsUpdateService mAllPollsService = null;
	public AllPollsUpdateService getAllPollsService() 
	{
		return mAllPollsService;
	}

	private ServiceConnection mAllPollsServiceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder rawBinder) 
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mAllPollsService = ((AllPollsUpdateService.LocalBinder)rawBinder).getService();
			onAllPollsServiceConnectionEstablished();
			
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			onAllPollsServiceConnectionDisconnected();
			mAllPollsService = null;
		}
	};
	
	protected abstract void onAllPollsServiceConnectionEstablished();
	protected abstract void onAllPollsServiceConnectionDisconnected();
	
	/**
	 * Reports a disconnect and then unbinds only those services that are currently connected.
	 * Unbind errors are logged and ignored. The connection objects are then nulled, so this
	 * handler cannot bind again.
	 */
	public void onDestroy()
	{
        if (mAllPollsService != null) 
        {
        	onAllPollsServiceConnectionDisconnected();
        	
            // Detach our existing connection.
        	try
        	{
        		GlobalData.getInstance().getContext().unbindService(mAllPollsServiceConnection);
        	}
        	catch (Exception e) 
        	{
				e.printStackTrace();
			}
            mAllPollsService = null;
        }

        if (mUserPollsService != null) 
        {
        	onUserPollsServiceConnectionDisconnected();
        	
            // Detach our existing connection.
        	try
        	{
        		getActivity().unbindService(mUserPollsServiceConnection);
        	}
        	catch (Exception e) 
        	{
				e.printStackTrace();
			}
            mUserPollsService = null;
        }
        
        mUserPollsServiceConnection = null;
        mAllPollsServiceConnection = null;
	}
}
