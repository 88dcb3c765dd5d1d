/*
 * Drives the mod through the game bus of a server built fresh for each test in a temporary folder.
 * Each craft is a grid of up to nine stacks, and the test reads back two things: the XP amounts
 * the level records and the per-item counts kept in the player's persistent data. Chat sent to the
 * player is collected as text. Each new server writes or loads the common TOML in that folder, so
 * every test starts from the default values. The caches, though, sit in the one static config
 * object and survive from the previous test, which is why start rebuilds them. The first group of
 * tests checks one job each; the second pins down the parsing, clamping and scaling rules those
 * jobs rest on.
 */
package com.dalvalix.experienced_crafting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvalix.experienced_crafting.config.ExperiencedCraftingConfig;
import com.dalvalix.experienced_crafting.debug.DebugChat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** The mod loaded by the stand-in server as the start loads it, and driven by events on its game bus. */
class ExperiencedCraftingTest {
    /**
     * Scalar settings such as the base XP, the limit and the scaling mode take effect as soon as
     * they are set. List settings (ingredients, whitelist, blacklist, overrides) only take effect
     * after their cache is rebuilt, as the tests below do.
     */
    private static final ExperiencedCraftingConfig.Common C = ExperiencedCraftingConfig.COMMON;
    private static final String SWORD = "minecraft:diamond_sword";
    private static final String TABLE = "minecraft:crafting_table";

    /**
     * JUnit gives each test a new empty folder, so the server in start always writes a fresh
     * default config.
     */
    @TempDir
    Path dir;
    StandInServer server;
    final List<String> chat = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // The sink turns each chat message sent to the player into text, so the debug tests can
        // compare strings.
        server = new StandInServer(dir, message -> chat.add(message.toString()));
        // Without this, caches built from the previous test's values would carry over, because
        // loading does not rebuild them.
        rebuildCaches();
    }

    /**
     * Runs the same four rebuilds, in the same order, as the mod's reload listener.
     */
    static void rebuildCaches() {
        C.rebuildIngredientCache();
        C.rebuildItemListCache();
        C.rebuildOverridesCache();
        C.rebuildResetTriggerCache();
    }

    static ItemStack stack(String id) {
        // A count of one, which is why the debug breakdown reports Produced: 1.
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)), 1);
    }

    /** Crafts the result from the ingredients; the XP dropped, or null when none was. */
    Integer craft(String result, String... ingredients) {
        // Ingredients fill the 3x3 grid from slot 0; the remaining slots stay EMPTY.
        ItemStack[] grid = new ItemStack[9];
        Arrays.fill(grid, ItemStack.EMPTY);
        for (int i = 0; i < ingredients.length; i++) grid[i] = stack(ingredients[i]);
        List<Integer> dropped = server.level.droppedXp;
        // The level appends every XP drop, so only an entry added after this size belongs to the
        // craft posted below.
        int before = dropped.size();
        server.gameBus.post(new PlayerEvent.ItemCraftedEvent(server.player, stack(result), new SimpleContainer(grid)));
        // If the craft dropped XP more than once, only the first amount is returned.
        return dropped.size() == before ? null : dropped.get(before);
    }

    int count(ServerPlayer player, String id) {
        // A player without the compound, or without an entry for the id, reads 0, because the
        // getters return an empty compound and 0 for missing keys.
        return player.getPersistentData().m_128469_("experienced_crafting_first_crafted").m_128451_(id);
    }

    Path configFile() {
        // The name comes from the mod id and the COMMON type the mod registers.
        return dir.resolve("dalvalix_experienced_crafting-common.toml");
    }

    void editConfig(String from, String to) throws Exception {
        String text = Files.readString(configFile());
        // Fails when the text is absent, so a changed default cannot make an edit silently do
        // nothing; replace then swaps every occurrence.
        assertTrue(text.contains(from), from);
        Files.writeString(configFile(), text.replace(from, to));
    }

    // ---- One test a job ----

    @Test
    void loadWritesTheDefaultConfigAndReadsEdits() throws Exception {
        // The server built in start has already written this default file.
        String written = Files.readString(configFile());
        assertTrue(written.contains("[whitelist_blacklist]"), written);
        assertTrue(written.contains("# Base XP awarded for crafting any item for the first time."), written);
        assertEquals("1,5", C.CRAFTING_FIRST_TIME_XP.get());
        assertEquals(3, C.MAX_CRAFTING_XP_TIMES.get());
        assertEquals("linear", C.SCALING_MODE.get());
        assertEquals(List.of("minecraft:stick;minXp=0"), C.OVERRIDES.get());

        editConfig("max_crafting_xp_times = 3", "max_crafting_xp_times = 7");
        // A second server on the same folder reloads the edited file into the shared values; its
        // chat is discarded.
        new StandInServer(dir, message -> {});
        assertEquals(7, C.MAX_CRAFTING_XP_TIMES.get());
    }

    @Test
    void craftingDropsBaseAndIngredientXpAndCounts() {
        C.CRAFTING_FIRST_TIME_XP.set("2,2");
        C.INGREDIENT_XP.set(List.of("minecraft:diamond=3,3"));
        C.rebuildIngredientCache();
        // Base 2 plus 3 for each of the two diamonds gives 8; the stick has no ingredient entry
        // and adds nothing.
        assertEquals(8, craft(SWORD, "minecraft:diamond", "minecraft:diamond", "minecraft:stick"));
        assertEquals(1, count(server.player, SWORD));
    }

    @Test
    void repeatedCraftsFallToTheMinimum() {
        C.CRAFTING_FIRST_TIME_XP.set("7");
        List<Integer> xp = new ArrayList<>();
        for (int i = 0; i < 5; i++) xp.add(craft(TABLE, "minecraft:oak_planks"));
        // The default config scales three crafts (7, 5, 3); from the fourth craft on, the amount
        // stays at the floor of 1.
        assertEquals(List.of(7, 5, 3, 1, 1), xp);
    }

    @Test
    void blacklistedItemGivesNoXpButCounts() {
        C.BLACKLIST_ITEMS.set(List.of("minecraft:cake"));
        C.rebuildItemListCache();
        // A blacklisted item drops nothing, so craft returns null, yet the next line shows the
        // craft is still counted.
        assertNull(craft("minecraft:cake"));
        assertEquals(1, count(server.player, "minecraft:cake"));
    }

    @Test
    void overridesReplaceTheGlobalSettings() {
        C.OVERRIDES.set(List.of(SWORD + ";xp=4,4;maxTimes=1;minXp=2;scalingMode=none", "minecraft:bread=9,9"));
        C.rebuildOverridesCache();
        // Exactly 4 even though the default config gives diamonds ingredient XP, so the override's
        // xp range replaces base and ingredient XP together.
        assertEquals(4, craft(SWORD, "minecraft:diamond", "minecraft:diamond"));
        // The second craft reaches maxTimes=1, so the override's minXp of 2 applies.
        assertEquals(2, craft(SWORD, "minecraft:diamond", "minecraft:diamond"));
        // A plain id=xp entry works as an override with only an XP range.
        assertEquals(9, craft("minecraft:bread"));
    }

    @Test
    void wakingUpResetsTheCounts() {
        C.CRAFTING_FIRST_TIME_XP.set("5");
        craft(TABLE);
        server.gameBus.post(new PlayerWakeUpEvent(server.player));
        assertEquals(0, count(server.player, TABLE));
        // With the count cleared, this is a first craft again and gives the full 5.
        assertEquals(5, craft(TABLE));
    }

    @Test
    void usingATriggerItemResetsTheCounts() {
        craft(TABLE);
        // Under the default config, finishing use of an enchanted golden apple clears the counts.
        server.gameBus.post(new LivingEntityUseItemEvent.Finish(server.player, stack("minecraft:enchanted_golden_apple")));
        assertEquals(0, count(server.player, TABLE));
    }

    @Test
    void countsPassToTheRespawnedPlayer() {
        craft(TABLE);
        ServerPlayer respawned = new ServerPlayer(server.level, message -> {});
        // Clone carries the original player's count of 1 over to the new entity.
        server.gameBus.post(new PlayerEvent.Clone(respawned, server.player));
        assertEquals(1, count(respawned, TABLE));
    }

    @Test
    void debugChatSendsTheBreakdownAndNotices() {
        C.DEBUG_SHOW_XP_ROLLS.set(true);
        C.CRAFTING_FIRST_TIME_XP.set("5");
        C.INGREDIENT_XP.set(List.of("minecraft:diamond=2,2"));
        C.BLACKLIST_ITEMS.set(List.of("minecraft:cake"));
        rebuildCaches();
        craft(SWORD, "minecraft:diamond");
        craft("minecraft:cake");
        server.gameBus.post(new PlayerWakeUpEvent(server.player));
        // Exactly three messages: the sword breakdown, the blacklist notice for the cake and the
        // reset notice.
        assertEquals(3, chat.size(), chat.toString());
        // Base 5 plus 2 for the diamond gives 7, with scale 1.00 on a first craft.
        assertTrue(chat.get(0).contains("Crafted: " + SWORD + "\nProduced: 1\nBase XP: 5\nIngredients: [minecraft:diamond(2)]"
                + "\nTotal XP (before scaling): 7\nScale applied: 1.00\nXP Awarded: 7"), chat.get(0));
        assertEquals("Skipped XP for minecraft:cake (item is in blacklist). Count now: 1", chat.get(1));
        assertEquals("Crafting XP counters reset (woke up after sleeping)", chat.get(2));
    }

    @Test
    void badConfigValuesAreClampedOrSkippedWithAWarning() throws Exception {
        // This -5 reads as -1, meaning no limit, which is why every one of the four crafts at the
        // end gives the full amount.
        editConfig("max_crafting_xp_times = 3", "max_crafting_xp_times = -5");
        // A single number sets both ends of the range.
        editConfig("crafting_first_time_xp = \"1,5\"", "crafting_first_time_xp = \"3\"");
        // Turns the diamond entry into a single value of 2 and adds an entry without '=', which
        // must be skipped with a warning.
        editConfig("\"minecraft:diamond=1,3\"", "\"minecraft:diamond=2\", \"oops\"");
        new StandInServer(dir, message -> {});
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The warning is printed to System.err, so err is swapped for a buffer while the cache
        // rebuilds. The finally block restores it even if the rebuild throws.
        System.setErr(new PrintStream(log, true));
        try {
            C.rebuildIngredientCache();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("bad ingredient_xp entry (missing '='): oops"), log.toString());
        // Base 3 plus 2 per diamond gives 7 on each of the four crafts, since there is no limit to
        // scale against.
        for (int i = 0; i < 4; i++) assertEquals(7, craft(SWORD, "minecraft:diamond", "minecraft:diamond"));
    }

    @Test
    void reloadAppliesAnEditedBlacklist() throws Exception {
        editConfig("whitelist_items = []", "whitelist_items = [\"minecraft:bread\"]");
        editConfig("blacklist_items = []", "blacklist_items = [\"minecraft:cake\"]");
        // Reloading rebuilds the caches from the edited file; a whitelist entry does not withhold
        // XP from other items while whitelist mode is off.
        server.reloadConfigs();
        assertTrue(craft(SWORD) != null);
        editConfig("blacklist_items = [\"minecraft:cake\"]", "blacklist_items = [\"" + SWORD + "\"]");
        server.reloadConfigs();
        // After the second reload the sword is on the blacklist and drops nothing.
        assertNull(craft(SWORD));
    }

    // ---- The rules the jobs rest on ----

    @Test
    void scaleCurvesAndTheFloor() {
        C.CRAFTING_FIRST_TIME_XP.set("11");
        C.MAX_CRAFTING_XP_TIMES.set(4);
        String[] modes = {"linear", "fast_to_slow", "slow_to_fast", "none"};
        // The expected third craft of base 11 with four allowed times, one value per mode; none
        // keeps the full 11.
        int[] third = {6, 4, 9, 11};
        for (int i = 0; i < modes.length; i++) {
            // Clears the counts so that each mode starts from a first craft.
            server.gameBus.post(new PlayerWakeUpEvent(server.player));
            C.SCALING_MODE.set(modes[i]);
            craft(TABLE);
            craft(TABLE);
            assertEquals(third[i], craft(TABLE), modes[i]);
        }
        C.MAX_CRAFTING_XP_TIMES.set(0);
        // With zero allowed times, even a first craft of bread gives the floor of 1.
        assertEquals(1, craft("minecraft:bread"));
        C.MAX_CRAFTING_XP_TIMES.set(-1);
        // A limit of -1 means none, so the cake gives the full 11 every time.
        for (int i = 0; i < 5; i++) assertEquals(11, craft("minecraft:cake"));
        C.CRAFTING_FIRST_TIME_XP.set("3");
        C.MIN_CRAFTING_XP.set(5);
        // The limit is still -1 here, and a minimum of 5 does not lift an unscaled base of 3.
        assertEquals(3, craft(SWORD));
    }

    @Test
    void globalValuesAreRepaired() {
        String[] raw = {"7", "1,5000", "5,2", "x"};
        // A single value fills both ends; a max of 5000 is capped at 1000; a reversed pair keeps
        // its first value; unparsable text falls back to the default 1,5.
        int[][] range = {{7, 7}, {1, 1000}, {5, 5}, {1, 5}};
        for (int i = 0; i < raw.length; i++) {
            C.CRAFTING_FIRST_TIME_XP.set(raw[i]);
            assertArrayEquals(range[i], C.getBaseXpRange(), raw[i]);
        }
        C.MAX_CRAFTING_XP_TIMES.set(-5);
        // The limit is clamped to -1..1000 and the minimum to 0..1000.
        assertEquals(-1, C.getMaxCraftingXpTimes());
        C.MAX_CRAFTING_XP_TIMES.set(5000);
        assertEquals(1000, C.getMaxCraftingXpTimes());
        C.MIN_CRAFTING_XP.set(-3);
        assertEquals(0, C.getMinCraftingXp());
        C.MIN_CRAFTING_XP.set(2000);
        assertEquals(1000, C.getMinCraftingXp());
        C.SCALING_MODE.set("sideways");
        // An unknown scaling mode reads as linear.
        assertEquals("linear", C.getScalingMode());
    }

    @Test
    void badListEntriesAreSkippedAndTheLaterEntryWins() {
        C.INGREDIENT_XP.set(List.of("a=b=c", "minecraft:diamond=", "minecraft:unknown_thing=1,2", "Bad Id=1,2",
                "minecraft:stick=2,2", "minecraft:cake=1,1", "minecraft:cake=4,4"));
        C.rebuildIngredientCache();
        // Only stick and cake survive; entries with two '=', an empty value, an unknown item or an
        // invalid id are dropped.
        assertEquals(2, C.getCachedIngredientXpMap().size());
        assertArrayEquals(new int[]{2, 2}, C.getCachedIngredientXpMap().get(stack("minecraft:stick").m_41720_()));
        // The later cake entry replaces the earlier one.
        assertArrayEquals(new int[]{4, 4}, C.getCachedIngredientXpMap().get(stack("minecraft:cake").m_41720_()));
    }

    @Test
    void overrideKeysAliasesAndBadTokens() {
        // Keys match regardless of case and accept snake_case aliases; the mode value is stored in
        // lower case.
        C.OVERRIDES.set(List.of("minecraft:cake;XP=3,4;MAXTIMES=2;min_crafting_xp=1;scaling_mode=Fast_To_Slow",
                "minecraft:bread;bogus=1;minXp=x;scalingMode=none", "minecraft:stick=6"));
        C.rebuildOverridesCache();
        var cake = C.getOverrideForItem(stack("minecraft:cake").m_41720_());
        assertArrayEquals(new int[]{3, 4}, cake.xpRange());
        assertEquals(2, cake.maxTimes());
        assertEquals(1, cake.minXp());
        assertEquals("fast_to_slow", cake.scalingMode());
        var bread = C.getOverrideForItem(stack("minecraft:bread").m_41720_());
        // The unknown key is ignored and the unparsable minXp stays null, while the entry's
        // scalingMode still applies.
        assertNull(bread.minXp());
        assertEquals("none", bread.scalingMode());
        assertArrayEquals(new int[]{6, 6}, C.getOverrideForItem(stack("minecraft:stick").m_41720_()).xpRange());
    }

    @Test
    void whitelistModeGivesXpOnlyToListedItems() {
        C.WHITELIST_MODE.set(true);
        // With whitelist mode on and an empty whitelist, nothing earns XP, but the craft still
        // counts.
        assertNull(craft(SWORD));
        assertEquals(1, count(server.player, SWORD));
        C.WHITELIST_ITEMS.set(List.of(SWORD));
        C.rebuildItemListCache();
        assertTrue(craft(SWORD) != null);
    }

    @Test
    void resetsAndCopiesHappenOnlyWhenTheyShould() {
        ServerPlayer respawned = new ServerPlayer(server.level, message -> {});
        respawned.getPersistentData().m_128405_("kept", 1);
        server.gameBus.post(new PlayerEvent.Clone(respawned, server.player));
        assertEquals(1, respawned.getPersistentData().m_128451_("kept"));
        // A clone from a player with no counts leaves the new player's other data alone and gives
        // it no counts.
        assertTrue(respawned.getPersistentData().m_128469_("experienced_crafting_first_crafted").m_128456_());

        craft(TABLE);
        C.ENABLE_SLEEP_RESET.set(false);
        server.gameBus.post(new PlayerWakeUpEvent(server.player));
        server.gameBus.post(new LivingEntityUseItemEvent.Finish(server.player, stack("minecraft:golden_apple")));
        // With sleep reset off, waking does not reset, and the golden apple is no trigger, so the
        // count stays 1.
        assertEquals(1, count(server.player, TABLE));
    }

    @Test
    void debugChatIsSilentWhenOffAndCutsLongMessages() {
        DebugChat.send(server.player, "off");
        // Debug output is off in the default config, so nothing is sent.
        assertTrue(chat.isEmpty());
        C.DEBUG_SHOW_XP_ROLLS.set(true);
        DebugChat.send(server.player, "x".repeat(1300));
        // A longer message is cut to 1197 characters plus "...", 1200 in all.
        assertEquals("x".repeat(1197) + "...", chat.get(0));
    }
}
