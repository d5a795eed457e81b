// Stand-in for the game (Minecraft), which can't be had here: only what this mod and the example host use.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A block that clings to the faces of its neighbours, one property per face, and can be
 * waterlogged.
 */
public class MultifaceBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = new EnumMap<>(Direction.class);

    static {
        for (Direction direction : Direction.values()) {
            FACES.put(direction, new BooleanProperty(direction.name().toLowerCase()));
        }
    }

    public MultifaceBlock(String name, float destroySpeed) {
        super(name, destroySpeed, false, false, FACES.get(Direction.DOWN), FACES.get(Direction.UP),
                FACES.get(Direction.NORTH), FACES.get(Direction.SOUTH), FACES.get(Direction.WEST),
                FACES.get(Direction.EAST), BlockStateProperties.WATERLOGGED);
    }

    public static BooleanProperty getFaceProperty(Direction direction) {
        return FACES.get(direction);
    }

    public static boolean hasFace(BlockState state, Direction direction) {
        BooleanProperty property = getFaceProperty(direction);
        return state.hasProperty(property) && state.getValue(property);
    }
}
