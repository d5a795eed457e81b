// Stand-in for the game (Minecraft), which can't be had here: only what this mod and the example host use.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

/**
 * The blocks this mod and the example host use, with the game's destroy speeds, collision and
 * block entities.
 */
public final class Blocks {
    private static final Map<String, Block> BY_NAME = new HashMap<>();

    public static final Block AIR = register(new Block("air", 0.0F, false, false));
    public static final Block STONE = register(new Block("stone", 1.5F, true, false));
    public static final Block BEDROCK = register(new Block("bedrock", -1.0F, true, false));
    public static final Block WATER = register(new Block("water", 100.0F, false, false));
    public static final Block SHORT_GRASS = register(new BushBlock("short_grass"));
    public static final Block SCULK = register(new Block("sculk", 0.2F, true, false));
    public static final Block SCULK_VEIN = register(new MultifaceBlock("sculk_vein", 0.2F));
    public static final Block SCULK_SENSOR = register(new Block("sculk_sensor", 1.5F, true, true));
    public static final Block SCULK_SHRIEKER = register(new SculkShriekerBlock("sculk_shrieker"));
    public static final Block SCULK_CATALYST = register(new Block("sculk_catalyst", 3.0F, true, true));
    public static final Block BARRIER = register(new Block("barrier", -1.0F, true, false));
    public static final Block LIGHT = register(new Block("light", -1.0F, false, false));
    public static final Block MOVING_PISTON = register(new Block("moving_piston", -1.0F, false, true));
    public static final Block NETHER_PORTAL = register(new Block("nether_portal", -1.0F, false, false));
    public static final Block END_PORTAL = register(new Block("end_portal", -1.0F, false, true));
    public static final Block END_GATEWAY = register(new Block("end_gateway", -1.0F, false, true));
    public static final Block STRUCTURE_VOID = register(new Block("structure_void", 0.0F, false, false));

    private Blocks() {
    }

    private static Block register(Block block) {
        BY_NAME.put(block.toString(), block);
        return block;
    }

    /**
     * The block with this lower-case id, or null.
     */
    public static Block byName(String name) {
        return BY_NAME.get(name);
    }
}
