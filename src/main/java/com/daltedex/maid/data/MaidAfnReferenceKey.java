/*
 * Serializes MaidAfnReference to NBT for the TaskDataKey interface in two forms: full save data
 * and redacted sync data. writeSaveData stores every field, writing the UUIDs only when present.
 * readSaveData turns a version mismatch, unconfigured flag, missing config id, generation below 1
 * or any RuntimeException into DISABLED. writeSyncData goes through redactedForSync so no UUID is
 * written to sync tags, and readSyncData rebuilds a reference with null ids and clamped counters.
 */
package com.daltedex.maid.data;

import com.daltedex.maid.TouhouLittleMaidAfn;
import com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class MaidAfnReferenceKey implements TaskDataKey<MaidAfnReference> {
    public static final MaidAfnReferenceKey INSTANCE = new MaidAfnReferenceKey();
    /**
     * Identifies this data key; getKey returns it.
     */
    private static final ResourceLocation KEY = ResourceLocation.fromNamespaceAndPath("touhou_little_maid_afn", "maid_reference");

    private MaidAfnReferenceKey() {}

    public ResourceLocation getKey() { return KEY; }

    @Override
    public CompoundTag writeSaveData(MaidAfnReference data) {
        CompoundTag tag = new CompoundTag();
        // A null reference is written as DISABLED rather than failing.
        MaidAfnReference safe = data == null ? MaidAfnReference.DISABLED : data;
        tag.putInt("reference_version", safe.referenceVersion());
        tag.putBoolean("configured", safe.configured());
        tag.putLong("lifecycle_generation", safe.lifecycleGeneration());
        tag.putInt("binding_count", safe.bindingCount());
        tag.putLong("config_revision", safe.configRevision());
        if (safe.configId() != null) tag.putUUID("config_id", safe.configId());
        if (safe.pendingClaimId() != null) tag.putUUID("pending_claim_id", safe.pendingClaimId());
        return tag;
    }

    @Override
    public MaidAfnReference readSaveData(CompoundTag tag) {
        try {
            int version = tag.getInt("reference_version");
            // CompoundTag.getInt yields 0 for a missing entry, so a tag without a version reads as
            // DISABLED instead of throwing.
            if (version != MaidAfnReference.CURRENT_VERSION || !tag.getBoolean("configured")) {
                return MaidAfnReference.DISABLED;
            }
            UUID configId = tag.hasUUID("config_id") ? tag.getUUID("config_id") : null;
            long generation = tag.getLong("lifecycle_generation");
            int bindingCount = tag.getInt("binding_count");
            // A stored revision below 1 is raised to 1 rather than rejected.
            long configRevision = Math.max(1L, tag.getLong("config_revision"));
            UUID claimId = tag.hasUUID("pending_claim_id") ? tag.getUUID("pending_claim_id") : null;
            // Generation is not clamped, so a stored 0 disables the reference. bindingCount is not
            // clamped either: 200 makes the constructor throw, and the catch below returns
            // DISABLED.
            if (configId == null || generation < 1L) return MaidAfnReference.DISABLED;
            return new MaidAfnReference(version, configId, generation, true, bindingCount, configRevision, claimId);
        } catch (RuntimeException malformed) {
            TouhouLittleMaidAfn.LOGGER.warn("Ignoring malformed AFN maid reference", malformed);
            return MaidAfnReference.DISABLED;
        }
    }

    @Override
    public CompoundTag writeSyncData(MaidAfnReference data) {
        // The version is written as CURRENT_VERSION whatever the input carried.
        MaidAfnReference safe = data == null ? MaidAfnReference.DISABLED : data.redactedForSync();
        CompoundTag tag = new CompoundTag();
        tag.putInt("reference_version", MaidAfnReference.CURRENT_VERSION);
        tag.putBoolean("configured", safe.configured());
        tag.putLong("lifecycle_generation", safe.lifecycleGeneration());
        tag.putInt("binding_count", safe.bindingCount());
        tag.putLong("config_revision", safe.configRevision());
        return tag;
    }

    @Override
    public MaidAfnReference readSyncData(CompoundTag tag) {
        try {
            if (tag.getInt("reference_version") != MaidAfnReference.CURRENT_VERSION) return MaidAfnReference.DISABLED;
            boolean configured = tag.getBoolean("configured");
            // Unlike readSaveData, values are clamped rather than rejected: a configured tag with
            // generation 0 reads as 1 and bindingCount 300 as 128.
            long generation = configured ? Math.max(1L, tag.getLong("lifecycle_generation")) : 0L;
            int bindingCount = configured ? Math.max(0, Math.min(128, tag.getInt("binding_count"))) : 0;
            long configRevision = configured ? Math.max(1L, tag.getLong("config_revision")) : 0L;
            return new MaidAfnReference(MaidAfnReference.CURRENT_VERSION, null, generation, configured, bindingCount, configRevision, null);
        } catch (RuntimeException malformed) {
            // Any failure here returns DISABLED without logging.
            return MaidAfnReference.DISABLED;
        }
    }
}
