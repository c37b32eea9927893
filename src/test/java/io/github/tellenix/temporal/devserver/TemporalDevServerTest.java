package io.github.tellenix.temporal.devserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class TemporalDevServerTest {

    @Test
    void randomPortAcceptsConnectionsUntilClosed() {
        int port;
        try (var server = TemporalDevServer.startWithRandomPort()) {
            port = server.getPort();
            assertNotEquals(0, port);
            assertTrue(eventually(() -> accepts(port)), "port " + port + " never accepted a connection");
        }
        // Runs after the try block has closed the server, and passes once the port refuses
        // connections.
        assertTrue(eventually(() -> !accepts(port)), "port " + port + " still accepts after close");
    }

    @Test
    void defaultPortIs7233() {
        try (var server = TemporalDevServer.startWithDefaultPort()) {
            assertEquals(7233, server.getPort());
            assertTrue(eventually(() -> accepts(7233)), "port 7233 never accepted a connection");
        }
    }

    @Test
    void serverStdoutIsLoggedAtDebug() {
        // A concurrent list, because records may be published on a different thread from the one
        // polling the list.
        List<String> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler only sees output if this name, the server class name plus .stdout, matches
        // the logger that receives server output; level ALL lets debug records through.
        Logger logger = Logger.getLogger(TemporalDevServer.class.getName() + ".stdout");
        logger.setLevel(Level.ALL);
        logger.addHandler(handler);
        try (var server = TemporalDevServer.startWithRandomPort()) {
            String portText = "127.0.0.1:" + server.getPort();
            assertTrue(eventually(() -> messages.stream().anyMatch(m -> m.contains(portText))),
                    "no stdout line named " + portText + ": " + messages);
        } finally {
            // Loggers are shared across the JVM, so the handler is removed to stop it collecting
            // in later tests.
            logger.removeHandler(handler);
        }
    }

    private static boolean accepts(int port) {
        try (var socket = new Socket()) {
            // Each probe can block for up to 500 ms, so with 100 ms sleeps a failing eventually
            // loop can take up to 300 × 600 ms = 180 s, not just 30 s.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Retries the condition every 100 ms for up to 30 seconds. */
    private static boolean eventually(BooleanSupplier condition) {
        for (int attempt = 0; attempt < 300; attempt++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports failure, so the caller's assertion fails
                // and the interrupt is not lost.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
