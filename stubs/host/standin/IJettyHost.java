/*
 * Stand-in for the i-jetty host, which no registry serves: Jetty 9.4 deploys the webapp from a
 * copy of src/main/webapp under target/, with Robolectric's application Context as the
 * servlet-context attribute org.mortbay.ijetty.context, and the device stand-in answering its
 * broadcasts. Broadcasts are delivered on the main looper, so the thread that runs Robolectric
 * keeps idling it while the webapp serves. Run it through AndroidMain.
 * Setting: -Dris.port (default 8080). The log goes to standard output.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class IJettyHost {
    public static void main(String[] args) throws Exception {
        ShadowLog.stream = System.out;
        DeviceStandIn.register(RuntimeEnvironment.getApplication());
        Server server = start(Integer.getInteger("ris.port", 8080));
        System.out.println("RIS webapp at http://localhost:" + port(server) + "/dsdk/");
        while (server.isRunning()) {
            idle();
        }
    }

    /** Starts the webapp on the port (0 picks a free one). */
    public static Server start(int port) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path webapp = Paths.get("target", "webapp");
        Path source = Paths.get("src", "main", "webapp");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = webapp.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        WebAppContext context = new WebAppContext(webapp.toAbsolutePath().toString(), "/");
        context.setParentLoaderPriority(true);
        context.setAttribute("org.mortbay.ijetty.context", app);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Delivers the broadcasts posted so far. */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }

    /** Runs the call on another thread while this one delivers broadcasts, and returns its result. */
    public static <T> T serve(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            idle();
        }
        return task.get();
    }
}
