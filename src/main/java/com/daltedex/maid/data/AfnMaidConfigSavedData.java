/*
 * Keeps every maid configuration record as world SavedData attached to the overworld, indexed both
 * by config id and by canonical maid UUID. load decodes the stored list and moves undecodable or
 * duplicate entries into a quarantine that is written back as raw NBT. Data with an unsupported
 * version becomes read-only, and save then returns the original root unchanged. create, update and
 * updateRecord are synchronized, and they check read-only state, optimistic revisions and quotas
 * before replaceIndexed and setDirty change both maps together. Owner quota counts owned records,
 * reserved transfer targets and quarantined entries.
 */
package com.daltedex.maid.data;

import com.daltedex.maid.TouhouLittleMaidAfn;
import com.daltedex.maid.config.AfnConfigLimits;
import com.daltedex.maid.config.AfnHousekeeperConfig;
import com.daltedex.maid.config.ChannelBinding;
import com.daltedex.maid.config.LogisticsProfile;
import com.daltedex.maid.config.StockQueryProfile;
import com.daltedex.maid.config.TriggerRule;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class AfnMaidConfigSavedData extends SavedData {
    public static final String DATA_NAME = "touhou_little_maid_afn_configs";
    public static final int CURRENT_DATA_VERSION = 1;
    public static final int AUDIT_KEY_BYTES = 32;

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * The source of truth, keyed by config id, with insertion order kept; save sorts independently
     * of this order.
     */
    private final Map<UUID, AfnMaidConfigRecord> records;
    /**
     * Reverse index from maid UUID to config id; create and replaceIndexed must change it whenever
     * a record's canonical maid changes, or getByMaid and the duplicate-maid check in create drift
     * out of sync.
     */
    private final Map<UUID, UUID> configByCanonicalMaid;
    /**
     * Raw tags of entries that load rejected; they count toward the server budget and are appended
     * unchanged after the valid records on save.
     */
    private final List<CompoundTag> quarantinedRecords;
    /**
     * Per-owner counts derived once from the quarantined tags, because those tags are never
     * decoded into records; the list never changes after construction, so these counts stay fixed.
     */
    private final Map<UUID, Integer> quarantinedOwnerCounts;
    private final byte[] auditIdentityKey;
    /**
     * Non-null only when load refused the stored data; it makes every mutation return READ_ONLY
     * and makes save write this root back verbatim.
     */
    private final CompoundTag preservedReadOnlyRoot;
    /**
     * The version found in storage before migration, for example 0 for legacy data that
     * migrateZero upgraded.
     */
    private final int sourceDataVersion;

    /**
     * Copies every input so callers cannot alter the stored maps, lists, tags or key afterwards;
     * load has already removed duplicate maids, so the index built here maps each maid to one
     * config.
     */
    private AfnMaidConfigSavedData(Map<UUID, AfnMaidConfigRecord> records, List<CompoundTag> quarantinedRecords,
                                   byte[] auditIdentityKey, CompoundTag preservedReadOnlyRoot, int sourceDataVersion) {
        this.records = new LinkedHashMap<>(records);
        this.configByCanonicalMaid = new HashMap<>();
        for (var record : records.values()) {
            record.canonicalMaidUuid().ifPresent(maid -> configByCanonicalMaid.put(maid, record.configId()));
        }
        this.quarantinedRecords = new ArrayList<>(quarantinedRecords.size());
        this.quarantinedOwnerCounts = new HashMap<>();
        for (CompoundTag quarantined : quarantinedRecords) {
            var copy = quarantined.copy();
            this.quarantinedRecords.add(copy);
            // A quarantined entry counts once against its readable owner, mirroring how
            // ownerQuotaUsage counts valid records; the all-zero UUID is never counted.
            if (copy.hasUUID("config_owner")) {
                var owner = copy.getUUID("config_owner");
                if (!owner.equals(new UUID(0L, 0L))) {
                    quarantinedOwnerCounts.merge(owner, 1, Integer::sum);
                }
            }
            if (copy.contains("pending_owner_transfer", Tag.TAG_COMPOUND)) {
                var transfer = copy.getCompound("pending_owner_transfer");
                // A quota-reserved pending transfer also charges the target owner, so a
                // quarantined entry can count against two owners.
                if (transfer.getBoolean("quota_reserved") && transfer.hasUUID("target_owner")) {
                    var target = transfer.getUUID("target_owner");
                    if (!target.equals(new UUID(0L, 0L))) {
                        quarantinedOwnerCounts.merge(target, 1, Integer::sum);
                    }
                }
            }
        }
        // Checked after the maps are built but before anything is stored; a wrong length aborts
        // construction with an exception.
        if (auditIdentityKey.length != AUDIT_KEY_BYTES) {
            throw new IllegalArgumentException("Invalid audit identity key length");
        }
        this.auditIdentityKey = auditIdentityKey.clone();
        this.preservedReadOnlyRoot = preservedReadOnlyRoot == null ? null : preservedReadOnlyRoot.copy();
        this.sourceDataVersion = sourceDataVersion;
    }

    /**
     * Used by the factory when no stored data exists: no records and a random audit key at the
     * current version.
     */
    private static AfnMaidConfigSavedData fresh() {
        return new AfnMaidConfigSavedData(Map.of(), List.of(), newAuditKey(), null, CURRENT_DATA_VERSION);
    }

    public static SavedData.Factory<AfnMaidConfigSavedData> factory() {
        return new SavedData.Factory<>(AfnMaidConfigSavedData::fresh, AfnMaidConfigSavedData::load);
    }

    public static AfnMaidConfigSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Always resolves through the overworld's data storage, so every dimension shares one
        // instance under DATA_NAME.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), DATA_NAME);
    }

    public static AfnMaidConfigSavedData get(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        return get(level.getServer());
    }

    public synchronized Optional<AfnMaidConfigRecord> get(UUID configId) {
        return Optional.ofNullable(records.get(configId));
    }

    public synchronized Optional<AfnMaidConfigRecord> getByMaid(UUID maidUuid) {
        var configId = configByCanonicalMaid.get(maidUuid);
        // Resolves through the reverse index, so a maid without a canonical UUID on any record
        // yields empty.
        return configId == null ? Optional.empty() : Optional.ofNullable(records.get(configId));
    }

    public synchronized Map<UUID, AfnMaidConfigRecord> recordsSnapshot() {
        // Copies the map, so later mutations do not appear in the snapshot; the record objects
        // themselves are shared.
        return Collections.unmodifiableMap(new LinkedHashMap<>(records));
    }

    /**
     * Matches only configOwner, so records where this owner is just a reserved transfer target are
     * not listed, although ownerQuotaUsage counts them.
     */
    public synchronized List<AfnMaidConfigRecord> recordsForOwner(UUID owner) {
        ChannelBinding.requireUuid(owner, "owner");
        return records.values().stream()
                .filter(record -> record.configOwner().equals(owner))
                .toList();
    }

    /**
     * Counts one per owned record, one per record whose quota-reserved transfer targets this
     * owner, plus the fixed quarantine count; for example, 2 owned records, 1 reserved target and
     * 1 quarantined entry give 4.
     */
    public synchronized int ownerQuotaUsage(UUID owner) {
        ChannelBinding.requireUuid(owner, "owner");
        int usage = quarantinedOwnerCounts.getOrDefault(owner, 0);
        for (var record : records.values()) {
            if (record.configOwner().equals(owner)) {
                usage++;
            }
            if (record.pendingOwnerTransfer()
                    .filter(PendingOwnerTransfer::quotaReserved)
                    .map(PendingOwnerTransfer::targetOwner)
                    .filter(owner::equals)
                    .isPresent()) {
                usage++;
            }
        }
        return usage;
    }

    public synchronized int totalRecordUsage() {
        // Quarantined entries consume server capacity because save writes them back.
        return records.size() + quarantinedRecords.size();
    }

    public synchronized int quarantinedRecordCount() {
        return quarantinedRecords.size();
    }

    public boolean isReadOnlyDueToUnsupportedData() {
        return preservedReadOnlyRoot != null;
    }

    public int sourceDataVersion() {
        return sourceDataVersion;
    }

    public byte[] auditIdentityKey() {
        return auditIdentityKey.clone();
    }

    public synchronized CreateResult create(UUID owner, UUID maidUuid, long gameTime) {
        return create(owner, maidUuid, gameTime, AfnConfigLimits.ServerBudgets.DEFAULTS);
    }

    /**
     * Steps run in order: argument validation, the read-only check, the existing-maid check,
     * quotas, then identity allocation. The limits reject at equality, so with maxConfigsPerOwner
     * 3 and a usage of 3 the result is LIMIT_EXCEEDED.
     */
    public synchronized CreateResult create(UUID owner, UUID maidUuid, long gameTime,
                                            AfnConfigLimits.ServerBudgets budgets) {
        try {
            ChannelBinding.requireUuid(owner, "owner");
            ChannelBinding.requireUuid(maidUuid, "maidUuid");
            Objects.requireNonNull(budgets, "budgets");
        } catch (RuntimeException invalid) {
            return CreateResult.failure(MutationStatus.INVALID, invalid.getMessage());
        }
        if (isReadOnlyDueToUnsupportedData()) {
            return CreateResult.failure(MutationStatus.READ_ONLY, "SavedData has an unsupported version");
        }
        var existing = recordForMaidInternal(maidUuid);
        if (existing != null) {
            // Returns the existing record so the caller can use it instead of creating a second
            // one for the same maid.
            return new CreateResult(MutationStatus.ALREADY_EXISTS, Optional.of(existing),
                    "maid already has an AFN config");
        }
        if (totalRecordUsage() >= budgets.maxConfigsServer()
                || ownerQuotaUsage(owner) >= budgets.maxConfigsPerOwner()) {
            return CreateResult.failure(MutationStatus.LIMIT_EXCEEDED, "AFN config quota is full");
        }
        // Device ids are collected once, because candidates must avoid clashing with any stored
        // record's device id as well as with existing config ids.
        var usedDevices = allDeviceIds();
        AfnMaidConfigRecord created = null;
        // Retry a bounded number of times in case a random config or device id collides
        for (int attempt = 0; attempt < 16; attempt++) {
            var candidate = AfnMaidConfigRecord.create(owner, maidUuid, gameTime);
            if (!records.containsKey(candidate.configId()) && !usedDevices.contains(candidate.deviceId())) {
                created = candidate;
                break;
            }
        }
        // All 16 candidates collided, so the result is INVALID rather than LIMIT_EXCEEDED.
        if (created == null) {
            return CreateResult.failure(MutationStatus.INVALID, "could not allocate a unique AFN identity");
        }
        records.put(created.configId(), created);
        configByCanonicalMaid.put(maidUuid, created.configId());
        setDirty();
        return new CreateResult(MutationStatus.CREATED, Optional.of(created), "");
    }

    public synchronized UpdateResult update(UUID configId, long baseRevision,
                                            UnaryOperator<AfnHousekeeperConfig> updater) {
        return update(configId, baseRevision, updater, AfnConfigLimits.ServerBudgets.DEFAULTS);
    }

    /**
     * Replaces only the configuration via withConfig and checks it against the budgets. It does
     * not run validateReplacement, so no identity, authority or owner-quota checks happen here.
     * Any exception from the updater or the validation is reported as INVALID with the unchanged
     * record.
     */
    public synchronized UpdateResult update(UUID configId, long baseRevision,
                                            UnaryOperator<AfnHousekeeperConfig> updater,
                                            AfnConfigLimits.ServerBudgets budgets) {
        if (isReadOnlyDueToUnsupportedData()) {
            return UpdateResult.failure(MutationStatus.READ_ONLY, "SavedData has an unsupported version");
        }
        var current = records.get(configId);
        if (current == null) {
            return UpdateResult.failure(MutationStatus.NOT_FOUND, "AFN config does not exist");
        }
        // Optimistic concurrency: a caller holding an older revision gets STALE_REVISION together
        // with the current record, so it can reapply its change on top of it.
        if (current.revision() != baseRevision) {
            return new UpdateResult(MutationStatus.STALE_REVISION, Optional.of(current),
                    "base revision is stale");
        }
        try {
            var nextConfig = Objects.requireNonNull(updater, "updater").apply(current.config());
            budgets.validate(nextConfig);
            var next = current.withConfig(nextConfig);
            replaceIndexed(current, next);
            setDirty();
            return new UpdateResult(MutationStatus.UPDATED, Optional.of(next), "");
        } catch (RuntimeException invalid) {
            return new UpdateResult(MutationStatus.INVALID, Optional.of(current),
                    String.valueOf(invalid.getMessage()));
        }
    }

    /**
     * The updater may change the whole record, so validateReplacement enforces the identity,
     * revision, authority and quota rules before replaceIndexed stores it.
     */
    public synchronized UpdateResult updateRecord(UUID configId, long baseRevision,
                                                  UnaryOperator<AfnMaidConfigRecord> updater,
                                                  AfnConfigLimits.ServerBudgets budgets) {
        if (isReadOnlyDueToUnsupportedData()) {
            return UpdateResult.failure(MutationStatus.READ_ONLY, "SavedData has an unsupported version");
        }
        var current = records.get(configId);
        if (current == null) {
            return UpdateResult.failure(MutationStatus.NOT_FOUND, "AFN config does not exist");
        }
        if (current.revision() != baseRevision) {
            return new UpdateResult(MutationStatus.STALE_REVISION, Optional.of(current),
                    "base revision is stale");
        }
        try {
            var next = Objects.requireNonNull(updater, "updater").apply(current);
            validateReplacement(current, next, budgets);
            replaceIndexed(current, next);
            setDirty();
            return new UpdateResult(MutationStatus.UPDATED, Optional.of(next), "");
        } catch (QuotaException full) {
            return new UpdateResult(MutationStatus.LIMIT_EXCEEDED, Optional.of(current),
                    full.getMessage());
        } catch (RuntimeException invalid) {
            return new UpdateResult(MutationStatus.INVALID, Optional.of(current),
                    String.valueOf(invalid.getMessage()));
        }
    }

    public synchronized UpdateResult updateRecord(UUID configId, long baseRevision,
                                                  UnaryOperator<AfnMaidConfigRecord> updater) {
        return updateRecord(configId, baseRevision, updater, AfnConfigLimits.ServerBudgets.DEFAULTS);
    }

    /**
     * The next record must keep the config id, use the current record version and carry exactly
     * revision + 1. For example, current revision 7 requires 8, and a current revision of
     * Long.MAX_VALUE is refused so the addition cannot overflow.
     */
    private void validateReplacement(AfnMaidConfigRecord current, AfnMaidConfigRecord next,
                                     AfnConfigLimits.ServerBudgets budgets) {
        Objects.requireNonNull(next, "replacement record");
        Objects.requireNonNull(budgets, "budgets");
        if (!next.configId().equals(current.configId())
                || next.recordVersion() != AfnMaidConfigRecord.CURRENT_VERSION
                || current.revision() == Long.MAX_VALUE
                || next.revision() != current.revision() + 1) {
            throw new IllegalArgumentException("Replacement must preserve config id and increment revision once");
        }
        validateAuthorityTransition(current, next);
        budgets.validate(next.config());

        // The replacement's device id and canonical maid must not belong to any other record; the
        // record being replaced is skipped so an unchanged value passes.
        for (var other : records.values()) {
            if (other.configId().equals(current.configId())) {
                continue;
            }
            if (other.deviceId().equals(next.deviceId())) {
                throw new IllegalArgumentException("deviceId is already in use");
            }
            if (next.canonicalMaidUuid().isPresent()
                    && other.canonicalMaidUuid().equals(next.canonicalMaidUuid())) {
                throw new IllegalArgumentException("maid already has another config");
            }
        }
        // Compares each owner's count after the change with the count before it. An owner is
        // rejected only if the count is above the limit and also grew: with a limit of 3, going
        // from 4 to 4 passes, but going from 3 to 4 throws QuotaException.
        var usages = calculateOwnerUsages(current.configId(), next);
        var previous = calculateOwnerUsages(current.configId(), current);
        if (usages.entrySet().stream().anyMatch(entry -> entry.getValue() > budgets.maxConfigsPerOwner()
                && entry.getValue() > previous.getOrDefault(entry.getKey(), 0))) {
            throw new QuotaException("Owner AFN config quota is full");
        }
    }

    private static void validateAuthorityTransition(AfnMaidConfigRecord current, AfnMaidConfigRecord next) {
        // The authorization epoch may stay the same or rise by one; at Long.MAX_VALUE it must stay
        // the same. The lifecycle generation follows the same step rule below.
        if (next.authorizationEpoch() < current.authorizationEpoch()
                || next.authorizationEpoch() > current.authorizationEpoch() + 1
                || (current.authorizationEpoch() == Long.MAX_VALUE
                && next.authorizationEpoch() != current.authorizationEpoch())) {
            throw new IllegalArgumentException("Invalid authorization epoch transition");
        }
        if (next.identityLease().lifecycleGeneration() < current.identityLease().lifecycleGeneration()
                || next.identityLease().lifecycleGeneration() > current.identityLease().lifecycleGeneration() + 1) {
            throw new IllegalArgumentException("Invalid lifecycle generation transition");
        }
        var before = current.pendingOwnerTransfer();
        var after = next.pendingOwnerTransfer();
        boolean ownerChanged = !next.configOwner().equals(current.configOwner());
        // Committing an owner change needs a reservation on the current record that targets the
        // new owner. The commit must clear the reservation, bump the epoch, leave the runtime
        // unblocked and pass safeForAuthorityBoundary.
        if (ownerChanged) {
            var reservation = before.orElseThrow(() ->
                    new IllegalArgumentException("Owner change requires a persisted quota reservation"));
            if (!reservation.targetOwner().equals(next.configOwner())
                    || after.isPresent()
                    || next.authorizationEpoch() != current.authorizationEpoch() + 1
                    || next.blocksRuntime()
                    || !safeForAuthorityBoundary(next.config())) {
                throw new IllegalArgumentException("Unsafe Owner transfer commit");
            }
        } else {
            // An epoch bump without an owner change is a rekey and needs the same disabled,
            // cleaned configuration.
            if (next.authorizationEpoch() != current.authorizationEpoch()
                    && (!safeForAuthorityBoundary(next.config()) || next.blocksRuntime())) {
                throw new IllegalArgumentException("Authorization rekey requires a disabled, cleaned configuration");
            }
        }
        // Opening a reservation: the target must differ from the current owner, and the
        // reservation's baseRevision must equal the current revision.
        if (before.isEmpty() && after.isPresent()) {
            var reservation = after.orElseThrow();
            if (reservation.targetOwner().equals(current.configOwner())
                    || reservation.baseRevision() != current.revision()) {
                throw new IllegalArgumentException("Invalid Owner quota reservation");
            }
        } else if (before.isPresent() && after.isPresent() && !before.equals(after)) {
            throw new IllegalArgumentException("Owner transfer reservation cannot be replaced in place");
        } else if (!ownerChanged && before.isPresent() && after.isEmpty()
                && (next.blocksRuntime() || !safeForAuthorityBoundary(next.config()))) {
            throw new IllegalArgumentException("Owner transfer reservation cannot be released before safe cleanup");
        }
        // Changing the device id counts as a rekey: it needs the epoch to rise by exactly one and
        // the record to be in a safe, unblocked state.
        if (!next.deviceId().equals(current.deviceId())
                && (next.authorizationEpoch() != current.authorizationEpoch() + 1
                || next.blocksRuntime()
                || !safeForAuthorityBoundary(next.config()))) {
            throw new IllegalArgumentException("Device rekey requires a new authorization epoch and safe state");
        }
    }

    /**
     * True only when the configuration is disabled and no binding has longSignalEnabled and no
     * trigger rule, logistics profile or stock query profile is enabled.
     */
    private static boolean safeForAuthorityBoundary(AfnHousekeeperConfig config) {
        return !config.enabled()
                && config.bindings().stream().noneMatch(ChannelBinding::longSignalEnabled)
                && config.triggerRules().stream().noneMatch(TriggerRule::enabled)
                && config.logisticsProfiles().stream().noneMatch(LogisticsProfile::enabled)
                && config.stockQueryProfiles().stream().noneMatch(StockQueryProfile::enabled);
    }

    /**
     * Recomputes owner counts as they would be if replacement took the place of the record with id
     * replacing. It starts from the quarantine counts and adds one for each owner and one for each
     * quota-reserved target.
     */
    private HashMap<UUID, Integer> calculateOwnerUsages(UUID replacing, AfnMaidConfigRecord replacement) {
        var usages = new HashMap<>(quarantinedOwnerCounts);
        for (var record : records.values()) {
            var used = record.configId().equals(replacing) ? replacement : record;
            usages.merge(used.configOwner(), 1, Integer::sum);
            used.pendingOwnerTransfer()
                    .filter(PendingOwnerTransfer::quotaReserved)
                    .map(PendingOwnerTransfer::targetOwner)
                    .ifPresent(owner -> usages.merge(owner, 1, Integer::sum));
        }
        return usages;
    }

    private void replaceIndexed(AfnMaidConfigRecord oldRecord, AfnMaidConfigRecord newRecord) {
        // The two-argument remove deletes the mapping only if it still points at this config, and
        // it runs before the put so a record that keeps its maid stays indexed.
        oldRecord.canonicalMaidUuid().ifPresent(maid -> configByCanonicalMaid.remove(maid, oldRecord.configId()));
        records.put(newRecord.configId(), newRecord);
        newRecord.canonicalMaidUuid().ifPresent(maid -> configByCanonicalMaid.put(maid, newRecord.configId()));
    }

    private AfnMaidConfigRecord recordForMaidInternal(UUID maidUuid) {
        var configId = configByCanonicalMaid.get(maidUuid);
        return configId == null ? null : records.get(configId);
    }

    private Set<UUID> allDeviceIds() {
        var devices = new HashSet<UUID>();
        for (var record : records.values()) {
            devices.add(record.deviceId());
        }
        return devices;
    }

    /**
     * A missing version is read as 0 and migrated. An unsupported version, a records entry that is
     * not a list, non-compound elements or too many entries make the data read-only and preserve
     * the source as given.
     */
    public static AfnMaidConfigSavedData load(CompoundTag source, HolderLookup.Provider registries) {
        int version = source.contains("data_version", Tag.TAG_ANY_NUMERIC)
                ? source.getInt("data_version") : 0;
        if (version < 0 || version > CURRENT_DATA_VERSION) {
            TouhouLittleMaidAfn.LOGGER.error("SFN config SavedData version {} is unsupported; data is read-only", version);
            return readOnly(source, version);
        }
        var tag = version == 0 ? migrateZero(source) : source;
        var rawRecords = tag.get("records");
        if (!(rawRecords instanceof ListTag encodedRecords)) {
            TouhouLittleMaidAfn.LOGGER.error("SFN config SavedData has no valid records list; data is read-only");
            return readOnly(source, version);
        }
        if (!encodedRecords.isEmpty() && encodedRecords.getElementType() != Tag.TAG_COMPOUND) {
            TouhouLittleMaidAfn.LOGGER.error("SFN config SavedData records have an invalid element type; data is read-only");
            return readOnly(source, version);
        }
        if (encodedRecords.size() > AfnConfigLimits.HARD_MAX_CONFIGS_SERVER) {
            TouhouLittleMaidAfn.LOGGER.error("SFN config SavedData exceeds the hard record limit; data is read-only");
            return readOnly(source, version);
        }
        boolean generatedKey = false;
        byte[] key;
        // Reuses a stored key of the right length; otherwise a fresh key is generated and the data
        // is marked dirty so the new key gets saved.
        if (tag.contains("audit_identity_key", Tag.TAG_BYTE_ARRAY)
                && tag.getByteArray("audit_identity_key").length == AUDIT_KEY_BYTES) {
            key = tag.getByteArray("audit_identity_key");
        } else {
            key = newAuditKey();
            generatedKey = true;
            TouhouLittleMaidAfn.LOGGER.warn("SFN config SavedData had no valid audit key; generated a new one");
        }
        var valid = new LinkedHashMap<UUID, AfnMaidConfigRecord>();
        var quarantined = new ArrayList<CompoundTag>();
        var usedMaids = new HashSet<UUID>();
        var usedDevices = new HashSet<UUID>();
        for (int index = 0; index < encodedRecords.size(); index++) {
            CompoundTag raw = encodedRecords.getCompound(index);
            var decoded = AfnMaidConfigRecordNbt.decode(raw, registries);
            // Decode failures are kept as raw copies rather than dropped, so save writes them
            // back.
            if (decoded.failure() != AfnMaidConfigRecordNbt.Failure.NONE || decoded.record().isEmpty()) {
                quarantined.add(raw.copy());
                continue;
            }
            var record = decoded.record().orElseThrow();
            var maid = record.canonicalMaidUuid().orElse(null);
            // The first valid occurrence wins; a later entry repeating a config id, device id or
            // maid is quarantined.
            if (valid.containsKey(record.configId())
                    || !usedDevices.add(record.deviceId())
                    || (maid != null && !usedMaids.add(maid))) {
                quarantined.add(raw.copy());
                continue;
            }
            valid.put(record.configId(), record);
        }
        var result = new AfnMaidConfigSavedData(valid, quarantined, key, null, version);
        // Forces a save so migrated version-0 data and any newly generated key reach disk.
        if (version != CURRENT_DATA_VERSION || generatedKey) {
            result.setDirty();
        }
        if (!quarantined.isEmpty()) {
            TouhouLittleMaidAfn.LOGGER.error(
                    "Quarantined {} malformed or future SFN config record(s); raw NBT will be preserved",
                    quarantined.size());
        }
        return result;
    }

    /**
     * Works on a copy. A legacy "configs" list is copied to "records" only when "records" is
     * absent, and an empty list is supplied when neither exists.
     */
    private static CompoundTag migrateZero(CompoundTag source) {
        var migrated = source.copy();
        migrated.putInt("data_version", CURRENT_DATA_VERSION);
        if (!migrated.contains("records") && migrated.contains("configs", Tag.TAG_LIST)) {
            migrated.put("records", migrated.get("configs").copy());
        }
        if (!migrated.contains("records")) {
            migrated.put("records", new ListTag());
        }
        return migrated;
    }

    /**
     * Loads no records, so lookups find nothing and usage counts are zero; the stored key is kept
     * when it is valid, otherwise a random one is made.
     */
    private static AfnMaidConfigSavedData readOnly(CompoundTag source, int version) {
        byte[] key = source.contains("audit_identity_key", Tag.TAG_BYTE_ARRAY)
                && source.getByteArray("audit_identity_key").length == AUDIT_KEY_BYTES
                ? source.getByteArray("audit_identity_key") : newAuditKey();
        return new AfnMaidConfigSavedData(Map.of(), List.of(), key, source, version);
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (preservedReadOnlyRoot != null) {
            return preservedReadOnlyRoot.copy();
        }
        tag.putInt("data_version", CURRENT_DATA_VERSION);
        tag.putByteArray("audit_identity_key", auditIdentityKey);
        var encoded = new ListTag();
        // Sorting by config id makes the output independent of insertion order.
        records.values().stream()
                .sorted((left, right) -> left.configId().compareTo(right.configId()))
                .forEach(record -> encoded.add(AfnMaidConfigRecordNbt.encode(record, registries)));
        for (var quarantined : quarantinedRecords) {
            encoded.add(quarantined.copy());
        }
        tag.put("records", encoded);
        return tag;
    }

    private static byte[] newAuditKey() {
        var key = new byte[AUDIT_KEY_BYTES];
        SECURE_RANDOM.nextBytes(key);
        return key;
    }

    /**
     * create returns CREATED, ALREADY_EXISTS, LIMIT_EXCEEDED, READ_ONLY or INVALID. The update
     * methods add UPDATED, NOT_FOUND and STALE_REVISION, and only updateRecord yields
     * LIMIT_EXCEEDED among them.
     */
    public enum MutationStatus {
        CREATED,
        UPDATED,
        ALREADY_EXISTS,
        NOT_FOUND,
        STALE_REVISION,
        LIMIT_EXCEEDED,
        READ_ONLY,
        INVALID
    }

    public record CreateResult(MutationStatus status, Optional<AfnMaidConfigRecord> record, String detail) {
        /**
         * Replaces a null record with an empty Optional and a null detail with "", so callers
         * never see either as null.
         */
        public CreateResult {
            Objects.requireNonNull(status, "status");
            record = record == null ? Optional.empty() : record;
            detail = detail == null ? "" : detail;
        }

        public boolean created() {
            return status == MutationStatus.CREATED;
        }

        static CreateResult failure(MutationStatus status, String detail) {
            return new CreateResult(status, Optional.empty(), detail);
        }
    }

    public record UpdateResult(MutationStatus status, Optional<AfnMaidConfigRecord> record, String detail) {
        /**
         * Same null handling as CreateResult.
         */
        public UpdateResult {
            Objects.requireNonNull(status, "status");
            record = record == null ? Optional.empty() : record;
            detail = detail == null ? "" : detail;
        }

        public boolean updated() {
            return status == MutationStatus.UPDATED;
        }

        static UpdateResult failure(MutationStatus status, String detail) {
            return new UpdateResult(status, Optional.empty(), detail);
        }
    }

    /**
     * Separates quota rejection from other validation failures so updateRecord can report
     * LIMIT_EXCEEDED.
     */
    private static final class QuotaException extends RuntimeException {
        QuotaException(String message) {
            super(message);
        }
    }
}
