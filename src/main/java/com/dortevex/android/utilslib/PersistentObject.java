package com.dortevex.android.utilslib;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * {@link PersistentObject} saves itself to a file in the app's files directory
 * with {@link #save(Context)} and reads it back with {@link #load(Context)},
 * handing the loaded object to {@link #copy(Object)}.<br>
 * Example:
 * 
 * <pre>
 * class foo{
 * 
 *   public static Foo load(){
 *	   Foo retval = new Foo();
 *	   retval.load(context);
 *     test = retval.getTest();
 *     return retval;
 *   }
 *   public void onDestroy(){
 *     setTest(test);
 *     save(context);
 *   }
 * }
 * </pre>
 * 
 */
public abstract class PersistentObject<T> implements Serializable
{
	/**
	 * When this is null, the class's simple name is used as the file name. Subclasses sharing a
	 * simple name then share one file.
	 */
	private String				mName				= null;

	public PersistentObject()
	{

	}

	public PersistentObject(String subName)
	{
		mName = subName;
	}

	public synchronized boolean save(Context context)
	{
		boolean res = false;

		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try
		{
			File outFile = new File(context.getFilesDir() + File.separator + getFileName());
			// The object is written to a temporary file that replaces the saved file only once it
			// is complete, so a failed save leaves the previous save in place.
			File tmpFile = new File(outFile.getPath() + ".tmp");
			if (tmpFile.exists())
			{
				tmpFile.delete();
			}

			fos = new FileOutputStream(tmpFile);
			oos = new ObjectOutputStream(fos);
			// The whole object is serialized, so every field of the subclass must be serializable.
			// The object read back is passed to copy as T, so T is expected to be the subclass's
			// own type.
			oos.writeObject(this);
			oos.flush();
			// Closing the file again in finally covers the exception path.
			oos.close();
			res = tmpFile.renameTo(outFile);
		}
		catch (FileNotFoundException fnfEx)
		{
			fnfEx.printStackTrace();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
				}
			}

		}

		return res;
	}

	public synchronized void load(Context context)
	{
		Object loadedObj = null;

		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try
		{
			File inFile = new File(context.getFilesDir() + File.separator + getFileName());
			// With no saved file, copy is never called.
			if (!inFile.exists())
			{
				// nothing saved yet: leave the object untouched
				return;
			}
			fis = new FileInputStream(inFile);
			ois = new ObjectInputStream(fis);
			loadedObj = ois.readObject();
		}
		catch (FileNotFoundException fnfEx)
		{
			fnfEx.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (EOFException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		@SuppressWarnings("unchecked")	
		/**
		 * Unavoidable unsafe operation since we're trying to cast the read object to T.
		 */
		T tmpObj = (T) loadedObj;
		// After any read failure loadedObj is still null, so copy must accept null.
		copy(tmpObj);
	}

	public abstract void copy(T obj);

	public String getFileName()
	{
		return mName == null ? getClass().getSimpleName() : mName;
	}

	/**
	 * Delete the file (if exists) and return whether it still exists. If the
	 * result is false then the file has been deleted correctly.
	 * 
	 * @param context
	 * @return true if the file still exists after the delete operation
	 */
	public boolean deleteFile(Context context)
	{
		File file = new File(context.getFilesDir() + File.separator + getFileName());
		try
		{
			if (file.exists() == true)
				file.delete();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// true means the file still exists, i.e. the delete did not happen.
		return file.exists();

	}

}
