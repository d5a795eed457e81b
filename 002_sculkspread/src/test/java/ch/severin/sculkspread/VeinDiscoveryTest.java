/*
 * Checks that a sculk vein set by hand near a player, in a world with no sculk at all, still leads
 * to conversion: within 200 ticks at random tick speed 100, the stone the vein clings to becomes
 * sculk and the vein's own spot is left as air.
 */
package ch.severin.sculkspread;

import static ch.severin.sculkspread.Worlds.at;
import static ch.severin.sculkspread.Worlds.runUntil;
import static ch.severin.sculkspread.Worlds.world;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import org.junit.jupiter.api.Test;

/**
 * Part 002 only: a vein found near a player is queued for conversion, with no sculk around.
 */
class VeinDiscoveryTest {
    @Test
    void aVeinFoundNearAPlayerConvertsTheBlockItClingsTo() {
        ServerLevel level = world("stone -3 0 -3 3 0 3", "player 0 1 2");
        BlockPos veinPos = new BlockPos(0, 1, 0);
        // Only the DOWN face is set, so the vein clings to the stone at 0 0 0 alone, and that is
        // the one block expected to turn into sculk.
        level.setBlock(veinPos, Blocks.SCULK_VEIN.defaultBlockState()
                .setValue(MultifaceBlock.getFaceProperty(Direction.DOWN), true), Block.UPDATE_ALL);
        assertTrue(runUntil(level, 100, 200, l -> at(l, 0, 0, 0) == Blocks.SCULK) > 0);
        assertTrue(level.getBlockState(veinPos).isAir());
    }
}
