/*
 * Holds an immutable lease on a maid identity: a LeaseState, a positive lifecycle generation, and
 * an optional canonical maid UUID, item nonce hash and restore claim. The constructor ties each
 * optional value to the state: only IN_TRANSIT has a nonce hash, only RESTORE_PENDING has a
 * restore claim, and ACTIVE requires a canonical maid. The hash array is cloned on the way in and
 * out, and equals and hashCode compare it by content so two leases with equal hashes match.
 */
package com.daltedex.maid.data;

import com.daltedex.maid.config.ChannelBinding;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class IdentityLease {
    /**
     * Upper bound on nonce hash length; the constructor also demands at least 16 bytes, so a
     * 32-byte hash passes while 8 or 65 bytes throw.
     */
    public static final int MAX_NONCE_HASH_BYTES = 64;
    private final LeaseState state;
    private final long lifecycleGeneration;
    private final UUID canonicalMaidUuid;
    private final byte[] itemNonceHash;
    private final RestoreClaim restoreClaim;

    public IdentityLease(LeaseState state,
                         long lifecycleGeneration,
                         UUID canonicalMaidUuid,
                         byte[] itemNonceHash,
                         RestoreClaim restoreClaim) {
        this.state = Objects.requireNonNull(state, "state");
        if (lifecycleGeneration < 1L) {
            throw new IllegalArgumentException("lifecycleGeneration must be positive");
        }
        if (canonicalMaidUuid != null) {
            ChannelBinding.requireUuid(canonicalMaidUuid, "canonicalMaidUuid");
        }
        if (itemNonceHash != null
            && (itemNonceHash.length < 16 || itemNonceHash.length > MAX_NONCE_HASH_BYTES)) {
            throw new IllegalArgumentException("Invalid item nonce hash length");
        }
        if (state == LeaseState.ACTIVE && canonicalMaidUuid == null) {
            throw new IllegalArgumentException("ACTIVE lease requires a canonical maid");
        }
        // Both presence checks work both ways: IN_TRANSIT without a hash throws, and so does any
        // other state that carries one; the claim check below does the same for RESTORE_PENDING.
        if ((state == LeaseState.IN_TRANSIT) != (itemNonceHash != null)) {
            throw new IllegalArgumentException("Only IN_TRANSIT leases carry an item nonce hash");
        }
        if ((state == LeaseState.RESTORE_PENDING) != (restoreClaim != null)) {
            throw new IllegalArgumentException("Only RESTORE_PENDING leases carry a restore claim");
        }
        // When both are present the claim must name the canonical maid; a claim with no canonical
        // UUID set is allowed.
        if (restoreClaim != null && canonicalMaidUuid != null
            && !restoreClaim.finalMaidUuid().equals(canonicalMaidUuid)) {
            throw new IllegalArgumentException("Restore claim and canonical maid do not match");
        }
        this.lifecycleGeneration = lifecycleGeneration;
        this.canonicalMaidUuid = canonicalMaidUuid;
        this.itemNonceHash = itemNonceHash == null ? null : itemNonceHash.clone();
        this.restoreClaim = restoreClaim;
    }

    /**
     * Builds a starting lease: ACTIVE at generation 1 with no hash and no claim.
     */
    public static IdentityLease active(UUID maidUuid) {
        return new IdentityLease(LeaseState.ACTIVE, 1L, maidUuid, null, null);
    }

    public LeaseState state() { return state; }
    public long lifecycleGeneration() { return lifecycleGeneration; }
    public Optional<UUID> canonicalMaidUuid() { return Optional.ofNullable(canonicalMaidUuid); }
    public Optional<byte[]> itemNonceHash() {
        return itemNonceHash == null ? Optional.empty() : Optional.of(itemNonceHash.clone());
    }
    public Optional<RestoreClaim> restoreClaim() { return Optional.ofNullable(restoreClaim); }

    /**
     * Compares the hash with Arrays.equals because default array equality compares references;
     * hashCode mixes in Arrays.hashCode for the same reason.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IdentityLease lease)) return false;
        return lifecycleGeneration == lease.lifecycleGeneration
            && state == lease.state
            && Objects.equals(canonicalMaidUuid, lease.canonicalMaidUuid)
            && Arrays.equals(itemNonceHash, lease.itemNonceHash)
            && Objects.equals(restoreClaim, lease.restoreClaim);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(state, lifecycleGeneration, canonicalMaidUuid, restoreClaim);
        return 31 * result + Arrays.hashCode(itemNonceHash);
    }
}
