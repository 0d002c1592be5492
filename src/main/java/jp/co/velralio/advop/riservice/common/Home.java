/*
 * Keeps one static base directory and builds paths beneath it. setHomePath must be called first:
 * getHome and getUserDir read userDir directly and throw NullPointerException while it is still
 * null. getHome composes base/xlet/<server>/home and creates it when absent; the remaining helpers
 * compare paths or pass them through unchanged.
 */
package jp.co.velralio.advop.riservice.common;

import android.util.Log;

import java.io.File;

/**
 * Abstracted Home class.
 * 
 */
public class Home {
    /**
     * Shared by every caller of the class; null until setHomePath assigns it, and replaced
     * wholesale on each later call.
     */
    private static StringBuffer userDir = null;
    
    //file_separator
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    
    // home path 
    public static final String XLET = "xlet";
    public static final String HOME = "home";    
    public static final String SERVER ="server";
    
    
    /**
     * 
     * @param argPath1
     * @param argPath2
     * @return compare result
     */
    public static boolean equalsSdFat(String argPath1, String argPath2) {
        
        // Returns true only when both paths are non-null and equal character for character.
        if(argPath1 == null || argPath2 == null) return false;
        
        if(!argPath1.equals(argPath2)){
            return false;
        }
        
        return true;
    }

    /**
     * getHome
     * @param argServerName
     * @return File Object
     */
    public static File getHome(String argServerName){
        StringBuffer sbBuffer = new StringBuffer();
        sbBuffer.append(userDir.toString());
        sbBuffer.append(FILE_SEPARATOR);
        sbBuffer.append(XLET);
        sbBuffer.append(FILE_SEPARATOR);
        sbBuffer.append(argServerName);
        sbBuffer.append(FILE_SEPARATOR);
        sbBuffer.append(HOME);
        
        File retFile = new File(sbBuffer.toString());
        // A failed mkdirs is only logged and the File is still returned; only a SecurityException
        // makes the result null.
        if(!retFile.isDirectory()){
            try {
                if(!retFile.mkdirs()){
                    Log.d("Home","failed make dirs.");
                }
            } catch (SecurityException e) {
                retFile = null;
            }
        }
        return retFile;
    }
    
    /**
     * getUserDir
     * @return user directory
     */
    public static String getUserDir(){
        return userDir.toString();
    }
    
    /**
     * setHomePath
     * @param argBasePath
     */
    public static void setHomePath(String argBasePath) {
        if(argBasePath == null || "".equals(argBasePath)) {
            // No base path given: use the parent of the working directory
            String userDirTmp = System.getProperty("user.dir");
            // Example: with user.dir "/data/app/run" the last separator is at index 9, so deleting
            // from there to the end leaves "/data/app".
            int lastSeparatorIndex = userDirTmp.lastIndexOf(FILE_SEPARATOR);
            userDir = new StringBuffer(userDirTmp);
            userDir.delete(lastSeparatorIndex, userDir.length());
        } else {
            userDir = new StringBuffer(argBasePath);
        }
    }
    
    /**
     * urlParser
     * @param argUrls
     * @return 
     */
    public static String urlParser(String argUrls) {
        // Returns the argument exactly as given, with no parsing applied.
        return (argUrls);
    }

    /**
     * rootPathConverter
     * @param argPath
     * @return converterd path
     */
    public static String rootPathConverter(String argPath){
        // Copying through a StringBuffer returns a String equal to argPath; a null argPath comes
        // back as the text "null", since append writes null that way.
        StringBuffer retPathBuf = new StringBuffer();
        retPathBuf.append(argPath);
        return retPathBuf.toString();
    }
    
}
