// Stand-in for Minecraft's ServerLevel: records each amount of XP dropped in it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public final List<Integer> droppedXp = new ArrayList<>();

    public ServerLevel() {
        super(false);
    }
}
