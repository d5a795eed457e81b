// Stand-in for the host (Minecraft with NeoForge), which can't be had here: it loads a world from a
// text file, constructs the mod as the loader does and runs server ticks.
package host;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/**
 * Arguments: world file, random tick speed, number of ticks. World file lines are
 * {@code <block> x1 y1 z1 [x2 y2 z2]} (a box, corners inclusive; later lines overwrite earlier
 * ones) or {@code player x y z}; {@code #} starts a comment. The chunks the boxes touch are loaded.
 */
public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: <world file> <random tick speed> <ticks>");
            System.exit(2);
        }
        ServerLevel level = load(Files.readAllLines(Path.of(args[0])), 1L);
        constructMods(BusBuilder.builder().build());
        int speed = Integer.parseInt(args[1]);
        int ticks = Integer.parseInt(args[2]);
        level.getGameRules().set(GameRules.RULE_RANDOMTICKING, speed);

        System.out.println("before:" + count(level));
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
        System.out.println("after " + ticks + " ticks at randomTickSpeed " + speed + ":" + count(level));
        level.forEachBlock((pos, state) -> {
            if (state.is(Blocks.SCULK_SENSOR) || state.is(Blocks.SCULK_SHRIEKER)) {
                System.out.println(state.getBlock() + " at " + pos);
            }
        });
    }

    public static ServerLevel load(List<String> lines, long seed) {
        ServerLevel level = new ServerLevel(seed);
        for (String line : lines) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            int[] c = new int[words.length - 1];
            for (int i = 0; i < c.length; i++) {
                c[i] = Integer.parseInt(words[i + 1]);
            }
            if (words[0].equals("player") && c.length == 3) {
                level.players().add(new ServerPlayer(new BlockPos(c[0], c[1], c[2])));
                continue;
            }
            Block block = Blocks.byName(words[0]);
            if (block == null || (c.length != 3 && c.length != 6)) {
                throw new IllegalArgumentException("not a world line: " + line);
            }
            int[] to = c.length == 6 ? new int[] {c[3], c[4], c[5]} : c;
            for (int x = Math.min(c[0], to[0]); x <= Math.max(c[0], to[0]); x++) {
                for (int z = Math.min(c[2], to[2]); z <= Math.max(c[2], to[2]); z++) {
                    level.loadChunk(x >> 4, z >> 4);
                    for (int y = Math.min(c[1], to[1]); y <= Math.max(c[1], to[1]); y++) {
                        level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
        return level;
    }

    /**
     * As the loader does: every class marked {@link Mod} beside a META-INF/neoforge.mods.toml on
     * the class path is constructed with the mod bus.
     */
    public static void constructMods(IEventBus modBus) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                FileSystems.newFileSystem(uri, Map.of());
            }
            Path root = Path.of(uri).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString();
                    if (!name.endsWith(".class") || name.endsWith("module-info.class")) {
                        continue;
                    }
                    Class<?> type = Class.forName(name.replace(".class", "").replace(file.getFileSystem().getSeparator(), "."), false, loader);
                    if (type.isAnnotationPresent(Mod.class)) {
                        type.getConstructor(IEventBus.class).newInstance(modBus);
                    }
                }
            }
        }
    }

    /**
     * Blocks of each kind, with waterlogged veins and shriekers that can summon counted apart.
     */
    public static Map<String, Integer> count(Level level) {
        Map<String, Integer> counts = new TreeMap<>();
        level.forEachBlock((pos, state) -> {
            String name = state.getBlock().toString();
            if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
                name += " (waterlogged)";
            } else if (state.hasProperty(SculkShriekerBlock.CAN_SUMMON) && state.getValue(SculkShriekerBlock.CAN_SUMMON)) {
                name += " (can summon)";
            }
            counts.merge(name, 1, Integer::sum);
        });
        return counts;
    }
}
