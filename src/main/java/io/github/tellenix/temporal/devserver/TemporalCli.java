/*
 * Copies a Temporal CLI binary bundled as a classpath resource into the system temp directory and
 * runs it as a child process. run prepares the binary once per JVM under a static lock and caches
 * the path. An OS file lock in the temp directory keeps separate processes from extracting at the
 * same time. A ".ready" marker next to the binary lets later runs reuse an earlier extraction.
 */
package io.github.tellenix.temporal.devserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class TemporalCli {

    private static final System.Logger logger = System.getLogger(TemporalCli.class.getName());

    private static final Object LOCK = new Object();
    /**
     * Written only by run while holding LOCK; volatile so the read outside the lock sees that
     * write.
     */
    private static volatile Path temporalCliPath;

    public static Process run(String... args) throws IOException {
        synchronized (LOCK) {
            // Only the first caller extracts the binary; later calls reuse the cached path.
            if (temporalCliPath == null) {
                temporalCliPath = prepareTemporalBinary();
            }
        }
        // The binary path goes first, so args ["server","start-dev"] become [<binary>, "server",
        // "start-dev"].
        String[] cmdArray = new String[args.length + 1];
        cmdArray[0] = temporalCliPath.toString();
        System.arraycopy(args, 0, cmdArray, 1, args.length);
        return Runtime.getRuntime().exec(cmdArray);
    }

    static Path prepareTemporalBinary() {
        final String packageName = TemporalCli.class.getPackageName();
        try {
            final Path tempDirectory = Paths.get(System.getProperty("java.io.tmpdir"));
            final Path lockFile = tempDirectory.resolve(packageName + ".lock");
            try (var randomAccessFile = new RandomAccessFile(lockFile.toFile(), "rw");
                    var fileChannel = randomAccessFile.getChannel()) {

                logger.log(System.Logger.Level.DEBUG, () -> "Trying to acquire lock on " + lockFile);
                // tryLock does not wait: if another process holds the lock, this throws
                // IllegalStateException instead of blocking.
                try (var lock = fileChannel.tryLock()) {
                    if (lock == null) {
                        throw new IllegalStateException("Failed to acquire lock on " + lockFile);
                    }
                    logger.log(System.Logger.Level.DEBUG, () -> "Acquired lock on " + lockFile);

                    Path temporalBinaryResourcePath = temporalBinaryResourcePath();
                    final Path temporalDirectory = tempDirectory.resolve(packageName);
                    final Path temporalCli = temporalDirectory.resolve(temporalBinaryResourcePath.getFileName());
                    // The marker is created only after the copy completes, so an extraction cut
                    // short leaves no marker and is redone on the next run.
                    final Path readyMarker = temporalDirectory.resolve(temporalCli.getFileName() + ".ready");

                    if (readyMarker.toFile().exists()) {
                        return temporalCli;
                    }

                    if (!Files.exists(temporalDirectory)) {
                        Files.createDirectory(temporalDirectory);
                    }

                    // With no marker, any existing binary is treated as incomplete and replaced.
                    if (Files.exists(temporalCli)) {
                        Files.delete(temporalCli);
                    }

                    // The lookup is relative to this class's package, and platform separators are
                    // turned into '/' as resource names require.
                    try (var inputStream = TemporalCli.class
                                    .getResourceAsStream(temporalBinaryResourcePath.toString().replace(File.separatorChar, '/'));
                            var outputStream = new FileOutputStream(temporalCli.toFile())) {

                        inputStream.transferTo(outputStream);
                        temporalCli.toFile().setExecutable(true);
                        readyMarker.toFile().createNewFile();
                    }

                    return temporalCli;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Path temporalBinaryResourcePath() {
        Properties properties = new Properties();
        try (var inputStream = TemporalCli.class.getResourceAsStream("temporal-cli/version.properties")) {
            properties.load(inputStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String temporalCliVersion = properties.getProperty("temporalCliVersion");
        String binaryName = "temporal_" + temporalCliVersion;

        String osName = System.getProperty("os.name");
        // os.name picks the directory; Windows also adds ".exe", and any other OS is rejected.
        if (osName.startsWith("Mac OS X")) {
            osName = "darwin";
        } else if (osName.startsWith("Windows")) {
            osName = "windows";
            binaryName += ".exe";
        } else if (osName.startsWith("Linux")) {
            osName = "linux";
        } else {
            throw new UnsupportedOperationException("Unsupported OS: " + osName);
        }
        String osArch = System.getProperty("os.arch");
        // os.arch is used unchanged, e.g. Linux on amd64 gives
        // temporal-cli/linux/amd64/temporal_<version>.
        return Paths.get("temporal-cli", osName, osArch, binaryName);
    }
}
