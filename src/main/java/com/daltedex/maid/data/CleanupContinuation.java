/*
 * Names the follow-up step an endpoint cleanup intent carries; EndpointCleanupIntent requires one
 * to be non-null.
 */
package com.daltedex.maid.data;

public enum CleanupContinuation {
    FINISH_DISABLE,
    PRESERVE_LONG_SIGNAL_PREFERENCE,
    ALLOW_TRANSIT_RESTORE,
    CONTINUE_OWNER_TRANSFER,
    FINISH_BINDING_DELETE,
    FINISH_CONFIG_CLOSE
}
