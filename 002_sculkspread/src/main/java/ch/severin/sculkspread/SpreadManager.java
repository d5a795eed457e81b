/*
 * Grows sculk across each server level on its own schedule, driven by the end-of-tick level event.
 * On each tick it scans around players, registering sculk blocks as spread sources and sculk veins
 * as pending conversions. It then turns a budgeted number of due veins into sculk on the blocks
 * they cover, and lets one due source lay new vein faces nearby. Converted sculk becomes a new
 * source and new veins are queued, so the two stages feed each other. All bookkeeping for a level
 * lives in one LevelState shared by every step, and timing scales with the random tick speed game
 * rule.
 */
package ch.severin.sculkspread;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class SpreadManager {
    /**
     * Weak keys let a level's bookkeeping be dropped once nothing else references that level;
     * entries are created lazily on the first tick.
     */
    private static final Map<ServerLevel, LevelState> STATES = new WeakHashMap<>();

    /**
     * Half-extents for random sampling around each player; the periodic full scan uses half of
     * these, so it covers a 33 by 17 by 33 box.
     */
    private static final int DISCOVERY_RADIUS_XZ = 32;
    private static final int DISCOVERY_RADIUS_Y = 16;
    /**
     * Caps on tracked sources and queued veins bound memory; addActive and placeOrExtendVein stop
     * adding once they are reached.
     */
    private static final int MAX_ACTIVE_SCULK = 200_000;
    private static final int MAX_PENDING_VEINS = 100_000;
    /**
     * Upper bound on conversions per tick; the real budget is ceil(sqrt(speed)), so speed 3 gives
     * 2 and the cap of 24 only applies from speed 530 upward.
     */
    private static final int MAX_CONVERSIONS_PER_CYCLE = 24;
    /**
     * Also the offset processPendingVeins subtracts again, so a vein's effective due tick is its
     * enqueue tick plus a speed-based delay.
     */
    private static final int VEIN_BASE_DELAY_TICKS = 1800;
    private static final int SPREAD_BASE_DELAY_TICKS = 1800;
    /**
     * Spread looks for vein spots in a 5 by 5 by 5 cube around the source, 124 positions once the
     * source itself is excluded.
     */
    private static final int SPREAD_RADIUS = 2;
    private static final int MAX_VEINS_PER_ACTION = 2;
    /**
     * A cluster needs at least 16 connected sculk for a sensor and 32 for a shrieker; the chances
     * apply per conversion and the distances are horizontal radii checked by hasFeatureNearby.
     */
    private static final int SENSOR_CLUSTER_SIZE = 16;
    private static final int SHRIEKER_CLUSTER_SIZE = 32;
    private static final float SENSOR_CHANCE = 0.08F;
    private static final float SHRIEKER_CHANCE = 0.02F;
    private static final int SENSOR_MIN_DISTANCE = 6;
    private static final int SHRIEKER_MIN_DISTANCE = 12;
    /**
     * Caps the flood fill, so clusters larger than 96 blocks are measured as 96, which still
     * clears both size thresholds.
     */
    private static final int FEATURE_CLUSTER_SEARCH_LIMIT = 96;

    private SpreadManager() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are skipped; only server levels are grown.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // A speed of zero or below halts discovery, conversion and spread alike.
        int randomTickSpeed = level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        if (randomTickSpeed <= 0) {
            return;
        }

        // Order matters: discovery fills the queues and pending veins convert before sources
        // spread, and a freshly queued vein is never due in the same tick because its threshold
        // lies at least 5 ticks ahead.
        LevelState data = STATES.computeIfAbsent(level, ignored -> new LevelState());
        discoverNearbySculk(level, data, randomTickSpeed);
        processPendingVeins(level, data, randomTickSpeed);
        processActiveSculk(level, data, randomTickSpeed);
    }

    private static void discoverNearbySculk(ServerLevel level, LevelState data, int speed) {
        RandomSource random = level.random;
        for (ServerPlayer player : level.players()) {
            BlockPos origin = player.blockPosition();

            // Every 10 ticks do a full local scan so newly found sculk does not depend on random sampling alone.
            if ((level.getGameTime() % 10L) == 0L) {
                // Full scan: 33 x 17 x 33 = 18,513 positions per player, skipping any that lie in
                // unloaded chunks.
                BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
                for (int dx = -DISCOVERY_RADIUS_XZ / 2; dx <= DISCOVERY_RADIUS_XZ / 2; dx++) {
                    for (int dy = -DISCOVERY_RADIUS_Y / 2; dy <= DISCOVERY_RADIUS_Y / 2; dy++) {
                        for (int dz = -DISCOVERY_RADIUS_XZ / 2; dz <= DISCOVERY_RADIUS_XZ / 2; dz++) {
                            cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                            if (level.hasChunkAt(cursor)) {
                                discoverAt(level, data, cursor);
                            }
                        }
                    }
                }
            }

            // Samples scale with speed and are capped at 256: speed 3 gives 16 + 12 = 28, and
            // speed 60 or more gives 256. Offsets span the full radius, for example -32 to 32
            // horizontally.
            int samplesPerPlayer = Math.min(256, 16 + speed * 4);
            for (int i = 0; i < samplesPerPlayer; i++) {
                BlockPos pos = origin.offset(
                        random.nextInt(DISCOVERY_RADIUS_XZ * 2 + 1) - DISCOVERY_RADIUS_XZ,
                        random.nextInt(DISCOVERY_RADIUS_Y * 2 + 1) - DISCOVERY_RADIUS_Y,
                        random.nextInt(DISCOVERY_RADIUS_XZ * 2 + 1) - DISCOVERY_RADIUS_XZ
                );
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                discoverAt(level, data, pos);
            }
        }
    }

    /**
     * Sculk is registered as a source; a vein gets a due time only if it is not already queued, so
     * repeated discovery never pushes its schedule back.
     */
    private static void discoverAt(ServerLevel level, LevelState data, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(Blocks.SCULK)) {
            addActive(level, data, pos, level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING));
        } else if (state.is(Blocks.SCULK_VEIN)) {
            data.pendingVeins.putIfAbsent(pos.asLong(), level.getGameTime() + VEIN_BASE_DELAY_TICKS);
        }
    }

    /**
     * Performs at most one spread per call and at most one every 20 ticks across the whole level,
     * while pruning sources that are no longer sculk.
     */
    private static void processActiveSculk(ServerLevel level, LevelState data, int speed) {
        if (data.activeSculk.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        if (now < data.nextGlobalActionAt) {
            return;
        }

        // Iterates a snapshot because stale entries are removed from the set inside the loop.
        long[] active = data.activeSculk.toLongArray();
        RandomSource random = level.random;
        List<Long> dueSources = new ArrayList<>();
        for (long packed : active) {
            BlockPos source = BlockPos.of(packed);
            // Sources in unloaded chunks are dropped as well, not just those that stopped being
            // sculk; discovery can register them again later.
            if (!level.hasChunkAt(source) || !level.getBlockState(source).is(Blocks.SCULK)) {
                data.activeSculk.remove(packed);
                data.nextSpreadBySource.remove(packed);
                continue;
            }

            long due = data.nextSpreadBySource.getOrDefault(packed, 0L);
            // A due time of zero means the source has no schedule yet, so it is given one instead
            // of spreading immediately.
            if (due == 0L) {
                data.nextSpreadBySource.put(packed, now + nextSpreadDelay(random, speed));
            } else if (now >= due) {
                dueSources.add(packed);
            }
        }

        if (dueSources.isEmpty()) {
            return;
        }

        // One due source is chosen uniformly; the others stay due and compete again after the
        // 20-tick global pause.
        long packed = dueSources.get(random.nextInt(dueSources.size()));
        BlockPos source = BlockPos.of(packed);
        spreadFrom(level, data, source);
        data.nextSpreadBySource.put(packed, now + nextSpreadDelay(random, speed));
        data.nextGlobalActionAt = now + 20L;
    }

    private static long nextSpreadDelay(RandomSource random, int speed) {
        // The delay is 5400 divided by speed, rounded, and at least 2 ticks: speed 3 gives 1800,
        // speed 100 gives 54, and speed 5000 gives 1, which is raised to 2.
        return Math.max(2L, Math.round(5400.0 / Math.max(1, speed)));
    }

    private static void spreadFrom(ServerLevel level, LevelState data, BlockPos source) {
        List<VeinCandidate> candidates = new ArrayList<>();

        // Collect every open spot around the source that has an infectable neighbour face to attach a vein to.
        for (int dx = -SPREAD_RADIUS; dx <= SPREAD_RADIUS; dx++) {
            for (int dy = -SPREAD_RADIUS; dy <= SPREAD_RADIUS; dy++) {
                for (int dz = -SPREAD_RADIUS; dz <= SPREAD_RADIUS; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }

                    BlockPos veinPos = source.offset(dx, dy, dz);
                    if (!level.hasChunkAt(veinPos) || !canContainVein(level, veinPos, level.getBlockState(veinPos))) {
                        continue;
                    }

                    // Every face of an open spot is tried, so one spot can yield up to six
                    // candidates, one per solid neighbour.
                    for (Direction face : Direction.values()) {
                        BlockPos target = veinPos.relative(face);
                        BlockState targetState = level.getBlockState(target);
                        if (!isInfectable(level, target, targetState)) {
                            continue;
                        }
                        // face points from the vein into the target, so the check looks deeper
                        // into the solid along the same line.
                        if (wouldExceedThickness(level, target, face)) {
                            continue;
                        }
                        candidates.add(new VeinCandidate(veinPos.immutable(), target.immutable(), face));
                    }
                }
            }
        }

        // Shuffling before taking the first two successes stops spread from favouring the corner
        // the loops visit first.
        shuffle(level.random, candidates);
        int successes = 0;
        for (VeinCandidate candidate : candidates) {
            if (successes >= MAX_VEINS_PER_ACTION) {
                break;
            }
            // A candidate fails only when its spot no longer holds air, water, a vein or a
            // replaceable decoration.
            if (placeOrExtendVein(level, data, candidate)) {
                successes++;
            }
        }
    }

    /**
     * Returns true whenever the spot can hold a vein, including when the vein already had this
     * face, so such a candidate still counts toward the two-per-action limit.
     */
    private static boolean placeOrExtendVein(ServerLevel level, LevelState data, VeinCandidate candidate) {
        BlockState current = level.getBlockState(candidate.veinPos());
        BlockState vein;
        if (current.is(Blocks.SCULK_VEIN)) {
            vein = current;
        } else if (current.isAir() || isReplaceableSurfaceDecoration(level, candidate.veinPos(), current) || current.is(Blocks.WATER)) {
            // Decorations such as plants are broken without drops before the vein takes their
            // place.
            if (isReplaceableSurfaceDecoration(level, candidate.veinPos(), current)) {
                level.destroyBlock(candidate.veinPos(), false);
            }
            vein = Blocks.SCULK_VEIN.defaultBlockState();
            // Uses the state read before any destruction, so a water block or a waterlogged
            // decoration yields a waterlogged vein.
            if (current.getFluidState().is(Fluids.WATER)) {
                vein = vein.setValue(BlockStateProperties.WATERLOGGED, true);
            }
        } else {
            return false;
        }

        // The block is rewritten only when a face is actually added, which avoids a redundant
        // block update.
        if (!MultifaceBlock.hasFace(vein, candidate.face())) {
            vein = vein.setValue(MultifaceBlock.getFaceProperty(candidate.face()), true);
            level.setBlock(candidate.veinPos(), vein, Block.UPDATE_ALL);
        }

        // Once the queue holds 100,000 entries, new veins are still placed but not queued;
        // discovery can queue them later.
        if (data.pendingVeins.size() < MAX_PENDING_VEINS) {
            data.pendingVeins.putIfAbsent(candidate.veinPos().asLong(), level.getGameTime() + VEIN_BASE_DELAY_TICKS);
        }
        return true;
    }

    /**
     * Converts due veins up to the per-tick budget, taking positions in the map's iteration order.
     */
    private static void processPendingVeins(ServerLevel level, LevelState data, int speed) {
        if (data.pendingVeins.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        // Budget example: speed 3 gives ceil(1.73) = 2, speed 100 gives 10, and speed 530 or more
        // is capped at 24.
        int budget = Math.min(MAX_CONVERSIONS_PER_CYCLE, Math.max(1, (int) Math.ceil(Math.sqrt(speed))));
        // Keys are copied because entries are removed or rescheduled inside the loop.
        long[] positions = data.pendingVeins.keySet().toLongArray();
        int handled = 0;
        for (long packed : positions) {
            if (handled >= budget) {
                break;
            }

            long due = data.pendingVeins.get(packed);
            // Stored due times are enqueue tick plus 1800, so the threshold equals enqueue tick
            // plus this delay. At speed 3 that is the stored time itself; at speed 100 it is 54
            // ticks after queuing, and never less than 5.
            long acceleratedDelay = Math.max(5L, Math.round(5400.0 / Math.max(1, speed)));
            if (now < due - VEIN_BASE_DELAY_TICKS + acceleratedDelay) {
                continue;
            }

            BlockPos veinPos = BlockPos.of(packed);
            // Veins in unloaded chunks stay queued and do not use the budget.
            if (!level.hasChunkAt(veinPos)) {
                continue;
            }

            BlockState vein = level.getBlockState(veinPos);
            // A queued spot that is no longer a vein is forgotten.
            if (!vein.is(Blocks.SCULK_VEIN)) {
                data.pendingVeins.remove(packed);
                continue;
            }

            boolean converted = convertOneAttachedBlock(level, data, veinPos, vein);
            // The two-argument remove deletes the entry only if it still holds the old due time,
            // so a newer due time set by convertOneAttachedBlock for a vein that kept other faces
            // survives. A vein with no conversion is dropped with 25% chance and otherwise retried
            // 1800 ticks later.
            if (converted || level.random.nextFloat() < 0.25F) {
                data.pendingVeins.remove(packed, due);
            } else {
                data.pendingVeins.put(packed, now + VEIN_BASE_DELAY_TICKS);
            }
            // Only veins that reached a conversion attempt count against the budget.
            handled++;
        }
    }

    /**
     * Turns at most one covered block into sculk, trying faces in random order, and reports
     * whether it did.
     */
    private static boolean convertOneAttachedBlock(ServerLevel level, LevelState data, BlockPos veinPos, BlockState vein) {
        List<Direction> faces = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            if (MultifaceBlock.hasFace(vein, direction)) {
                faces.add(direction);
            }
        }
        shuffle(level.random, faces);

        for (Direction face : faces) {
            BlockPos target = veinPos.relative(face);
            BlockState targetState = level.getBlockState(target);
            if (!isInfectable(level, target, targetState)) {
                continue;
            }
            if (wouldExceedThickness(level, target, face)) {
                continue;
            }

            // The new sculk becomes a spread source at once and may seed a sensor or shrieker on
            // its cluster.
            level.setBlock(target, Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
            addActive(level, data, target, level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING));
            trySpawnColonyFeature(level, target);

            // The vein is read again because the conversion and any feature placed may have
            // changed it. Its face onto the converted block is cleared, and a vein left with no
            // faces is removed entirely.
            BlockState updated = level.getBlockState(veinPos);
            if (updated.is(Blocks.SCULK_VEIN) && MultifaceBlock.hasFace(updated, face)) {
                updated = updated.setValue(MultifaceBlock.getFaceProperty(face), false);
                if (!hasAnyFace(updated)) {
                    level.removeBlock(veinPos, false);
                } else {
                    level.setBlock(veinPos, updated, Block.UPDATE_ALL);
                    // A vein that keeps other faces is requeued with a fresh due time.
                    data.pendingVeins.put(veinPos.asLong(), level.getGameTime() + VEIN_BASE_DELAY_TICKS);
                }
            }

            // Occasionally push one extra layer deep, but only while the target still reaches open space within two blocks on the vein side.
            BlockPos secondLayer = target.relative(face);
            // secondLayer lies behind the target, away from the vein, while isSurfaceConnected
            // walks from the target back toward the vein side. The extra block, formed with 35%
            // chance, becomes a source but does not roll for a colony feature.
            if (level.random.nextFloat() < 0.35F && isInfectable(level, secondLayer, level.getBlockState(secondLayer)) && isSurfaceConnected(level, target, face.getOpposite())) {
                level.setBlock(secondLayer, Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
                addActive(level, data, secondLayer, level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING));
            }
            return true;
        }
        return false;
    }

    private static void trySpawnColonyFeature(ServerLevel level, BlockPos seed) {
        List<BlockPos> cluster = collectConnectedSculk(level, seed, FEATURE_CLUSTER_SEARCH_LIMIT);
        int size = cluster.size();
        if (size < SENSOR_CLUSTER_SIZE) {
            return;
        }

        RandomSource random = level.random;
        // One roll per conversion. For 16 to 31 blocks, a roll under 0.10 places a sensor. From 32
        // blocks, a roll under 0.02 places a shrieker and one from 0.02 up to 0.10 places a
        // sensor.
        float roll = random.nextFloat();
        boolean placeShrieker = size >= SHRIEKER_CLUSTER_SIZE && roll < SHRIEKER_CHANCE;
        boolean placeSensor = !placeShrieker && roll < SENSOR_CHANCE + SHRIEKER_CHANCE;
        if (!placeShrieker && !placeSensor) {
            return;
        }

        // Spots above random cluster members are tried until one meets the spacing rules; if none
        // does, nothing is placed.
        shuffle(random, cluster);
        for (BlockPos sculkPos : cluster) {
            BlockPos featurePos = sculkPos.above();
            if (!level.hasChunkAt(featurePos)) {
                continue;
            }

            BlockState existing = level.getBlockState(featurePos);
            if (!existing.isAir() && !isReplaceableSurfaceDecoration(level, featurePos, existing)) {
                continue;
            }
            if (!level.getBlockState(sculkPos).is(Blocks.SCULK)) {
                continue;
            }

            if (placeShrieker) {
                if (hasFeatureNearby(level, featurePos, Blocks.SCULK_SHRIEKER, SHRIEKER_MIN_DISTANCE)) {
                    continue;
                }
                if (isReplaceableSurfaceDecoration(level, featurePos, existing)) {
                    level.destroyBlock(featurePos, false);
                }
                BlockState shrieker = Blocks.SCULK_SHRIEKER.defaultBlockState().setValue(SculkShriekerBlock.CAN_SUMMON, true);
                level.setBlock(featurePos, shrieker, Block.UPDATE_ALL);
                return;
            }

            // Sensors keep 6 blocks away from other sensors but only 6 / 3 = 2 blocks away from
            // shriekers.
            if (hasFeatureNearby(level, featurePos, Blocks.SCULK_SENSOR, SENSOR_MIN_DISTANCE) || hasFeatureNearby(level, featurePos, Blocks.SCULK_SHRIEKER, SENSOR_MIN_DISTANCE / 3)) {
                continue;
            }
            if (isReplaceableSurfaceDecoration(level, featurePos, existing)) {
                level.destroyBlock(featurePos, false);
            }
            level.setBlock(featurePos, Blocks.SCULK_SENSOR.defaultBlockState(), Block.UPDATE_ALL);
            return;
        }
    }

    /**
     * Breadth-first flood fill over face-adjacent sculk from the seed, stopping once limit blocks
     * are collected; an empty list means the seed itself is not sculk.
     */
    private static List<BlockPos> collectConnectedSculk(ServerLevel level, BlockPos seed, int limit) {
        List<BlockPos> result = new ArrayList<>();
        if (!level.getBlockState(seed).is(Blocks.SCULK)) {
            return result;
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        LongOpenHashSet visited = new LongOpenHashSet();
        queue.add(seed.immutable());
        // Positions are marked visited when queued, so each is enqueued at most once.
        visited.add(seed.asLong());

        while (!queue.isEmpty() && result.size() < limit) {
            BlockPos pos = queue.removeFirst();
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(Blocks.SCULK)) {
                continue;
            }
            result.add(pos);

            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                long packed = next.asLong();
                if (visited.add(packed) && level.hasChunkAt(next) && level.getBlockState(next).is(Blocks.SCULK)) {
                    queue.addLast(next.immutable());
                }
            }
        }
        return result;
    }

    /**
     * Searches a cylinder: a horizontal disc tested by squared distance, spanning two blocks above
     * and below. Radius 6 scans 13 x 5 x 13 cells and keeps those with dx*dx + dz*dz at most 36.
     */
    private static boolean hasFeatureNearby(ServerLevel level, BlockPos center, Block feature, int radius) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int radiusSq = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dz * dz > radiusSq) {
                        continue;
                    }
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (level.hasChunkAt(cursor) && level.getBlockState(cursor).is(feature)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean wouldExceedThickness(ServerLevel level, BlockPos target, Direction inward) {
        // If the two blocks behind the target in the same direction are already sculk, converting the target would make a three-thick wall.
        return level.getBlockState(target.relative(inward)).is(Blocks.SCULK)
                && level.getBlockState(target.relative(inward, 2)).is(Blocks.SCULK);
    }

    /**
     * Walks up to two blocks from pos toward outward: open space returns true and anything other
     * than sculk returns false, so at most one sculk block may lie between pos and the opening.
     */
    private static boolean isSurfaceConnected(ServerLevel level, BlockPos pos, Direction outward) {
        BlockPos cursor = pos;
        for (int i = 0; i < 2; i++) {
            cursor = cursor.relative(outward);
            if (isOpen(level.getBlockState(cursor))) {
                return true;
            }
            if (!level.getBlockState(cursor).is(Blocks.SCULK)) {
                return false;
            }
        }
        return false;
    }

    private static boolean hasAnyFace(BlockState state) {
        for (Direction direction : Direction.values()) {
            if (MultifaceBlock.hasFace(state, direction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts the same states placeOrExtendVein can build on, so a collected candidate normally
     * succeeds.
     */
    private static boolean canContainVein(ServerLevel level, BlockPos pos, BlockState state) {
        return state.isAir()
                || state.is(Blocks.SCULK_VEIN)
                || isReplaceableSurfaceDecoration(level, pos, state)
                || state.is(Blocks.WATER);
    }

    /**
     * Bush blocks qualify regardless of fluid. Any other block must be breakable, with no
     * collision shape, no block entity and no fluid, and sculk sensors, shriekers and catalysts
     * are excluded.
     */
    private static boolean isReplaceableSurfaceDecoration(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof BushBlock) {
            return true;
        }
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) {
            return false;
        }
        if (state.is(Blocks.SCULK_SENSOR) || state.is(Blocks.SCULK_SHRIEKER) || state.is(Blocks.SCULK_CATALYST)) {
            return false;
        }
        return state.getDestroySpeed(level, pos) >= 0.0F && state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Water is detected through the fluid state, so waterlogged blocks count as open too.
     */
    private static boolean isOpen(BlockState state) {
        return state.isAir() || state.is(Blocks.SCULK_VEIN) || state.getFluidState().is(Fluids.WATER);
    }

    /**
     * Only breakable, solid, fluid-free blocks without a block entity can become sculk, excluding
     * the listed technical blocks.
     */
    private static boolean isInfectable(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.is(Blocks.SCULK) || state.is(Blocks.SCULK_VEIN)) {
            return false;
        }
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) {
            return false;
        }
        if (state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        if (state.is(Blocks.BARRIER) || state.is(Blocks.LIGHT) || state.is(Blocks.MOVING_PISTON) || state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_GATEWAY) || state.is(Blocks.STRUCTURE_VOID)) {
            return false;
        }
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * A schedule is set only on first insertion, so rediscovering a source keeps its due time;
     * once the cap is reached, new sources are ignored.
     */
    private static void addActive(ServerLevel level, LevelState data, BlockPos pos, int speed) {
        if (data.activeSculk.size() >= MAX_ACTIVE_SCULK) {
            return;
        }
        long packed = pos.asLong();
        if (data.activeSculk.add(packed)) {
            data.nextSpreadBySource.put(packed, level.getGameTime() + nextSpreadDelay(level.random, speed));
        }
    }

    /**
     * Fisher-Yates shuffle driven by the level's random source.
     */
    private static <T> void shuffle(RandomSource random, List<T> list) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            T value = list.get(i);
            list.set(i, list.get(j));
            list.set(j, value);
        }
    }

    /**
     * One possible vein face: the spot to hold the vein, the solid block it would cover, and the
     * direction from spot to block.
     */
    private record VeinCandidate(BlockPos veinPos, BlockPos targetPos, Direction face) {
    }

    private static final class LevelState {
        /**
         * Packed BlockPos longs of sculk blocks acting as spread sources.
         */
        final LongOpenHashSet activeSculk = new LongOpenHashSet();
        /**
         * Packed vein position mapped to its stored due tick, which is normally the enqueue tick
         * plus 1800.
         */
        final Long2LongOpenHashMap pendingVeins = new Long2LongOpenHashMap();
        /**
         * Packed source position mapped to the tick its next spread is due; a missing entry reads
         * as 0.
         */
        final Long2LongOpenHashMap nextSpreadBySource = new Long2LongOpenHashMap();
        /**
         * Earliest tick for the next spread in this level; it starts at 0, so the first spread is
         * not held back.
         */
        long nextGlobalActionAt;
    }
}
