/*
 * Runs the library with simulation off, mostly in child JVMs, and checks its console output, its
 * exit status, the properties file it writes and the values it reads back.
 */
package isel.leic;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.*;

public class HardwarePathTest
{
    /**
     * Keeps the stderr lines that begin with "OUT ", drops that prefix and joins them with spaces,
     * so "OUT FF" followed by "OUT 00" becomes "FF 00".
     */
    private static String outputs(String stderr) {
        return stderr.lines().filter(l -> l.startsWith("OUT ")).map(l -> l.substring(4))
                .collect(Collectors.joining(" "));
    }

    @Test
    public void boardTestWritesDefaultsAndRunsThroughTheStandIn() throws Exception {
        // No properties file is given, and the library path "." names the child's temporary
        // working directory.
        ChildJvm child = new ChildJvm(null).run("isel.leic.UsbPort", ".");

        assertEquals(0, child.exit);
        assertTrue(child.out.startsWith("Generating default values to USB_PORT.properties...\n"));
        assertTrue(child.out.contains("* UsbPort Board Test V22.03. *"));
        assertTrue(child.out.endsWith("Test has finished.\n"));
        assertEquals("device=DE10LITE\nsimulation=false\nsimulation_target=JAVA\n",
                Files.readString(child.dir.resolve("USB_PORT.properties")));
        assertTrue(Files.exists(child.dir.resolve("libftd2xx64.so")));
        // The LED steps, then one pass of the input test (two read shifts and the echo of 0xFF).
        assertTrue(outputs(child.err), outputs(child.err).endsWith(
                "FF 00 FF 00 FF 7E BD DB E7 E7 C3 81 00 FF 00 FF FF FF FF FF 00 FF"));
    }

    @Test
    public void writtenValuesReadBackAsUnsignedBytes() throws Exception {
        // This test runs in the test JVM and writes the properties file into that JVM's working
        // directory.
        Files.writeString(Paths.get("USB_PORT.properties"), "device=DE10LITE\nsimulation=false\n");
        for (int value : new int[] {0x00, 0x5A, 0xA5, 0xFF}) {
            UsbPort.write(value);
            assertEquals(value, UsbPort.read());
        }
    }

    @Test
    public void lowLevelTestPrintsSignedBytesReadBack() throws Exception {
        ChildJvm child = new ChildJvm(null).run("isel.leic.usbio.UsbPort", ChildJvm.driverFolder());

        assertEquals(0, child.exit);
        // The expected text is each value from 0 to 255 cast to byte, so 127 prints as 127, 128 as
        // -128 and 255 as -1.
        assertEquals(IntStream.range(0, 256).mapToObj(i -> (byte) i + "\n").collect(Collectors.joining()),
                child.out);
    }

    @Test
    public void undefinedDeviceEndsWithStatus255() throws Exception {
        ChildJvm child = new ChildJvm("device=NONE\n").run("isel.leic.UsbPort", ".");

        assertEquals(255, child.exit);
        assertEquals("Device not defined.\n", child.out);
    }
}
