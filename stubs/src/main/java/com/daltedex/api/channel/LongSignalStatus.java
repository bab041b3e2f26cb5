// Replacement for the channel network mod's API com.daltedex.api.channel.LongSignalStatus:
// the state of an endpoint identity's long signal (kept on its channel while detached).
package com.daltedex.api.channel;

import java.util.Objects;

public record LongSignalStatus(boolean requested, boolean registered, boolean effective, Reason reason) {
    public LongSignalStatus {
        Objects.requireNonNull(reason, "reason");
    }

    public enum Reason {
        NONE,
        NOT_REQUESTED,
        FEATURE_DISABLED,
        INVALID_CHANNEL,
        NO_WRITE_PERMISSION,
        OWNER_QUOTA_EXCEEDED,
        ENDPOINT_CLOSED
    }
}
