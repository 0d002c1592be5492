/*
 * Finishes a remote install session over HTTP POST. doPostApp holds the inherited lock and first
 * releases RemoteInstallUtil.lockObj. It then reads the restart parameter and the current
 * UpdateStatus to decide between rebooting now and recording a status. The private reboot helper
 * turns every failure into an AgentCommonException, so doPostApp has a single catch path that
 * copies the code and message into the writeResponse call.
 */
package jp.co.velralio.advop.riservice.remoteInstManager;

import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.reboot.AplOfflineParamCompleteException;
import jp.co.velralio.advop.riservice.reboot.AplOfflineRequestException;
import jp.co.velralio.advop.riservice.reboot.RebootManager;
import jp.co.velralio.advop.riservice.remoteInstManager.module.AgentCommonException;
import jp.co.velralio.advop.riservice.remoteInstManager.module.AgentConstant;
import jp.co.velralio.advop.riservice.remoteInstManager.module.UpdateStatus;

/**
 * Ends a remote install session: releases the lock and either reboots the device or updates the update status.
 */
public class EndServlet extends BaseServletEx {

    private static final String logPrefix = "[EndServlet] ";
    private static final String RESTART = "restart";

    static final long serialVersionUID = -6849794470754667710L;

    /**
     * setContext must run before systemRebootRequest, and the status becomes restarting only after
     * the request returns normally. An offline request failure maps to RES_OFFLINE_FAILURE, a
     * param-complete failure to RES_UNKNOWN_ERR, and anything else, errors included, to RES_ERROR.
     */
    private void reboot() throws AgentCommonException {
        try {
            RebootManager.getInstance().setContext(context);
            RebootManager.getInstance().systemRebootRequest();
            UpdateStatus.setStatusRestarting();

        } catch (AplOfflineRequestException e) {
            Log.e(logPrefix, "AplOfflineRequestException:" + e.getMessage() + ".");
            throw new AgentCommonException(AgentConstant.RES_OFFLINE_FAILURE, "OFFLINE_FAILURE");

        } catch (AplOfflineParamCompleteException e) {
            Log.e(logPrefix, "AplOfflineParamCompleteException:" + e.getMessage() + ".");
            throw new AgentCommonException(AgentConstant.RES_UNKNOWN_ERR, "UNKNOWN_ERR");
        }catch (Throwable e) {
            e.printStackTrace();
            throw new AgentCommonException(AgentConstant.RES_ERROR, "UNKNOWN_ERR");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * jp.co.velralio.advop.riservice.remoteInstManager.BaseServletEx#doPostApp(
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPostApp(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        synchronized (lock) {

            boolean result = true;
            int error_code = 0;
            String errorInfo = "";

            Log.i("RIS:Srv:RemInstMrg", "EndServlet");

            try {
                // Unlocking comes first, so the lock is released even when the parameter is
                // missing or the reboot below fails.
                unlock(context, RemoteInstallUtil.lockObj);

                int status = UpdateStatus.getStatus();
                boolean rebootFlag = UpdateStatus.getRebootFlag();
                // If the restart parameter is missing, toLowerCase throws a NullPointerException,
                // which the generic handler reports as RES_ERROR. A value other than true or
                // false, in any letter case, changes nothing and is reported as success.
                String restart = req.getParameter(RESTART).toLowerCase();
                if (restart.equals("true")) {
                    reboot();
                } else if (restart.equals("false")) {
                    // With restart=false, a normal status becomes waiting-to-restart when the
                    // reboot flag is set and stays normal otherwise. A waiting status stays
                    // waiting, and a status already restarting still triggers the reboot.
                    if (status == UpdateStatus.STATUS_NOMAL) {
                        if (rebootFlag) {
                            UpdateStatus.setStatusWaitingToRestart();
                        } else if (!rebootFlag) {
                            UpdateStatus.setStatusNomal();
                        }
                    } else if (status == UpdateStatus.STATUS_WAITING_TO_RESTART) {
                        UpdateStatus.setStatusWaitingToRestart();
                    } else if (status == UpdateStatus.STATUS_RESTARTING) {
                        reboot();
                    }
                }

                // This line is reached only when nothing threw, so it always logs 0.
                System.out.println("RIS:Srv:RemInstMrg" + "response error_code=" + error_code);

            } catch (AgentCommonException e) {
                errorInfo = e.getMessage();
                error_code = e.getErrorCode();
                result = false;

            } catch (Exception e) {
                Log.e(logPrefix, "Exception:" + e.getMessage() + ".");
                errorInfo = e.getMessage();
                e.printStackTrace();
                error_code = AgentConstant.RES_ERROR;
                result = false;

            }
            writeResponse(resp, result, error_code, errorInfo, "");
        }
    }

}
