/*
 * Gives optional access to the sub-levels of the mod with id "sable" by reflecting on a bridge
 * class, so this class makes no direct reference to that mod's types. isAvailable gates every call
 * by checking that the mod is loaded and that the bridge class can be found. listStructures and
 * resolve then invoke the bridge's static list and resolve methods. On any failure or unexpected
 * return type they fall back to an empty list or EntryTarget.MISSING.
 */
package com.daltedex.maid.compat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class StructureMoveCompat {

    private static final String BRIDGE =
        "com.daltedex.maid.compat.sable.SableStructureAccess";

    /**
     * Result of resolving a structure: where to walk or teleport, whether the origin is already
     * inside, whether the target is a seat and which block it is, and an edge point near the
     * origin. MISSING marks a failed lookup, with every field null or false.
     */
    public record EntryTarget(
        @Nullable Vec3 walkTarget,
        @Nullable Vec3 teleportTarget,
        boolean inside,
        boolean onSeat,
        @Nullable net.minecraft.core.BlockPos seatPos,
        @Nullable Vec3 edgeApproach) {

        public static final EntryTarget MISSING =
            new EntryTarget(null, null, false, false, null, null);

        @Nullable
        public Vec3 walkTarget() {
            return walkTarget;
        }

        @Nullable
        public Vec3 teleportTarget() {
            return teleportTarget;
        }

        @Nullable
        public net.minecraft.core.BlockPos seatPos() {
            return seatPos;
        }

        @Nullable
        public Vec3 edgeApproach() {
            return edgeApproach;
        }
    }

    public record StructureOption(String id, String name) {
        /**
         * Prefers a non-blank name, then the id cut to eight characters plus an ellipsis, so a
         * 36-character UUID shows only its first eight. With neither, it returns a fixed
         * placeholder.
         */
        public String displayLabel() {
            if (name != null && !name.isBlank()) return name;
            if (id != null && !id.isBlank()) {
                return id.length() <= 8 ? id : id.substring(0, 8) + "…";
            }
            return "未命名";
        }
    }

    private StructureMoveCompat() {}

    public static boolean isAvailable() {
        // Looks the bridge up without initializing it; any throwable, including a linkage error,
        // counts as unavailable.
        try {
            return ModList.get().isLoaded("sable")
                && Class.forName(BRIDGE, false,
                    StructureMoveCompat.class.getClassLoader()) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public static List<StructureOption> listStructures(Level level) {
        if (!isAvailable() || level == null) return List.of();
        try {
            Class<?> bridge = Class.forName(BRIDGE);
            Object result = bridge.getMethod("list", Level.class).invoke(null, level);
            if (!(result instanceof List<?> raw)) return List.of();
            List<StructureOption> out = new ArrayList<>(raw.size());
            for (Object o : raw) {
                if (o instanceof StructureOption option) out.add(option);
            }
            // Sorts by label ignoring case, and the id breaks ties between structures with the
            // same label.
            out.sort(Comparator
                .comparing(StructureOption::displayLabel, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(StructureOption::id));
            return out;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    public static EntryTarget resolve(ServerLevel level, String nameOrUuid, Vec3 from) {
        if (!isAvailable() || level == null || nameOrUuid == null
            || nameOrUuid.isBlank()) {
            return EntryTarget.MISSING;
        }
        try {
            Class<?> bridge = Class.forName(BRIDGE);
            Object result = bridge.getMethod("resolve", ServerLevel.class, String.class, Vec3.class)
                .invoke(null, level, nameOrUuid.strip(), from);
            // A bridge result of any other type is treated as a failed lookup.
            return result instanceof EntryTarget t ? t : EntryTarget.MISSING;
        } catch (Throwable ignored) {
            return EntryTarget.MISSING;
        }
    }
}
