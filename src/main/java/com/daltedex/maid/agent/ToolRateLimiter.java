/*
 * Rate-limits tool calls per server with three fixed-window counters: per maid, per owner and one
 * global. Windows are 1200 ticks long, and limits are read from the server config on every call. A
 * call is allowed only when all three counters are below their limits, and then all three are
 * incremented together. Instances are kept per MinecraftServer in a weak map behind synchronized
 * accessors, but tryAcquire itself is not synchronized.
 */
package com.daltedex.maid.agent;

import com.daltedex.maid.server.SfnServerConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class ToolRateLimiter {
    /**
     * 1200 ticks is one minute at 20 ticks per second, matching the per-minute config limits.
     */
    private static final long WINDOW_TICKS = 1200L;
    private static final Map<MinecraftServer, ToolRateLimiter> INSTANCES = new WeakHashMap<>();

    private final Map<UUID, Counter> maidCounters = new HashMap<>();
    private final Map<UUID, Counter> ownerCounters = new HashMap<>();
    private Counter globalCounter = new Counter(0L, 0);
    private long lastCleanupTick;

    private ToolRateLimiter() {
    }

    public static synchronized ToolRateLimiter get(MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, ignored -> new ToolRateLimiter());
    }

    public static synchronized void remove(MinecraftServer server) {
        INSTANCES.remove(server);
    }

    public boolean tryAcquire(UUID maidId, UUID ownerId, long gameTick) {
        Counter maid = current(this.maidCounters.get(maidId), gameTick);
        Counter owner = current(this.ownerCounters.get(ownerId), gameTick);
        Counter global = current(this.globalCounter, gameTick);
        // Counts are compared before incrementing, so with a limit of 3 the fourth call in a
        // window is refused. A refused call changes no counter.
        if (maid.count >= SfnServerConfig.maxToolCallsPerMaidMinute()
                || owner.count >= SfnServerConfig.maxToolCallsPerOwnerMinute()
                || global.count >= SfnServerConfig.maxToolCallsGlobalMinute()) {
            return false;
        }
        this.maidCounters.put(maidId, maid.increment());
        this.ownerCounters.put(ownerId, owner.increment());
        this.globalCounter = global.increment();
        cleanup(gameTick);
        return true;
    }

    private void cleanup(long gameTick) {
        // Eviction runs at most once per window length of ticks.
        if (gameTick - this.lastCleanupTick < WINDOW_TICKS) {
            return;
        }
        this.lastCleanupTick = gameTick;
        evictOld(this.maidCounters, gameTick);
        evictOld(this.ownerCounters, gameTick);
    }

    private static void evictOld(Map<UUID, Counter> counters, long gameTick) {
        Iterator<Counter> iterator = counters.values().iterator();
        while (iterator.hasNext()) {
            // Entries live for two windows before removal. At tick 5000, an entry whose window
            // started at 2600 is removed, but one started at 2601 stays.
            if (gameTick - iterator.next().windowStart >= WINDOW_TICKS * 2L) {
                iterator.remove();
            }
        }
    }

    private static Counter current(Counter counter, long gameTick) {
        // Starts a fresh window when there is no counter, when the tick went backwards, or when a
        // full window has passed. For example, a window started at tick 100 resets at tick 1300.
        if (counter == null || gameTick < counter.windowStart || gameTick - counter.windowStart >= WINDOW_TICKS) {
            return new Counter(gameTick, 0);
        }
        return counter;
    }

    private record Counter(long windowStart, int count) {
        private Counter increment() {
            return new Counter(this.windowStart, this.count + 1);
        }
    }
}
