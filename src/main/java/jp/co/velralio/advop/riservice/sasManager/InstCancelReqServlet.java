package jp.co.velralio.advop.riservice.sasManager;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// ********************************************************************
// *
// * InstCancelReqServlet
// *
// * This class is servlet class and to receive cancel request
// * installation of the application.
// *
// * Policy of this class is as follow.
// * Return accepted=false always
// *
// ********************************************************************
public class InstCancelReqServlet extends BaseServlet {

	private static final long serialVersionUID = -621288795336149210L;


    // ********************************************************************
    // *
    // * cancelReq
    // *
	// * The cancel request for application installation.
	// * Because in this case approval policy (accepted=false).
	// * It responds to failed cancellation regardless of install-state of
	// * application.
    // *
    // * @param - req      HttpServletRequest object
    // * @param - resp     HttpServletResponse object
	// * @return - None
    // *
    // ********************************************************************
	private void cancelReq(HttpServletRequest req, HttpServletResponse resp) {

		// Since policy is by default (accepted = false),
		// cancellation request becomes failure.
		printFailedInstallCancel(resp);

	}

    // ********************************************************************
    // *
    // * printFailedInstallCancel
    // *
	// * Returns the response of cancel request (application activity installation).
	// * This method is to be called on failure. 
    // *
    // * @param - resp     HttpServletResponse object
    // * @return - None
    // *
    // ********************************************************************
	private void printFailedInstallCancel(HttpServletResponse resp) {

		PrintWriter respWriter = null;
		resp.setContentType("text/xml; charset=UTF-8");
		resp.setHeader("Server", "DSDK Type-2");
		try {
			respWriter = resp.getWriter();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return ;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return ;
		} catch (IOException e) {
			e.printStackTrace();
			return ;
		}
		StringBuffer strbuf = new StringBuffer();
		String lineSeparator = System.getProperty("line.separator");
		strbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + lineSeparator);
		strbuf.append("<result>" + lineSeparator);
		strbuf.append("<accept>false</accept>" + lineSeparator);
		strbuf.append("</result>" + lineSeparator);
		
		resp.setContentLength(strbuf.toString().getBytes().length);
		respWriter.print( strbuf.toString() );
		respWriter.close();
	}

    // ********************************************************************
    // *
    // * printSuccessInstallCancel
    // *
	// * Returns the response of cancel request (application activity installation).
	// * This method is to be called on success. 
    // *
    // * @param - resp     HttpServletResponse object
	// * @return - None
    // *
    // ********************************************************************
	@SuppressWarnings("unused")
	private void printSuccessInstallCancel(HttpServletResponse resp) {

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

		StringBuffer strbuf = new StringBuffer();
		String lineSeparator = System.getProperty("line.separator");
		strbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + lineSeparator);
		strbuf.append("<result>" + lineSeparator);
		strbuf.append("<accept>true</accept>" + lineSeparator);
		strbuf.append("</result>" + lineSeparator);

		resp.setContentLength(strbuf.toString().getBytes().length);
		respWriter.print( strbuf.toString() );
		respWriter.close();

		return;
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
    // * @param req - HttpServletRequest object
    // * @param resp - HttpServletResponse object
    // *
    // ********************************************************************
    @Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// GET method 
		Log.d("RIS:Srv:SasMrg", " InstCancelServlet : GET method is not supported");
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
    // * @param req - HttpServletRequest object
    // * @param resp - HttpServletResponse object
    // *
    // ********************************************************************
    @Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		Log.d("RIS:Srv:SasMrg", " InstCancelServlet : doPost");

		// Request of Cancellation
		cancelReq(req, resp);
	}
}
