package unnamed;

/**
 * How often the gateway wants to be polled for its transactions, as its login and capability
 * replies tell it (KeepAliveTime, ServerPollMin).
 */
public final class Heartbeat {
    /** Milliseconds between two polls. */
    public static long interval = 5000L;

    /** Takes the gateway's value in seconds. */
    public static void setInterval(int seconds) {
        // Zero or negative seconds leave the interval as it was, 5000 ms unless set before.
        if (seconds > 0) {
            // The long factor keeps the product from overflowing int, e.g. 30 seconds give 30000.
            interval = seconds * 1000L;
        }
    }
}
