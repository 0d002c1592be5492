/*
 * Answers a POST with the device's machine information serialized as XML, built by
 * RemoteInstallUtil from the inherited context. The request runs under the inherited lock, and a
 * single writeResponse call sends the outcome, with the XML as its payload on success.
 */
package jp.co.velralio.advop.riservice.remoteInstManager;

import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.remoteInstManager.module.AgentConstant;
import jp.co.velralio.advop.riservice.remoteInstManager.module.MachineInfo;

/**
 * Returns the machine information as XML.
 */
public class GetInfoServlet extends BaseServletEx {

    private static final String logPrefix = "[GetInfoServlet] ";
    static final long serialVersionUID = -6849794470754667710L;

    /*
     * (non-Javadoc)
     * 
     * @see
     * jp.co.velralio.advop.riservice.remoteInstManager.BaseServletEx#doPostApp(
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPostApp(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        synchronized (lock) {
            
            System.out.println("RIS:Srv:RemInstMrgGetInfoServlet");

            boolean result = true;
            int error_code = 0;
            String errorInfo = "";
            String machineInfoStr = "";
            
            try{                
                MachineInfo info = RemoteInstallUtil.getMachineInfo(context);

                // Only the header value enable, compared ignoring case, lets addMlpInfoTo extend
                // the info before serialization; a missing header leaves the info unchanged.
                String apkRequest = req.getHeader("X-Apk-Request");
                if("enable".equalsIgnoreCase(apkRequest)) {
                    RemoteInstallUtil.addMlpInfoTo(info, context);
                }
                machineInfoStr = info.toXmlString();

            } catch (Exception e) {
                // On any failure the payload stays empty, and the exception message is sent as the
                // error text with RES_ERROR.
                Log.e(logPrefix, "Exception:" + e.getMessage() + ".");
                e.printStackTrace();
                error_code = AgentConstant.RES_ERROR;
                errorInfo = e.getMessage();
                result = false;

            }
            writeResponse(resp, result, error_code, errorInfo, machineInfoStr);
        }
    }

}
