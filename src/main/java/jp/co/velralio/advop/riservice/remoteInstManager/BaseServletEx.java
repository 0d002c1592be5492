/*
 * Adds HTTP Basic authentication, panel-state locking, multipart upload handling and a plain-text
 * reply format to the base servlet. doPost takes the shared lock and locks the panel state with a
 * fresh token. It then checks the Authorization header against the machine administrator and, only
 * on success, passes on to BaseServlet.doPost, which calls the subclass's doPostApp. The panel
 * state is unlocked in finally on every path. init must run first, since it supplies the Android
 * Context that locking and authentication use.
 */
package jp.co.velralio.advop.riservice.remoteInstManager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.auth.UserAuthExcepton;
import jp.co.velralio.advop.riservice.auth.UserAuthManager;
import jp.co.velralio.advop.riservice.auth.UserAuthSystemBusyExcepton;
import jp.co.velralio.advop.riservice.util.PanelStateManager;

import net.arnx.jsonic.util.Base64;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class BaseServletEx extends BaseServlet {
    static final long serialVersionUID = -6849794470754667710L;
    /** The body is encoded in the charset that contentType declares. */
    private static final String CHARSET = "ISO-8859-4";
    protected static final String contentType = "text/plain; charset=" + CHARSET;

    /**
     * A lone carriage return ends the status line that writeResponse builds, and any info text
     * follows it.
     */
    protected static final String RETURN = "\r";
    protected static final String RESULT = "Result=";
    protected static final String ERRORCODE = "ErrorCode=";
    protected static final String MESSAGE = "message=";
    protected static final String ERRINFO = "errInfo=";

    protected static final String TRUE_TXT = "true";
    protected static final String FALSE_TXT = "false";

    protected static final String ProductID = "Pid";
    protected static final String ISREMOVECACHE = "isRemoveCache";
    protected static final String Time = "Time";
    /**
     * A field named File obscures java.io.File where a simple name could mean either.
     * File.equals(...) in processUploadedFile therefore uses this string, while new File(...) and
     * File[] still mean the class.
     */
    protected static final String File = "File";
    protected static final String Type = "Type";
    protected static final String BOOTSCRIPT = "bootscript";
    protected static final String BOOTSCRIPT_EXTENTION = "bootscr";
    protected static final String TargetMedia = "target";
    protected static final String TargetMedia_CVM = "cvm";
    protected static final String TargetMedia_HDD = "hdd";
    protected static final String ISCVMDATA = "isCvmData";
    protected static final String KAMMA = ",";
    /**
     * Static, so every servlet instance sees the first config stored by setConfig, or null before
     * any init.
     */
    private static ServletConfig config;
    private final static String LOG_TAG = "BaseServletEx";
    protected Context context;

    private static final Object obj = new Object();

    public BaseServletEx() {
    }

    public static synchronized ServletConfig getConfig() {
        return config;
    }

    /**
     * Static synchronized, so it runs under the BaseServletEx class monitor. The same lockObj
     * token must later be passed to unlock.
     */
    protected static synchronized void lock(Context context, Object lockObj) {
        PanelStateManager.getInstatnce().lockPanelState(context, lockObj);
        Log.i(Constant.logPrefix, "====================== Lock Panel =======================");
    }

    private void processFormField(final HttpServletRequest req,
            final FileItem fileItem) throws ServletException {
        // Each form field becomes a request attribute keyed by its field name, with its value
        // decoded as MS932. A later field with the same name overwrites an earlier one.
        String strName = fileItem.getFieldName();
        System.out.println(strName);
        String strValue = null;

        try
        {
            strValue = fileItem.getString("MS932");
            System.out.println(strValue);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new ServletException(e);
        }
        req.setAttribute(strName, strValue);
    }

    private boolean processUploadedFile(final FileItem fileItem,
            final String tmpDir, final String tempJarPath) throws IOException, ServletException {
        boolean bResult = false;
        // Only the last path element of tempJarPath is used. For example, tmpDir "/inst/" and
        // tempJarPath "/a/b/app.jar" save the upload as "/inst/app.jar".
        File jarDir = new File(tempJarPath);

        // Only a part whose field name is "File" is written; any other file part returns false.
        if (File.equals(fileItem.getFieldName())) {
            Log.d("writeAttachmentFile", "item.getFieldName()" + fileItem.getFieldName());

            try {
                fileItem.write(new File(tmpDir, jarDir.getName()));
                bResult = true;
            }
            catch(IOException e) {
                // An IOException passes through unchanged, and any other failure from
                // FileItem.write is wrapped in ServletException.
                throw e;
            }
            catch(Exception e)
            {
                throw new ServletException(e);
            }
        }
        return bResult;
    }

    private synchronized void setConfig(ServletConfig config) {
        // The first config wins, and later init calls on other servlets leave it as it is.
        if (BaseServletEx.config == null) {
            BaseServletEx.config = config;
        }
    }

    protected static synchronized void unlock(Context context, Object lockObj) {
        PanelStateManager.getInstatnce().unlockPanelState(context, lockObj);
        Log.i(Constant.logPrefix, "====================== Unlock Panel =======================");
    }

    /**
     * Removes the tree depth first, deleting files and subdirectories before the directory itself,
     * because File.delete fails on a non-empty directory. Delete results are not checked.
     */
    protected void delete(String strTmpDirName) {
        File tmpDir = new File(strTmpDirName);

        if (tmpDir.exists()) {
            File[] delDirs = tmpDir.listFiles();
            for (int j = 0; j < delDirs.length; j++) {
                if (delDirs[j].isDirectory()) {
                    delete(delDirs[j].getAbsolutePath());
                }
                else if (delDirs[j].isFile()) {
                    delDirs[j].delete();
                }
            }
            tmpDir.delete();
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String password = null;
        String id = null;

        synchronized (lock) {
            // A fresh token per request means unlock releases only the panel lock this request
            // took.
            final Object lockObj = new Object();
            try {
                // The panel state is locked before authentication, and the finally block unlocks
                // it on every return below.
                lock(lockObj);

                String authHeader = req.getHeader("authorization");
                if (authHeader != null) {
                    // A header with no space skips this block and gets the 401 challenge at the
                    // end.
                    int spacePos = authHeader.indexOf(' ');
                    if (spacePos != -1)
                    {
                        String authorizationType = authHeader.substring(0, spacePos).toLowerCase();
                        String encodedCredentials = authHeader.substring(spacePos + 1);
                        if (authorizationType.equals("basic"))
                        {
                            // Splits at the first colon, so the password may contain colons;
                            // "admin:pa:ss" gives id "admin" and password "pa:ss".
                            String userPass = new String(Base64.decode(encodedCredentials));

                            int colonPos = userPass.indexOf(':');
                            if (colonPos != -1)
                            {
                                id = userPass.substring(0, colonPos);
                                password = userPass.substring(colonPos +1);
                            }
                        }
                        UserAuthManager userAuthManager = new UserAuthManager(context);
                        boolean authResult = false;
                        // retry only while the authentication system is busy
                        for(int i = 0; i < 3; i++) {
                            try {
                                // A normal return ends the loop whether the result is true or
                                // false, and the break skips the sleep.
                                authResult = userAuthManager.checkMachineAdministrator(id, password);
                                break;
                            } catch (UserAuthExcepton ue) {
                                Log.e(LOG_TAG, "Exception:" + ue.getMessage() + ".");
                                // Any authentication failure other than busy answers 401 at once
                                // with no retry.
                                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
                                return;
                            } catch(UserAuthSystemBusyExcepton ue) {
                                Log.e(LOG_TAG, "Exception:" + ue.getMessage() + ".");
                            }
                            // Three busy failures in a row give 401. Sleeps happen only after the
                            // first two, so at most about 6 seconds are spent waiting.
                            if (i == 2) {
                                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
                                return;
                            }
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (authResult) {
                            // BaseServlet.doPost takes lock again on this thread and then calls
                            // the subclass's doPostApp.
                            super.doPost(req, resp);
                        } else {
                            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
                        }
                        // Any header containing a space ends here, so the challenge below goes
                        // only to a missing header or one without a space.
                        return;
                    }
                }
                Log.e(LOG_TAG, "authHeader == null");
                // The challenge asks the client for Basic credentials in realm "mlp".
                resp.setHeader("WWW-Authenticate", "BASIC " + "realm=\"" + "mlp" + "\"");
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                resp.flushBuffer();
            } finally {
                unlock(lockObj);
            }
        }
    }


    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        setConfig(config);

        // If the attribute is absent or not a Context, context stays null, and locking and
        // UserAuthManager then receive null.
        Object attr = config.getServletContext().getAttribute(
                "org.mortbay.ijetty.context");
        if (attr instanceof Context) {
            context = (Context) attr;
        }
    }

    /**
     * The instance overloads use this servlet's context; AbortServlet's
     * unlock(RemoteInstallUtil.lockObj) goes through here.
     */
    protected void lock(Object lockObj) {
        lock(this.context, lockObj);
    }

    protected void unlock(Object lockObj) {
        unlock(this.context, lockObj);
    }

    protected boolean writeAttachmentFile(HttpServletRequest req, String tmpDir,
            String tempJarPath) throws IOException, ServletException {
        DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
        // Parts of up to 1426 bytes are kept in memory, and larger parts are spooled to files in
        // tmpDir.
        fileItemFactory.setSizeThreshold(1 * 1426);
        fileItemFactory.setRepository(new File(tmpDir + "/"));

        ServletFileUpload uploadHandler = new ServletFileUpload(fileItemFactory);

        List items;
        try {
            // Any parse failure, not only FileUploadException, becomes a ServletException.
            items = uploadHandler.parseRequest(req);
        } catch (FileUploadException e) {
            e.printStackTrace();
            throw new ServletException(e);

        } catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }

        Log.i("writeAttachmentFile", "items size : " + items.size());
        Iterator itr = items.iterator();
        boolean bResult = false;
        // Form fields are stored as they come. The return value comes from the last file part
        // only, so a "File" part's true is overwritten by false if another file part follows it.
        while (itr.hasNext()) {
            FileItem item = (FileItem) itr.next();

            if (item.isFormField()) {
                processFormField(req, item);
            } else {
                bResult = processUploadedFile(item, tmpDir + "/", tempJarPath);
            }
        }
        return bResult;
    }

    /**
     * Example: false, 9000, "x", "" gives "Result=false,ErrorCode=9000,message=x\r".
     * Content-Length is taken from the same ISO-8859-4 bytes that are written.
     */
    protected void writeResponse(HttpServletResponse resp, boolean isSuccess,
            int errorCode, String errorMessage, String info) {
        OutputStream os = null;

        try {
            StringBuilder sb = new StringBuilder();

            sb.append(RESULT + isSuccess + KAMMA);
            sb.append(ERRORCODE + errorCode + KAMMA);
            sb.append(MESSAGE + errorMessage + RETURN);
            sb.append(info);

            resp.setContentLength(sb.toString().getBytes(CHARSET).length);
            resp.setContentType(contentType);

            os = resp.getOutputStream();
            // The body is encoded a second time here with the same charset, so it matches the
            // length already set.
            os.write(sb.toString().getBytes(CHARSET));
            os.flush();
            os.close();
            System.out.println("RIS:Srv:RemInstMrgresponse result=" + isSuccess + ", error_code="
                    + errorCode + ", message=" + errorMessage);
            System.out.println("RIS:Srv:RemInstMrgresponse data=" + info);
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void writeResponse(HttpServletResponse resp, boolean isSuccess,
            int errorCode, String errorMessage, String info, String errInfo) {
        // errInfo goes only to the log, not into the body. Unlike the five-argument overload, no
        // Content-Length is set here.
        try {
            String result = RESULT + isSuccess + KAMMA;
            String error_code = ERRORCODE + errorCode + KAMMA;
            String message = MESSAGE + errorMessage + RETURN;
            resp.setContentType(contentType);
            OutputStream out = resp.getOutputStream();
            out.write(
                (result + error_code + message + info).getBytes(CHARSET));
            out.flush();
            out.close();
            System.out.println("RIS:Srv:RemInstMrgresponse result=" + isSuccess + ", error_code="
                            + errorCode + ", message=" + errorMessage + ", errInfo=" + errInfo);
            System.out.println("RIS:Srv:RemInstMrgresponse data=" + info);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
