/*
 * Covers the rules AfnHousekeeperConfig enforces when built and the NBT forms of configs and of
 * saved per-maid records. The first test builds configs from small bindings and expects
 * IllegalArgumentException for aliases that clash by case, more than ten long-signal bindings,
 * rules whose input or targets break binding policies, unknown or unreadable names in value
 * conditions, a repeated rule and profiles on the wrong kind of binding. The second encodes a full
 * config and decodes it equal, then edits the tag into an old form to check migration and into
 * newer or malformed forms to check refusal. The third round-trips AfnMaidConfigSavedData with
 * rows kept aside, owner quotas and a newer data version.
 */
package com.daltedex.maid.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.maid.data.AfnMaidConfigRecord;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.data.CleanupAction;
import com.daltedex.maid.data.CleanupContinuation;
import com.daltedex.maid.data.EndpointCleanupIntent;
import com.daltedex.maid.data.IdentityLease;
import com.daltedex.maid.data.LeaseState;
import com.daltedex.maid.data.PendingOwnerTransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The rules a saved config rests on: graph validation and the NBT forms of configs and records. */
class ConfigRulesTest {
    private static final ConfirmationPolicy ALWAYS = ConfirmationPolicy.ALWAYS;
    /**
     * READ_WRITE sets the first four flags, READ_ONLY only the first, and DISPATCH only the sixth
     * with PREAUTHORIZED as its second policy; logistics profiles must point at a DISPATCH
     * binding.
     */
    private static final BindingPolicy READ_WRITE =
            new BindingPolicy(true, true, true, true, false, false, ALWAYS, ALWAYS, ALWAYS);
    private static final BindingPolicy READ_ONLY =
            new BindingPolicy(true, false, false, false, false, false, ALWAYS, ALWAYS, ALWAYS);
    private static final BindingPolicy DISPATCH =
            new BindingPolicy(false, false, false, false, false, true, ALWAYS, ConfirmationPolicy.PREAUTHORIZED, ALWAYS);
    /**
     * Legacy action with no targets and the text "bell rang", given to every rule the rule helper
     * builds.
     */
    private static final TriggerRule.Action NOTIFY =
            new TriggerRule.Action(TriggerRule.ActionType.NOTIFY_OWNER, Optional.empty(), Optional.empty(),
                    Optional.empty(), 0, "bell rang");

    @Test
    void validationRefusesBrokenReferencesAndDuplicates() {
        // Three bindings, one per policy; door's READ_WRITE policy lets rules target it.
        ChannelBinding door = binding("door", READ_WRITE, ChannelMode.TRANSCEIVE, false);
        ChannelBinding sensor = binding("sensor", READ_ONLY, ChannelMode.RECEIVE, false);
        ChannelBinding crate = binding("crate", DISPATCH, ChannelMode.SEND, false);
        // Asked for TRANSCEIVE, but its policy has the first flag off, and the constructor narrows
        // the mode to SEND.
        ChannelBinding writeOnly = binding("lamp", new BindingPolicy(false, true, true, true, false, false,
                ALWAYS, ALWAYS, ALWAYS), ChannelMode.TRANSCEIVE, false);
        assertEquals(ChannelMode.SEND, writeOnly.mode());
        List<ChannelBinding> bindings = List.of(door, sensor, crate, writeOnly);
        // Baseline: a rule on sensor whose condition names door and sensor and which clears door
        // is accepted; each refusal below breaks one part of it.
        assertTrue(config(bindings, List.of(rule(sensor, "${door} > 1 && ${sensor} = 'on'",
                behavior(TriggerBehavior.Type.CLEAR_CHANNEL, door))), List.of(), List.of()).enabled());

        // "door" and "Door" clash, so aliases are compared regardless of case.
        assertThrows(IllegalArgumentException.class, () -> config(List.of(door,
                binding("Door", READ_ONLY, ChannelMode.RECEIVE, false)), List.of(), List.of(), List.of()));
        // Eleven long-signal bindings are refused while the first ten are accepted, so ten is the
        // limit.
        List<ChannelBinding> longSignals = new ArrayList<>();
        for (int i = 0; i < 11; i++) longSignals.add(binding("signal" + i, READ_WRITE, ChannelMode.TRANSCEIVE, true));
        assertThrows(IllegalArgumentException.class, () -> config(longSignals, List.of(), List.of(), List.of()));
        assertEquals(10, config(longSignals.subList(0, 10), List.of(), List.of(), List.of()).bindings().size());

        // A rule must listen to a readable binding and send only to bindings allowed to take it.
        assertThrows(IllegalArgumentException.class, () -> config(bindings,
                List.of(rule(writeOnly, "", behavior(TriggerBehavior.Type.NOTIFY, null))), List.of(), List.of()));
        // Clearing sensor is refused because its READ_ONLY policy does not take writes.
        assertThrows(IllegalArgumentException.class, () -> config(bindings,
                List.of(rule(door, "", behavior(TriggerBehavior.Type.CLEAR_CHANNEL, sensor))), List.of(), List.of()));
        // crate's DISPATCH policy does not take ACTIVATE_CHANNEL either.
        assertThrows(IllegalArgumentException.class, () -> config(bindings,
                List.of(rule(door, "", behavior(TriggerBehavior.Type.ACTIVATE_CHANNEL, crate))), List.of(), List.of()));
        // A name in the value condition must be a binding alias; "ghost" is none.
        assertThrows(IllegalArgumentException.class, () -> config(bindings,
                List.of(rule(door, "${ghost} > 1", behavior(TriggerBehavior.Type.NOTIFY, null))), List.of(), List.of()));
        // "lamp" is an alias, but its binding is not readable, so a condition cannot name it.
        assertThrows(IllegalArgumentException.class, () -> config(bindings,
                List.of(rule(door, "${lamp} > 1", behavior(TriggerBehavior.Type.NOTIFY, null))), List.of(), List.of()));
        // The same rule object twice repeats one rule id.
        TriggerRule once = rule(door, "", behavior(TriggerBehavior.Type.NOTIFY, null));
        assertThrows(IllegalArgumentException.class, () -> config(bindings, List.of(once, once), List.of(), List.of()));

        // Profiles need a dispatch binding, and a trigger that can send with a result that can be read.
        assertEquals(1, config(bindings, List.of(), List.of(logistics(crate)), List.of(stock(door, sensor)))
                .logisticsProfiles().size());
        // A logistics profile on door fails: door's policy has no dispatch flag.
        assertThrows(IllegalArgumentException.class, () -> config(bindings, List.of(), List.of(logistics(door)), List.of()));
        // Swapped roles fail because sensor cannot send the query trigger.
        assertThrows(IllegalArgumentException.class, () -> config(bindings, List.of(), List.of(), List.of(stock(sensor, door))));
        // writeOnly cannot be read, so it cannot hold the result.
        assertThrows(IllegalArgumentException.class, () -> config(bindings, List.of(), List.of(), List.of(stock(door, writeOnly))));
        // Schema version 3 is refused; every config the helpers build uses 4.
        assertThrows(IllegalArgumentException.class, () -> new AfnHousekeeperConfig(3, true, true,
                List.of(), List.of(), List.of(), List.of()));
    }

    @Test
    void configNbtKeepsEveryFieldAndMigratesOldForms() {
        // door is long-signal here so that flag is also encoded.
        ChannelBinding door = binding("door", READ_WRITE, ChannelMode.TRANSCEIVE, true);
        ChannelBinding sensor = binding("sensor", READ_ONLY, ChannelMode.RECEIVE, false);
        ChannelBinding crate = binding("crate", DISPATCH, ChannelMode.SEND, false);
        // A TEXT_PREFIX rule with three behaviours of different types, a value condition, numeric
        // fields, a cooldown expression and a node string, so that every rule field reaches the
        // encoder.
        TriggerRule notify = new TriggerRule(UUID.randomUUID(), "bell", sensor.bindingId(), false,
                new TriggerRule.Condition(TriggerRule.ConditionType.TEXT_PREFIX, 2.5, 0.5, "op"), NOTIFY,
                List.of(behavior(TriggerBehavior.Type.CLEAR_CHANNEL, door),
                        new TriggerBehavior(UUID.randomUUID(), TriggerBehavior.Type.ACTIVATE_CHANNEL, "",
                                Optional.of(door.bindingId()), "${sensor} + 5", "7"),
                        new TriggerBehavior(UUID.randomUUID(), TriggerBehavior.Type.MOVE, "struct:Airship",
                                Optional.empty(), "40", "15")),
                "${sensor} = 'on'", 5, 3, "${sensor} * 20", "{\"version\":1,\"nodes\":[]}");
        // A second rule uses the legacy WRITE_VALUE action with a transmission of strength 9 and a
        // two-component real value.
        TriggerRule write = new TriggerRule(UUID.randomUUID(), "write", door.bindingId(), true,
                new TriggerRule.Condition(TriggerRule.ConditionType.RISING, 0, 0, ""),
                new TriggerRule.Action(TriggerRule.ActionType.WRITE_VALUE, Optional.of(door.bindingId()),
                        Optional.empty(), Optional.of(ChannelTransmission.of(9, ChannelValue.real(1.5, -2))), 0, ""),
                List.of(), "", 0, 0, "0", "");
        AfnHousekeeperConfig config = new AfnHousekeeperConfig(4, true, false, List.of(door, sensor, crate),
                List.of(notify, write), List.of(logistics(crate)), List.of(stock(door, sensor)));
        CompoundTag encoded = AfnHousekeeperConfigNbt.encode(config, RegistryAccess.EMPTY);
        // Records compare field by field, so the round trip must drop or default nothing.
        assertEquals(config, decode(encoded));

        // A binding with a stack of four boards and a LOCATION hint.
        ChannelBinding boarded = new ChannelBinding(UUID.randomUUID(), UUID.randomUUID(), 3, "boarded", "",
                new ItemStack(Items.FREQUENCY_BOARD, 4), ItemStack.EMPTY, ChannelMode.RECEIVE, ChannelValueHint.LOCATION,
                READ_ONLY, false, true, false, Optional.empty());
        ChannelBinding back = decode(AfnHousekeeperConfigNbt.encode(config(List.of(boarded), List.of(), List.of(),
                List.of()), RegistryAccess.EMPTY)).bindings().getFirst();
        // The decoded first frequency matches a single board, so the count of 4 is not carried
        // back.
        assertTrue(ItemStack.matches(new ItemStack(Items.FREQUENCY_BOARD), back.firstFrequency()));
        assertTrue(back.secondFrequency().isEmpty());
        assertEquals(ChannelValueHint.LOCATION, back.valueHint());

        // A version-0 tag without lists or behaviours gets empty lists and a behaviour from its action.
        CompoundTag legacy = encoded.copy();
        // The edits go to a copy, leaving encoded for the later cases; dropping the schema version
        // is what marks the tag as old.
        legacy.remove("config_schema_version");
        legacy.remove("logistics_profiles");
        legacy.remove("stock_profiles");
        legacy.remove("context_disclosure");
        // Takes the first rule, the notify one, strips its behaviours and writes the old
        // intelligent flag, prompt and integer cooldown in their place.
        CompoundTag legacyRule = legacy.getList("trigger_rules", Tag.TAG_COMPOUND).getCompound(0);
        legacyRule.remove("behaviors");
        legacyRule.putBoolean("intelligent", true);
        legacyRule.putString("intelligent_prompt", "check the door");
        legacyRule.putInt("cooldown_ticks", 90);
        // A new list holding only this rule replaces the old one, so the write rule is gone from
        // the legacy tag.
        ListTag rules = new ListTag();
        rules.add(legacyRule);
        legacy.put("trigger_rules", rules);
        AfnHousekeeperConfig migrated = decode(legacy);
        TriggerBehavior derived = migrated.triggerRules().getFirst().behaviors().getFirst();
        // The old intelligent fields become one INTELLIGENT_REMINDER behaviour holding the prompt.
        assertEquals(TriggerBehavior.Type.INTELLIGENT_REMINDER, derived.type());
        assertEquals("check the door", derived.content());
        // Decoding the same tag again gives the same behaviour id, so the derived id is stable
        // across decodes.
        assertEquals(derived.behaviorId(), decode(legacy).triggerRules().getFirst().behaviors().getFirst().behaviorId());
        // The integer cooldown 90 becomes the string expression "90".
        assertEquals("90", migrated.triggerRules().getFirst().cooldownTicks());
        // The legacy tag comes back with auto-execution on and empty profile lists.
        assertTrue(migrated.autoExecuteEnabled());
        assertTrue(migrated.logisticsProfiles().isEmpty());
        // Decoding did not alter the tag: the old flag is still there and no version key was
        // written into it.
        assertTrue(legacy.getList("trigger_rules", Tag.TAG_COMPOUND).getCompound(0).getBoolean("intelligent"));
        assertFalse(legacy.contains("config_schema_version"));

        // Version 5 is answered with FUTURE_VERSION, not a partial config.
        CompoundTag future = encoded.copy();
        future.putInt("config_schema_version", 5);
        assertEquals(AfnHousekeeperConfigNbt.Failure.FUTURE_VERSION,
                AfnHousekeeperConfigNbt.decode(future, RegistryAccess.EMPTY).failure());
        CompoundTag broken = encoded.copy();
        // The second binding, sensor, gets a mode name the enum lacks; the result is MALFORMED and
        // the detail names the bad value.
        broken.getList("bindings", Tag.TAG_COMPOUND).getCompound(1).putString("mode", "BROADCAST");
        AfnHousekeeperConfigNbt.DecodeResult refused = AfnHousekeeperConfigNbt.decode(broken, RegistryAccess.EMPTY);
        assertEquals(AfnHousekeeperConfigNbt.Failure.MALFORMED, refused.failure());
        assertTrue(refused.detail().contains("BROADCAST"));
    }

    @Test
    void savedRecordsRoundTripAndBadRowsAreKeptAside() {
        UUID owner = UUID.randomUUID();
        UUID heir = UUID.randomUUID();
        UUID maid = UUID.randomUUID();
        // An empty store at data_version 1 with no records is the starting point.
        CompoundTag empty = new CompoundTag();
        empty.putInt("data_version", 1);
        empty.put("records", new ListTag());
        AfnMaidConfigSavedData data = AfnMaidConfigSavedData.load(empty, RegistryAccess.EMPTY);
        AfnMaidConfigRecord fresh = data.create(owner, maid, 120L).record().orElseThrow();
        AfnMaidConfigRecord other = data.create(owner, UUID.randomUUID(), 0L).record().orElseThrow();
        ChannelBinding door = binding("door", READ_WRITE, ChannelMode.TRANSCEIVE, true);
        // The intent uses the_nether and a negative packed position, so the dimension and a large
        // negative long must survive saving.
        EndpointCleanupIntent intent = new EndpointCleanupIntent(1, UUID.randomUUID(), CleanupAction.DISABLE_LONG_SIGNAL,
                CleanupContinuation.PRESERVE_LONG_SIGNAL_PREFERENCE, true, fresh.configId(), door.bindingId(),
                fresh.deviceId(), door.channelId(), 1L, 1L, 1L, ResourceLocation.withDefaultNamespace("the_nether"),
                -123456789L, new ItemStack(Items.FREQUENCY_BOARD), ItemStack.EMPTY, ChannelMode.SEND);
        // updateRecord takes the expected revision 1 and a function of the old record; the new
        // record has an OWNER_MISMATCH lease, a transfer pending to heir and one cleanup intent.
        AfnMaidConfigSavedData.UpdateResult updated = data.updateRecord(fresh.configId(), 1L, old ->
                new AfnMaidConfigRecord(1, old.configId(), old.deviceId(), owner, 2L, 1L, 120L,
                        config(List.of(door), List.of(), List.of(), List.of()),
                        new IdentityLease(LeaseState.OWNER_MISMATCH, 1L, maid, null, null),
                        Optional.of(new PendingOwnerTransfer(UUID.randomUUID(), heir, owner, 1L, true)),
                        List.of(intent), List.of()));
        // On failure the assertion shows the update's detail.
        assertTrue(updated.updated(), updated.detail());
        AfnMaidConfigRecord record = updated.record().orElseThrow();

        CompoundTag saved = data.save(new CompoundTag(), RegistryAccess.EMPTY);
        ListTag rows = saved.getList("records", Tag.TAG_COMPOUND);
        // Row order is not relied on: the row for other is picked by its config id.
        CompoundTag otherRow = rows.getCompound(rows.getCompound(0).getUUID("config_id").equals(other.configId()) ? 0 : 1);
        // A copy of other's row with a new config id and maid but the device id of record, so two
        // rows share a device.
        CompoundTag sameDevice = otherRow.copy();
        sameDevice.putUUID("config_id", UUID.randomUUID());
        sameDevice.getCompound("identity_lease").putUUID("canonical_maid_uuid", UUID.randomUUID());
        sameDevice.putUUID("device_id", record.deviceId());
        // A copy of other's row with a new config id whose config has schema version 9.
        CompoundTag futureConfig = otherRow.copy();
        futureConfig.putUUID("config_id", UUID.randomUUID());
        futureConfig.getCompound("config").putInt("config_schema_version", 9);
        rows.add(sameDevice);
        rows.add(futureConfig);

        // Loading with both extra rows must still succeed and find record through its maid.
        AfnMaidConfigSavedData reloaded = AfnMaidConfigSavedData.load(saved, RegistryAccess.EMPTY);
        AfnMaidConfigRecord back = reloaded.getByMaid(maid).orElseThrow();
        assertEquals(record.revision(), back.revision());
        assertEquals(record.identityLease(), back.identityLease());
        assertEquals(record.pendingOwnerTransfer(), back.pendingOwnerTransfer());
        assertEquals(record.config().bindings().getFirst().alias(), back.config().bindings().getFirst().alias());
        assertTrue(back.config().bindings().getFirst().longSignalEnabled());
        EndpointCleanupIntent intentBack = back.pendingCleanup().getFirst();
        assertEquals(intent.packedPosition(), intentBack.packedPosition());
        assertEquals(intent.dimension(), intentBack.dimension());
        assertEquals(intent.continuation(), intentBack.continuation());
        assertTrue(intentBack.firstFrequency().is(Items.FREQUENCY_BOARD));
        // blocksRuntime is true for this record, which has an OWNER_MISMATCH lease, a pending
        // transfer and a cleanup intent.
        assertTrue(back.blocksRuntime());
        // The audit identity key is saved and read back byte for byte.
        assertTrue(java.util.Arrays.equals(data.auditIdentityKey(), reloaded.auditIdentityKey()));
        // Both added rows are kept aside instead of failing the load.
        assertEquals(2, reloaded.quarantinedRecordCount());
        // Rows kept aside still hold their owners' quota, and go back to disk unchanged.
        assertEquals(4, reloaded.ownerQuotaUsage(owner));
        // heir counts 1, from the pending transfer naming him.
        assertEquals(1, reloaded.ownerQuotaUsage(heir));
        // An owner already past a lowered quota may still update the records he holds.
        AfnConfigLimits.ServerBudgets lowered = new AfnConfigLimits.ServerBudgets(3, 4_096, 16, 10, 32, 16, 32, 32, 128);
        assertTrue(reloaded.updateRecord(back.configId(), back.revision(),
                old -> old.withConfig(old.config()), lowered).updated());
        // All four rows are written, and the two kept aside compare equal to the tags that were
        // added.
        ListTag written = reloaded.save(new CompoundTag(), RegistryAccess.EMPTY).getList("records", Tag.TAG_COMPOUND);
        assertEquals(4, written.size());
        assertTrue(written.contains(sameDevice));
        assertTrue(written.contains(futureConfig));

        CompoundTag newer = saved.copy();
        // data_version 2 is newer than the store's 1, so the store loads read-only, refuses create
        // with READ_ONLY and saves back exactly the tag it loaded.
        newer.putInt("data_version", 2);
        AfnMaidConfigSavedData readOnly = AfnMaidConfigSavedData.load(newer, RegistryAccess.EMPTY);
        assertTrue(readOnly.isReadOnlyDueToUnsupportedData());
        assertEquals(AfnMaidConfigSavedData.MutationStatus.READ_ONLY, readOnly.create(owner, UUID.randomUUID(), 0L).status());
        assertEquals(newer, readOnly.save(new CompoundTag(), RegistryAccess.EMPTY));
    }

    /**
     * Fails the calling test with the decoder's detail when decoding is unsuccessful, else returns
     * the config.
     */
    private static AfnHousekeeperConfig decode(CompoundTag tag) {
        AfnHousekeeperConfigNbt.DecodeResult result = AfnHousekeeperConfigNbt.decode(tag, RegistryAccess.EMPTY);
        assertTrue(result.successful(), result.detail());
        return result.config().orElseThrow();
    }

    /**
     * Every config built here uses schema version 4 with both flags true.
     */
    private static AfnHousekeeperConfig config(List<ChannelBinding> bindings, List<TriggerRule> rules,
            List<LogisticsProfile> logistics, List<StockQueryProfile> stock) {
        return new AfnHousekeeperConfig(4, true, true, bindings, rules, logistics, stock);
    }

    /**
     * Random ids, revision 1, empty frequencies and the ANY hint; the readable flag is copied from
     * policy.allowRead() so the binding agrees with its policy.
     */
    private static ChannelBinding binding(String alias, BindingPolicy policy, ChannelMode mode, boolean longSignal) {
        return new ChannelBinding(UUID.randomUUID(), UUID.randomUUID(), 1L, alias, alias + " channel",
                ItemStack.EMPTY, ItemStack.EMPTY, mode, ChannelValueHint.ANY, policy, true, policy.allowRead(),
                longSignal, Optional.empty());
    }

    /**
     * Only NOTIFY gets text content, and a null target leaves the target empty.
     */
    private static TriggerBehavior behavior(TriggerBehavior.Type type, ChannelBinding target) {
        return new TriggerBehavior(UUID.randomUUID(), type, type == TriggerBehavior.Type.NOTIFY ? "ding" : "",
                Optional.ofNullable(target).map(ChannelBinding::bindingId), "20", "15");
    }

    /**
     * An enabled RISING rule with the NOTIFY legacy action, one behaviour and cooldown "60".
     */
    private static TriggerRule rule(ChannelBinding input, String valueCondition, TriggerBehavior behavior) {
        return new TriggerRule(UUID.randomUUID(), "rule", input.bindingId(), true,
                new TriggerRule.Condition(TriggerRule.ConditionType.RISING, 0, 0, ""), NOTIFY, List.of(behavior),
                valueCondition, 0, 0, "60", "");
    }

    /**
     * A logistics profile on the given binding, which must carry the DISPATCH flag.
     */
    private static LogisticsProfile logistics(ChannelBinding dispatch) {
        return new LogisticsProfile(UUID.randomUUID(), "restock", dispatch.bindingId(), true, true, ALWAYS,
                List.of("kitchen", "forge"), true, false, 64, true, 40);
    }

    /**
     * The trigger binding must be able to send and the result binding must be readable, as the
     * refusals above show.
     */
    private static StockQueryProfile stock(ChannelBinding trigger, ChannelBinding result) {
        return new StockQueryProfile(UUID.randomUUID(), "pantry", trigger.bindingId(), result.bindingId(), true, false,
                true, ConfirmationPolicy.PREAUTHORIZED, StockQueryProfile.ExpectedFormat.REAL_ARRAY,
                List.of("bread", "apple"), 5, 60);
    }
}
