package de.norrenor.cardboard.utils;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The stop flag is static and shared, so stop() halts whichever unpack is running.
 */
public class ZipManager {
    private static volatile boolean stopUnzip = false;
	
	public static void stop() {
	    stopUnzip = true;
	}
		
	/**
	 * Entpackt ein ZIP File in einen gleichnamigen Ordner
	 * 
	 * @param path
	 *            der Speicherort des bereits ZIP-gepackten Files
	 * @param zipname
	 *            der Name des bereits ZIP-gepackten Files
	 */
	public static boolean unpackZip(String path, String zipname) {
	    // The flag is reset on entry, so calling stop() before unpackZip starts has no effect.
	    stopUnzip = false;
		InputStream is;
		ZipInputStream zis;
		boolean bOk = false;
		try {
			is = new FileInputStream(path + File.separator + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int read; 
			// zipname must contain ".zip". Otherwise lastIndexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException, which is not caught here.
			File zipFolder = new File(path + File.separator + zipname.substring(0, zipname.lastIndexOf(".zip")));
			zipFolder.mkdirs();
			String zipFolderPath = zipFolder.getCanonicalPath() + File.separator;
			while (!stopUnzip && (ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();

				// skip entries that would end up outside the target folder
				if (!new File(zipFolder, filename).getCanonicalPath().startsWith(zipFolderPath)) {
					continue;
				}
				
				if (ze.isDirectory()) {
					File fmd = new File(zipFolder + File.separator + filename);
					fmd.mkdirs();
					continue;
				}

				// an archive may list a file without its folders
				new File(zipFolder, filename).getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(zipFolder + File.separator + filename);				
				// Stopping mid-entry leaves that file truncated.
				while (!stopUnzip && (read = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, read);
				}

				fout.close();
				zis.closeEntry();
			}

			// Nicht vergessen, den ZIP InputStream zu schließen
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return bOk;
		}
		// A stopped unpack returns false even though some entries were already written.
		if(!stopUnzip) {
    		bOk = true;
		}
		return bOk;
	}
	
	// -------------------------------------------------------

	/** File filter for zip files */
	public static class ZipFileFilter implements FileFilter {
	    @Override
	    @SuppressLint("DefaultLocale")
        public boolean accept(File pathname) {
	        // The match is case-insensitive, so ".ZIP" passes here, but unpackZip only finds a
	        // lowercase ".zip" in the name.
	        return pathname.getName().toLowerCase().endsWith(".zip");
	    }
	}		
}
