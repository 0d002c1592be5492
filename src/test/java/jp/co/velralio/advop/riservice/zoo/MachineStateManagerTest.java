/*
 * Checks that an AppliOfflineResultListener can call requestAppliOffline again from inside
 * onCompleteAppliOffline, and that it then gets a second result.
 */
package jp.co.velralio.advop.riservice.zoo;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MachineStateManagerTest {
    @Test
    public void theListenerMayRequestAgainWhenTold() throws Exception {
        MachineStateManager manager = new MachineStateManager(RuntimeEnvironment.getApplication());
        BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        // calls lets only the first callback ask again, making two requests in all. The atomic
        // counter and the blocking queue hold up even if the callback runs on another thread.
        AtomicInteger calls = new AtomicInteger();
        manager.requestAppliOffline(MachineStateManager.OfflineMode.ONLINE,
                new MachineStateManager.AppliOfflineResultListener() {
                    public void onCompleteAppliOffline(boolean result) {
                        results.add(result);
                        if (calls.incrementAndGet() == 1) {
                            manager.requestAppliOffline(MachineStateManager.OfflineMode.ONLINE, this);
                        }
                    }
                });
        // poll waits up to five seconds and gives null on timeout, which fails the comparison.
        assertEquals(Boolean.TRUE, results.poll(5, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, results.poll(5, TimeUnit.SECONDS));
    }
}
