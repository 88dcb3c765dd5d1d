/*
 * Awards experience orbs for each server-side craft, reduced by how many times the player has
 * already crafted that item, and keeps those per-item counts in the player's persistent data under
 * one compound keyed by registry id. onItemCrafted applies the whitelist or blacklist, resolves
 * per-item overrides, rolls base and ingredient XP, scales the result between the minimum and the
 * rolled total, spawns the orb and then increments the count. onPlayerClone carries the counts to
 * the new player entity. Finishing a configured trigger item, or waking up when sleep reset is
 * enabled, replaces the compound with an empty one.
 */
package com.dalvalix.experienced_crafting.event;

import com.dalvalix.experienced_crafting.ExperiencedCrafting;
import com.dalvalix.experienced_crafting.config.ExperiencedCraftingConfig;
import com.dalvalix.experienced_crafting.debug.DebugChat;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = ExperiencedCrafting.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CraftingXPHandler {

    /**
     * Key of the compound that maps item registry ids to craft counts; every handler here reads or
     * replaces this same entry.
     */
    private static final String ROOT = "experienced_crafting_first_crafted";

    private CraftingXPHandler() {
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        //Player
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;

        //Crafting result
        ItemStack result = event.getCrafting();
        if (result.m_41619_()) return;

        //Persistent NBT structure
        CompoundTag persisted = player.getPersistentData();
        CompoundTag crafted = persisted.m_128469_(ROOT);

        //Crafted item ID for NBT storage
        Item resultItem = result.m_41720_();
        // Results with no registry key are all counted under "minecraft:air", so they share one
        // counter.
        String key = Objects.toString(ForgeRegistries.ITEMS.getKey(resultItem), "minecraft:air");
        // This pre-craft count drives both the scaling progress and the value stored after the
        // craft.
        int originalTimesCrafted = crafted.m_128451_(key); // Number of times player crafted this item BEFORE this craft

        // Whitelist/Blacklist logic
        boolean whitelistMode = ExperiencedCraftingConfig.COMMON.WHITELIST_MODE.get();
        Set<Item> whitelistSet = ExperiencedCraftingConfig.COMMON.getCachedWhitelist();
        Set<Item> blacklistSet = ExperiencedCraftingConfig.COMMON.getCachedBlacklist();

        boolean skipByList = false;
        String skipReason = null;
        // In whitelist mode only listed items earn XP; in blacklist mode every item earns XP
        // except listed ones, and the list for the other mode is ignored.
        if (whitelistMode) {
            if (!whitelistSet.contains(resultItem)) {
                skipByList = true;
                skipReason = "item not in whitelist";
            }
        } else { // blacklist mode
            if (blacklistSet.contains(resultItem)) {
                skipByList = true;
                skipReason = "item is in blacklist";
            }
        }

        // Skipped crafts still raise the count and store the compound back under ROOT, so an item
        // that later becomes eligible starts from the count it has already reached.
        if (skipByList) {
            // Still increment crafts count
            crafted.m_128405_(key, originalTimesCrafted + 1);
            persisted.m_128365_(ROOT, crafted);

            if (DebugChat.isEnabled()) {
                ResourceLocation rid = ForgeRegistries.ITEMS.getKey(resultItem);
                String rn = rid != null ? rid.toString() : "unknown";
                DebugChat.send(player, "Skipped XP for " + rn + " (" + skipReason + "). Count now: " + (originalTimesCrafted + 1));
            }
            return;
        }

        // Per-item override lookup
        ExperiencedCraftingConfig.Common.OverrideData override = ExperiencedCraftingConfig.COMMON.getOverrideForItem(resultItem);

        // Reading the flag once keeps the ingredient loop and the final report consistent within
        // one craft.
        boolean debugRolls = DebugChat.isEnabled(); // read once

        // Determine effective parameters with override precedence
        int maxTimesForThis = ExperiencedCraftingConfig.COMMON.getMaxCraftingXpTimes();
        String scalingModeForThis = ExperiencedCraftingConfig.COMMON.getScalingMode();
        int minXpForThis = ExperiencedCraftingConfig.COMMON.getMinCraftingXp();
        int[] xpOverrideRange = null;

        // Each non-null override field replaces its global value on its own, so an override may
        // set only some of them.
        if (override != null) {
            if (override.maxTimes() != null) maxTimesForThis = override.maxTimes();
            if (override.scalingMode() != null) scalingModeForThis = override.scalingMode();
            if (override.minXp() != null) minXpForThis = override.minXp();
            if (override.xpRange() != null) xpOverrideRange = override.xpRange();
        }

        // Cached ingredient XP map
        Map<Item, int[]> ingredientXpMap = ExperiencedCraftingConfig.COMMON.getCachedIngredientXpMap();

        int produced = result.m_41613_();

        StringBuilder ingredientRolls = new StringBuilder();
        int baseXp;
        int ingredientXp = 0;
        // An override range skips the base roll and the ingredient loop, leaving ingredientXp at 0
        // and the debug ingredient list empty. Bounds are inclusive because nextInt excludes its
        // upper bound, so [2, 5] rolls 2 to 5; a lower bound above the upper makes nextInt throw.
        if (xpOverrideRange != null) {
            // Override replaces everything
            baseXp = ThreadLocalRandom.current().nextInt(xpOverrideRange[0], xpOverrideRange[1] + 1);
        } else {
            int[] baseRange = ExperiencedCraftingConfig.COMMON.getBaseXpRange();
            baseXp = ThreadLocalRandom.current().nextInt(baseRange[0], baseRange[1] + 1);
            Container matrix = event.getInventory();
            // Each slot whose item has a configured range adds one inclusive roll, one per slot;
            // items without a range add nothing.
            for (int i = 0; i < matrix.m_6643_(); i++) {
                ItemStack stack = matrix.m_8020_(i);
                if (stack.m_41619_()) continue;
                int[] range = ingredientXpMap.get(stack.m_41720_());
                if (range != null) {
                    int xpPerItem = ThreadLocalRandom.current().nextInt(range[0], range[1] + 1);
                    ingredientXp += xpPerItem;
                    if (debugRolls) {
                        ResourceLocation ingrId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                        String ingrName = ingrId != null ? ingrId.toString() : stack.m_41720_().toString();
                        if (!ingredientRolls.isEmpty()) ingredientRolls.append(", ");
                        ingredientRolls.append(ingrName).append("(").append(xpPerItem).append(")");
                    }
                }
            }
        }

        int preScaledXp = baseXp + ingredientXp; // preserve for debug even if we clamp later
        float appliedScale; // attempted (pre-min-clamp) scale factor
        // -1 means no limit; 0 or any other negative gives scale 0 from the first craft; reaching
        // the limit gives 0; otherwise t is the share of the limit already used. Example: limit 10
        // with 4 prior crafts gives t 0.4, so linear yields 0.6, fast_to_slow about 0.368 and
        // slow_to_fast 0.84.
        if (maxTimesForThis == -1) {
            appliedScale = 1.0f; // no limit, no reduction
        } else if (maxTimesForThis <= 0) {
            appliedScale = 0f; // immediate post-min behavior
        } else if (originalTimesCrafted >= maxTimesForThis) {
            appliedScale = 0f; // beyond limit -> collapse to min
        } else {
            float t = (float) originalTimesCrafted / maxTimesForThis; // progression 0..1
            appliedScale = computeScaleFactor(scalingModeForThis, t);
        }

        // Minimum XP floor enforcement: if the uncollapsed scaled value would be below min, clamp to min.
        float delta = preScaledXp - minXpForThis;
        int xpAwarded;
        // With delta 0 the scale cannot be recovered by dividing, so the total is awarded and the
        // scale is reported as 1.
        if (delta == 0f) {
            xpAwarded = preScaledXp; // equals minimum already
            appliedScale = 1f; // label as full progression
        } else {
            // When the total is below the minimum, delta is negative: the floor clamp raises the
            // award to the minimum and the ceiling clamp then lowers it to the total, so min 5 and
            // total 3 award 3.
            if (appliedScale < 0f) appliedScale = 0f;
            if (appliedScale > 1f) appliedScale = 1f;
            float scaledFloat = minXpForThis + appliedScale * delta;
            // Rounding moves the award off the curve, so the scale is recomputed from it
            // afterwards for the report; min 2, total 12 and scale 0.55 give 7.5, which rounds to
            // 8 and reports 0.60.
            xpAwarded = Math.round(scaledFloat);
            if (xpAwarded < minXpForThis) xpAwarded = minXpForThis;
            if (xpAwarded > preScaledXp) xpAwarded = preScaledXp;
            // Recompute effective scale from final xpAwarded for debug clarity
            appliedScale = (xpAwarded - minXpForThis) / delta;
        }

        ServerLevel serverWorld = (ServerLevel) player.m_9236_();
        ExperienceOrb.m_147082_(serverWorld, player.m_20182_(), xpAwarded);

        //Increase crafting count for this item
        crafted.m_128405_(key, originalTimesCrafted + 1);
        // The count rises only after the award, so this craft was scaled by the crafts made before
        // it.
        persisted.m_128365_(ROOT, crafted);

        //DEBUG ROLLS
        if (debugRolls) {
            ResourceLocation rid = ForgeRegistries.ITEMS.getKey(resultItem);
            String rn = rid != null ? rid.toString() : "unknown";
            // The scale reported here is the effective one recomputed from the award, not the raw
            // curve value.
            String line = DebugChat.formatRecipeLine(produced, rn, baseXp, ingredientRolls.toString(), preScaledXp, appliedScale, xpAwarded);
            DebugChat.send(player, line);
        }
    }

    /**
     * Copies the counts from the old entity to the new one so they carry over when the player
     * entity is replaced; an empty compound is not copied.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        //Copy data on respawn
        CompoundTag oldData = event.getOriginal().getPersistentData().m_128469_(ROOT);
        if (!oldData.m_128456_()) {
            event.getEntity().getPersistentData().m_128365_(ROOT, oldData.m_6426_());
        }
    }

    @SubscribeEvent
    public static void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;

        ItemStack used = event.getItem();
        if (used.m_41619_()) return;

        // Resolve reset trigger item set via cache
        Set<Item> triggers = ExperiencedCraftingConfig.COMMON.getCachedResetTriggerItems();
        // Finishing any configured trigger item clears the count for every item at once, restoring
        // full XP for all of them.
        if (triggers.contains(used.m_41720_())) {
            clearPlayerCraftedData(player);
            if (DebugChat.isEnabled()) {
                DebugChat.send(player, "Crafting XP counters reset (ate " + Objects.toString(ForgeRegistries.ITEMS.getKey(used.m_41720_()), used.m_41720_().toString()) + ")");
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerWakeUp(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        if (!ExperiencedCraftingConfig.COMMON.ENABLE_SLEEP_RESET.get()) return;
        clearPlayerCraftedData(player);
        if (DebugChat.isEnabled()) {
            DebugChat.send(player, "Crafting XP counters reset (woke up after sleeping)");
        }
    }

    /**
     * Both reset paths go through here, so every item's count returns to zero together.
     */
    private static void clearPlayerCraftedData(ServerPlayer player) {
        // Replace with a fresh empty compound
        player.getPersistentData().m_128365_(ROOT, new CompoundTag());
    }

    /**
     * t ranges from 0 up to but not including 1, because reaching the limit is handled before this
     * call; each curve starts at 1 and falls toward 0, and unknown mode strings fall back to
     * linear. At t 0.25: linear 0.75, fast_to_slow 0.5, slow_to_fast 0.9375.
     */
    private static float computeScaleFactor(String scalingMode, float t) {
        return switch (scalingMode) {
            case "none" -> 1f;               // no reduction
            case "fast_to_slow" -> 1f - (float) Math.sqrt(t); // fast early drop, slow later
            case "slow_to_fast" -> 1f - (t * t); // slow early drop, fast later
            default -> 1f - t; // linear
        };
    }

}
