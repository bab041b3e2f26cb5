/*
 * Converts AfnMaidConfigRecord to and from a CompoundTag under fixed snake_case keys. decode reads
 * the version first, upgrades versionless tags through migrateZero, and type-checks each key
 * before reading it, because the tag getters otherwise return silent defaults. Nested config,
 * lease, claim, transfer, cleanup and retired entries each have their own encode/decode pair.
 * decode then rebuilds the record through its validating constructor. Decoding never throws to the
 * caller; every problem ends up as a DecodeResult, which keeps newer-format data (FUTURE_VERSION)
 * apart from broken data (MALFORMED).
 */
package com.daltedex.maid.data;

import com.daltedex.api.channel.ChannelMode;
import com.daltedex.maid.config.AfnHousekeeperConfigNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class AfnMaidConfigRecordNbt {
    /**
     * NONE pairs only with a present record; the other two values pair only with an empty one.
     */
    enum Failure { NONE, FUTURE_VERSION, MALFORMED }
    /**
     * Built only through the two factories, so record is present exactly when failure is NONE, and
     * detail is empty on success.
     */
    record DecodeResult(Optional<AfnMaidConfigRecord> record, Failure failure, String detail) {
        static DecodeResult success(AfnMaidConfigRecord record) {
            return new DecodeResult(Optional.of(record), Failure.NONE, "");
        }
        static DecodeResult failure(Failure failure, String detail) {
            return new DecodeResult(Optional.empty(), failure, detail);
        }
    }

    private AfnMaidConfigRecordNbt() {}

    /**
     * Always stamps CURRENT_VERSION. The pending transfer is written only when present, but both
     * lists are always written, even when empty, because decodeList requires the keys.
     */
    static CompoundTag encode(AfnMaidConfigRecord record, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("record_version", AfnMaidConfigRecord.CURRENT_VERSION);
        tag.putUUID("config_id", record.configId());
        tag.putUUID("device_id", record.deviceId());
        tag.putUUID("config_owner", record.configOwner());
        tag.putLong("revision", record.revision());
        tag.putLong("authorization_epoch", record.authorizationEpoch());
        tag.putLong("last_seen_game_time", record.lastSeenGameTime());
        tag.put("config", AfnHousekeeperConfigNbt.encode(record.config(), registries));
        tag.put("identity_lease", encodeLease(record.identityLease()));
        record.pendingOwnerTransfer().ifPresent(transfer ->
                tag.put("pending_owner_transfer", encodeOwnerTransfer(transfer)));
        ListTag cleanup = new ListTag();
        for (EndpointCleanupIntent intent : record.pendingCleanup())
            cleanup.add(encodeCleanup(intent, registries));
        tag.put("pending_cleanup", cleanup);
        ListTag retired = new ListTag();
        for (RetiredEndpointIdentity identity : record.retiredIdentities())
            retired.add(encodeRetired(identity, registries));
        tag.put("retired_identities", retired);
        return tag;
    }

    static DecodeResult decode(CompoundTag source, HolderLookup.Provider registries) {
        try {
            // A missing or non-numeric version counts as 0, the legacy format that migrateZero
            // upgrades.
            int version = source.contains("record_version", Tag.TAG_ANY_NUMERIC)
                    ? source.getInt("record_version") : 0;
            // Checked before any other field so that newer data is reported as FUTURE_VERSION
            // rather than failing a type check as MALFORMED.
            if (version > AfnMaidConfigRecord.CURRENT_VERSION)
                return DecodeResult.failure(Failure.FUTURE_VERSION, "future record version " + version);
            if (version < 0) return DecodeResult.failure(Failure.MALFORMED, "negative record version");
            CompoundTag tag = version == 0 ? migrateZero(source) : source;
            // These checks turn a missing or mistyped key into an exception instead of letting
            // getUUID or getLong quietly supply a default value.
            requireUuid(tag, "config_id");
            requireUuid(tag, "device_id");
            requireUuid(tag, "config_owner");
            requireType(tag, "revision", Tag.TAG_ANY_NUMERIC);
            requireType(tag, "authorization_epoch", Tag.TAG_ANY_NUMERIC);
            requireType(tag, "last_seen_game_time", Tag.TAG_ANY_NUMERIC);
            requireType(tag, "config", Tag.TAG_COMPOUND);
            requireType(tag, "identity_lease", Tag.TAG_COMPOUND);
            // A nested FUTURE_VERSION is passed through unchanged; every other nested failure
            // becomes MALFORMED with the nested detail.
            var config = AfnHousekeeperConfigNbt.decode(tag.getCompound("config"), registries);
            if (!config.successful())
                return DecodeResult.failure(config.failure()
                        == AfnHousekeeperConfigNbt.Failure.FUTURE_VERSION
                        ? Failure.FUTURE_VERSION : Failure.MALFORMED, config.detail());
            List<EndpointCleanupIntent> cleanup = decodeList(tag, "pending_cleanup",
                    AfnMaidConfigRecord.HARD_MAX_CLEANUP_INTENTS,
                    listElement -> decodeCleanup(listElement, registries));
            List<RetiredEndpointIdentity> retired = decodeList(tag, "retired_identities",
                    AfnMaidConfigRecord.HARD_MAX_RETIRED_IDENTITIES,
                    listElement -> decodeRetired(listElement, registries));
            // An absent or non-compound transfer key simply means there is no transfer.
            Optional<PendingOwnerTransfer> transfer = tag.contains("pending_owner_transfer", Tag.TAG_COMPOUND)
                    ? Optional.of(decodeOwnerTransfer(tag.getCompound("pending_owner_transfer")))
                    : Optional.empty();
            // The constructor re-checks every record invariant; a violation throws
            // IllegalArgumentException and lands in the MALFORMED branch below.
            return DecodeResult.success(new AfnMaidConfigRecord(AfnMaidConfigRecord.CURRENT_VERSION,
                    tag.getUUID("config_id"), tag.getUUID("device_id"), tag.getUUID("config_owner"),
                    tag.getLong("revision"), tag.getLong("authorization_epoch"),
                    tag.getLong("last_seen_game_time"), config.config().orElseThrow(),
                    decodeLease(tag.getCompound("identity_lease")), transfer, cleanup, retired));
        } catch (FutureRecordException future) {
            // Raised by a newer cleanup entry inside a list. It is caught before the general
            // handler so the whole record is reported as FUTURE_VERSION.
            return DecodeResult.failure(Failure.FUTURE_VERSION, future.getMessage());
        } catch (RuntimeException | LinkageError malformed) {
            // Any other failure, including constructor validation and item parsing, is reported
            // with its exception class name and message.
            return DecodeResult.failure(Failure.MALFORMED,
                    malformed.getClass().getSimpleName() + ": " + malformed.getMessage());
        }
    }

    // Fills in defaults for records written without a version field.
    private static CompoundTag migrateZero(CompoundTag source) {
        // Works on a copy, so the caller's source tag is never altered by migration.
        CompoundTag migrated = source.copy();
        migrated.putInt("record_version", 1);
        if (!migrated.contains("revision", Tag.TAG_ANY_NUMERIC)) migrated.putLong("revision", 1L);
        if (!migrated.contains("authorization_epoch", Tag.TAG_ANY_NUMERIC)) migrated.putLong("authorization_epoch", 1L);
        if (!migrated.contains("last_seen_game_time", Tag.TAG_ANY_NUMERIC)) migrated.putLong("last_seen_game_time", 0L);
        putEmptyListIfAbsent(migrated, "pending_cleanup");
        putEmptyListIfAbsent(migrated, "retired_identities");
        // A lease is synthesised only from a legacy maid_id. If there is neither a lease nor
        // maid_id, the identity_lease type check in decode fails and the result is MALFORMED.
        if (!migrated.contains("identity_lease") && migrated.hasUUID("maid_id")) {
            CompoundTag lease = new CompoundTag();
            lease.putString("state", LeaseState.ACTIVE.name());
            // A missing legacy generation reads as 0 and is raised to 1.
            lease.putLong("lifecycle_generation", Math.max(1L, migrated.getLong("lifecycle_generation")));
            lease.putUUID("canonical_maid_uuid", migrated.getUUID("maid_id"));
            migrated.put("identity_lease", lease);
        }
        return migrated;
    }

    /**
     * Checks presence without checking type, so an existing key of the wrong type is left alone
     * and rejected later by decodeList.
     */
    private static void putEmptyListIfAbsent(CompoundTag tag, String key) {
        if (!tag.contains(key)) tag.put(key, new ListTag());
    }

    /**
     * Optional lease parts are omitted when empty; decodeLease reads an absent part back as null.
     */
    private static CompoundTag encodeLease(IdentityLease lease) {
        CompoundTag tag = new CompoundTag();
        tag.putString("state", lease.state().name());
        tag.putLong("lifecycle_generation", lease.lifecycleGeneration());
        lease.canonicalMaidUuid().ifPresent(id -> tag.putUUID("canonical_maid_uuid", id));
        lease.itemNonceHash().ifPresent(hash -> tag.putByteArray("item_nonce_hash", hash));
        lease.restoreClaim().ifPresent(claim -> tag.put("restore_claim", encodeRestoreClaim(claim)));
        return tag;
    }

    /**
     * Only state and generation are required. A missing or mistyped optional key becomes null and
     * is handed to the IdentityLease constructor as is.
     */
    private static IdentityLease decodeLease(CompoundTag tag) {
        requireType(tag, "state", Tag.TAG_STRING);
        requireType(tag, "lifecycle_generation", Tag.TAG_ANY_NUMERIC);
        // The saved name must match a LeaseState constant exactly, including case.
        LeaseState state = enumValue(LeaseState.class, tag.getString("state"));
        UUID canonical = tag.hasUUID("canonical_maid_uuid") ? tag.getUUID("canonical_maid_uuid") : null;
        byte[] nonceHash = tag.contains("item_nonce_hash", Tag.TAG_BYTE_ARRAY)
                ? tag.getByteArray("item_nonce_hash") : null;
        RestoreClaim claim = tag.contains("restore_claim", Tag.TAG_COMPOUND)
                ? decodeRestoreClaim(tag.getCompound("restore_claim")) : null;
        return new IdentityLease(state, tag.getLong("lifecycle_generation"), canonical, nonceHash, claim);
    }

    private static CompoundTag encodeRestoreClaim(RestoreClaim claim) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("claim_id", claim.claimId());
        tag.putUUID("final_maid_uuid", claim.finalMaidUuid());
        // The dimension is stored as its string form and parsed back through location.
        tag.putString("dimension", claim.dimension().toString());
        tag.putLong("review_deadline_tick", claim.reviewDeadlineTick());
        return tag;
    }

    private static RestoreClaim decodeRestoreClaim(CompoundTag tag) {
        requireUuid(tag, "claim_id");
        requireUuid(tag, "final_maid_uuid");
        requireType(tag, "dimension", Tag.TAG_STRING);
        requireType(tag, "review_deadline_tick", Tag.TAG_ANY_NUMERIC);
        return new RestoreClaim(tag.getUUID("claim_id"), tag.getUUID("final_maid_uuid"),
                location(tag.getString("dimension")), tag.getLong("review_deadline_tick"));
    }

    private static CompoundTag encodeOwnerTransfer(PendingOwnerTransfer transfer) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("transfer_id", transfer.transferId());
        tag.putUUID("target_owner", transfer.targetOwner());
        tag.putUUID("expected_maid_owner", transfer.expectedMaidOwner());
        tag.putLong("base_revision", transfer.baseRevision());
        tag.putBoolean("quota_reserved", transfer.quotaReserved());
        return tag;
    }

    /**
     * quota_reserved is not type-checked, so a missing flag reads as false.
     */
    private static PendingOwnerTransfer decodeOwnerTransfer(CompoundTag tag) {
        requireUuid(tag, "transfer_id");
        requireUuid(tag, "target_owner");
        requireUuid(tag, "expected_maid_owner");
        requireType(tag, "base_revision", Tag.TAG_ANY_NUMERIC);
        return new PendingOwnerTransfer(tag.getUUID("transfer_id"), tag.getUUID("target_owner"),
                tag.getUUID("expected_maid_owner"), tag.getLong("base_revision"),
                tag.getBoolean("quota_reserved"));
    }

    /**
     * Item stacks are written with saveOptional, which needs the registries; decodeCleanup reads
     * them back with parseOptional.
     */
    private static CompoundTag encodeCleanup(EndpointCleanupIntent intent, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("cleanup_record_version", intent.cleanupRecordVersion());
        tag.putUUID("intent_id", intent.intentId());
        tag.putString("action", intent.action().name());
        tag.putString("continuation", intent.continuation().name());
        tag.putBoolean("blocks_runtime", intent.blocksRuntime());
        tag.putUUID("config_id", intent.configId());
        tag.putUUID("binding_id", intent.bindingId());
        tag.putUUID("device_id", intent.deviceId());
        tag.putUUID("channel_id", intent.channelId());
        tag.putLong("authorization_epoch", intent.authorizationEpoch());
        tag.putLong("lifecycle_generation", intent.lifecycleGeneration());
        tag.putLong("binding_generation", intent.bindingGeneration());
        tag.putString("dimension", intent.dimension().toString());
        tag.putLong("packed_position", intent.packedPosition());
        tag.put("first_frequency", intent.firstFrequency().saveOptional(registries));
        tag.put("second_frequency", intent.secondFrequency().saveOptional(registries));
        tag.putString("mode", intent.mode().name());
        return tag;
    }

    private static EndpointCleanupIntent decodeCleanup(CompoundTag tag, HolderLookup.Provider registries) {
        requireType(tag, "cleanup_record_version", Tag.TAG_ANY_NUMERIC);
        int version = tag.getInt("cleanup_record_version");
        // A newer entry, for example version 2 when current is 1, throws FutureRecordException. An
        // older one, such as 0, has no migration and becomes MALFORMED.
        if (version > EndpointCleanupIntent.CURRENT_VERSION) throw new FutureRecordException("future cleanup record " + version);
        if (version != EndpointCleanupIntent.CURRENT_VERSION) throw new IllegalArgumentException("Unsupported cleanup record " + version);
        requireUuid(tag, "intent_id");
        requireUuid(tag, "config_id");
        requireUuid(tag, "binding_id");
        requireUuid(tag, "device_id");
        requireUuid(tag, "channel_id");
        requireType(tag, "action", Tag.TAG_STRING);
        requireType(tag, "continuation", Tag.TAG_STRING);
        // The flag must be stored as a byte tag; any other numeric type is rejected.
        requireType(tag, "blocks_runtime", Tag.TAG_BYTE);
        requireType(tag, "authorization_epoch", Tag.TAG_ANY_NUMERIC);
        requireType(tag, "lifecycle_generation", Tag.TAG_ANY_NUMERIC);
        requireType(tag, "binding_generation", Tag.TAG_ANY_NUMERIC);
        requireType(tag, "dimension", Tag.TAG_STRING);
        requireType(tag, "packed_position", Tag.TAG_ANY_NUMERIC);
        requireType(tag, "first_frequency", Tag.TAG_COMPOUND);
        requireType(tag, "second_frequency", Tag.TAG_COMPOUND);
        requireType(tag, "mode", Tag.TAG_STRING);
        return new EndpointCleanupIntent(version, tag.getUUID("intent_id"),
                enumValue(CleanupAction.class, tag.getString("action")),
                enumValue(CleanupContinuation.class, tag.getString("continuation")),
                tag.getBoolean("blocks_runtime"), tag.getUUID("config_id"),
                tag.getUUID("binding_id"), tag.getUUID("device_id"), tag.getUUID("channel_id"),
                tag.getLong("authorization_epoch"), tag.getLong("lifecycle_generation"),
                tag.getLong("binding_generation"), location(tag.getString("dimension")),
                tag.getLong("packed_position"),
                ItemStack.parseOptional(registries, tag.getCompound("first_frequency")),
                ItemStack.parseOptional(registries, tag.getCompound("second_frequency")),
                enumValue(ChannelMode.class, tag.getString("mode")));
    }

    /**
     * Same endpoint fields as a cleanup intent, but with no version, action, continuation or
     * epoch.
     */
    private static CompoundTag encodeRetired(RetiredEndpointIdentity identity, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("retirement_id", identity.retirementId());
        tag.putUUID("binding_id", identity.bindingId());
        tag.putUUID("device_id", identity.deviceId());
        tag.putUUID("channel_id", identity.channelId());
        tag.putLong("binding_generation", identity.bindingGeneration());
        tag.putString("dimension", identity.dimension().toString());
        tag.putLong("packed_position", identity.packedPosition());
        tag.put("first_frequency", identity.firstFrequency().saveOptional(registries));
        tag.put("second_frequency", identity.secondFrequency().saveOptional(registries));
        tag.putString("mode", identity.mode().name());
        return tag;
    }

    /**
     * Retired entries carry no version of their own, so only their shape is checked.
     */
    private static RetiredEndpointIdentity decodeRetired(CompoundTag tag, HolderLookup.Provider registries) {
        requireUuid(tag, "retirement_id");
        requireUuid(tag, "binding_id");
        requireUuid(tag, "device_id");
        requireUuid(tag, "channel_id");
        requireType(tag, "binding_generation", Tag.TAG_ANY_NUMERIC);
        requireType(tag, "dimension", Tag.TAG_STRING);
        requireType(tag, "packed_position", Tag.TAG_ANY_NUMERIC);
        requireType(tag, "first_frequency", Tag.TAG_COMPOUND);
        requireType(tag, "second_frequency", Tag.TAG_COMPOUND);
        requireType(tag, "mode", Tag.TAG_STRING);
        return new RetiredEndpointIdentity(tag.getUUID("retirement_id"), tag.getUUID("binding_id"),
                tag.getUUID("device_id"), tag.getUUID("channel_id"), tag.getLong("binding_generation"),
                location(tag.getString("dimension")), tag.getLong("packed_position"),
                ItemStack.parseOptional(registries, tag.getCompound("first_frequency")),
                ItemStack.parseOptional(registries, tag.getCompound("second_frequency")),
                enumValue(ChannelMode.class, tag.getString("mode")));
    }

    /**
     * Lets decodeList take one-argument lambdas that capture the registries for the two-argument
     * element decoders.
     */
    @FunctionalInterface
    private interface Decoder<T> { T decode(CompoundTag tag); }
    /**
     * The limit is checked before any element is decoded, so an oversized list fails at once. A
     * missing key gives null and fails the instanceof check. An empty list passes whatever its
     * element type, while a non-empty one must hold compounds.
     */
    private static <T> List<T> decodeList(CompoundTag tag, String key, int maximum, Decoder<T> decoder) {
        Tag raw = tag.get(key);
        if (!(raw instanceof ListTag list) || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)
            throw new IllegalArgumentException("Invalid list element type for " + key);
        if (list.size() > maximum)
            throw new IllegalArgumentException(key + " exceeds its list limit");
        ArrayList<T> result = new ArrayList<>(list.size());
        for (int index = 0; index < list.size(); index++)
            result.add(decoder.decode(list.getCompound(index)));
        // Returns an immutable list; the constructor copies it again.
        return List.copyOf(result);
    }

    private static ResourceLocation location(String value) {
        ResourceLocation result = ResourceLocation.tryParse(value);
        // tryParse returns null for malformed text, and this null is turned into an exception so
        // it becomes MALFORMED.
        if (result == null) throw new IllegalArgumentException("Invalid resource location: " + value);
        return result;
    }

    private static void requireUuid(CompoundTag tag, String key) {
        if (!tag.hasUUID(key)) throw new IllegalArgumentException("Missing UUID " + key);
    }

    private static void requireType(CompoundTag tag, String key, int type) {
        if (!tag.contains(key, type))
            throw new IllegalArgumentException("Missing or invalid " + key);
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String value) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException invalid) {
            // The message is rewrapped to name the enum type. It stays an
            // IllegalArgumentException, so decode still reports it as MALFORMED.
            throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " value: " + value, invalid);
        }
    }

    /**
     * Unchecked so it can pass through the Decoder lambdas in decodeList; decode catches it
     * separately to report FUTURE_VERSION.
     */
    private static final class FutureRecordException extends RuntimeException {
        FutureRecordException(String message) { super(message); }
    }
}
