// Replacement for the channel network mod's API com.daltedex.api.channel.ChannelMode:
// which directions an endpoint takes part in.
package com.daltedex.api.channel;

public enum ChannelMode {
    RECEIVE(false, true),
    SEND(true, false),
    TRANSCEIVE(true, true);

    private final boolean send;
    private final boolean receive;

    ChannelMode(boolean send, boolean receive) {
        this.send = send;
        this.receive = receive;
    }

    public boolean canSend() {
        return this.send;
    }

    public boolean canReceive() {
        return this.receive;
    }
}
