/*
 * Serializes every POST across all subclasses on one static lock and hands the request to
 * doPostApp. Subclasses override doPostApp, and the default passes the request on to
 * HttpServlet.doPost; endMultipart is an empty hook.
 */
package jp.co.velralio.advop.riservice.remoteInstManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseServlet extends HttpServlet
{
    static final long serialVersionUID = -6849794470754667710L;
    /**
     * Being static, this single monitor covers every instance of every subclass loaded with this
     * class.
     */
    protected static final Object lock = new Object();

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        synchronized (lock)
        {
            doPostApp(req, resp);
        }
    }

    protected void doPostApp(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
    	super.doPost(req, resp);
    }

    protected void endMultipart(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
    }
}
