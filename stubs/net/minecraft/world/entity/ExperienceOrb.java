// Stand-in for Minecraft's ExperienceOrb: dropping XP records the amount in the level.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb {
    public static void m_147082_(ServerLevel level, Vec3 position, int amount) {
        level.droppedXp.add(amount);
    }
}
