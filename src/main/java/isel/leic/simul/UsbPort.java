/*
 * Simulates the board's eight-bit port in a Swing window. start builds the window on the Swing
 * thread, out stores a byte and repaints the LEDs there when the byte changes, and in returns the
 * bits kept by the toggle listeners. The caller's thread and the Swing thread share output and
 * switches, which is why both are volatile. start must run before out changes the value, because
 * showOutput reads the leds array that createWindow fills.
 */
package isel.leic.simul;

import javax.swing.*;
import java.awt.*;
import java.awt.event.ItemEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Java simulator of the DE10-Lite board's port, used by the USB Port Library in simulation mode.
 * A Swing window shows OUT[7:0] on eight LEDs, lit when their bit is 0, and IN[7:0] on eight
 * switches that the user toggles. Closing the window ends the program.
 */
public class UsbPort
{
    private static final Color LIT = Color.RED;
    private static final Color DARK = Color.DARK_GRAY;

    private static final JLabel[] leds = new JLabel[8];    // leds[i] shows OUTi
    private static volatile int switches = 0;              // bit i is set while switch INi is on
    private static volatile int output = 0;                // OUT[7:0] last written

    /**
     * Opens the simulator window.
     * @param props - library properties
     */
    public static void start(Properties props) {
        try {
            // invokeAndWait blocks until createWindow has run, so the leds array is filled and the
            // window is shown when start returns; an exception thrown inside createWindow arrives
            // wrapped in InvocationTargetException.
            SwingUtilities.invokeAndWait(UsbPort::createWindow);
        } catch (InterruptedException | InvocationTargetException e) {
            throw new RuntimeException("Simulator window failed to open.", e);
        }
    }

    private static void createWindow() {
        JPanel outPanel = new JPanel(new GridLayout(1, 8, 4, 4));
        JPanel inPanel = new JPanel(new GridLayout(1, 8, 4, 4));
        // Counting down places OUT7 and IN7 leftmost in each row, in the order a byte is written.
        for (int i = 7; i >= 0; i--) {
            JLabel led = new JLabel("OUT" + i, SwingConstants.CENTER);
            led.setOpaque(true);
            // Every LED starts lit, which matches the initial output of 0, whose bits are all 0.
            led.setBackground(LIT);
            led.setForeground(Color.WHITE);
            leds[i] = led;
            outPanel.add(led);

            final int bit = 1 << i;
            JToggleButton toggle = new JToggleButton("IN" + i);
            // Only the Swing thread runs this listener, so no other toggle can interleave with the
            // read-modify-write on switches.
            toggle.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    switches |= bit;
                else
                    switches &= ~bit;
            });
            inPanel.add(toggle);
        }
        JFrame frame = new JFrame("UsbPort Simulator - DE10-Lite");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLayout(new GridLayout(2, 1, 4, 4));
        frame.add(outPanel);
        frame.add(inPanel);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Shows the low 8 bits of the value on the LEDs.
     * @param value - OUT[7:0]
     */
    public static void out(int value) {
        // Only a change is handed to the Swing thread, so a caller writing in a tight loop does
        // not flood its event queue.
        int previous = output;
        // Only the low byte is kept, so out(0x1FE) stores 0xFE and lights only OUT0.
        output = value & 0xFF;
        if (output != previous)
            SwingUtilities.invokeLater(UsbPort::showOutput);
    }

    private static void showOutput() {
        // The loop reads the latest output, not the value at the time the repaint was queued, so
        // several quick writes may show only the last one.
        for (int i = 0; i < 8; i++)
            leds[i].setBackground((output & (1 << i)) == 0 ? LIT : DARK);
    }

    /**
     * Reads the switches.
     * @return IN[7:0], bit i set while switch INi is on
     */
    public static int in() {
        return switches;
    }
}
