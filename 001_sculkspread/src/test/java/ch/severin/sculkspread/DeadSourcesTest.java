package ch.severin.sculkspread;

import static ch.severin.sculkspread.Worlds.count;
import static ch.severin.sculkspread.Worlds.runUntil;
import static ch.severin.sculkspread.Worlds.world;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * Part 001 only: sculk with nothing left to spread to is not tracked, so it never takes a
 * spread round from sculk that can spread.
 */
class DeadSourcesTest {
    @Test
    void aLiveSourceKeepsItsPaceBesideThousandsOfSourcesWithNothingToSpreadTo() {
        ServerLevel level = world("bedrock -12 -1 -6 12 12 6", "sculk -11 0 -5 -1 10 5", "air 2 1 -3 10 3 3",
                "stone 2 0 -3 10 0 3", "sculk 5 0 0", "player 5 1 0");
        // Found by the scan at tick 10 and due 5400 / 100 = 54 ticks later.
        int firstVein = runUntil(level, 100, 300, l -> count(l, Blocks.SCULK_VEIN) > 0);
        assertTrue(firstVein > 0 && firstVein <= 64, "first vein at tick " + firstVein);
    }
}
