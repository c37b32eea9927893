/*
 * Tests two static helpers of TemporalCli. The first is the classpath location of the bundled CLI
 * binary, which follows the os.name and os.arch system properties and the version in
 * temporal-cli/version.properties. The second is extraction of that binary under java.io.tmpdir.
 * Both tests change JVM-wide system properties and set the saved values back in finally blocks, so
 * later tests see the original environment.
 */
package io.github.tellenix.temporal.devserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemporalCliTest {

    @Test
    void binaryResourcePathFollowsOsAndArch() throws IOException {
        Properties properties = new Properties();
        try (var inputStream = TemporalCli.class.getResourceAsStream("temporal-cli/version.properties")) {
            properties.load(inputStream);
        }
        // The expected file name is temporal_ followed by the bundled version, and only the
        // Windows case adds .exe to it.
        String binaryName = "temporal_" + properties.getProperty("temporalCliVersion");
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        try {
            // The architecture stays fixed at aarch64 while os.name changes, so each assertion
            // checks only the OS mapping: Linux, Mac OS X and Windows 10 map to the linux, darwin
            // and windows directories.
            System.setProperty("os.arch", "aarch64");
            System.setProperty("os.name", "Linux");
            assertEquals(Paths.get("temporal-cli", "linux", "aarch64", binaryName), TemporalCli.temporalBinaryResourcePath());
            System.setProperty("os.name", "Mac OS X");
            assertEquals(Paths.get("temporal-cli", "darwin", "aarch64", binaryName), TemporalCli.temporalBinaryResourcePath());
            System.setProperty("os.name", "Windows 10");
            assertEquals(Paths.get("temporal-cli", "windows", "aarch64", binaryName + ".exe"),
                    TemporalCli.temporalBinaryResourcePath());
            // An OS outside those three must be rejected rather than mapped to some default
            // directory.
            System.setProperty("os.name", "FreeBSD");
            assertThrows(UnsupportedOperationException.class, TemporalCli::temporalBinaryResourcePath);
        } finally {
            System.setProperty("os.name", osName);
            System.setProperty("os.arch", osArch);
        }
    }

    @Test
    void prepareExtractsReplacesIncompleteAndReusesReady(@TempDir Path tempDir) throws IOException {
        byte[] binary;
        try (var inputStream = TemporalCli.class.getResourceAsStream(TemporalCli.temporalBinaryResourcePath().toString())) {
            binary = inputStream.readAllBytes();
        }
        // Sends extraction into the JUnit temp dir; the test relies on prepareTemporalBinary
        // reading this property when it is called.
        String tmpdir = System.getProperty("java.io.tmpdir");
        try {
            System.setProperty("java.io.tmpdir", tempDir.toString());
            // An extraction of an earlier CLI version, marked ready, does not count for this one.
            Path earlier = Files.createDirectories(tempDir.resolve(TemporalCli.class.getPackageName()));
            Files.write(earlier.resolve("temporal_0.0.1"), new byte[] {7});
            Files.createFile(earlier.resolve(".ready"));
            Path extracted = TemporalCli.prepareTemporalBinary();
            // The ready marker is the binary's own file name with .ready appended, in the same
            // directory.
            Path readyMarker = extracted.resolveSibling(extracted.getFileName() + ".ready");
            assertArrayEquals(binary, Files.readAllBytes(extracted));
            assertTrue(Files.isExecutable(extracted));
            assertTrue(Files.exists(readyMarker));

            // With the marker gone, the corrupted file counts as incomplete, so preparing again
            // must overwrite it with the resource bytes and write a new marker.
            Files.delete(readyMarker);
            Files.write(extracted, new byte[] {1, 2, 3});
            assertArrayEquals(binary, Files.readAllBytes(TemporalCli.prepareTemporalBinary()));
            assertTrue(Files.exists(readyMarker));

            // With the marker present, the file is reused as it stands even though its bytes no
            // longer match the resource, so the content is not checked again.
            Files.write(extracted, new byte[] {4, 5, 6});
            assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(TemporalCli.prepareTemporalBinary()));
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }
}
