package jp.co.velralio.advop.riservice.sasManager;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.apkinstaller.ApkInstallerAccessor;
import jp.co.velralio.advop.riservice.dalp.DALPParser;
import jp.co.velralio.advop.riservice.dalp.DalpInfo;
import jp.co.velralio.advop.riservice.util.ExternalStrageException;
import jp.co.velralio.advop.riservice.util.HddAccessUtil;

/**
 * MLP Installer Ctrl Servlet Utility
 */
public class SasManagerUtil
{
	/** MTD : Path of a web temporary path. */
	public static final String WEB_TEMP_PATH = "/jp.co.velralio.advop.riservice/dsdk/tmp";
	/** MTD : Path of root directory of the managed-SAS(ctrl).*/
	public static final String CTL_HDD_ROOT = "/hdd/ts";
	/** MTD : Path of root directory of the managed-SAS(cheetah).*/
	public static final String CHEETAH_HDD_ROOT = "/mnt/hdd";

	/**
	 * directory name when installin mlp from web
	 * (ex. /ramdisk3 on ctrl includes dalp file uploaded)
	 */
	public static final String CTL_RAMDISK3 = "/ramdisk3";

	/**
	 * directory name when installin mlp from web
	 * (ex. /mnt/hdd/ramdisk on ctrl includes dalp file uploaded)
	 */
	public static final String CTL_RAMDISK_ROOT = "/mnt/hdd/ramdisk";

	/**
	 * directory name when installin mlp from web
	 * (ex. /mnt/ramdisk on cheetah includes dalp file uploaded)
	 */
	public static final String CHEETAH_RAMDISK_ROOT
			= "/mnt/ramdisk";

	/** MTD : Path of root directory of eMMC root(cheetah).*/
	public static final String CHEETAH_EMMC_ROOT
			= "/data/data/";

	public static final String CHEETAH_EMMC_PATH
			= "/WEB-INF/tmp";

	/** Log tag */
	public static final String logPrefix = "RIS:Srv:SasMrg";

	/** Flag for Debug Log */
	public static boolean debug = false;

	/** Default entry ID */
	public static final String DEFAULT_ENTRY_ID = "0";

	/** Hashtable about zip file */
    private static Hashtable zipHt = null;

    /** zip file name */
    private static String zipFilename = null;

    /** Invalid license */
	public static final String INVALID_LICENSE		  = "Invalid";
	/** Expiration license */
	public static final String EXPIRATION_LICENSE	  = "Deactivated";
	/** It is expected to expire license */
	public static final String EXPIRATION_WARNING_LICENSE	  = "SoonExpired";
	/** Existing license */
	public static final String UTILIZABLE_LICENSE	  = "Activated";
	/** Unrestricted license */
	public static final String UNRESTRICTED_LICENSE	  = "Unrestricted";

	/** sdcard */
	public static final String MEDIA_SD = "sd";
	/** sdcard1 */
	public static final String MEDIA_SD_1 = "sd1";
	/** sdcard2 */
	public static final String MEDIA_SD_2 = "sd2";
	/** sdcard3 */
	public static final String MEDIA_SD_3 = "sd3";
	/** sdcard4 */
	public static final String MEDIA_SD_4 = "sd4";
	/** nand memory */
	public static final String MEDIA_NAND = "nand";
	/** ic card */
	public static final String MEDIA_IC_CARD = "iccard";
	/** WWW */
	public static final String MEDIA_WWW = "www";
	/** HDD */
	public static final String MEDIA_HDD = "hdd";

	/** revision file */
	private static final String REV_FILE = "revision";

	/** ApkInstaller result code list */
	private static long uninsreslist[] = {
			-15L,
			-5L,
			-27L,
			-50L,
			52L,
			0L,
			-31L,
			-71L
			};
	private static int uninstIndex = 0;


	/**
	 * Method to make dir(multi)
	 * @param flpath path
	 * @return result (OK : true, NG : false)
	 */
	public static boolean makeDir(String flpath) {
		boolean bRet = true;
		File target = new File(flpath);

		// Do not overwrite directory
		if (!target.exists() && !target.mkdirs()) {
			putErrorLog("mkdirs() failed  target->" + target);
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Method to unzip a zip file
	 * @param zip archive path
	 * @param dir destination path
	 * @return true = Succeeded, false = failed
	 */
	@SuppressWarnings("unchecked")
	public static boolean unzipFile(String zip, String dir) {
        InputStream is = null;
        OutputStream os = null;
        ZipFile zipfile = null;

    	File dirfile = new File(dir);
    	if (dirfile != null) {
    		if (dirfile.isDirectory()) {
    	        if (!dirfile.mkdirs()) {
    	        	Log.i(logPrefix, "unzipFile() mkdirs failed");
    	        }
    	    }
    	}
		// Clear the contents of the destination directory
		if (dirfile.exists()) {
			// listFiles() returns null when the path is not a directory or cannot be read, so that
			// case deletes nothing.
			File[] files = dirfile.listFiles();
			if (files != null) {
				for (int index = 0; index < files.length; index++) {
					deleteFile(files[index]);
				}
			}
		}

		try {
			zipfile = new ZipFile(zip);
			// The trailing separator keeps a sibling such as /tmp/out2 from passing the prefix
			// test for /tmp/out, and canonical paths resolve "../" entries before they are
			// compared.
			String destRoot = dirfile.getCanonicalPath() + File.separator;
			for (Enumeration<ZipEntry> e = (Enumeration<ZipEntry>)zipfile.entries(); e.hasMoreElements();) {
	            ZipEntry entry = (ZipEntry)e.nextElement();
                String zipentryname = entry.getName();
                File destfile = new File(dirfile, zipentryname);

                // Skip entries that would be written outside the destination directory
                if (!destfile.getCanonicalPath().startsWith(destRoot)) {
                	Log.i(logPrefix, "unzipFile() invalid entry " + zipentryname);
                	continue;
                }

                if (entry.isDirectory()) {
                	// mkdirs() returns false for a directory that already exists, so this log line
                	// does not mean the extraction failed.
                	if (!destfile.mkdirs()) {
                		Log.i(logPrefix, "unzipFile() mkdirs failed");
                	}
                } else {
                	try {
	                    byte[] bufWrite = new byte[2048];
	                    is = new BufferedInputStream(zipfile.getInputStream(entry));

                		File fcdir = destfile.getParentFile();
                		if (fcdir != null) {
            	        	// mkdirs() also returns false when the directory already exists, so
            	        	// this message appears for every file after the first one in the same
            	        	// folder.
            	        	if (!fcdir.mkdirs()) {
            	        		Log.i(logPrefix, "unzipFile() mkdirs failed");
            	        	}
                		}

	                    // FileOutputStream truncates a file that already exists, so a later entry
	                    // with the same name overwrites an earlier one.
	                    os = new BufferedOutputStream(new FileOutputStream(destfile));
                		while (true) {
                			int cnt = is.read(bufWrite, 0, bufWrite.length);
                			if (cnt == -1) {
                				break;
                			}
	                        os.write(bufWrite, 0, cnt);
                		}

                	} finally {
                		closeInputStream(is);
                		closeOutputStream(os);
                	}
                }
            }
		} catch (FileNotFoundException e) {
	    	e.printStackTrace();
			return false;
		} catch (ZipException e) {
	    	e.printStackTrace();
			return false;
		} catch (IOException e) {
        	e.printStackTrace();
			return false;
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	private static void closeInputStream(InputStream is)
    {
    	if (is != null) {
	    	try {
	    		is.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
    }
    private static void closeOutputStream(OutputStream os)
    {
    	if (os != null) {
	    	try {
	    		os.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
    }

	/**
	 * Method to get All DALP file from the zip file where stored some files
	 * @param zip full-path of the zip file
	 * @return list of DALP entry names, or null on error
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList getAllDalpFileFromZipFile(String zip) {
        ZipFile zipfile = null;
		ArrayList files = new ArrayList();

		try {
			zipfile = new ZipFile(zip);
			for (Enumeration<ZipEntry> e = (Enumeration<ZipEntry>)zipfile.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry)e.nextElement();
				if (!entry.isDirectory()) {
					String entryName = entry.getName();
					if (entryName != null && entryName.toLowerCase().endsWith(".dalp")) {
						files.add(entryName);
					}
				}
			}

		} catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    	return null;
		} catch (ZipException e) {
	    	e.printStackTrace();
	    	return null;
		} catch (IOException e) {
        	e.printStackTrace();
        	return null;
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return files;
	}

	/**
	 * copy file for bmp file
	 * @return is copied(OK:true NG:false)
	 */
	public static boolean copyFileForBmpData(String filepath, byte[] bmparray){
		FileOutputStream fos = null;

		try{
			// An existing file at filepath is truncated and replaced.
			fos = new FileOutputStream(filepath);
		} catch (FileNotFoundException ex){
			ex.printStackTrace();
			return false;
		}

		try{
			fos.write(bmparray, 0, bmparray.length);
			fos.close();
		} catch (IOException ex){
			ex.printStackTrace();
			try{
				fos.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		return true;
	}

    /**
	 * print error message
	 * @param resp
	 * @param status
	 * @param msg
	 */
	public static void printErr(HttpServletResponse resp, int status, String msg, Locale locale) {
		resp.setContentType("text/xml; charset=UTF-8");
		resp.setHeader("Server", "DSDK Type-2");
		PrintWriter pw = null;
		try {
			// setContentType() has to come before getWriter() so that the writer encodes with the
			// declared UTF-8 charset.
			pw = resp.getWriter();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		String creatErrStr = createErrStr(status, msg);
		// getBytes() uses the platform default charset, which is UTF-8 on Android, so the byte
		// count matches the declared encoding and not the character count.
		int length = creatErrStr.getBytes().length;
		// The length header has to be set before anything is written, since writing can commit the
		// response.
		resp.setContentLength(length);
		pw.print(creatErrStr);
		pw.close();
	}

    /**
     * create error message
     * @param status
     * @param msg
     * @return error Message Str
     */
    public static String createErrStr(int status, String msg) {
		StringBuffer buf = new StringBuffer();
		// Each line ends with the platform line separator, which is "\n" on Android rather than
		// CRLF.
		String crlf = System.getProperty("line.separator");
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+crlf)
		.append("<type2error>"+crlf)
		.append("<errno>"+String.valueOf(status)+"</errno>"+crlf)
		.append("<errmsg>"+msg+"</errmsg>"+crlf)
		.append("</type2error>"+crlf);

    	return buf.toString();
    }

	/**
     * Prints the installable DALP info list as XML.
     *
     * @param pw
     * @param dalps
     * @param requestedMedia
     */
    public static void printInstallableDalpInfoListToXml(PrintWriter pw, List<DalpInfo> dalps,
                                                         String requestedMedia, Locale locale) {

        final String MEDIA_ZIP = "zip";
        String media = "";
        if (requestedMedia != null) {
            if (requestedMedia.equals(MEDIA_ZIP)) {
                media = MEDIA_ZIP;
            }
        }

        if (dalps == null || dalps.isEmpty()) {

            return;
        }
        // This sorts the caller's list in place, in ascending numeric product ID order.
        Collections.sort(dalps, new DalpInfoComparator());

        for (int i = 0; i < dalps.size(); i++) {
            DalpInfo dalp = dalps.get(i);
            if (dalp == null)
                continue;
			// Output is only produced when the zip media was requested; for any other media,
			// including null, every entry is skipped and nothing is printed.
			if (!media.equals(MEDIA_ZIP))
				continue;
			pw.println("<application>");
			pw.println("<productid>" + dalp.product_id +  "</productid>");
            pw.println("<name>" + dalp.getString(locale, "title", "") + "</name>");
            pw.println("<description>" + dalp.getString(locale,"outLineDescr","") +  "</description>");


			Iterator iter = dalp.optionResources.iterator();
			if (iter.hasNext()) {
				pw.println("<option>");
				while (iter.hasNext()) {
					DalpInfo.Resource ap = (DalpInfo.Resource) iter.next();
					String resFname = new File(ap.href).getName();
					String resVersion = ap.version != null ? ap.version : "";
					pw.println("<jar>");
					pw.println("<file>" + resFname + "</file>");
					pw.println("<version>" + resVersion + "</version>");
					pw.println("</jar>");
				}
				pw.println("</option>");
			}
            pw.println("<work-device>" + dalp.workDir + "</work-device>");
            pw.println("<type>" + "2" + "</type>");
			// single means APK resources with no other resources, and hybrid means both kinds are
			// present; without APK resources no apk-type is printed.
			if (dalp.apkResources.size() > 0) {
				if (dalp.resources.size() <= 0)
					pw.println("<apk-type>" + "single" + "</apk-type>");
				else if (dalp.resources.size() > 0)
					pw.println("<apk-type>" + "hybrid" + "</apk-type>");
			}
			// getStateString() always returns an empty string, so every entry is reported as
			// notinstalled.
			String stateString = getStateString(dalp);
			if (stateString.equals("uninstalled") || stateString.equals("")) {
				pw.println("<state>" + "notinstalled" + "</state>");
			} else {
				pw.println("<state>" + "installed" + "</state>");
			}
			pw.println("<version>" + dalp.getString(locale, "apli_version", "") + "</version>");
			pw.println("<original>" + dalp.getSupplyMedia() + "</original>");
			pw.println("<type2-priority>" + "-1" + "</type2-priority>");
            pw.println("<vendor>" + dalp.getString(locale, "vendor", "") + "</vendor>");
            pw.println("<e-mail>" + dalp.getString(locale, "email", "") + "</e-mail>");
            pw.println("<tel>" + dalp.getString(locale, "telephone", "") + "</tel>");
            pw.println("<fax>" + dalp.getString(locale, "fax", "") + "</fax>");
            pw.println("<autorun>" + dalp.autoRun + "</autorun>");
            pw.println("<autoupdate>" + "false" + "</autoupdate>");
            if (dalp.link != null) {
                String linkurl = getURLString(dalp.link);
                pw.println("<linkurl>" + linkurl + "</linkurl>");
            }
			pw.println("</application>");
        }
    }

    private static String getURLString(String path){
    	// The port comes from the OSGi HTTP port system property and defaults to 80.
    	String port = Integer.getInteger("org.osgi.service.http.port", 80).toString();
    	String addressName;
    	try{
    		// The host lookup runs before the path check, so a failed lookup returns "" for any
    		// path.
    		addressName = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + port + "/";
    	}catch(UnknownHostException e){
    		e.printStackTrace();
    		return "";
    	}

    	if (path == null) {
        	return "";
        }else if(path.startsWith("/")){
        	path = path.substring(1);
        }else if(path.startsWith("./")){
        	path = path.substring(2);
        }
        Log.d(logPrefix, " getURLString() " + addressName + path);
        return (addressName + path);
    }

    /**
     * Prints the installed APK component list as XML.
     *
     * @param pw
     * @param list
     * @param fromMLP
     * @param hideLimited
     */
    public static void printInstalledApkComponentListToXml(PrintWriter pw, List list,
                                                           boolean fromMLP, Locale locale, boolean hideLimited) {
        if (list == null || list.isEmpty()) {

            return;
        }
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
        	Map entityMap = (Map) iter.next();
            // parseBoolean() is true only for "true" in any case, so a missing or other
            // limitUninstall value never hides an entry.
            if (entityMap == null || hideLimited
					&& Boolean.parseBoolean((String) entityMap.get("limitUninstall"))) {
                continue;
            }
            pw.println("<application>");
            pw.println("<productid>" + entityMap.get("productId")    +  "</productid>");
            pw.println("<name>" + entityMap.get("title")  + "</name>");
            pw.println("<description>" + entityMap.get("summary")  +  "</description>");
            pw.println("<type>" + "2" + "</type>");
            pw.println("<apk-type>" + "single" + "</apk-type>");
            pw.println("<version>" + entityMap.get("version") + "</version>");
            pw.println("<distination>" + "" + "</distination>");
            if (fromMLP) {
                pw.println("<vendor>" + entityMap.get("name")  + "</vendor>");
                pw.println("<e-mail>" + entityMap.get("email")  + "</e-mail>");
                pw.println("<tel>" + entityMap.get("tel")   + "</tel>");
                pw.println("<fax>" + entityMap.get("fax")  + "</fax>");
            }

            if (true) {
                String _licenseType = (String) entityMap.get("licenseType");
                // Only these three license types print a status; any other value, including null,
                // leaves both licensestatus and expirationdate out. An empty type means no
                // restriction.
                if ("UnknownLicense".equalsIgnoreCase(_licenseType)) {
                    pw.println("<licensestatus>" + INVALID_LICENSE + "</licensestatus>");
                    pw.println("<expirationdate>" + "" + "</expirationdate>");
                } else if ("".equalsIgnoreCase(_licenseType)) {
                    pw.println("<licensestatus>" + UNRESTRICTED_LICENSE + "</licensestatus>");
                    pw.println("<expirationdate>" + "" + "</expirationdate>");
                } else if ("ClientLockLicense".equalsIgnoreCase(_licenseType)) {
                	pw.println("<licensestatus>" + UTILIZABLE_LICENSE + "</licensestatus>");
                    pw.println("<expirationdate>" + "" + "</expirationdate>");
                }
            }

            pw.println("<limitUninstall>" + Boolean.parseBoolean((String) entityMap.get("limitUninstall")) + "</limitUninstall>");

            pw.println("</application>");

        }
    }

    /**
     * Custom class to support sorting of an entity.
     *
     */
	private static class ApkComponentComparator implements Comparator, Serializable {
		private static final long serialVersionUID = -7478712658537678885L;

		/**
		 * @param arg0
		 * @param arg1
		 * @return comparison of the product IDs
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Object arg0, Object arg1) {
			try {

				Map hash0 = (Map) arg0;
				Map hash1 = (Map) arg1;
				// Product IDs are compared as decimal numbers, so "9" sorts before "10"; a
				// non-numeric or missing ID throws out of the sort.
				Integer id0 = Integer.valueOf((String)hash0.get("productId"));
				Integer id1 = Integer.valueOf((String)hash1.get("productId"));
				return id0.compareTo(id1);

			} catch (ClassCastException cce) {
				throw cce;
			}
		}
	}

	private static class DalpInfoComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			try {
				DalpInfo dalp0 = (DalpInfo) arg0;
				DalpInfo dalp1 = (DalpInfo) arg1;
				// Numeric comparison, as above: a product_id that is not a decimal integer throws
				// NumberFormatException out of Collections.sort().
				Integer id0 = Integer.valueOf(dalp0.product_id);
				Integer id1 = Integer.valueOf(dalp1.product_id);
				return id0.compareTo(id1);

			}catch (ClassCastException cce){
				throw cce;
			}
		}
	}

	public static String getStateString(DalpInfo dalp) {
		return "";
	}

	/**
	 * @param resname
	 * @param baseType
	 * @param mlp
	 * @return res
	 */
	public static URL getResourceURL(String resname, String baseType, DalpInfo mlp)
			throws MalformedURLException {
		URL res;
		// if resource name includes absolute path disregard baseType
		if (resname.startsWith("http:/") || resname.startsWith("file:/"))
			res = new URL(resname);
		else if ("current".equals(baseType)) {
			res = new URL(mlp.getSourceURL(), resname);
		} else {
			String base = mlp.codebase == null ? "" : mlp.codebase;
			if (base.length() > 0 && !base.endsWith("/")) base = base + "/";
			// The resource name is resolved against the codebase directory.
			res = new URL(new URL(mlp.getSourceURL(), base), resname);
		}
		return res;
	}


	/**
	 * Method to get setting from the Map about the zip file
	 * @param fName Key name of the Map
	 * @return Setting of the Map
	 */
	public static String getZipHt(String fName) {
	    String value = null;
	    // Returns null when nothing was stored yet, the key is null, or the key is absent.
	    if (zipHt != null && fName != null) {
	        if (!SasManagerUtil.zipHt.isEmpty()) {
	            value = (String)SasManagerUtil.zipHt.get(fName);
	        }
	    }
	    return value;
	}

	/**
	 * Method to save setting to the Map about the zip file
	 * @param fName Key name of the Map
	 * @param value Setting
	 */
	public static void putZipHt(String fName, String value) {
	    // The table is static and created lazily, so all callers share a single zip setting store.
	    if (zipHt == null) {
	        zipHt = new Hashtable();
	    }
	    // Hashtable rejects null keys and values, so such pairs are ignored instead of throwing.
	    if (fName != null && value != null) {
	        SasManagerUtil.zipHt.put(fName, value);
	    }
	}

	/**
	 * Method to remove setting from the Map about the zip file
	 * @param fName Key name of the Map
	 */
	public static void removeZipHt(String fName) {
	    if (zipHt != null && fName != null) {
	        SasManagerUtil.zipHt.remove(fName);
	    }
	}

	/**
	 * Method to get the file name of zip file
     * @return zipfile name
	 */
	public static String getZipFilename() {
	    return zipFilename;
	}

	/**
	 * Method to set the file name of zip file
     * @param filename of zipfile
	 */
	public static void setZipFilename(String filename) {
	    zipFilename = filename;
	    Log.i(logPrefix, "Install zipfile Name = " + zipFilename);
	}

	/**
	 * Method to get the temporary path on the external storage
	 * @param context context
	 * @return temporary path
	 */
	public static String getTmpPath (Context context) throws ExternalStrageException {
		return HddAccessUtil.getInstance().getExternalStragePath(context)
				+ SasManagerUtil.WEB_TEMP_PATH;
	}

	/**
	 * Method to convert ctrl side directory to cheetah
	 * (other paths are returned unchanged)
	 * @param xmlfile file
	 * @return cheetah side directory
	 */
	public static String getCheetahPath (String xmlfile) {
		String cheetahfile = xmlfile ;

		if (xmlfile == null) {

		} else if (xmlfile.startsWith(SasManagerUtil.CTL_HDD_ROOT)) {
			cheetahfile = xmlfile.replace(SasManagerUtil.CTL_HDD_ROOT,
					SasManagerUtil.CHEETAH_HDD_ROOT);
		} else if (xmlfile.startsWith(SasManagerUtil.CTL_RAMDISK_ROOT)) {
			cheetahfile = xmlfile.replace(SasManagerUtil.CTL_RAMDISK_ROOT,
					SasManagerUtil.CHEETAH_RAMDISK_ROOT);
		} else if (xmlfile.startsWith(SasManagerUtil.CTL_RAMDISK3)) {
			cheetahfile = xmlfile.replace(SasManagerUtil.CTL_RAMDISK3,
					SasManagerUtil.CHEETAH_RAMDISK_ROOT);
		}
		return cheetahfile;
	}

	/**
	 * Method to delete a file or a directory recursively
	 * @param file
	 * @return true if deleted or not existing
	 */
	public static boolean deleteFile(File file) {
		boolean ret = false;
		// A path that does not exist counts as deleted.
		if (!file.exists()){
			ret = true;
		}else if(file.isDirectory()){
		    File[] files = file.listFiles();
			if (files != null) {
		        for(int index = 0; index < files.length; index++) {
		        	// The results for children are ignored; if one of them cannot be removed, the
		        	// directory delete below fails and false is returned.
		        	deleteFile(files[index]);
		        }
			}
		    ret = file.delete();
		}else{
		    ret = file.delete();
		}

		return ret;
	}

	/**
	 * Method to obtain the DalpInfo from File.
	 * @param dalpfile The path of the file
	 * @return DalpInfo DalpInfo data
	 */
	public static DalpInfo getDalpInfoFromFile(String dalpfile) {
		DalpInfo mlp = null;
		File df = new File(dalpfile);
		// A missing, non-regular or unreadable file, an I/O error or a parse error all give null.
		if (df != null && df.exists() && df.isFile() && df.canRead()) {
			BufferedReader br = null;
			try {
		        InputStreamReader isr = new InputStreamReader(
		        		new FileInputStream(df), "ISO8859_1");
		        br = new BufferedReader(isr);
				// The file URL is passed to the parser as the location of the DALP.
				mlp = new DALPParser().parse(br, df.toURL());

			} catch (IOException e) {
				e.printStackTrace();
			} catch (DALPParser.DALPException e) {
				e.printStackTrace();
			} finally {
				closeBufferedReader(br);
			}
		}

		return mlp;
	}

	private static void closeBufferedReader(BufferedReader br)
	{
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
	    			e.printStackTrace();
			}
		}
	}

	/**
	 * Obtain a DalpInfo from File
	 * @param dalpfile The path of the file
	 * @return pid product_id
	 */
	public static String getPIDFromFile(String dalpfile) {
		String pid = null;
		// Returns null, and logs, when the DALP cannot be read or parsed.
		DalpInfo mlp = getDalpInfoFromFile(dalpfile);
		if (mlp != null) {
			pid = mlp.product_id;
		} else {
			Log.e(logPrefix, " DalpInfo is null");
		}

		return pid;
	}

	/**
	 * copy file
	 * @param srcPath Original path
	 * @param dstPath Destination path
	 * @return true when the whole file was copied
	 */
	public static boolean copyFile(String srcPath, String dstPath) {
		File fo = new File(srcPath);
		File fn = new File(dstPath);
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {

		    // The destination is deleted first; a failed delete is only logged, and the copy then
		    // overwrites it.
		    if (fn.exists()) {
		        if(!fn.delete()){
					Log.i(logPrefix, "copyFile() delete failed");
		        }
		    }
		    File fcdir = fn.getParentFile();
		    if (fcdir != null) {
		        // mkdirs() returns false when the parent already exists, so this log line is
		        // expected for most copies.
		        if (!fcdir.mkdirs()){
					Log.i(logPrefix, "copyFile() mkdirs failed");
		        }
		    }
		    fis = new FileInputStream(fo);
		    fos = new FileOutputStream(fn);
		    bis = new BufferedInputStream(fis);
		    bos = new BufferedOutputStream(fos);

		    byte[] buf = new byte[2048];
		    int cnt = 0;
	        while (true) {
	            cnt = bis.read(buf, 0, buf.length);
	            if (cnt == -1) {
	                break;
	            }
	            bos.write(buf, 0, cnt);
	        }
           bos.flush();
           return true;
		} catch (IOException e) {
	    		e.printStackTrace();
	    		return false;
		} finally {
			closeInputStream(fis);
	        closeOutputStream(fos);
	        closeInputStream(bis);
	        closeOutputStream(bos);
		}
	}

	/**
	 * Method to make log before the Servlet processing
	 *
	 * @param msg Log Message
	 */
	public static void putInfoLog(String msg) {
		if (msg != null){
			Log.i("RIS:Srv:SasMrg", "INFO  >>>>> "+msg);
		}
	}

	/**
	 * Method to make log before the Servlet processing
	 *
	 * @param msg Log Message
	 */
	public static void putErrorLog(String msg) {
		if (msg != null){
			// Error and warning messages go to standard output and not to the Android log.
			System.out.println("RIS:Srv:SasMrgERROR >>>>> "+msg);
		}
	}
	/**
	 * Method to make Check Log before the Servlet processing
	 *
	 * @param msg Log Message
	 */
	public static void putWarnLog(String msg) {
		if (msg != null){
			System.out.println("RIS:Srv:SasMrgWARN  >>>>> "+msg);
		}
	}

	/**
	 * Method to make Debug Log before the Servlet processing
	 *
	 * @param msg Log Message
	 */
	public static void putDebugLog(String msg) {
		// Debug messages are written only while the static debug flag is true.
		if (debug) {
			if (msg != null){
				Log.i(logPrefix, "DEBUG >>>>> "+msg);
			}
		}
	}

	/**
	 * make Unique Code (timestamp plus a random number)
	 * @return unique code
	 */
	public static String makeUnique_Code() {

		Random _random = new Random();
		Calendar _calendar = Calendar.getInstance();
		SimpleDateFormat _formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String uniquecode = _formatter.format(_calendar.getTime());

		// The 14-digit timestamp is followed by an unpadded number from 0 to 999, so the code is
		// 15 to 17 characters long: 7 gives 15 and 123 gives 17.
		return uniquecode + String.valueOf(_random.nextInt(1000));
	}

	/**
	 * @param errNum ApkInstaller error number.
	 * @return exception matching the error number
	 */
	public static SasManagerException resultCodeToSasManagerException(long errNum) {
		SasManagerException sasex = null;
		if (errNum == ApkInstallerAccessor.AccessResult.APPLICATION_COMPONENT_ERROR) {
			sasex = new SasManagerException(
								SasManagerException.MLP_ERROR_APPLICATION_COMPONENT, "Apk component error.");
		}else if (errNum == ApkInstallerAccessor.AccessResult.MLP_PREPARATION) {
			sasex = new SasManagerException(
								SasManagerException.MLP_ERROR_MLP_PREPARATION, "Mlp preparation. (Maybe recconect.)");
		}else if (errNum == ApkInstallerAccessor.AccessResult.DEVICE_BUSY) {
			sasex = new SasManagerException(
								SasManagerException.MLP_ERROR_DEVICE_BUSY, "Operateion busy.");
		}else if (errNum == ApkInstallerAccessor.AccessResult.DEVICE_MODE_SETTING_ERROR) {
			sasex = new SasManagerException(
								SasManagerException.MLP_ERROR_DEVICE_MODE_SETTING_ERROR, "Device version up lock mode.");
		}else if (errNum == ApkInstallerAccessor.AccessResult.NO_SPACE_LEFT_ON_MLP) {
			sasex = new SasManagerException(
								SasManagerException.MLP_ERROR_NO_SPACE_LEFT_ON_MLP, "No space left on mlp device.");
		}else if (errNum == ApkInstallerAccessor.AccessResult.INTERNAL_ERROR) {
			sasex = new SasManagerException(
								SasManagerException.MLP_ERROR_INTERNAL_ERROR, "ApkInstaller internal error.");
		}else if (errNum == ApkInstallerAccessor.AccessResult.UNSUPPORTED_REMOTE_INSTALL) {
			sasex = new SasManagerException(
								SasManagerException.MLP_ERROR_UNSUPPORTED_REMOTE_INSTALL, "RemoteInstall unsupported.");
		}else if (errNum == ApkInstallerAccessor.AccessResult.MLP_STOP_FAILED) {
			sasex = new SasManagerException(
								SasManagerException.MLP_ERROR_MLP_STOP_FAILED, "Mlp app stop failed."); 
		}else if (errNum == ApkInstallerAccessor.AccessResult.NOT_UNINSTALLABLE) {
			sasex = new SasManagerException(
								SasManagerException.MLP_ERROR_NOT_UNINSTALLABLE, "Target app is not uninstallable.");
		}
		else {
			sasex = new SasManagerException(
								SasManagerException.MLP_ERROR_UNKNOWN_ERROR, "ApkInstaller unknown error.");
		}

		return sasex;
	}

    /**
     * @param context
     * @param pid
     * @param entryId
     * @param uninstall lock flag passed to the installer
     * @throws SasManagerException
     */
	public static void sendApkInstallRequest(Context context, String pid, String entryId, boolean uninstall)
			throws SasManagerException {
		putInfoLog("sendApkInstallRequest , productId=" + pid + ", entryId=" + entryId+ ", lockFlg=" + uninstall);
		long result = ApkInstallerAccessor.getInstance().install(context, pid, entryId, uninstall).getResultCode();

		// Zero is the only success code; any other result is thrown as the mapped exception.
		if (result != ApkInstallerAccessor.AccessResult.SUCCESS) {
			putInfoLog("sendApkInstallRequest insntall error , result=" + result);
			// Switch exceptions
			throw resultCodeToSasManagerException(result);
		}
	}
}
