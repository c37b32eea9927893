/*
 * Starts a Temporal dev server as a child process through TemporalCli and shuts it down on stop or
 * close. start runs "server start-dev --headless --port N" on a fixed port or on a free one found
 * by briefly binding a socket. Two virtual threads copy the process's stdout and stderr line by
 * line into their own loggers. stop terminates the process, then waits for both reader threads.
 */
package io.github.tellenix.temporal.devserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A launcher for the Temporal dev server.
 */
public class TemporalDevServer implements AutoCloseable {
    private static final System.Logger log = System.getLogger(TemporalDevServer.class.getName());
    private static final System.Logger stdoutLog = System.getLogger(TemporalDevServer.class.getName() + ".stdout");
    private static final System.Logger stderrLog = System.getLogger(TemporalDevServer.class.getName() + ".stderr");

    /**
     * The port actually passed to the CLI; after start(0) it holds the chosen free port, not 0.
     */
    private int port;

    private Process process;
    private Thread stdoutThread;
    private Thread stderrThread;

    public static TemporalDevServer startWithDefaultPort() {
        return start(7233);
    }

    public static TemporalDevServer startWithRandomPort() {
        return start(0);
    }

    /**
     * 0 means "find a free port"; any other value is passed through unchecked.
     */
    public static TemporalDevServer start(int port) {
        if (port == 0) {
            port = getRandomFreePort();
        }
        TemporalDevServer temporalDevServer = new TemporalDevServer();
        temporalDevServer.port = port;
        log.log(System.Logger.Level.TRACE, "Starting Temporal Dev Server on port " + temporalDevServer.port);
        try {
            temporalDevServer.process = TemporalCli.run("server",
                    "start-dev",
                    "--headless",
                    "--port",
                    String.valueOf(temporalDevServer.port));

            // Reading both streams continuously keeps the child from stalling on a full output
            // pipe.
            temporalDevServer.stdoutThread = Thread.ofVirtual()
                    .name(TemporalDevServer.class.getSimpleName() + "-stdout-reader")
                    .start(() -> redirectStreamToLogger(temporalDevServer.process::getInputStream, stdoutLog));

            temporalDevServer.stderrThread = Thread.ofVirtual()
                    .name(TemporalDevServer.class.getSimpleName() + "-stderr-reader")
                    .start(() -> redirectStreamToLogger(temporalDevServer.process::getErrorStream, stderrLog));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.log(System.Logger.Level.DEBUG, "Temporal Dev Server started on port " + temporalDevServer.port);
        return temporalDevServer;
    }

    public void stop() {
        log.log(System.Logger.Level.TRACE, "Stopping Temporal Dev Server");
        // destroy requests normal termination; the server gets five seconds before a forced kill.
        process.destroy();
        try {
            process.onExit().get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            // The timeout is not rethrown: after the forced kill, the method still joins the
            // reader threads.
            process.destroyForcibly();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns early without joining the
            // readers.
            Thread.currentThread().interrupt();
            return;
        }
        try {
            stdoutThread.join();
            stderrThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        log.log(System.Logger.Level.DEBUG, "Temporal Dev Server stopped");
    }

    @Override
    public void close() {
        stop();
    }

    public int getPort() {
        return port;
    }

    private static int getRandomFreePort() {
        // Binding port 0 lets the OS assign a free port; the socket closes on return so the CLI
        // can bind it.
        try (var randomPortSocket = new ServerSocket(0)) {
            randomPortSocket.setReuseAddress(true);
            return randomPortSocket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void redirectStreamToLogger(Callable<InputStream> inputStreamSupplier, System.Logger streamLog) {
        // The stream comes through a Callable so its checked exception reaches the same catch as
        // read errors.
        try (var reader = new BufferedReader(new InputStreamReader(inputStreamSupplier.call()))) {
            reader.lines().forEach(s -> streamLog.log(System.Logger.Level.DEBUG, () -> s));
        } catch (Exception e) {
            // "Stream closed" is expected when the process is destroyed mid-read, so only other
            // failures are logged.
            var isStreamClosed = e.getMessage() != null && e.getMessage().contains("Stream closed");
            if (!isStreamClosed) {
                log.log(System.Logger.Level.ERROR, "Error reading stderr", e);
            }
        }
    }
}
