package jp.co.velralio.advop.riservice.sasManager;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.reboot.RebootManager;
import jp.co.velralio.advop.riservice.sasManager.install.InstallManager;
import jp.co.velralio.advop.riservice.sasManager.install.InstallState;
import jp.co.velralio.advop.riservice.util.LockServerRebootManager;

// ********************************************************************
// *
// * InstResultReqServlet
// *
// * This class is servlet class and to receive result request of
// * installation of the application. This class reads the parameters from
// * request of client, fetches the result of the installation based on
// * them, and responds the status based on the result.
// *
// ********************************************************************
public class InstResultReqServlet extends BaseServlet {

	private static final long serialVersionUID = 3926517312900694998L;
	private Context context;

    // ********************************************************************
    // *
    // * init
    // *
    // * This method will be called by jetty on start of web server.
    // *
    // * @param - config     (Container configuration)
    // *
    // ********************************************************************
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		ServletContext servlet_context = config.getServletContext();
		Object context = servlet_context.getAttribute("org.mortbay.ijetty.context");
		if (context instanceof Context) {
			this.context = (Context)context;
		}
	}

    // ********************************************************************
    // *
    // * panelRebootRequest
    // *
    // * Request panel reboot
    // *
    // * @ param - context (service)
    // *
    // ********************************************************************
	private void panelRebootRequest(Context context) {
		RebootManager.getInstance().setContext(context);
		RebootManager.getInstance().panelRebootRequest();
	}

    // ********************************************************************
    // *
    // * printSuccessInstallApli
    // *
	// * Returns the response of result of request (application
	// * activity installation). This method to be called on success.
    // *
    // * @param - resp        HttpServletResponse object
    // * @param - status      application status
    // * @param - errCode     error number
    // * @param - errMsg      error message
    // *
    // ********************************************************************
	private void printSuccessInstallApli(HttpServletResponse resp,
			String status, int errCode, String errMsg) {

		PrintWriter respWriter = null;
		resp.setContentType("text/xml; charset=UTF-8");
		resp.setHeader("Server", "DSDK Type-2");
		try {
			respWriter = resp.getWriter();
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

		StringBuffer strbuf = new StringBuffer();
		String lineSeparator = System.getProperty("line.separator");

		strbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ lineSeparator);
		strbuf.append("<result>" + lineSeparator);
		if ("IDLE".equals(status)) {
			strbuf.append("<status>idle</status>" + lineSeparator);
		} else if ("INSTALL".equals(status)) {
			strbuf.append("<status>installing</status>" + lineSeparator);
		} else if ("CANCEL".equals(status)) {
			strbuf.append("<status>canceling</status>" + lineSeparator);
		} else if ("END".equals(status)) {
			strbuf.append("<status>completed</status>" + lineSeparator);
			strbuf.append("<code>" + errCode + "</code>" + lineSeparator);
			strbuf.append("<message>" + errMsg + "</message>"
					+ lineSeparator);
		}

		strbuf.append("</result>" + lineSeparator);

		resp.setContentLength(strbuf.toString().getBytes().length);
		respWriter.print(strbuf.toString());
		respWriter.close();
	}

    // ********************************************************************
    // *
    // * resultReq
    // *
	// * Fetches the installation result for the productid and source
	// * given in the request parameters and responds it.
    // *
	// * When the result is END, the server reboot lock taken for the
	// * installation is released, and a panel reboot is requested if the
	// * installed application needs it.
	// * 
    // * @param - req      HttpServletRequest object
    // * @param - resp     HttpServletResponse object
    // *
    // ********************************************************************
	private void resultReq(HttpServletRequest req, HttpServletResponse resp) {

		String strProductId = req.getParameter("productid");
		String strSource = req.getParameter("source");

		InstallState instState = InstallManager.getInstance().getResult(
				strProductId, strSource);

		if (instState != null) {
			printSuccessInstallApli(resp, instState.getState(),
					instState.getErrorCode(), instState.getErrorMessage());
			
			if("END".equals(instState.getState())){
				if(instState.isLockServerReboot()){
					// unlock Server Reboot
					LockServerRebootManager.getInstatnce().unlockServerReboot(context);
				}
			}

			if (instState.getErrorCode() == 0
					&& "END".equals(instState.getState())
					&& instState.getReq().getDalpInfo().needReboot) {
				panelRebootRequest(context);
			}
		} else {
			// error. Fetching the result has failed
			try {
				resp.sendError(301, "state acquisition failure.");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    // ********************************************************************
    // *
    // * doGet
    // *
	// * doGet method overridden to  show "not supported".
	// *
	// * This method responds the fact of not-supported by http code of 
	// * 400 (bad request).
	// *
    // * @param - req      HttpServletRequest object
    // * @param - resp     HttpServletResponse object
    // *
    // ********************************************************************
    @Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// GET method
		Log.e("RIS:Srv:SasMrg", " GET method is not supported");
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "GET method is not supported"); // NO support 400
		return;
	}

    // ********************************************************************
    // *
    // * doPost
    // *
	// * This doPost method is to be called when http communication is from
	// * client (request). It is called from the service method.
	// *
	// * Any error while fetching the result is only printed.
	// * 
    // * @param - req      HttpServletRequest object
    // * @param - resp     HttpServletResponse object
    // *
    // ********************************************************************
    @Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
        try {
            Log.d("RIS:Srv:SasMrg", " doPost");

            // Acquisition of installation result
            resultReq(req, resp);
        } catch (Throwable e) {
            e.printStackTrace();
        }
	}
}
