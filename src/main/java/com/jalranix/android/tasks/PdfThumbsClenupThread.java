/*
 * Deletes cached files last modified before a cutoff in milliseconds: third-level files under the
 * PDF thumbnail folder, then top-level files in the PDF share folder.
 */
package com.jalranix.android.tasks;

import com.jalranix.android.client.cache.CacheFileIdentificator;

import java.io.File;

public class PdfThumbsClenupThread extends Thread
{

	long time;
	
	public PdfThumbsClenupThread(long removeOlderThan)
	{
		this.time = removeOlderThan;
	}
	
	@Override
	public void run()
	{
		File thumbFolder = CacheFileIdentificator.getPdfThumbFolder();
		if(thumbFolder != null && thumbFolder.exists())
		{
			// remove thumbs
			for(File file : thumbFolder.listFiles())
			{
				// Each entry is walked as a folder of folders; only the files two levels down are
				// deleted, and the folders stay.
				for(File fileFolder : file.listFiles())
				{
					for(File f : fileFolder.listFiles())
					{
						if(f.lastModified() < time)
						{
							f.delete();
						}
					}
				}
			}
			
			// remove pdf files
			File pdfShareFolder = CacheFileIdentificator.getPdfShareFolder();
			// Reached only when the thumbnail folder exists.
			if (pdfShareFolder != null && pdfShareFolder.exists()) {
				for (File f : pdfShareFolder.listFiles()) {
					if(f.lastModified() < time)
					{
						f.delete();
					}
				}
			}
		}
	}
}
