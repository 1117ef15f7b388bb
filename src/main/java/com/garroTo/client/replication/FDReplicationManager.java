/*
 * Keeps client-side visuals for other players and builds the local player's outgoing frame.
 * Incoming frames in applyRemoteFrame set per-limb target CFrames, replace each state's part,
 * billboard and ScreenGui lists, and compare sound keys against those already started to start,
 * update or stop sounds. updateInterpolation then eases every rig toward its targets. Outgoing,
 * captureAndSendLocalFrame throttles itself, reads the local rig's limb transforms, walks the
 * workspace and other players' PlayerGuis, and sends one payload to the server. REMOTE_STATES is
 * the shared store, and clearRemotePlayer and clearAll stop the sounds and unregister the rigs.
 */
package com.garroTo.client.replication;

import com.garroTo.client.animation.R6Rig;
import com.garroTo.client.animation.RigSyncManager;
import com.garroTo.client.gui.ScriptBuilderScreen;
import com.garroTo.network.ScriptBuilderNetwork;
import com.garroTo.network.replication.ReplicationData;
import com.garroTo.roblox.instance.BillboardGui;
import com.garroTo.roblox.instance.Frame;
import com.garroTo.roblox.instance.ImageLabel;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.Model;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.instance.Sound;
import com.garroTo.roblox.instance.SpecialMesh;
import com.garroTo.roblox.instance.TextLabel;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.UDim2;
import com.garroTo.roblox.math.Vector3;
import com.garroTo.roblox.services.DataModel;
import com.garroTo.roblox.services.Player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

public class FDReplicationManager {

    /**
     * Holds one remote player's latest frame. The rig is built once from the name, the synced
     * lists are replaced whole on each frame, and the sound map records what was started. Writes
     * in applyRemoteFrame lock on each list itself, so a reader that locks the same list never
     * sees it half replaced.
     */
    public static class RemotePlayerVisualState {
        public final UUID playerId;
        public String playerName;
        public R6Rig rig;
        public final List<ReplicationData.SyncedPartData> parts = new ArrayList<>();
        public final List<ReplicationData.SyncedBillboardData> billboards = new ArrayList<>();
        public final List<ReplicationData.SyncedScreenGuiData> screenGuis = new ArrayList<>();
        /**
         * Maps a sound key to the sound id last started for it. applyRemoteFrame uses it to tell
         * new, changed, unchanged and vanished sounds apart, and clearRemotePlayer uses it to know
         * which keys to stop.
         */
        public final Map<String, String> activePlayingSoundIds = new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * Wall-clock milliseconds of the last applied frame; it stays 0 until the first frame
         * arrives.
         */
        public long lastUpdatedTime = 0;

        // Target transforms for interpolation
        public CFrame targetRootCF = CFrame.IDENTITY;
        /**
         * Each target starts at IDENTITY and is overwritten by every frame. A null from the
         * payload makes interpolate leave that limb where it is.
         */
        public CFrame targetTorsoCF = CFrame.IDENTITY;
        public CFrame targetHeadCF = CFrame.IDENTITY;
        public CFrame targetRightArmCF = CFrame.IDENTITY;
        public CFrame targetLeftArmCF = CFrame.IDENTITY;
        public CFrame targetRightLegCF = CFrame.IDENTITY;
        public CFrame targetLeftLegCF = CFrame.IDENTITY;

        /**
         * The rig is named after the player at construction and is not registered with
         * RigSyncManager until applyRemoteFrame runs.
         */
        public RemotePlayerVisualState(UUID playerId, String playerName) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.rig = new R6Rig(playerName);
        }

        public void interpolate(double dt) {
            if (rig == null) return;
            // A dt of 0.016 gives a factor of 0.48, so each call closes about half the remaining
            // gap. A dt of 1/30 or more snaps to the target, and a negative dt gives 0, which
            // means no movement.
            double factor = Math.clamp(dt * 30.0, 0.0, 1.0);

            // Every limb follows the same pattern: it is skipped if the rig part or its target is
            // null, and a part with no current CFrame jumps straight to the target. With a factor
            // below 1 the easing only approaches the target.
            if (rig.humanoidRootPart != null && targetRootCF != null) {
                CFrame cur = rig.humanoidRootPart.getCFrame();
                rig.humanoidRootPart.setCFrame(cur != null ? cur.lerp(targetRootCF, factor) : targetRootCF);
            }
            if (rig.torso != null && targetTorsoCF != null) {
                CFrame cur = rig.torso.getCFrame();
                rig.torso.setCFrame(cur != null ? cur.lerp(targetTorsoCF, factor) : targetTorsoCF);
            }
            if (rig.head != null && targetHeadCF != null) {
                CFrame cur = rig.head.getCFrame();
                rig.head.setCFrame(cur != null ? cur.lerp(targetHeadCF, factor) : targetHeadCF);
            }
            if (rig.rightArm != null && targetRightArmCF != null) {
                CFrame cur = rig.rightArm.getCFrame();
                rig.rightArm.setCFrame(cur != null ? cur.lerp(targetRightArmCF, factor) : targetRightArmCF);
            }
            if (rig.leftArm != null && targetLeftArmCF != null) {
                CFrame cur = rig.leftArm.getCFrame();
                rig.leftArm.setCFrame(cur != null ? cur.lerp(targetLeftArmCF, factor) : targetLeftArmCF);
            }
            if (rig.rightLeg != null && targetRightLegCF != null) {
                CFrame cur = rig.rightLeg.getCFrame();
                rig.rightLeg.setCFrame(cur != null ? cur.lerp(targetRightLegCF, factor) : targetRightLegCF);
            }
            if (rig.leftLeg != null && targetLeftLegCF != null) {
                CFrame cur = rig.leftLeg.getCFrame();
                rig.leftLeg.setCFrame(cur != null ? cur.lerp(targetLeftLegCF, factor) : targetLeftLegCF);
            }
        }
    }

    /**
     * Keyed by player UUID. The concurrent map lets updateInterpolation iterate while a frame adds
     * a player, without throwing.
     */
    private static final Map<UUID, RemotePlayerVisualState> REMOTE_STATES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Returns the map's live values view, so later additions and removals show through it.
     */
    public static Collection<RemotePlayerVisualState> getAllRemoteStates() {
        return REMOTE_STATES.values();
    }

    /**
     * Null before any frame arrives for that player, and again after the player is cleared.
     */
    public static RemotePlayerVisualState getRemoteState(UUID playerId) {
        return REMOTE_STATES.get(playerId);
    }

    /**
     * Advances every known remote rig by one easing step.
     */
    public static void updateInterpolation(double dt) {
        for (RemotePlayerVisualState state : REMOTE_STATES.values()) {
            state.interpolate(dt);
        }
    }

    /**
     * A null payload or a null player id is ignored. The state is created on the first frame, and
     * the name is refreshed on every frame, while the rig keeps the name it was built with.
     */
    public static void applyRemoteFrame(ScriptBuilderNetwork.FDFramePayload payload) {
        if (payload == null || payload.playerId() == null) return;

        RemotePlayerVisualState state = REMOTE_STATES.computeIfAbsent(payload.playerId(),
                id -> new RemotePlayerVisualState(id, payload.playerName()));

        state.playerName = payload.playerName();
        state.lastUpdatedTime = System.currentTimeMillis();

        // Update targets for smooth interpolation
        state.targetRootCF = payload.rootCF();
        state.targetTorsoCF = payload.torsoCF();
        state.targetHeadCF = payload.headCF();
        state.targetRightArmCF = payload.rightArmCF();
        state.targetLeftArmCF = payload.leftArmCF();
        state.targetRightLegCF = payload.rightLegCF();
        state.targetLeftLegCF = payload.leftLegCF();

        // Register with the global RigSyncManager
        if (state.rig != null) {
            // This runs on every frame with the same rig instance that was created together with
            // the state.
            RigSyncManager.setRig(payload.playerId(), state.rig);
        }

        // Update parts
        synchronized (state.parts) {
            // The list is cleared and refilled under its own lock, so locking readers see either
            // the old frame or the new one.
            state.parts.clear();
            state.parts.addAll(payload.parts());
        }

        // Update billboards
        synchronized (state.billboards) {
            state.billboards.clear();
            state.billboards.addAll(payload.billboards());
        }

        // Update ScreenGuis
        synchronized (state.screenGuis) {
            state.screenGuis.clear();
            state.screenGuis.addAll(payload.screenGuis());
        }

        // Update sounds
        if (payload.sounds() != null) {
            // If the payload's sound list is null, this whole block is skipped and nothing is
            // started, updated or stopped. Entries with an empty key or id are skipped and never
            // reach incomingKeys, so a sound already playing under such a key is stopped below.
            java.util.Set<String> incomingKeys = new java.util.HashSet<>();
            for (ReplicationData.SyncedSoundData sd : payload.sounds()) {
                if (sd.soundKey == null || sd.soundKey.isEmpty()) continue;
                if (sd.soundId == null || sd.soundId.isEmpty()) continue;

                incomingKeys.add(sd.soundKey);
                String currentPlayingId = state.activePlayingSoundIds.get(sd.soundKey);

                // A key seen for the first time has a null current id, which never equals the
                // incoming one, so it starts. For example, key a playing X with a frame of a to Y
                // restarts a with Y, while a frame of a to X only updates it.
                if (!sd.soundId.equals(currentPlayingId)) {
                    // New sound or changed sound ID: start playing it
                    state.activePlayingSoundIds.put(sd.soundKey, sd.soundId);
                    if (sd.is3D) {
                        com.garroTo.client.audio.SoundManager.getInstance().playSound3D(
                                sd.soundKey, sd.soundId, sd.volume, sd.pitch, sd.looped, 0.0, true,
                                sd.posX, sd.posY, sd.posZ, sd.minDistance, sd.maxDistance);
                    } else {
                        com.garroTo.client.audio.SoundManager.getInstance().playSound(
                                sd.soundKey, sd.soundId, sd.volume, sd.pitch, sd.looped);
                    }
                } else {
                    // Same sound playing: update its properties on the fly
                    com.garroTo.client.audio.SoundManager.getInstance().setVolume(sd.soundKey, sd.volume);
                    // An unchanged sound only gets new volume, pitch and, when 3D, position; its
                    // looping and distances are not re-sent.
                    com.garroTo.client.audio.SoundManager.getInstance().setPitch(sd.soundKey, sd.pitch);
                    if (sd.is3D) {
                        com.garroTo.client.audio.SoundManager.getInstance().update3DPosition(sd.soundKey, sd.posX, sd.posY, sd.posZ);
                    }
                }
            }

            // Stop sounds that are no longer active on the remote player
            state.activePlayingSoundIds.keySet().removeIf(key -> {
                // Any key missing from this frame is stopped and dropped from the map, which keeps
                // the map in step with what the sender still reports.
                if (!incomingKeys.contains(key)) {
                    com.garroTo.client.audio.SoundManager.getInstance().stopSound(key);
                    return true;
                }
                return false;
            });
        }
    }

    public static void clearRemotePlayer(UUID playerId) {
        // Removes the state, stops every sound key it had started, and unregisters the rig by
        // passing null. The unregister runs even when no state existed.
        RemotePlayerVisualState state = REMOTE_STATES.remove(playerId);
        if (state != null) {
            for (String key : state.activePlayingSoundIds.keySet()) {
                com.garroTo.client.audio.SoundManager.getInstance().stopSound(key);
            }
            state.activePlayingSoundIds.clear();
        }
        RigSyncManager.setRig(playerId, null);
    }

    /**
     * Works over a snapshot of the keys, because clearRemotePlayer removes entries from the map
     * being walked.
     */
    public static void clearAll() {
        // Each remote player is cleared as clearRemotePlayer does: its sounds stop and its rig is
        // unregistered.
        for (UUID playerId : new java.util.ArrayList<>(REMOTE_STATES.keySet())) {
            clearRemotePlayer(playerId);
        }
    }

    // --- Local Replication Packet Collection and Broadcast ---

    private static long lastReplicationSend = 0;

    /**
     * Returns early when there is no player or level, when the level holds at most one player, or
     * when the throttle window has not passed. The send timestamp lives in lastReplicationSend.
     */
    public static void captureAndSendLocalFrame() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // Do not broadcast if we are the only player in the level
        if (mc.level.players().size() <= 1) return;

        // Send at most one frame every 16 ms
        long now = System.currentTimeMillis();
        if (now - lastReplicationSend < 16) return;
        // The timestamp is recorded before the rig and data-model checks, so an attempt that is
        // rejected later still uses up the window. A send at 1000 blocks calls at 1010, and a call
        // at 1016 passes.
        lastReplicationSend = now;

        R6Rig rig = RigSyncManager.getLocalRig();
        DataModel dm = ScriptBuilderScreen.getClientDataModel();
        // All three are required, because the root part's CFrame is the fallback for every missing
        // limb.
        if (rig == null || dm == null || rig.humanoidRootPart == null) return;

        UUID playerId = mc.player.getUUID();
        String playerName = mc.player.getName().getString();

        // Retrieve head/limb transforms
        CFrame rootCF = rig.humanoidRootPart.getCFrame();
        // A missing limb reuses the root CFrame, so a limb is only null in the payload if the root
        // CFrame is itself null.
        CFrame torsoCF = rig.torso != null ? rig.torso.getCFrame() : rootCF;
        CFrame headCF = rig.head != null ? rig.head.getCFrame() : rootCF;
        CFrame rightArmCF = rig.rightArm != null ? rig.rightArm.getCFrame() : rootCF;
        CFrame leftArmCF = rig.leftArm != null ? rig.leftArm.getCFrame() : rootCF;
        CFrame rightLegCF = rig.rightLeg != null ? rig.rightLeg.getCFrame() : rootCF;
        CFrame leftLegCF = rig.leftLeg != null ? rig.leftLeg.getCFrame() : rootCF;

        // Scan the workspace for parts, billboards and playing sounds
        List<ReplicationData.SyncedPartData> parts = new ArrayList<>();
        List<ReplicationData.SyncedBillboardData> billboards = new ArrayList<>();
        List<ReplicationData.SyncedScreenGuiData> screenGuis = new ArrayList<>();
        List<ReplicationData.SyncedSoundData> sounds = new ArrayList<>();

        // Fills parts, billboards and sounds in one depth-first pass; screenGuis are gathered
        // separately below.
        collectWorkspaceVisuals(dm.getWorkspace(), rig, parts, billboards, sounds);
        // subList keeps the first 2048 parts in traversal order. Of 3000 collected parts, the last
        // 952 in depth-first order are not sent.
        if (parts.size() > 2048) parts = parts.subList(0, 2048);

        // Collect ScreenGuis from the PlayerGuis of players other than the local one
        if (dm.getPlayers() != null) {
            for (Instance child : dm.getPlayers().getChildren()) {
                if (child instanceof Player plr) {
                    // Only Player children other than the local player contribute, and the local
                    // player's PlayerGui is never collected.
                    if (plr == dm.getPlayers().getLocalPlayer()) continue;
                    if (plr.getPlayerGui() != null) {
                        collectScreenGuis(plr.getPlayerGui(), screenGuis);
                    }
                }
            }
        }

        // The arguments follow the payload's component order: id, name, seven limb CFrames, then
        // the four lists.
        ScriptBuilderNetwork.FDFramePayload payload = new ScriptBuilderNetwork.FDFramePayload(
                playerId, playerName, rootCF, torsoCF, headCF,
                rightArmCF, leftArmCF, rightLegCF, leftLegCF,
                parts, billboards, screenGuis, sounds
        );

        try {
            // Any throwable is swallowed, so a failed send loses only this frame; the throttle
            // timestamp has already moved on.
            PacketDistributor.sendToServer(payload);
        } catch (Throwable t) {
            // Send failures are ignored
        }
    }

    /**
     * Pre-order depth-first walk: each node is handled by its type, then all children are visited,
     * even under a skipped limb or a transparent part. localRig is dereferenced for every Part, so
     * it must not be null.
     */
    private static void collectWorkspaceVisuals(Instance current, R6Rig localRig,
                                               List<ReplicationData.SyncedPartData> outParts,
                                               List<ReplicationData.SyncedBillboardData> outBillboards,
                                               List<ReplicationData.SyncedSoundData> outSounds) {
        if (current == null) return;

        if (current instanceof Part part) {
            // Do not replicate the local rig's own parts
            if (part == localRig.humanoidRootPart || part == localRig.torso ||
                part == localRig.head || part == localRig.rightArm ||
                part == localRig.leftArm || part == localRig.rightLeg ||
                part == localRig.leftLeg) {
                // Skip replicating our local default rig limb
            } else if (part.getTransparency() < 1.0
                    // Terrain is skipped, as the local renderer skips it.
                    && !"Terrain".equalsIgnoreCase(part.getName()) && !"Terrain".equalsIgnoreCase(part.getClassName())) {
                // Only parts that are not fully transparent and not named or classed Terrain reach
                // this point.
                ReplicationData.SyncedPartData pd = new ReplicationData.SyncedPartData();
                pd.cframe = part.getCFrame();
                pd.size = part.getSize();
                Color3 col = part.getColor();
                // Packs the colour as 0xRRGGBB. Red 1, green 0.5 and blue 0 give 255<<16 | 127<<8
                // | 0, which is 0xFF7F00.
                pd.colorRgb = ((int) (col.r * 255) << 16) | ((int) (col.g * 255) << 8) | ((int) (col.b * 255));
                pd.transparency = (float) part.getTransparency();
                String shp = part.getShape() != null ? part.getShape() : "Block";
                boolean isWedgePart = "WedgePart".equalsIgnoreCase(part.getClassName()) || "Wedge".equalsIgnoreCase(shp);
                // Ball gives 1, Cylinder 2, wedge 3 and anything else 0, with case-insensitive
                // matching. Ball and Cylinder are tested first, so a WedgePart whose shape reads
                // Ball gets 1.
                pd.shape = "Ball".equalsIgnoreCase(shp) ? (byte) 1 : "Cylinder".equalsIgnoreCase(shp) ? (byte) 2
                        : isWedgePart ? (byte) 3 : (byte) 0;
                pd.material = part.getMaterial() != null ? part.getMaterial() : "SmoothPlastic";

                // Serialize SpecialMesh if present
                SpecialMesh sm = part.findFirstChildOfClass(SpecialMesh.class);
                if (sm != null) {
                    pd.meshType = sm.getMeshType() != null ? sm.getMeshType() : "";
                    pd.meshId = sm.getMeshId() != null ? sm.getMeshId() : "";
                    pd.textureId = sm.getTextureId() != null ? sm.getTextureId() : "";
                    pd.meshScale = sm.getScale() != null ? sm.getScale() : Vector3.ONE;
                    pd.meshOffset = sm.getOffset() != null ? sm.getOffset() : Vector3.ZERO;
                } else {
                    // Without a mesh, meshType carries Wedge or the raw shape name, with Block
                    // when the shape is null.
                    pd.meshType = isWedgePart ? "Wedge" : (part.getShape() != null ? part.getShape() : "Block");
                }
                outParts.add(pd);
            }
        } else if (current instanceof BillboardGui bg) {
            // Only enabled billboards are collected. Width and height take just the pixel offsets
            // of the size, ignoring its scale parts, and the size is assumed non-null here.
            if (bg.isEnabled()) {
                ReplicationData.SyncedBillboardData bd = new ReplicationData.SyncedBillboardData();
                bd.extentsOffset = bg.getStudsOffset() != null ? bg.getStudsOffset() : Vector3.ZERO;
                bd.alwaysOnTop = bg.isAlwaysOnTop();
                bd.width = bg.getSize().xOffset;
                bd.height = bg.getSize().yOffset;

                // Calculate world CFrame using adornee if available, or parent, or local player rig
                Instance adornee = bg.getAdornee() != null ? bg.getAdornee() : bg.getParent();
                // Anchor lookup order: the adornee, otherwise the parent. A Part uses its own
                // CFrame, and a Model uses its Head child, then its primary part. Anything else
                // falls back to the local rig's head, then to IDENTITY, so a billboard under a
                // plain folder follows the local head.
                if (adornee instanceof Part adPart) {
                    bd.worldCFrame = adPart.getCFrame();
                } else if (adornee instanceof Model m) {
                    Instance head = m.findFirstChild("Head");
                    if (head instanceof Part hp) bd.worldCFrame = hp.getCFrame();
                    else if (m.getPrimaryPart() instanceof Part pp) bd.worldCFrame = pp.getCFrame();
                }
                if (bd.worldCFrame == null && localRig != null && localRig.head != null) {
                    bd.worldCFrame = localRig.head.getCFrame();
                }
                if (bd.worldCFrame == null) {
                    bd.worldCFrame = CFrame.IDENTITY;
                }

                // Recursively collect labels and image labels inside this BillboardGui
                collectBillboardElements(bg, bd.labels, bd.imageLabels);
                // A billboard with no usable labels or images is dropped.
                if (!bd.labels.isEmpty() || !bd.imageLabels.isEmpty()) {
                    outBillboards.add(bd);
                }
            }
        } else if (current instanceof Sound s) {
            // Only sounds playing with a non-empty id are sent, so isPlaying is always true on the
            // wire.
            if (s.isLuaPlaying() && s.getSoundId() != null && !s.getSoundId().isEmpty()) {
                ReplicationData.SyncedSoundData sd = new ReplicationData.SyncedSoundData();
                sd.soundKey = s.getSoundKey();
                sd.soundId = s.getSoundId();
                sd.volume = (float) s.getVolume();
                sd.pitch = (float) s.getPlaybackSpeed();
                sd.looped = s.isLooped();
                sd.isPlaying = true;

                // Get 3D world position scaled by 0.36
                Vector3 pos = s.getWorldSoundPosition();
                if (pos != null) {
                    sd.is3D = true;
                    // Position, minDistance and maxDistance are scaled by the same factor, which
                    // keeps the audible range in proportion to the converted position.
                    double factor = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
                    sd.posX = (float) (pos.x * factor);
                    sd.posY = (float) (pos.y * factor);
                    sd.posZ = (float) (pos.z * factor);
                    sd.minDistance = (float) (s.getMinDistance() * factor);
                    sd.maxDistance = (float) (s.getMaxDistance() * factor);
                } else {
                    // A null world position leaves the coordinates unset, and applyRemoteFrame
                    // then plays the sound through the non-3D playSound path.
                    sd.is3D = false;
                }
                outSounds.add(sd);
            }
        }

        for (Instance child : current.getChildren()) {
            collectWorkspaceVisuals(child, localRig, outParts, outBillboards, outSounds);
        }
    }

    /**
     * Pre-order walk starting at the BillboardGui itself. Children are visited even under an
     * invisible or skipped label, so hidden parents do not hide their descendants here.
     */
    private static void collectBillboardElements(Instance current,
                                                List<ReplicationData.SyncedTextLabelData> outLabels,
                                                List<ReplicationData.SyncedImageLabelData> outImages) {
        if (current == null) return;

        if (current instanceof TextLabel tl && tl.isVisible()) {
            // The text must be non-blank and less than 0.95 transparent; the stored text keeps its
            // original whitespace.
            if (tl.getText() != null && !tl.getText().trim().isEmpty() && tl.getTextTransparency() < 0.95) {
                ReplicationData.SyncedTextLabelData ld = new ReplicationData.SyncedTextLabelData();
                ld.text = tl.getText();
                Color3 tc = tl.getTextColor3();
                // Converts transparency to an ARGB alpha. A transparency of 0.25 gives (0.75 ×
                // 255) cast to 191, which is 0xBF in the top byte.
                int alpha = (int) ((1.0 - tl.getTextTransparency()) * 255.0);
                ld.textColor = (alpha << 24) | ((int) (tc.r * 255) << 16) | ((int) (tc.g * 255) << 8) | ((int) (tc.b * 255));

                Color3 sc = tl.getTextStrokeColor3();
                // The stroke alpha has no threshold: a fully transparent stroke gets alpha 0 and
                // is still sent.
                int sAlpha = (int) ((1.0 - tl.getTextStrokeTransparency()) * 255.0);
                ld.strokeColor = (sAlpha << 24) | ((int) (sc.r * 255) << 16) | ((int) (sc.g * 255) << 8) | ((int) (sc.b * 255));
                ld.strokeTransparency = (float) tl.getTextStrokeTransparency();
                ld.textTransparency = (float) tl.getTextTransparency();
                ld.font = tl.getFont();
                ld.textSize = (int) Math.round(tl.getTextSize());
                ld.isTextScaled = tl.isTextScaled();
                ld.rotation = (float) tl.getRotation();
                outLabels.add(ld);
            }
        } else if (current instanceof ImageLabel il) {
            // Requires a visible label with a non-empty image that is less than 0.99 transparent;
            // a null tint falls back to white.
            if (il.isVisible() && il.getImage() != null && !il.getImage().isEmpty() && il.getImageTransparency() < 0.99) {
                ReplicationData.SyncedImageLabelData ild = new ReplicationData.SyncedImageLabelData();
                ild.image = il.getImage();
                Color3 ic = il.getImageColor3() != null ? il.getImageColor3() : Color3.WHITE;
                ild.imageColorRgb = ((int) (ic.r * 255) << 16) | ((int) (ic.g * 255) << 8) | ((int) (ic.b * 255));
                ild.imageTransparency = (float) il.getImageTransparency();
                ild.rotation = (float) il.getRotation();
                // Converts to billboard units as scale × 2 plus offset × 0.02. A scale of 0.5 and
                // an offset of 100 give 1.0 + 2.0 = 3.0, and a null size gives 1.0.
                ild.width = (float) (il.getSize() != null ? il.getSize().xScale * 2.0 + il.getSize().xOffset * 0.02 : 1.0);
                ild.height = (float) (il.getSize() != null ? il.getSize().yScale * 2.0 + il.getSize().yOffset * 0.02 : 1.0);
                outImages.add(ild);
            }
        }

        for (Instance child : current.getChildren()) {
            collectBillboardElements(child, outLabels, outImages);
        }
    }

    /**
     * Visible TextLabels become entries, with empty text allowed; visible Frames become
     * background-only entries; other types add nothing. All children are visited, including those
     * of invisible elements. Colours are packed as RGB, and transparencies are sent as separate
     * fields.
     */
    private static void collectScreenGuis(Instance current, List<ReplicationData.SyncedScreenGuiData> out) {
        if (current == null) return;

        if (current instanceof TextLabel tl && tl.isVisible()) {
            ReplicationData.SyncedScreenGuiData sd = new ReplicationData.SyncedScreenGuiData();
            sd.text = tl.getText() != null ? tl.getText() : "";
            Color3 tc = tl.getTextColor3();
            sd.textColor = ((int) (tc.r * 255) << 16) | ((int) (tc.g * 255) << 8) | ((int) (tc.b * 255));
            Color3 sc = tl.getTextStrokeColor3();
            sd.strokeColor = ((int) (sc.r * 255) << 16) | ((int) (sc.g * 255) << 8) | ((int) (sc.b * 255));
            sd.strokeTransparency = (float) tl.getTextStrokeTransparency();
            Color3 bg = tl.getBackgroundColor3();
            sd.bgColor = ((int) (bg.r * 255) << 16) | ((int) (bg.g * 255) << 8) | ((int) (bg.b * 255));
            sd.bgTransparency = (float) tl.getBackgroundTransparency();

            UDim2 pos = tl.getPosition() != null ? tl.getPosition() : new UDim2();
            UDim2 sz = tl.getSize() != null ? tl.getSize() : new UDim2();
            // Scale UDim2 against standard 1920x1080 to calculate offsets
            double posX = pos.xScale * 1920.0 + pos.xOffset;
            // For example, an xScale of 0.5 with an xOffset of 10 gives 970, and a yScale of 0.25
            // with a yOffset of -20 gives 250.
            double posY = pos.yScale * 1080.0 + pos.yOffset;
            double sizeX = sz.xScale * 1920.0 + sz.xOffset;
            double sizeY = sz.yScale * 1080.0 + sz.yOffset;
            sd.posX = (float) posX;
            sd.posY = (float) posY;
            sd.sizeX = (float) sizeX;
            sd.sizeY = (float) sizeY;
            sd.font = tl.getFont();
            sd.textSize = (int) Math.round(tl.getTextSize());
            sd.isTextScaled = tl.isTextScaled();
            // The alignment values are passed through as the label reports them.
            sd.textXAlignment = tl.getTextXAlignment();
            sd.textYAlignment = tl.getTextYAlignment();
            out.add(sd);
        } else if (current instanceof Frame fr) {
            if (fr.isVisible()) {
                ReplicationData.SyncedScreenGuiData sd = new ReplicationData.SyncedScreenGuiData();
                sd.text = "";
                Color3 bg = fr.getBackgroundColor3();
                sd.bgColor = ((int) (bg.r * 255) << 16) | ((int) (bg.g * 255) << 8) | ((int) (bg.b * 255));
                sd.bgTransparency = (float) fr.getBackgroundTransparency();

                UDim2 pos = fr.getPosition() != null ? fr.getPosition() : new UDim2();
                UDim2 sz = fr.getSize() != null ? fr.getSize() : new UDim2();
                // Uses the same 1920x1080 mapping as text labels; the font and text fields keep
                // the defaults of the new entry.
                double posX = pos.xScale * 1920.0 + pos.xOffset;
                double posY = pos.yScale * 1080.0 + pos.yOffset;
                double sizeX = sz.xScale * 1920.0 + sz.xOffset;
                double sizeY = sz.yScale * 1080.0 + sz.yOffset;
                sd.posX = (float) posX;
                sd.posY = (float) posY;
                sd.sizeX = (float) sizeX;
                sd.sizeY = (float) sizeY;
                out.add(sd);
            }
        }

        for (Instance child : current.getChildren()) {
            collectScreenGuis(child, out);
        }
    }
}
