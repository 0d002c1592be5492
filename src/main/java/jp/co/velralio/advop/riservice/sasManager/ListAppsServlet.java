/*
 * Servlet that rejects GET with 400 and hands each POST to a new ListAppsImpl, built with the
 * Android context found in init.
 */
package jp.co.velralio.advop.riservice.sasManager;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * sasManager Servlet for listing applications.
 */
public class ListAppsServlet extends BaseServlet {
    private Context context;

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        Log.d("RIS:Srv:SasMrg", " ListAppsServlet : GET method is not supported");
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "GET method is not supported");
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        Log.d("RIS:Srv:SasMrg", " ListAppsServlet : doPost");
        // A new instance per request, so the APK flag set by one request never carries into
        // another.
        ListAppsImpl impl = new ListAppsImpl(context);
        impl.processRequest(req, res);
    }

    @Override
    public void init(ServletConfig servletConfig) throws javax.servlet.ServletException {
        super.init(servletConfig);

        // context stays null if the attribute is absent or is not an Android Context.
        Object o = servletConfig.getServletContext().getAttribute("org.mortbay.ijetty.context");
        if (o instanceof Context) {
            context = (Context) o;
        }
    }
}
