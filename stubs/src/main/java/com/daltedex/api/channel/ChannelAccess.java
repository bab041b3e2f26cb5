// Replacement for the channel network mod's API com.daltedex.api.channel.ChannelAccess:
// what a player may do on one frequency pair.
package com.daltedex.api.channel;

public record ChannelAccess(boolean canRead, boolean canWrite) {
}
