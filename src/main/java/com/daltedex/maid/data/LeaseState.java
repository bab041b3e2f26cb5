/*
 * Lists lease states; IdentityLease ties field presence to three of them.
 */
package com.daltedex.maid.data;

public enum LeaseState {
    ACTIVE,
    IN_TRANSIT,
    RESTORE_PENDING,
    OWNER_MISMATCH,
    OWNER_RECOVERY_REQUIRED,
    CLOSING
}
