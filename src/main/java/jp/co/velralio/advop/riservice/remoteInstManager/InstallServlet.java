/*
 * Receives a multipart upload of a zip archive and saves it in a fresh temporary directory on
 * external storage. It reads a DALP descriptor from the archive and, for APK requests, hands the
 * archive to the ApkInstaller. doPostApp takes the server reboot lock first, then writes the
 * attachment, picks a DALP through getDalpFileFromZipFileByPid, and either installs the APK
 * component or checks the DALP spec. Instance outcome fields carry the result to endMultipart,
 * which writes the response and resets them. The finally block deletes the directory, responds,
 * then releases the reboot lock.
 */
package jp.co.velralio.advop.riservice.remoteInstManager;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.apkinstaller.ApkInstallerAccessor;
import jp.co.velralio.advop.riservice.apkinstaller.util.ApkInstallerTemporaryStorage;
import jp.co.velralio.advop.riservice.apkinstaller.util.ApkInstallerUtil;
import jp.co.velralio.advop.riservice.dalp.DALPParser;
import jp.co.velralio.advop.riservice.dalp.DalpInfo;
import jp.co.velralio.advop.riservice.remoteInstManager.module.AgentCommonException;
import jp.co.velralio.advop.riservice.remoteInstManager.module.AgentConstant;
import jp.co.velralio.advop.riservice.util.ExternalStrageException;
import jp.co.velralio.advop.riservice.util.HddAccessUtil;
import jp.co.velralio.advop.riservice.util.LockServerRebootManager;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Installs applications uploaded as a multipart zip file.
 */
public class InstallServlet extends BaseServletEx {
// ---[Constants]-----------------------------------------------------------------------------------------
    private static final String ENCODE = "Shift_JIS";
    /**
     * Appended to the external storage path to form the root under which each request's temporary
     * directory is created.
     */
    private static final String TEMP_ROOT_PATH = "/jp.co.velralio.advop.riservice";
	static final long serialVersionUID = -6849794470754667710L;

// ---[Instance variables]--------------------------------------------------------------------------------
    /** Result of execution. */
    private boolean result = false;
    /** Error code. */
    private int error_code = AgentConstant.RES_ERROR;
    /** Result message. */
    private String message = "";
    /** Attached information belonging to the response. */
    private String data = "";
    /** Error information. */
    private String errInfo = "";

    /**
     * Extracts the DALP file from the zip file.
     * @param path Path to zip file.
     * @param entryname Name of entry on zip file that stores the DALP file.
     * @return DALP information extracted from a zip file.
     */
    private static DalpInfo getDalpFileFromZipFile(String path, String entryname) {
        
    	// The zip entry is copied to temp.dalp in the zip's own directory and parsed from there.
    	// Each call overwrites that same file, so the product ID search below reuses one scratch
    	// file.
    	InputStream input = null;
    	BufferedInputStream inStream = null;
    	BufferedOutputStream outstream = null;
    	ZipFile  zip =null;
    	BufferedReader reader = null;
        DalpInfo dalp_info = null;
        if (entryname != null) {
            // A null entry name skips all work. Any exception, a DALP parse error included, is
            // only printed, so the caller gets null for a descriptor that cannot be read.
            try {
                // Read from zip file
            	zip = new ZipFile(path);
                ZipEntry entry = zip.getEntry(entryname);
                input = zip.getInputStream(entry);
                File temp = new File(new File(path).getParent() + "/" + "temp.dalp");
                inStream = new BufferedInputStream(input);
                outstream = new BufferedOutputStream(new FileOutputStream(temp));

                // Copies in 2048-byte chunks until read returns -1 at the end of the entry.
                byte[] buf = new byte[2048];
                while (true) {
                    int len = inStream.read(buf, 0, buf.length);
                    if (len == -1) {
                        break;
                    }
                    outstream.write(buf, 0, len);
                }
                // These closes finish the temp file before it is reread for parsing; the finally
                // block closes them again and also closes the parsing reader.
                inStream.close();

                outstream.flush();
                outstream.close();
                
                input.close();
                zip.close();

                reader = new BufferedReader(new FileReader(temp));
                // Get information from the extracted DALP file
                DALPParser parser = new DALPParser();
                dalp_info = parser.parse(reader, temp.toURL());

            } 
            catch (DALPParser.DALPException e) {
                e.printStackTrace();
            } 
            catch (Exception e) {
                e.printStackTrace();
            } 
            finally
            {
            	// Each close has its own try, so one failing close does not skip the others.
            	if(inStream != null)
            	{
            		try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            	
            	if(outstream != null)
            	{
            		try {
            			outstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            	
            	if(input != null)
            	{
            		try {
            			input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            	
            	if(reader != null)
            	{
            		try {
            			reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            	
            	if(zip != null)
            	{
            		try {
            			zip.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            }
        }
        return dalp_info;
    }

    /**
     * Gets DALP specified or DALP of which product_id matches in a zip file.
     * @param path Path to zip file.
     * @param pid Product ID.
     * @return Information on DALP file.
     */
    private static DalpInfo getDalpFileFromZipFileByPid(String path, String pid) {
        
        DalpInfo dalp_info = null;
       
        // Without a product ID, the single DALP chosen by RemoteInstallUtil.getDalpFileFromZipFile
        // is parsed. With an ID, every DALP in the archive is parsed in list order, and the first
        // whose product_id equals pid is returned.
        if (pid == null) {
            String dalp_filename = RemoteInstallUtil.getDalpFileFromZipFile(path);
            if (dalp_filename == null) {
                return null;
            }
            dalp_info = getDalpFileFromZipFile(path, dalp_filename);
            return dalp_info;
        } 
        else {
            ArrayList<String> dalp_filename = RemoteInstallUtil.getAllDalpFileFromZipFile(path);
            if (dalp_filename == null) {
                return null;
            }
            // Entries that fail to parse yield null and are skipped. If nothing matches, or the
            // helper returns a null list, the result is null.
            for (int i = 0; i < dalp_filename.size(); i++) {
                dalp_info = getDalpFileFromZipFile(path, dalp_filename.get(i));
                if (dalp_info != null) {
                    if (pid.equals(dalp_info.product_id)) {
                        return dalp_info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Generates a unique code from the current date and time and a random number.
     * @return Unique code.
     */
    private String makeUnique_Code() {

        // Builds the year, then two-digit month (Calendar months start at 0, hence the +1), day,
        // HOUR and minute. It then appends a random number from 0 to 999 without padding, so the
        // code's length varies by up to two characters.
        SecureRandom r = new SecureRandom();
        Calendar c = Calendar.getInstance();
        String Unique_Code = "";

        Unique_Code = Unique_Code + String.valueOf(c.get(Calendar.YEAR));

        Unique_Code = Unique_Code + String.valueOf(c.get(Calendar.MONTH) + 1 < 10 ?
                "0" + (c.get(Calendar.MONTH) + 1) :
                (c.get(Calendar.MONTH) + 1));

        Unique_Code = Unique_Code + String.valueOf(c.get(Calendar.DAY_OF_MONTH) < 10 ?
                "0" + c.get(Calendar.DAY_OF_MONTH) :
                c.get(Calendar.DAY_OF_MONTH));

        // Calendar.HOUR counts 0 to 11 within each half of the day, so 3 p.m. yields 03.
        Unique_Code = Unique_Code + String.valueOf(c.get(Calendar.HOUR) < 10 ?
                "0" + c.get(Calendar.HOUR) :
                c.get(Calendar.HOUR));

        Unique_Code = Unique_Code + String.valueOf(c.get(Calendar.MINUTE) < 10 ?
                "0" + c.get(Calendar.MINUTE) :
                c.get(Calendar.MINUTE));

        // The seconds are computed but not part of the code.
        String second = String.valueOf(c.get(Calendar.SECOND) < 10 ?
                "0" + c.get(Calendar.SECOND) :
                c.get(Calendar.SECOND));

        // For example, a random 7 adds one digit and 512 adds three; codes made in the same minute
        // differ only in this suffix.
        Unique_Code = Unique_Code + String.valueOf(r.nextInt(1000));
        return Unique_Code;
    }

    /**
     * Converts a result to AgentCommonException.
     * @param resultCode Status code of APK install.
     * @return AgentCommonException representing the resultCode.
     */
    private AgentCommonException resultCodeToAgentCommonException(long resultCode) {
        AgentCommonException e = null;
        // Each known ApkInstaller result maps to its own code, 5100 to 5105 or 5110. Any other
        // value falls back to 5100 with an unknown-error message, so code 5100 alone does not
        // separate internal errors from unknown ones.
        if (resultCode == ApkInstallerAccessor.AccessResult.INTERNAL_ERROR) {
            e = new AgentCommonException(5100, "ApkInstaller internal error.");
        } else if (resultCode == ApkInstallerAccessor.AccessResult.DEVICE_MODE_SETTING_ERROR) {
            e = new AgentCommonException(5101, "Device version up lock mode.");
        } else if (resultCode == ApkInstallerAccessor.AccessResult.DEVICE_BUSY) {
            e = new AgentCommonException(5102, "Operateion busy.");
        } else if (resultCode == ApkInstallerAccessor.AccessResult.MLP_PREPARATION) {
            e = new AgentCommonException(5103, "Mlp preparation. (Maybe recconect.)");
        } else if (resultCode == ApkInstallerAccessor.AccessResult.NO_SPACE_LEFT_ON_MLP) {
            e = new AgentCommonException(5104, "No space left on mlp device.");

        } else if (resultCode == ApkInstallerAccessor.AccessResult.APPLICATION_COMPONENT_ERROR) {
            e = new AgentCommonException(5105, "Apk component error.");
        } else if (resultCode == ApkInstallerAccessor.AccessResult.UNSUPPORTED_REMOTE_INSTALL) {
            e = new AgentCommonException(5110, "RemoteInstall unsupported.");

        } else {
            e = new AgentCommonException(5100, "ApkInstaller unknown error.");
        }
        return e;
    }

    /**
     * Request for API of ApkInstaller for installation.
     * @param productId Product ID
     * @param exlock Exclusive lock
     * @throws AgentCommonException Forwarded to caller when operation of
     * ApkInstaller fails
     */
    private void sendApkInstallRequest(String productId, boolean exlock)
            throws AgentCommonException {

        // Any result other than SUCCESS is converted and thrown to doPostApp's
        // AgentCommonException handler, so a normal return means the installer reported success.
        ApkInstallerAccessor accessor = ApkInstallerAccessor.getInstance();
        long resultCode = accessor.install(context, productId, exlock).getResultCode();
        if (resultCode != ApkInstallerAccessor.AccessResult.SUCCESS) {
            throw resultCodeToAgentCommonException(resultCode);
        }

        Log.d("sendApkInstallRequest", "success");
    }

    /*
     * (non-Javadoc)
     * @see jp.co.velralio.advop.riservice.remoteInstManager.
     * BaseServletEx#doPostApp(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPostApp(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        
        // tempPath stays empty until the temporary directory is chosen, which lets the finally
        // block skip deletion when the request failed earlier.
        String tempPath = "";
        LockServerRebootManager.AccessResult accessResult = null;

        try {
            // The reboot lock is taken before any file work; a null or false result aborts with
            // RES_INST_ERR. accessResult is kept so the finally block unlocks only a lock actually
            // obtained.
            accessResult = LockServerRebootManager.getInstatnce().lockServerReboot(context, 3, 3000);
            if (accessResult == null || (accessResult != null && accessResult.getResult() == false)) {
                throw new AgentCommonException(AgentConstant.RES_INST_ERR, "Unable to lock server reboot operation.");
            }

            if (ServletFileUpload.isMultipartContent(req)) {
                // Success is assumed from here on; each failure detected below is thrown, and the
                // matching catch sets result back to false.
                result = true;
                error_code = 0;

                String externalPath = HddAccessUtil.getInstance().getExternalStragePath(context) + TEMP_ROOT_PATH;
                Log.i("RIS:Srv:RemInstMrg", "ExternaltempPath = " + externalPath);

                // Each upload gets its own directory under Constant.DIR_TEMP_APPL, named by
                // makeUnique_Code.
                String temppath = externalPath + Constant.DIR_TEMP_APPL + "/" + makeUnique_Code();

                tempPath = temppath;

                File temp = new File(temppath);
                if (!temp.isDirectory()) {
                    temp.mkdirs();
                }

                // A leftover temp.zip is removed before the upload is written. temp_delete is also
                // the path later registered with the temporary APK storage.
                File temp_delete = new File(tempPath + "/" + "temp.zip");
                if (temp_delete.exists()) {
                    temp_delete.delete();
                }

                System.out.println("RIS:Srv:RemInstMrg" + "InstallServlet - file upload path ="
                            + tempPath + "/" + "temp.zip");

                // writeAttachmentFile runs on a separate BaseServletEx instance and reports
                // failure by returning false. That becomes a ServletException, which the generic
                // handler reports as RES_ERROR.
                BaseServletEx bse = new BaseServletEx();
                if(!bse.writeAttachmentFile(req, temppath,"temp.zip")){
                    throw new ServletException("Field name is failed");
                }

                System.out.println("RIS:Srv:RemInstMrg"
                        + "InstallServlet - file upload OK.");

                String apkRequest = req.getHeader("X-Apk-Request");

                // The optional Pid request attribute selects which DALP to use; when it is absent,
                // the single-DALP lookup is used.
                DalpInfo info = getDalpFileFromZipFileByPid(tempPath + "/temp.zip",
                        (String)req.getAttribute("Pid") );

                if ("enable".equalsIgnoreCase(apkRequest)) {
                    // An APK request needs a DALP with at least one APK resource and no other
                    // resources. Otherwise code 5111 is returned, including when no DALP was
                    // found.
                    if(info == null ||
                            info.apkResources.size() <=0 ||
                            info.resources.size() >0)
                    {
                        throw new AgentCommonException(5111,"Apk component error.");
                    }

                    // The archive is registered under the DALP's product ID before the install
                    // request that names the same ID.
                    ApkInstallerTemporaryStorage.getInstance().storeApkComponent(this.context, info.product_id, temp_delete.getPath());
                        
                    String exclockStr = req.getHeader("X-Exclusive-Lock-Control");
                    // Only the header value client, ignoring case, turns the exclusive lock off; a
                    // missing or different value passes true.
                    boolean exclock = ("client".equalsIgnoreCase(exclockStr) ? false: true);
                    sendApkInstallRequest(info.product_id,exclock);
                    ApkInstallerUtil.log("install only apk plugin");

                }else{
                    // install
                    if (info != null && info.getDalpSpec() >= 3) {
                        // Outside APK mode, a DALP of spec 3 or higher is rejected. A lower spec,
                        // or no DALP at all, leaves the request reported as success.
                        throw new AgentCommonException(AgentConstant.RES_INST_ERR,
                                "This I/F can not operate target application specified.");
                    }
                }
                Log.i("RIS:Srv:RemInstMrg", "Install -end");
            } else {
                throw new ServletException("use multipart/form-data");
            }
        } catch (AgentCommonException e) {
            // Only this handler copies errInfo, which makes endMultipart choose the six-argument
            // writeResponse.
            Log.e("RIS:Srv:RemInstMrg", "Exception: cannot install.");
            result = false;
            error_code = e.getErrorCode();
            message = e.getMessage();
            errInfo = e.getErrInfo();
        } catch(ExternalStrageException e) {
            Log.e("RIS:Srv:RemInstMrg", "Exception: externalstrage can't get");
            result = false;
            // External storage failures and I/O errors both report RES_IO_ERR. Everything else,
            // including the ServletExceptions thrown above, reports RES_ERROR.
            error_code = AgentConstant.RES_IO_ERR;
            message = e.getMessage();
        } catch (IOException e) {
            Log.e("RIS:Srv:RemInstMrg", "Exception:" + e.getMessage() + ".");
            result = false;
            error_code = AgentConstant.RES_IO_ERR;
            message = e.getMessage();
        } catch(Exception e) {
            Log.e("RIS:Srv:RemInstMrg", "Exception:" + e.getMessage() + ".");
            result = false;
            error_code = AgentConstant.RES_ERROR;
            message = e.getMessage();
        } finally {
            // Deleting the request directory removes temp.zip and temp.dalp together.
            if (!"".equals(tempPath)) {
                delete(tempPath);
            }

            // End multi-part
            endMultipart(req, resp);
            // endMultipart has already written the response when the reboot lock is released, and
            // the release happens only if lockServerReboot succeeded.
            if (accessResult != null && accessResult.getResult() == true) {
                LockServerRebootManager.getInstatnce().unlockServerReboot(context);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * jp.co.velralio.advop.riservice.remoteInstManager.BaseServletEx#endMultipart(
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void endMultipart(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // A non-empty errInfo selects the overload that also carries it; otherwise the
        // five-argument form is used.
        if(errInfo!= null && !"".equals(errInfo))
        {
            writeResponse(resp, result, error_code, message, data,errInfo);

        }
        else
        {        
            writeResponse(resp, result, error_code, message, data);
        }

        // The outcome fields live on the servlet instance and persist between requests, so they
        // are reset to failure defaults after every response.
        result = false;
        error_code = AgentConstant.RES_ERROR;
        data = "";
        message = "";
        errInfo = "";
    }

}
