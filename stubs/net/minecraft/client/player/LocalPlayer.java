// Stand-in for Minecraft's LocalPlayer: the client's own player, whose chat shows client messages.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class LocalPlayer {
    private final List<String> messages = new ArrayList<>();

    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println(message.getString());
        messages.add(message.getString());
    }

    public List<String> getMessages() {
        return messages;
    }
}
