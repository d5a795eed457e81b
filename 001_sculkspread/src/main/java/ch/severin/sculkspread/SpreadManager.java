/*
 * Grows sculk over time in each server level, driven by that level's random tick speed gamerule.
 * Every post-tick runs three phases in order: find sculk near players, turn due veins into sculk,
 * then let one due sculk source place or extend veins within a two-block cube. Each level has its
 * own state: active sculk sources with their next spread times, pending veins with stored due
 * times, and a global cooldown. New sculk becomes an active source and may add a sensor or
 * shrieker to its connected cluster, so growth feeds further growth. A higher tick speed shortens
 * every wait.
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
     * Per-level bookkeeping, held in a weak map so an entry does not by itself keep its level
     * reachable.
     */
    private static final Map<ServerLevel, LevelState> STATES = new WeakHashMap<>();

    /**
     * The full periodic scan uses half of these radii (±16 horizontally, ±8 vertically), while
     * random sampling uses the full radii (±32, ±16).
     */
    private static final int DISCOVERY_RADIUS_XZ = 32;
    private static final int DISCOVERY_RADIUS_Y = 16;
    /**
     * Hard caps: past them, addActive and placeOrExtendVein skip new entries without any error.
     */
    private static final int MAX_ACTIVE_SCULK = 200_000;
    private static final int MAX_PENDING_VEINS = 100_000;
    /**
     * Upper bound for the per-tick conversion budget, which is ceil(sqrt(speed)) clamped to 1..24,
     * so speed 3 gives 2 and speed 576 or more gives 24.
     */
    private static final int MAX_CONVERSIONS_PER_CYCLE = 24;

    /**
     * Stored base waits; the effective wait is 3 × 1800 / speed, which is exactly 1800 at the
     * default speed of 3.
     */
    private static final int VEIN_BASE_DELAY_TICKS = 1_800;
    private static final int SPREAD_BASE_DELAY_TICKS = 1_800;

    /**
     * A radius of 2 gives a 5×5×5 cube, or 124 vein positions around a source.
     */
    private static final int SPREAD_RADIUS = 2;
    private static final int MAX_VEINS_PER_ACTION = 2;

    /**
     * Clusters of 16 to 31 blocks can get only a sensor (10% per roll); clusters of 32 or more get
     * a shrieker at 2% or a sensor at 8%.
     */
    private static final int SENSOR_CLUSTER_SIZE = 16;
    private static final int SHRIEKER_CLUSTER_SIZE = 32;
    private static final float SENSOR_CHANCE = 0.08F;
    private static final float SHRIEKER_CHANCE = 0.02F;
    /**
     * Minimum horizontal distance to an existing block of the same kind, checked by
     * hasFeatureNearby.
     */
    private static final int SENSOR_MIN_DISTANCE = 6;
    private static final int SHRIEKER_MIN_DISTANCE = 12;
    /**
     * Caps the flood fill, so a cluster larger than this counts as exactly 96.
     */
    private static final int FEATURE_CLUSTER_SEARCH_LIMIT = 96;

    private SpreadManager() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client-side levels are skipped; all state lives only on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        int randomTickSpeed = level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        // A speed of zero or less pauses everything; state is kept and timers are not advanced.
        if (randomTickSpeed <= 0) {
            return;
        }

        // Discovery runs before both processing phases. Sources it finds get a future spread time
        // and so cannot spread in the same tick.
        LevelState data = STATES.computeIfAbsent(level, ignored -> new LevelState());
        discoverNearbySculk(level, data, randomTickSpeed);
        processPendingVeins(level, data, randomTickSpeed);
        processActiveSculk(level, data, randomTickSpeed);
    }

    private static void discoverNearbySculk(ServerLevel level, LevelState data, int speed) {
        RandomSource random = level.random;

        for (ServerPlayer player : level.players()) {
            BlockPos origin = player.blockPosition();

            // Every tenth game tick, each player triggers an exhaustive scan of 33 × 17 × 33 =
            // 18,513 positions.
            if ((level.getGameTime() % 10L) == 0L) {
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

            // Random samples per player each tick: speed 3 gives 28, and from speed 60 upward the
            // cap of 256 applies.
            int samplesPerPlayer = Math.min(256, 16 + speed * 4);
            for (int i = 0; i < samplesPerPlayer; i++) {
                // Offsets span −32..32 horizontally and −16..16 vertically, reaching past the
                // periodic scan's box.
                BlockPos pos = origin.offset(
                        random.nextInt(DISCOVERY_RADIUS_XZ * 2 + 1) - DISCOVERY_RADIUS_XZ,
                        random.nextInt(DISCOVERY_RADIUS_Y * 2 + 1) - DISCOVERY_RADIUS_Y,
                        random.nextInt(DISCOVERY_RADIUS_XZ * 2 + 1) - DISCOVERY_RADIUS_XZ
                );

                if (level.hasChunkAt(pos)) {
                    discoverAt(level, data, pos);
                }
            }
        }
    }

    /**
     * Marks a sculk block as active only if it has at least one spread candidate. addActive
     * ignores positions that are already active, so repeated discovery never pushes back a
     * source's timer.
     */
    private static void discoverAt(ServerLevel level, LevelState data, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(Blocks.SCULK) || !hasPotentialSpreadTarget(level, pos)) {
            return;
        }

        int speed = level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        addActive(level, data, pos, speed);
    }

    /**
     * Finds at most one source per action that actually spreads. The global cooldown gates the
     * whole pass; when no source is due, the cooldown is left unchanged, so the check repeats on
     * the next tick.
     */
    private static void processActiveSculk(ServerLevel level, LevelState data, int speed) {
        if (data.activeSculk.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        if (now < data.nextGlobalActionAt) {
            return;
        }

        // Iterates over a copy because entries are removed from the set during the loop.
        long[] active = data.activeSculk.toLongArray();
        RandomSource random = level.random;

        List<Long> dueSources = new ArrayList<>();
        for (long packed : active) {
            BlockPos source = BlockPos.of(packed);
            // Sources in unloaded chunks are dropped too; a later player scan can rediscover them
            // once they are loaded.
            if (!level.hasChunkAt(source) || !level.getBlockState(source).is(Blocks.SCULK)) {
                data.activeSculk.remove(packed);
                data.nextSpreadBySource.remove(packed);
                continue;
            }

            if (!hasPotentialSpreadTarget(level, source)) {
                data.activeSculk.remove(packed);
                data.nextSpreadBySource.remove(packed);
                continue;
            }

            // Zero means no time is recorded. That source gets a fresh delay rather than spreading
            // at once.
            long due = data.nextSpreadBySource.getOrDefault(packed, 0L);
            if (due == 0L) {
                data.nextSpreadBySource.put(packed, now + nextSpreadDelay(random, speed));
            } else if (now >= due) {
                dueSources.add(packed);
            }
        }

        if (dueSources.isEmpty()) {
            return;
        }

        // Shuffling keeps hash order from favouring the same sources each time.
        shuffle(random, dueSources);

        // Up to 64 due sources are tried. The first one that places a vein gets a new delay and
        // ends the loop. Each earlier failure is deactivated, even though hasPotentialSpreadTarget
        // had just passed.
        int attempts = Math.min(64, dueSources.size());
        boolean spread = false;

        for (int i = 0; i < attempts; i++) {
            long packed = dueSources.get(i);
            BlockPos source = BlockPos.of(packed);
            if (spreadFrom(level, data, source)) {
                data.nextSpreadBySource.put(packed, now + nextSpreadDelay(random, speed));
                spread = true;
                break;
            }

            data.activeSculk.remove(packed);
            data.nextSpreadBySource.remove(packed);
        }

        // After a successful spread the next action waits 20 ticks; after only failures it waits
        // 5.
        data.nextGlobalActionAt = now + (spread ? 20L : 5L);
    }

    /**
     * round(5400 / speed) with a floor of 2: speed 3 gives 1800 ticks, speed 100 gives 54. A speed
     * of zero or less is treated as 1.
     */
    private static long nextSpreadDelay(RandomSource random, int speed) {
        return Math.max(2L, Math.round(SPREAD_BASE_DELAY_TICKS * 3.0D / Math.max(1, speed)));
    }

    /**
     * Builds every (vein position, face, solid target) triple in the cube, so one air block beside
     * several solid blocks yields several candidates. It then places or extends veins for up to
     * two random candidates and reports whether any placement succeeded.
     */
    private static boolean spreadFrom(ServerLevel level, LevelState data, BlockPos source) {
        List<VeinCandidate> candidates = new ArrayList<>();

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

                    for (Direction face : Direction.values()) {
                        BlockPos target = veinPos.relative(face);
                        BlockState targetState = level.getBlockState(target);
                        // The target must be a solid, infectable block that is not already backed
                        // by two sculk layers in the same direction.
                        if (!isInfectable(level, target, targetState) || wouldExceedThickness(level, target, face)) {
                            continue;
                        }

                        candidates.add(new VeinCandidate(veinPos.immutable(), target.immutable(), face));
                    }
                }
            }
        }

        shuffle(level.random, candidates);

        int successes = 0;
        for (VeinCandidate candidate : candidates) {
            if (successes >= MAX_VEINS_PER_ACTION) {
                break;
            }

            if (placeOrExtendVein(level, data, candidate)) {
                successes++;
            }
        }

        return successes > 0;
    }

    /**
     * Runs the same search as spreadFrom but stops at the first candidate. The two must stay in
     * step, or sources would be kept active that can never spread, or dropped while they still
     * could.
     */
    private static boolean hasPotentialSpreadTarget(ServerLevel level, BlockPos source) {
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

                    for (Direction face : Direction.values()) {
                        BlockPos target = veinPos.relative(face);
                        BlockState targetState = level.getBlockState(target);
                        if (!isInfectable(level, target, targetState) || wouldExceedThickness(level, target, face)) {
                            continue;
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reuses an existing vein, or replaces air, a replaceable decoration or water with a new vein,
     * and adds the candidate's face. Returns true even when that face was already present, so an
     * unchanged vein still counts toward the two successes.
     */
    private static boolean placeOrExtendVein(ServerLevel level, LevelState data, VeinCandidate candidate) {
        BlockState current = level.getBlockState(candidate.veinPos());
        BlockState vein;

        if (current.is(Blocks.SCULK_VEIN)) {
            vein = current;
        } else if (current.isAir() || isReplaceableSurfaceDecoration(level, candidate.veinPos(), current)
                || current.is(Blocks.WATER)) {
            if (isReplaceableSurfaceDecoration(level, candidate.veinPos(), current)) {
                // Decorations are destroyed without drops before the vein takes their place.
                level.destroyBlock(candidate.veinPos(), false);
            }

            vein = Blocks.SCULK_VEIN.defaultBlockState();

            // A vein placed into water is waterlogged so the water stays.
            if (current.getFluidState().is(Fluids.WATER)) {
                vein = vein.setValue(BlockStateProperties.WATERLOGGED, true);
            }
        } else {
            return false;
        }

        // Writes the block only when the face is new, which avoids block updates for no change.
        if (!MultifaceBlock.hasFace(vein, candidate.face())) {
            vein = vein.setValue(MultifaceBlock.getFaceProperty(candidate.face()), true);
            level.setBlock(candidate.veinPos(), vein, Block.UPDATE_ALL);
        }

        // putIfAbsent keeps an earlier due time, so extending a vein again does not delay its
        // conversion. Once the map holds 100,000 entries, new veins are placed but never
        // scheduled.
        if (data.pendingVeins.size() < MAX_PENDING_VEINS) {
            data.pendingVeins.putIfAbsent(candidate.veinPos().asLong(), level.getGameTime() + VEIN_BASE_DELAY_TICKS);
        }

        return true;
    }

    /**
     * Converts at most the budget's worth of due veins per tick. It walks a snapshot in hash order
     * and stops after the budget is used. Entries that are not yet due or are in unloaded chunks
     * do not use up the budget.
     */
    private static void processPendingVeins(ServerLevel level, LevelState data, int speed) {
        if (data.pendingVeins.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        int budget = Math.min(MAX_CONVERSIONS_PER_CYCLE, Math.max(1, (int) Math.ceil(Math.sqrt(speed))));

        long[] positions = data.pendingVeins.keySet().toLongArray();
        int handled = 0;

        for (long packed : positions) {
            if (handled >= budget) {
                break;
            }

            long due = data.pendingVeins.get(packed);
            // The stored due time uses the base delay; a higher tick speed shortens the actual wait.
            long acceleratedDelay = Math.max(5L, Math.round(VEIN_BASE_DELAY_TICKS * 3.0D / Math.max(1, speed)));
            // Stored due = placement + 1800, so the vein is ready at placement + acceleratedDelay.
            // At speed 30 that is 180 ticks after placement; at speed 3 it is the stored time
            // itself.
            if (now < due - VEIN_BASE_DELAY_TICKS + acceleratedDelay) {
                continue;
            }

            BlockPos veinPos = BlockPos.of(packed);
            if (!level.hasChunkAt(veinPos)) {
                continue;
            }

            BlockState vein = level.getBlockState(veinPos);
            // A vein broken or replaced since scheduling is forgotten.
            if (!vein.is(Blocks.SCULK_VEIN)) {
                data.pendingVeins.remove(packed);
                continue;
            }

            boolean converted = convertOneAttachedBlock(level, data, veinPos, vein);

            // A failed conversion has a 25% chance to be dropped; otherwise it is retried a full
            // accelerated wait later. The two-argument remove deletes the entry only if its value
            // is still the old due time. That keeps the fresh entry that convertOneAttachedBlock
            // wrote when the vein kept other faces.
            if (!converted && level.random.nextFloat() < 0.25F) {
                data.pendingVeins.remove(packed);
            } else if (converted) {
                data.pendingVeins.remove(packed, due);
            } else {
                data.pendingVeins.put(packed, now + VEIN_BASE_DELAY_TICKS);
            }

            // Failed and retried entries count toward the budget as well.
            handled++;
        }
    }

    /**
     * Tries the vein's faces in random order and turns the first eligible covered block into
     * sculk. It then registers the new sculk, may add a colony feature, and strips that face from
     * the vein. At most one face is converted per call.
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

            if (!isInfectable(level, target, targetState) || wouldExceedThickness(level, target, face)) {
                continue;
            }

            level.setBlock(target, Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
            addActive(level, data, target, level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING));

            trySpawnColonyFeature(level, target);

            // Re-reads the vein after the sculk placement. The face is stripped only if the block
            // is still a vein that has it; the vein is removed if no faces remain, otherwise it is
            // rescheduled.
            BlockState updated = level.getBlockState(veinPos);
            if (updated.is(Blocks.SCULK_VEIN) && MultifaceBlock.hasFace(updated, face)) {
                updated = updated.setValue(MultifaceBlock.getFaceProperty(face), false);
                if (!hasAnyFace(updated)) {
                    level.removeBlock(veinPos, false);
                } else {
                    level.setBlock(veinPos, updated, Block.UPDATE_ALL);
                    data.pendingVeins.put(veinPos.asLong(), level.getGameTime() + VEIN_BASE_DELAY_TICKS);
                }
            }

            // With 35% chance, the block one further along the face also becomes sculk. This
            // happens only if it is infectable and, looking back toward the vein within two
            // blocks, open space is reached through nothing but sculk.
            BlockPos secondLayer = target.relative(face);
            if (level.random.nextFloat() < 0.35F && isInfectable(level, secondLayer, level.getBlockState(secondLayer))) {
                if (isSurfaceConnected(level, target, face.getOpposite())) {
                    level.setBlock(secondLayer, Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
                    addActive(level, data, secondLayer, level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING));
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Example: a 40-block cluster with a roll of 0.05 fails the shrieker test (0.05 ≥ 0.02) but
     * passes the sensor test (< 0.10). Candidate spots are tried in random order, and the first
     * spot that qualifies gets the block. If none qualifies, nothing is placed.
     */
    private static void trySpawnColonyFeature(ServerLevel level, BlockPos seed) {
        List<BlockPos> cluster = collectConnectedSculk(level, seed, FEATURE_CLUSTER_SEARCH_LIMIT);
        int size = cluster.size();
        if (size < SENSOR_CLUSTER_SIZE) {
            return;
        }

        RandomSource random = level.random;
        float roll = random.nextFloat();
        boolean placeShrieker = size >= SHRIEKER_CLUSTER_SIZE && roll < SHRIEKER_CHANCE;
        boolean placeSensor = !placeShrieker && roll < SENSOR_CHANCE + SHRIEKER_CHANCE;

        if (!placeShrieker && !placeSensor) {
            return;
        }

        shuffle(random, cluster);
        for (BlockPos sculkPos : cluster) {
            BlockPos featurePos = sculkPos.above();
            if (!level.hasChunkAt(featurePos)) {
                continue;
            }

            BlockState existing = level.getBlockState(featurePos);
            if (!(existing.isAir() || isReplaceableSurfaceDecoration(level, featurePos, existing))) {
                continue;
            }

            // The base must still be sculk, because the cluster was collected before any block
            // changed.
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

                BlockState shrieker = Blocks.SCULK_SHRIEKER.defaultBlockState()
                        .setValue(SculkShriekerBlock.CAN_SUMMON, true);
                level.setBlock(featurePos, shrieker, Block.UPDATE_ALL);
                return;
            }

            // Sensors need space from other sensors and must also stay at least 3 blocks from any
            // shrieker.
            if (hasFeatureNearby(level, featurePos, Blocks.SCULK_SENSOR, SENSOR_MIN_DISTANCE)
                    || hasFeatureNearby(level, featurePos, Blocks.SCULK_SHRIEKER, 2)) {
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
     * Breadth-first flood fill over the six neighbours. It returns at most the limit's number of
     * sculk positions in visit order, and an empty list if the seed is not sculk. Positions are
     * marked when queued, so each is queued at most once, and each is checked again when it is
     * taken from the queue.
     */
    private static List<BlockPos> collectConnectedSculk(ServerLevel level, BlockPos seed, int limit) {
        List<BlockPos> result = new ArrayList<>();
        if (!level.getBlockState(seed).is(Blocks.SCULK)) {
            return result;
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        LongOpenHashSet visited = new LongOpenHashSet();
        queue.add(seed.immutable());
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
     * Searches a horizontal disc of the given radius through a fixed vertical band of ±2. Radius
     * 2, for example, covers 13 columns × 5 layers.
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

    /**
     * True when the two blocks beyond the target in the same direction are both sculk, so
     * converting the target would make a third layer.
     */
    private static boolean wouldExceedThickness(ServerLevel level, BlockPos target, Direction inward) {
        return level.getBlockState(target.relative(inward)).is(Blocks.SCULK)
                && level.getBlockState(target.relative(inward, 2)).is(Blocks.SCULK);
    }

    /**
     * Steps up to two blocks along the given direction. Returns true at the first open block, and
     * false at a block that is neither open nor sculk, or after two sculk blocks.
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
     * Accepts exactly the states that placeOrExtendVein can turn into a vein, so candidates found
     * here are not rejected there.
     */
    private static boolean canContainVein(ServerLevel level, BlockPos pos, BlockState state) {
        return state.isAir() || state.is(Blocks.SCULK_VEIN) || isReplaceableSurfaceDecoration(level, pos, state)
                || state.is(Blocks.WATER);
    }

    /**
     * Bush blocks always count, even when they contain fluid. Other blocks count only without a
     * block entity or fluid, if they are not sculk sensors, shriekers or catalysts, are breakable
     * (destroy speed ≥ 0), and have no collision shape.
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

    private static boolean isOpen(BlockState state) {
        return state.isAir() || state.is(Blocks.SCULK_VEIN) || state.getFluidState().is(Fluids.WATER);
    }

    /**
     * Only breakable, solid blocks with no block entity and no fluid qualify, and sculk, veins and
     * the listed technical blocks are excluded. The final collision check leaves out plants and
     * other shapeless blocks.
     */
    private static boolean isInfectable(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return false;
        }

        if (state.is(Blocks.SCULK) || state.is(Blocks.SCULK_VEIN)) {
            return false;
        }

        if (state.hasBlockEntity()) {
            return false;
        }

        if (!state.getFluidState().isEmpty()) {
            return false;
        }

        if (state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }

        if (state.is(Blocks.BARRIER)
                || state.is(Blocks.LIGHT)
                || state.is(Blocks.MOVING_PISTON)
                || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.END_GATEWAY)
                || state.is(Blocks.STRUCTURE_VOID)) {
            return false;
        }

        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Refused silently at the cap. Only a newly added position gets a timer, so an existing source
     * keeps its schedule.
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
     * Fisher–Yates shuffle driven by the level's random source.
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
     * One spread option: where the vein goes, the solid block it would cover, and the vein face
     * pointing at that block.
     */
    private record VeinCandidate(BlockPos veinPos, BlockPos targetPos, Direction face) {
    }

    private static final class LevelState {
        /**
         * Positions are stored packed with BlockPos.asLong. activeSculk and nextSpreadBySource are
         * added and removed together.
         */
        final LongOpenHashSet activeSculk = new LongOpenHashSet();
        /**
         * Maps a vein position to its stored due time, which is the time it was scheduled plus
         * VEIN_BASE_DELAY_TICKS.
         */
        final Long2LongOpenHashMap pendingVeins = new Long2LongOpenHashMap();
        final Long2LongOpenHashMap nextSpreadBySource = new Long2LongOpenHashMap();
        /**
         * Starts at zero, so a level's first active-sculk pass is not delayed.
         */
        long nextGlobalActionAt;
    }
}
