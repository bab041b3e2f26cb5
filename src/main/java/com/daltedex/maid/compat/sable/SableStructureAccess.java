/*
 * Implements the static list and resolve methods that StructureMoveCompat reaches by reflection,
 * reading sub-levels directly. resolve matches a sub-level, then picks an entry point: the best
 * seat block if there is one, otherwise a point above the structure's floor centre. Plot-local
 * coordinates are converted to world space through the sub-level's logical pose. Seat positions
 * are scanned from the plot's loaded chunks, or from its bounds if that finds none. They are
 * cached per sub-level UUID in a shared concurrent map until the entry ages out.
 */
package com.daltedex.maid.compat.sable;

import com.daltedex.maid.TouhouLittleMaidAfn;
import com.daltedex.maid.compat.StructureMoveCompat;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SableStructureAccess {

    /**
     * Age limit for a non-empty seat scan; an empty scan is retried after only 20 ticks (see
     * localSeats).
     */
    private static final long SEAT_RESCAN_INTERVAL_TICKS = 200L;
    /**
     * Every scan stops once this many seats are collected, which bounds both scan cost and cache
     * size.
     */
    private static final int MAX_SEATS_PER_STRUCTURE = 64;

    /**
     * Seat block in plot-local coordinates with its priority, where 0 ranks above 1.
     */
    private record CachedSeat(BlockPos local, int priority) {}
    private record SeatCache(List<CachedSeat> seats, long scannedAtTick) {}

    /**
     * Keyed by sub-level UUID, shared across calls, and wiped whole once it grows past 256
     * entries.
     */
    private static final Map<UUID, SeatCache> SEAT_CACHE = new ConcurrentHashMap<>();

    private SableStructureAccess() {}

    public static List<StructureMoveCompat.StructureOption> list(Level level) {
        List<StructureMoveCompat.StructureOption> out = new ArrayList<>();
        if (level == null) return out;
        // Skips removed sub-levels and those without an id; a null name becomes an empty string,
        // so displayLabel falls back to the id.
        for (SubLevel s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (s == null || s.isRemoved()) continue;
            UUID id = s.getUniqueId();
            if (id == null) continue;
            String name = s.getName();
            out.add(new StructureMoveCompat.StructureOption(
                id.toString(), name == null ? "" : name));
        }
        return out;
    }

    public static StructureMoveCompat.EntryTarget resolve(ServerLevel level, String nameOrUuid, Vec3 from) {
        SubLevel structure = findByName(level, nameOrUuid, from);
        if (structure == null) return StructureMoveCompat.EntryTarget.MISSING;

        // The logical pose maps plot-local coordinates to world space; without it no position can
        // be converted.
        Pose3d logical = structure.logicalPose();
        if (logical == null) return StructureMoveCompat.EntryTarget.MISSING;

        boolean inside = isInside(structure, logical, from);

        SeatEntry seat = findBestSeat(level, structure, logical, from);
        Vec3 fallback = fallbackEntry(structure, logical);
        // Both targets get the same point: the seat when one exists, otherwise the fallback above
        // the floor.
        Vec3 walk = seat != null ? seat.world() : fallback;
        Vec3 tp = seat != null ? seat.world() : fallback;
        if (walk == null && tp == null) return StructureMoveCompat.EntryTarget.MISSING;

        AABB box = structure.boundingBox() == null ? null : structure.boundingBox().toMojang();
        return new StructureMoveCompat.EntryTarget(
            walk, tp, inside, seat != null,
            seat == null ? null : seat.worldBlock(),
            edgeApproach(box, from));
    }

    /**
     * Tries a UUID lookup first. Failing that, it matches each live sub-level by name or id
     * string, ignoring case; among several matches, the one whose bounding box is nearest the
     * origin by squared distance wins. A match without a box scores 0, so it wins unless an
     * earlier match also scored 0.
     */
    @Nullable
    private static SubLevel findByName(ServerLevel level, String nameOrUuid, Vec3 from) {
        String needle = nameOrUuid.strip();
        if (needle.isEmpty()) return null;

        SubLevelContainer container = SubLevelContainer.getContainer(level);

        try {
            // UUID.fromString throws IllegalArgumentException for non-UUID text, which simply
            // moves on to the name search.
            UUID asUuid = UUID.fromString(needle);
            SubLevel byId = container.getSubLevel(asUuid);
            if (byId != null && !byId.isRemoved()) return byId;
        } catch (IllegalArgumentException ignored) {}

        SubLevel best = null;
        double bestDistance = Double.MAX_VALUE;
        for (SubLevel s : container.getAllSubLevels()) {
            if (s == null || s.isRemoved()) continue;
            UUID id = s.getUniqueId();
            String name = s.getName();
            boolean match = needle.equalsIgnoreCase(name)
                || (id != null && needle.equalsIgnoreCase(id.toString()));
            if (!match) continue;
            AABB bounds = s.boundingBox() == null ? null : s.boundingBox().toMojang();
            double distance = bounds == null ? 0.0 : bounds.distanceToSqr(from);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = s;
            }
        }
        return best;
    }

    /**
     * Moves the origin into plot-local space and tests it against the plot bounds, widened by 1
     * below each minimum and 2 above each maximum. For bounds 0..9 on x, a local x from -1 to 11
     * passes. With no plot or empty bounds, the origin counts as outside.
     */
    private static boolean isInside(SubLevel structure, Pose3dc logical, Vec3 from) {
        LevelPlot plot = structure.getPlot();
        if (plot == null) return false;

        BoundingBox3ic localBounds = plot.getBoundingBox();
        if (localBounds != null && localBounds.volume() > 0) {
            Vec3 local = logical.transformPositionInverse(from);
            return local.x >= localBounds.minX() - 1
                && local.x <= localBounds.maxX() + 2
                && local.y >= localBounds.minY() - 1
                && local.y <= localBounds.maxY() + 2
                && local.z >= localBounds.minZ() - 1
                && local.z <= localBounds.maxZ() + 2;
        }
        return false;
    }

    /**
     * When the origin lies inside the box on x and z, it moves straight to the nearest vertical
     * face. For a box spanning 0..10 and origin (2, y, 7), the gaps are 2, 8, 7 and 3, giving (0,
     * y, 7); ties keep the earlier face in the order minX, maxX, minZ, maxZ. Outside, x and z are
     * clamped onto the box, so (15, y, -3) becomes (10, y, 0). The y value is always kept.
     */
    @Nullable
    private static Vec3 edgeApproach(AABB box, Vec3 from) {
        if (box == null || from == null) return null;
        boolean insideXZ = from.x >= box.minX && from.x <= box.maxX
            && from.z >= box.minZ && from.z <= box.maxZ;
        double x;
        double z;
        if (insideXZ) {
            double bestEdge = from.x - box.minX;
            x = box.minX;
            z = from.z;
            double edgeDistance = box.maxX - from.x;
            if (edgeDistance < bestEdge) {
                bestEdge = edgeDistance;
                x = box.maxX;
                z = from.z;
            }
            edgeDistance = from.z - box.minZ;
            if (edgeDistance < bestEdge) {
                bestEdge = edgeDistance;
                x = from.x;
                z = box.minZ;
            }
            edgeDistance = box.maxZ - from.z;
            if (edgeDistance < bestEdge) {
                x = from.x;
                z = box.maxZ;
            }
        } else {
            x = Math.max(box.minX, Math.min(box.maxX, from.x));
            z = Math.max(box.minZ, Math.min(box.maxZ, from.z));
        }
        return new Vec3(x, from.y, z);
    }

    private record SeatEntry(BlockPos local, BlockPos worldBlock, Vec3 world, int priority) {}

    /**
     * Projects each cached seat into world space twice. Its block centre gives the world block
     * reported as the seat, and a point 0.2 above the block's base gives the target position.
     */
    @Nullable
    private static SeatEntry findBestSeat(ServerLevel level, SubLevel structure, Pose3dc logical, Vec3 from) {
        List<CachedSeat> cached = localSeats(level, structure);
        if (cached.isEmpty()) return null;

        SeatEntry best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CachedSeat seat : cached) {
            Vec3 localCenter = new Vec3(
                seat.local().getX() + 0.5,
                seat.local().getY() + 0.5,
                seat.local().getZ() + 0.5);
            Vec3 worldCenter = logical.transformPosition(localCenter);
            BlockPos worldBlock = BlockPos.containing(worldCenter);

            Vec3 localFloor = new Vec3(
                seat.local().getX() + 0.5,
                seat.local().getY() + 0.2,
                seat.local().getZ() + 0.5);
            Vec3 world = logical.transformPosition(localFloor);

            double distance = world.distanceToSqr(from);
            SeatEntry entry = new SeatEntry(seat.local(), worldBlock, world, seat.priority());
            // lower priority value wins; ties go to the closer seat
            if (best == null
                || entry.priority() < best.priority()
                || (entry.priority() == best.priority() && distance < bestDistance)) {
                best = entry;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Prefers the centre of the plot bounds, 1.5 above their lowest layer, transformed to world
     * space: for local bounds 0..10 on x and z with minY 4, that point is (5, 5.5, 5). Otherwise
     * it uses the sub-level bounding box as is, centred 1.5 above its bottom. With neither, it
     * returns null.
     */
    @Nullable
    private static Vec3 fallbackEntry(SubLevel structure, Pose3dc logical) {
        LevelPlot plot = structure.getPlot();
        BoundingBox3ic localBounds = plot == null ? null : plot.getBoundingBox();
        if (localBounds != null && localBounds.volume() > 0) {
            Vec3 local = new Vec3(
                (localBounds.minX() + localBounds.maxX()) * 0.5,
                localBounds.minY() + 1.5,
                (localBounds.minZ() + localBounds.maxZ()) * 0.5);
            return logical.transformPosition(local);
        }
        AABB world = structure.boundingBox() == null ? null : structure.boundingBox().toMojang();
        if (world == null) return null;
        return new Vec3(world.getCenter().x, world.minY + 1.5, world.getCenter().z);
    }

    /**
     * Serves cached seats while they are younger than their age limit: 20 ticks for an empty
     * result, SEAT_RESCAN_INTERVAL_TICKS otherwise. An empty scan taken at tick 1000 is served
     * through tick 1019 and rescanned at tick 1020. A sub-level without a UUID cannot be cached
     * and gets no seats.
     */
    private static List<CachedSeat> localSeats(ServerLevel level, SubLevel subLevel) {
        UUID id = subLevel.getUniqueId();
        if (id == null) return List.of();
        long now = level.getGameTime();
        SeatCache cached = SEAT_CACHE.get(id);
        long maxAge = (cached != null && cached.seats().isEmpty()) ? 20L : SEAT_RESCAN_INTERVAL_TICKS;
        if (cached != null && now - cached.scannedAtTick() < maxAge) {
            return cached.seats();
        }

        List<CachedSeat> scanned = scanSeats(level, subLevel);
        // On a miss, the log records the plot bounds and the loaded-chunk count, or -1 when there
        // is no plot.
        if (scanned.isEmpty()) {
            LevelPlot plot = subLevel.getPlot();
            BoundingBox3ic b = plot == null ? null : plot.getBoundingBox();
            Collection<PlotChunkHolder> holders = plot == null ? null : plot.getLoadedChunks();
            TouhouLittleMaidAfn.LOGGER.info(
                "SFN seat scan miss subLevel={} bounds={} chunks={}",
                subLevel.getName(),
                b == null ? "null"
                    : (b.minX() + "," + b.minY() + "," + b.minZ() + ".." + b.maxX() + "," + b.maxY() + "," + b.maxZ()),
                holders == null ? -1 : holders.size());
        } else {
            TouhouLittleMaidAfn.LOGGER.info(
                "SFN seat scan hit count={} first={} prio={}",
                scanned.size(), scanned.get(0).local(), scanned.get(0).priority());
        }
        SEAT_CACHE.put(id, new SeatCache(scanned, now));
        // Past 256 entries, the whole map is cleared and only the current entry is put back, which
        // keeps its size bounded.
        if (SEAT_CACHE.size() > 256) {
            SEAT_CACHE.clear();
            SEAT_CACHE.put(id, new SeatCache(scanned, now));
        }
        return scanned;
    }

    /**
     * Walks the bounds only when the loaded chunks yield nothing. The walk runs forward from the
     * minimum corner and, if that finds nothing, backward from the maximum corner. Each walk stops
     * after 512000 positions, so on a larger plot the backward pass reaches blocks the forward one
     * never visited.
     */
    private static List<CachedSeat> scanSeats(ServerLevel level, SubLevel subLevel) {
        List<CachedSeat> seats = new ArrayList<>();
        LevelPlot plot = subLevel.getPlot();
        if (plot == null) return seats;
        collectSeatsFromChunks(plot, seats);
        if (!seats.isEmpty()) return seats;
        BoundingBox3ic bounds = plot.getBoundingBox();
        if (bounds == null || bounds.volume() <= 0) return seats;

        collectSeats(level, plot, bounds, seats, false);
        if (seats.isEmpty()) collectSeats(level, plot, bounds, seats, true);
        return seats;
    }

    /**
     * Reads states straight from each loaded chunk section, skipping missing and all-air sections.
     * A position is the chunk's minimum x and z plus the in-section offset, with the section's y
     * index shifted left by 4: section y 2 starts at block y 32. The return on reaching the cap
     * ends the whole scan.
     */
    private static void collectSeatsFromChunks(LevelPlot plot, List<CachedSeat> seats) {
        Collection<PlotChunkHolder> holders = plot.getLoadedChunks();
        if (holders == null) return;
        for (PlotChunkHolder holder : holders) {
            if (holder == null) continue;
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) continue;
            LevelChunkSection[] sections = chunk.getSections();
            int baseX = chunk.getPos().getMinBlockX();
            int baseZ = chunk.getPos().getMinBlockZ();
            for (int si = 0; si < sections.length; si++) {
                LevelChunkSection section = sections[si];
                if (section == null || section.hasOnlyAir()) continue;
                int baseY = chunk.getSectionYFromSectionIndex(si) << 4;
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            BlockState state = section.getBlockState(x, y, z);
                            int priority = seatPriority(state);
                            if (priority < 0) continue;
                            seats.add(new CachedSeat(
                                new BlockPos(baseX + x, baseY + y, baseZ + z), priority));
                            if (seats.size() >= MAX_SEATS_PER_STRUCTURE) return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Visits every position of the bounds, in reverse order when reverse is set. At each position
     * it checks the level's block state and, if that is not a seat, the embedded accessor at the
     * position relative to the plot's centre block. It stops after 512000 positions or
     * MAX_SEATS_PER_STRUCTURE seats and keeps whatever it found.
     */
    private static void collectSeats(
        ServerLevel level,
        LevelPlot plot,
        BoundingBox3ic bounds,
        List<CachedSeat> seats,
        boolean reverse
    ) {
        EmbeddedPlotLevelAccessor embedded = plot.getEmbeddedLevelAccessor();
        BlockPos centerBlock = plot.getCenterBlock();
        int scanned = 0;
        int sx = reverse ? bounds.maxX() : bounds.minX();
        int ex = reverse ? bounds.minX() : bounds.maxX();
        int sy = reverse ? bounds.maxY() : bounds.minY();
        int ey = reverse ? bounds.minY() : bounds.maxY();
        int sz = reverse ? bounds.maxZ() : bounds.minZ();
        int ez = reverse ? bounds.minZ() : bounds.maxZ();
        int dx = reverse ? -1 : 1;
        int dy = reverse ? -1 : 1;
        int dz = reverse ? -1 : 1;

        for (int x = sx; reverse ? x >= ex : x <= ex; x += dx) {
            for (int y = sy; reverse ? y >= ey : y <= ey; y += dy) {
                for (int z = sz; reverse ? z >= ez : z <= ez; z += dz) {
                    if (++scanned > 512000) return;
                    BlockPos local = new BlockPos(x, y, z);
                    int priority = seatPriority(level.getBlockState(local));
                    if (priority < 0 && embedded != null && centerBlock != null) {
                        BlockPos embeddedPos = local.subtract(centerBlock);
                        priority = seatPriority(embedded.getBlockState(embeddedPos));
                    }
                    if (priority >= 0) {
                        seats.add(new CachedSeat(local.immutable(), priority));
                        if (seats.size() >= MAX_SEATS_PER_STRUCTURE) return;
                    }
                }
            }
        }
    }

    /**
     * Returns -1 for any non-seat. Blocks in the create namespace whose path ends in _seat rank 0
     * when the path starts with red_, and 1 otherwise. Any other block whose class hierarchy
     * contains the named SeatBlock class ranks 0 if its path contains red, else 1; the name check
     * matches subclasses without importing the class.
     */
    private static int seatPriority(BlockState state) {
        if (state == null || state.isAir()) return -1;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id == null ? "" : id.getPath();
        String namespace = id == null ? "" : id.getNamespace();
        if ("create".equals(namespace) && path.endsWith("_seat")) {
            return path.startsWith("red_") ? 0 : 1;
        }
        for (Class<?> c = state.getBlock().getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if ("com.simibubi.create.content.contraptions.actors.seat.SeatBlock".equals(c.getName())) {
                return path.contains("red") ? 0 : 1;
            }
        }
        return -1;
    }
}
