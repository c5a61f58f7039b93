// Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its answers go.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;
    private final List<String> messages = new ArrayList<>();

    // player is null for a source with no server player, such as the client's.
    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    // An operator has level 2 or more; a plain player has 0.
    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayerOrException() {
        if (player == null) {
            // Minecraft throws CommandSyntaxException here, not IllegalStateException.
            throw new IllegalStateException("This command source has no player.");
        }
        return player;
    }

    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
        messages.add(message.getString());
    }

    public List<String> getMessages() {
        return messages;
    }
}
