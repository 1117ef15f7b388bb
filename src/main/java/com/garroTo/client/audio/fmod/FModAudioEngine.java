package com.garroTo.client.audio.fmod;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton audio engine that plays sounds through the native FMOD Core engine.
 * Unpacks the natives into the game directory, positions 3D sounds against the vanilla
 * camera listener and tracks the active channel of each sound key.
 */
public class FModAudioEngine {
    /**
     * Created eagerly when the class loads, so the native library is located and initialized once,
     * on the first use of getInstance. A failed start is never retried.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FModAudioEngine.class);
    private static final FModAudioEngine INSTANCE = new FModAudioEngine();

    public static FModAudioEngine getInstance() {
        return INSTANCE;
    }

    private FModEngine fmod = null;
    private Pointer system = null;
    /**
     * Set only after both FMOD_System_Create and FMOD_System_Init succeed. The system field can be
     * non-null while this flag stays false.
     */
    private boolean isAvailable = false;

    /**
     * Keyed by absolute path plus "_2D" or "_3D", because the 2D/3D mode is fixed when the FMOD
     * sound is created. For example, "/sounds/hit.ogg_3D".
     */
    private final Map<String, Pointer> soundCache = new ConcurrentHashMap<>();
    /**
     * Holds at most one channel per sound key. An entry leaves only through stopSound, stopAll or
     * a new playSound for the same key, so a channel that ended on its own keeps its entry.
     */
    private final Map<String, Pointer> activeChannels = new ConcurrentHashMap<>();
    /** The sound that each key last played, for its length. */
    private final Map<String, Pointer> playedSounds = new ConcurrentHashMap<>();
    /**
     * Only stopAll takes this lock.
     */
    private final Object engineLock = new Object();

    private FModAudioEngine() {
        initEngine();
    }

    public boolean isAvailable() {
        // Both checks are needed because system is assigned before FMOD_System_Init, which can
        // still fail.
        return isAvailable && system != null;
    }

    private void initEngine() {
        try {
            File nativeDll = unpackOrFindNative();
            if (nativeDll == null || !nativeDll.exists()) {
                LOGGER.warn("[FMOD] Native library fmod.dll could not be located");
                return;
            }

            // Load FMOD dynamically with JNA
            System.setProperty("jna.library.path", nativeDll.getParentFile().getAbsolutePath());
            // Loads the file by its absolute path. The catch below turns a load error or
            // missing-symbol error into an unavailable engine instead of a crash.
            fmod = Native.load(nativeDll.getAbsolutePath(), FModEngine.class);
            if (fmod == null) {
                LOGGER.warn("[FMOD] Failed to load FMOD library via JNA");
                return;
            }

            PointerByReference sysRef = new PointerByReference();
            // Try different version headers just in case the local library is older/newer
            int[] tryVersions = {0x20314, 0x20300, 0x20220, 0x20200, 0x20000, 0x00000};
            int res = -1;
            // Stops at the first header version that returns OK with a non-null system. If none
            // does, res keeps the code of the last attempt for the log.
            for (int v : tryVersions) {
                res = fmod.FMOD_System_Create(sysRef, v);
                if (res == FModEngine.FMOD_OK && sysRef.getValue() != null) {
                    break;
                }
            }

            if (res == FModEngine.FMOD_OK && sysRef.getValue() != null) {
                system = sysRef.getValue();
                // Right-handed mode lets the camera's position, look and up vectors pass through
                // without conversion. 64 is the maximum number of channels.
                res = fmod.FMOD_System_Init(system, 64, FModEngine.FMOD_INIT_NORMAL | FModEngine.FMOD_INIT_3D_RIGHTHANDED, null);
                if (res == FModEngine.FMOD_OK) {
                    isAvailable = true;
                    LOGGER.info("[FMOD] FMOD Core Audio Engine successfully initialized (64 Hardware Channels)");
                } else {
                    LOGGER.error("[FMOD] FMOD_System_Init failed with error code: {}", res);
                }
            } else {
                LOGGER.error("[FMOD] FMOD_System_Create failed with error code: {}", res);
            }
        } catch (Throwable t) {
            LOGGER.error("[FMOD] Initialization exception: {}", t.getMessage(), t);
            isAvailable = false;
        }
    }

    /**
     * Unpacks the bundled FMOD natives into gameDirectory/scriptbuilder/natives, or falls back to
     * known local paths and copies the library found there into that folder.
     */
    private File unpackOrFindNative() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Minecraft may not be ready when the singleton is built. In that case the working
            // directory is used.
            Path base = (mc != null && mc.gameDirectory != null) ? mc.gameDirectory.toPath() : Path.of(".");
            Path nativesDir = base.resolve("scriptbuilder").resolve("natives");
            Files.createDirectories(nativesDir);
            Path target = nativesDir.resolve("fmod.dll");

            // 1. Try bundling/unpacking together with ALL its suite modules (fmodstudio, fmodL, codecs, plugins, etc.)
            String[] dllNames = {
                "fmod.dll",
                "fmodstudio.dll",
                "fmodL.dll",
                "fmodstudioL.dll",
                "fmod_codec_raw.dll",
                "fmod_distance_filter.dll",
                "fmod_gain.dll",
                "fmod_haptics.dll",
                "fmod_noise.dll",
                "fmod_rnbo.dll"
            };

            for (String dll : dllNames) {
                // Each module is copied on its own and overwritten on every launch. A missing
                // resource or a failed copy skips only that file.
                try (InputStream in = FModAudioEngine.class.getResourceAsStream("/assets/scriptbuilder/natives/" + dll)) {
                    if (in != null) {
                        Path dest = nativesDir.resolve(dll);
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Throwable ignored) {
                }
            }

            // Only fmod.dll decides success, and a zero-length file counts as not found.
            if (Files.exists(target) && target.toFile().length() > 0) {
                return target.toFile();
            }

            // 2. Fall back to well-known local machine paths
            String[] candidates = {
                "C:\\Users\\sampleuser\\AppData\\Roaming\\.minecraft_bedrock\\versions\\8ecef46e-e8be-473c-bfe3-db35ef3c173d\\fmod_X64.dll",
                "D:\\Heroic\\DOOM64\\fmod.dll",
                "D:\\MC Story Mode\\Minecraft Story Mode\\Season1\\fmod.dll"
            };
            for (String c : candidates) {
                File f = new File(c);
                if (f.exists() && f.length() > 0) {
                    // Also copy it into the natives folder so subsequent launches find it there
                    try {
                        Files.copy(f.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
                        return target.toFile();
                    } catch (Throwable ignored) {
                        // If the copy fails, the library is used where it was found.
                        return f;
                    }
                }
            }

            return null;
        } catch (Throwable e) {
            // Also covers failure to create the natives folder. initEngine then logs that the
            // library could not be located.
            return null;
        }
    }

    /**
     * Updates the 3D Listener attributes to match Minecraft's active camera orientation
     * and runs an FMOD system update.
     */
    public void updateListener() {
        if (!isAvailable || system == null || fmod == null) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.gameRenderer != null) {
                Camera cam = mc.gameRenderer.getMainCamera();
                if (cam != null && cam.isInitialized()) {
                    Vec3 pos = cam.getPosition();
                    Vector3f fwd = cam.getLookVector();
                    Vector3f up = cam.getUpVector();

                    FModEngine.FMOD_VECTOR fPos = new FModEngine.FMOD_VECTOR((float) pos.x, (float) pos.y, (float) pos.z);
                    // Zero velocity, so the listener adds no Doppler shift.
                    FModEngine.FMOD_VECTOR fVel = new FModEngine.FMOD_VECTOR(0f, 0f, 0f);
                    FModEngine.FMOD_VECTOR fFwd = new FModEngine.FMOD_VECTOR(fwd.x(), fwd.y(), fwd.z());
                    FModEngine.FMOD_VECTOR fUp = new FModEngine.FMOD_VECTOR(up.x(), up.y(), up.z());

                    fmod.FMOD_System_Set3DListenerAttributes(system, 0, fPos, fVel, fFwd, fUp);
                }
            }

            // Runs even when the camera is not ready. FMOD needs regular updates to apply 3D
            // positions and advance channels.
            fmod.FMOD_System_Update(system);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Play a sound instance, managing dynamic streams or cached samples based on file size,
     * matching Roblox SoundService properties (Looped, TimePosition, 3D emitter range).
     */
    public void playSound(String soundKey, File file, double volume, double pitch, boolean looped, double timePos,
                          boolean is3D, double posX, double posY, double posZ, double minDistance, double maxDistance) {
        if (!isAvailable || system == null || fmod == null || file == null || !file.exists()) return;

        // 1. Make sure we stop any previous instance of this key
        stopSound(soundKey);

        String path = file.getAbsolutePath();
        // A stream plays on one channel at a time, so each key streams its own copy.
        String cacheKey = path + (is3D ? "_3D" : "_2D") + (file.length() > 300000 ? "_" + soundKey : "");
        // If the factory returns null, ConcurrentHashMap stores no entry, so a failed load is
        // tried again on the next call.
        Pointer sound = soundCache.computeIfAbsent(cacheKey, k -> {
            PointerByReference sndRef = new PointerByReference();
            int mode = is3D ? (FModEngine.FMOD_DEFAULT | FModEngine.FMOD_3D | FModEngine.FMOD_3D_WORLDRELATIVE | FModEngine.FMOD_3D_LINEARROLLOFF) : FModEngine.FMOD_2D;
            mode |= (looped ? FModEngine.FMOD_LOOP_NORMAL : FModEngine.FMOD_LOOP_OFF);

            // If the file is larger than 300KB, use streaming, else load it as memory Sound
            int res;
            // Files over 300000 bytes (about 293 KiB) are streamed from disk while playing.
            // Smaller ones are loaded fully into memory once and shared by every play of the same
            // key.
            if (file.length() > 300000) {
                res = fmod.FMOD_System_CreateStream(system, path, mode, null, sndRef);
            } else {
                res = fmod.FMOD_System_CreateSound(system, path, mode, null, sndRef);
            }
            if (res == FModEngine.FMOD_OK && sndRef.getValue() != null) {
                return sndRef.getValue();
            }
            return null;
        });

        if (sound == null) return;
        playedSounds.put(soundKey, sound);

        // 2. Play sound on a free hardware channel, paused initially to allow property configuration
        PointerByReference chanRef = new PointerByReference();
        // Started paused so volume, pitch, mode, 3D attributes and start position are all set
        // before anything is heard.
        int res = fmod.FMOD_System_PlaySound(system, sound, null, true, chanRef);
        if (res == FModEngine.FMOD_OK && chanRef.getValue() != null) {
            Pointer channel = chanRef.getValue();

            // Apply Master/Records volume directly to channel volume
            float master = getMasterVolume();
            float mappedVol = mapRobloxVolumeToFMod(volume);
            // Example: volume 1.0 maps to 0.38. With master 0.5 and records 0.8, the channel gets
            // 0.38 × 0.4 = 0.152.
            float finalVol = (float) Math.max(0.0, mappedVol * master);
            fmod.FMOD_Channel_SetVolume(channel, finalVol);

            // Pitch below 0.1, including zero or negative values, is raised to 0.1.
            fmod.FMOD_Channel_SetPitch(channel, (float) Math.max(0.1, pitch));

            // Set mode (looping / 3D incremental configurations)
            int chanMode = is3D ? (FModEngine.FMOD_DEFAULT | FModEngine.FMOD_3D | FModEngine.FMOD_3D_WORLDRELATIVE | FModEngine.FMOD_3D_LINEARROLLOFF) : FModEngine.FMOD_2D;
            chanMode |= (looped ? FModEngine.FMOD_LOOP_NORMAL : FModEngine.FMOD_LOOP_OFF);
            fmod.FMOD_Channel_SetMode(channel, chanMode);
            // -1 repeats forever and 0 plays once.
            fmod.FMOD_Channel_SetLoopCount(channel, looped ? -1 : 0);

            // 3D Attributes Setup
            if (is3D) {
                FModEngine.FMOD_VECTOR pos = new FModEngine.FMOD_VECTOR((float) posX, (float) posY, (float) posZ);
                FModEngine.FMOD_VECTOR vel = new FModEngine.FMOD_VECTOR(0f, 0f, 0f);
                fmod.FMOD_Channel_Set3DAttributes(channel, pos, vel);

                // Map Roblox Distance limits to FMOD rolloff distances
                float minD = (float) Math.max(0.5, minDistance);
                // Keeps max at least 1 above min. For example, minDistance 0.2 and maxDistance 0.8
                // become 0.5 and 1.5.
                float maxD = (float) Math.max(minD + 1.0, maxDistance);
                fmod.FMOD_Channel_Set3DMinMaxDistance(channel, minD, maxD);
            }

            // Jump to Starting TimePosition (milliseconds)
            if (timePos > 0.0) {
                // Seconds to milliseconds, so 1.5 becomes 1500. Zero or negative values start from
                // the beginning.
                fmod.FMOD_Channel_SetPosition(channel, (int) (timePos * 1000.0), FModEngine.FMOD_TIMEUNIT_MS);
            }

            // Unpause
            fmod.FMOD_Channel_SetPaused(channel, false);
            // Registered only after the channel is unpaused. A failed PlaySound leaves the key
            // with no entry, since stopSound has already removed it.
            activeChannels.put(soundKey, channel);

            // Trigger system processing to run sound immediately
            fmod.FMOD_System_Update(system);
        }
    }

    /**
     * Continually update the attributes of a 3D attached sound.
     */
    public void update3DPosition(String soundKey, double x, double y, double z) {
        // Does nothing for a key with no tracked channel, and native errors are ignored.
        if (!isAvailable || fmod == null) return;
        Pointer chan = activeChannels.get(soundKey);
        if (chan != null) {
            try {
                FModEngine.FMOD_VECTOR pos = new FModEngine.FMOD_VECTOR((float) x, (float) y, (float) z);
                FModEngine.FMOD_VECTOR vel = new FModEngine.FMOD_VECTOR(0f, 0f, 0f);
                fmod.FMOD_Channel_Set3DAttributes(chan, pos, vel);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Uses the same volume path as playSound, so the current master and records settings are read
     * again on every change.
     */
    public void setVolume(String soundKey, double volume) {
        if (!isAvailable || fmod == null) return;
        Pointer chan = activeChannels.get(soundKey);
        if (chan != null) {
            try {
                float master = getMasterVolume();
                float mappedVol = mapRobloxVolumeToFMod(volume);
                fmod.FMOD_Channel_SetVolume(chan, (float) Math.max(0.0, mappedVol * master));
            } catch (Throwable ignored) {}
        }
    }

    public void setPitch(String soundKey, double pitch) {
        if (!isAvailable || fmod == null) return;
        Pointer chan = activeChannels.get(soundKey);
        if (chan != null) {
            try {
                fmod.FMOD_Channel_SetPitch(chan, (float) Math.max(0.1, pitch));
            } catch (Throwable ignored) {}
        }
    }

    public void setTimePosition(String soundKey, double sec) {
        if (!isAvailable || fmod == null) return;
        Pointer chan = activeChannels.get(soundKey);
        if (chan != null) {
            try {
                // 2.25 seconds becomes 2250 ms, and any fraction below a millisecond is dropped.
                fmod.FMOD_Channel_SetPosition(chan, (int) (sec * 1000.0), FModEngine.FMOD_TIMEUNIT_MS);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns seconds, so 1500 ms gives 1.5. An unknown key or a failed query also returns 0.0,
     * which cannot be told apart from the start.
     */
    public double getTimePosition(String soundKey) {
        if (!isAvailable || fmod == null) return 0.0;
        Pointer chan = activeChannels.get(soundKey);
        if (chan != null) {
            try {
                IntByReference posRef = new IntByReference();
                int res = fmod.FMOD_Channel_GetPosition(chan, posRef, FModEngine.FMOD_TIMEUNIT_MS);
                if (res != FModEngine.FMOD_OK) return 0.0;
                return posRef.getValue() / 1000.0;
            } catch (Throwable ignored) {
                return 0.0;
            }
        }
        return 0.0;
    }

    /** The length in seconds of the sound that the key last played; 0 or less when unknown. */
    public double getTimeLength(String soundKey) {
        if (!isAvailable || fmod == null) return 0.0;
        Pointer sound = playedSounds.get(soundKey);
        if (sound == null) return 0.0;
        try {
            IntByReference lengthRef = new IntByReference();
            if (fmod.FMOD_Sound_GetLength(sound, lengthRef, FModEngine.FMOD_TIMEUNIT_MS) != FModEngine.FMOD_OK) return 0.0;
            return lengthRef.getValue() / 1000.0;
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /** Whether the key's channel played to its end: still tracked, but FMOD no longer plays it. */
    public boolean hasFinished(String soundKey) {
        return activeChannels.containsKey(soundKey) && !isPlaying(soundKey);
    }

    public boolean isPlaying(String soundKey) {
        if (!isAvailable || fmod == null) return false;
        Pointer chan = activeChannels.get(soundKey);
        if (chan != null) {
            try {
                IntByReference playRef = new IntByReference();
                int res = fmod.FMOD_Channel_IsPlaying(chan, playRef);
                // The native FMOD_BOOL is an int, and any nonzero value means playing.
                return res == FModEngine.FMOD_OK && playRef.getValue() != 0;
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    public void pauseSound(String soundKey) {
        if (!isAvailable || fmod == null) return;
        Pointer chan = activeChannels.get(soundKey);
        if (chan != null) {
            try {
                fmod.FMOD_Channel_SetPaused(chan, true);
            } catch (Throwable ignored) {}
        }
    }

    public void resumeSound(String soundKey) {
        if (!isAvailable || fmod == null) return;
        Pointer chan = activeChannels.get(soundKey);
        if (chan != null) {
            try {
                fmod.FMOD_Channel_SetPaused(chan, false);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Removes the key even when the engine is unavailable, so no key stays in the map after this
     * call.
     */
    public void stopSound(String soundKey) {
        Pointer chan = activeChannels.remove(soundKey);
        if (chan != null && isAvailable && fmod != null) {
            try {
                fmod.FMOD_Channel_Stop(chan);
            } catch (Throwable ignored) {}
        }
    }

    public void stopAll() {
        if (!isAvailable || fmod == null) return;
        synchronized (engineLock) {
            // Each channel is stopped separately, so one failing stop does not leave the rest
            // playing.
            for (Pointer chan : activeChannels.values()) {
                try {
                    fmod.FMOD_Channel_Stop(chan);
                } catch (Throwable ignored) {}
            }
            activeChannels.clear();
        }
    }

    /**
     * Maps a Roblox volume value to an FMOD channel volume:
     * - 0.0 - 1.0 follows a power curve scaled to the base scale (0.38 at Roblox 1.0).
     * - Values >1.0 grow logarithmically so that high amplified sound won't distort/crack.
     * - Hard capped at 0.95 to prevent sharp audio peaking or decay clipping.
     */
    public static float mapRobloxVolumeToFMod(double robloxVolume) {
        // Zero and negative volumes are silent.
        if (robloxVolume <= 0.0) return 0.0f;
        float baseScale = 0.38f;
        double v = Math.max(0.0, robloxVolume);
        double mapped;
        if (v <= 1.0) {
            // curve to make it extremely smooth at low volume while stabilizing at scale baseScale when v=1
            mapped = Math.pow(v, 1.1) * baseScale;
        } else {
            // logarithmic gentle expansion for extreme Roblox volume properties
            double extra = Math.log1p((v - 1.0) * 0.75) * 0.45;
            // Above 1.0 the growth slows: 2.0 gives (1 + ln(1.75) × 0.45) × 0.38 ≈ 0.476. The 0.95
            // cap is reached near 37.
            mapped = (1.0 + extra) * baseScale;
        }
        return (float) Math.clamp(mapped, 0.0, 0.95);
    }

    public static float getMasterVolume() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.options == null) return 1.0f;
            float master = mc.options.getSoundSourceVolume(SoundSource.MASTER);
            float records = mc.options.getSoundSourceVolume(SoundSource.RECORDS);
            // Record volume is applied on top of master, so 0.5 × 0.8 = 0.4. Falls back to full
            // volume 1.0 when the options are not available.
            return master * records;
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }
}
