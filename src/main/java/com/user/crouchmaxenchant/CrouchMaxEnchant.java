/*
 * Gives the main-hand item of a crouching server player the highest-priority compatible set of
 * vanilla enchantments, with Brigadier commands, a chat fallback and a small key=value file to
 * control it. On each END-phase player tick the handler polls the config file, checks the crouch
 * pose, and compares a key built from the held stack with the key stored for that player's UUID,
 * so a stack is processed once until it changes or the player stops crouching. Candidates are
 * sorted by a fixed priority table and accepted greedily when they conflict with nothing already
 * chosen; the result is written back and the player's hand, inventory and open menu are refreshed.
 * Game calls go through reflection helpers that try a list of method names, then (unless strict)
 * any method with a matching signature, and return the ReflectionFailure sentinel instead of
 * throwing. CONFIG is shared static state that reloads replace and commands mutate in place, each
 * mutation followed by saveConfig.
 */
package com.user.crouchmaxenchant;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

@Mod(CrouchMaxEnchant.MOD_ID)
public final class CrouchMaxEnchant {
    /**
     * Used by the Mod annotation, the event subscriber and as the base of the config file name.
     */
    public static final String MOD_ID = "crouchmaxenchant";
    public static final String VERSION = "1.0.11";
    /**
     * Relative path, so it resolves against the process working directory; despite the extension,
     * the file is read by ModConfig.load as plain key=value lines.
     */
    private static final Path CONFIG_PATH;
    /**
     * Per-player memory of the last processed stack key, keyed by UUID; a concurrent map, cleared
     * whenever the feature is switched off.
     */
    private static final Map<UUID, PlayerState> PLAYER_STATES;
    /**
     * Maps an enchantment registry path to its sort weight; paths not listed get 10 from
     * priorityFor.
     */
    private static final Map<String, Integer> PRIORITY;
    /**
     * Max levels that take precedence over the enchantment's own getMaxLevel for the listed paths.
     */
    private static final Map<String, Integer> KNOWN_MAX_LEVELS;
    /**
     * Identity hash codes of dispatchers that already received the commands; Set.add returning
     * false blocks a second registration on the same dispatcher.
     */
    private static final Set<Integer> SERVER_COMMAND_DISPATCHERS;
    private static final Set<Integer> CLIENT_COMMAND_DISPATCHERS;
    /**
     * Volatile because reloadConfig swaps in a new object; the command handlers change its fields
     * in place instead.
     */
    private static volatile ModConfig CONFIG;
    /**
     * File modification time in milliseconds from the last successful load or save; starts at -1,
     * and auto-reload only compares once it is above 0.
     */
    private static volatile long lastConfigModified;
    /**
     * Counts calls from every player's tick, not server ticks, so with two players online the
     * 20-call threshold is reached twice as often.
     */
    private static int configPollCounter;
    /**
     * Ensures the crouch-lookup warning is logged only once per run.
     */
    private static boolean warnedCrouchLookup;

    /**
     * Game-bus handlers, reachable through the annotation and also registered by hand in the
     * constructor.
     */
    @Mod.EventBusSubscriber(modid = CrouchMaxEnchant.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class CommonForgeEvents {
        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event) {
            try {
                CommandDispatcher<?> dispatcher = event.getDispatcher();
                // Identity hash so the same dispatcher object is recognised again if the event is
                // delivered more than once.
                int id = System.identityHashCode(dispatcher);
                if (CrouchMaxEnchant.SERVER_COMMAND_DISPATCHERS.add(id)) {
                    CrouchMaxEnchant.registerCommandsRaw(dispatcher);
                    CrouchMaxEnchant.log("Registered server /cme and /crouchmaxenchant commands on dispatcher " + id + ".");
                }
            } catch (Throwable t) {
                // Throwable is caught so a command failure never stops the tick handler from being
                // used.
                CrouchMaxEnchant.log("Server command registration failed but automatic crouch enchanting will continue: " + t.getClass().getName() + ": " + t.getMessage());
            }
        }

        @SubscribeEvent
        public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
            CrouchMaxEnchant.handlePlayerTick(event);
        }
    }

    /**
     * Only registered through tryRegisterClientEventClass; catches typed chat so the commands work
     * even where no dispatcher took them.
     */
    public static final class ClientChatFallbackEvents {
        @SubscribeEvent
        public static void onClientChat(ClientChatEvent event) {
            try {
                String msg = event.getMessage();
                if (msg == null) {
                    return;
                }
                String clean = msg.trim();
                // Accepts the bare command or the command followed by a space, ignoring case:
                // "/CME on" matches, "/cmex" does not.
                if (!clean.equalsIgnoreCase("/cme") && !clean.toLowerCase(Locale.ROOT).startsWith("/cme ") && !clean.equalsIgnoreCase("/crouchmaxenchant") && !clean.toLowerCase(Locale.ROOT).startsWith("/crouchmaxenchant ")) {
                    return;
                }
                // Cancelling keeps the text from going on as an ordinary chat message.
                event.setCanceled(true);
                // The leading slash is dropped and the source is null, so replies go to the log
                // and the local client chat through sendCommandMessage.
                if (CrouchMaxEnchant.runTextCommand(null, clean.substring(1)) == 0) {
                    CrouchMaxEnchant.log("Handled chat fallback command: " + clean);
                }
            } catch (Throwable t) {
                CrouchMaxEnchant.log("Client chat fallback failed: " + t.getClass().getName() + ": " + t.getMessage());
            }
        }
    }

    /**
     * Loaded by name from the constructor; keeps its own dispatcher set, so a client dispatcher is
     * never confused with a server one.
     */
    public static final class ClientCommandEvents {
        @SubscribeEvent
        public static void onClientCommands(RegisterClientCommandsEvent event) {
            try {
                CommandDispatcher<?> dispatcher = event.getDispatcher();
                int id = System.identityHashCode(dispatcher);
                if (CrouchMaxEnchant.CLIENT_COMMAND_DISPATCHERS.add(id)) {
                    CrouchMaxEnchant.registerCommandsRaw(dispatcher);
                    CrouchMaxEnchant.log("Registered client /cme and /crouchmaxenchant commands on dispatcher " + id + ".");
                }
            } catch (Throwable t) {
                CrouchMaxEnchant.log("Client command registration failed; chat fallback/config file still work: " + t.getClass().getName() + ": " + t.getMessage());
            }
        }
    }

    /**
     * The config is loaded before any handler is registered so the first ticks see the file's
     * values; each registration is wrapped on its own so one failure does not block the others.
     */
    public CrouchMaxEnchant() {
        reloadConfig(false);
        try {
            MinecraftForge.EVENT_BUS.register(CommonForgeEvents.class);
            log("Registered common Forge event class manually.");
        } catch (Throwable t) {
            log("Manual common event registration failed; annotation subscriber may still work: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        // Binary names with '$' are needed because Class.forName is given nested classes.
        tryRegisterClientEventClass("com.user.crouchmaxenchant.CrouchMaxEnchant$ClientCommandEvents");
        tryRegisterClientEventClass("com.user.crouchmaxenchant.CrouchMaxEnchant$ClientChatFallbackEvents");
        log("Loaded v" + VERSION + ". Config: " + CONFIG_PATH.toAbsolutePath());
    }

    /**
     * Loads a class by name and puts it on the game bus; any Throwable, from loading or
     * registering, is logged and skipped.
     */
    private static void tryRegisterClientEventClass(String className) {
        try {
            Class<?> cls = Class.forName(className);
            MinecraftForge.EVENT_BUS.register(cls);
            log("Registered client event class: " + className);
        } catch (Throwable t) {
            log("Skipped client event class " + className + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void registerCommandsRaw(CommandDispatcher<?> rawDispatcher) {
        // Raw type so the same Object-sourced command tree fits both server and client dispatchers.
        CommandDispatcher dispatcher = rawDispatcher;
        // Both literals get separately built but identical trees.
        dispatcher.register(buildCommandRaw("cme"));
        dispatcher.register(buildCommandRaw("crouchmaxenchant"));
    }

    /**
     * Runs the automatic enchanting: END phase and ServerPlayer only, then config poll, enabled
     * check, crouch check, held-item check and the per-player key comparison, in that order; every
     * exception is swallowed.
     */
    private static void handlePlayerTick(TickEvent.PlayerTickEvent event) {
        try {
            // The event fires at START and END of each player tick; filtering to END processes
            // each player once per tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            if (event.player instanceof ServerPlayer player) {
                // Polled before CONFIG is read so a detected file edit applies in the same tick.
                maybeAutoReloadConfig();
                UUID uuid = getUuid(player);
                // Forgetting the player's state while disabled means the held item is processed
                // again after re-enabling.
                if (!CONFIG.enabled) {
                    if (uuid != null) {
                        PLAYER_STATES.remove(uuid);
                        return;
                    }
                    return;
                }
                // Resetting the key when the player stands up makes the next crouch reprocess the
                // same stack even if nothing about it changed.
                if (!isActuallyCrouching(player)) {
                    if (uuid != null) {
                        PlayerState state = PLAYER_STATES.get(uuid);
                        if (state != null) {
                            state.lastProcessedKey = "";
                            return;
                        }
                        return;
                    }
                    return;
                }
                ItemStack stack = getMainHandItem(player);
                // An empty hand also resets the key, so switching back to the earlier item
                // triggers processing again.
                if (stack == null || stackIsEmpty(stack)) {
                    if (uuid != null) {
                        PlayerState state = PLAYER_STATES.get(uuid);
                        if (state != null) {
                            state.lastProcessedKey = "";
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Without a UUID no state can be kept, so nothing is enchanted for that player.
                if (uuid != null) {
                    PlayerState st = PLAYER_STATES.computeIfAbsent(uuid, id -> {
                        return new PlayerState();
                    });
                    String key = stackKey(stack);
                    // An equal key means this exact stack was already handled since the last
                    // reset, which avoids the reflective enchant work on every tick while
                    // crouching is held.
                    if (!key.equals(st.lastProcessedKey)) {
                        ApplyResult result = applyBestEnchantments(stack);
                        if (result.changed) {
                            syncMainHandAndInventory(player, stack);
                            if (CONFIG.debugLog) {
                                log("Auto-enchanted " + describeStack(stack) + " with " + result.enchantmentCount + " enchantments.");
                            }
                        } else if (CONFIG.debugLog) {
                            log("Skipped " + describeStack(stack) + ": " + result.message);
                        }
                        // Recomputed after applying because the enchantments are part of the key;
                        // storing the earlier key would not match on the next tick.
                        st.lastProcessedKey = stackKey(stack);
                    }
                }
            }
        } catch (Throwable t) {
            // Failures are silent unless debug logging is on.
            if (CONFIG.debugLog) {
                log("Player tick handler failed: " + t.getClass().getName() + ": " + t.getMessage());
            }
        }
    }

    /**
     * Typed on Object so one tree fits any dispatcher's source type; the root, status and apply
     * have no permission check, while reload, on, off, toggle, debug and autoreload go through
     * canChangeConfig, and each successful branch returns 1.
     */
    private static LiteralArgumentBuilder<Object> buildCommandRaw(String name) {
        return LiteralArgumentBuilder.literal(name).requires(source -> {
            return true;
        }).executes(context -> {
            return commandStatus(context);
        }).then(LiteralArgumentBuilder.literal("status").executes(context -> {
            return commandStatus(context);
        })).then(LiteralArgumentBuilder.literal("reload").requires(source -> {
            return canChangeConfig(source);
        }).executes(context -> {
            reloadConfig(true);
            // Reads CONFIG after reloadConfig, which has replaced the object.
            sendCommandMessage(context.getSource(), "Crouch Max Enchant: config reloaded. enabled=" + CONFIG.enabled);
            return 1;
        })).then(LiteralArgumentBuilder.literal("on").requires(source -> {
            return canChangeConfig(source);
        }).executes(context -> {
            // saveConfig records the new file time, so the auto-reload poll does not treat this
            // write as an outside edit.
            CONFIG.enabled = true;
            saveConfig();
            sendCommandMessage(context.getSource(), "Crouch Max Enchant: enabled.");
            return 1;
        })).then(LiteralArgumentBuilder.literal("off").requires(source -> {
            return canChangeConfig(source);
        }).executes(context -> {
            CONFIG.enabled = false;
            // States are cleared so that re-enabling later processes every player's held item
            // again.
            PLAYER_STATES.clear();
            saveConfig();
            sendCommandMessage(context.getSource(), "Crouch Max Enchant: disabled.");
            return 1;
        })).then(LiteralArgumentBuilder.literal("toggle").requires(source -> {
            return canChangeConfig(source);
        }).executes(context -> {
            CONFIG.enabled = !CONFIG.enabled;
            if (!CONFIG.enabled) {
                PLAYER_STATES.clear();
            }
            saveConfig();
            sendCommandMessage(context.getSource(), "Crouch Max Enchant: enabled=" + CONFIG.enabled);
            return 1;
        })).then(LiteralArgumentBuilder.literal("debug").requires(source -> {
            return canChangeConfig(source);
        }).executes(context -> {
            CONFIG.debugLog = !CONFIG.debugLog;
            saveConfig();
            sendCommandMessage(context.getSource(), "Crouch Max Enchant: debug_log=" + CONFIG.debugLog);
            return 1;
        })).then(LiteralArgumentBuilder.literal("autoreload").requires(source -> {
            return canChangeConfig(source);
        }).executes(context -> {
            CONFIG.autoReloadConfig = !CONFIG.autoReloadConfig;
            saveConfig();
            sendCommandMessage(context.getSource(), "Crouch Max Enchant: auto_reload_config=" + CONFIG.autoReloadConfig);
            return 1;
        })).then(LiteralArgumentBuilder.literal("apply").executes(context -> {
            return commandApply(context);
        }));
    }

    private static int commandStatus(CommandContext<?> context) {
        sendCommandMessage(context.getSource(), "Crouch Max Enchant v" + VERSION + " | enabled=" + CONFIG.enabled + " | auto_reload_config=" + CONFIG.autoReloadConfig + " | debug_log=" + CONFIG.debugLog);
        return 1;
    }

    /**
     * Applies the best set to the command player's main-hand item; returns 1 only when the item
     * changed and 0 for every other outcome, including sources that yield no ServerPlayer.
     */
    private static int commandApply(CommandContext<?> context) {
        Object player = getCommandPlayer(context.getSource());
        // getCommandPlayer may return the sentinel or null, both of which fail this test and lead
        // to the closing message.
        if (player instanceof ServerPlayer sp) {
            ItemStack stack = getMainHandItem(sp);
            if (stack == null || stackIsEmpty(stack)) {
                sendCommandMessage(context.getSource(), "Crouch Max Enchant: hold an item in your main hand first.");
                return 0;
            }
            ApplyResult result = applyBestEnchantments(stack);
            if (result.changed) {
                // Same sync as the tick path, so the client sees the changed stack.
                syncMainHandAndInventory(sp, stack);
                sendCommandMessage(context.getSource(), "Crouch Max Enchant: applied " + result.enchantmentCount + " enchantments.");
                return 1;
            }
            sendCommandMessage(context.getSource(), "Crouch Max Enchant: " + result.message);
            return 0;
        }
        sendCommandMessage(context.getSource(), "Crouch Max Enchant: this command needs the server-side player. Automatic crouch enchanting is still active.");
        return 0;
    }

    /**
     * Text version of the command tree used by the chat fallback; the first token is the command
     * name and is ignored, only the second token is read and any further tokens are dropped.
     */
    private static int runTextCommand(Object source, String commandText) {
        String[] parts = commandText.trim().split("\\s+");
        if (parts.length == 0) {
            return 0;
        }
        // "cme   TOGGLE extra" splits on runs of whitespace into three tokens and selects
        // "toggle"; a lone "cme" becomes "status".
        String sub = parts.length == 1 ? "status" : parts[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "autoreload":
                CONFIG.autoReloadConfig = !CONFIG.autoReloadConfig;
                saveConfig();
                sendCommandMessage(source, "Crouch Max Enchant: auto_reload_config=" + CONFIG.autoReloadConfig);
                return 1;
            case "debug":
                CONFIG.debugLog = !CONFIG.debugLog;
                saveConfig();
                sendCommandMessage(source, "Crouch Max Enchant: debug_log=" + CONFIG.debugLog);
                return 1;
            case "off":
                CONFIG.enabled = false;
                PLAYER_STATES.clear();
                saveConfig();
                sendCommandMessage(source, "Crouch Max Enchant: disabled.");
                return 1;
            case "on":
                CONFIG.enabled = true;
                saveConfig();
                sendCommandMessage(source, "Crouch Max Enchant: enabled.");
                return 1;
            case "reload":
                reloadConfig(true);
                sendCommandMessage(source, "Crouch Max Enchant: config reloaded. enabled=" + CONFIG.enabled);
                return 1;
            case "status":
                sendCommandMessage(source, "Crouch Max Enchant v" + VERSION + " | enabled=" + CONFIG.enabled + " | auto_reload_config=" + CONFIG.autoReloadConfig + " | debug_log=" + CONFIG.debugLog);
                return 1;
            case "toggle":
                CONFIG.enabled = !CONFIG.enabled;
                if (!CONFIG.enabled) {
                    PLAYER_STATES.clear();
                }
                saveConfig();
                sendCommandMessage(source, "Crouch Max Enchant: enabled=" + CONFIG.enabled);
                return 1;
            default:
                break;
        }
        // Any word not matched above prints the command list and returns 0.
        sendCommandMessage(source, "Crouch Max Enchant: commands are status, reload, on, off, toggle, debug, autoreload, apply.");
        return 0;
    }

    /**
     * Finds the ServerPlayer behind a command source: strict named getters first, then the first
     * no-arg instance method whose return type is ServerPlayer; a null source gives the sentinel.
     */
    private static Object getCommandPlayer(Object source) {
        if (source == null) {
            return ReflectionFailure.INSTANCE;
        }
        // A getter that throws for non-player sources is caught inside invokeStrictNames, which
        // returns the sentinel so the search below still runs.
        Object p = invokeStrictNames(source, false, new String[]{"getPlayerOrException", "m_81375_", "getPlayer", "m_81373_"}, ServerPlayer.class, new Class[0]);
        if (p != ReflectionFailure.INSTANCE) {
            return p;
        }
        return findFirstNoArgReturn(source, ServerPlayer.class);
    }

    private static boolean canChangeConfig(Object source) {
        // A player on the server needs operator level 2 to change the shared config; the console and the client's own commands do not.
        if (!(getCommandPlayer(source) instanceof ServerPlayer)) {
            return true;
        }
        // Asks the source for permission level 2; a false result or a sentinel from a failed
        // lookup both deny.
        return Boolean.TRUE.equals(invokeStrictNames(source, false, new String[]{"hasPermission", "m_6761_"}, Boolean.TYPE, new Class[]{Integer.TYPE}, 2));
    }

    /**
     * Delivery order: log plus local client chat for a null or sentinel source, otherwise the
     * source's sendSystemMessage, then a supplier-based sender, then log plus client chat.
     */
    private static void sendCommandMessage(Object source, String msg) {
        if (source == null || source == ReflectionFailure.INSTANCE) {
            log(msg);
            sendClientMessage(msg);
            return;
        }
        Object component = makeComponent(msg);
        // Without a chat component nothing can be sent to the source, so the message only reaches
        // the log.
        if (component == null || component == ReflectionFailure.INSTANCE) {
            log(msg);
            return;
        }
        // The parameter type is the component's runtime class; findNamedMethod's public-method
        // scan accepts a method declared with a supertype, so a parameter typed as the interface
        // still matches.
        Object rc = invoke(source, false, new String[]{"sendSystemMessage", "m_213846_"}, Void.TYPE, new Class[]{component.getClass()}, component);
        if (rc != ReflectionFailure.INSTANCE) {
            return;
        }
        // Fall back to a sendSuccess-style method taking (Supplier<Component>, boolean).
        Method send = findSuccessSender(source.getClass());
        if (send != null) {
            try {
                send.setAccessible(true);
                send.invoke(source, (Supplier) () -> {
                    return component;
                }, false);
                return;
            } catch (Throwable ignored) {
            }
        }
        // Reached only when neither sender could be found or called.
        log(msg);
        sendClientMessage(msg);
    }

    /**
     * Shows the text in the local client chat by looking up the client singleton and its player by
     * name; where the client class cannot be loaded or no player exists it does nothing, and every
     * error is ignored.
     */
    private static void sendClientMessage(String msg) {
        try {
            Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft");
            Object mc = invoke(minecraft, true, new String[]{"getInstance", "m_91087_"}, minecraft, new Class[0]);
            if (mc == null || mc == ReflectionFailure.INSTANCE) {
                return;
            }
            // Tries the field names first, then the first field whose type is the local player
            // class.
            Object player = getFieldByNameOrType(mc, new String[]{"player", "f_91074_"}, "net.minecraft.client.player.LocalPlayer");
            if (player != null && player != ReflectionFailure.INSTANCE) {
                Object component = makeComponent(msg);
                if (component != null && component != ReflectionFailure.INSTANCE) {
                    invoke(player, false, new String[]{"displayClientMessage", "m_5661_"}, Void.TYPE, new Class[]{component.getClass(), Boolean.TYPE}, component, false);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a literal chat component through the static factory; the sentinel and any exception
     * both become null.
     */
    private static Object makeComponent(String msg) {
        try {
            Class<?> component = Class.forName("net.minecraft.network.chat.Component");
            Object result = invoke(component, true, new String[]{"literal", "m_237113_"}, component, new Class[]{String.class}, msg);
            if (result == ReflectionFailure.INSTANCE) {
                return null;
            }
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks from the class up to Object and returns the first non-static void method taking a
     * Supplier-compatible first parameter and a boolean second parameter, in the order
     * getDeclaredMethods lists them.
     */
    private static Method findSuccessSender(Class<?> start) {
        Class<?> cur = start;
        while (cur != null) {
            for (Method method : cur.getDeclaredMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (!Modifier.isStatic(method.getModifiers()) && method.getReturnType() == Void.TYPE && params.length == 2 && Supplier.class.isAssignableFrom(params[0]) && (params[1] == Boolean.TYPE || params[1] == Boolean.class)) {
                    return method;
                }
            }
            cur = cur.getSuperclass();
        }
        return null;
    }

    /**
     * Calls each no-arg instance method whose return type fits, walking up the hierarchy; a call
     * that throws is skipped and the search continues, and a call that returns null ends the
     * search with null.
     */
    private static Object findFirstNoArgReturn(Object target, Class<?> returnType) {
        Class<?> cur = target.getClass();
        while (cur != null) {
            for (Method method : cur.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0 && returnType.isAssignableFrom(method.getReturnType())) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target);
                    } catch (Throwable ignored) {
                    }
                }
            }
            cur = cur.getSuperclass();
        }
        return ReflectionFailure.INSTANCE;
    }

    /**
     * Rewrites the whole file with just the header and the three keys, so other lines in it are
     * not kept; any IOException is only logged.
     */
    private static void saveConfig() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.write(CONFIG_PATH, toConfigText(CONFIG).getBytes(StandardCharsets.UTF_8));
            // Recording the new time here keeps maybeAutoReloadConfig from reloading the file it
            // just wrote.
            lastConfigModified = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
        } catch (IOException e) {
            log("Config save failed: " + e.getMessage());
        }
    }

    /**
     * Produces the format that ModConfig.load reads back, one "key = value" line per setting.
     */
    private static String toConfigText(ModConfig config) {
        return "# Crouch Max Enchant config for Minecraft 1.20.1 Forge.\n# Automatic crouch enchants are silent. Commands: /cme, /cme on, /cme off, /cme toggle, /cme reload, /cme apply.\nenabled = " + config.enabled + "\nauto_reload_config = " + config.autoReloadConfig + "\ndebug_log = " + config.debugLog + "\n";
    }

    /**
     * Picks the best set and writes it to the stack, returning yes with the set's size on change
     * or no with a reason.
     */
    private static ApplyResult applyBestEnchantments(ItemStack stack) {
        if (stackIsEmpty(stack)) {
            return ApplyResult.no("empty item");
        }
        List<Enchantment> candidates = getCompatibleVanillaEnchantments(stack);
        if (candidates.isEmpty()) {
            return ApplyResult.no("no compatible vanilla enchantments found for this item");
        }
        Map<Enchantment, Integer> best = chooseBestCompatibleSet(candidates);
        if (best.isEmpty()) {
            return ApplyResult.no("no compatible vanilla enchantments found for this item");
        }
        Map<Enchantment, Integer> old = getEnchantmentsReflective(stack);
        // Skips the write when the item already holds exactly this set at these levels; an item
        // with any extra enchantment differs in size and is rewritten.
        if (sameEnchantments(old, best)) {
            return ApplyResult.no("item already has the best selected enchantments");
        }
        // The bulk setter replaces the item's enchantments; only if it cannot be called are the
        // enchantments added one at a time.
        boolean replaced = setEnchantmentsReflective(best, stack);
        if (!replaced) {
            boolean applied = false;
            for (Map.Entry<Enchantment, Integer> entry : best.entrySet()) {
                // '|=' means a single successful call is enough to report the item as changed.
                applied |= invoke(stack, false, new String[]{"enchant", "m_41763_"}, Void.TYPE, new Class[]{Enchantment.class, Integer.TYPE}, entry.getKey(), entry.getValue()) != ReflectionFailure.INSTANCE;
            }
            if (!applied) {
                return ApplyResult.no("could not write enchantments with this runtime mapping");
            }
        }
        return ApplyResult.yes(best.size());
    }

    /**
     * Collects enchantments in the minecraft namespace whose path does not contain "curse" and
     * that the item accepts, sorted best first.
     */
    private static List<Enchantment> getCompatibleVanillaEnchantments(ItemStack stack) {
        IForgeRegistry<Enchantment> registry = ForgeRegistries.ENCHANTMENTS;
        List<Enchantment> out = new ArrayList<>();
        for (Enchantment enchantment : registry.getValues()) {
            ResourceLocation key = registry.getKey(enchantment);
            String id = registryId(key);
            // The id is already lowercased by registryId, so this prefix test ignores case.
            if (id.startsWith("minecraft:")) {
                String path = pathFromId(id);
                if (!path.contains("curse") && isCompatibleWithItem(enchantment, stack)) {
                    out.add(enchantment);
                }
            }
        }
        // Highest priority first, ties broken alphabetically by registry path.
        out.sort(Comparator.comparingInt((Enchantment candidate) -> {
            // Unlisted paths score 10 and sort last; protection, sharpness, power, quick_charge,
            // impaling and luck_of_the_sea all score 965 and are ordered alphabetically among
            // themselves.
            return priorityFor(registryPath(candidate));
        }).reversed().thenComparing(CrouchMaxEnchant::registryPath));
        return out;
    }

    /**
     * Books accept every candidate; other items ask the enchantment's canEnchant, and a false
     * answer or a failed call both exclude it.
     */
    private static boolean isCompatibleWithItem(Enchantment enchantment, ItemStack stack) {
        String itemId = describeStack(stack);
        if ("minecraft:book".equals(itemId) || "minecraft:enchanted_book".equals(itemId)) {
            return true;
        }
        Object result = invoke(enchantment, false, new String[]{"canEnchant", "m_6081_"}, Boolean.TYPE, new Class[]{ItemStack.class}, stack);
        return Boolean.TRUE.equals(result);
    }

    /**
     * Greedy pass over the sorted list: each candidate is kept at its max level only if it is
     * compatible with every one already kept, so a higher-priority enchantment always wins a
     * conflict.
     */
    private static Map<Enchantment, Integer> chooseBestCompatibleSet(List<Enchantment> candidates) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        for (Enchantment enchantment : candidates) {
            boolean compatible = true;
            for (Enchantment existing : out.keySet()) {
                if (!areCompatible(enchantment, existing)) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                // Example for a pickaxe: mending 1, unbreaking 3, efficiency 5 and fortune 3 are
                // kept, then silk_touch (740) is dropped because it conflicts with fortune; the
                // LinkedHashMap keeps that priority order.
                out.put(enchantment, maxLevel(enchantment));
            }
        }
        return out;
    }

    /**
     * Two enchantments count as compatible only if their paths differ, they are not in a listed
     * conflict group, and each reports the other as compatible.
     */
    private static boolean areCompatible(Enchantment a, Enchantment b) {
        String pathA = registryPath(a);
        String pathB = registryPath(b);
        if (Objects.equals(pathA, pathB) || knownConflict(pathA, pathB)) {
            return false;
        }
        // A failed reflective call yields the sentinel, which is not TRUE, so an unresolved check
        // makes the pair incompatible.
        boolean aThinks = Boolean.TRUE.equals(invoke(a, false, new String[]{"isCompatibleWith", "m_4469_", "checkCompatibility", "m_4464_"}, Boolean.TYPE, new Class[]{Enchantment.class}, b));
        boolean bThinks = Boolean.TRUE.equals(invoke(b, false, new String[]{"isCompatibleWith", "m_4469_", "checkCompatibility", "m_4464_"}, Boolean.TYPE, new Class[]{Enchantment.class}, a));
        return aThinks && bThinks;
    }

    /**
     * True only when both maps hold the same keys with equal levels; a null old map never matches.
     */
    private static boolean sameEnchantments(Map<Enchantment, Integer> old, Map<Enchantment, Integer> wanted) {
        if (old == null || old.size() != wanted.size()) {
            return false;
        }
        for (Map.Entry<Enchantment, Integer> entry : wanted.entrySet()) {
            if (!Objects.equals(old.get(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Levels from KNOWN_MAX_LEVELS take precedence; otherwise getMaxLevel is used with a floor of
     * 1, so a reported 0 becomes 1, and a failed call also gives 1.
     */
    private static int maxLevel(Enchantment enchantment) {
        String path = registryPath(enchantment);
        Integer known = KNOWN_MAX_LEVELS.get(path);
        if (known != null) {
            return known;
        }
        Object value = invoke(enchantment, false, new String[]{"getMaxLevel", "m_6586_"}, Integer.TYPE, new Class[0]);
        if (value instanceof Integer level) {
            return Math.max(1, level);
        }
        return 1;
    }

    /**
     * Reads the stack's enchantments through the static helper, keeping only entries typed
     * Enchantment to Integer; a non-map result gives an empty map.
     */
    private static Map<Enchantment, Integer> getEnchantmentsReflective(ItemStack stack) {
        Object result = invoke(EnchantmentHelper.class, true, new String[]{"getEnchantments", "m_44831_"}, Map.class, new Class[]{ItemStack.class}, stack);
        if (!(result instanceof Map<?, ?> raw)) {
            return new HashMap<>();
        }
        Map<Enchantment, Integer> out = new HashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            if ((entry.getKey() instanceof Enchantment) && (entry.getValue() instanceof Integer)) {
                out.put((Enchantment) entry.getKey(), (Integer) entry.getValue());
            }
        }
        return out;
    }

    /**
     * Tries three names for the static setter; success is any result other than the sentinel,
     * since a void call returns null.
     */
    private static boolean setEnchantmentsReflective(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        Object result = invoke(EnchantmentHelper.class, true, new String[]{"setEnchantments", "m_44865_", "m_44941_"}, Void.TYPE, new Class[]{Map.class, ItemStack.class}, enchantments, stack);
        return result != ReflectionFailure.INSTANCE;
    }

    /**
     * A failed call is not TRUE, so a stack whose emptiness cannot be read is treated as
     * non-empty.
     */
    private static boolean stackIsEmpty(ItemStack stack) {
        Object result = invoke(stack, false, new String[]{"isEmpty", "m_41619_"}, Boolean.TYPE, new Class[0]);
        return Boolean.TRUE.equals(result);
    }

    private static ItemStack getMainHandItem(ServerPlayer player) {
        Object stack = invoke(player, false, new String[]{"getMainHandItem", "m_21205_"}, ItemStack.class, new Class[0]);
        if (stack instanceof ItemStack item) {
            return item;
        }
        return null;
    }

    /**
     * Crouching means the pose enum's name is CROUCHING; isCrouching is consulted only when the
     * pose itself could not be read, and a readable non-crouching pose gives false.
     */
    private static boolean isActuallyCrouching(ServerPlayer player) {
        Object pose = getPoseObject(player);
        if (pose instanceof Enum<?> e) {
            if ("CROUCHING".equals(e.name())) {
                return true;
            }
        }
        if (pose == ReflectionFailure.INSTANCE) {
            Object result = invokeStrictNames(player, false, new String[]{"isCrouching", "m_6047_"}, Boolean.TYPE, new Class[0]);
            if (Boolean.TRUE.equals(result)) {
                return true;
            }
            // Only a failed isCrouching lookup warns; a plain false result does not.
            if (result == ReflectionFailure.INSTANCE && !warnedCrouchLookup) {
                warnedCrouchLookup = true;
                log("Could not resolve crouch pose/isCrouching on this runtime. Enable debug_log in the config for details.");
            }
            return false;
        }
        return false;
    }

    /**
     * Reads the entity's Pose through a named getter, then directly through the first no-arg
     * instance method returning Pose; the sentinel signals that neither worked.
     */
    private static Object getPoseObject(Object entity) {
        try {
            Class<?> poseClass = Class.forName("net.minecraft.world.entity.Pose");
            Object result = invoke(entity, false, new String[]{"getPose", "m_20089_"}, poseClass, new Class[0]);
            if (result != ReflectionFailure.INSTANCE) {
                return result;
            }
            Method method = findSignatureMethod(entity.getClass(), false, poseClass, new Class[0]);
            if (method != null) {
                method.setAccessible(true);
                return method.invoke(entity);
            }
        } catch (Throwable t) {
            if (CONFIG.debugLog) {
                log("Pose lookup failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        return ReflectionFailure.INSTANCE;
    }

    /**
     * Returns null when the UUID cannot be read, which makes the tick handler skip that player.
     */
    private static UUID getUuid(ServerPlayer player) {
        Object value = invoke(player, false, new String[]{"getUUID", "m_20148_"}, UUID.class, new Class[0]);
        if (value instanceof UUID uuid) {
            return uuid;
        }
        return null;
    }

    /**
     * Puts the stack back into the main hand, marks the inventory changed and broadcasts the open
     * menu's changes so the client receives the new stack; each step is skipped when its lookup
     * fails.
     */
    private static void syncMainHandAndInventory(ServerPlayer player, ItemStack stack) {
        Object mainHand = mainHandEnum();
        if (mainHand != null) {
            invoke(player, false, new String[]{"setItemInHand", "m_21008_"}, Void.TYPE, new Class[]{InteractionHand.class, ItemStack.class}, mainHand, stack);
        }
        // Object as return type accepts any non-void getter in the signature fallback.
        Object inventory = invoke(player, false, new String[]{"getInventory", "m_150109_"}, Object.class, new Class[0]);
        if (inventory != null && inventory != ReflectionFailure.INSTANCE) {
            invoke(inventory, false, new String[]{"setChanged", "m_6596_"}, Void.TYPE, new Class[0]);
        }
        Object menu = getFieldByNameOrType(player, new String[]{"containerMenu", "f_36096_"}, "net.minecraft.world.inventory.AbstractContainerMenu");
        if (menu != null && menu != ReflectionFailure.INSTANCE) {
            invoke(menu, false, new String[]{"broadcastChanges", "m_38946_"}, Void.TYPE, new Class[0]);
        }
    }

    /**
     * Returns null if the constant cannot be resolved, which skips the setItemInHand step.
     */
    private static Object mainHandEnum() {
        try {
            return Enum.valueOf(InteractionHand.class, "MAIN_HAND");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Key for one held stack, e.g. "12345|minecraft:diamond_pickaxe|count=1|ench={...}"; the
     * identity hash part means a different stack object with identical contents still gets a new
     * key.
     */
    private static String stackKey(ItemStack stack) {
        return System.identityHashCode(stack) + "|" + describeStack(stack) + "|count=" + getCount(stack) + "|ench=" + getEnchantmentsReflective(stack);
    }

    private static int getCount(ItemStack stack) {
        Object value = invoke(stack, false, new String[]{"getCount", "m_41613_"}, Integer.TYPE, new Class[0]);
        // Defaults to 1 when the count cannot be read.
        return value instanceof Integer count ? count : 1;
    }

    /**
     * Gives "empty" for null or empty stacks, the item's registry id when the item can be read,
     * and the stack's toString otherwise.
     */
    private static String describeStack(ItemStack stack) {
        if (stack == null || stackIsEmpty(stack)) {
            return "empty";
        }
        Object item = invoke(stack, false, new String[]{"getItem", "m_41720_"}, Item.class, new Class[0]);
        if (item instanceof Item) {
            return registryId(ForgeRegistries.ITEMS.getKey((Item) item));
        }
        return String.valueOf(stack);
    }

    /**
     * Lowercase path of the enchantment's registry id; an enchantment with no key gives "".
     */
    private static String registryPath(Enchantment enchantment) {
        return pathFromId(registryId(ForgeRegistries.ENCHANTMENTS.getKey(enchantment))).toLowerCase(Locale.ROOT);
    }

    private static String registryId(ResourceLocation location) {
        // Null keys map to "", which fails every namespace and path lookup.
        return location == null ? "" : String.valueOf(location).toLowerCase(Locale.ROOT);
    }

    /**
     * "minecraft:sharpness" gives "sharpness"; an id without a colon is returned whole.
     */
    private static String pathFromId(String id) {
        int idx = id.indexOf(':');
        return idx >= 0 ? id.substring(idx + 1) : id;
    }

    private static int priorityFor(String path) {
        return PRIORITY.getOrDefault(path, 10);
    }

    /**
     * Hard-coded groups of mutually exclusive paths, checked before the game's own compatibility
     * calls; the relation is symmetric because sameGroup tests both arguments the same way.
     */
    private static boolean knownConflict(String a, String b) {
        return sameGroup(a, b, "protection", "fire_protection", "blast_protection", "projectile_protection") || sameGroup(a, b, "sharpness", "smite", "bane_of_arthropods") || sameGroup(a, b, "fortune", "silk_touch") || sameGroup(a, b, "depth_strider", "frost_walker") || sameGroup(a, b, "mending", "infinity") || sameGroup(a, b, "multishot", "piercing") || sameGroup(a, b, "riptide", "loyalty") || sameGroup(a, b, "riptide", "channeling");
    }

    /**
     * True when both a and b appear in ids, e.g. ("fortune", "silk_touch") in the fortune group.
     */
    private static boolean sameGroup(String a, String b, String... ids) {
        boolean aInGroup = false;
        boolean bInGroup = false;
        for (String id : ids) {
            aInGroup |= id.equals(a);
            bInGroup |= id.equals(b);
        }
        return aInGroup && bInGroup;
    }

    /**
     * Checks the file time on every 20th call and reloads when it differs from the recorded time.
     */
    private static void maybeAutoReloadConfig() {
        if (!CONFIG.autoReloadConfig) {
            return;
        }
        configPollCounter++;
        if (configPollCounter < 20) {
            return;
        }
        configPollCounter = 0;
        try {
            if (!Files.exists(CONFIG_PATH)) {
                return;
            }
            long modified = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
            // The "> 0" test skips reloading until a load or save has recorded a time, so the
            // initial -1 never triggers one.
            if (lastConfigModified > 0 && modified != lastConfigModified) {
                reloadConfig(false);
                if (CONFIG.debugLog) {
                    log("Auto-reloaded config after file edit. enabled=" + CONFIG.enabled);
                }
            }
        } catch (Throwable t) {
            if (CONFIG.debugLog) {
                log("Auto reload check failed: " + t.getMessage());
            }
        }
    }

    /**
     * Creates the folder and a default file if needed, parses it into a new CONFIG and records its
     * time; on any failure CONFIG becomes the defaults and the recorded time is left as it was.
     */
    private static void reloadConfig(boolean verbose) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (!Files.exists(CONFIG_PATH)) {
                Files.write(CONFIG_PATH, defaultConfigText().getBytes(StandardCharsets.UTF_8));
            }
            CONFIG = ModConfig.load(CONFIG_PATH);
            lastConfigModified = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
            if (verbose || CONFIG.debugLog) {
                log("Config loaded. enabled=" + CONFIG.enabled + ", autoReloadConfig=" + CONFIG.autoReloadConfig);
            }
        } catch (Throwable t) {
            CONFIG = new ModConfig();
            log("Config load failed; using defaults: " + t.getMessage());
        }
    }

    private static String defaultConfigText() {
        return "# Crouch Max Enchant config for Minecraft 1.20.1 Forge.\n# Commands: /cme, /cme on, /cme off, /cme toggle, /cme reload, /cme apply.\n# Edit this file while in-game; auto_reload_config checks it about once per second.\n# Automatic enchants are silent and never send Minecraft chat messages.\nenabled = true\nauto_reload_config = true\ndebug_log = false\n";
    }

    private static void log(String msg) {
        // Goes to standard output with a fixed prefix rather than through a logging framework.
        System.out.println("[CrouchMaxEnchant] " + msg);
    }

    /**
     * Calls a method found by name or, failing that, by signature; a successful void call returns
     * null while a missing method or a thrown exception returns the sentinel, so callers can tell
     * failure from a null result.
     */
    private static Object invoke(Object target, boolean isStatic, String[] names, Class<?> returnType, Class<?>[] paramTypes, Object... args) {
        Method method = findMethod(target, isStatic, names, returnType, paramTypes, false);
        if (method == null) {
            return ReflectionFailure.INSTANCE;
        }
        try {
            Object ctx = isStatic ? null : target;
            method.setAccessible(true);
            if (returnType == Void.TYPE) {
                method.invoke(ctx, args);
                return null;
            }
            return method.invoke(ctx, args);
        } catch (Throwable t) {
            if (CONFIG.debugLog) {
                log("Reflective call failed: " + method + " -> " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            return ReflectionFailure.INSTANCE;
        }
    }

    /**
     * Like invoke but with no signature fallback, so a wide shape such as a no-arg boolean method
     * cannot pick up an unrelated method.
     */
    private static Object invokeStrictNames(Object target, boolean isStatic, String[] names, Class<?> returnType, Class<?>[] paramTypes, Object... args) {
        Method method = findMethod(target, isStatic, names, returnType, paramTypes, true);
        if (method == null) {
            return ReflectionFailure.INSTANCE;
        }
        try {
            Object ctx = isStatic ? null : target;
            method.setAccessible(true);
            if (returnType == Void.TYPE) {
                method.invoke(ctx, args);
                return null;
            }
            return method.invoke(ctx, args);
        } catch (Throwable t) {
            if (CONFIG.debugLog) {
                log("Strict reflective call failed: " + method + " -> " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            return ReflectionFailure.INSTANCE;
        }
    }

    /**
     * For static calls the target is the Class itself; names are tried in order before the
     * optional signature search.
     */
    private static Method findMethod(Object target, boolean isStatic, String[] names, Class<?> returnType, Class<?>[] paramTypes, boolean namesOnly) {
        Class<?> owner = isStatic ? (Class<?>) target : target.getClass();
        for (String name : names) {
            Method named = findNamedMethod(owner, name, isStatic, returnType, paramTypes);
            if (named != null) {
                return named;
            }
        }
        // Without strict names, fall back to any method with a matching signature.
        if (!namesOnly) {
            return findSignatureMethod(owner, isStatic, returnType, paramTypes);
        }
        return null;
    }

    /**
     * First tries getDeclaredMethod with the exact parameter types up the superclass chain, then
     * scans public methods, which accept assignable parameter types and include interface methods.
     */
    private static Method findNamedMethod(Class<?> owner, String name, boolean isStatic, Class<?> returnType, Class<?>[] paramTypes) {
        for (Class<?> cur = owner; cur != null; cur = cur.getSuperclass()) {
            try {
                Method method = cur.getDeclaredMethod(name, paramTypes);
                if (methodMatches(method, isStatic, returnType, paramTypes)) {
                    return method;
                }
            } catch (NoSuchMethodException e) {
            }
        }
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && methodMatches(method, isStatic, returnType, paramTypes)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns the first method of the right shape, searching declared methods up the superclass
     * chain and then public methods.
     */
    private static Method findSignatureMethod(Class<?> owner, boolean isStatic, Class<?> returnType, Class<?>[] paramTypes) {
        for (Class<?> cur = owner; cur != null; cur = cur.getSuperclass()) {
            for (Method method : cur.getDeclaredMethods()) {
                if (methodMatches(method, isStatic, returnType, paramTypes)) {
                    return method;
                }
            }
        }
        for (Method method : owner.getMethods()) {
            if (methodMatches(method, isStatic, returnType, paramTypes)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Requires matching staticness, a compatible return type, equal parameter count and, after
     * boxing, assignability in either direction for each parameter, so int and Integer match.
     */
    private static boolean methodMatches(Method method, boolean isStatic, Class<?> returnType, Class<?>[] paramTypes) {
        if (Modifier.isStatic(method.getModifiers()) != isStatic || !returnMatches(returnType, method.getReturnType())) {
            return false;
        }
        Class<?>[] actual = method.getParameterTypes();
        if (actual.length != paramTypes.length) {
            return false;
        }
        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> needed = wrap(paramTypes[i]);
            Class<?> have = wrap(actual[i]);
            if (!have.isAssignableFrom(needed) && !needed.isAssignableFrom(have)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Object stands for any non-void return and Void.TYPE for void only; other types match if
     * either side, boxed, is assignable to the other.
     */
    private static boolean returnMatches(Class<?> expected, Class<?> actual) {
        if (expected == Object.class) {
            return actual != Void.TYPE;
        }
        if (expected == Void.TYPE) {
            return actual == Void.TYPE;
        }
        return wrap(expected).isAssignableFrom(wrap(actual)) || wrap(actual).isAssignableFrom(wrap(expected));
    }

    /**
     * Maps each primitive, including void, to its wrapper so assignability checks can compare
     * boxed types.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Boolean.TYPE) {
            return Boolean.class;
        }
        if (type == Integer.TYPE) {
            return Integer.class;
        }
        if (type == Long.TYPE) {
            return Long.class;
        }
        if (type == Double.TYPE) {
            return Double.class;
        }
        if (type == Float.TYPE) {
            return Float.class;
        }
        if (type == Short.TYPE) {
            return Short.class;
        }
        if (type == Byte.TYPE) {
            return Byte.class;
        }
        if (type == Character.TYPE) {
            return Character.class;
        }
        if (type == Void.TYPE) {
            return Void.class;
        }
        return type;
    }

    /**
     * Reads a field by trying each name up the superclass chain, then the first field whose type
     * name equals typeName; a field holding null returns null, while no readable field gives the
     * sentinel.
     */
    private static Object getFieldByNameOrType(Object target, String[] names, String typeName) {
        Class<?> cls = target.getClass();
        for (String name : names) {
            Class<?> cur = cls;
            while (cur != null) {
                try {
                    Field field = cur.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (Throwable ignored) {
                    // Any failure, missing field or denied access, moves the search to the
                    // superclass.
                    cur = cur.getSuperclass();
                }
            }
        }
        for (Class<?> cur = cls; cur != null; cur = cur.getSuperclass()) {
            for (Field field : cur.getDeclaredFields()) {
                if (field.getType().getName().equals(typeName)) {
                    try {
                        field.setAccessible(true);
                        return field.get(target);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return ReflectionFailure.INSTANCE;
    }

    /**
     * Weights put each conflict group's preferred member above its rivals, e.g. fortune 970 over
     * silk_touch 740 and sharpness 965 over smite 730, so the greedy pass keeps the former.
     */
    private static Map<String, Integer> createPriorityMap() {
        Map<String, Integer> m = new HashMap<>();
        m.put("mending", 1000);
        m.put("unbreaking", 990);
        m.put("efficiency", 980);
        m.put("fortune", 970);
        m.put("protection", 965);
        m.put("sharpness", 965);
        m.put("power", 965);
        m.put("quick_charge", 965);
        m.put("impaling", 965);
        m.put("luck_of_the_sea", 965);
        m.put("looting", 955);
        m.put("sweeping_edge", 950);
        m.put("fire_aspect", 945);
        m.put("knockback", 940);
        m.put("feather_falling", 935);
        m.put("respiration", 930);
        m.put("aqua_affinity", 925);
        m.put("thorns", 920);
        m.put("depth_strider", 915);
        m.put("soul_speed", 910);
        m.put("swift_sneak", 905);
        m.put("lure", 900);
        m.put("punch", 895);
        m.put("flame", 890);
        m.put("loyalty", 885);
        m.put("channeling", 880);
        m.put("multishot", 875);
        m.put("silk_touch", 740);
        m.put("smite", 730);
        m.put("bane_of_arthropods", 720);
        m.put("fire_protection", 710);
        m.put("blast_protection", 705);
        m.put("projectile_protection", 700);
        m.put("frost_walker", 690);
        m.put("infinity", 680);
        m.put("piercing", 670);
        m.put("riptide", 660);
        return m;
    }

    /**
     * Max levels for the vanilla enchantment paths listed; maxLevel asks the enchantment for any
     * path missing here.
     */
    private static Map<String, Integer> createKnownMaxLevels() {
        Map<String, Integer> m = new HashMap<>();
        m.put("protection", 4);
        m.put("fire_protection", 4);
        m.put("feather_falling", 4);
        m.put("blast_protection", 4);
        m.put("projectile_protection", 4);
        m.put("respiration", 3);
        m.put("aqua_affinity", 1);
        m.put("thorns", 3);
        m.put("depth_strider", 3);
        m.put("frost_walker", 2);
        m.put("soul_speed", 3);
        m.put("swift_sneak", 3);
        m.put("sharpness", 5);
        m.put("smite", 5);
        m.put("bane_of_arthropods", 5);
        m.put("knockback", 2);
        m.put("fire_aspect", 2);
        m.put("looting", 3);
        m.put("sweeping_edge", 3);
        m.put("efficiency", 5);
        m.put("silk_touch", 1);
        m.put("unbreaking", 3);
        m.put("fortune", 3);
        m.put("power", 5);
        m.put("punch", 2);
        m.put("flame", 1);
        m.put("infinity", 1);
        m.put("luck_of_the_sea", 3);
        m.put("lure", 3);
        m.put("loyalty", 3);
        m.put("impaling", 5);
        m.put("riptide", 3);
        m.put("channeling", 1);
        m.put("multishot", 1);
        m.put("quick_charge", 3);
        m.put("piercing", 4);
        m.put("mending", 1);
        return m;
    }

    static {
        CONFIG_PATH = Paths.get("config", MOD_ID + "-common.toml");
        PLAYER_STATES = new ConcurrentHashMap<>();
        PRIORITY = createPriorityMap();
        KNOWN_MAX_LEVELS = createKnownMaxLevels();
        SERVER_COMMAND_DISPATCHERS = ConcurrentHashMap.newKeySet();
        CLIENT_COMMAND_DISPATCHERS = ConcurrentHashMap.newKeySet();
        CONFIG = new ModConfig();
        // -1 marks that no file time has been recorded yet.
        lastConfigModified = -1L;
        configPollCounter = 0;
        warnedCrouchLookup = false;
    }

    /**
     * Outcome of one apply attempt: yes carries the number of enchantments written with message
     * "ok", no carries a reason with count 0.
     */
    private record ApplyResult(boolean changed, int enchantmentCount, String message) {
        private static ApplyResult yes(int count) {
            return new ApplyResult(true, count, "ok");
        }

        private static ApplyResult no(String message) {
            return new ApplyResult(false, 0, message);
        }
    }

    /**
     * Mutable settings; the defaults here are also used whenever the file cannot be read.
     */
    private static final class ModConfig {
        private boolean enabled;
        private boolean autoReloadConfig;
        private boolean debugLog;

        private ModConfig() {
            this.enabled = true;
            this.autoReloadConfig = true;
            this.debugLog = false;
        }

        /**
         * Parses "key = value" lines: blank lines, lines starting with '#', lines without '=' and
         * unknown keys are ignored, later duplicates override earlier ones, and an unreadable
         * value keeps the current one.
         */
        private static ModConfig load(Path path) throws IOException {
            ModConfig config = new ModConfig();
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String clean = line.trim();
                if (!clean.isEmpty() && !clean.startsWith("#") && clean.contains("=")) {
                    int eq = clean.indexOf('=');
                    String key = clean.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                    String value = clean.substring(eq + 1).trim();
                    // A '#' after the value starts a comment, so `enabled = "no" # off` leaves
                    // "no" and sets enabled to false once quotes are stripped.
                    int comment = value.indexOf('#');
                    if (comment >= 0) {
                        value = value.substring(0, comment).trim();
                    }
                    String normalized = value.replace("\"", "").replace("'", "").trim();
                    switch (key) {
                        case "autoreload":
                        case "auto_reload_config":
                            config.autoReloadConfig = parseBoolean(normalized, config.autoReloadConfig);
                            break;
                        case "debug":
                        case "debug_messages":
                        case "debug_log":
                            config.debugLog = parseBoolean(normalized, config.debugLog);
                            break;
                        case "enabled":
                            config.enabled = parseBoolean(normalized, config.enabled);
                            break;
                    }
                }
            }
            return config;
        }

        /**
         * Accepts true/yes/1 and false/no/0, the words in any case; anything else returns the
         * fallback.
         */
        private static boolean parseBoolean(String value, boolean fallback) {
            if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value)) {
                return true;
            }
            if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value) || "0".equals(value)) {
                return false;
            }
            return fallback;
        }
    }

    /**
     * Holds the key of the last stack handled for one player; "" means nothing is handled, since
     * no real key is empty.
     */
    private static final class PlayerState {
        private String lastProcessedKey;

        private PlayerState() {
            this.lastProcessedKey = "";
        }
    }

    // Sentinel returned when a reflective lookup or call fails.
    private enum ReflectionFailure {
        INSTANCE
    }
}
