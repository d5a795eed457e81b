package ch.severin.sculkspread;

import host.ExampleHost;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.BusBuilder;

/**
 * Test worlds for either part, run as the game runs the mod: the example host constructs the
 * part's {@code @Mod} class once, and each server tick posts the level tick event.
 */
final class Worlds {
    static {
        try {
            ExampleHost.constructMods(BusBuilder.builder().build());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Worlds() {
    }

    /**
     * Lines as in a world file, with a fixed seed.
     */
    static ServerLevel world(String... lines) {
        return ExampleHost.load(List.of(lines), 42L);
    }

    /**
     * Ticks until the condition holds; returns the tick it first held on, or -1.
     */
    static int runUntil(ServerLevel level, int speed, int maxTicks, Predicate<ServerLevel> condition) {
        level.getGameRules().set(GameRules.RULE_RANDOMTICKING, speed);
        for (int tick = 1; tick <= maxTicks; tick++) {
            level.tick();
            if (condition.test(level)) {
                return tick;
            }
        }
        return -1;
    }

    static void run(ServerLevel level, int speed, int ticks) {
        runUntil(level, speed, ticks, ignored -> false);
    }

    static int count(Level level, Block block) {
        int[] count = {0};
        level.forEachBlock((pos, state) -> count[0] += state.is(block) ? 1 : 0);
        return count[0];
    }

    static Block at(Level level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).getBlock();
    }
}
