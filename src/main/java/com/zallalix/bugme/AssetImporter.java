/*
 * Copies an input stream into a named file in a target directory, replacing any file already
 * there. The constructor rewrites a trailing "@2x.png" (in any case) to ".png", so high-resolution
 * assets are stored under their base name. doImport deletes any old file and then streams the data
 * through the static writeFile. writeFile reports whether the copy ran without an exception.
 */
package com.zallalix.bugme;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetImporter {    
	
	static final String TAG = "AssetImporter";
	File mTargetDir;
	String mOutputFileName;
	InputStream mInputStream;
	
	
	AssetImporter(File aTargetDir, String aOutputFileName, InputStream aInputStream)
	{
		this.mTargetDir = aTargetDir;
		if (aOutputFileName.length() > 7 && aOutputFileName.substring(aOutputFileName.length()-7, aOutputFileName.length()).equalsIgnoreCase("@2x.png"))
		{
			this.mOutputFileName = aOutputFileName.substring(0, aOutputFileName.length()-7) + ".png";
		}
		else
		{
			this.mOutputFileName = aOutputFileName;
		}
		this.mInputStream = aInputStream;
	}

    public boolean doImport()
    {
    	EPLog.d(TAG, String.format("importing to %s/%s", mTargetDir, mOutputFileName));
		File outputFile = new File(mTargetDir, mOutputFileName);
		
		// The result of delete is not checked. FileOutputStream truncates an existing file in any
		// case.
		if (outputFile.exists())
		{
			outputFile.delete();
		}
		
		return writeFile(this.mInputStream, outputFile);
    }
    
   
    /**
     * The caller keeps ownership of aIn: it is read to its end here but never closed.
     */
    public static boolean writeFile(InputStream aIn, File aOutputFile)
    {    	
    	int nRead;   
    	boolean	ret = false;
    	
    	FileOutputStream fileOutputStream = null;
    	try {
			fileOutputStream = new FileOutputStream(aOutputFile);  
			byte[] data = new byte[1000];  

			// Copies in chunks of up to 1000 bytes until read returns -1 at end of stream. A read
			// returning 0 would also end the loop.
			while ((nRead = aIn.read(data)) > 0) 
			{
				fileOutputStream.write(data, 0, nRead);  
			}
			
			//log if the written file is missing or empty, to help diagnose install problems
			fileOutputStream.close();
			
			if (aOutputFile.exists()==false)
			{
				EPLog.e(TAG, "writeFile - File doesn't exist after write");
			}
			else
			{
				if (aOutputFile.length()==0)
				{
					EPLog.e(TAG, "writeFile - File doesn't exist after write");
				}
			}
			// true only means no exception was thrown. A missing or empty output file is logged
			// above but still returns true.
			ret = true;

		} catch (FileNotFoundException e) {
			EPLog.e(TAG, "writeFile - File not found exception for " + aOutputFile.getAbsolutePath(), e);
		}
		catch (Exception e)
		{
			EPLog.e(TAG, "writeFile - File copy exception for " + aOutputFile.getAbsolutePath(), e);

		}
		finally
		{
			// Closed on the error paths too; a second close does nothing.
			try {
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (IOException e) {
			}
		}

		return ret;
    }

}
