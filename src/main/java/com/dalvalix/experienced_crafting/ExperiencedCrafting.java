package com.dalvalix.experienced_crafting;

import com.dalvalix.experienced_crafting.config.ExperiencedCraftingConfig;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(ExperiencedCrafting.MODID)
@Mod.EventBusSubscriber(modid = ExperiencedCrafting.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ExperiencedCrafting {
    public static final String MODID = "dalvalix_experienced_crafting";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public ExperiencedCrafting() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ExperiencedCraftingConfig.COMMON_SPEC);
    }

    /**
     * An edited config reaches the caches only here: once built, they are not rebuilt on their own.
     * On first load they build lazily, so Loading needs no listener.
     */
    @SubscribeEvent
    public static void onConfigReloading(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() != ExperiencedCraftingConfig.COMMON_SPEC) return;
        ExperiencedCraftingConfig.COMMON.rebuildIngredientCache();
        ExperiencedCraftingConfig.COMMON.rebuildItemListCache();
        ExperiencedCraftingConfig.COMMON.rebuildOverridesCache();
        ExperiencedCraftingConfig.COMMON.rebuildResetTriggerCache();
    }
}
