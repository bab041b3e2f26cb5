/*
 * Immutable pairing of a strength with an optional channel value. The compact constructor checks
 * the strength against 0 and 15, rejects a null Optional and rebuilds any present value through
 * copyValue. The NONE constant and the strength and of factories all pass through these same
 * checks.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelValue;

import java.util.Objects;
import java.util.Optional;

public record ChannelTransmission(int strength, Optional<ChannelValue> value) {
    public static final ChannelTransmission NONE = new ChannelTransmission(0, Optional.empty());

    public ChannelTransmission {
        AfnConfigLimits.bounded(strength, 0, 15, "transmission strength");
        // Mapping through copyValue means the record holds a rebuilt value, not the caller's
        // instance; of with a null value throws earlier, in Optional.of.
        value = Objects.requireNonNull(value, "value").map(ChannelTransmission::copyValue);
    }

    public static ChannelTransmission strength(int strength) {
        return new ChannelTransmission(strength, Optional.empty());
    }

    public static ChannelTransmission of(int strength, ChannelValue value) {
        return new ChannelTransmission(strength, Optional.of(value));
    }

    private static ChannelValue copyValue(ChannelValue value) {
        Objects.requireNonNull(value, "channel value");
        // The switch has no default, so any other ChannelValue variant fails to compile rather
        // than slip through.
        return switch (value) {
            case ChannelValue.Real real -> new ChannelValue.Real(real.components());
            case ChannelValue.Text text -> ChannelValue.text(text.value());
            case ChannelValue.Bool bool -> ChannelValue.bool(bool.value());
        };
    }
}
