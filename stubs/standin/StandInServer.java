// Stand-in for a Forge dedicated server, not the real one: it loads the mod as Forge's loader does
// (mods.toml, the @Mod class, its configs and its @Mod.EventBusSubscriber classes) and plays one
// player's actions typed on standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class StandInServer {
    public final EventBus gameBus = new EventBus();
    public final EventBus modBus = new EventBus();
    public final ServerLevel level = new ServerLevel();
    public ServerPlayer player;

    private final Path configDir;
    private final Consumer<Component> chat;
    private final List<ModConfig> configs;

    /** Loads the mod that META-INF/mods.toml names, with its configs under configDir. */
    public StandInServer(Path configDir, Consumer<Component> chat) throws Exception {
        this.configDir = configDir;
        this.chat = chat;
        URL descriptor = StandInServer.class.getClassLoader().getResource("META-INF/mods.toml");
        List<Config> mods = new TomlParser().parse(descriptor.openStream()).get("mods");
        String modId = mods.get(0).get("modId");

        List<Class<?>> classes = new ArrayList<>();
        Path root = Path.of(descriptor.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString();
                if (!name.endsWith(".class")) continue;
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, getClass().getClassLoader()));
            }
        }
        ModLoadingContext context = ModLoadingContext.begin(modId);
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) type.getConstructor().newInstance();
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !subscriber.modid().equals(modId)) continue;
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(type);
        }
        configs = context.getConfigs();
        for (ModConfig config : configs) {
            load(config);
            modBus.post(new ModConfigEvent.Loading(config));
        }
        player = new ServerPlayer(level, chat);
    }

    /** Reads each config file again and tells the mod. */
    public void reloadConfigs() throws IOException {
        for (ModConfig config : configs) {
            load(config);
            modBus.post(new ModConfigEvent.Reloading(config));
        }
    }

    private void load(ModConfig config) throws IOException {
        Files.createDirectories(configDir);
        CommentedFileConfig data = CommentedFileConfig.builder(configDir.resolve(config.getFileName())).sync().preserveInsertionOrder().build();
        data.load();
        config.getSpec().acceptConfig(data);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of("config"), message -> System.out.println("[chat] " + message));
        System.out.println("Stand-in server ready. Actions: craft <result-id> [count] <ingredient-id>..., use <item-id>, sleep, respawn, reload");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            try {
                System.out.println(server.play(words));
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private String play(String[] words) throws IOException {
        switch (words[0]) {
            case "craft" -> {
                if (words.length < 2) throw new IllegalArgumentException("usage: craft <result-id> [count] <ingredient-id>...");
                boolean counted = words.length > 2 && words[2].matches("\\d+");
                int first = counted ? 3 : 2;
                if (words.length - first > 9) throw new IllegalArgumentException("a 3x3 grid holds at most 9 ingredients");
                ItemStack[] grid = new ItemStack[9];
                Arrays.fill(grid, ItemStack.EMPTY);
                for (int i = first; i < words.length; i++) grid[i - first] = new ItemStack(item(words[i]), 1);
                ItemStack result = new ItemStack(item(words[1]), counted ? Integer.parseInt(words[2]) : 1);
                int before = level.droppedXp.size();
                // No recipe is checked here: any result is posted with any grid, unlike a real
                // server, which fires this event only when a player takes the output of a matching
                // recipe.
                gameBus.post(new PlayerEvent.ItemCraftedEvent(player, result, new SimpleContainer(grid)));
                int xp = level.droppedXp.subList(before, level.droppedXp.size()).stream().mapToInt(Integer::intValue).sum();
                return "crafted " + words[1] + ": " + xp + " XP";
            }
            case "use" -> {
                if (words.length != 2) throw new IllegalArgumentException("usage: use <item-id>");
                gameBus.post(new LivingEntityUseItemEvent.Finish(player, new ItemStack(item(words[1]), 1)));
                return "used " + words[1];
            }
            case "sleep" -> {
                // Only the wake-up event is posted: the player never lies in a bed and no time
                // passes, unlike sleeping on a real server.
                gameBus.post(new PlayerWakeUpEvent(player));
                return "woke up";
            }
            case "respawn" -> {
                ServerPlayer respawned = new ServerPlayer(level, chat);
                // The old player did not die and is simply replaced by a new entity, unlike a real
                // respawn.
                gameBus.post(new PlayerEvent.Clone(respawned, player));
                player = respawned;
                return "respawned";
            }
            case "reload" -> {
                // Unlike Forge, which posts Reloading when it sees a config file change on disk,
                // this stub rereads the files and posts Reloading only on the reload action.
                reloadConfigs();
                return "config reloaded";
            }
            default -> throw new IllegalArgumentException("unknown action: " + words[0]);
        }
    }

    private static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null) throw new IllegalArgumentException("unknown item: " + id);
        return item;
    }
}
