/*
 * Immutable record linking a maid to one channel, whose compact constructor validates and rewrites
 * every component. Ids must be non-nil and the generation positive. Text is bounded, and frequency
 * stacks are stored as single-item copies. When the policy does not allow logistics dispatch, the
 * mode, policy flags and disclosure flag are recomputed from the read and write permissions. The
 * steady output is always discarded, and the final mode must be able to receive and send for
 * whatever the policy allows.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelMode;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/** Authorization and presentation binding between a maid and one channel. */
public record ChannelBinding(
        UUID bindingId,
        UUID channelId,
        long generation,
        String alias,
        String description,
        ItemStack firstFrequency,
        ItemStack secondFrequency,
        ChannelMode mode,
        ChannelValueHint valueHint,
        BindingPolicy policy,
        boolean agentVisible,
        boolean allowValueDisclosure,
        boolean longSignalEnabled,
        java.util.Optional<ChannelTransmission> steadyOutput
) {
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    public ChannelBinding {
        requireUuid(bindingId, "bindingId");
        requireUuid(channelId, "channelId");
        if (generation < 1L)
            throw new IllegalArgumentException("binding generation must be positive");
        // The alias is stripped before bounding, so a whitespace-only alias is rejected as empty.
        alias = AfnConfigLimits.boundedText(Objects.requireNonNull(alias, "alias").strip(),
                AfnConfigLimits.HARD_MAX_ALIAS_CODEPOINTS, "binding alias");
        if (alias.isEmpty()) throw new IllegalArgumentException("binding alias must not be empty");
        description = AfnConfigLimits.boundedText(Objects.requireNonNull(description, "description"),
                AfnConfigLimits.HARD_MAX_DESCRIPTION_CODEPOINTS, "binding description");
        firstFrequency = frequencySnapshot(firstFrequency);
        secondFrequency = frequencySnapshot(secondFrequency);
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(valueHint, "valueHint");
        Objects.requireNonNull(policy, "policy");
        // Example: read allowed, write denied and disclosure requested give RECEIVE with
        // disclosure. Adding write gives TRANSCEIVE. The rebuilt policy passes the disclosure
        // result as its first flag, the write permission as the next four and false as the sixth,
        // and keeps the three confirmation settings.
        if (!policy.allowLogisticsDispatch()) {
            // Without logistics dispatch, mode and policy are derived from the read and write permissions.
            boolean normalizedDisclosure = policy.allowRead() && allowValueDisclosure;
            boolean normalizedWrite = policy.allowWrite();
            ChannelMode normalizedMode = normalizedDisclosure && normalizedWrite ? ChannelMode.TRANSCEIVE
                    : normalizedWrite ? ChannelMode.SEND : ChannelMode.RECEIVE;
            policy = new BindingPolicy(normalizedDisclosure, normalizedWrite, normalizedWrite,
                    normalizedWrite, normalizedWrite, false, policy.writeConfirmation(),
                    policy.pulseConfirmation(), policy.clearConfirmation());
            mode = normalizedMode;
            allowValueDisclosure = normalizedDisclosure;
        }
        Objects.requireNonNull(steadyOutput, "steadyOutput");
        // A steady output is never retained by the binding.
        steadyOutput = java.util.Optional.empty();
        // These checks run on the final, possibly recomputed, mode and policy.
        if (policy.allowRead() && !mode.canReceive())
            throw new IllegalArgumentException("Readable binding must receive");
        if ((policy.allowWrite() || policy.allowPulse() || policy.allowClear()
                || policy.allowLogisticsDispatch()) && !mode.canSend())
            throw new IllegalArgumentException("Mutating binding must send");
    }

    /**
     * Returns copies so callers cannot change the stored stacks.
     */
    public ItemStack firstFrequency() { return firstFrequency.copy(); }
    public ItemStack secondFrequency() { return secondFrequency.copy(); }

    /**
     * Random ids, generation 1, receive-only mode, DENY_ALL policy and every flag off; the alias
     * must still be non-blank.
     */
    public static ChannelBinding safeDefault(String alias) {
        return new ChannelBinding(nonZeroRandomUuid(), nonZeroRandomUuid(), 1L,
                alias, "", ItemStack.EMPTY, ItemStack.EMPTY, ChannelMode.RECEIVE,
                ChannelValueHint.ANY, BindingPolicy.DENY_ALL, false, false, false,
                java.util.Optional.empty());
    }

    /**
     * An empty stack is stored as ItemStack.EMPTY; any other stack is copied with its count set to
     * 1.
     */
    private static ItemStack frequencySnapshot(ItemStack source) {
        Objects.requireNonNull(source, "frequency stack");
        if (source.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = source.copy();
        copy.setCount(1);
        return copy;
    }

    public static void requireUuid(UUID value, String field) {
        if (value == null || NIL_UUID.equals(value))
            throw new IllegalArgumentException(field + " must be a non-nil UUID");
    }

    public static UUID nonZeroRandomUuid() {
        UUID id;
        // Retries until the random id differs from the value requireUuid rejects.
        do id = UUID.randomUUID(); while (NIL_UUID.equals(id));
        return id;
    }
}
