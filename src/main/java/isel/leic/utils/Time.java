/*
 * Wraps Thread.sleep so callers need not handle InterruptedException.
 */
package isel.leic.utils;

/**
 * Time utilities of the USB Port Library.
 */
public class Time
{
    /**
     * Waits the given time.
     * @param milliseconds - time to wait
     */
    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the caller's thread still sees it after sleep
            // returns early.
            Thread.currentThread().interrupt();
        }
    }
}
