// Stand-in for the game (Minecraft), which can't be had here: only what this mod and the example host use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SculkShriekerBlock extends Block {
    public static final BooleanProperty CAN_SUMMON = new BooleanProperty("can_summon");

    public SculkShriekerBlock(String name) {
        super(name, 3.0F, true, true, CAN_SUMMON, BlockStateProperties.WATERLOGGED);
    }
}
