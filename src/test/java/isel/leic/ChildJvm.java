/*
 * Runs a main class in a separate JVM that uses this JVM's java binary and classpath. The child
 * works in a fresh temporary directory, which holds a USB_PORT.properties file only when one is
 * given. run blocks until the child ends, then fills exit, out and err from files captured in that
 * directory, and tests inspect those fields afterwards.
 */
package isel.leic;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program as the README does: a JVM of its own, in a new empty working directory, with
 * the library, the driver stand-in and JNA on its classpath.
 */
class ChildJvm
{
    final Path dir;
    int exit;
    String out;
    String err;

    ChildJvm(String properties) throws Exception {
        dir = Files.createTempDirectory("usbport");
        if (properties != null)
            Files.writeString(dir.resolve("USB_PORT.properties"), properties);
    }

    ChildJvm run(String mainClass, String jnaLibraryPath) throws Exception {
        Process process = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djna.library.path=" + jnaLibraryPath,
                "-cp", System.getProperty("java.class.path"), mainClass)
                .directory(dir.toFile())
                .redirectOutput(dir.resolve("stdout.txt").toFile())
                .redirectError(dir.resolve("stderr.txt").toFile())
                .start();
        // A child still running after 120 seconds is killed and the test fails, rather than
        // hanging.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(mainClass + " did not end");
        }
        exit = process.exitValue();
        out = Files.readString(dir.resolve("stdout.txt"));
        err = Files.readString(dir.resolve("stderr.txt"));
        return this;
    }

    /** The folder holding the driver stand-in, as the build left it on the classpath. */
    static String driverFolder() throws Exception {
        // File(URI) needs a file: URL, so this works only while the resource lies in a directory
        // and not inside a jar.
        return new File(ChildJvm.class.getResource("/isel/leic/sharedLibraries/libftd2xx64.so").toURI())
                .getParent();
    }
}
