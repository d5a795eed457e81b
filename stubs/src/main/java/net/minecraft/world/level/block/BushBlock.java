// Stand-in for the game (Minecraft), which can't be had here: only what this mod and the example host use.
package net.minecraft.world.level.block;

/**
 * Plants such as short grass: broken by anything that takes their place.
 */
public class BushBlock extends Block {
    public BushBlock(String name) {
        super(name, 0.0F, false, false);
    }
}
