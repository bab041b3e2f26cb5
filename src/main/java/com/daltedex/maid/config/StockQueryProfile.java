/*
 * Immutable description of a stock query: a trigger binding, a result binding, an expected result
 * format and ordered component labels. The compact constructor normalizes and checks the fields in
 * turn: name, format, labels, then the two tick windows. Any failure throws, so an existing
 * instance always satisfies every rule, including settleTicks below timeoutTicks.
 */
package com.daltedex.maid.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record StockQueryProfile(UUID profileId,
        String name,
        UUID triggerBindingId,
        UUID resultBindingId,
        boolean enabled,
        boolean agentVisible,
        boolean allowValueDisclosure,
        ConfirmationPolicy confirmationPolicy,
        ExpectedFormat expectedFormat,
        List<String> orderedComponentLabels,
        int settleTicks,
        int timeoutTicks) {
    /**
     * The format the query result is expected to take, chosen from three fixed shapes.
     */
    public enum ExpectedFormat {
        REAL_ARRAY,
        JSON,
        MAP
    }

    public StockQueryProfile {
        ChannelBinding.requireUuid(profileId, "profileId");
        ChannelBinding.requireUuid(triggerBindingId, "triggerBindingId");
        ChannelBinding.requireUuid(resultBindingId, "resultBindingId");
        name = AfnConfigLimits.boundedText(Objects.requireNonNull(name, "name").strip(), AfnConfigLimits.HARD_MAX_NAME_CODEPOINTS,
                "stock profile name");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("stock profile name must not be empty");
        }
        Objects.requireNonNull(confirmationPolicy, "confirmationPolicy");
        Objects.requireNonNull(expectedFormat, "expectedFormat");
        // The copy fixes the input before the cap check, and List.copyOf rejects null labels up
        // front.
        orderedComponentLabels = List.copyOf(Objects.requireNonNull(
                orderedComponentLabels, "orderedComponentLabels"));
        if (orderedComponentLabels.size() > AfnConfigLimits.HARD_MAX_ORDERED_COMPONENT_LABELS) {
            throw new IllegalArgumentException("Too many stock component labels");
        }
        var normalized = new ArrayList<String>(orderedComponentLabels.size());
        var unique = new HashSet<String>();
        // Labels are stripped, capped at 96 code points, and must be non-empty and unique after
        // stripping; their order is preserved.
        for (String label : orderedComponentLabels) {
            String checked = AfnConfigLimits.boundedText(
                    Objects.requireNonNull(label, "stock label").strip(), 96, "stock label");
            if (checked.isEmpty() || !unique.add(checked)) {
                throw new IllegalArgumentException("Stock component labels must be unique and non-empty");
            }
            normalized.add(checked);
        }
        // Stripped labels replace the input in an immutable list.
        orderedComponentLabels = List.copyOf(normalized);
        // settleTicks may be 0, but timeoutTicks must be at least 1.
        AfnConfigLimits.bounded(settleTicks, 0, 1200, "settleTicks");
        AfnConfigLimits.bounded(timeoutTicks, 1, 12000, "timeoutTicks");
        // The limit is strict. For example, settle 20 with timeout 20 throws, and settle 0 with
        // timeout 1 is the smallest accepted pair.
        if (settleTicks >= timeoutTicks) {
            throw new IllegalArgumentException("settleTicks must be below timeoutTicks");
        }
    }
}
