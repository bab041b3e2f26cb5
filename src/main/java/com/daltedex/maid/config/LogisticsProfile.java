/*
 * Immutable dispatch profile whose compact constructor validates and normalizes its fields before
 * the record exists. A built instance has a stripped, non-empty name, a duplicate-free list of
 * stripped config names, and a count limit and cooldown inside fixed bounds. Invalid input throws,
 * so no partly checked profile is ever returned.
 */
package com.daltedex.maid.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record LogisticsProfile(UUID profileId,
        String name,
        UUID dispatchBindingId,
        boolean enabled,
        boolean agentVisible,
        ConfirmationPolicy confirmationPolicy,
        List<String> allowedNamedConfigs,
        boolean allowRawItemSyntax,
        boolean allowCountOverride,
        int maxCountPerItem,
        boolean allowAddressOverride,
        int cooldownTicks) {
    public LogisticsProfile {
        ChannelBinding.requireUuid(profileId, "profileId");
        ChannelBinding.requireUuid(dispatchBindingId, "dispatchBindingId");
        name = AfnConfigLimits.boundedText(Objects.requireNonNull(name, "name").strip(), AfnConfigLimits.HARD_MAX_NAME_CODEPOINTS,
                "logistics profile name");
        // Emptiness is tested after stripping, so a name of only spaces is rejected.
        if (name.isEmpty()) {
            throw new IllegalArgumentException("logistics profile name must not be empty");
        }
        Objects.requireNonNull(confirmationPolicy, "confirmationPolicy");
        // Copying first fixes the list before the size cap is checked; List.copyOf also throws on
        // null entries.
        allowedNamedConfigs = List.copyOf(Objects.requireNonNull(allowedNamedConfigs, "allowedNamedConfigs"));
        if (allowedNamedConfigs.size() > AfnConfigLimits.HARD_MAX_ALLOWED_LOGISTICS_CONFIGS) {
            throw new IllegalArgumentException("Too many allowed logistics configurations");
        }
        var unique = new HashSet<String>();
        var normalized = new ArrayList<String>(allowedNamedConfigs.size());
        for (String config : allowedNamedConfigs) {
            String checked = AfnConfigLimits.boundedText(
                    Objects.requireNonNull(config, "allowed named config").strip(), 96, "allowed named config");
            // Duplicates are judged after stripping, so "a" and " a " collide and throw; add
            // returns false on a repeat.
            if (checked.isEmpty() || !unique.add(checked)) {
                throw new IllegalArgumentException("Allowed logistics configuration names must be unique and non-empty");
            }
            normalized.add(checked);
        }
        // The stored list keeps the caller's order but holds the stripped names, immutably.
        allowedNamedConfigs = List.copyOf(normalized);
        // maxCountPerItem spans 1 to 1000000; cooldownTicks may be 0.
        AfnConfigLimits.bounded(maxCountPerItem, 1, 1000000, "maxCountPerItem");
        AfnConfigLimits.bounded(cooldownTicks, 0, 1728000, "logistics cooldownTicks");
    }
}
