/*
 * Drives the CrouchMaxEnchant mod end to end through the game classes it builds on. Setup deletes
 * the config file, constructs the mod and posts both command-registration events, so the server
 * and client dispatchers hold its commands. Tests then set the player's pose and held item and
 * post player tick and client chat events on the shared event bus. They also run commands and read
 * the replies back from the source's message list. Results are checked as enchantment maps keyed
 * by registry id, as reply strings and as the config file's text.
 */
package com.user.crouchmaxenchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CrouchMaxEnchantTest {
    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final Path CONFIG = Paths.get("config", "crouchmaxenchant-common.toml");
    /**
     * JUnit makes a new instance for each test, so every test starts with empty dispatchers and a
     * new player.
     */
    private final CommandDispatcher<CommandSourceStack> server = new CommandDispatcher<>();
    private final CommandDispatcher<CommandSourceStack> client = new CommandDispatcher<>();
    private final ServerPlayer player = new ServerPlayer();
    /**
     * Level 2 lets this source pass operator-only requirements, and run() reads its replies.
     */
    private final CommandSourceStack source = new CommandSourceStack(player, 2);
    /**
     * Setup installs this as the client's player, so replies from the chat fallback collect in its
     * message list.
     */
    private final LocalPlayer localPlayer = new LocalPlayer();

    @BeforeEach
    void loadMod() throws IOException {
        // Each test begins from the file the mod writes on load, not from one an earlier test
        // changed.
        Files.deleteIfExists(CONFIG);
        new CrouchMaxEnchant();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(client));
        Minecraft.getInstance().player = localPlayer;
    }

    @Test
    void loadingWritesTheDefaultConfigAndRegistersCommandsAndChatFallback() throws IOException {
        // Files.readString throws NoSuchFileException if loading wrote no file, which fails the
        // test.
        String text = Files.readString(CONFIG);
        // The three flags must appear in this order, one per line, with the defaults true, true
        // and false.
        assertTrue(text.contains("enabled = true\nauto_reload_config = true\ndebug_log = false\n"), text);
        // A bare cme runs the root node's command, which must return 1.
        assertEquals(1, server.execute("cme", source));
        // The client dispatcher also answers to the long name, from a source with no server
        // player.
        assertEquals(1, client.execute("crouchmaxenchant", new CommandSourceStack(null, 0)));
        // post returns isCanceled, so true means the fallback kept the chat line for itself.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ClientChatEvent("/cme")));
    }

    @Test
    void crouchingAtTheEndOfATickGivesTheBestSetAtMaxLevel() {
        ItemStack sword = hold("minecraft:diamond_sword");
        player.setPose(Pose.CROUCHING);
        // The START phase must leave the sword alone; only the END phase enchants.
        tick(TickEvent.Phase.START);
        assertEquals(Map.of(), enchantments(sword));
        tick(TickEvent.Phase.END);
        // Seven enchantments at their top levels. Map.equals ignores order, so this checks which
        // enchantments are present and their levels, not the order they were applied in.
        assertEquals(Map.of("minecraft:mending", 1, "minecraft:unbreaking", 3, "minecraft:sharpness", 5, "minecraft:looting", 3, "minecraft:sweeping_edge", 3, "minecraft:fire_aspect", 2, "minecraft:knockback", 2), enchantments(sword));
        // ItemStack does not override equals, so this is an identity check: the same stack stays
        // in the hand and is enchanted in place.
        assertEquals(sword, player.getMainHandItem());
        // Exactly one setChanged call for the single enchanting tick.
        assertEquals(1, player.getInventory().getTimesChanged());
    }

    @Test
    void nothingIsEnchantedStandingWithAnEmptyHandOrWhileDisabled() {
        ItemStack sword = hold("minecraft:diamond_sword");
        // While standing, an END tick changes nothing.
        tick(TickEvent.Phase.END);
        assertEquals(Map.of(), enchantments(sword));
        player.setPose(Pose.CROUCHING);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Crouching with an empty hand must not throw.
        tick(TickEvent.Phase.END);
        // After disabling, crouching with the sword held again still gives no enchantments.
        server.execute("cme off", source);
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        tick(TickEvent.Phase.END);
        assertEquals(Map.of(), enchantments(sword));
    }

    @Test
    void serverCommandsAnswerAndChangeTheFlagsAndTheFile() throws IOException {
        CommandSourceStack notOperator = new CommandSourceStack(player, 0);
        for (String sub : List.of("reload", "on", "off", "toggle", "debug", "autoreload")) {
            // The dispatcher throws IllegalArgumentException when a node's requirement fails, so
            // each of these six is operator-only.
            assertThrows(IllegalArgumentException.class, () -> server.execute("cme " + sub, notOperator));
        }
        // status and apply stay open at level 0. apply returns 0 here because the hand starts
        // empty.
        assertEquals(1, server.execute("cme status", notOperator));
        assertEquals(0, server.execute("cme apply", notOperator));
        assertEquals("Crouch Max Enchant v1.0.11 | enabled=true | auto_reload_config=true | debug_log=false", run("cme"));
        assertEquals("Crouch Max Enchant: disabled.", run("cme off"));
        assertEquals("Crouch Max Enchant: enabled.", run("crouchmaxenchant on"));
        // toggle flips the enabled=true set by the line before to false.
        assertEquals("Crouch Max Enchant: enabled=false", run("cme toggle"));
        assertEquals("Crouch Max Enchant: debug_log=true", run("cme debug"));
        assertEquals("Crouch Max Enchant: auto_reload_config=false", run("cme autoreload"));
        assertEquals("Crouch Max Enchant v1.0.11 | enabled=false | auto_reload_config=false | debug_log=true", run("crouchmaxenchant status"));
        // Each change is written back to the file in the default key order.
        assertTrue(Files.readString(CONFIG).contains("enabled = false\nauto_reload_config = false\ndebug_log = true\n"));
        // A file that sets only enabled is read on reload, and the reply reports enabled=true.
        Files.writeString(CONFIG, "enabled = true\n");
        assertEquals("Crouch Max Enchant: config reloaded. enabled=true", run("cme reload"));
    }

    @Test
    void applyEnchantsTheHeldItemOrSaysWhyNot() {
        hold("minecraft:diamond_pickaxe");
        // A diamond pickaxe takes four enchantments; a second apply on the same stack finds
        // nothing to add.
        assertEquals("Crouch Max Enchant: applied 4 enchantments.", run("cme apply"));
        assertEquals("Crouch Max Enchant: item already has the best selected enchantments", run("cme apply"));
        hold("minecraft:stick");
        // A stick fits no enchantment, and an empty hand gets its own reply.
        assertEquals("Crouch Max Enchant: no compatible vanilla enchantments found for this item", run("cme apply"));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertEquals("Crouch Max Enchant: hold an item in your main hand first.", run("cme apply"));
    }

    @Test
    void clientCommandsAnswerButApplyNeedsTheServerPlayer() {
        CommandSourceStack clientSource = new CommandSourceStack(null, 0);
        client.execute("cme off", clientSource);
        client.execute("cme apply", clientSource);
        // apply on the client has no server player to reach, so it explains this instead of
        // enchanting.
        assertEquals(List.of("Crouch Max Enchant: disabled.", "Crouch Max Enchant: this command needs the server-side player. Automatic crouch enchanting is still active."), clientSource.getMessages());
    }

    @Test
    void chatFallbackRunsCmeTypedInChatAndLeavesOtherChat() throws IOException {
        // The chat line is cancelled and also runs the command, which writes the file.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ClientChatEvent("/cme off")));
        assertTrue(Files.readString(CONFIG).contains("enabled = false"));
        // A leading space and the long name are still caught, and an unknown subcommand answers
        // with the list of commands.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ClientChatEvent(" /crouchmaxenchant bogus")));
        assertEquals(List.of("Crouch Max Enchant: disabled.", "Crouch Max Enchant: commands are status, reload, on, off, toggle, debug, autoreload, apply."), localPlayer.getMessages());
        // cmette starts with cme but is a different word, so it is left for the server.
        assertFalse(MinecraftForge.EVENT_BUS.post(new ClientChatEvent("/cmette")));
    }

    @Test
    void configKeysAliasesValuesQuotesAndComments() throws IOException {
        // maybe is not a recognised value and leaves enabled true. autoreload and debug_messages
        // are read as the flags, a quoted Yes counts as true, and the # comment is ignored.
        Files.writeString(CONFIG, "enabled = maybe\nautoreload = no\ndebug_messages = \"Yes\" # loud\n");
        run("cme reload");
        assertEquals("Crouch Max Enchant v1.0.11 | enabled=true | auto_reload_config=false | debug_log=true", run("cme"));
        // 0 gives false, a single-quoted 1 gives true, and debug is read as debug_log.
        Files.writeString(CONFIG, "enabled = 0\nauto_reload_config = '1'\ndebug = false\n");
        run("cme reload");
        assertEquals("Crouch Max Enchant v1.0.11 | enabled=false | auto_reload_config=true | debug_log=false", run("cme"));
    }

    @Test
    void anEditIsPickedUpWithin20TicksOnlyWithAutoReload() throws IOException {
        // Twenty END ticks are enough for the newer file to be noticed and reloaded.
        edit("enabled = false\n");
        ticks(20);
        assertEquals("Crouch Max Enchant v1.0.11 | enabled=false | auto_reload_config=true | debug_log=false", run("cme"));
        // Turns auto reload off, so the next edit is not read even though it is newer, and enabled
        // stays false.
        run("cme autoreload");
        edit("enabled = true\nauto_reload_config = false\n");
        ticks(20);
        assertEquals("Crouch Max Enchant v1.0.11 | enabled=false | auto_reload_config=false | debug_log=false", run("cme"));
    }

    @Test
    void candidatesAreMinecraftIdsThatFitOrderedByPriorityThenName() {
        // Traced with a new item. impaling gets level 5 though its max is 1, and gem_a gets its
        // max of 2. gem_b is dropped because its checkCompatibility refuses gem_a, which is kept.
        // othermod:gem_power is dropped for its namespace.
        Item gem = new Item();
        Enchantment gemA = new Enchantment(2, gem);
        ForgeRegistries.ENCHANTMENTS.register("minecraft:impaling", new Enchantment(1, gem));
        ForgeRegistries.ENCHANTMENTS.register("minecraft:gem_a", gemA);
        ForgeRegistries.ENCHANTMENTS.register("minecraft:gem_b", new Enchantment(4, gem) {
            @Override
            protected boolean checkCompatibility(Enchantment other) {
                return other != this && other != gemA;
            }
        });
        ForgeRegistries.ENCHANTMENTS.register("othermod:gem_power", new Enchantment(3, gem));
        ItemStack stack = new ItemStack(gem, 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        run("cme apply");
        assertEquals(Map.of("minecraft:impaling", 5, "minecraft:gem_a", 2), enchantments(stack));
        Item trident = new Item();
        // All three have max level 1 and, under this Enchantment's default checkCompatibility, are
        // compatible with each other. Even so, riptide is left out and loyalty gets level 3.
        for (String id : List.of("minecraft:riptide", "minecraft:loyalty", "minecraft:channeling")) {
            ForgeRegistries.ENCHANTMENTS.register(id, new Enchantment(1, trident));
        }
        ItemStack tridentStack = new ItemStack(trident, 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, tridentStack);
        run("cme apply");
        assertEquals(Map.of("minecraft:loyalty", 3, "minecraft:channeling", 1), enchantments(tridentStack));
        ItemStack book = hold("minecraft:book");
        run("cme apply");
        // The book gets gem_a although gem_a's canEnchant is false for it, since gem_a lists only
        // the gem item.
        assertTrue(enchantments(book).keySet().containsAll(List.of("minecraft:sharpness", "minecraft:efficiency", "minecraft:gem_a")));
    }

    private ItemStack hold(String id) {
        // A count of 1 goes straight into the main hand; the stack is returned so the test can
        // inspect that same object later.
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)), 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    private void tick(TickEvent.Phase phase) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(phase, player));
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Only END phases, the ones that enchant and drive auto reload.
            tick(TickEvent.Phase.END);
        }
    }

    private String run(String command) {
        // Messages pile up on the shared source, so the last element is this command's reply. A
        // command that sends nothing returns the previous reply, and an empty list throws.
        server.execute(command, source);
        List<String> messages = source.getMessages();
        return messages.get(messages.size() - 1);
    }

    private static void edit(String text) throws IOException {
        Files.writeString(CONFIG, text);
        // Moves the modification time 5 seconds past now, so the edit looks newer than any write
        // made earlier in the test.
        Files.setLastModifiedTime(CONFIG, FileTime.fromMillis(System.currentTimeMillis() + 5000));
    }

    private static Map<String, Integer> enchantments(ItemStack stack) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // getEnchantments returns a copy, so reading here cannot change the stack.
        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.getEnchantments(stack).entrySet()) {
            // Keys become namespace:path strings; an enchantment missing from the registry shows
            // as the string null.
            out.put(String.valueOf(ForgeRegistries.ENCHANTMENTS.getKey(entry.getKey())), entry.getValue());
        }
        return out;
    }
}
