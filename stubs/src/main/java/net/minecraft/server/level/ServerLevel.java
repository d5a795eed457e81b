// Stand-in for the game (Minecraft), which can't be had here: only what this mod and the example host use.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * A level the server runs: it has players and is ticked by the host.
 */
public class ServerLevel extends Level {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(long seed) {
        super(seed);
    }

    public List<ServerPlayer> players() {
        return players;
    }

    /**
     * One server tick: the game time advances, then LevelTickEvent.Post is posted, as the server
     * does after ticking a level.
     */
    public void tick() {
        gameTime++;
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
