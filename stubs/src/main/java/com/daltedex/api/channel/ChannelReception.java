// Replacement for the channel network mod's API com.daltedex.api.channel.ChannelReception:
// what an endpoint currently hears; changeVersion advances whenever that changes.
package com.daltedex.api.channel;

import java.util.Objects;
import java.util.Optional;

public record ChannelReception(int strength, Optional<ChannelReceivedValue> value, long changeVersion) {
    public ChannelReception {
        Objects.requireNonNull(value, "value");
    }

    public boolean powered() {
        return this.strength > 0;
    }
}
