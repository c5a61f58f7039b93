// Example host, a stand-in for Forge's part in the game: starts the mod, posts its events and reads lines from standard input.
package example;

import com.mojang.brigadier.CommandDispatcher;
import com.user.crouchmaxenchant.CrouchMaxEnchant;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ExampleHost {
    public static void main(String[] args) throws IOException {
        new CrouchMaxEnchant();
        CommandDispatcher<CommandSourceStack> server = new CommandDispatcher<>();
        CommandDispatcher<CommandSourceStack> client = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(client));
        ServerPlayer player = new ServerPlayer();
        CommandSourceStack source = new CommandSourceStack(player, 2);
        CommandSourceStack clientSource = new CommandSourceStack(null, 0);
        Minecraft.getInstance().player = new LocalPlayer();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                if (words[0].startsWith("/")) {
                    // Server commands always run at level 2; in the game the level follows the
                    // player's operator status.
                    server.execute(line.trim().substring(1), source);
                } else if (words[0].equals("client") && rest.startsWith("/")) {
                    client.execute(rest.substring(1), clientSource);
                } else if (words[0].equals("hold")) {
                    hold(player, rest);
                } else if (words[0].equals("crouch")) {
                    player.setPose(Pose.CROUCHING);
                } else if (words[0].equals("stand")) {
                    player.setPose(Pose.STANDING);
                } else if (words[0].equals("tick")) {
                    int times = rest.isEmpty() ? 1 : Integer.parseInt(rest);
                    for (int i = 0; i < times; i++) {
                        // The game posts both phases by itself every tick; here they come only
                        // from tick lines, one pair per count.
                        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                    }
                } else if (words[0].equals("chat")) {
                    if (!MinecraftForge.EVENT_BUS.post(new ClientChatEvent(rest))) {
                        // Uncancelled chat is only printed; the game sends it to the server.
                        System.out.println("sent to server: " + rest);
                    }
                } else {
                    System.out.println("lines: hold [item id], crouch, stand, tick [N], /command, client /command, chat <text>");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            System.out.println("hand: " + describe(player.getMainHandItem()));
        }
    }

    private static void hold(ServerPlayer player, String id) {
        if (id.isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            return;
        }
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null) {
            System.out.println("no such item: " + id);
            return;
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 1));
    }

    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) {
            return "empty";
        }
        Map<String, Integer> enchantments = new LinkedHashMap<>();
        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.getEnchantments(stack).entrySet()) {
            enchantments.put(String.valueOf(ForgeRegistries.ENCHANTMENTS.getKey(entry.getKey())), entry.getValue());
        }
        return ForgeRegistries.ITEMS.getKey(stack.getItem()) + " " + enchantments;
    }
}
