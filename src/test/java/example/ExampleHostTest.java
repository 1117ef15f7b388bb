/*
 * Drives the mod as a player would, by feeding ExampleHost typed lines such as chat commands, key
 * presses, clicks, scrolls, waits and clipboard loads. Each test then checks what reached standard
 * output, the client's screen or state, or the entities of the integrated server's overworld. One
 * host and the one Minecraft instance are shared by all tests, along with the Scripts folder, the
 * working directory and the workspace the scripts build. For that reason several tests end by
 * clearing the dummy, resetting the character or putting back values they changed. Some tests also
 * push network payloads straight between the integrated server and this client. One of them swaps
 * the frame payload's handler and restores it in a finally block.
 */
package example;

import com.garroTo.client.RobloxCameraMode;
import com.garroTo.client.gui.ScriptBuilderScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The mod's jobs driven as the player drives them: typed lines through the example host. */
class ExampleHostTest {
    /**
     * Made once in start and never replaced, so whatever one test leaves in the game or workspace
     * is still there for the tests that run after it, in an order JUnit does not promise.
     */
    static ExampleHost host;
    /**
     * Read once when the class loads; tests inspect the client's screen, player and level through
     * it and reach the integrated server's copy of the player and overworld.
     */
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void start() {
        host = new ExampleHost();
    }

    /** Runs the lines and returns what reached standard output. */
    static String send(String... lines) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Only writes that look up System.out while a line runs land in the buffer; code holding
        // its own reference to the earlier stream prints past it.
        System.setOut(new PrintStream(captured, true));
        try {
            for (String line : lines) host.accept(line);
        } finally {
            // Restored in finally so that a line that throws does not leave standard output
            // redirected for the tests that follow.
            System.setOut(original);
        }
        return captured.toString();
    }

    @Test
    void commandRunsAScriptAndChatReachesItsChattedHandler() throws Exception {
        // Relative to the working directory, where /sb run looks up a script by its name without
        // the .luau ending.
        Files.createDirectories(Path.of("Scripts"));
        Files.writeString(Path.of("Scripts", "greeter.luau"), """
                print('greeter ready')
                game.Players.LocalPlayer.Chatted:Connect(function(msg) print('heard ' .. msg) end)
                """);
        // Chatted receives a plain line exactly as typed, only the words after "/sb chat", and the
        // "/e wave" line whole with its slash.
        String out = send("/sb run greeter", "hello world", "/sb chat from sb", "/e wave");
        assertTrue(out.contains("[PRINT]: greeter ready"), out);
        assertTrue(out.contains("[PRINT]: heard hello world"), out);
        assertTrue(out.contains("[PRINT]: heard from sb"), out);
        assertTrue(out.contains("[PRINT]: heard /e wave"), out);
        // Here the argument is code run inline; * binds tighter than .., so 6 * 7 is 42 before it
        // is joined to the text.
        assertTrue(send("/sb run print('inline ' .. 6 * 7)").contains("[PRINT]: inline 42"));
    }

    @Test
    void editorOpensAndRunsWhatIsTyped() throws Exception {
        // Each of the four openers must open the editor, and escape must close it again before the
        // next opener is tried.
        for (String open : new String[] {"/sb", "/sb open", "/sb gui", "key f8"}) {
            send(open);
            assertInstanceOf(ScriptBuilderScreen.class, mc.screen, open);
            send("key escape");
            assertNull(mc.screen, open);
        }
        // The editor fills the card below the tabs; Run Local is the first bottom button.
        String out = send("/sb", "click 100 100", "type print('typed ' .. 1 + 1)", "click 50 185", "wait 0.05");
        assertTrue(out.contains("[PRINT]: typed 2"), out);
        // Running from the editor also closes it.
        assertNull(mc.screen);
        // Run Local sends nothing to the server.
        var sent = com.garroTo.network.ScriptBuilderNetwork.ACTIVE_SCRIPTS.get(mc.player.getUUID());
        // Passes when nothing is recorded for this player, so a server-side run left over from
        // another test only fails it if its script holds "typed".
        assertFalse(sent != null && sent.script().contains("typed"));
    }

    @Test
    void chatShortcutsSpawnAndClearTheDummy() throws Exception {
        // The help text must list the dummy shortcut.
        assertTrue(send("g/help").contains("g/d"));
        // The wait gives the integrated server time to spawn the dummy.
        send("g/d", "wait 0.2");
        // Exactly one zombie must be within 8 blocks of the player's box, so a dummy left by an
        // earlier test would fail this.
        assertEquals(1, mc.getSingleplayerServer().overworld().getEntitiesOfClass(Zombie.class, mc.player.getBoundingBox().inflate(8)).size());
        send("g/c", "wait 0.2");
        assertEquals(0, mc.getSingleplayerServer().overworld().getEntitiesOfClass(Zombie.class, mc.player.getBoundingBox().inflate(8)).size());
    }

    @Test
    void scriptDamageAndKillsReachTheMob() throws Exception {
        send("g/d", "wait 0.3");
        // The server's entity, read directly so its health can be checked without a round trip.
        Zombie zombie = mc.getSingleplayerServer().overworld().getEntitiesOfClass(Zombie.class, mc.player.getBoundingBox().inflate(8)).get(0);
        Files.createDirectories(Path.of("Scripts"));
        Files.writeString(Path.of("Scripts", "hunter.luau"), """
                for _, m in ipairs(workspace:GetChildren()) do
                  if m.ClassName == 'Model' and m.Name:sub(1, 5) == 'Dummy' then
                    local h = m:FindFirstChildOfClass('Humanoid')
                    h:TakeDamage(10)
                    wait(0.2)
                    print('damaged')
                    h.Health = 0
                  end
                end
                """);
        // A 0.15 s wait falls inside the script's own 0.2 s pause, after TakeDamage but before
        // Health is set to 0.
        send("/sb run hunter", "wait 0.15");
        // 10 of 100 is 2 of the mob's 20: the client's write and the server's one hit, on the entity the levels share.
        assertEquals(16f, zombie.getHealth());
        // Now past the script's pause, so the kill has run.
        send("wait 0.4");
        // A dead mob may already be removed from the level, so either state is accepted.
        assertTrue(zombie.isRemoved() || zombie.getHealth() <= 0f);
        send("g/c");
    }

    @Test
    void horizontalBodyVelocityMovesTheMobLevel() throws Exception {
        send("/sb run print('mobs')", "g/d", "wait 0.3");
        Zombie zombie = mc.getSingleplayerServer().overworld().getEntitiesOfClass(Zombie.class, mc.player.getBoundingBox().inflate(8)).get(0);
        send("/sb run for _, m in ipairs(workspace:GetChildren()) do if m.ClassName == 'Model' and m.Name:sub(1, 5) == 'Dummy' then "
                + "local bv = Instance.new('BodyVelocity') bv.Velocity = Vector3.new(50, 0, 0) bv.Parent = m.Torso end end", "wait 0.1");
        // A tolerance of 1e-9 demands the exact value, and the check reads the server's entity,
        // not a client copy.
        assertEquals(1.0, zombie.getDeltaMovement().x, 1e-9);
        assertEquals(0.0, zombie.getDeltaMovement().y, 1e-9);
        send("g/c");
    }

    @Test
    void damageToThePlayerReachesItsHumanoid() throws Exception {
        send("/sb reset", "/sb run print('rig')");
        var humanoid = com.garroTo.client.animation.RigSyncManager.getLocalRig().humanoid;
        double before = humanoid.getHealth();
        // As the integrated server hurts its copy of the player.
        var self = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        // A hurt of 4 on the player's 20 points shows up as 20 on the humanoid's 100: 4 × 100 /
        // 20.
        self.hurt(self.damageSources().generic(), 4f);
        assertEquals(before - 20, humanoid.getHealth(), 1e-6);
        // Both sides are put back to full so that later tests start from the same health.
        self.setHealth(self.getMaxHealth());
        humanoid.setHealth(before);
    }

    @Test
    void remoteFramesAreAppliedAndResetClearsThem() throws Exception {
        // A random id that matches no player in the level, so the frame has to create new remote
        // state.
        java.util.UUID other = java.util.UUID.randomUUID();
        com.garroTo.roblox.math.CFrame root = new com.garroTo.roblox.math.CFrame(5, 10, 15);
        com.garroTo.network.replication.ReplicationData.SyncedPartData part = new com.garroTo.network.replication.ReplicationData.SyncedPartData();
        part.cframe = new com.garroTo.roblox.math.CFrame(1, 2, 3);
        part.size = new com.garroTo.roblox.math.Vector3(4, 1, 2);
        part.colorRgb = 0xFF0000;
        var frame = new com.garroTo.network.ScriptBuilderNetwork.FDFramePayload(other, "Other", root, root, root, root, root, root, root,
                java.util.List.of(part), java.util.List.of(), java.util.List.of(), java.util.List.of());
        // As the server relays another player's frame to this client.
        var self = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        // The server sends to this client's own player, so the frame arrives through the client's
        // handler as a relayed frame would.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(self, frame);
        send("wait 0.2");
        var state = com.garroTo.client.replication.FDReplicationManager.getRemoteState(other);
        assertEquals(1, state.parts.size());
        assertEquals(4.0, state.parts.get(0).size.x);
        // The root's CFrame was built at z 15.
        assertEquals(15.0, state.rig.humanoidRootPart.getCFrame().z, 0.5);
        // A reset for the same id must drop everything the frame created.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(self, new com.garroTo.network.ScriptBuilderNetwork.ResetPlayerPayload(other));
        send("wait 0.05");
        assertNull(com.garroTo.client.replication.FDReplicationManager.getRemoteState(other));
    }

    @Test
    void assetRequestIsAnsweredThroughTheServer() throws Exception {
        // A new id each run, so an .ogg file left behind by an earlier run cannot end the wait
        // early; for example, a nanoTime ending in 12345 gives 712345.
        String id = String.valueOf(700000 + System.nanoTime() % 100000);
        Path sounds = Path.of("scriptbuilder", "sounds");
        Files.createDirectories(sounds);
        Files.write(sounds.resolve(id + ".wav"), com.garroTo.client.audio.SoundTest.wav(1));
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.garroTo.network.ScriptBuilderNetwork.AssetRequestPayload((byte) 0, id));
        // Polls at most 100 times at 0.02 s, about 2 s, and stops as soon as the .ogg file exists.
        for (int i = 0; i < 100 && !Files.exists(sounds.resolve(id + ".ogg")); i++) send("wait 0.02");
        // The client stores what the server sent under the sound's cache name.
        assertArrayEquals(Files.readAllBytes(sounds.resolve(id + ".wav")), Files.readAllBytes(sounds.resolve(id + ".ogg")));
    }

    @Test
    void mixinsPoseTheVanillaModelAndOffsetTheCamera() throws Exception {
        // g/c (another test) clears the workspace, the character with it; a reset gives a new one.
        send("/sb reset", "/sb run local s = game.Players.LocalPlayer.Character.Torso['Right Shoulder'] s.MaxVelocity = 2 s.DesiredAngle = 1");
        var model = new net.minecraft.client.model.PlayerModel<net.minecraft.world.entity.player.Player>();
        // As the game's renderer poses the player's model each frame.
        model.setupAnim(mc.player, 0, 0, 0, 0, 0);
        // A DesiredAngle of 1 comes out on the arm as an xRot of -1.
        assertEquals(-1.0f, model.rightArm.xRot, 1e-4f);
        // A player with no rig keeps the skin layers it hides.
        var other = new net.minecraft.client.player.RemotePlayer(mc.level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Layers"));
        other.shownParts.remove(net.minecraft.world.entity.player.PlayerModelPart.HAT);
        model.setupAnim(other, 0, 0, 0, 0, 0);
        assertFalse(model.hat.visible);
        // Eye height taken before any offset is set.
        double eyes = mc.gameRenderer.getMainCamera().getPosition().y;
        send("/sb run game.Players.LocalPlayer.Character.Humanoid.CameraOffset = Vector3.new(0, 5, 0)");
        // Five on the offset's y raises the camera by 5 × 0.36, which is 1.8.
        assertEquals(eyes + 5 * 0.36, mc.gameRenderer.getMainCamera().getPosition().y, 1e-6);
        // Cleared so that later tests see the camera where the player's eyes are.
        send("/sb run game.Players.LocalPlayer.Character.Humanoid.CameraOffset = Vector3.new(0, 0, 0)");
    }

    @Test
    void clippedButtonTakesClicksOnlyWhereItShows() throws Exception {
        send("/sb run local g = Instance.new('ScreenGui') local f = Instance.new('Frame') f.Size = UDim2.new(0, 100, 0, 100) f.ClipsDescendants = true f.Parent = g "
                + "local b = Instance.new('TextButton') b.Size = UDim2.new(0, 200, 0, 200) b.Parent = f "
                + "b.MouseButton1Click:Connect(function() print('clip click') end) g.Parent = game.Players.LocalPlayer.PlayerGui");
        // Both clicks fall within the button's 200 by 200 size; only the one at 20, 20 lands where
        // the 100 by 100 clipping frame lets it show.
        assertFalse(send("click 80 80", "wait 0.05").contains("clip click"));
        assertTrue(send("click 20 20", "wait 0.05").contains("clip click"));
    }

    @Test
    void cameraKeysToggleTheModes() throws Exception {
        // The modes are recorded first, so the test checks a flip from whatever an earlier test
        // left behind.
        boolean roblox = RobloxCameraMode.isEnabled();
        send("key f6");
        assertNotEquals(roblox, RobloxCameraMode.isEnabled());
        boolean shiftLock = RobloxCameraMode.isShiftLock();
        send("key left_alt");
        assertNotEquals(shiftLock, RobloxCameraMode.isShiftLock());
        // Each key pressed again to restore both modes.
        send("key f6", "key left_alt");
    }

    @Test
    void pastedClipboardRunsFromTheEditor() throws Exception {
        // 599 incrementing lines plus the print make 600 lines, so n reaches 599 before it is
        // printed.
        Files.writeString(Path.of("big.lua"), "n = (n or 0) + 1 -- a line of padding for a long script\n".repeat(599) + "print('big ran ' .. n)");
        String out = send("clipboard big.lua", "/sb", "click 100 100", "key ctrl+v", "click 50 185");
        assertTrue(out.contains("Pasted large script into buffer (600 lines)"), out);
        assertTrue(out.contains("[PRINT]: big ran 599"), out);
        Files.writeString(Path.of("small.lua"), "print('small')\nprint('paste')");
        // A two-line paste must run too; its second line proves the whole text arrived.
        assertTrue(send("clipboard small.lua", "/sb", "click 100 100", "key ctrl+v", "click 50 185").contains("[PRINT]: paste"));
    }

    @Test
    void scrollZoomPutsTheCameraBehindThePlayerFacingItsLook() throws Exception {
        mc.player.setYRot(30f);
        mc.player.setXRot(10f);
        // Two scrolls of -2 must leave the zoom at 5.5.
        send("scroll -2", "scroll -2");
        var camera = mc.gameRenderer.getMainCamera();
        var look = mc.player.getLookAngle();
        var eyes = mc.player.getPosition(mc.getTimer().getGameTimeDeltaPartialTick(true)).add(0, mc.player.getEyeHeight(), 0);
        assertEquals(5.5f, com.garroTo.client.camera.RobloxCameraController.getZoomDistance());
        // The offset from the eyes, projected on the look direction, is -5.5, so the camera sits
        // 5.5 behind the player along its look.
        assertEquals(-5.5, camera.getPosition().subtract(eyes).dot(look), 1e-3);
        // Both vectors are unit length, so a dot product of 1 means the camera faces exactly where
        // the player looks.
        assertEquals(1.0, look.dot(new net.minecraft.world.phys.Vec3(camera.getLookVector().x, camera.getLookVector().y, camera.getLookVector().z)), 1e-4);
        // First person and a level pitch are restored; the yaw of 30 stays set for later tests.
        mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        mc.player.setXRot(0f);
    }

    @Test
    void explorerTabOpensAtTheDefaultSizeAndItsMenuDeletes() throws Exception {
        send("/sb clear", "/sb run local p = Instance.new('Part') p.Name = 'Target' p.Parent = workspace");
        // 854x480 at scale 2: the Explorer is the third compact tab. Its tree lists Workspace,
        // Terrain and the character (collapsed by its arrow), then Target; the menu's first item
        // is Delete.
        send("/sb", "click 139 20", "click 50 125", "click 60 145 1", "click 100 155", "key escape");
        // Luau prints a missing child as nil, which proves the menu's Delete removed Target.
        assertTrue(send("/sb run print(workspace:FindFirstChild('Target'))").contains("[PRINT]: nil"));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void localFrameCarriesTheScriptsPartsAndNotTheTerrain() throws Exception {
        // Another player in the level, so frames go out; the server's side of fd_frame records them.
        var friend = new net.minecraft.client.player.RemotePlayer(mc.level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Friend"));
        mc.level.addEntity(friend);
        var type = com.garroTo.network.ScriptBuilderNetwork.FDFramePayload.TYPE;
        // The registered entry is saved so the finally block can put back its codec and
        // server-bound handler.
        net.neoforged.neoforge.network.registration.PayloadRegistrar.Entry original = net.neoforged.neoforge.network.registration.PayloadRegistrar.entry(type);
        var frames = new java.util.concurrent.CopyOnWriteArrayList<com.garroTo.network.ScriptBuilderNetwork.FDFramePayload>();
        // Registering the same type again replaces its handler with one that only collects the
        // frames it receives.
        new net.neoforged.neoforge.network.registration.PayloadRegistrar("test").playBidirectional(type, com.garroTo.network.ScriptBuilderNetwork.FDFramePayload.STREAM_CODEC, (frame, context) -> frames.add(frame));
        try {
            send("/sb clear", "/sb run local p = Instance.new('Part') p.Size = Vector3.new(3, 1, 2) p.Color = Color3.new(1, 0, 0) p.Parent = workspace", "wait 0.1");
            // Only the last frame counts, because it is sent after the script has made the part.
            var parts = frames.get(frames.size() - 1).parts();
            // Color3.new(1, 0, 0) packs to 0xff0000, and %06x keeps leading zeros, so the only
            // entry is the script's part with no terrain beside it.
            assertEquals(java.util.List.of("3.0x1.0x2.0 #ff0000"), parts.stream().map(p -> p.size.x + "x" + p.size.y + "x" + p.size.z + String.format(" #%06x", p.colorRgb)).toList());
        } finally {
            new net.neoforged.neoforge.network.registration.PayloadRegistrar("test").playBidirectional(type, original.codec(), original.toServer());
            // Removed so later tests do not send frames to a player that is no longer there.
            friend.discard();
        }
    }
}
