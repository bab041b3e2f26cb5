/*
 * Holds an editable configuration draft made of four capped lists (channel bindings, trigger rules
 * with their ordered behaviors, logistics profiles and stock profiles) plus a few top-level
 * switches and texts, and moves it through a RegistryFriendlyByteBuf. Setters clamp numbers and
 * cut text to code-point limits as values come in, and the codec applies the same limits again on
 * both ends, so decoded data obeys the same ranges as edited data. encode and decode must visit
 * fields in exactly the same order, because nothing on the wire marks field boundaries. Before a
 * save is sent, estimatedSavePayloadBytes and withinSavePayloadBudget give a size check that turns
 * over-cap or null content into a plain false rather than an exception partway through encoding.
 */
package com.daltedex.maid.network;

import com.daltedex.maid.config.BehaviorOutputSyntax;
import com.daltedex.maid.config.ChannelExpr;
import com.daltedex.maid.config.TriggerValueCondition;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * A mutable draft; copy gives a deep, independent duplicate and the static codec methods turn it
 * into bytes and back, with every list count checked against the MAX_ constants on both write and
 * read.
 */
public final class AfnHousekeeperDraft {
    public static final int MAX_BINDINGS = 32;
    public static final int MAX_TRIGGERS = 64;
    public static final int MAX_BEHAVIORS = 64;
    public static final int MAX_PROFILES = 32;
    public static final int MAX_SHORT_TEXT = 96;
    public static final int MAX_DESCRIPTION = 256;
    /**
     * 0x40000 is 262144 bytes, the ceiling that withinSavePayloadBudget compares the estimate
     * against.
     */
    public static final int MAX_SAVE_PAYLOAD_BYTES = 0x40000;
    private static final int MAX_VAR_INT_BYTES = 5;
    private static final int MAX_VAR_LONG_BYTES = 10;
    /**
     * Flat allowance added once per estimate for the surrounding packet envelope, on top of the
     * field-by-field sum.
     */
    private static final int SAVE_PAYLOAD_ENVELOPE_RESERVE_BYTES = 128;

    /**
     * Never negative: setRevision, encode and decode all floor it at 0.
     */
    private long revision;
    private boolean enabled = true;
    private boolean autoExecute = true;
    private String responsibility = "";
    private String environment = "";
    private final List<Binding> bindings = new ArrayList<>();
    private final List<TriggerRule> triggers = new ArrayList<>();
    private final List<LogisticsProfile> logisticsProfiles = new ArrayList<>();
    private final List<StockProfile> stockProfiles = new ArrayList<>();

    /**
     * Top-level strings are shared as-is since Strings are immutable, while every list entry is
     * copied through its own copy method, including each binding's frequency slots and each
     * trigger's behaviors, so edits to the result never reach this draft.
     */
    public AfnHousekeeperDraft copy() {
        AfnHousekeeperDraft result = new AfnHousekeeperDraft();
        result.revision = this.revision;
        result.enabled = this.enabled;
        result.autoExecute = this.autoExecute;
        result.responsibility = this.responsibility;
        result.environment = this.environment;
        this.bindings.forEach(value -> result.bindings.add(value.copy()));
        this.triggers.forEach(value -> result.triggers.add(value.copy()));
        this.logisticsProfiles.forEach(value -> result.logisticsProfiles.add(value.copy()));
        this.stockProfiles.forEach(value -> result.stockProfiles.add(value.copy()));
        return result;
    }

    /**
     * Works on a deep copy, so clearing the displays leaves this draft's item stacks untouched.
     */
    public AfnHousekeeperDraft withoutFrequencyDisplays() {
        AfnHousekeeperDraft result = this.copy();
        result.bindings.forEach(binding -> {
            binding.firstFrequency.display = ItemStack.EMPTY;
            binding.secondFrequency.display = ItemStack.EMPTY;
        });
        return result;
    }

    public long revision() { return this.revision; }
    /**
     * Negative input becomes 0, e.g. -5 stores 0.
     */
    public void setRevision(long revision) { this.revision = Math.max(0, revision); }
    public boolean enabled() { return this.enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean autoExecuteEnabled() { return this.autoExecute; }
    public void setAutoExecuteEnabled(boolean enabled) { this.autoExecute = enabled; }
    public String responsibility() { return this.responsibility; }
    public void setResponsibility(String value) { this.responsibility = bounded(value, 1024); }
    public String environment() { return this.environment; }
    public void setEnvironment(String value) { this.environment = bounded(value, 1024); }
    /**
     * These getters return the live lists, so adding through them skips the caps that the add
     * methods enforce; over-cap sizes are caught later by estimatedSavePayloadBytes (returns
     * Long.MAX_VALUE) or by writeCount (throws).
     */
    public List<Binding> bindings() { return this.bindings; }
    public List<TriggerRule> triggers() { return this.triggers; }
    public List<LogisticsProfile> logisticsProfiles() { return this.logisticsProfiles; }
    public List<StockProfile> stockProfiles() { return this.stockProfiles; }

    /**
     * Upper-bound estimate of the encoded size. An over-cap list or a null entry returns
     * Long.MAX_VALUE, so the budget check fails instead of the encoder throwing later. Each
     * measured string is counted as a 5-byte prefix plus its worst-case UTF-8 size. Fixed fields
     * get flat allowances. Frequency displays are encoded as the save writes them and counted at
     * their real size.
     */
    public long estimatedSavePayloadBytes(RegistryAccess registries) {
        // Checked first so a list edited past its cap fails the budget here instead of making
        // writeCount throw during the real encode.
        if (this.bindings.size() > MAX_BINDINGS
                || this.triggers.size() > MAX_TRIGGERS
                || this.logisticsProfiles.size() > MAX_PROFILES
                || this.stockProfiles.size() > MAX_PROFILES) {
            return Long.MAX_VALUE;
        }
        // For an empty draft the total is 128 + 12 + 20 = 160 bytes, with no display bytes added.
        long bytes = SAVE_PAYLOAD_ENVELOPE_RESERVE_BYTES;
        // revision(long) + enabled + auto-execute.
        bytes += MAX_VAR_LONG_BYTES + 2;
        // Four counts, each represented by a VarInt.
        bytes += MAX_VAR_INT_BYTES * 4;
        // Displays go into a scratch heap buffer with the real item codec because their size
        // depends on item components and can't be bounded by a flat allowance; only its byte count
        // is kept.
        RegistryFriendlyByteBuf displays = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        for (Binding binding : this.bindings) {
            // A null binding ends the estimate with the maximum value, which
            // withinSavePayloadBudget reads as over budget.
            if (binding == null) return Long.MAX_VALUE;
            bytes += estimatedUtfBytes(binding.key);
            bytes += estimatedUtfBytes(binding.alias);
            bytes += estimatedUtfBytes(binding.description);
            // Enum bytes, flags and the cooldown VarInt.
            bytes += 16;
            // The true flag matches the save path, which also writes both displays, so the
            // measured bytes equal what encodeSave will emit for the slots.
            encodeFrequency(displays, binding.firstFrequency, true);
            encodeFrequency(displays, binding.secondFrequency, true);
        }
        // Read after the loop so every binding's two slots are summed at once, then the scratch
        // buffer is released.
        bytes += displays.readableBytes();
        displays.release();
        // Trigger cooldown text is not measured as a string here; it shares the fixed 12-byte
        // per-trigger allowance with the enabled flag and the behavior count.
        for (TriggerRule trigger : this.triggers) {
            if (trigger == null) return Long.MAX_VALUE;
            bytes += estimatedUtfBytes(trigger.key);
            bytes += estimatedUtfBytes(trigger.name);
            bytes += estimatedUtfBytes(trigger.inputBindingKey);
            bytes += estimatedUtfBytes(trigger.condition);
            bytes += estimatedUtfBytes(trigger.action);
            bytes += estimatedUtfBytes(trigger.valueCondition);
            bytes += estimatedUtfBytes(trigger.logicGraph);
            // Fixed per-trigger overhead.
            bytes += 12;
            // Behavior key and content are measured; target binding key, duration and signal
            // strength share the fixed 31-byte allowance (1 + 3 × 10).
            for (Behavior behavior : trigger.behaviors) {
                if (behavior == null) return Long.MAX_VALUE;
                bytes += estimatedUtfBytes(behavior.key);
                bytes += estimatedUtfBytes(behavior.content);
                // type byte plus fixed allowance for the remaining fields.
                bytes += 1 + MAX_VAR_LONG_BYTES * 3;
            }
        }
        // Per profile the flat part is 4 + 2 × 5 + 1 = 15 bytes, for the four flags, the count and
        // cooldown VarInts and the policy byte.
        for (LogisticsProfile profile : this.logisticsProfiles) {
            if (profile == null) return Long.MAX_VALUE;
            bytes += estimatedUtfBytes(profile.key);
            bytes += estimatedUtfBytes(profile.name);
            bytes += estimatedUtfBytes(profile.dispatchBindingKey);
            bytes += estimatedUtfBytes(profile.allowedConfigs);
            // four booleans + two integers + confirmation policy.
            bytes += 4 + MAX_VAR_INT_BYTES * 2 + 1;
        }
        // Per profile the flat part is 2 + 2 × 5 + 1 = 13 bytes, for the two flags, the settle and
        // timeout VarInts and the policy byte.
        for (StockProfile profile : this.stockProfiles) {
            if (profile == null) return Long.MAX_VALUE;
            bytes += estimatedUtfBytes(profile.key);
            bytes += estimatedUtfBytes(profile.name);
            bytes += estimatedUtfBytes(profile.triggerBindingKey);
            bytes += estimatedUtfBytes(profile.resultBindingKey);
            bytes += estimatedUtfBytes(profile.expectedFormat);
            bytes += estimatedUtfBytes(profile.componentLabels);
            // two booleans + two integers + confirmation policy.
            bytes += 2 + MAX_VAR_INT_BYTES * 2 + 1;
        }
        // The sum stays far below overflow, since every list is capped and every measured string
        // is bounded by its setter.
        return bytes;
    }

    /**
     * An over-cap list or a null entry yields Long.MAX_VALUE, which always fails this comparison.
     */
    public boolean withinSavePayloadBudget(RegistryAccess registries) {
        return estimatedSavePayloadBytes(registries) <= MAX_SAVE_PAYLOAD_BYTES;
    }

    /**
     * Returns null instead of adding once 32 bindings exist, so callers must check for null.
     */
    public Binding addBinding() {
        if (this.bindings.size() >= MAX_BINDINGS) return null;
        var value = new Binding(UUID.randomUUID().toString());
        // The alias is a fixed label plus the 1-based position the binding will take, e.g. the
        // third binding gets the suffix " 3".
        value.alias = "\u4fe1\u9053 " + (this.bindings.size() + 1);
        this.bindings.add(value);
        return value;
    }

    /**
     * Same as addTrigger(true): the new rule starts with one NOTIFY behavior.
     */
    public TriggerRule addTrigger() {
        return this.addTrigger(true);
    }

    /**
     * Returns null at 64 triggers; the random UUID key string is 36 characters, well inside the 96
     * code-point key limit.
     */
    public TriggerRule addTrigger(boolean addDefaultBehavior) {
        if (this.triggers.size() >= MAX_TRIGGERS) return null;
        var value = new TriggerRule(UUID.randomUUID().toString());
        value.name = "\u6765\u4fe1\u63d0\u9192 " + (this.triggers.size() + 1);
        value.action = "notify_owner";
        // Written straight to the field, skipping setCooldownTicks; 60 already equals the floor
        // that setter would apply to a notify_owner action.
        value.cooldownTicks = Integer.toString(60);
        if (addDefaultBehavior) value.addBehavior(Behavior.Type.NOTIFY);
        this.triggers.add(value);
        return value;
    }

    public LogisticsProfile addLogisticsProfile() {
        if (this.logisticsProfiles.size() >= MAX_PROFILES) return null;
        var value = new LogisticsProfile(UUID.randomUUID().toString());
        value.name = "\u8c03\u914d " + (this.logisticsProfiles.size() + 1);
        this.logisticsProfiles.add(value);
        return value;
    }

    public StockProfile addStockProfile() {
        if (this.stockProfiles.size() >= MAX_PROFILES) return null;
        var value = new StockProfile(UUID.randomUUID().toString());
        value.name = "\u5b58\u91cf " + (this.stockProfiles.size() + 1);
        this.stockProfiles.add(value);
        return value;
    }

    /**
     * Snapshot and save paths share one codec, so a change to the field order in encode or decode
     * affects both.
     */
    static void encodeSnapshot(RegistryFriendlyByteBuf buffer, AfnHousekeeperDraft value) {
        encode(buffer, value, true);
    }

    static AfnHousekeeperDraft decodeSnapshot(RegistryFriendlyByteBuf buffer) {
        return decode(buffer, true);
    }

    /**
     * Pairs with decodeSave; the bytes written here are what estimatedSavePayloadBytes
     * approximates.
     */
    static void encodeSave(RegistryFriendlyByteBuf buffer, AfnHousekeeperDraft value) {
        encode(buffer, value, true);
    }

    static AfnHousekeeperDraft decodeSave(RegistryFriendlyByteBuf buffer) {
        return decode(buffer, true);
    }

    /**
     * A null source encodes as a freshly built default draft, so the reader always receives a
     * complete record.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, AfnHousekeeperDraft source,
            boolean includeFrequencyDisplays) {
        // Numbers are floored again here, so even values set directly on fields go out in the same
        // ranges the setters enforce.
        var value = source == null ? new AfnHousekeeperDraft() : source;
        buffer.writeVarLong(Math.max(0, value.revision));
        buffer.writeBoolean(value.enabled);
        buffer.writeBoolean(value.autoExecute);
        // Each list is preceded by its count, and writeCount throws IllegalArgumentException if
        // the count is over its cap.
        writeCount(buffer, value.bindings.size(), MAX_BINDINGS);
        for (var binding : value.bindings) {
            writeUtf(buffer, binding.key, MAX_SHORT_TEXT);
            writeUtf(buffer, binding.alias, MAX_SHORT_TEXT);
            writeUtf(buffer, binding.description, MAX_DESCRIPTION);
            // Enums go out as a single ordinal byte, so reordering or inserting constants changes
            // what existing saved bytes decode to.
            buffer.writeByte(binding.mode.ordinal());
            buffer.writeByte(binding.valueHint.ordinal());
            buffer.writeBoolean(binding.agentVisible);
            buffer.writeBoolean(binding.allowValueDisclosure);
            buffer.writeBoolean(binding.longSignalEnabled);
            buffer.writeBoolean(binding.allowRead);
            buffer.writeBoolean(binding.allowWrite);
            buffer.writeBoolean(binding.allowPulse);
            buffer.writeBoolean(binding.allowClear);
            buffer.writeBoolean(binding.allowSteadyOutput);
            buffer.writeByte(binding.confirmationPolicy.ordinal());
            // A VarInt floored at 0, matching the floor decode applies on read.
            buffer.writeVarInt(Math.max(0, binding.cooldownTicks));
            // Slot order matters: first then second, mirrored by decode.
            encodeFrequency(buffer, binding.firstFrequency, includeFrequencyDisplays);
            encodeFrequency(buffer, binding.secondFrequency, includeFrequencyDisplays);
        }
        writeCount(buffer, value.triggers.size(), MAX_TRIGGERS);
        for (var trigger : value.triggers) {
            writeUtf(buffer, trigger.key, MAX_SHORT_TEXT);
            writeUtf(buffer, trigger.name, MAX_SHORT_TEXT);
            buffer.writeBoolean(trigger.enabled);
            writeUtf(buffer, trigger.inputBindingKey, MAX_SHORT_TEXT);
            writeUtf(buffer, trigger.condition, MAX_DESCRIPTION);
            writeUtf(buffer, trigger.action, MAX_DESCRIPTION);
            writeUtf(buffer, trigger.cooldownTicks, 64);
            writeUtf(buffer, trigger.valueCondition, 1024);
            writeUtf(buffer, trigger.logicGraph, 16384);
            // Behaviors are nested inside their trigger, so each trigger carries its own count
            // followed by that many behavior records.
            writeCount(buffer, trigger.behaviors.size(), MAX_BEHAVIORS);
            for (var behavior : trigger.behaviors) {
                writeUtf(buffer, behavior.key, MAX_SHORT_TEXT);
                buffer.writeByte(behavior.type.ordinal());
                writeUtf(buffer, behavior.content, 2048);
                writeUtf(buffer, behavior.targetBindingKey, MAX_SHORT_TEXT);
                writeUtf(buffer, behavior.durationTicks, 64);
                writeUtf(buffer, behavior.signalStrength, 64);
            }
        }
        writeCount(buffer, value.logisticsProfiles.size(), MAX_PROFILES);
        for (var profile : value.logisticsProfiles) {
            writeUtf(buffer, profile.key, MAX_SHORT_TEXT);
            writeUtf(buffer, profile.name, MAX_SHORT_TEXT);
            writeUtf(buffer, profile.dispatchBindingKey, MAX_SHORT_TEXT);
            writeUtf(buffer, profile.allowedConfigs, MAX_DESCRIPTION);
            buffer.writeBoolean(profile.agentVisible);
            buffer.writeBoolean(profile.allowRawItemSyntax);
            buffer.writeBoolean(profile.allowCountOverride);
            buffer.writeBoolean(profile.allowAddressOverride);
            // Floor 1 for the per-item count and floor 0 for cooldown, the same floors as the
            // setters and as decode.
            buffer.writeVarInt(Math.max(1, profile.maxCountPerItem));
            buffer.writeVarInt(Math.max(0, profile.cooldownTicks));
            buffer.writeByte(profile.confirmationPolicy.ordinal());
        }
        writeCount(buffer, value.stockProfiles.size(), MAX_PROFILES);
        for (var profile : value.stockProfiles) {
            writeUtf(buffer, profile.key, MAX_SHORT_TEXT);
            writeUtf(buffer, profile.name, MAX_SHORT_TEXT);
            writeUtf(buffer, profile.triggerBindingKey, MAX_SHORT_TEXT);
            writeUtf(buffer, profile.resultBindingKey, MAX_SHORT_TEXT);
            writeUtf(buffer, profile.expectedFormat, MAX_SHORT_TEXT);
            writeUtf(buffer, profile.componentLabels, MAX_DESCRIPTION);
            buffer.writeBoolean(profile.agentVisible);
            buffer.writeBoolean(profile.allowValueDisclosure);
            buffer.writeVarInt(Math.max(1, profile.settleTicks));
            buffer.writeVarInt(Math.max(1, profile.timeoutTicks));
            buffer.writeByte(profile.confirmationPolicy.ordinal());
        }
    }

    /**
     * Builds a new draft field by field in encode's order; any bad count or enum ordinal throws
     * IllegalArgumentException, leaving no partial draft returned.
     */
    private static AfnHousekeeperDraft decode(RegistryFriendlyByteBuf buffer,
            boolean includeFrequencyDisplays) {
        var value = new AfnHousekeeperDraft();
        // The floor guards against a negative long arriving on the wire.
        value.revision = Math.max(0, buffer.readVarLong());
        value.enabled = buffer.readBoolean();
        value.autoExecute = buffer.readBoolean();
        int bindingCount = readCount(buffer, MAX_BINDINGS, "bindings");
        for (int i = 0; i < bindingCount; i++) {
            // The key goes through the Binding constructor, which bounds it again after readUtf
            // already did.
            var binding = new Binding(readUtf(buffer, MAX_SHORT_TEXT));
            binding.alias = readUtf(buffer, MAX_SHORT_TEXT);
            binding.description = readUtf(buffer, MAX_DESCRIPTION);
            // A byte outside the enum's range, e.g. 3 for the three-value Mode, throws rather than
            // picking a default.
            binding.mode = readEnum(buffer, Mode.values(), "mode");
            binding.valueHint = readEnum(buffer, ValueHint.values(), "value hint");
            binding.agentVisible = buffer.readBoolean();
            binding.allowValueDisclosure = buffer.readBoolean();
            binding.longSignalEnabled = buffer.readBoolean();
            binding.allowRead = buffer.readBoolean();
            binding.allowWrite = buffer.readBoolean();
            binding.allowPulse = buffer.readBoolean();
            binding.allowClear = buffer.readBoolean();
            binding.allowSteadyOutput = buffer.readBoolean();
            binding.confirmationPolicy = readEnum(buffer, ConfirmationPolicy.values(),
                    "confirmation policy");
            // Numbers are clamped on read rather than rejected, so a negative cooldown becomes 0.
            binding.cooldownTicks = Math.max(0, buffer.readVarInt());
            binding.firstFrequency = decodeFrequency(buffer, includeFrequencyDisplays);
            binding.secondFrequency = decodeFrequency(buffer, includeFrequencyDisplays);
            value.bindings.add(binding);
        }
        int triggerCount = readCount(buffer, MAX_TRIGGERS, "triggers");
        for (int i = 0; i < triggerCount; i++) {
            var trigger = new TriggerRule(readUtf(buffer, MAX_SHORT_TEXT));
            trigger.name = readUtf(buffer, MAX_SHORT_TEXT);
            trigger.enabled = buffer.readBoolean();
            trigger.inputBindingKey = readUtf(buffer, MAX_SHORT_TEXT);
            trigger.condition = readUtf(buffer, MAX_DESCRIPTION);
            trigger.action = readUtf(buffer, MAX_DESCRIPTION);
            trigger.cooldownTicks = readUtf(buffer, 64);
            trigger.valueCondition = readUtf(buffer, 1024);
            trigger.logicGraph = readUtf(buffer, 16384);
            // The behavior count is checked per trigger against 64, so one trigger can't announce
            // an oversized nested list.
            int behaviorCount = readCount(buffer, MAX_BEHAVIORS, "behaviors");
            for (int j = 0; j < behaviorCount; j++) {
                var behavior = new Behavior(readUtf(buffer, MAX_SHORT_TEXT));
                behavior.type = readEnum(buffer, Behavior.Type.values(), "behavior type");
                behavior.content = readUtf(buffer, 2048);
                behavior.targetBindingKey = readUtf(buffer, MAX_SHORT_TEXT);
                behavior.durationTicks = readUtf(buffer, 64);
                behavior.signalStrength = readUtf(buffer, 64);
                trigger.behaviors.add(behavior);
            }
            value.triggers.add(trigger);
        }
        int logisticsCount = readCount(buffer, MAX_PROFILES, "logistics profiles");
        for (int i = 0; i < logisticsCount; i++) {
            var profile = new LogisticsProfile(readUtf(buffer, MAX_SHORT_TEXT));
            profile.name = readUtf(buffer, MAX_SHORT_TEXT);
            profile.dispatchBindingKey = readUtf(buffer, MAX_SHORT_TEXT);
            profile.allowedConfigs = readUtf(buffer, MAX_DESCRIPTION);
            profile.agentVisible = buffer.readBoolean();
            profile.allowRawItemSyntax = buffer.readBoolean();
            profile.allowCountOverride = buffer.readBoolean();
            profile.allowAddressOverride = buffer.readBoolean();
            profile.maxCountPerItem = Math.max(1, buffer.readVarInt());
            profile.cooldownTicks = Math.max(0, buffer.readVarInt());
            profile.confirmationPolicy = readEnum(buffer, ConfirmationPolicy.values(),
                    "confirmation policy");
            value.logisticsProfiles.add(profile);
        }
        int stockCount = readCount(buffer, MAX_PROFILES, "stock profiles");
        for (int i = 0; i < stockCount; i++) {
            var profile = new StockProfile(readUtf(buffer, MAX_SHORT_TEXT));
            profile.name = readUtf(buffer, MAX_SHORT_TEXT);
            profile.triggerBindingKey = readUtf(buffer, MAX_SHORT_TEXT);
            profile.resultBindingKey = readUtf(buffer, MAX_SHORT_TEXT);
            profile.expectedFormat = readUtf(buffer, MAX_SHORT_TEXT);
            profile.componentLabels = readUtf(buffer, MAX_DESCRIPTION);
            profile.agentVisible = buffer.readBoolean();
            profile.allowValueDisclosure = buffer.readBoolean();
            profile.settleTicks = Math.max(1, buffer.readVarInt());
            profile.timeoutTicks = Math.max(1, buffer.readVarInt());
            profile.confirmationPolicy = readEnum(buffer, ConfirmationPolicy.values(),
                    "confirmation policy");
            value.stockProfiles.add(profile);
        }
        return value;
    }

    /**
     * Writes nothing when includeDisplay is false; otherwise a null slot is treated as an empty
     * one, so an empty display is written in its place.
     */
    private static void encodeFrequency(RegistryFriendlyByteBuf buffer, FrequencySlot slot,
            boolean includeDisplay) {
        var safe = slot == null ? new FrequencySlot() : slot;
        if (includeDisplay) {
            // The optional codec accepts ItemStack.EMPTY, so a slot with no item still encodes.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, safe.display);
        }
    }

    /**
     * Always returns a new slot; without a display on the wire the slot stays empty.
     */
    private static FrequencySlot decodeFrequency(RegistryFriendlyByteBuf buffer,
            boolean includeDisplay) {
        var result = new FrequencySlot();
        result.display = includeDisplay
                ? ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)
                : ItemStack.EMPTY;
        return result;
    }

    /**
     * Throwing here stops the write before any entry of an over-cap list reaches the buffer.
     */
    private static void writeCount(RegistryFriendlyByteBuf buffer, int size, int max) {
        if (size < 0 || size > max) throw new IllegalArgumentException("GUI list exceeds limit " + max);
        buffer.writeVarInt(size);
    }

    /**
     * Rejects negative counts from a malformed VarInt as well as counts over the cap.
     */
    private static int readCount(RegistryFriendlyByteBuf buffer, int max, String name) {
        int result = buffer.readVarInt();
        if (result < 0 || result > max) throw new IllegalArgumentException("Invalid " + name + " count");
        return result;
    }

    /**
     * Needs no negative check because readUnsignedByte only returns 0 to 255.
     */
    private static <E> E readEnum(RegistryFriendlyByteBuf buffer, E[] values, String name) {
        int ordinal = buffer.readUnsignedByte();
        if (ordinal >= values.length) throw new IllegalArgumentException("Invalid " + name);
        return values[ordinal];
    }

    /**
     * The wire limit is twice the code-point limit, so a string already cut by bounded always
     * passes writeUtf's length check.
     */
    private static void writeUtf(RegistryFriendlyByteBuf buffer, String value, int max) {
        // Truncate to the code-point limit before writing.
        buffer.writeUtf(bounded(value, max), wireUtf16Limit(max));
    }

    /**
     * Reads up to twice max UTF-16 units, then bounds to max code points, so a string of max
     * surrogate pairs is accepted intact.
     */
    private static String readUtf(RegistryFriendlyByteBuf buffer, int max) {
        return bounded(buffer.readUtf(wireUtf16Limit(max)), max);
    }

    // A code point takes at most two UTF-16 units on the wire.
    private static int wireUtf16Limit(int maxCodePoints) {
        // The upper check keeps the doubling below Integer.MAX_VALUE.
        if (maxCodePoints < 0 || maxCodePoints > (Integer.MAX_VALUE >> 1)) {
            throw new IllegalArgumentException("invalid code-point limit");
        }
        return maxCodePoints * 2;
    }

    /**
     * Null counts as an empty string, costing just the 5-byte prefix.
     */
    private static long estimatedUtfBytes(String value) {
        String safe = Objects.requireNonNullElse(value, "");
        // A worst-case VarInt byte length prefix, followed by the UTF-8 size
        // of the content.
        long bytes = MAX_VAR_INT_BYTES;
        for (int i = 0; i < safe.length(); i++) {
            char unit = safe.charAt(i);
            if (unit < 0x80) bytes++;
            else if (unit < 0x800) bytes += 2;
            else if (Character.isHighSurrogate(unit)
                    && i + 1 < safe.length()
                    && Character.isLowSurrogate(safe.charAt(i + 1))) {
                // A valid surrogate pair is one 4-byte UTF-8 character, so the low surrogate is
                // skipped by the extra increment.
                bytes += 4;
                i++;
            } else {
                // Other BMP characters and unpaired surrogates are counted at 3 bytes; e.g. "aé€"
                // costs 5 + 1 + 2 + 3 = 11.
                bytes += 3;
            }
        }
        return bytes;
    }

    /**
     * Counts code points, not chars, so a cut never splits a surrogate pair; null becomes "".
     */
    public static String bounded(String value, int max) {
        if (max < 0) throw new IllegalArgumentException("maximum length cannot be negative");
        String safe = Objects.requireNonNullElse(value, "");
        int codePoints = safe.codePointCount(0, safe.length());
        // Strings within the limit come back unchanged, including "" for null input.
        if (codePoints <= max) return safe;
        // E.g. "abcd" with max 2 returns "ab"; with max 0 any input returns "".
        return safe.substring(0, safe.offsetByCodePoints(0, max));
    }

    /**
     * Ordinals go on the wire as one byte, so constant order is part of the save format; label
     * gives a display text for each.
     */
    public enum Mode {
        SEND,
        RECEIVE,
        TRANSCEIVE;

        public String label() {
            return switch (this) {
                case SEND -> "\u53d1\u9001";
                case RECEIVE -> "\u63a5\u6536";
                case TRANSCEIVE -> "\u6536\u53d1";
            };
        }
    }

    /**
     * Also encoded by ordinal; label and description supply fixed display texts for each constant.
     */
    public enum ValueHint {
        ANY,
        REAL,
        BOOLEAN,
        TEXT,
        LOCATION,
        STOCK,
        LOGISTICS;

        public String label() {
            return switch (this) {
                case ANY -> "\u4efb\u610f";
                case REAL -> "\u6570\u503c";
                case BOOLEAN -> "\u5e03\u5c14";
                case TEXT -> "\u6587\u672c";
                case LOCATION -> "\u5750\u6807";
                case STOCK -> "\u5b58\u91cf";
                case LOGISTICS -> "\u7269\u6d41";
            };
        }

        public String description() {
            return switch (this) {
                case ANY -> "\u4e0d\u9650\u5b9a\u4fe1\u9053\u503c\u7c7b\u578b";
                case REAL -> "\u6570\u503c\u6216\u5b9e\u6570\u6570\u7ec4";
                case BOOLEAN -> "\u771f\u6216\u5047\u7684\u5e03\u5c14\u503c";
                case TEXT -> "\u6587\u672c\u6216 JSON \u5185\u5bb9";
                case LOCATION -> "\u7531\u4e09\u4e2a\u5b9e\u6570\u7ec4\u6210\u7684\u4f4d\u7f6e\u5750\u6807";
                case STOCK -> "\u5b58\u91cf\u67e5\u8be2\u7ed3\u679c";
                case LOGISTICS -> "\u53d1\u9001\u7ed9\u7269\u6d41\u6536\u4fe1\u7bb1\u7684\u8c03\u914d\u8bf7\u6c42";
            };
        }
    }

    /**
     * Written by ordinal for bindings and both profile types; every setter maps null to ALWAYS.
     */
    public enum ConfirmationPolicy {
        ALWAYS,
        PREAUTHORIZED;

        public String label() {
            return this == ALWAYS ? "\u6bcf\u6b21\u786e\u8ba4" : "\u9884\u5148\u6388\u6743";
        }
    }

    /**
     * Holds one display item; the codec writes only this stack, so a slot carries nothing else on
     * the wire.
     */
    public static final class FrequencySlot {
        private ItemStack display = ItemStack.EMPTY;

        /**
         * Copies the stack too, so draft copies never share a mutable ItemStack.
         */
        public FrequencySlot copy() {
            var result = new FrequencySlot();
            result.display = this.display.copy();
            return result;
        }

        public ItemStack display() { return this.display; }
        /**
         * Stores a single-item copy of the given stack, so later changes to the caller's stack or
         * count don't reach the slot; null becomes EMPTY.
         */
        public void setDisplay(ItemStack display) {
            this.display = display == null ? ItemStack.EMPTY : display.copyWithCount(1);
        }
    }

    /**
     * A channel entry identified by an immutable key, with permission flags, a policy, a cooldown
     * and two display slots, all written by encode in a fixed order.
     */
    public static final class Binding {
        private final String key;
        private String alias = "";
        private String description = "";
        private Mode mode = Mode.TRANSCEIVE;
        private ValueHint valueHint = ValueHint.ANY;
        private boolean agentVisible = true;
        private boolean allowValueDisclosure = true;
        private boolean longSignalEnabled;
        private boolean allowRead = true;
        private boolean allowWrite = true;
        private boolean allowPulse = true;
        private boolean allowClear = true;
        private boolean allowSteadyOutput = true;
        private ConfirmationPolicy confirmationPolicy = ConfirmationPolicy.ALWAYS;
        /**
         * Ticks, never negative through the setter or the codec.
         */
        private int cooldownTicks = 20;
        private FrequencySlot firstFrequency = new FrequencySlot();
        private FrequencySlot secondFrequency = new FrequencySlot();

        /**
         * The key is bounded to 96 code points here, the only place it is set.
         */
        public Binding(String key) { this.key = bounded(key, MAX_SHORT_TEXT); }

        /**
         * Both frequency slots are deep-copied so their stacks aren't shared.
         */
        public Binding copy() {
            var result = new Binding(this.key);
            result.alias = this.alias;
            result.description = this.description;
            result.mode = this.mode;
            result.valueHint = this.valueHint;
            result.agentVisible = this.agentVisible;
            result.allowValueDisclosure = this.allowValueDisclosure;
            result.longSignalEnabled = this.longSignalEnabled;
            result.allowRead = this.allowRead;
            result.allowWrite = this.allowWrite;
            result.allowPulse = this.allowPulse;
            result.allowClear = this.allowClear;
            result.allowSteadyOutput = this.allowSteadyOutput;
            result.confirmationPolicy = this.confirmationPolicy;
            result.cooldownTicks = this.cooldownTicks;
            result.firstFrequency = this.firstFrequency.copy();
            result.secondFrequency = this.secondFrequency.copy();
            return result;
        }

        public String key() { return this.key; }
        public String alias() { return this.alias; }
        public void setAlias(String value) { this.alias = bounded(value, MAX_SHORT_TEXT); }
        public String description() { return this.description; }
        public void setDescription(String value) { this.description = bounded(value, MAX_DESCRIPTION); }
        public Mode mode() { return this.mode; }
        /**
         * Null maps to RECEIVE here, while a new binding starts as TRANSCEIVE.
         */
        public void setMode(Mode value) { this.mode = Objects.requireNonNullElse(value, Mode.RECEIVE); }
        public ValueHint valueHint() { return this.valueHint; }
        public void setValueHint(ValueHint value) { this.valueHint = Objects.requireNonNullElse(value, ValueHint.ANY); }
        public boolean agentVisible() { return this.agentVisible; }
        public void setAgentVisible(boolean value) { this.agentVisible = value; }
        public boolean allowValueDisclosure() { return this.allowValueDisclosure; }
        public void setAllowValueDisclosure(boolean value) { this.allowValueDisclosure = value; }
        public boolean longSignalEnabled() { return this.longSignalEnabled; }
        public void setLongSignalEnabled(boolean value) { this.longSignalEnabled = value; }
        public boolean allowRead() { return this.allowRead; }
        public void setAllowRead(boolean value) { this.allowRead = value; }
        public boolean allowWrite() { return this.allowWrite; }
        public void setAllowWrite(boolean value) { this.allowWrite = value; }
        public boolean allowPulse() { return this.allowPulse; }
        public void setAllowPulse(boolean value) { this.allowPulse = value; }
        public boolean allowClear() { return this.allowClear; }
        public void setAllowClear(boolean value) { this.allowClear = value; }
        public boolean allowSteadyOutput() { return this.allowSteadyOutput; }
        public void setAllowSteadyOutput(boolean value) { this.allowSteadyOutput = value; }
        public ConfirmationPolicy confirmationPolicy() { return this.confirmationPolicy; }
        public void setConfirmationPolicy(ConfirmationPolicy value) {
            this.confirmationPolicy = Objects.requireNonNullElse(value, ConfirmationPolicy.ALWAYS);
        }
        public int cooldownTicks() { return this.cooldownTicks; }
        public void setCooldownTicks(int value) { this.cooldownTicks = Math.max(0, value); }
        public FrequencySlot firstFrequency() { return this.firstFrequency; }
        public FrequencySlot secondFrequency() { return this.secondFrequency; }
    }

    /**
     * A rule keyed by an immutable string whose cooldown is held as text and folded to a clamped
     * number when it parses, and which owns an ordered list of up to 64 behaviors.
     */
    public static final class TriggerRule {
        private final String key;
        private String name = "";
        private boolean enabled = true;
        private String inputBindingKey = "";
        /**
         * New rules start with the text "rising"; addTrigger keeps it.
         */
        private String condition = "rising";
        private String action = "";
        /**
         * Held as text because the setter keeps input that ChannelExpr.foldInt can't turn into a
         * number.
         */
        private String cooldownTicks = "20";
        private String valueCondition = "";
        private String logicGraph = "";
        private final List<Behavior> behaviors = new ArrayList<>();

        public TriggerRule(String key) { this.key = bounded(key, MAX_SHORT_TEXT); }

        public TriggerRule copy() {
            var result = new TriggerRule(this.key);
            result.name = this.name;
            result.enabled = this.enabled;
            result.inputBindingKey = this.inputBindingKey;
            result.condition = this.condition;
            result.action = this.action;
            result.cooldownTicks = this.cooldownTicks;
            result.valueCondition = this.valueCondition;
            result.logicGraph = this.logicGraph;
            this.behaviors.forEach(value -> result.behaviors.add(value.copy()));
            return result;
        }

        public String key() { return this.key; }
        public String name() { return this.name; }
        public void setName(String value) { this.name = bounded(value, MAX_SHORT_TEXT); }
        public boolean enabled() { return this.enabled; }
        public void setEnabled(boolean value) { this.enabled = value; }
        public String inputBindingKey() { return this.inputBindingKey; }
        public void setInputBindingKey(String value) {
            this.inputBindingKey = bounded(value, MAX_SHORT_TEXT);
        }
        public String condition() { return this.condition; }
        public void setCondition(String value) { this.condition = bounded(value, MAX_DESCRIPTION); }
        public String action() { return this.action; }
        /**
         * The action is stored before isIncomingReminder runs, so the re-check uses the new
         * action.
         */
        public void setAction(String value) {
            this.action = bounded(value, MAX_DESCRIPTION);
            // Re-applies the cooldown so switching to a reminder action raises an existing
            // cooldown below 60 up to 60; switching away doesn't lower it back.
            if (isIncomingReminder()) setCooldownTicks(this.cooldownTicks);
        }
        public String cooldownTicks() { return this.cooldownTicks; }
        /**
         * Strips and bounds to 64 code points first; if ChannelExpr.foldInt returns null the text
         * is stored as-is without clamping.
         */
        public void setCooldownTicks(String value) {
            String safe = bounded(Objects.requireNonNullElse(value, "").strip(), 64);
            Integer folded = ChannelExpr.foldInt(safe);
            if (folded != null) {
                // Reminder actions get a 60-tick floor, e.g. "30" with notify_owner becomes "60".
                if (isIncomingReminder()) folded = Math.max(60, folded);
                // Final range is 0 to 1728000, e.g. "2000000" becomes "1728000" and "-5" becomes
                // "0".
                folded = Math.max(0, Math.min(1728000, folded));
                safe = Integer.toString(folded);
            }
            this.cooldownTicks = safe;
        }
        public void setCooldownTicks(int value) { setCooldownTicks(Integer.toString(value)); }
        public List<Behavior> behaviors() { return this.behaviors; }
        /**
         * Returns null at 64 behaviors; a null type becomes NOTIFY and the content starts from
         * that type's default text.
         */
        public Behavior addBehavior(Behavior.Type type) {
            if (this.behaviors.size() >= MAX_BEHAVIORS) return null;
            var value = new Behavior(UUID.randomUUID().toString());
            value.type = Objects.requireNonNullElse(type, Behavior.Type.NOTIFY);
            value.content = switch (value.type) {
                case NOTIFY -> "\u6709\u6765\u4fe1\uff01${\u5f53\u524d\u4fe1\u9053\u540d}";
                case INTELLIGENT_REMINDER -> "\u7ed3\u5408\u6765\u4fe1\u3001\u804c\u8d23\u4e0e\u73af\u5883\u5224\u65ad\u5e76\u6267\u884c\u5fc5\u8981\u64cd\u4f5c\u3002";
                case ACTIVATE_CHANNEL, CLEAR_CHANNEL, WAIT -> "";
                case MOVE -> "owner";
                case WORK -> "";
                case POSE -> "sit";
            };
            // WAIT starts at 20 ticks, WORK and MOVE at 0, and other types keep the field default
            // of 20.
            if (value.type == Behavior.Type.WAIT) value.durationTicks = Integer.toString(20);
            else if (value.type == Behavior.Type.WORK || value.type == Behavior.Type.MOVE) value.durationTicks = "0";
            this.behaviors.add(value);
            return value;
        }
        public String valueCondition() { return this.valueCondition; }
        /**
         * Normalized by TriggerValueCondition first, then bounded to 1024 code points.
         */
        public void setValueCondition(String value) {
            this.valueCondition = bounded(TriggerValueCondition.normalize(value), 1024);
        }
        public String logicGraph() { return this.logicGraph; }
        public void setLogicGraph(String value) { this.logicGraph = bounded(value, 16384); }

        /**
         * True for "notify_owner" or for an action starting with one fixed prefix, compared after
         * strip and lower-casing in Locale.ROOT so case and surrounding spaces don't matter.
         */
        private boolean isIncomingReminder() {
            String normalized = this.action.strip().toLowerCase(Locale.ROOT);
            // startsWith lets any action text that begins with the prefix count as a reminder,
            // whatever follows it.
            return normalized.equals("notify_owner") || normalized.startsWith("afn \u6765\u4fe1\u63d0\u9192");
        }
    }

    /**
     * One step of a trigger: a type plus free-form content, a target binding key, a duration and a
     * signal strength, the last two held as stripped text bounded to 64 code points.
     */
    public static final class Behavior {
        private final String key;
        private Type type = Type.NOTIFY;
        private String content = "";
        private String targetBindingKey = "";
        /**
         * Default 20; setType resets it when moving to WAIT, ACTIVATE_CHANNEL, WORK or MOVE from a
         * different type.
         */
        private String durationTicks = Integer.toString(20);
        private String signalStrength = "15";

        public Behavior(String key) { this.key = bounded(key, MAX_SHORT_TEXT); }

        public Behavior copy() {
            var result = new Behavior(this.key);
            result.type = this.type;
            result.content = this.content;
            result.targetBindingKey = this.targetBindingKey;
            result.durationTicks = this.durationTicks;
            result.signalStrength = this.signalStrength;
            return result;
        }

        public String key() { return this.key; }
        public Type type() { return this.type; }
        /**
         * Swaps the content to the new type's default only when the old content is blank or is
         * still the untouched default of NOTIFY or INTELLIGENT_REMINDER, so user-written content
         * survives a type change.
         */
        public void setType(Type value) {
            var previous = this.type;
            this.type = Objects.requireNonNullElse(value, Type.NOTIFY);
            // && binds tighter than ||, so this reads: blank, or (was NOTIFY and equals its
            // default), or (was INTELLIGENT_REMINDER and equals its default); the "owner" and
            // "sit" defaults of MOVE and POSE are not recognized, so they carry over.
            boolean usesPreviousDefault = this.content.isBlank()
                    || previous == Type.NOTIFY
                    && this.content.equals("\u6709\u6765\u4fe1\uff01${\u5f53\u524d\u4fe1\u9053\u540d}")
                    || previous == Type.INTELLIGENT_REMINDER
                    && this.content.equals("\u7ed3\u5408\u6765\u4fe1\u3001\u804c\u8d23\u4e0e\u73af\u5883\u5224\u65ad\u5e76\u6267\u884c\u5fc5\u8981\u64cd\u4f5c\u3002");
            // E.g. NOTIFY with its default text switched to POSE yields "sit", but switched from
            // POSE back to NOTIFY, "sit" is kept because it is not blank.
            if (usesPreviousDefault) {
                this.content = switch (this.type) {
                    case NOTIFY -> "\u6709\u6765\u4fe1\uff01${\u5f53\u524d\u4fe1\u9053\u540d}";
                    case INTELLIGENT_REMINDER -> "\u7ed3\u5408\u6765\u4fe1\u3001\u804c\u8d23\u4e0e\u73af\u5883\u5224\u65ad\u5e76\u6267\u884c\u5fc5\u8981\u64cd\u4f5c\u3002";
                    case ACTIVATE_CHANNEL, CLEAR_CHANNEL, WAIT -> "";
                    case MOVE -> "owner";
                    case WORK -> "";
                    case POSE -> "sit";
                };
            }
            // Durations reset only on an actual change of type; reselecting the same type keeps
            // the user's value.
            if (this.type == Type.WAIT && previous != Type.WAIT) {
                this.durationTicks = Integer.toString(20);
            } else if (this.type == Type.ACTIVATE_CHANNEL && previous != Type.ACTIVATE_CHANNEL) {
                this.durationTicks = Integer.toString(20);
            } else if ((this.type == Type.WORK || this.type == Type.MOVE) && previous != this.type) {
                this.durationTicks = "0";
            }
        }
        public String content() { return this.content; }
        public String targetBindingKey() { return this.targetBindingKey; }
        public void setTargetBindingKey(String value) {
            this.targetBindingKey = bounded(value, MAX_SHORT_TEXT);
        }
        /**
         * Normalization depends on the current type, so set the type before the content; setType
         * doesn't re-normalize content already stored.
         */
        public void setContent(String value) {
            var safe = this.type == Type.ACTIVATE_CHANNEL
                    ? BehaviorOutputSyntax.normalize(value)
                    : value;
            this.content = bounded(safe, 2048);
        }
        public String durationTicks() { return this.durationTicks; }
        /**
         * Null becomes "" and surrounding whitespace is stripped before the 64 code-point cut.
         */
        public void setDurationTicks(String value) {
            this.durationTicks = bounded(Objects.requireNonNullElse(value, "").strip(), 64);
        }
        public void setDurationTicks(int value) { setDurationTicks(Integer.toString(value)); }
        public String signalStrength() { return this.signalStrength; }
        public void setSignalStrength(String value) {
            this.signalStrength = bounded(Objects.requireNonNullElse(value, "").strip(), 64);
        }
        public void setSignalStrength(int value) {
            setSignalStrength(Integer.toString(value));
        }

        /**
         * Encoded by ordinal, so the order of these eight constants is part of the save format;
         * label supplies display texts.
         */
        public enum Type {
            NOTIFY,
            INTELLIGENT_REMINDER,
            ACTIVATE_CHANNEL,
            WAIT,
            MOVE,
            WORK,
            POSE,
            CLEAR_CHANNEL;

            public String label() {
                return switch (this) {
                    case NOTIFY -> "\u901a\u77e5";
                    case INTELLIGENT_REMINDER -> "\u667a\u80fd\u63d0\u9192";
                    case ACTIVATE_CHANNEL -> "\u6fc0\u6d3b\u4fe1\u9053";
                    case WAIT -> "\u7b49\u5f85";
                    case MOVE -> "\u4f4d\u79fb";
                    case WORK -> "\u5de5\u4f5c";
                    case POSE -> "\u59ff\u52bf";
                    case CLEAR_CHANNEL -> "\u6e05\u7a7a\u4fe1\u9053";
                };
            }
        }
    }

    /**
     * A dispatch profile keyed by an immutable string, with four permission flags that start
     * false, a per-item count floored at 1 and a cooldown floored at 0.
     */
    public static final class LogisticsProfile {
        private final String key;
        private String name = "";
        private String dispatchBindingKey = "";
        private String allowedConfigs = "";
        private boolean agentVisible;
        private boolean allowRawItemSyntax;
        private boolean allowCountOverride;
        private boolean allowAddressOverride;
        /**
         * At least 1 through the setter, the encoder and the decoder.
         */
        private int maxCountPerItem = 64;
        private int cooldownTicks = 20;
        private ConfirmationPolicy confirmationPolicy = ConfirmationPolicy.ALWAYS;

        public LogisticsProfile(String key) { this.key = bounded(key, MAX_SHORT_TEXT); }

        public LogisticsProfile copy() {
            var result = new LogisticsProfile(this.key);
            result.name = this.name;
            result.dispatchBindingKey = this.dispatchBindingKey;
            result.allowedConfigs = this.allowedConfigs;
            result.agentVisible = this.agentVisible;
            result.allowRawItemSyntax = this.allowRawItemSyntax;
            result.allowCountOverride = this.allowCountOverride;
            result.allowAddressOverride = this.allowAddressOverride;
            result.maxCountPerItem = this.maxCountPerItem;
            result.cooldownTicks = this.cooldownTicks;
            result.confirmationPolicy = this.confirmationPolicy;
            return result;
        }

        public String key() { return this.key; }
        public String name() { return this.name; }
        public void setName(String value) { this.name = bounded(value, MAX_SHORT_TEXT); }
        public String dispatchBindingKey() { return this.dispatchBindingKey; }
        public void setDispatchBindingKey(String value) {
            this.dispatchBindingKey = bounded(value, MAX_SHORT_TEXT);
        }
        public String allowedConfigs() { return this.allowedConfigs; }
        public void setAllowedConfigs(String value) {
            this.allowedConfigs = bounded(value, MAX_DESCRIPTION);
        }
        public boolean agentVisible() { return this.agentVisible; }
        public void setAgentVisible(boolean value) { this.agentVisible = value; }
        public boolean allowRawItemSyntax() { return this.allowRawItemSyntax; }
        public void setAllowRawItemSyntax(boolean value) { this.allowRawItemSyntax = value; }
        public boolean allowCountOverride() { return this.allowCountOverride; }
        public void setAllowCountOverride(boolean value) { this.allowCountOverride = value; }
        public boolean allowAddressOverride() { return this.allowAddressOverride; }
        public void setAllowAddressOverride(boolean value) { this.allowAddressOverride = value; }
        public int maxCountPerItem() { return this.maxCountPerItem; }
        public void setMaxCountPerItem(int value) { this.maxCountPerItem = Math.max(1, value); }
        public int cooldownTicks() { return this.cooldownTicks; }
        public void setCooldownTicks(int value) { this.cooldownTicks = Math.max(0, value); }
        public ConfirmationPolicy confirmationPolicy() { return this.confirmationPolicy; }
        public void setConfirmationPolicy(ConfirmationPolicy value) {
            this.confirmationPolicy = Objects.requireNonNullElse(value,
                    ConfirmationPolicy.ALWAYS);
        }
    }

    /**
     * A stock query profile keyed by an immutable string, with trigger and result binding keys, a
     * format text starting as "map", and settle and timeout tick counts each floored at 1.
     */
    public static final class StockProfile {
        private final String key;
        private String name = "";
        private String triggerBindingKey = "";
        private String resultBindingKey = "";
        private String expectedFormat = "map";
        private String componentLabels = "";
        private boolean agentVisible;
        private boolean allowValueDisclosure;
        /**
         * Defaults are 8 settle ticks and 100 timeout ticks; the setter, encode and decode all
         * raise 0 or negatives to 1.
         */
        private int settleTicks = 8;
        private int timeoutTicks = 100;
        private ConfirmationPolicy confirmationPolicy = ConfirmationPolicy.ALWAYS;

        public StockProfile(String key) { this.key = bounded(key, MAX_SHORT_TEXT); }

        public StockProfile copy() {
            var result = new StockProfile(this.key);
            result.name = this.name;
            result.triggerBindingKey = this.triggerBindingKey;
            result.resultBindingKey = this.resultBindingKey;
            result.expectedFormat = this.expectedFormat;
            result.componentLabels = this.componentLabels;
            result.agentVisible = this.agentVisible;
            result.allowValueDisclosure = this.allowValueDisclosure;
            result.settleTicks = this.settleTicks;
            result.timeoutTicks = this.timeoutTicks;
            result.confirmationPolicy = this.confirmationPolicy;
            return result;
        }

        public String key() { return this.key; }
        public String name() { return this.name; }
        public void setName(String value) { this.name = bounded(value, MAX_SHORT_TEXT); }
        public String triggerBindingKey() { return this.triggerBindingKey; }
        public void setTriggerBindingKey(String value) {
            this.triggerBindingKey = bounded(value, MAX_SHORT_TEXT);
        }
        public String resultBindingKey() { return this.resultBindingKey; }
        public void setResultBindingKey(String value) {
            this.resultBindingKey = bounded(value, MAX_SHORT_TEXT);
        }
        public String expectedFormat() { return this.expectedFormat; }
        public void setExpectedFormat(String value) {
            this.expectedFormat = bounded(value, MAX_SHORT_TEXT);
        }
        public String componentLabels() { return this.componentLabels; }
        public void setComponentLabels(String value) {
            this.componentLabels = bounded(value, MAX_DESCRIPTION);
        }
        public boolean agentVisible() { return this.agentVisible; }
        public void setAgentVisible(boolean value) { this.agentVisible = value; }
        public boolean allowValueDisclosure() { return this.allowValueDisclosure; }
        public void setAllowValueDisclosure(boolean value) { this.allowValueDisclosure = value; }
        public int settleTicks() { return this.settleTicks; }
        public void setSettleTicks(int value) { this.settleTicks = Math.max(1, value); }
        public int timeoutTicks() { return this.timeoutTicks; }
        public void setTimeoutTicks(int value) { this.timeoutTicks = Math.max(1, value); }
        public ConfirmationPolicy confirmationPolicy() { return this.confirmationPolicy; }
        public void setConfirmationPolicy(ConfirmationPolicy value) {
            this.confirmationPolicy = Objects.requireNonNullElse(value,
                    ConfirmationPolicy.ALWAYS);
        }
    }
}
