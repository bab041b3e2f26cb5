/*
 * Decides what strength and channel value an endpoint transmits, keeping a steady state that
 * persists and at most one timed pulse that overrides it. Every mutator updates these fields first
 * and then pushes the resulting effective state to the endpoint through apply, except the
 * WithoutApplying variants, which only change fields. A pulse ends when tick sees the game time
 * reach its end tick or when it is cancelled, and the endpoint then falls back to whatever steady
 * holds at that moment. Generations let a caller cancel only the pulse it started.
 */
package com.daltedex.maid.runtime;

import com.daltedex.api.channel.ChannelValue;
import com.daltedex.maid.afn.AfnEndpointFacade;

import java.util.Objects;
import java.util.Optional;

/** Arbitrates an endpoint's output between a steady state and a timed pulse. */
public final class OutputArbiter {
    /**
     * Evaluates to 12000 and is the longest pulse the single-argument constructor permits.
     */
    public static final int DEFAULT_MAX_PULSE_TICKS = 20 * 60 * 10;

    private final AfnEndpointFacade endpoint;
    private final int maxPulseTicks;

    /**
     * Starts off, and is the state restored whenever a pulse ends or is cancelled.
     */
    private TransmissionState steady = TransmissionState.off();
    /**
     * Null when no pulse is active; while set, its transmission outranks steady.
     */
    private Pulse activePulse;
    /**
     * Next generation to hand out; starts at 1 because Pulse rejects values below 1.
     */
    private long nextGeneration = 1L;

    public OutputArbiter(AfnEndpointFacade endpoint) {
        this(endpoint, DEFAULT_MAX_PULSE_TICKS);
    }

    public OutputArbiter(AfnEndpointFacade endpoint, int maxPulseTicks) {
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        if (maxPulseTicks < 1) {
            throw new IllegalArgumentException("maxPulseTicks must be positive");
        }
        this.maxPulseTicks = maxPulseTicks;
    }

    public TransmissionState steady() {
        return steady;
    }

    public TransmissionState effective() {
        return activePulse == null ? steady : activePulse.transmission();
    }

    public Optional<Pulse> activePulse() {
        return Optional.ofNullable(activePulse);
    }

    /**
     * Persistently changes the steady desired state. Active pulses retain
     * priority, but apply their still-pending value when they finish.
     */
    public boolean write(int strength, ChannelValue value) {
        return write(new TransmissionState(strength, value));
    }

    public boolean write(TransmissionState transmission) {
        TransmissionState next = Objects.requireNonNull(transmission, "transmission");
        // Returns false for an unchanged state, and nothing is sent to the endpoint.
        if (steady.equals(next)) return false;
        steady = next;
        // While a pulse holds the endpoint, only steady is recorded; tick or cancelPulse applies
        // it later.
        if (activePulse == null) apply(next, false);
        return true;
    }

    public boolean clear() {
        boolean held = activePulse != null;
        activePulse = null;
        TransmissionState off = TransmissionState.off();
        // When steady is already off, the endpoint only needs updating if a pulse was overriding
        // it, and the result reports whether anything changed.
        if (steady.equals(off)) {
            if (held) apply(off, false);
            return held;
        }
        steady = off;
        apply(off, false);
        return true;
    }

    public Pulse pulse(int strength, ChannelValue value, long gameTime, int durationTicks) {
        return pulse(new TransmissionState(strength, value), gameTime, durationTicks);
    }

    public Pulse pulse(TransmissionState transmission, long gameTime, int durationTicks) {
        Objects.requireNonNull(transmission, "transmission");
        // Duration must lie in 1..maxPulseTicks, which also keeps saturatingAdd's increment
        // positive.
        if (durationTicks < 1 || durationTicks > maxPulseTicks) {
            throw new IllegalArgumentException(
                    "pulse duration must contain 1 to " + maxPulseTicks + " ticks");
        }
        long generation = allocateGeneration();
        long endTick = saturatingAdd(gameTime, durationTicks);
        Pulse pulse = new Pulse(generation, endTick, transmission);
        // A new pulse replaces any active one outright, so the old generation can no longer be
        // cancelled.
        activePulse = pulse;
        apply(transmission, false);
        return pulse;
    }

    /** Cancels the active pulse only if it has the given generation. */
    public boolean cancelPulse(long generation) {
        // A stale generation, from a pulse already replaced or ended, is ignored and returns
        // false.
        if (activePulse == null || activePulse.generation() != generation) return false;
        activePulse = null;
        apply(steady, false);
        return true;
    }

    /** Drops the active pulse without emitting anything to the endpoint. */
    public boolean cancelPulseWithoutApplying() {
        if (activePulse == null) return false;
        // The endpoint keeps transmitting the pulse value until a later call applies some state.
        activePulse = null;
        return true;
    }

    public boolean tick(long gameTime) {
        // The pulse ends once gameTime reaches endTick: a pulse started at 100 for 20 ticks has
        // endTick 120, so tick(119) returns false and tick(120) restores steady.
        if (activePulse == null || gameTime < activePulse.endTick()) return false;
        activePulse = null;
        apply(steady, false);
        return true;
    }

    /** Forces the endpoint to resend the current effective state. */
    public void forceResubmit() {
        // Routes through forceTransmission rather than setTransmission, with the pulse value if
        // one is active.
        apply(effective(), true);
    }

    /** Resets to off and applies it to the endpoint. */
    public void clearAll() {
        steady = TransmissionState.off();
        activePulse = null;
        apply(steady, false);
    }

    /** Resets to off while leaving the endpoint untouched. */
    public void clearAllWithoutApplying() {
        steady = TransmissionState.off();
        activePulse = null;
    }

    private boolean apply(TransmissionState transmission, boolean force) {
        if (force) {
            return endpoint.forceTransmission(transmission.strength(), transmission.value());
        }
        return endpoint.setTransmission(transmission.strength(), transmission.value());
    }

    private long allocateGeneration() {
        // Wraps back to 1 before Long.MAX_VALUE is handed out, so generations stay positive and
        // Pulse's check holds.
        if (nextGeneration == Long.MAX_VALUE) nextGeneration = 1L;
        return nextGeneration++;
    }

    private static long saturatingAdd(long value, int increment) {
        // Clamps instead of overflowing: gameTime Long.MAX_VALUE - 5 plus 10 ticks yields
        // Long.MAX_VALUE, which tick reaches only at that exact time. increment is at least 1
        // here, so the subtraction cannot overflow.
        return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : value + increment;
    }

    /**
     * Handle returned by pulse; generation identifies it for cancelPulse and endTick is the first
     * game time at which tick ends it.
     */
    public record Pulse(long generation, long endTick, TransmissionState transmission) {
        public Pulse {
            if (generation < 1L) throw new IllegalArgumentException("pulse generation must be positive");
            Objects.requireNonNull(transmission, "transmission");
        }
    }
}
