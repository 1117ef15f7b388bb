/*
 * Registers the mod's event listeners and its chat commands, and routes command text into running
 * scripts. The constructor puts network registration and key mappings on the mod bus, and puts
 * command registration and login on the game bus. The world renderer and key mapping are
 * registered only on the client. /sb, /sb open and /sb gui open the builder screen. clear, run and
 * reset act only when isHost accepts the source, and they queue their work onto the client thread.
 * doCommand, chat, /e and /emote all end in dispatchChat, which fires the chatted signal of each
 * session's local player.
 */
package com.garroTo;

import com.garroTo.client.ScriptExecutionManager;
import com.garroTo.client.gui.ScriptBuilderScreen;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@Mod(ScriptBuilderMod.MODID)
public class ScriptBuilderMod {
    public static final String MODID = "scriptbuilder";

    /**
     * The mod bus passed in carries lifecycle events such as payload and key mapping registration.
     * NeoForge.EVENT_BUS carries in-game events such as command registration and player login.
     */
    public ScriptBuilderMod(IEventBus modEventBus) {
        modEventBus.addListener(com.garroTo.network.ScriptBuilderNetwork::register);

        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);

        // Client-only classes such as the renderer and the camera controller are referenced only
        // inside this dist check, so a dedicated server never registers them.
        if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
            // Registering a Class object subscribes that class's static @SubscribeEvent methods,
            // not an instance.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.register(com.garroTo.client.renderer.PartWorldRenderer.class);
            modEventBus.addListener(this::registerKeyMappings);
        }
    }

    private void onPlayerLoggedIn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
    }

    /**
     * Runs on the mod bus, and only on the client, because the constructor adds it inside the dist
     * check; this makes the shift-lock key known to the game's key binding system.
     */
    private void registerKeyMappings(net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent event) {
        event.register(com.garroTo.client.camera.RobloxCameraController.KEY_SHIFTLOCK);
    }

    /**
     * Builds the command tree on each registration event. The bare /sb, /sb open and /sb gui share
     * the same open-screen logic, and every handler returns 1 whether or not it did anything.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> openCmd = Commands.literal("open")
            .executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                net.minecraft.world.entity.Entity entity = source.getEntity();
                // A player source gets an open-screen payload, so that player's own client opens
                // the screen on both integrated and dedicated servers. A source without a player,
                // such as the console, opens the screen locally, but only on the client dist; on a
                // dedicated server nothing happens.
                if (entity instanceof net.minecraft.server.level.ServerPlayer sp) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new com.garroTo.network.ScriptBuilderNetwork.OpenScreenPayload());
                } else if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
                    // Commands may execute off the client's main thread, so setScreen is queued
                    // with tell to run on the client thread.
                    Minecraft.getInstance().tell(() -> Minecraft.getInstance().setScreen(new ScriptBuilderScreen()));
                }
                return 1;
            });

        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> guiCmd = Commands.literal("gui")
            .executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                net.minecraft.world.entity.Entity entity = source.getEntity();
                if (entity instanceof net.minecraft.server.level.ServerPlayer sp) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new com.garroTo.network.ScriptBuilderNetwork.OpenScreenPayload());
                } else if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
                    Minecraft.getInstance().tell(() -> Minecraft.getInstance().setScreen(new ScriptBuilderScreen()));
                }
                return 1;
            });

        // Giving the root literal its own executes lets a plain /sb open the screen as well as its
        // open and gui children.
        dispatcher.register(Commands.literal("sb")
            .executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                net.minecraft.world.entity.Entity entity = source.getEntity();
                if (entity instanceof net.minecraft.server.level.ServerPlayer sp) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new com.garroTo.network.ScriptBuilderNetwork.OpenScreenPayload());
                } else if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
                    Minecraft.getInstance().tell(() -> Minecraft.getInstance().setScreen(new ScriptBuilderScreen()));
                }
                return 1;
            })
            .then(openCmd)
            .then(guiCmd)
            .then(Commands.literal("clear")
                .executes(ctx -> {
                    // The client data model is null until a script session has bound one, so the
                    // null check sits inside the queued task and clear then does nothing.
                    if (isHost(ctx.getSource())) {
                        Minecraft.getInstance().tell(() -> {
                            if (ScriptBuilderScreen.getClientDataModel() != null) {
                                ScriptBuilderScreen.getClientDataModel().getWorkspace().clearAllChildren();
                            }
                        });
                    }
                    return 1;
                })
            )
            .then(Commands.literal("run")
                .then(Commands.argument("script", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        // greedyString takes the rest of the input, spaces included, so a whole
                        // line of code can be passed; trim drops surrounding blanks.
                        String scriptName = StringArgumentType.getString(ctx, "script").trim();
                        // On a dedicated server, or for another player than the host's own, this
                        // does nothing, yet the command still returns 1.
                        if (isHost(ctx.getSource())) {
                            Minecraft.getInstance().tell(() -> {
                                // Resolve script content
                                java.io.File scriptFile = new java.io.File(scriptName);
                                if (!scriptFile.exists()) {
                                    scriptFile = new java.io.File("Scripts", scriptName);
                                }
                                // A name already ending in .lua or .luau skips the extension step,
                                // so a missing "x.lua" is never retried as "x.lua.luau".
                                if (!scriptFile.exists() && !scriptName.endsWith(".lua") && !scriptName.endsWith(".luau")) {
                                    java.io.File luauFile = new java.io.File("Scripts", scriptName + ".luau");
                                    java.io.File luaFile = new java.io.File("Scripts", scriptName + ".lua");
                                    if (luauFile.exists()) scriptFile = luauFile;
                                    else if (luaFile.exists()) scriptFile = luaFile;
                                }

                                // If no candidate file exists, the argument text itself becomes
                                // the script, so "run print(1)" executes inline.
                                if (scriptFile.exists()) {
                                    try {
                                        String code = java.nio.file.Files.readString(scriptFile.toPath());
                                        // The screen is built here only to call runClientScript;
                                        // this code never passes it to setScreen.
                                        new com.garroTo.client.gui.ScriptBuilderScreen().runClientScript(code);
                                        com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole("[INFO] Executed script: " + scriptFile.getName());
                                    } catch (Exception e) {
                                        com.garroTo.client.gui.ScriptBuilderScreen.logStaticConsole("[ERROR] Failed to run file: " + e.getMessage());
                                    }
                                } else {
                                    // Run as raw Luau code
                                    new com.garroTo.client.gui.ScriptBuilderScreen().runClientScript(scriptName);
                                }
                            });
                        }
                        return 1;
                    })
                )
            )
            .then(Commands.literal("reset")
                .executes(ctx -> {
                    if (isHost(ctx.getSource())) {
                        Minecraft.getInstance().tell(com.garroTo.client.gui.ScriptBuilderScreen::resetClient);
                    }
                    return 1;
                })
            )
            .then(Commands.literal("doCommand")
                .then(Commands.argument("command", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        // doCommand and chat behave the same: both forward trimmed text to
                        // dispatchChat without an isHost check.
                        String cmd = StringArgumentType.getString(ctx, "command").trim();
                        dispatchChat(cmd);
                        return 1;
                    })
                )
            )
            .then(Commands.literal("chat")
                .then(Commands.argument("message", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        String msg = StringArgumentType.getString(ctx, "message").trim();
                        dispatchChat(msg);
                        return 1;
                    })
                )
            )
        );

        // Top-level /e alias
        dispatcher.register(Commands.literal("e")
            .then(Commands.argument("emote", StringArgumentType.greedyString())
                .executes(ctx -> {
                    String emoteName = StringArgumentType.getString(ctx, "emote").trim();
                    // The alias adds the "/e " prefix, so "/emote wave" and "/e wave" both reach
                    // scripts as the chat text "/e wave".
                    dispatchChat("/e " + emoteName);
                    return 1;
                })
            )
        );

        // Top-level /emote alias
        dispatcher.register(Commands.literal("emote")
            .then(Commands.argument("emote", StringArgumentType.greedyString())
                .executes(ctx -> {
                    String emoteName = StringArgumentType.getString(ctx, "emote").trim();
                    dispatchChat("/e " + emoteName);
                    return 1;
                })
            )
        );
    }

    /**
     * True on the client dist when the command comes from this client's own player (or from no
     * entity): clear, run and reset act on this client's scripts and files.
     */
    private static boolean isHost(CommandSourceStack source) {
        // A dedicated server has no local player, so it rejects every source. On the client, a
        // source with no entity counts as host, and a source with an entity counts only if its
        // UUID matches the local player's; with no local player loaded, any entity source is
        // rejected.
        if (net.neoforged.fml.loading.FMLEnvironment.dist != net.neoforged.api.distmarker.Dist.CLIENT) return false;
        net.minecraft.world.entity.Entity entity = source.getEntity();
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        return entity == null || (player != null && entity.getUUID().equals(player.getUUID()));
    }

    /**
     * Null or empty text is dropped before any work is done. On a server dist nothing is queued,
     * so chat reaches scripts only on the client.
     */
    public static void dispatchChat(String msg) {
        if (msg == null || msg.isEmpty()) return;

        if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
            Minecraft.getInstance().tell(() -> {
                // Iterates the live session view on the client thread. Sessions without a data
                // model, a Players service or a local player are skipped, and every remaining
                // session's local player receives the message as a Lua string value.
                for (ScriptExecutionManager.PlayerSession session : ScriptExecutionManager.getSessions()) {
                    if (session.dataModel != null && session.dataModel.getPlayers() != null) {
                        com.garroTo.roblox.services.Player localPlayer = session.dataModel.getPlayers().getLocalPlayer();
                        if (localPlayer != null) {
                            localPlayer.chatted.fire(null, org.squiddev.cobalt.ValueFactory.valueOf(msg));
                        }
                    }
                }
            });
        }
    }
}
