// Stand-in for Minecraft's ServerPlayer: chat messages to the player go to the given sink.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final Consumer<Component> chat;

    public ServerPlayer(ServerLevel level, Consumer<Component> chat) {
        super(level);
        this.chat = chat;
    }

    public void m_213846_(Component message) {
        chat.accept(message);
    }
}
