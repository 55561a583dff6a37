/*
 * Checks simulation mode in three ways: the board test driven through the window in a child JVM,
 * library calls acting on the window in the test JVM, and an unknown simulation target.
 */
package isel.leic;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;

public class SimulationTest
{
    private static final String SIMULATION = "device=DE10LITE\nsimulation=true\nsimulation_target=JAVA\n";

    @Test
    public void boardTestShowsThePatternAndEchoesTheSwitchesUntilIN7() throws Exception {
        ChildJvm child = new ChildJvm(SIMULATION).run("isel.leic.SimulatorWindow", ".");

        assertEquals(child.err, 0, child.exit);
        assertTrue(child.out, child.out.contains("LEDs")
                && child.out.contains("FF 00 FF 00 FF 7E BD DB E7 C3 81 00 FF 00 FF 04\n"));
        assertTrue(child.out.endsWith("Test has finished.\n"));
    }

    @Test
    public void libraryCallsDriveTheWindow() throws Exception {
        Files.writeString(Paths.get("USB_PORT.properties"), SIMULATION);
        // The low byte of ~0x81 is 0x7E, which leds() should read back from the window.
        UsbPort.write(~0x81);
        assertEquals(0x7E, SimulatorWindow.leds());

        // Turning IN7 and IN0 on gives 0x81; turning both off again and IN2 on leaves only bit 2,
        // so the read gives 4.
        SimulatorWindow.toggle("IN7");
        SimulatorWindow.toggle("IN0");
        assertEquals(0x81, UsbPort.read());
        SimulatorWindow.toggle("IN7");
        SimulatorWindow.toggle("IN0");
        SimulatorWindow.toggle("IN2");
        assertEquals(4, UsbPort.read());
    }

    @Test
    public void undefinedSimulationTargetEndsWithStatus255() throws Exception {
        // Replacing JAVA gives simulation_target=NONE.
        ChildJvm child = new ChildJvm(SIMULATION.replace("JAVA", "NONE")).run("isel.leic.UsbPort", ".");

        assertEquals(255, child.exit);
        assertEquals("Simulation target not defined.\n", child.out);
    }
}
