/*
 * Builds small worlds from box lines, ticks them at a chosen random tick speed with the Worlds
 * helpers and checks what the spread jobs leave behind, by block kind, position, face or property.
 * The tests cover where spreading runs at all, where veins may and may not go, how a vein's faces
 * turn into sculk, which sculk clusters grow sensors or shriekers and how far apart those keep,
 * and how tick speed and unloaded chunks govern timing. Each test builds its own level, and the
 * two helpers at the end find blocks and check spacing.
 */
package ch.severin.sculkspread;

import static ch.severin.sculkspread.Worlds.at;
import static ch.severin.sculkspread.Worlds.count;
import static ch.severin.sculkspread.Worlds.run;
import static ch.severin.sculkspread.Worlds.runUntil;
import static ch.severin.sculkspread.Worlds.world;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.junit.jupiter.api.Test;

/**
 * The jobs both parts share, run against each part.
 */
class SpreadJobsTest {
    @Test
    void startSpreadsOnServerLevelsAndIgnoresOthers() {
        ServerLevel level = world("stone -4 0 -4 4 0 4", "sculk 0 0 0", "player 0 1 0");
        assertTrue(runUntil(level, 100, 200, l -> count(l, Blocks.SCULK_VEIN) > 0) > 0);

        // A plain Level is not a ServerLevel, so the same tick event posted 200 times must change
        // nothing: summed over all kinds, only the sculk and the one stone remain, 2 blocks.
        Level client = new Level(1L);
        client.loadChunk(0, 0);
        client.setBlock(new BlockPos(0, 0, 0), Blocks.SCULK.defaultBlockState(), Block.UPDATE_ALL);
        client.setBlock(new BlockPos(1, 0, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 0; i < 200; i++) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(client));
        }
        assertEquals(2, ExampleHost.count(client).values().stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    void spreadPlacesVeinsInReachReplacingBushesAndWaterloggedInWater() {
        // Short grass sits on the stone beside the sculk and water replaces the stone at -1 0 0,
        // so the test can see one vein replace a bush and one vein form inside water.
        ServerLevel level = world("bedrock -6 -1 -6 6 -1 6", "stone -4 0 -4 4 0 4", "sculk 0 0 0",
                "short_grass 1 1 0", "water -1 0 0", "player 0 1 3");
        BlockPos shriekerPos = new BlockPos(0, 1, 1);
        BlockState shrieker = Blocks.SCULK_SHRIEKER.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true);
        level.setBlock(shriekerPos, shrieker, Block.UPDATE_ALL);
        runUntil(level, 100, 200, l -> count(l, Blocks.SCULK_VEIN) > 0);
        List<BlockPos> veins = positionsOf(level, Blocks.SCULK_VEIN);
        assertTrue(veins.size() <= 2, "two veins a round at most");
        for (BlockPos vein : veins) {
            // Every vein lies within 2 blocks of the sculk at the origin on each axis; for example
            // 2 1 -1 passes and 3 0 0 fails.
            assertTrue(Math.max(Math.abs(vein.getX()), Math.max(Math.abs(vein.getY()), Math.abs(vein.getZ()))) <= 2);
        }

        // Each flag latches the first time its case is seen, since a vein can later change again,
        // so a check made only at the end could miss it.
        boolean[] seen = new boolean[2];
        runUntil(level, 100, 3000, l -> {
            seen[0] |= at(l, 1, 1, 0) == Blocks.SCULK_VEIN;
            BlockState pool = l.getBlockState(new BlockPos(-1, 0, 0));
            seen[1] |= pool.is(Blocks.SCULK_VEIN) && pool.getValue(BlockStateProperties.WATERLOGGED);
            return seen[0] && seen[1];
        });
        assertTrue(seen[0], "the short grass was replaced by a vein");
        assertTrue(seen[1], "the vein in the pool is waterlogged");
        // A further 1000 ticks give spreading time to reach the waterlogged shrieker beside the
        // sculk; its state must still equal the one set, waterlogging included.
        run(level, 100, 1000);
        assertEquals(shrieker, level.getBlockState(shriekerPos), "a waterlogged block other than a vein holds no vein");
    }

    @Test
    void refusedTargetsAndWallsTwoSculkThickStayAsTheyAre() {
        // Sculk ringed by blocks that must take no vein and no conversion, with only bedrock
        // below; comparing full counts by kind, waterlogging and can-summon before and after 600
        // ticks shows nothing was added, removed or changed.
        ServerLevel refused = world("bedrock -4 -1 -4 4 -1 4", "sculk 0 0 0", "barrier 1 0 0", "light -1 0 0",
                "sculk_catalyst 0 0 1", "sculk_sensor 0 0 -1", "sculk_shrieker 1 0 1", "moving_piston -1 0 -1",
                "nether_portal 1 0 -1", "end_portal -1 0 1", "end_gateway 2 0 0", "structure_void -2 0 0",
                "water 0 0 2", "player 0 1 0");
        var before = ExampleHost.count(refused);
        run(refused, 100, 600);
        assertEquals(before, ExampleHost.count(refused));

        // A stone wall at x 0, 4 high and 5 wide, stands between the player's air pocket and sculk
        // two blocks thick; after 600 ticks there is no vein and all 4 × 5 = 20 stone remain.
        ServerLevel wall = world("bedrock -4 -1 -3 4 4 3", "air -3 0 -2 -1 3 2", "stone 0 0 -2 0 3 2",
                "sculk 1 0 -2 2 3 2", "player -2 1 0");
        run(wall, 100, 600);
        assertEquals(0, count(wall, Blocks.SCULK_VEIN));
        assertEquals(20, count(wall, Blocks.STONE));
    }

    @Test
    void aVeinConvertsOneFaceAtATimeAndGoesWhenNoFaceIsLeft() {
        ServerLevel level = world("bedrock -2 -2 -2 4 2 2", "sculk 0 0 0", "air 1 0 0", "stone 2 0 0",
                "stone 1 1 0", "player 1 0 0");
        BlockPos veinPos = new BlockPos(1, 0, 0);
        // Waits until the vein in the air gap at 1 0 0 clings both east, to the stone at 2 0 0,
        // and up, to the stone at 1 1 0.
        assertTrue(runUntil(level, 100, 300, l -> MultifaceBlock.hasFace(l.getBlockState(veinPos), Direction.EAST)
                && MultifaceBlock.hasFace(l.getBlockState(veinPos), Direction.UP)) > 0);
        // With no source or player left, only the vein's own queue entry converts its faces.
        level.setBlock(new BlockPos(0, 0, 0), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
        level.players().clear();

        assertTrue(runUntil(level, 100, 300, l -> count(l, Blocks.SCULK) > 0) > 0);
        boolean eastConverted = at(level, 2, 0, 0) == Blocks.SCULK;
        // The first conversion turns exactly one of the two stones into sculk; the vein then lacks
        // that face but keeps the other.
        assertTrue(eastConverted != (at(level, 1, 1, 0) == Blocks.SCULK), "one block at a time");
        BlockState vein = level.getBlockState(veinPos);
        assertTrue(vein.is(Blocks.SCULK_VEIN));
        assertFalse(MultifaceBlock.hasFace(vein, eastConverted ? Direction.EAST : Direction.UP));
        assertTrue(MultifaceBlock.hasFace(vein, eastConverted ? Direction.UP : Direction.EAST));

        // runUntil counts from its own start, so 54 means the second stone converts exactly 54
        // ticks after the first, after which the vein has no face left and is gone.
        assertEquals(54, runUntil(level, 100, 300, l -> count(l, Blocks.SCULK) == 2), "5400 / 100 ticks later");
        assertTrue(level.getBlockState(veinPos).isAir());
    }

    @Test
    void onlyClustersOf16SproutSensorsAndOnlyClustersOf32Shriekers() {
        // Rows of 15 and of 31 stone, one sculk in each, apart from each other in a bedrock box.
        List<String> lines = new ArrayList<>(List.of("bedrock -16 -1 -1 16 3 11", "player 0 1 5"));
        for (int z = 0; z <= 10; z += 2) {
            // Each row is stone at y 0 from -half to half, 2 × half + 1 blocks, with air above it
            // and sculk at its centre; rows at z 0, 2 and 4 get half 7, so 15 blocks, and rows at
            // z 6, 8 and 10 get half 15, so 31, with bedrock at the odd z between them.
            int half = z < 6 ? 7 : 15;
            lines.addAll(List.of("stone " + -half + " 0 " + z + " " + half + " 0 " + z, "air " + -half + " 1 " + z + " " + half + " 2 " + z, "sculk 0 0 " + z));
        }
        ServerLevel level = world(lines.toArray(String[]::new));
        // Waits until every row is wholly sculk: 3 × 15 + 3 × 31 = 45 + 93 = 138 blocks.
        assertTrue(runUntil(level, 200, 20000, l -> count(l, Blocks.SCULK) == 3 * 15 + 3 * 31) > 0);
        run(level, 200, 200);
        // No row reaches 32 blocks, so no shrieker may exist, and sensors may stand only on the
        // rows at z 6 or more, which have 31 blocks.
        assertEquals(0, count(level, Blocks.SCULK_SHRIEKER));
        List<BlockPos> sensors = positionsOf(level, Blocks.SCULK_SENSOR);
        assertFalse(sensors.isEmpty());
        assertTrue(sensors.stream().allMatch(sensor -> sensor.getZ() >= 6), "sensors on rows of 31 only");
    }

    @Test
    void shriekersThatCanSummonAndSensorsKeepTheirSpacing() {
        // A stone floor two blocks thick, y -1 and 0, around a single sculk, so features have room
        // to spread out and a second layer can grow below the first.
        ServerLevel level = world("bedrock -14 -2 -14 14 -2 14", "stone -12 -1 -12 12 0 12", "sculk 0 0 0",
                "player 0 1 0");
        run(level, 100, 4000);

        List<BlockPos> sensors = positionsOf(level, Blocks.SCULK_SENSOR);
        List<BlockPos> shriekers = positionsOf(level, Blocks.SCULK_SHRIEKER);
        assertTrue(sensors.size() > 1 && shriekers.size() >= 1);
        for (BlockPos feature : sensors) {
            // Each sensor stands on sculk and keeps more than 6 blocks from other sensors and more
            // than 2 from shriekers, as measured by assertApart.
            assertEquals(Blocks.SCULK, at(level, feature.getX(), feature.getY() - 1, feature.getZ()));
            sensors.stream().filter(other -> other != feature).forEach(other -> assertApart(feature, other, 6));
            shriekers.forEach(other -> assertApart(feature, other, 2));
        }
        for (BlockPos feature : shriekers) {
            assertTrue(level.getBlockState(feature).getValue(SculkShriekerBlock.CAN_SUMMON));
            shriekers.stream().filter(other -> other != feature).forEach(other -> assertApart(feature, other, 12));
        }
        // Sculk at y -1 can only come from the lower stone layer, which lies behind the blocks
        // converted first.
        assertTrue(positionsOf(level, Blocks.SCULK).stream().anyMatch(pos -> pos.getY() == -1),
                "a second layer grew behind converted blocks");
    }

    @Test
    void randomTickSpeedSetsThePaceAndUnloadedChunksAreSkipped() {
        ServerLevel level = world("stone 10 0 -3 20 0 3", "sculk 15 0 0", "player 15 1 0");
        // The stone spans x 10 to 20 and z -3 to 3; x 16 to 20 lies in chunk column 16 >> 4 = 1,
        // and z -3 to 3 in rows -1 and 0, so these two unloads cover every stone with x of 16 or
        // more.
        level.unloadChunk(1, -1);
        level.unloadChunk(1, 0);
        var before = ExampleHost.count(level);
        // At speed 0, 500 ticks must leave every count as it was.
        run(level, 0, 500);
        assertEquals(before, ExampleHost.count(level), "speed 0 pauses everything");

        // Found by the scan at tick 10, due 5400 / 60 = 90 ticks later.
        int firstVein = runUntil(level, 60, 500, l -> count(l, Blocks.SCULK_VEIN) > 0);
        assertTrue(firstVein >= 91 && firstVein <= 110, "first vein at tick " + firstVein);
        // Counted from the first vein, the bounds 90 to 100 sit around the same 5400 / 60 = 90
        // tick interval.
        int firstConversion = runUntil(level, 60, 500, l -> count(l, Blocks.SCULK) > 1);
        assertTrue(firstConversion >= 90 && firstConversion <= 100, "converted after " + firstConversion);

        run(level, 100, 1500);
        // Anything at x 16 or more must still be the stone set there, since those chunks stay
        // unloaded.
        level.forEachBlock((pos, state) -> assertTrue(pos.getX() < 16 || state.is(Blocks.STONE), "changed " + pos));
    }

    /**
     * Gathers the positions of one block kind from the level's walk over its non-air blocks; the
     * order follows the level's block map, so callers must not rely on it.
     */
    private static List<BlockPos> positionsOf(Level level, Block block) {
        List<BlockPos> found = new ArrayList<>();
        level.forEachBlock((pos, state) -> {
            if (state.is(block)) {
                found.add(pos);
            }
        });
        return found;
    }

    private static void assertApart(BlockPos a, BlockPos b, int radius) {
        int dx = a.getX() - b.getX();
        int dz = a.getZ() - b.getZ();
        // Two features count as apart when more than 2 blocks lie between their heights or their
        // horizontal distance squared exceeds radius squared; with radius 6, offsets 6 0 0 give
        // 36, which fails, and 6 0 1 give 37, which passes.
        assertTrue(Math.abs(a.getY() - b.getY()) > 2 || dx * dx + dz * dz > radius * radius, a + " near " + b);
    }
}
