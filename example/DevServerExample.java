/*
 * Starts a Temporal dev server on a random port, polls that port with plain TCP connects until one
 * succeeds, prints the port, and stops the server when the try-with-resources block closes it.
 */
import io.github.tellenix.temporal.devserver.TemporalDevServer;
import java.io.IOException;
import java.net.Socket;

public class DevServerExample {
    public static void main(String[] args) throws InterruptedException {
        try (var server = TemporalDevServer.startWithRandomPort()) {
            // start does not wait for the server, so the first connection is retried.
            for (int attempt = 1; ; attempt++) {
                try (var socket = new Socket("127.0.0.1", server.getPort())) {
                    break;
                } catch (IOException e) {
                    // The hundredth failed connect throws instead of sleeping, so the wait is
                    // capped at 99 sleeps of 100 ms, roughly ten seconds.
                    if (attempt == 100) {
                        throw new IllegalStateException("The dev server never accepted a connection", e);
                    }
                    Thread.sleep(100);
                }
            }
            System.out.println("Temporal dev server listening on port " + server.getPort());
        }
    }
}
