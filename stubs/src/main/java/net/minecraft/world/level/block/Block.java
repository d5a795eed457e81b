// Stand-in for the game (Minecraft), which can't be had here: only what this mod and the example host use.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A kind of block with the facts the game gives it: destroy speed (-1 for unbreakable), whether it
 * collides and whether it has a block entity, and its properties, all false by default.
 */
public class Block {
    public static final int UPDATE_ALL = 3;

    private final String name;
    private final float destroySpeed;
    private final boolean collision;
    private final boolean blockEntity;
    private final BlockState defaultState;

    public Block(String name, float destroySpeed, boolean collision, boolean blockEntity, BooleanProperty... properties) {
        this.name = name;
        this.destroySpeed = destroySpeed;
        this.collision = collision;
        this.blockEntity = blockEntity;
        Map<BooleanProperty, Boolean> values = new HashMap<>();
        for (BooleanProperty property : properties) {
            values.put(property, false);
        }
        this.defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public float getDestroySpeed() {
        return destroySpeed;
    }

    public boolean hasCollision() {
        return collision;
    }

    public boolean hasBlockEntity() {
        return blockEntity;
    }

    @Override
    public String toString() {
        return name;
    }
}
