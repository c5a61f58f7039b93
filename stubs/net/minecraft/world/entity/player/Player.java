// Stand-in for Minecraft's Player: a UUID, a pose, an inventory holding the main-hand stack, and an open menu.
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import java.util.UUID;

public abstract class Player {
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    private final UUID uuid = UUID.randomUUID();
    private final Inventory inventory = new Inventory();
    private Pose pose = Pose.STANDING;

    public UUID getUUID() {
        return uuid;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        // Only the main hand is kept here.
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setSelected(stack);
        }
    }
}
