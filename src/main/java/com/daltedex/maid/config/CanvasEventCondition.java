/*
 * Turns periodic snapshots of the owner and maid into one-shot event signals for workflow graph
 * nodes. kind maps an EVENT node's type to an event kind, and ownedBy and hasOwnedEvent decide
 * which nodes belong to a rule. poll is then called repeatedly with a fresh Snapshot and returns a
 * JSON text value only on the poll where the event fires. The instance fields carry state from one
 * poll to the next, so successive polls on one instance are treated as samples of the same event.
 * The first poll after creation or a reset only records a baseline and never fires.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelValue;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.DoublePredicate;
import java.util.function.Function;

/** Native Minecraft event sources owned by one visual workflow. */
public final class CanvasEventCondition {
    public enum Kind { TIME, LOCATION, OWNER_HURT, OWNER_HUNGER, OWNER_LOW_HEALTH, MAID_NEARBY }
    public record Damage(long serial, float amount) {}
    /**
     * nearbyMaid receives a search radius and reports whether another maid is within it; damage
     * lists hits tagged with serials that poll compares against the last one it saw.
     */
    public record Snapshot(long dayTime, boolean ownerAvailable, boolean ownerSameLevel, double maidX, double maidY,
                           double maidZ, double ownerHealth, int ownerFood, List<Damage> damage,
                           DoublePredicate nearbyMaid) {}

    /**
     * Stays false until one poll has completed with a known kind and an available owner; while it
     * is false, no event kind can fire.
     */
    private boolean initialized;
    /**
     * Whether the level condition held on the previous poll, used to fire only on a false-to-true
     * change.
     */
    private boolean active;
    private long previousTime;
    /**
     * Highest damage serial already seen, so the same hit is not reported on two polls.
     */
    private long damageSerial;

    public static Optional<Kind> kind(CanvasGraph.Node node) {
        if (node == null || node.kind() != CanvasGraph.Kind.EVENT) return Optional.empty();
        // Matching is case-insensitive on the node's type, so "owner_hurt" gives OWNER_HURT; any
        // other type yields empty rather than throwing.
        try { return Optional.of(Kind.valueOf(node.type().toUpperCase(Locale.ROOT))); }
        catch (IllegalArgumentException unknown) { return Optional.empty(); }
    }
    public static boolean ownedBy(CanvasGraph.Node node, UUID ownerRuleKey) {
        try {
            var owner = node.config().get("ownerRuleKey");
            // A missing or blank ownerRuleKey means the node belongs to every rule; a non-string
            // value, or a null key when a value is set, lands in the catch and counts as not
            // owned.
            return owner == null || owner.getAsString().isBlank() || owner.getAsString().equals(ownerRuleKey.toString());
        } catch (RuntimeException ignored) {
            return false;
        }
    }
    public static boolean hasOwnedEvent(CanvasGraph graph, UUID ownerRuleKey) {
        return graph.hasExplicitEdges() && graph.nodes().stream()
                .anyMatch(node -> kind(node).isPresent() && ownedBy(node, ownerRuleKey));
    }

    public Optional<ChannelValue> poll(CanvasGraph.Node node, Snapshot sample,
            Function<String, Optional<ChannelValue>> channelResolver) {
        Kind kind = kind(node).orElse(null);
        // Computed before any early return, so even a skipped poll advances past the hits in this
        // sample; with no hits it keeps the stored serial.
        long latestDamage = sample.damage().stream().mapToLong(Damage::serial).max().orElse(damageSerial);
        if (kind == null || !sample.ownerAvailable()) {
            // Dropping initialized makes the next good poll a baseline again, so a time crossing
            // or level change that happened while the owner was away does not fire.
            initialized = false;
            damageSerial = latestDamage;
            return Optional.empty();
        }
        JsonObject config = node.config();
        // Defaults differ by kind: 6 for OWNER_HUNGER, 10 for OWNER_LOW_HEALTH, and 1 otherwise,
        // which only OWNER_HURT reads.
        Double threshold = number(config, "threshold", kind == Kind.OWNER_HUNGER ? 6.0
                : kind == Kind.OWNER_LOW_HEALTH ? 10.0 : 1.0, channelResolver);
        boolean fires = false, level = false;
        double amount = 0;
        switch (kind) {
            case TIME -> {
                // Named modes map to fixed tick values; any other mode reads timeTicks, which may
                // be an expression or a channel reference.
                String ticks = switch (text(config, "timeMode", "CUSTOM")) { case "DAY" -> "1000"; case "NOON" -> "6000";
                    case "NIGHT" -> "13000"; default -> text(config, "timeTicks", "6000"); };
                Integer time = ChannelExpr.resolveInt(ticks, Optional.empty(), channelResolver);
                // A target of 24000 wraps to 0. The crossing is checked between the previous and
                // the current day time, so a poll that jumps past the target still fires once.
                if (time != null && time >= 0 && time <= 24000) fires = initialized && crossedTime(previousTime, sample.dayTime(), time % 24000);
                amount = Math.floorMod(sample.dayTime(), 24000);
            }
            case LOCATION -> {
                // location must split into exactly three non-blank parts, such as "[10, 64, -3]";
                // otherwise the event never becomes active.
                var parts = ChannelExpr.components(text(config, "location", ""), 3);
                Double radius = number(config, "radius", 8.0, channelResolver);
                if (!parts.isEmpty() && radius != null && radius >= 0 && radius <= 256) {
                    Double x = ChannelExpr.resolveDouble(parts.get(0), Optional.empty(), channelResolver);
                    Double y = ChannelExpr.resolveDouble(parts.get(1), Optional.empty(), channelResolver);
                    Double z = ChannelExpr.resolveDouble(parts.get(2), Optional.empty(), channelResolver);
                    if (x != null && y != null && z != null) {
                        double dx = sample.maidX() - x, dy = sample.maidY() - y, dz = sample.maidZ() - z;
                        amount = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // amount is the straight-line distance to the point: the maid at (13, 64,
                        // 1) and the point (10, 64, -3) give 5, inside the default radius of 8.
                        level = amount <= radius;
                    }
                }
            }
            case OWNER_HURT -> {
                // Only damage entries newer than the last seen serial count as a new hit.
                if (initialized && threshold != null && threshold >= 0)
                    for (Damage hit : sample.damage()) if (hit.serial() > damageSerial && hit.amount() >= threshold && hit.amount() > 0) {
                        // Several new hits in one sample fire once, reporting the largest amount.
                        fires = true; amount = Math.max(amount, hit.amount()); }
            }
            // Food is only compared when the threshold lies in the 0 to 20 range.
            case OWNER_HUNGER -> { amount = sample.ownerFood(); level = threshold != null && threshold >= 0 && threshold <= 20
                    && amount <= threshold; }
            case OWNER_LOW_HEALTH -> { amount = sample.ownerHealth(); level = threshold != null && threshold >= 0 && amount <= threshold; }
            case MAID_NEARBY -> { Double radius = number(config, "radius", 8.0, channelResolver);
                level = radius != null && radius >= 0 && radius <= 64 && sample.nearbyMaid().test(radius);
                amount = level ? 1 : 0; }
        }
        // Level kinds are edge-triggered. With hunger at 7, 6, 5 and threshold 6, only the poll
        // that reads 6 fires, and it won't fire again until a poll reads above 6.
        if (kind != Kind.TIME && kind != Kind.OWNER_HURT) fires = initialized && level && !active;
        // State is updated whether or not the event fired, so the next poll compares against this
        // sample.
        initialized = true; active = level; previousTime = sample.dayTime(); damageSerial = latestDamage;
        if (!fires) return Optional.empty();
        JsonObject data = new JsonObject();
        // The payload is JSON text with the kind in lower case, the measured amount, the time of
        // day within 0..23999 and the maid position.
        data.addProperty("event_type", kind.name().toLowerCase(Locale.ROOT));
        data.addProperty("value", amount);
        data.addProperty("day_time", Math.floorMod(sample.dayTime(), 24000));
        data.addProperty("x", sample.maidX());
        data.addProperty("y", sample.maidY());
        data.addProperty("z", sample.maidZ());
        return Optional.of(ChannelValue.text(data.toString()));
    }

    /**
     * Returns whether the target tick of day was passed going from before to after. 5900 to 6100
     * with target 6000 is true within one day. 23900 to 24100 with target 0 spans a day boundary
     * and is true because 100 >= 0. Any gap covering a whole day is true, and time that doesn't
     * move forward never counts.
     */
    static boolean crossedTime(long before, long after, int target) {
        if (after <= before) return false;
        long beforeDay = Math.floorDiv(before, 24000), afterDay = Math.floorDiv(after, 24000);
        return beforeDay == afterDay ? Math.floorMod(before, 24000) < target && Math.floorMod(after, 24000) >= target
                : afterDay - beforeDay > 1 || Math.floorMod(before, 24000) < target || Math.floorMod(after, 24000) >= target;
    }
    private static String text(JsonObject config, String key, String fallback) {
        // A value that can't be read as a string yields "" rather than the fallback.
        try { return config.has(key) ? config.get(key).getAsString() : fallback; }
        catch (RuntimeException ignored) { return ""; }
    }
    private static Double number(JsonObject config, String key, double fallback,
            Function<String, Optional<ChannelValue>> resolver) {
        // The fallback is turned into text so it goes through the same expression resolution as a
        // configured value.
        return ChannelExpr.resolveDouble(text(config, key, Double.toString(fallback)), Optional.empty(), resolver);
    }
}
