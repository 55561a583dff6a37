/*
 * Finds simulator components by their text in every open window, and reads or clicks them on the
 * Swing thread. main starts a daemon watcher and then runs the board test, so the watcher never
 * keeps the JVM alive once the test returns.
 */
package isel.leic;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/**
 * Works the simulator's window through its own components, as a user would. Its main runs the
 * board test while it watches the LEDs, turns IN2 on and, once the LEDs echo it, turns IN7 on.
 */
class SimulatorWindow
{
    private static <T extends Component> T find(Class<T> type, String text, Container parent) {
        for (Component c : parent.getComponents()) {
            // Only labels and buttons are matched by their text; for any other component the text
            // is null, so equals is false.
            if (type.isInstance(c) && text.equals(c instanceof JLabel ? ((JLabel) c).getText()
                    : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null))
                return type.cast(c);
            // Searches nested containers depth first and returns the first match.
            if (c instanceof Container) {
                T found = find(type, text, (Container) c);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static <T extends Component> T find(Class<T> type, String text) {
        for (Window window : Window.getWindows()) {
            T found = find(type, text, window);
            if (found != null)
                return found;
        }
        throw new AssertionError("no " + text + " in the simulator window");
    }

    /** OUT[7:0] as the LEDs show it: a bit is 1 where its LED is dark. */
    static int leds() throws Exception {
        int[] value = {0};
        // Runs on the Swing thread so the colours are read in order with the repaints that
        // showOutput queues; the one-element array lets the lambda set the result.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < 8; i++)
                if (!find(JLabel.class, "OUT" + i).getBackground().equals(Color.RED))
                    value[0] |= 1 << i;
        });
        return value[0];
    }

    static void toggle(String input) throws Exception {
        // doClick flips the toggle and fires its item listener, which updates the switch bits.
        SwingUtilities.invokeAndWait(() -> find(JToggleButton.class, input).doClick());
    }

    public static void main(String[] args) throws Exception {
        Thread watcher = new Thread(() -> {
            try {
                while (Window.getWindows().length == 0)
                    Thread.sleep(10);
                toggle("IN2");
                List<String> seen = new ArrayList<>();
                while (!String.join(" ", seen).matches(".*81 00 FF 00 FF 04")) {
                    String leds = String.format("%02X", leds());
                    // A value is recorded only when it differs from the last one, so the sequence
                    // lists each LED change once.
                    if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(leds))
                        seen.add(leds);
                    Thread.sleep(10);
                }
                System.out.println("LEDs " + String.join(" ", seen));
                toggle("IN7");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        UsbPort.main(args);
    }
}
