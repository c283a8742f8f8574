/*
 * Holds integer error identifiers and HTTP status bounds, plus a process-wide map from each
 * identifier to a message resource id. Callers register pairs with add and read them back with
 * get. getInstance creates the shared instance lazily on its first call and returns the same one
 * afterwards.
 */
package com.dortevex.android.utilslib;

import java.util.HashMap;

public class ErrorID 
{
	private static ErrorID mInstance;
	public static final int None = -1;
	public static final int UnspecifiedError = 0; 
	public static final int Exception = 1;
	public static final int DebugModeException = 2;
	public static final int NotReadyError = 3;
	public static final int Canceled = 4;
	public static final int MalformedURLException = 21;
	public static final int UnsupportedEncodingException = 22;
	public static final int ClientProtocolException = 31;
	public static final int ConnectTimeoutException = 32;
	public static final int IOException = 33;
	public static final int JSONException = 34;
	
	

	public static final int HTTP_OK	= 200;
	/**
	 * Together with HTTP_OK this bounds the 2xx success range, 200 to 299.
	 */
	public static final int HTTP_OK_TOP_RANGE = 299;
	
	public static final int MULTIPILE_CHOICES = 300;
	public static final int HTTP_BAD_REQUEST = 400;
	public static final int HTTP_UNAUTHORIZED = 401;
	public static final int HTTP_NOT_FOUND = 404; 


	
	private HashMap<Integer, Integer> mMessages = new HashMap<Integer, Integer>();

	protected ErrorID()
	{
		
	}
	
	public static ErrorID getInstance()
	{
		if (mInstance == null)
        {
            mInstance = new ErrorID();
        }
        return mInstance;                
	}
	
	/**
	 * Replaces any message registered earlier for the same id.
	 */
	public void add(int ErrorID, int ErrorMessageRecourceCode)
	{
		mMessages.put(ErrorID, ErrorMessageRecourceCode);
	}
	
	public Integer get(int ErrorID)
	{
		// Returns null for an id that was never added, and unboxing that into an int throws
		// NullPointerException.
		return mMessages.get(ErrorID); 
	}
	
}
