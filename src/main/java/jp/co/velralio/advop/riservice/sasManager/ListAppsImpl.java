/*
 * Answers application-list requests as XML bodies or as HTTP errors. processRequest copies the
 * request parameters into a map and turns on APK listing when the X-Apk-Request header is
 * "enable". It then dispatches on cmd and status to getInstalledList, getUploadedList or
 * getDetail. getInstalledList and getDetail send ApkInstallerAccessor's APK list, either whole or
 * narrowed to one product, to SasManagerUtil for XML. getUploadedList unpacks an uploaded zip into
 * a fresh temp folder, reads each DALP file it lists and registers it through
 * SasManagerUtil.putZipHt. Each success path builds the whole document in memory first, so that
 * Content-Length can be set before the body is written.
 */
package jp.co.velralio.advop.riservice.sasManager;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.apkinstaller.ApkInstallerAccessor;
import jp.co.velralio.advop.riservice.common.Home;
import jp.co.velralio.advop.riservice.dalp.DalpInfo;
import jp.co.velralio.advop.riservice.sasManager.install.InstallManager;
import jp.co.velralio.advop.riservice.util.ExternalStrageException;

/** Handles the list and getdetail commands. */
public class ListAppsImpl {
    /**
     * Android context handed to ApkInstallerAccessor and SasManagerUtil.getTmpPath; it is null
     * when the servlet found no context attribute.
     */
    private Context context;
    /**
     * Passed to every XML and error writer call; fixed to the device default at construction.
     */
    private Locale locale;

    /**
     * Set only by processRequest, from the X-Apk-Request header. While it is false,
     * getInstalledList and getDetail reply with an empty applicationlist element. Nothing resets
     * it, so once on it stays on for later calls on the same instance; the servlet builds a new
     * instance per request.
     */
    private boolean isApkRequestEnable;

    public ListAppsImpl(Context context) {
        this.locale = null;
        this.isApkRequestEnable = false;
        this.limitUninstallFilter = false;

        this.locale = Locale.getDefault();
        this.context = context;
    }

    /**
     * getInstalledList passes this as the last argument of printInstalledApkComponentListToXml;
     * only the constructor assigns it, so that argument is false.
     */
    private boolean limitUninstallFilter;

    /**
     * Writes an applicationlist holding at most the one APK entry whose productId equals
     * productObject. A null product, APK listing being off, a null APK list or no match all give
     * an empty list element. productObject must be a String, as processRequest supplies from the
     * request parameters.
     */
    private void getDetail(HttpServletResponse res, Object productObject) {
        // Headers are set before getOutputStream, so they stay set even when the stream cannot be
        // had and the method returns with no body.
        res.setContentType("text/xml; charset=UTF-8");
        res.setHeader("Server", "DSDK Type-2");

        OutputStream os = null;
        try {
            // The servlet API throws IllegalStateException here if getWriter was already used on
            // this response; each failure is printed and nothing is written.
            os = res.getOutputStream();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        // The document is buffered so that its byte length is known for setContentLength before
        // any body bytes are sent.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bos);

        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        pw.println("<applicationlist>");

        if (productObject != null) {
            String product = (String) productObject;

            List<Map<String, Object>> filteredList = null;

            if (isApkRequestEnable) {
                List<Map<String, Object>> apkList = ApkInstallerAccessor
                        .getInstance().getApkApplicationList(context);
                if (apkList != null) {
                    // Capacity 1 because the loop stops at the first match: for products A, B, A
                    // the list holds only the first A.
                    filteredList = new ArrayList<Map<String, Object>>(1);
                    for (Map<String, Object> applicationInfo : apkList) {
                        Object targetObject = applicationInfo
                                .get("productId");
                        // A map without productId is skipped rather than failing on null.
                        if (targetObject != null
                                && targetObject.equals(product)) {
                            filteredList.add(applicationInfo);
                            break;
                        }
                    }
                }
            }

            // Unlike getInstalledList, which passes limitUninstallFilter, this call passes false
            // as its last argument.
            if (filteredList != null && filteredList.size() != 0) {
                SasManagerUtil.printInstalledApkComponentListToXml(pw,
                        filteredList, true, this.locale, false);
            }
        }

        pw.println("</applicationlist>");
        pw.flush();
        pw.close();

        try {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
            // document afterwards.
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The length is the count of bytes the PrintWriter produced, the same array written below.
        res.setContentLength(bos.toByteArray().length);

        try {
            os.write(bos.toByteArray());
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed in finally so the stream is released even after a failed write.
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes every APK application from ApkInstallerAccessor into one applicationlist, logging
     * each productId and title first. If APK listing is off or the accessor returns null, the
     * element is empty.
     */
    private void getInstalledList(HttpServletResponse res) {
        res.setContentType("text/xml; charset=UTF-8");
        res.setHeader("Server", "DSDK Type-2");

        OutputStream os = null;
        try {
            os = res.getOutputStream();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bos);

        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        pw.println("<applicationlist>");

        List<Map<String, Object>> apkList = null;
        if (isApkRequestEnable) {
            apkList = ApkInstallerAccessor.getInstance().getApkApplicationList(
                    context);
            SasManagerUtil.putDebugLog("getApkApplicationList()");
            if (apkList != null) {
                for (Map<String, Object> application : apkList) {
                    SasManagerUtil.putDebugLog("PID="
                            + application.get("productId")
                            + ", title="
                            + application.get("title"));
                }
            }
        }

        // apkList stays null while isApkRequestEnable is false, so this one check covers both that
        // case and a null result.
        if (apkList != null) {
            SasManagerUtil.printInstalledApkComponentListToXml(pw, apkList,
                    true, this.locale, this.limitUninstallFilter);
        }

        pw.println("</applicationlist>");
        pw.flush();
        pw.close();

        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        res.setContentLength(bos.toByteArray().length);

        try {
            os.write(bos.toByteArray());
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when path, once both are made canonical, lies strictly below base. Canonical form
     * resolves ".." and symbolic links, so base /t/0001 with path /t/0001/../x becomes /t/x and
     * gives false. The appended separator rejects base itself and siblings such as /t/00010/a. Any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handles list with status installable. It unpacks the zip into a new folder under the temp
     * path, reads every DALP file named in the zip, and registers each product ID with its
     * extracted DALP path. It then writes the results as an installable list. Each failure is
     * reported through SasManagerUtil.printErr with a code and a message, and the method returns.
     */
    private void getUploadedList(HttpServletResponse res, String zipfile) {
        // processRequest passes whatever getCheetahPath returned, so a null here is answered with
        // "no zipfile".
        if (zipfile != null) {
            String filepath = null;
            try {
                // When no temp path can be obtained, the reply carries ERROR.
                filepath = SasManagerUtil.getTmpPath(this.context);
            } catch (ExternalStrageException e) {
                SasManagerUtil.printErr(res, SasEvent.Code.ERROR,
                        "externalstrage can't get.", this.locale);
                return;
            }
            Log.d("RIS:Srv:SasMrg", filepath);

            // While InstallManager reports the app locked, nothing is deleted or unpacked; the
            // reply carries SasManagerException.INSTALL_ERROR_APP_LOCKED.
            if (InstallManager.getInstance().isAppLocked()) {
                SasManagerUtil.printErr(res, SasManagerException.INSTALL_ERROR_APP_LOCKED, "app locked", this.locale);
            } else {

                SasManagerUtil.deleteFile(new File(filepath));

                // zip展開フォルダ
                final String zipPath = filepath + Home.FILE_SEPARATOR + "temp";
                // ファイル展開フォルダ
                final String unzipPath = zipPath
                        + SasManagerUtil.makeUnique_Code();

                // zip展開
                Log.d("RIS:Srv:SasMrg", "zipfile=" + zipfile);
                Log.d("RIS:Srv:SasMrg", "unzipPath=" + unzipPath);
                // The suffix test ignores case, so a.zip and A.Zip both pass, and Locale.ENGLISH
                // keeps upper-casing independent of the device locale. Extraction goes to
                // unzipPath/0001, where unzipPath is filepath/temp with the unique code appended
                // directly, without a separator.
                if (zipfile.toUpperCase(Locale.ENGLISH).endsWith(".ZIP")) {
                    if (SasManagerUtil.unzipFile(zipfile, unzipPath
                            + Home.FILE_SEPARATOR + "0001")) {
                        SasManagerUtil.setZipFilename(zipfile);
                        // dalpファイル取得
                        ArrayList Dalplist = SasManagerUtil
                                .getAllDalpFileFromZipFile(zipfile);
                        // Collects one DalpInfo per DALP path, in list order, for the XML written
                        // below.
                        ArrayList infolist = new ArrayList();
                        // A null or empty DALP list means the zip named no DALP file; it is
                        // answered as RESPONSE_NG.
                        if ((Dalplist != null) && (Dalplist.size() > 0)) {
                            for (int ct = 0; ct < Dalplist.size(); ct++) {
                                String dalppath = (String) Dalplist.get(ct);
                                Log.i("RIS:Srv:SasMrg", "dalppath="
                                        + dalppath);
                                // Paths come from the original zip, not from the extracted folder,
                                // and are joined onto the extraction folder, so they must match
                                // the layout that unzipFile produced.
                                String dalpfile = unzipPath
                                        + Home.FILE_SEPARATOR + "0001"
                                        + Home.FILE_SEPARATOR + dalppath;
                                // Rejects any path that resolves outside the extraction folder,
                                // such as an entry named ../../x. One bad path aborts the whole
                                // request before any XML is written. Product IDs registered in
                                // earlier iterations stay registered.
                                if (!isInsideFolder(unzipPath
                                        + Home.FILE_SEPARATOR + "0001",
                                        dalpfile)) {
                                    Log.e("RIS:Srv:SasMrg",
                                            "dalppath is wrong.");
                                    SasManagerUtil.printErr(res,
                                            SasEvent.Code.RESPONSE_NG,
                                            "dalppath is wrong.", this.locale);
                                    return;
                                }
                                // DALP情報取得
                                DalpInfo dalpinfo = SasManagerUtil
                                        .getDalpInfoFromFile(dalpfile);
                                // One unreadable DALP file also aborts the whole request with
                                // RESPONSE_NG.
                                if (dalpinfo == null) {
                                    // エラーメッセージ出力
                                    Log.e("RIS:Srv:SasMrg",
                                            "dalpinfo is null");
                                    SasManagerUtil.printErr(res,
                                            SasEvent.Code.RESPONSE_NG,
                                            "dalpinfo is null", this.locale);
                                    return;
                                }
                                // dalp情報が正の場合
                                // zipHt更新
                                SasManagerUtil.putZipHt(dalpinfo.product_id,
                                        dalpfile);
                                infolist.add(dalpinfo);
                            }

                            // Headers are set only after every DALP file has been read, so the
                            // error replies above are never mixed with this XML.
                            res.setContentType("text/xml; charset=UTF-8");
                            res.setHeader("Server", "DSDK Type-2");

                            OutputStream os = null;
                            try {
                                os = res.getOutputStream();
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                return;
                            } catch (IllegalStateException e1) {
                                e1.printStackTrace();
                                return;
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                return;
                            }

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            PrintWriter pw = new PrintWriter(bos);

                            pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                            pw.println("<applicationlist>");
                            SasManagerUtil.printInstallableDalpInfoListToXml(
                                    pw, infolist, "zip", this.locale);
                            pw.println("</applicationlist>");
                            pw.flush();

                            try {
                                bos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            res.setContentLength(bos.toByteArray().length);

                            try {
                                os.write(bos.toByteArray());
                                os.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            Log.e("RIS:Srv:SasMrg", "dalpfile is null");
                            // エラーメッセージ出力
                            SasManagerUtil.printErr(res, SasEvent.Code.RESPONSE_NG,
                                    "dalpfile is null", this.locale);
                            return;
                        }
                    } else {
                        Log.e("RIS:Srv:SasMrg", "zipfile unzip failed");
                        // エラーメッセージ出力
                        SasManagerUtil.printErr(res, SasEvent.Code.ERROR,
                                "zipfile unzip failed", this.locale);
                    }
                } else {
                    Log.e("RIS:Srv:SasMrg", "file is wrong.");
                    SasManagerUtil.printErr(res, SasEvent.Code.ERROR,
                            "file is wrong.", this.locale);
                }
            }
        } else {
            // エラーメッセージ出力
            SasManagerUtil.printErr(res, SasEvent.Code.ERROR, "no zipfile", this.locale);
        }
    }

    /**
     * Process request.
     *
     * @param req
     *            the req
     * @param res
     *            the res
     */
    protected void processRequest(HttpServletRequest req,
            HttpServletResponse res) {
        // IOException from sendError and the response stream is printed and swallowed, while
        // RuntimeExceptions are printed and rethrown so the container still sees them.
        try {
            // Request パラメータ取得
            Enumeration names = req.getParameterNames();
            // Maps each parameter name to its first value, since getParameter returns only the
            // first of repeated values; cmd=list&cmd=x yields list.
            HashMap params = new HashMap();
            while (names.hasMoreElements()) {
                String paramName = (String) names.nextElement();
                if (paramName != null) {
                    params.put(paramName, req.getParameter(paramName));
                    Log.d("RIS:Srv:SasMrg", "getParameter() name="
                            + paramName + ",value="
                            + req.getParameter(paramName));
                }
            }

            String headerValue = req.getHeader("X-Apk-Request");
            SasManagerUtil.putInfoLog("ListAppsImpl - Header X-Apk-Request:"
                    + headerValue);
            // Matching ignores case, so Enable or ENABLE also turn APK listing on; any other
            // value, or no header, leaves the flag as it was.
            if ("enable".equalsIgnoreCase(headerValue)) {
                this.isApkRequestEnable = true;
            }

            // cmd and status values are compared with case, so List is answered as a wrong cmd.
            String param = (String) params.get("cmd");
            if (param != null) {
                if (param.equals("list")) {
                    String status = (String) params.get("status");
                    if (status != null) {
                        if (status.equals("installed")) {
                            this.getInstalledList(res);
                        } else if (status.equals("installable")) {
                            String target = (String) params.get("filename");
                            if (target != null) {
                                // The filename parameter is mapped through getCheetahPath before
                                // use; a null result is handled inside getUploadedList.
                                String zipfile = SasManagerUtil
                                        .getCheetahPath(target);
                                this.getUploadedList(res, zipfile);
                            } else {
                                // error
                                try {
                                    Log.e("RIS:Srv:SasMrg",
                                            "target parameter is wrong.");
                                    // sendError throws IllegalStateException once the response is
                                    // committed, which is caught below; its IOException reaches
                                    // the outer catch.
                                    res.sendError(
                                            javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST,
                                            "target parameter is wrong.");
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // error
                            try {
                                Log.e("RIS:Srv:SasMrg",
                                        "status parameter is wrong.");
                                res.sendError(
                                        javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST,
                                        "status parameter is wrong.");
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // error
                        try {
                            Log.e("RIS:Srv:SasMrg",
                                    "status parameter is not specified.");
                            res.sendError(
                                    javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST,
                                    "status parameter is not specified.");
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (param.equals("getdetail")) {
                    Log.e("RIS:Srv:SasMrg", "getdetail");
                    // A missing productid yields null, which getDetail answers with an empty list
                    // rather than an error.
                    Object product = params.get("productid");
                    this.getDetail(res, product);
                } else {
                    try {
                        Log.e("RIS:Srv:SasMrg",
                                "cmd parameter is wrong.");
                        res.sendError(
                                javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST,
                                "cmd parameter is wrong.");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    Log.e("RIS:Srv:SasMrg",
                            "cmd parameter is not specified.");
                    res.sendError(
                            javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST,
                            "cmd parameter is not specified.");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e2) {
            e2.printStackTrace();
            throw e2;
        }
    }
}
