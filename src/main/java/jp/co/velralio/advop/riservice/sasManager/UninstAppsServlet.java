/*
 * Servlet front end for the uninstall endpoint. init picks up the Android Context that the
 * embedding server stores as a servlet-context attribute, and GET is refused with 400. Each POST
 * builds a fresh UninstAppsImpl from the request's secure flag and that context, then hands the
 * request to it.
 */
package jp.co.velralio.advop.riservice.sasManager;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UninstAppsServlet extends BaseServlet{

	/**
	 * Stays null if the attribute read in init is missing or is not a Context.
	 */
	public Context context =  null;

	/* (非 Javadoc)
	 * @see jp.co.velralio.advop.riservice.sasManager.BaseServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String method = "GET";
		Log.e("RIS:Srv:SasMrg", " UninstallServlet : " + method
				+ " method is not supported");
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST, method
				+ " method is not supported");
	}

	/* (非 Javadoc)
	 * @see jp.co.velralio.advop.riservice.sasManager.BaseServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Log.d("RIS:Srv:SasMrg", " UninstallServlet : doPost");
		// A new instance per request, so no per-request state is shared across calls.
		UninstAppsImpl impl = new UninstAppsImpl(req.isSecure(), context);
		impl.processRequest(req, resp);
	}

	/* (非 Javadoc)
	 * @see jp.co.velralio.advop.riservice.sasManager.BaseServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Object obj = config.getServletContext().getAttribute("org.mortbay.ijetty.context");
		if(obj instanceof Context){
			context = (Context)obj;
		}

	}


}
