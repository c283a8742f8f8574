package com.dortevex.android.utilslib;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ApplicationDataCollector
{
	public static String getApplicationCertificateSignature(Context context, String logFileName)
	{
	    String key = null;
	    String packageName = null;
	    try
	    {
	        //Getting application package name, as defined in manifest
	        packageName = context.getPackageName();

	        //Retriving package info
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
	                PackageManager.GET_SIGNATURES);
	        Signature[] signatures = packageInfo.signatures;
	        for (Signature signature : signatures)
	        {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            key = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
	            Log.i("PXR", key);
	        }
	    }
	    catch (PackageManager.NameNotFoundException e1)
	    {
	    }
	    catch (NoSuchAlgorithmException e)
	    {
	    }

	    if(logFileName != null)
	    {
	    	File sdCard = Environment.getExternalStorageDirectory();
	    			
	    	File logFile = new File(sdCard, logFileName);
	    	
	    	try {
	    		FileUtils.writeStringToFile(logFile, key);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    return key;
	}

	/**
	 * This method checks if the current process Id that the app is running on is the main application process (aka. user interface process)
	 * @param application - The Application subclass
	 * @return true if the current process is the application's main process
	 */
	public static boolean isMainProcess(Application application) {
	    String ourProcessName = application.getPackageName();
	    ActivityManager am = (ActivityManager) application.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
	    for (ActivityManager.RunningAppProcessInfo processInfo : appList) {
	        if (processInfo.pid == android.os.Process.myPid() && ourProcessName.equals(processInfo.processName)) {
	            return true;
	        }
	    }
	    return false;
	}
}
