// Stand-in for the game (Minecraft), which can't be had here: only what this mod and the example host use.
package net.minecraft.world.level.block.state.properties;

public final class BooleanProperty {
    private final String name;

    public BooleanProperty(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
