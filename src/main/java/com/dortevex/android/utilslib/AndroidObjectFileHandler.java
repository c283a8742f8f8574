/*
 * Saves one object to a private app file with Java serialization and reads it back. Save writes
 * name + ".tmp" and renames it over the final name, while Load reads the final name. Failures are
 * printed and reported as false or null rather than thrown. The object to save can be passed
 * directly or stored earlier, through the constructor or setObjectToSave, for the no-argument
 * Save. readRawTextFile separately reads a raw resource as text.
 */
package com.dortevex.android.utilslib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AndroidObjectFileHandler<ObjectType>{

	private Context mContext;
	private ObjectType mObjectToSave;
	private String mFilename;

	public AndroidObjectFileHandler(Context context, String fileName)
	{
		this(context, fileName, null);
	}

	
	public AndroidObjectFileHandler(Context context, String fileName, ObjectType Obj){
		mFilename = fileName;
		mContext = context;
		mObjectToSave = Obj;
	}

	/**
	 * Returns true only when the rename succeeds. A null object returns false without touching any
	 * file. A non-Serializable object makes writeObject throw, which also yields false.
	 */
	public boolean Save(ObjectType Obj)
	{
		boolean res = false;
		if(Obj != null)
		{
			ObjectOutputStream outputStream = null;
			FileOutputStream fos = null;
			try {
				// A temporary file replaces the saved one only once complete, so a failed save keeps the previous one.
				fos = mContext.openFileOutput(mFilename + ".tmp",Context.MODE_PRIVATE);
				outputStream = new ObjectOutputStream(fos);
				outputStream.writeObject(Obj);
				outputStream.flush();
				outputStream.close();
				res = mContext.getFileStreamPath(mFilename + ".tmp").renameTo(mContext.getFileStreamPath(mFilename));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally
			{
				// Closes the file stream even when the ObjectOutputStream was never created or
				// failed partway.
				if(fos != null)
				{
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return res;
	}
	public boolean Save()
	{
		return Save(mObjectToSave);
	}

	/**
	 * Returns null when the file is missing, unreadable or holds an unknown class. The cast is
	 * unchecked, so a wrong stored type only shows up as a ClassCastException where the caller
	 * uses the result.
	 */
	public ObjectType Load()
	{
		ObjectType result = null;
		FileInputStream fis = null;
		ObjectInputStream inputStream = null;
		try {
			fis = mContext.openFileInput(mFilename);
			inputStream = new ObjectInputStream(fis);
			result = (ObjectType) inputStream.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			if(fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
		
	public void setObjectToSave(ObjectType ObjectToSave)
	{
		this.mObjectToSave = ObjectToSave;
	}
	
	public String getFileName()
	{
		return mFilename;
	}
	
	public void setFileName(String FileName)
	{
		mFilename = FileName;
	}
	public void setContext(Context context)
	{
		mContext = context;
	}
	public Context getContext()
	{
		return mContext;
	}
	/**
	 * Appends '\n' after every line, including the last one. An empty resource yields "" and a
	 * read error yields null. Bytes are decoded with the default charset.
	 */
	public static String readRawTextFile(Context ctx, int resId)
	{
	    InputStream inputStream = ctx.getResources().openRawResource(resId);
	    InputStreamReader inputreader = new InputStreamReader(inputStream);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    String line;
	    String result = null;
	    StringBuilder text = new StringBuilder();

	    try {
	        while (( line = buffreader.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	        result = text.toString();
	    } catch (IOException e) {
	        return null;
	    } finally {
	        try {
	            buffreader.close();
	        } catch (IOException e) {
	        }
	    }
	    return result;
	}

}
