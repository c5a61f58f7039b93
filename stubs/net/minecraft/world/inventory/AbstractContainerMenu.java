// Stand-in for Minecraft's AbstractContainerMenu: the menu a player has open.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void broadcastChanges() {
        // In the game this sends changed slots to the client; here no client is connected.
    }
}
