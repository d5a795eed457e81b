/*
 * Entry point the loader constructs for this mod id; it registers the static event handlers of
 * SpreadManager on the game's event bus.
 */
package ch.severin.sculkspread;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

@Mod(SculkSpread.MOD_ID)
public final class SculkSpread {
    public static final String MOD_ID = "sculkspread";

    public SculkSpread(IEventBus modBus) {
        NeoForge.EVENT_BUS.register(SpreadManager.class);
    }
}
