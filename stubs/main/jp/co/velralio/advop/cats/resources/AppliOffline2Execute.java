/* Stand-in for the device's CATS client result of an offline request (see CatsClient). */
package jp.co.velralio.advop.cats.resources;

public class AppliOffline2Execute {
    private int result;

    public int getResult() {
        return result;
    }
}
