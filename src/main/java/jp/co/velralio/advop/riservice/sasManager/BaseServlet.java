/*
 * Gates every request to its subclasses: each call takes a panel lock under a fresh token,
 * authenticates the client unless it identifies as the SDK, and then dispatches to doPost or
 * doGet. The panel is unlocked in the finally block, so this happens on every exit path. The
 * Android Context taken at init is passed to both the panel-state manager and the user-auth
 * manager.
 */
package jp.co.velralio.advop.riservice.sasManager;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.velralio.advop.riservice.auth.UserAuthExcepton;
import jp.co.velralio.advop.riservice.auth.UserAuthManager;
import jp.co.velralio.advop.riservice.auth.UserAuthSystemBusyExcepton;
import jp.co.velralio.advop.riservice.util.PanelStateManager;

import net.arnx.jsonic.util.Base64;

public class BaseServlet extends HttpServlet {

	private static final long serialVersionUID = 2585184039887300994L;
    private static final String USER_AGENT  = "SDK Application Service";
    private static final String LOG_TAG = "SAS:Srv:BaseSerrvlet";
    private Context context;
    private static final String REALM = "mlp";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		ServletContext servlet_context = config.getServletContext();
		// If the attribute is absent or is not a Context, the field stays null and is passed on as
		// null to the lock and auth calls.
		Object context = servlet_context.getAttribute("org.mortbay.ijetty.context");
		if (context instanceof Context) {
			this.context = (Context)context;
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A new object per request gives each call its own token, and the same instance must reach
		// unlockPanelState so the lock and unlock calls match.
		Object panelLockToken = new Object();
		// The try opens before the lock attempt, so the finally unlock also runs when locking
		// fails or any later step returns early.
		try {
	        // Lock State
	        if(!PanelStateManager.getInstatnce().lockPanelState(context, panelLockToken)) {
	            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Panel Lock failed.");
	            return;
	        }

	        Log.i(LOG_TAG, "====================== Lock Panel =======================");

            // Checks User-Agent
			String userAgent = req.getHeader("User-Agent");
            Log.d(LOG_TAG, "userAgent : " + userAgent);
            SasManagerUtil.putInfoLog("ListAppsImpl - Header User-Agent:" + userAgent);

            // Only a User-Agent beginning with the SDK string skips authentication; a missing
            // header is treated like any other client.
            if (userAgent == null || !userAgent.startsWith(USER_AGENT)) {
	    	    String authHeader = req.getHeader("authorization");
	    	    String username = null;
	    	    String password = null;
	    	    if (authHeader != null) {
	    	      int space = authHeader.indexOf(' ');
	    	      if (space != -1) {
	    	        String method = authHeader.substring(0, space).toLowerCase();
	    	        String info = authHeader.substring(space + 1);
	    	        if (method.equals("basic")) {
	    	          // The split is at the first colon, so "admin:a:b" gives user "admin" and
	    	          // password "a:b". With no colon, or with a scheme other than basic, both
	    	          // values stay null and still reach the admin check.
	    	          String basicInfo = new String(Base64.decode(info));
	    	          int p = basicInfo.indexOf(':');
	    	          if (p != -1) {
	    	            username = basicInfo.substring(0, p);
	    	            password = basicInfo.substring(p + 1);
	    	          }
	    	        }
	    	      }
	    	    }

                // No usable Authorization header: ask the client for Basic credentials
                if (authHeader == null || authHeader.indexOf(' ') == -1) {
                    // This only tests for a missing header or a header with no space, which is
                    // when the Basic challenge is sent; a malformed basic value falls through to
                    // the check.
                    Log.e(LOG_TAG, "authHeader == null");
                    resp.setHeader("WWW-Authenticate", "BASIC realm=\"" + REALM + "\"");
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    resp.flushBuffer();
                    return;
                }

                // Checks User-Password
                boolean isAuth = false;
                UserAuthManager userAuthManager = new UserAuthManager(context);
                int count = 0;
                // Only a busy system is retried, at most three attempts with a 3-second pause
                // between them (about 6 seconds while the panel is held). An auth error answers
                // 401 at once.
                while(count < 3) {
                    try {
                        isAuth = userAuthManager.checkMachineAdministrator(username, password);
                        break;
                    } catch (UserAuthExcepton e) {
                        Log.e(LOG_TAG, "Exception:" + e.getMessage() + ".");
                        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
                        return;
                    } catch (UserAuthSystemBusyExcepton e) {
                        Log.e(LOG_TAG, "Exception:" + e.getMessage() + ".");
                        count +=1;
                        if (count == 3){
                            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
                            return;
                        }
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            // The interrupt is only printed and the loop moves on to the next
                            // attempt.
                            e1.printStackTrace();
                        }
                        continue;
                    }
                }

                if (!isAuth){
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
                    return;
                }

	        }

			// Checks Method
			String method = req.getMethod();
			Log.d(LOG_TAG, "method : "+method);
			// The match is exact and case-sensitive, so every method other than "POST" is routed
			// to doGet.
			if("POST".equals(method)) {
				doPost(req, resp);
			} else {
				doGet(req, resp);
			}
		} finally {
			// Unlock State
			PanelStateManager.getInstatnce().unlockPanelState(context, panelLockToken);

			Log.i(LOG_TAG, "====================== Unlock Panel =======================");
		}
	}
}
