// Stand-in for Minecraft's Entity: its level, position and the persistent data that Forge keeps per entity.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private final Vec3 position = new Vec3(0, 64, 0);
    private final CompoundTag persistentData = new CompoundTag();

    protected Entity(Level level) {
        this.level = level;
    }

    public Level m_9236_() {
        return level;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }
}
