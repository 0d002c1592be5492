package jp.co.velralio.advop.riservice.sasManager;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.dalp.DalpInfo;
import jp.co.velralio.advop.riservice.sasManager.install.InstallManager;
import jp.co.velralio.advop.riservice.sasManager.install.InstallReq;

// ********************************************************************
// *
// * InstAppsReqServlet
// *
// * This class is Servlet class to receive request of application 
// * installation. This class parses the parameter of request from client,
// * and creates request instance for installation based on parsing, 
// * and request it to install. Then it also prints the list of 
// * applications based on parsing request parameters.
// *
// ********************************************************************
public class InstAppsReqServlet extends BaseServlet {

	private static final long serialVersionUID = -6757868324899353537L;

	private Context context;



    // ********************************************************************
    // *
    // * init
    // *
    // * This method will be called by jetty on start of web server.
    // *
    // * @param - config     (Container configuration)
    // * @return - None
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
    // * installReq
    // *
	// * The request of application installation. This request hands an
	// * install request to the InstallManager and returns 'success' on
	// * acceptance of the install request.
    // * This request also parses the http parameters,
	// *        creates a request instance from them
	// *        and then requests it to execute installation.
    // * The following HTTP parameters are read:
	// *        1. "productid" (application ID)
	// *        2. "source"    (application type)
	// *        3. "destination" (panel destination setting)
	// *        4. "autorun"     (auto-run success / failure)
	// *
	// * @param - req      (HttpServletRequest object)
	// * @param - resp     (HttpServletResponse object)
    // *@return - None
    // *
	// * If X-Apk-Request header is enable,
	// *  entryId is retrieved from parameter of entryid
	// * else entryId is set "0".
	// * If the X-Apk-Request header is not enable, the request
	// * is rejected with 400.
	// ********************************************************************
    private void installReq(HttpServletRequest req, HttpServletResponse resp) {

		String productId = req.getParameter("productid");
		String source = req.getParameter("source");
		String dest = req.getParameter("destination");
		String autorun = req.getParameter("autorun");
		String entryidStr = "0";
		boolean isNeedDelSourceFile = false;

		SasManagerUtil.putDebugLog("destination->"+dest);

		//Check X-Apk-Request
		String xApkRequest = req.getHeader("X-Apk-Request");
		SasManagerUtil.putInfoLog("X-Apk-Request->"+xApkRequest);
		if("enable".equalsIgnoreCase(xApkRequest)){
			isNeedDelSourceFile = true;
			entryidStr = req.getParameter("entryid");
			if(entryidStr==null){
				entryidStr = "0";
			}
			SasManagerUtil.putInfoLog("entryid->"+entryidStr);
		}

		DalpInfo dalpInfo = null;	 
		String strHashKey = productId;
		if ("zip".equals(source)) {

			String zipFile = SasManagerUtil.getZipFilename();

			dalpInfo = SasManagerUtil.getDalpInfoFromFile(SasManagerUtil
					.getZipHt(strHashKey));
			try {
				if( isNeedDelSourceFile) {
					// App installation instruction
					InstallReq reqObj = new InstallReq(dalpInfo,
							source, zipFile, entryidStr,isNeedDelSourceFile);
					InstallManager.getInstance().reqInstall(reqObj, context);

					// Response success
					printSuccessInstallApli(req, resp, dalpInfo);
				}
				else{
					Log.e("RIS:Srv:SasMrg","X-Apk-Request header is not included.");
					try {
						resp.sendError( HttpServletResponse.SC_BAD_REQUEST , "X-Apk-Request header is not included." );
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (SasManagerException e) {
				Log.i("RIS:Srv:SasMrg", "Install reuest failed.");

				// Response failure
				printFailedInstallApli(resp, e.getErrNo(), e.getErrMsg());
			}

		} else {
			printFailedInstallApli(resp, SasManagerException.INSTALL_ERROR_UNSUPPORTED_SOURCE,
					"Unsupported source.");
		}

		return;
	}

    // ********************************************************************
    // *
    // * printFailedInstallApli
    // *
	// * Returns the response of install request (application 
	// * activity installation). This method is to be called on failure. 
    // *
    // * @param - resp    (HttpServletResponse object)
	// * @param - code    (error number)
	// * @param - msg     (error message)
    // *
	// * @return - None
    // *
    // ********************************************************************
	private void printFailedInstallApli(HttpServletResponse resp, int code,
			String msg) {

		PrintWriter respWriter = null;
		resp.setContentType("text/xml; charset=UTF-8");
		resp.setHeader("Server", "DSDK Type-2");
		try {
			respWriter = resp.getWriter();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return ;
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			return ;
		} catch (IOException e1) {
			e1.printStackTrace();
			return ;
		}
		String errStr = SasManagerUtil.createErrStr(code, msg);
		resp.setContentLength(errStr.getBytes().length);
		respWriter.print(errStr);
		respWriter.close();
	}

    // ********************************************************************
    // *
    // * printSuccessInstallApli
    // *
	// * Returns the response of install request (application activity 
	// * installation). This method is to be called on success. 
    // *
    // * @param - req     (HttpServletRequest object)
    // * @param - resp    (HttpServletResponse object)
    // * @param - dalpInfo(application information object)
    // * @return - None
    // *
    // ********************************************************************
	private void printSuccessInstallApli(HttpServletRequest req,
			HttpServletResponse resp, DalpInfo dalpInfo) {

		OutputStream os = null;
		resp.setContentType("text/xml; charset=UTF-8");
		resp.setHeader("Server", "DSDK Type-2");

		try {
			os = resp.getOutputStream();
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

		ByteArrayOutputStream save = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(save);

		Locale locale = Locale.getDefault();
		String source = req.getParameter("source");

		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		writer.println("<applicationlist>");

		// fixed, because the value of the number of arguments is 1
		ArrayList<DalpInfo> dalpList = new ArrayList<DalpInfo>(1);
		dalpList.add(dalpInfo);

		SasManagerUtil
				.printInstallableDalpInfoListToXml(writer, dalpList, source, locale);

		writer.println("</applicationlist>");
		writer.flush();
		writer.close();

        try {
            save.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

		resp.setContentLength(save.toByteArray().length);
		try {
			os.write(save.toByteArray());
			os.flush();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (IOException e1) {
				e1.printStackTrace();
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
    // * @param - req     (HttpServletRequest object)
    // * @param - resp    (HttpServletResponse object)
	// * @return - None
    // *
    // ********************************************************************
    @Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// GET method
		Log.e("RIS:Srv:SasMrg", " InstaAppsReqServlet : GET method is not supported");
		resp.sendError( HttpServletResponse.SC_BAD_REQUEST , "GET method is not supported" ); // NO support 400
		return;
	}

    // ********************************************************************
    // *
    // * doPost
    // *
	// * This doPost method is to be called when http communication is from 
	// * client (request). It is called from the service method.
	// * 
	// * The acceptance of the install request is answered immediately;
	// * the installation state is fetched later by a resultreq request.
    // *
    // * @param - req      (HttpServletRequest object)
    // * @param - resp     (HttpServletResponse object)
    // * @return - None
    // *
    // ********************************************************************
    @Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		Log.d("RIS:Srv:SasMrg", " InstaAppsReqServlet : doPost");
		installReq(req, resp);

	}
}
