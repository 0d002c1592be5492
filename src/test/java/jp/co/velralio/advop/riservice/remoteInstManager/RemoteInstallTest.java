/*
 * Drives the remote-install servlets under /dsdk over HTTP through the Web rule, whose
 * DeviceStandIn answers the webapp's broadcasts. Replies are checked by their text: a
 * Result/ErrorCode prefix, and for StartServlet a status line after the first carriage return.
 * Install, GetInfo and uninstall requests carry the X-Apk-Request header. Reboot requests are seen
 * through ShadowLog entries under DeviceStandIn.TAG.
 */
package jp.co.velralio.advop.riservice.remoteInstManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import jp.co.velralio.advop.riservice.Web;
import jp.co.velralio.advop.riservice.remoteInstManager.module.MachineInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteInstallTest {
    /**
     * One apk resource, for the resources slot of Web.dalp.
     */
    private static final String APK = "<apk href=\"app.apk\"/>";
    @Rule
    public Web web = new Web();

    private String info(Web.Response response) {
        // Everything after the first carriage return. With none, indexOf gives -1, and the whole
        // body comes back.
        return response.body.substring(response.body.indexOf('\r') + 1);
    }

    @Test
    public void startShowsThePreviousTime() throws Exception {
        web.post("/dsdk/StartServlet", Web.ADMIN, "Time=20261201T0900");
        // The second reply must end with the Time sent by the first start, so the value is kept
        // between requests.
        Web.Response second = web.post("/dsdk/StartServlet", Web.ADMIN, "Time=20261201T1000");
        assertTrue(second.body, second.body.startsWith("Result=true,ErrorCode=0,"));
        assertTrue(second.body, info(second).endsWith(",20261201T0900,12.00"));
    }

    @Test
    public void startRejectsAMissingTimeAndBadCredentials() throws Exception {
        // An empty form lacks Time; the failure comes in the body as Result=false with ErrorCode
        // 1002, not as an HTTP error.
        assertTrue(web.post("/dsdk/StartServlet", Web.ADMIN, "").body.startsWith("Result=false,ErrorCode=1002,"));
        // No Authorization header gives 401 with a challenge. A Basic header that does not carry
        // the admin credentials also gives 401.
        Web.Response anonymous = web.post("/dsdk/StartServlet", null, "Time=1");
        assertEquals(401, anonymous.code);
        assertNotNull(anonymous.challenge);
        assertEquals(401, web.post("/dsdk/StartServlet", "Basic YWRtaW46d3Jvbmc=", "Time=1").code);
    }

    @Test
    public void getInfoGivesTheMachine() throws Exception {
        String xml = web.post("/dsdk/GetInfoServlet", Web.ADMIN, "").body;
        assertTrue(xml, xml.contains("<information"));
        // SN0001 is DeviceStandIn's serial when device.serial is unset.
        assertTrue(xml, xml.contains("SN0001"));
        assertTrue(xml, xml.contains("modelname=\"123\""));
    }

    @Test
    public void machineInfoWithoutAModelNumberWritesItBlank() throws Exception {
        assertTrue(new MachineInfo().toXmlString().contains("modelname=\"\""));
    }

    @Test
    public void installListsTheAppUntilUninstalled() throws Exception {
        // The zip holds one DALP, for product 12345678, with an apk and no reboot.
        Web.Response install = web.upload("/dsdk/InstallServlet", Web.ADMIN, Web.zip(Web.dalp("12345678", APK, false)),
                "X-Apk-Request", "enable");
        assertTrue(install.body, install.body.startsWith("Result=true,ErrorCode=0,"));
        assertTrue(web.post("/dsdk/GetInfoServlet", Web.ADMIN, "", "X-Apk-Request", "enable").body.contains("12345678"));

        Web.Response uninstall = web.post("/dsdk/UninstallServlet", Web.ADMIN, "Pid=12345678", "X-Apk-Request", "enable");
        assertTrue(uninstall.body, uninstall.body.startsWith("Result=true,ErrorCode=0,"));
        assertFalse(web.post("/dsdk/GetInfoServlet", Web.ADMIN, "", "X-Apk-Request", "enable").body.contains("12345678"));
    }

    @Test
    public void installNeedsAnApkInTheDalp() throws Exception {
        // Empty resources mean the DALP names no apk, and the install fails with ErrorCode 5111.
        Web.Response install = web.upload("/dsdk/InstallServlet", Web.ADMIN, Web.zip(Web.dalp("12345678", "", false)),
                "X-Apk-Request", "enable");
        assertTrue(install.body, install.body.startsWith("Result=false,ErrorCode=5111,"));
    }

    @Test
    public void endRebootsAndAbortResetsTheStatus() throws Exception {
        assertTrue(web.post("/dsdk/EndServlet", Web.ADMIN, "restart=false").body.startsWith("Result=true,"));
        assertTrue(web.post("/dsdk/EndServlet", Web.ADMIN, "restart=true").body.startsWith("Result=true,"));
        // The first log under the tag must be the system reboot, so the restart=false request
        // above logged none under it.
        assertEquals("reboot requested: TYPE=system", ShadowLog.getLogsForTag(DeviceStandIn.TAG).get(0).msg);
        // After the reboot request, the status line StartServlet reports starts with 2; after
        // AbortServlet, it starts with 0 again.
        assertTrue(info(web.post("/dsdk/StartServlet", Web.ADMIN, "Time=1")).startsWith("2,"));

        assertTrue(web.post("/dsdk/AbortServlet", Web.ADMIN, "").body.startsWith("Result=true,"));
        assertTrue(info(web.post("/dsdk/StartServlet", Web.ADMIN, "Time=2")).startsWith("0,"));
    }
}
