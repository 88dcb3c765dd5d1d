/*
 * Formats and sends crafting-XP debug text to a player, and does so only while the
 * DEBUG_SHOW_XP_ROLLS config flag is on. formatRecipeLine builds a multi-line report from one
 * craft's rolls, and send drops null or empty text and cuts long text before sending it.
 */
package com.dalvalix.experienced_crafting.debug;

import com.dalvalix.experienced_crafting.config.ExperiencedCraftingConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DebugChat {

    private DebugChat() {}

    public static boolean isEnabled() {
        return ExperiencedCraftingConfig.COMMON.DEBUG_SHOW_XP_ROLLS.get();
    }

    /**
     * Every field starts with NL, so the report opens with a line break; scale is shown to two
     * decimals, e.g. 0.5f prints as 0.50.
     */
    public static String formatRecipeLine(int produced, String resultItemName, int baseXp, String ingredientRolls, int preScaledXp, float scale, int xpAwarded) {
        // ingredientRolls is expected like: "ingredientName(xp), other(xp)"
        return NL + "Crafted: " + resultItemName +
                NL + "Produced: " + produced +
                NL + "Base XP: " + baseXp +
                NL + "Ingredients: [" + ingredientRolls + "]" +
                NL + "Total XP (before scaling): " + preScaledXp +
                NL + "Scale applied: " + String.format("%.2f", scale) +
                NL + "XP Awarded: " + xpAwarded;
    }

    private static final String NL = "\n";

    private static final int DEBUG_CHAR_LIMIT = 1200;

    public static void send(ServerPlayer player, String message) {
        if (!isEnabled()) return;
        if (message == null || message.isEmpty()) return;
        // Text over the limit keeps its first 1197 characters plus "...", so a 1500-character
        // report goes out as exactly 1200 characters.
        String finalMessage = message.length() > DEBUG_CHAR_LIMIT ? message.substring(0, DEBUG_CHAR_LIMIT - 3) + "..." : message;
        player.m_213846_(Component.m_237113_(finalMessage));
    }
}
