// Stand-in for Minecraft's net.minecraft.Util: the monotonic millisecond clock (tests may swap timeSource).
package net.minecraft;

import java.util.UUID;
import java.util.function.LongSupplier;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    /** Nanosecond clock behind getMillis/getNanos; a test may replace it to move time forward. */
    public static LongSupplier timeSource = System::nanoTime;

    private Util() {
    }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return timeSource.getAsLong();
    }
}
