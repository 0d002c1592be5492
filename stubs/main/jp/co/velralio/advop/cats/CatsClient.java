/*
 * Stand-in for the device's CATS client, which the device provides and no registry serves.
 * Only the members that the webapp calls; this machine has no CATS service, so every call
 * fails to connect. It is compiled for the main code and kept out of the war.
 */
package jp.co.velralio.advop.cats;

import java.io.IOException;
import java.net.ConnectException;

import jp.co.velralio.advop.cats.resources.AppliOffline2Execute;
import jp.co.velralio.advop.cats.resources.AppliOfflineParamCompleteExecute;

public class CatsClient {
    public CatsClient(int readTimeout) {
    }

    public AppliOffline2Execute doAplioffline2(String mode, String scControl, String submode) throws IOException {
        throw new ConnectException("no CATS service on this machine");
    }

    public AppliOfflineParamCompleteExecute doApliofflineParamComplete(String result) throws IOException {
        throw new ConnectException("no CATS service on this machine");
    }
}
