/*
 * Static helpers that find a product id in a list of maps, delete files and directory trees
 * recursively, copy one file through NIO channels, and parse the first .dalp entry of a ZIP
 * archive into a DalpInfo. delete reports problems only through log, while copy and the ZIP reader
 * let IOException reach the caller.
 */
package jp.co.velralio.advop.riservice.apkinstaller.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.velralio.advop.riservice.dalp.DALPParser;
import jp.co.velralio.advop.riservice.dalp.DalpInfo;

/**
 * @synopsis ApkInstaller
 *
 */

public class ApkInstallerUtil {

	/**
	 * Used as the tag for the Log.i call made by log.
	 */
	public static final String LOG_PREFIX = "RIS:Srv:ApkInstaller";   /** Log prefix */

	/**
	 * @synopsis Whether an application with the given product id is in the list
	 *
	 * @param productId
	 * @param cheetahAppList
	 * @return True if exists
	 */
	public static boolean checkExistanceCheetahApp(String productId, List<Map<String, String>> cheetahAppList) {
        // A null list is treated as empty, so the result is false; productId itself must be
        // non-null because equals is called on it.
        if (cheetahAppList != null) {
	        for (Map<String, String> cheetahApp : cheetahAppList) {
	        	// Because equals is called on productId, a map with no PRODUCT_ID entry gives null
	        	// from get and simply fails to match.
	        	if (productId.equals(cheetahApp.get(SystemInfoCnstants.PRODUCT_ID))) {
	        		return true;
	        	}
	        }
	    }
		return false;
	}

	/**
	 * @synopsis Delete file or directory
	 *
	 * @param targetFilePath
	 */
	public static void delete(String targetFilePath) {
		File targetFile = new File(targetFilePath);

		if (!targetFile.exists()) {
			// nothing to do
			log(targetFilePath + " is not exist.");
		} else if (targetFile.isDirectory()) {
			// Directory
			File[] files = targetFile.listFiles();
			// Children are removed first, depth-first through recursion, because File.delete only
			// removes a directory once it is empty.
			for (int i = 0; i < files.length; i++) {
				delete(files[i].getPath());
			}
			if (!targetFile.delete()) {
				log("Failed to delete. " + targetFilePath);
			}
		} else {
			// File
			if (!targetFile.delete()) {
				log("Failed to delete. " + targetFilePath);
			}
		}
	}


	/**
	 * @synopsis Copy file
	 *
	 * @param src
	 * @param dst
	 *
	 */
	public static void copy(String src, String dst) throws IOException {
		FileInputStream fileInputStream = null;
		FileChannel fileInputChannel = null;
		FileOutputStream fileOutputStream = null;
		FileChannel fileOutputChannel = null;

		try {
			fileInputStream = new FileInputStream(src);
			fileOutputStream = new FileOutputStream(dst);
			fileInputChannel = fileInputStream.getChannel();
			fileOutputChannel = fileOutputStream.getChannel();
			// Copies from position 0 up to the source's current size; the destination was created
			// or truncated when its FileOutputStream was opened.
			fileInputChannel.transferTo(0, fileInputChannel.size(), fileOutputChannel);

		} finally {
			// Each close is guarded separately so that a failure on one resource still lets the
			// rest be closed; close errors are printed, not rethrown.
			if (fileInputChannel != null) {
				try {
					fileInputChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileOutputChannel != null) {
				try {
					fileOutputChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * @synopsis Retrieve DalpInfo from ZIP file
	 *
	 * @param zipFile
	 * @return DalpInfo that has read
	 * @throws IOException
	 */
	public static DalpInfo getDalpInfoFromZipComponent(File zipFile) throws IOException {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			// Entries are checked in the archive's own order and the first name ending in .dalp
			// wins; any later .dalp entries are ignored.
			for (Enumeration<?> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry content = (ZipEntry) e.nextElement();
				String name = content.getName();
				if (name == null) {
					continue;
				}
				// Read it if it's a .dalp file
				if (name.endsWith(".dalp")) {
					InputStream in = null;
					BufferedReader aReader = null;
					try {
						in = zip.getInputStream(content);
						aReader = new BufferedReader(new InputStreamReader(in));
						DALPParser parser = new DALPParser();
						return parser.parse(aReader, zipFile.toURI().toURL());
					}
					catch (DALPParser.DALPException e2) {
						// Parse errors are wrapped so that IOException is the only checked
						// exception callers see from this method.
						throw new IOException(e2);
					}
					finally {
						if (in != null) {
							in.close();
						}
						if (aReader != null) {
							aReader.close();
						}
					}
				}
			}
		}
		finally {
			// Runs after the parsed result is computed, so the archive is closed both on return
			// and on any exception.
			if (zip != null) {
				zip.close();
			}
		}

		// Couldn't find a .dalp
		return null;
	}

	/**
	 * @synopsis Print log.
	 *
	 * @param message
	 */
	public static void log(String message) {
		Log.i(LOG_PREFIX, message);
	}
}
