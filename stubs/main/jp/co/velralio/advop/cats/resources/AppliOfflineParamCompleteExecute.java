/* Stand-in for the device's CATS client result of an offline-parameter completion (see CatsClient). */
package jp.co.velralio.advop.cats.resources;

public class AppliOfflineParamCompleteExecute {
    private int result;

    public int getResult() {
        return result;
    }
}
