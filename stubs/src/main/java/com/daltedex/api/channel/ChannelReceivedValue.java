// Replacement for the channel network mod's API com.daltedex.api.channel.ChannelReceivedValue:
// a value heard on a channel, with the sender's identity, its transmission revision and strength.
package com.daltedex.api.channel;

import java.util.Objects;
import java.util.UUID;

public record ChannelReceivedValue(UUID senderDeviceId, UUID senderChannelId, long revision,
                                   int strength, ChannelValue value) {
    public ChannelReceivedValue {
        Objects.requireNonNull(senderDeviceId, "senderDeviceId");
        Objects.requireNonNull(senderChannelId, "senderChannelId");
        Objects.requireNonNull(value, "value");
    }
}
