// Replacement for the channel network mod's API com.daltedex.api.channel.ChannelIdentity:
// the stable identity (device + channel) of one endpoint; long signals are kept by it.
package com.daltedex.api.channel;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

public record ChannelIdentity(UUID deviceId, UUID channelId) {
    public ChannelIdentity {
        Objects.requireNonNull(deviceId, "deviceId");
        Objects.requireNonNull(channelId, "channelId");
    }

    /** The channel id is derived from the device id and the name, so equal inputs give equal identities. */
    public static ChannelIdentity named(UUID deviceId, String name) {
        Objects.requireNonNull(deviceId, "deviceId");
        Objects.requireNonNull(name, "name");
        UUID channelId = UUID.nameUUIDFromBytes(
                (deviceId + "/" + name).getBytes(StandardCharsets.UTF_8));
        return new ChannelIdentity(deviceId, channelId);
    }
}
