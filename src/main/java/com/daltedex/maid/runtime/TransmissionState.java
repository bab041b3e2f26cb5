/*
 * Immutable AFN output snapshot pairing a strength with a channel value; off() returns one shared
 * instance with strength zero and no value.
 */
package com.daltedex.maid.runtime;

import com.daltedex.api.channel.ChannelValue;

/** AFN-visible output state; strength zero means off. */
public record TransmissionState(int strength, ChannelValue value) {
    private static final TransmissionState OFF = new TransmissionState(0, null);

    /**
     * Every instance is held to 0..15, so powered() only needs to test for non-zero.
     */
    public TransmissionState {
        if (strength < 0 || strength > 15) {
            throw new IllegalArgumentException("AFN transmission strength must be between 0 and 15");
        }
    }

    public static TransmissionState off() { return OFF; }
    public boolean powered() { return strength > 0; }
}
