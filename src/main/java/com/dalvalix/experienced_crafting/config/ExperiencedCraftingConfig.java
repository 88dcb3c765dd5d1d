/*
 * Defines the mod's Forge common configuration and turns its raw strings into values the crafting
 * code can use directly. The static initializer registers every setting on a builder and builds
 * the spec. Plain getters parse and clamp the string or integer settings on every call. The item
 * lists are resolved through the Forge item registry into unmodifiable maps and sets, which are
 * cached in volatile fields and filled on first use under a lock on the Common instance. Malformed
 * or unknown entries are logged and skipped rather than thrown, so one bad line never discards the
 * rest of a list.
 */
package com.dalvalix.experienced_crafting.config;

import com.dalvalix.experienced_crafting.ExperiencedCrafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Exposes one shared spec and its Common value holder as static finals, so every caller reads the
 * same ConfigValues and the same caches.
 */
public class ExperiencedCraftingConfig {
    public static final ForgeConfigSpec COMMON_SPEC;
    public static final Common COMMON;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Common's constructor defines every value on the builder, so it must run before build();
        // a value defined after build() would not be part of COMMON_SPEC.
        COMMON = new Common(builder);
        COMMON_SPEC = builder.build();
    }

    /**
     * Holds the raw ConfigValues next to the derived accessors and caches, so a maintainer adding
     * a setting usually needs a define here plus a getter or a rebuild method.
     */
    public static class Common {
        // Base XP (first-time crafting)
        public final ForgeConfigSpec.ConfigValue<String> CRAFTING_FIRST_TIME_XP;

        // Scaling / limits
        public final ForgeConfigSpec.ConfigValue<Integer> MAX_CRAFTING_XP_TIMES;
        public final ForgeConfigSpec.ConfigValue<String> SCALING_MODE;
        public final ForgeConfigSpec.ConfigValue<Integer> MIN_CRAFTING_XP;

        // Ingredient-based XP
        // Format: "minecraft:diamond=1,3"
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> INGREDIENT_XP;

        // Reset behavior
        public final ForgeConfigSpec.BooleanValue ENABLE_SLEEP_RESET;
        // Items that trigger a crafting XP reset when used (e.g. enchanted golden apples)
        // Format: "minecraft:enchanted_golden_apple"
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> RESET_TRIGGER_ITEMS;

        // Lists
        public final ForgeConfigSpec.BooleanValue WHITELIST_MODE;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> WHITELIST_ITEMS;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> BLACKLIST_ITEMS;

        // Overrides (per-item overrides) - multiple values separated by ';'
        // Format: "minecraft:diamond_sword;xp=5,10;maxTimes=3;minXp=1;scalingMode=linear"
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> OVERRIDES;

        // Cached/rebuilt maps and lists for fast lookup
        private volatile Map<Item, int[]> cachedIngredientXpMap = Collections.emptyMap();
        /**
         * Each cache starts as an immutable empty collection and is only ever replaced as a whole
         * reference by a rebuild method; volatile makes that new reference visible to readers on
         * other threads without their taking the lock. Within OverrideData, a null field means the
         * entry left that setting out.
         */
        private volatile Set<Item> cachedWhitelist = Collections.emptySet();
        private volatile Set<Item> cachedBlacklist = Collections.emptySet();
        private volatile Map<Item, OverrideData> cachedOverrides = Collections.emptyMap();
        private volatile Set<Item> cachedResetTriggers = Collections.emptySet();

        // Debug
        public final ForgeConfigSpec.BooleanValue DEBUG_SHOW_XP_ROLLS;

        // Small holder for override values
        public static record OverrideData(int[] xpRange, Integer maxTimes, Integer minXp, String scalingMode) {}

        /**
         * Each push/pop pair opens and closes a TOML section, so every value lives at a path such
         * as crafting_first_time_xp.crafting_first_time_xp; a missing pop would nest every later
         * value inside the open section.
         */
        public Common(ForgeConfigSpec.Builder builder) {
            // First-time crafting XP
            builder.push("crafting_first_time_xp");
            // Stored as free text with no validator, so any string is accepted on load; the range
            // and fallback rules live in getBaseXpRange.
            CRAFTING_FIRST_TIME_XP = builder
                    .comment(
                            " Base XP awarded for crafting any item for the first time.\n" +
                            " - Format: min,max (both accept 0 to 1000)\n" +
                            " - XP is randomly chosen between these two values.\n" +
                            " - Example: \"1,5\" gives 1 to 5 XP per craft.\n"
                    )
                    .define("crafting_first_time_xp", "1,5");
            builder.pop();

            // Max times per item
            builder.push("max_crafting_xp_times");
            // Defined without a range, so out-of-range integers are stored as written and only
            // clamped when read through getMaxCraftingXpTimes.
            MAX_CRAFTING_XP_TIMES = builder
                    .comment(
                            " Maximum number of times XP is awarded for crafting the same item.\n" +
                            " - Accepted values: -1 to 1000 (-1 = unlimited)\n" +
                            " - Example: 3 → first 3 crafts give XP, subsequent crafts give min_crafting_xp.\n"
                    )
                    .define("max_crafting_xp_times", 3);
            builder.pop();

            // Minimum XP floor
            builder.push("min_crafting_xp");
            MIN_CRAFTING_XP = builder
                    .comment(
                            " Minimum XP awarded once an item has been crafted max_crafting_xp_times times.\n" +
                            " - Accepted values: 0 to 1000\n" +
                            " - Example: if min_crafting_xp = 1 then crafts after the limit give 1 XP.\n"
                    )
                    .define("min_crafting_xp", 1);
            builder.pop();

            // Scaling mode
            builder.push("scaling_mode");
            // Any string is accepted here; unknown or oddly cased values are normalised or
            // replaced by getScalingMode when read.
            SCALING_MODE = builder
                    .comment(
                            " How XP decreases as you repeatedly craft the same item.\n" +
                            " - \"none\": XP stays constant until max_crafting_xp_times is reached.\n" +
                            " - \"linear\": XP decreases evenly down to min_crafting_xp.\n" +
                            " - \"slow_to_fast\": XP decreases slowly at first, then more quickly near the limit.\n" +
                            " - \"fast_to_slow\": XP decreases quickly at first, then more slowly near the limit.\n"
                    )
                    .define("scaling_mode", "linear");
            builder.pop();

            // Ingredient XP
            builder.push("ingredient_xp");
            // The element validator only checks that entries are Strings; format errors such as a
            // missing '=' or an unknown item surface later as warnings from
            // rebuildIngredientCache.
            INGREDIENT_XP = builder
                    .comment(
                            " List of ingredients that give extra XP when using them to craft.\n" +
                            " - For each matching ingredient in the recipe, a random XP within the specified range is awarded\n" +
                            " - Format: item_id=min,max\n" +
                            " - min and max accepted values: 0 to 1000\n"
                    )
                    .defineList("ingredient_xp",
                            new ArrayList<>(Arrays.asList("minecraft:diamond=1,3", "minecraft:netherite_ingot=2,5")),
                            o -> o instanceof String);
            builder.pop();

            // Reset behavior
            builder.push("reset_triggers");
            ENABLE_SLEEP_RESET = builder
                    .comment(" When true, sleeping in a bed will reset the player's crafting XP counters.\n")
                    .define("enable_sleep_reset", true);
            // Entries are item ids resolved by rebuildResetTriggerCache; this class only parses
            // them and does not react to item use itself.
            RESET_TRIGGER_ITEMS = builder
                    .comment(" Items that trigger a crafting XP reset when used.\n" +
                            " - Format: list of item IDs, e.g. \"minecraft:enchanted_golden_apple\"\n")
                    .defineList("xp_reset_trigger_items", new ArrayList<>(Collections.singletonList("minecraft:enchanted_golden_apple")), o -> o instanceof String);
            builder.pop();

            // Lists
            builder.push("whitelist_blacklist");
            // Only the flag is stored here; both the whitelist and blacklist caches are built
            // regardless of its value, so switching modes needs no rebuild.
            WHITELIST_MODE = builder
                    .comment(
                            " When true, the whitelist is used: only items listed in whitelist_items will give XP.\n" +
                            " When false, the blacklist is used: all items give XP except those in blacklist_items.\n"
                    )
                    .define("whitelist_mode", false);

            WHITELIST_ITEMS = builder
                    .comment(
                            " Items that grant XP when whitelist mode is enabled.\n" +
                            " - Format: list of item IDs, e.g. \"minecraft:diamond_sword\"\n" +
                            " - If empty and whitelist_mode = true, no items will grant XP.\n"
                    )
                    .defineList("whitelist_items", Collections.emptyList(), o -> o instanceof String);

            BLACKLIST_ITEMS = builder
                    .comment(
                            " Items that are blocked from granting XP when whitelist_mode is false (blacklist behavior).\n" +
                            " - Format: list of item IDs, e.g. \"minecraft:stick\"\n" +
                            " - If empty and whitelist_mode = false, no items are blocked (all items can grant XP).\n"
                    )
                    .defineList("blacklist_items", Collections.emptyList(), o -> o instanceof String);
            builder.pop();

            // Overrides
            builder.push("overrides");
            // The default entry parses to OverrideData(null, null, 0, null): only the minimum XP
            // is replaced for sticks, everything else falls back to the global values.
            OVERRIDES = builder
                    .comment(
                            " Per-item overrides. Each entry must begin with the item id. Everything after is optional.\n" +
                            " - Format examples:\n" +
                            "   \"minecraft:diamond_sword;xp=5,10;maxTimes=3;minXp=1;scalingMode=linear\"\n" +
                            "   \"minecraft:cake;maxTimes=1;scalingMode=none\"\n" +
                            " - Behavior:\n" +
                            "   * If xp is provided (xp=min,max) it replaces BOTH base XP and ingredient XP for that item.\n" +
                            "   * maxTimes, minXp and scalingMode override the global values for that item only.\n" +
                            "   * If a setting is omitted, the global/default value is used.\n" +
                            " - Note: Whitelist/blacklist rules take precedence.\n"
                    )
                    .defineList("overrides", new ArrayList<>(Collections.singletonList("minecraft:stick;minXp=0")), o -> o instanceof String);
            builder.pop();

            // Debug values
            builder.push("debug");
            DEBUG_SHOW_XP_ROLLS = builder
                    .comment(
                            " Enable detailed per-recipe XP debug messages in chat.\n" +
                            " - true  → show base XP, ingredient XP, scaling, and total XP per craft.\n" +
                            " - false → no debug messages.\n"
                    )
                    .define("show_xp_rolls_in_chat", false);
            builder.pop();
        }

        // ---- Parsing + accessors that derive XP ranges from the strings each access ----

        public int[] getBaseXpRange() {
            // Parses the string on each call with no caching, so an edited value takes effect as
            // soon as the ConfigValue returns it.
            String raw = CRAFTING_FIRST_TIME_XP.get();
            String[] parts = raw.split(",");
            try {
                // min is clamped into 0..1000 first, then max is clamped into min..1000. For
                // "-5,2000" this gives [0, 1000]; for "7" max copies min, giving [7, 7]; parts
                // after the second comma are ignored.
                int min = Integer.parseInt(parts[0].trim());
                min = Math.max(0, Math.min(1000, min));
                int max;
                if (parts.length > 1) {
                    max = Integer.parseInt(parts[1].trim());
                } else {
                    max = min;
                }
                // clamp 0..1000
                max = Math.max(min, Math.min(1000, max));
                // Each call returns a new array, so a caller that changes it does not affect later
                // calls.
                return new int[]{min, max};
            } catch (Exception ex) {
                // Fallback default
                return new int[]{1, 5};
            }
        }

        public int getMaxCraftingXpTimes() {
            // -1 stands for unlimited, so the lower clamp is -1 rather than 0; for example -5
            // becomes -1 and 5000 becomes 1000.
            int val = MAX_CRAFTING_XP_TIMES.get();
            // Allow -1 (unlimited) and clamp to [-1,1000]
            if (val < -1) val = -1;
            if (val > 1000) val = 1000;
            return val;
        }

        public int getMinCraftingXp() {
            int val = MIN_CRAFTING_XP.get();
            // Clamped the same way as the XP range bounds, so the floor always lies within
            // 0..1000.
            if (val < 0) val = 0;
            if (val > 1000) val = 1000;
            return val;
        }

        public String getScalingMode() {
            String s = SCALING_MODE.get();
            // A null value falls back to "linear" without logging, unlike an unrecognised name.
            if (s == null) return "linear";
            // Trimming and lowercasing with Locale.ROOT makes " Linear " match "linear" regardless
            // of the server's default locale.
            s = s.trim().toLowerCase(Locale.ROOT);
            return switch (s) {
                case "none", "linear", "slow_to_fast", "fast_to_slow" -> s;
                default -> {
                    // Nothing is cached here, so an unknown mode logs this warning again on every
                    // call.
                    ExperiencedCrafting.LOGGER.warn(
                            "experienced_crafting: unknown scaling_mode '{}', falling back to 'linear'", s);
                    yield "linear";
                }
            };
        }

        // ----- Cached accessors: caches are rebuilt lazily while empty -----

        /**
         * Returns an unmodifiable map of resolved ingredient -> [minXp, maxXp]
         */
        public Map<Item, int[]> getCachedIngredientXpMap() {
            // Reads the volatile field once into a local, so the emptiness check and the returned
            // value refer to the same snapshot even if another thread publishes a rebuild in
            // between.
            Map<Item, int[]> map = cachedIngredientXpMap;
            if (map.isEmpty()) {
                synchronized (this) {
                    // Re-checking inside the lock stops a second thread that waited on the lock
                    // from parsing again once the first has filled the cache. Because emptiness is
                    // the only trigger, a list that resolves to no items stays empty and is parsed
                    // again on every call.
                    if (cachedIngredientXpMap.isEmpty()) rebuildIngredientCache();
                    map = cachedIngredientXpMap;
                }
            }
            // Nothing here clears a filled cache; a later config edit is picked up only if a
            // rebuild method is called directly.
            return map;
        }

        /**
         * Returns an unmodifiable set of whitelisted items
         */
        public Set<Item> getCachedWhitelist() {
            Set<Item> s = cachedWhitelist;
            if (s.isEmpty()) {
                synchronized (this) {
                    // rebuildItemListCache refills both sets, so an empty whitelist with a
                    // non-empty blacklist also re-parses the blacklist on each whitelist call.
                    if (cachedWhitelist.isEmpty()) rebuildItemListCache();
                    s = cachedWhitelist;
                }
            }
            return s;
        }

        /**
         * Returns an unmodifiable set of blacklisted items
         */
        public Set<Item> getCachedBlacklist() {
            Set<Item> s = cachedBlacklist;
            if (s.isEmpty()) {
                synchronized (this) {
                    // Shares the lock and the rebuild with getCachedWhitelist, since both sets
                    // come from one parse.
                    if (cachedBlacklist.isEmpty()) rebuildItemListCache();
                    s = cachedBlacklist;
                }
            }
            return s;
        }

        /**
         * Returns an unmodifiable map of per-item overrides keyed by Item.
         */
        public Map<Item, OverrideData> getCachedOverrides() {
            Map<Item, OverrideData> map = cachedOverrides;
            if (map.isEmpty()) {
                synchronized (this) {
                    // Same check-lock-recheck pattern as the other caches, guarded by the same
                    // lock on this Common instance.
                    if (cachedOverrides.isEmpty()) rebuildOverridesCache();
                    map = cachedOverrides;
                }
            }
            return map;
        }

        public Set<Item> getCachedResetTriggerItems() {
            Set<Item> s = cachedResetTriggers;
            if (s.isEmpty()) {
                synchronized (this) {
                    // An empty reset_trigger list re-parses on each call, for the same reason as
                    // the other caches.
                    if (cachedResetTriggers.isEmpty()) rebuildResetTriggerCache();
                    s = cachedResetTriggers;
                }
            }
            return s;
        }

        /**
         * Returns the override data for a specific item or null if none.
         */
        public OverrideData getOverrideForItem(Item item) {
            // Returns null when the item has no entry; an entry whose fields are all null is still
            // returned, so callers must check each field rather than only the record.
            return getCachedOverrides().get(item);
        }

        // ----- Rebuild methods: parse config strings into fast caches -----

        /**
         * Rebuild the cached ingredient XP map.
         */
        public void rebuildIngredientCache() {
            // Entries are collected into a local map and published in one assignment at the end,
            // so readers see either the old map or the complete new one, never a half-filled map.
            Map<Item, int[]> tmp = new HashMap<>();
            List<? extends String> list = INGREDIENT_XP.get();
            for (String entry : list) {
                if (entry == null) continue;
                String t = entry.trim();
                if (t.isEmpty()) continue;
                // Splitting on every '=' means "a=b=c" gives three parts and is rejected, as is an
                // entry with no '=' at all.
                String[] kv = t.split("=");
                if (kv.length != 2) {
                    ExperiencedCrafting.LOGGER.warn("experienced_crafting: bad ingredient_xp entry (missing '='): {}", t);
                    continue;
                }
                String id = kv[0].trim();
                String[] range = kv[1].split(",");
                try {
                    // A non-numeric bound throws NumberFormatException, and an invalid id can make
                    // the ResourceLocation constructor throw; both land in the catch below and
                    // skip only this entry.
                    int min = Integer.parseInt(range[0].trim());
                    min = Math.max(0, Math.min(1000, min));
                    int max;
                    if (range.length > 1) {
                        max = Integer.parseInt(range[1].trim());
                    } else {
                        max = min;
                    }
                    // Same clamping as getBaseXpRange: "minecraft:diamond=4,2" resolves to [4, 4],
                    // and a single value such as "=3" gives [3, 3].
                    max = Math.max(min, Math.min(1000, max));

                    ResourceLocation rl = new ResourceLocation(id);
                    Item item = ForgeRegistries.ITEMS.getValue(rl);
                    if (item == null) {
                        ExperiencedCrafting.LOGGER.warn("experienced_crafting: unknown item in ingredient_xp: {}", id);
                        continue;
                    }
                    // HashMap.put replaces earlier values, so when an item appears twice the later
                    // entry's range wins.
                    tmp.put(item, new int[]{min, max});
                } catch (Exception ex) {
                    ExperiencedCrafting.LOGGER.warn("experienced_crafting: malformed ingredient_xp entry '{}', skipping", t);
                }
            }
            // Wrapping in an unmodifiable view stops callers from editing the cache through the
            // returned map.
            cachedIngredientXpMap = Collections.unmodifiableMap(tmp);
            ExperiencedCrafting.LOGGER.debug("experienced_crafting: rebuilt ingredient XP cache ({} entries)", cachedIngredientXpMap.size());
        }

        /**
         * Rebuild whitelist and blacklist caches.
         */
        public void rebuildItemListCache() {
            // Both sets are built in one pass so the two getters that share this method see lists
            // parsed from the same config state.
            Set<Item> whitelist = new HashSet<>();
            Set<Item> blacklist = new HashSet<>();

            // whitelist
            for (String s : WHITELIST_ITEMS.get()) {
                if (s == null) continue;
                String t = s.trim();
                if (t.isEmpty()) continue;
                try {
                    ResourceLocation rl = new ResourceLocation(t);
                    Item item = ForgeRegistries.ITEMS.getValue(rl);
                    if (item == null) {
                        ExperiencedCrafting.LOGGER.warn("experienced_crafting: unknown item in whitelist_items: {}", t);
                        continue;
                    }
                    // Duplicates collapse in the HashSet, so listing an item twice has no extra
                    // effect.
                    whitelist.add(item);
                } catch (Exception e) {
                    ExperiencedCrafting.LOGGER.warn("experienced_crafting: malformed whitelist_items entry '{}', skipping", t);
                }
            }

            // blacklist
            for (String s : BLACKLIST_ITEMS.get()) {
                if (s == null) continue;
                String t = s.trim();
                if (t.isEmpty()) continue;
                try {
                    ResourceLocation rl = new ResourceLocation(t);
                    Item item = ForgeRegistries.ITEMS.getValue(rl);
                    if (item == null) {
                        ExperiencedCrafting.LOGGER.warn("experienced_crafting: unknown item in blacklist_items: {}", t);
                        continue;
                    }
                    blacklist.add(item);
                } catch (Exception e) {
                    ExperiencedCrafting.LOGGER.warn("experienced_crafting: malformed blacklist_items entry '{}', skipping", t);
                }
            }

            // The two fields are assigned one after the other, so a reader in between can briefly
            // see the new whitelist with the old blacklist.
            cachedWhitelist = Collections.unmodifiableSet(whitelist);
            cachedBlacklist = Collections.unmodifiableSet(blacklist);
            ExperiencedCrafting.LOGGER.debug("experienced_crafting: rebuilt item list caches (whitelist: {}, blacklist: {})", cachedWhitelist.size(), cachedBlacklist.size());
        }

        /**
         * Resolves each trimmed id in the reset-trigger list to an Item; null, blank, unknown and
         * malformed entries are skipped so the rest of the list still loads.
         */
        public void rebuildResetTriggerCache() {
            Set<Item> tmp = new HashSet<>();
            List<? extends String> list = RESET_TRIGGER_ITEMS.get();
            for (String s : list) {
                if (s == null) continue;
                String t = s.trim();
                if (t.isEmpty()) continue;
                try {
                    ResourceLocation rl = new ResourceLocation(t);
                    Item item = ForgeRegistries.ITEMS.getValue(rl);
                    if (item == null) {
                        ExperiencedCrafting.LOGGER.warn("experienced_crafting: unknown item in reset_trigger_items: {}", t);
                        continue;
                    }
                    tmp.add(item);
                } catch (Exception e) {
                    ExperiencedCrafting.LOGGER.warn("experienced_crafting: malformed reset_trigger_items entry '{}', skipping", t);
                }
            }
            // Published as one unmodifiable set after the loop, like the other caches.
            cachedResetTriggers = Collections.unmodifiableSet(tmp);
            ExperiencedCrafting.LOGGER.debug("experienced_crafting: rebuilt reset trigger cache ({} entries)", cachedResetTriggers.size());
        }

        /**
         * Rebuild the overrides cache. Parses OVERRIDES entries into OverrideData by item.
         * Format details:
         *  entry := <itemid> [ ';' token (';' token)* ]
         *  token := xp=min,max | maxTimes=N | minXp=M | scalingMode=name
         */
        public void rebuildOverridesCache() {
            // Each entry becomes one OverrideData keyed by its item; the whole map is published
            // only after all entries are processed.
            Map<Item, OverrideData> tmp = new HashMap<>();
            List<? extends String> list = OVERRIDES.get();

            for (String raw : list) {
                if (raw == null) continue;
                String entry = raw.trim();
                if (entry.isEmpty()) continue;

                try {
                    // Handle two possible forms:
                    // 1) "minecraft:id;xp=min,max;maxTimes=...;minXp=...;scalingMode=..."
                    // 2) Shorthand "minecraft:id=min,max" -> interpret as xp= (no scaling/min/max)
                    String idPart = null;
                    String paramsPart = null;

                    // With a ';' the id is everything before the first ';', so
                    // "minecraft:cake;maxTimes=1;scalingMode=none" gives id "minecraft:cake" and
                    // params "maxTimes=1;scalingMode=none".
                    if (entry.contains(";")) {
                        int idx = entry.indexOf(';');
                        idPart = entry.substring(0, idx).trim();
                        paramsPart = entry.substring(idx + 1).trim();
                    } else if (entry.contains("=") && !entry.toLowerCase().startsWith("xp=")) {
                        // Shorthand format "minecraft:id=min,max"
                        int idx = entry.indexOf('=');
                        idPart = entry.substring(0, idx).trim();
                        String legacyVal = entry.substring(idx + 1).trim();
                        paramsPart = "xp=" + legacyVal;
                    } else {
                        // No ';' and no shorthand: treat as id only
                        idPart = entry;
                    }

                    // Catches entries such as ";xp=1,2" whose text before the first ';' is empty
                    // after trimming.
                    if (idPart == null || idPart.isEmpty()) {
                        ExperiencedCrafting.LOGGER.warn("experienced_crafting: malformed override entry (empty item): '{}', skipping", entry);
                        continue;
                    }

                    // An invalid id can make this constructor throw; the outer catch then logs and
                    // skips the whole entry.
                    ResourceLocation rl = new ResourceLocation(idPart);
                    Item item = ForgeRegistries.ITEMS.getValue(rl);
                    if (item == null) {
                        ExperiencedCrafting.LOGGER.warn("experienced_crafting: unknown item in overrides: {}", idPart);
                        continue;
                    }

                    int[] xpRange = null; // [min,max]
                    Integer maxTimes = null;
                    Integer minXp = null;
                    String scalingMode = null;

                    // An id-only entry leaves paramsPart null, so the loop is skipped and every
                    // override field stays null.
                    if (paramsPart != null && !paramsPart.isEmpty()) {
                        String[] tokens = paramsPart.split(";");
                        for (String tokRaw : tokens) {
                            if (tokRaw == null) continue;
                            String tok = tokRaw.trim();
                            if (tok.isEmpty()) continue;
                            // Keys are matched case-insensitively through tlow, while val is cut
                            // from the original token, so only the scaling-mode value is
                            // lowercased later; numbers are unaffected by case.
                            String tlow = tok.toLowerCase(Locale.ROOT);
                            String val = null;
                            int eq = tok.indexOf('=');
                            if (eq != -1) {
                                val = tok.substring(eq + 1).trim();
                            }

                            // For "xp=5,10" this yields [5, 10], using the same 0..1000 clamp and
                            // min-first ordering as the global range. A later xp token in the same
                            // entry replaces an earlier one.
                            if (tlow.startsWith("xp=")) {
                                // An empty "xp=" is skipped without a warning, leaving any earlier
                                // xp value in place.
                                if (val == null || val.isEmpty()) continue;
                                String[] rangeParts = val.split(",");
                                try {
                                    int min = Integer.parseInt(rangeParts[0].trim());
                                    min = Math.max(0, Math.min(1000, min));
                                    int max;
                                    if (rangeParts.length > 1) {
                                        max = Integer.parseInt(rangeParts[1].trim());
                                    } else {
                                        max = min;
                                    }
                                    max = Math.max(min, Math.min(1000, max));
                                    xpRange = new int[]{min, max};
                                } catch (Exception e) {
                                    ExperiencedCrafting.LOGGER.warn("experienced_crafting: malformed xp in override '{}', skipping xp part", tok);
                                }
                            } else if (tlow.startsWith("maxtimes=")) {
                                // val is already trimmed, so "maxTimes= 3" parses; "maxTimes="
                                // gives an empty string, which parseInt rejects, logging a
                                // warning.
                                if (val == null) continue;
                                try {
                                    // Clamped to -1..1000 like the global value, so -1 keeps its
                                    // unlimited meaning here too.
                                    int mv = Integer.parseInt(val);
                                    if (mv < -1) mv = -1;
                                    if (mv > 1000) mv = 1000;
                                    maxTimes = mv;
                                } catch (Exception e) {
                                    ExperiencedCrafting.LOGGER.warn("experienced_crafting: malformed maxTimes in override '{}', skipping", tok);
                                }
                            } else if (tlow.startsWith("minxp=") || tlow.startsWith("min_crafting_xp=")) {
                                if (val == null) continue;
                                try {
                                    int mv = Integer.parseInt(val);
                                    if (mv < 0) mv = 0;
                                    if (mv > 1000) mv = 1000;
                                    minXp = mv;
                                } catch (Exception e) {
                                    ExperiencedCrafting.LOGGER.warn("experienced_crafting: malformed minXp in override '{}', skipping", tok);
                                }
                            } else if (tlow.startsWith("scalingmode=") || tlow.startsWith("scaling_mode=")) {
                                if (val == null) continue;
                                val = val.toLowerCase(Locale.ROOT);
                                // Only the four modes getScalingMode also accepts are kept; any
                                // other name leaves scalingMode null so the global mode applies.
                                if (val.equals("none") || val.equals("linear") || val.equals("slow_to_fast") || val.equals("fast_to_slow")) {
                                    scalingMode = val;
                                } else {
                                    ExperiencedCrafting.LOGGER.warn("experienced_crafting: unknown scalingMode '{}' in override '{}', skipping scalingMode", val, tok);
                                }
                            } else {
                                // A token with an unrecognised key is skipped while the rest of
                                // the entry is still applied.
                                ExperiencedCrafting.LOGGER.warn("experienced_crafting: unknown token in override '{}', skipping token", tok);
                            }
                        }
                    }

                    // The record is stored even when every field is null, which places the item in
                    // the map without changing any of its settings.
                    OverrideData od = new OverrideData(xpRange, maxTimes, minXp, scalingMode);
                    // A repeated item id replaces the earlier override entirely; fields are not
                    // merged between the two entries.
                    tmp.put(item, od);

                } catch (Exception e) {
                    // Covers failures outside the per-token catches, such as an invalid
                    // ResourceLocation, so one bad entry never discards the rest of the list.
                    ExperiencedCrafting.LOGGER.warn("experienced_crafting: error parsing override entry '{}', skipping", entry);
                }
            }

            // Published once as an unmodifiable map; getOverrideForItem reads this reference
            // through getCachedOverrides.
            cachedOverrides = Collections.unmodifiableMap(tmp);
            ExperiencedCrafting.LOGGER.debug("experienced_crafting: rebuilt overrides cache ({} entries)", cachedOverrides.size());
        }
    }
}
