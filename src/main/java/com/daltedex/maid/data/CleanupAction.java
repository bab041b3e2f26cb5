/*
 * Enumerates two cleanup actions: disabling the long signal and closing an endpoint.
 */
package com.daltedex.maid.data;

public enum CleanupAction {
    DISABLE_LONG_SIGNAL,
    CLOSE_ENDPOINT
}
