/*
 * Stand-in for the Android device's process: runs a program's own main inside Robolectric, where
 * the android.* classes work. Usage: AndroidMain <main class> [args...]. The exit status is 0 when
 * main returns, 1 when it throws, or whatever the program passes to System.exit.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidMain {
    public static void main(String[] args) {
        // The sandbox loads its own copy of this class, so the arguments go through a property.
        System.setProperty("standin.args", String.join("\n", args));
        Result result = new JUnitCore().run(AndroidMain.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Throwable {
        String[] args = System.getProperty("standin.args").split("\n", -1);
        try {
            Class.forName(args[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
