// Stand-in for the game (Minecraft), which can't be had here: only what this mod and the example host use.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public final class GameRules {
    public static final Key RULE_RANDOMTICKING = new Key("randomTickSpeed", 3);

    private final Map<Key, Integer> values = new HashMap<>();

    public int getInt(Key key) {
        return values.getOrDefault(key, key.defaultValue);
    }

    /**
     * What the host's /gamerule command does.
     */
    public void set(Key key, int value) {
        values.put(key, value);
    }

    public static final class Key {
        private final String name;
        private final int defaultValue;

        private Key(String name, int defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
