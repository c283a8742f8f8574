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

	public void Save(ObjectType Obj)
	{
		if(Obj != null)
		{
			ObjectOutputStream outputStream = null;
			FileOutputStream fos;
			try {
				fos = mContext.openFileOutput(mFilename,Context.MODE_PRIVATE);
				outputStream = new ObjectOutputStream(fos);
				outputStream.writeObject(Obj);
				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally
			{
				if(outputStream != null)
				{
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	public void Save()
	{
		Save(mObjectToSave);
	}

	public ObjectType Load()
	{
		ObjectType result = null;
		FileInputStream fis;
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
			if(inputStream != null)
			{
				try {
					inputStream.close();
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
	    }
	    return result;
	}

}
