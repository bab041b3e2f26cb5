/*
 * Records a maid's link to an AFN config: a configured flag, the config id, lifecycle generation,
 * binding count of at most 128, config revision and an optional pending claim id. The compact
 * constructor rejects out-of-range values and clears all other fields when the reference is not
 * configured.
 */
package com.daltedex.maid.data;

import java.util.UUID;

import javax.annotation.Nullable;

public record MaidAfnReference(
    int referenceVersion,
    @Nullable UUID configId,
    long lifecycleGeneration,
    boolean configured,
    int bindingCount,
    long configRevision,
    @Nullable UUID pendingClaimId
) {
    public static final int CURRENT_VERSION = 1;
    public static final MaidAfnReference DISABLED = new MaidAfnReference(CURRENT_VERSION, null, 0L, false, 0, 0L, null);

    public MaidAfnReference {
        if (referenceVersion < 1 || lifecycleGeneration < 0L || bindingCount < 0 || bindingCount > 128 || configRevision < 0L) {
            throw new IllegalArgumentException("Invalid AFN maid reference");
        }
        // Any unconfigured reference, e.g. one built with bindingCount 5, ends up with the same
        // zeroed fields and null ids as DISABLED.
        if (!configured) {
            configId = null;
            lifecycleGeneration = 0L;
            bindingCount = 0;
            configRevision = 0L;
            pendingClaimId = null;
        }
    }

    public static MaidAfnReference configured(UUID configId, long lifecycleGeneration) {
        return configured(configId, lifecycleGeneration, 0, 1L);
    }

    public static MaidAfnReference configured(UUID configId,
                                              long lifecycleGeneration,
                                              int bindingCount,
                                              long configRevision) {
        // Clamps instead of throwing: generation 0 becomes 1, bindingCount 200 becomes 128 and
        // revision 0 becomes 1.
        return new MaidAfnReference(
            CURRENT_VERSION,
            configId,
            Math.max(1L, lifecycleGeneration),
            true,
            Math.max(0, Math.min(128, bindingCount)),
            Math.max(1L, configRevision),
            null
        );
    }

    /**
     * Drops configId and pendingClaimId and keeps only the flag and counters; writeSyncData uses
     * this before writing sync tags.
     */
    public MaidAfnReference redactedForSync() {
        return new MaidAfnReference(
            CURRENT_VERSION,
            null,
            configured ? Math.max(1L, lifecycleGeneration) : 0L,
            configured,
            bindingCount,
            configRevision,
            null
        );
    }
}
