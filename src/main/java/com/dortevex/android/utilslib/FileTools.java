/*
 * Static helpers that copy and move files, prune old files by name pattern, and read an asset or a
 * file fully into memory. moveFile tries a rename first and, if that fails, falls back to copyFile
 * and then deletes the source. deleteFilesOlderThanNdays walks a directory and calls itself for
 * each subdirectory that passes the same age and name tests. The methods share no state except the
 * log tag.
 */
package com.dortevex.android.utilslib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class FileTools
{
	private static final String TAG = "FileTools";

	/**
	 * Copying file.
	 * 
	 * @param source
	 *            - the file which will be copied.
	 * @param dest
	 *            - copy of source.
	 * @return true iff success.
	 */
	public static boolean copyFile(File source, File dest)
	{
		boolean res = false;
		FileInputStream sourceFile = null;
		FileOutputStream destinationFile = null;
		try
		{
			// If the source cannot be opened the method returns false before the destination is
			// created.
			sourceFile = new FileInputStream(source);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return res;
		}
		try
		{
			// The nested finally blocks close the destination before the source, and res becomes
			// true only after both closes succeed, so a failure while closing also yields false.
			try
			{
				try
				{
					destinationFile = new FileOutputStream(dest);
					// Each read moves at most 524288 bytes (512 KiB).
					byte buffer[] = new byte[524288]; // 512K
					int len;
					while ((len = sourceFile.read(buffer)) != -1)
					{
						destinationFile.write(buffer, 0, len);
					}
				}
				finally
				{
					if (destinationFile != null)
					{
						destinationFile.close();
					}
				}
			}
			finally
			{
				sourceFile.close();
			}
			res = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Moving files. <br>
	 * {@link File#renameTo(File)} is first used, if failed use
	 * {@link FileTools#copyFile(File, File)} and delete the source.
	 * 
	 * @param source
	 * @param destination
	 * @return true iff success.
	 */
	public static boolean moveFile(File source, File destination)
	{
		boolean res = false;
		// An existing destination is never overwritten: the method returns false and leaves both
		// files untouched.
		if (!destination.exists())
		{
			res = source.renameTo(destination);
			if (!res)
			{
				// res starts at true so the &= steps chain the results, and the source is deleted
				// only after a successful copy; if that delete fails, the copy stays in place but
				// the result is false.
				res = true;
				res &= copyFile(source, destination);
				if (res)
				{
					res &= source.delete();
				}
			}
		}
		return res;
	}

	public static void deleteFilesOlderThanNdays(int daysBack, String dirPath, String regExp)
	{
		File dir = new File(dirPath);
		// The 24L literal makes the product a long, so daysBack 7 gives 604800000 ms without int
		// overflow.
		long purgeTime = System.currentTimeMillis() - daysBack * 24L * 60L * 60L * 1000L;
		Date purgeTimeDate = new Date(purgeTime);
		Log.d(TAG, "Deleting files in directory: " + dirPath + ", older then " + purgeTimeDate.toString() + ", answering regexp \"" + regExp + "\"");
		if (dir.exists() == false)
		{
			Log.w(TAG, "Files were not deleted, directory " + dirPath + " does'nt exist!");
		}
		else
		{
			File[] files = dir.listFiles();
			// null when dirPath is a file or cannot be read
			if (files == null)
			{
				return;
			}
			for (File file : files)
			{
				// Directories get the same age and full-name regex tests (String.matches must
				// match the whole name) before being descended into.
				if (file.lastModified() < purgeTime)
					if (file.getName().matches(regExp))
					{
						if (file.isFile())
						{
							Date lastModDate = new Date(file.lastModified());
							Log.d(TAG, "Deleting file " + file.getName() + ", last modified at:" + lastModDate.toString());
							file.delete();
						}
						else
							deleteFilesOlderThanNdays(daysBack, file.getAbsolutePath(), regExp);
					}
			}
		}
	}
	
	public static String readFromAssets(Context context, String filename) throws IOException 
	{
	    // readLine drops line terminators and lines are appended with nothing between them, so an
	    // asset holding "a\nb" is returned as "ab".
	    BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));

	    // read until end of file, concatenating the lines
	    StringBuilder sb = new StringBuilder();
	    String line = reader.readLine();
	    while (line != null) 
	    {
	       sb.append(line);
	       line = reader.readLine();
	    }
	    reader.close();
	    
	    return sb.toString();
	}
	
	/**
     * Read this file and return it as a byte[].
     */
    public static byte[] read(File file) throws IOException {
      ByteArrayOutputStream ostream = null;
      InputStream istream = null;

      try {
        byte[] buffer = new byte[4096];
        ostream = new ByteArrayOutputStream();
        istream = new FileInputStream(file);

        int bytesRead;
        while ((bytesRead = istream.read(buffer)) != -1) {
          ostream.write(buffer, 0, bytesRead);
        }
      } finally {
        try {
          if (ostream != null) ostream.close();
        } catch (IOException ignored) {
        }
        try {
          if (istream != null) istream.close();
        } catch (IOException ignored) {
        }
      }

      // The buffer is closed by then, but ByteArrayOutputStream still returns everything written,
      // so the result is the whole file.
      return ostream.toByteArray();
    }
}
