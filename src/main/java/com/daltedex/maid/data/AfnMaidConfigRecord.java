/*
 * Holds one maid's persisted configuration with its identity lease, an optional pending owner
 * transfer and two bounded lists of endpoint cleanup state. The compact constructor checks every
 * invariant, so each instance, whether built by create, withConfig or a decoder, is already
 * consistent. create builds a first record at revision 1. withConfig returns a copy with a new
 * config and the revision raised by one, leaving all other state unchanged.
 */
package com.daltedex.maid.data;

import com.daltedex.maid.config.AfnHousekeeperConfig;
import com.daltedex.maid.config.ChannelBinding;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record AfnMaidConfigRecord(
        int recordVersion,
        UUID configId,
        UUID deviceId,
        UUID configOwner,
        long revision,
        long authorizationEpoch,
        long lastSeenGameTime,
        AfnHousekeeperConfig config,
        IdentityLease identityLease,
        Optional<PendingOwnerTransfer> pendingOwnerTransfer,
        List<EndpointCleanupIntent> pendingCleanup,
        List<RetiredEndpointIdentity> retiredIdentities) {

    public static final int CURRENT_VERSION = 1;
    /**
     * These caps bound the two lists here and are reused by the NBT decoder, so oversized saved
     * data is rejected before any element is decoded.
     */
    public static final int HARD_MAX_CLEANUP_INTENTS = 256;
    public static final int HARD_MAX_RETIRED_IDENTITIES = 64;

    /**
     * Validates first and then normalises. Any violation throws IllegalArgumentException, so a
     * half-valid record can never be built.
     */
    public AfnMaidConfigRecord {
        if (recordVersion != CURRENT_VERSION)
            throw new IllegalArgumentException("Unsupported maid config record version");
        ChannelBinding.requireUuid(configId, "configId");
        ChannelBinding.requireUuid(deviceId, "deviceId");
        ChannelBinding.requireUuid(configOwner, "configOwner");
        // Revision and epoch start at 1, while game time may be 0, which is the value create uses
        // when it clamps a negative time.
        if (revision < 1L || authorizationEpoch < 1L || lastSeenGameTime < 0L)
            throw new IllegalArgumentException("Invalid config record revision or time");
        config = Objects.requireNonNull(config, "config");
        identityLease = Objects.requireNonNull(identityLease, "identityLease");
        pendingOwnerTransfer = Objects.requireNonNull(pendingOwnerTransfer, "pendingOwnerTransfer");
        // List.copyOf detaches the record from the caller's lists, gives immutable views and
        // rejects null elements.
        pendingCleanup = List.copyOf(Objects.requireNonNull(pendingCleanup, "pendingCleanup"));
        retiredIdentities = List.copyOf(Objects.requireNonNull(retiredIdentities, "retiredIdentities"));
        if (pendingCleanup.size() > HARD_MAX_CLEANUP_INTENTS
                || retiredIdentities.size() > HARD_MAX_RETIRED_IDENTITIES)
            throw new IllegalArgumentException("AFN identity cleanup state is over budget");

        // Each cleanup intent must name this configId, and intent ids must be unique; for example,
        // two intents sharing an id throw here.
        HashSet<UUID> intentIds = new HashSet<>();
        for (EndpointCleanupIntent intent : pendingCleanup) {
            if (!intent.configId().equals(configId))
                throw new IllegalArgumentException("Cleanup intent belongs to another config");
            if (!intentIds.add(intent.intentId()))
                throw new IllegalArgumentException("Duplicate cleanup intent id");
        }
        HashSet<UUID> retirementIds = new HashSet<>();
        for (RetiredEndpointIdentity identity : retiredIdentities)
            if (!retirementIds.add(identity.retirementId()))
                throw new IllegalArgumentException("Duplicate retired identity id");
        if (pendingOwnerTransfer.isPresent()) {
            PendingOwnerTransfer transfer = pendingOwnerTransfer.orElseThrow();
            // A transfer must move ownership to someone else, and it cannot be based on a revision
            // newer than this one. For example, at revision 3 a baseRevision of 4 is rejected.
            if (transfer.targetOwner().equals(configOwner) || transfer.baseRevision() > revision)
                throw new IllegalArgumentException("Invalid pending Owner transfer");
        }
    }

    /**
     * Mints fresh config and device ids, with revision and epoch at 1. A negative gameTime such as
     * -5 is stored as 0, and the config starts from safeDefaults.
     */
    public static AfnMaidConfigRecord create(UUID owner, UUID maidUuid, long gameTime) {
        ChannelBinding.requireUuid(owner, "owner");
        ChannelBinding.requireUuid(maidUuid, "maidUuid");
        return new AfnMaidConfigRecord(CURRENT_VERSION, ChannelBinding.nonZeroRandomUuid(),
                ChannelBinding.nonZeroRandomUuid(), owner, 1L, 1L, Math.max(0L, gameTime),
                AfnHousekeeperConfig.safeDefaults(), IdentityLease.active(maidUuid),
                Optional.empty(), List.of(), List.of());
    }

    public Optional<UUID> canonicalMaidUuid() {
        return identityLease.canonicalMaidUuid();
    }

    /**
     * True as soon as any pending intent blocks; with no pending cleanup this is false.
     */
    public boolean blocksRuntime() {
        return pendingCleanup.stream().anyMatch(EndpointCleanupIntent::blocksRuntime);
    }

    /**
     * Each config change costs one revision. The guard stops revision + 1 from wrapping to
     * Long.MIN_VALUE, which the constructor would then reject.
     */
    public AfnMaidConfigRecord withConfig(AfnHousekeeperConfig nextConfig) {
        if (revision == Long.MAX_VALUE)
            throw new IllegalStateException("AFN config revision exhausted");
        return new AfnMaidConfigRecord(recordVersion, configId, deviceId, configOwner,
                revision + 1L, authorizationEpoch, lastSeenGameTime, nextConfig,
                identityLease, pendingOwnerTransfer, pendingCleanup, retiredIdentities);
    }
}
