/*
 * Plays sounds through FModAudioEngine and finds, fetches or unpacks the audio files behind sound
 * ids. Each play request runs on a small playback pool: findAudioFile resolves the id through a
 * static cache, local directories and bundled resources. When no file exists, the request is
 * parked under its sound key, the asset is asked for once (from the server and over HTTP on a
 * download pool), and onAssetReceived replays the parked requests that match it. A weak set of
 * active Sound instances is polled by updateActiveVolumes to move them in 3D and fire onEnded for
 * finished clips. The other controls forward to the engine only while it reports itself available.
 */
package com.garroTo.client.audio;

import com.garroTo.client.audio.fmod.FModAudioEngine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);
    /**
     * Eager singleton; its constructor resolves the sounds directory and fetches the engine
     * instance when the class loads.
     */
    private static final SoundManager INSTANCE = new SoundManager();
    public static SoundManager getInstance() { return INSTANCE; }

    /**
     * Every argument of playSound3D, kept so a parked play can be replayed unchanged once its file
     * exists.
     */
    private record PendingSoundPlay(String soundKey, String soundId, double volume, double pitch, boolean looped, double timePos, boolean is3D, double posX, double posY, double posZ, double minDistance, double maxDistance) {}
    /**
     * Keyed by sound key, so a second missing-file play with the same key replaces the first; at
     * most one parked play per key.
     */
    private final Map<String, PendingSoundPlay> pendingSoundPlays = new ConcurrentHashMap<>();
    /**
     * Set.add returns false for an id already in the set, so the server request and the download
     * run only the first time an id is seen; later plays of that id only check for the file.
     */
    private final java.util.Set<String> requestedAssetIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Twelve daemon threads, so downloads never keep the JVM alive; slightly lower priority than
     * playback.
     */
    private final ExecutorService downloadPool = Executors.newFixedThreadPool(12, r -> {
        Thread t = new Thread(r, "ScriptBuilder-AudioDownloader");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1); // Slightly lower than normal priority
        return t;
    });

    /**
     * Every playSound3D call runs here, so callers never wait on file lookup or queueing.
     */
    private final ExecutorService playbackPool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "ScriptBuilder-AudioPlayback");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    });

    /**
     * Set lazily by getSoundsDir and never reset once assigned.
     */
    private Path soundsDir;

    private SoundManager() {
        getSoundsDir();
        FModAudioEngine.getInstance();
    }

    /**
     * Synchronized, so concurrent first callers create the directory once; later calls return the
     * stored path.
     */
    public synchronized Path getSoundsDir() {
        if (soundsDir == null) {
            try {
                // Keep raw Roblox sound assets in the scriptbuilder folder of the active Minecraft instance;
                // fall back to the temp directory if that fails
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // Without a game directory the base is the working directory, so the path becomes
                // ./scriptbuilder/sounds.
                Path base = mc.gameDirectory != null ? mc.gameDirectory.toPath() : Path.of(".");
                soundsDir = base.resolve("scriptbuilder").resolve("sounds");
                Files.createDirectories(soundsDir);
            } catch (Exception e) {
                // Fallback when resolving or creating the main path throws; a failure to create
                // this one is ignored, so the returned directory may not exist.
                soundsDir = Path.of(System.getProperty("java.io.tmpdir"), "scriptbuilder", "sounds");
                try { Files.createDirectories(soundsDir); } catch (Exception ex) {}
            }
        }
        return soundsDir;
    }

    // ── Roblox cookie helper ─────────────────────────────────────────────────

    /**
     * Reads the Roblox session cookie from roblox_cookie.txt.
     *
     * Looks in game_directory/scriptbuilder, game_directory, ./Tools and the working
     * directory, in that order, and returns the first non-empty content.
     *
     * Returns null when no such file is found or reading fails.
     */
    public static String getRobloxCookie() {
        // Any Throwable, including one from reading an earlier candidate, ends the search with
        // null; later candidates are not tried after a failure.
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            java.nio.file.Path base = mc.gameDirectory != null ? mc.gameDirectory.toPath() : java.nio.file.Path.of(".");
            java.nio.file.Path[] candidates = {
                base.resolve("scriptbuilder").resolve("roblox_cookie.txt"),
                base.resolve("roblox_cookie.txt"),
                java.nio.file.Path.of("Tools", "roblox_cookie.txt"),
                java.nio.file.Path.of("roblox_cookie.txt")
            };
            for (java.nio.file.Path p : candidates) {
                if (java.nio.file.Files.exists(p)) {
                    // Content is trimmed, so a file with only whitespace is skipped and the next
                    // candidate is checked.
                    String content = java.nio.file.Files.readString(p).trim();
                    if (!content.isEmpty()) return content;
                }
            }
            return null;
        } catch (Throwable ignored) {}
        return null;
    }

    // ── Playback ─────────────────────────────────────────────────────────────

    public void playSound(String soundKey, String soundId, double volume, double pitch, boolean looped) {
        playSound(soundKey, soundId, volume, pitch, looped, 0.0);
    }

    public void playSound(String soundId, double volume, double pitch, boolean looped) {
        playSound("preview_" + soundId, soundId, volume, pitch, looped, 0.0);
    }

    /**
     * Maps raw, cleaned and numeric forms of an id to one resolved file; lookups use an entry only
     * if the file still exists and is non-empty.
     */
    private static final java.util.Map<String, File> AUDIO_FILE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    public void playSound(String soundKey, String soundId, double volume, double pitch, boolean looped, double timePos) {
        // Non-positional playback: position 0,0,0, min distance 10 and max distance 100, with is3D
        // false.
        playSound3D(soundKey, soundId, volume, pitch, looped, timePos, false, 0.0, 0.0, 0.0, 10.0, 100.0);
    }

    /**
     * Returns at once; the work runs on the playback pool and every Throwable inside it is
     * swallowed.
     */
    public void playSound3D(String soundKey, String soundId, double volume, double pitch, boolean looped, double timePos, boolean is3D, double posX, double posY, double posZ, double minDistance, double maxDistance) {
        playbackPool.submit(() -> {
            try {
                File file = findAudioFile(soundId);
                // A file that exists is played or dropped right here: if the engine is unavailable
                // nothing is queued, so the play is lost.
                if (file != null && file.exists()) {
                    if (FModAudioEngine.getInstance().isAvailable()) {
                        FModAudioEngine.getInstance().playSound(soundKey, file, volume, pitch, looped, timePos, is3D, posX, posY, posZ, minDistance, maxDistance);
                    }
                    return;
                }

                // File not available locally: queue the play and request the asset
                String raw = extractAssetId(soundId);
                if (!raw.isEmpty()) {
                    pendingSoundPlays.put(soundKey, new PendingSoundPlay(soundKey, soundId, volume, pitch, looped, timePos, is3D, posX, posY, posZ, minDistance, maxDistance));
                    if (requestedAssetIds.add(raw)) {
                        try {
                            // Type byte 0 asks the server for the asset; a failure to send is
                            // ignored and the HTTP download below runs anyway.
                            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.garroTo.network.ScriptBuilderNetwork.AssetRequestPayload((byte) 0, raw));
                        } catch(Throwable t) {}
                        downloadPool.submit(() -> {
                            try {
                                // Digits only: a name like "oof" leaves nothing here, so the
                                // download ends while the parked play still waits.
                                String numeric = raw.replaceAll("[^0-9]", "");
                                if (numeric.isEmpty()) return;
                                // The file is named .ogg whatever format arrives; data goes to a
                                // .tmp sibling first, so findAudioFile never sees a half-written
                                // target.
                                Path target = getSoundsDir().resolve(numeric + ".ogg");
                                Path tmpTarget = getSoundsDir().resolve(numeric + ".tmp");
                                
                                // An existing target skips the network and goes straight to
                                // caching and replay.
                                if (!Files.exists(target)) {
                                    String urlStr = com.garroTo.roblox.services.RobloxAssetCache.apiUrl("https://assetdelivery.roblox.com/v1/asset?id=" + numeric);
                                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URI(urlStr).toURL().openConnection();
                                    conn.setRequestProperty("User-Agent", "Roblox/WinInet");
                                    conn.setRequestProperty("Roblox-Browser-Asset-Request", "true");
                                    conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                                    conn.setRequestProperty("Connection", "keep-alive");
                                    String cookie = getRobloxCookie();
                                    // The cookie header is sent only when getRobloxCookie found a
                                    // non-empty file.
                                    if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", ".ROBLOSECURITY=" + cookie);
                                    conn.setConnectTimeout(4000); // Short connect timeout
                                    int code = conn.getResponseCode();
                                    // Any other status writes nothing, so the target stays absent
                                    // and the parked plays are not replayed.
                                    if (code == 200) {
                                        byte[] data;
                                        String encoding = conn.getContentEncoding();
                                        // The body is gunzipped only when the server reports gzip;
                                        // otherwise it is read as is.
                                        try (java.io.InputStream in = "gzip".equalsIgnoreCase(encoding) ? new java.util.zip.GZIPInputStream(conn.getInputStream()) : conn.getInputStream()) {
                                            data = in.readAllBytes();
                                        }
                                        Files.write(tmpTarget, data);
                                        try {
                                            // An atomic rename is tried first; if the filesystem
                                            // refuses it, a plain replacing move is used.
                                            Files.move(tmpTarget, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                                        } catch (Exception e) {
                                            Files.move(tmpTarget, target, StandardCopyOption.REPLACE_EXISTING);
                                        }
                                    }
                                    conn.disconnect();
                                }
                                if (Files.exists(target)) {
                                    // Cached under both raw and numeric forms, so findAudioFile
                                    // hits the cache whichever form a later call passes.
                                    AUDIO_FILE_CACHE.put(raw, target.toFile());
                                    AUDIO_FILE_CACHE.put(numeric, target.toFile());
                                    onAssetReceived(raw, target.toFile());
                                }
                            } catch (Throwable ignored) {}
                        });
                    } else {
                        // A download that finished after the lookup above has already replayed
                        // the pending plays: replay this one now.
                        File ready = findAudioFile(soundId);
                        if (ready != null && ready.exists()) onAssetReceived(raw, ready);
                    }
                }
            } catch (Throwable ignored) {}
        });
    }

    public void update3DPosition(String soundKey, double x, double y, double z) {
        if (FModAudioEngine.getInstance().isAvailable()) {
            FModAudioEngine.getInstance().update3DPosition(soundKey, x, y, z);
        }
    }

    public void onAssetReceived(String rawId, File file) {
        // A null id gives empty digits here, which matches every parked play whose id also has no
        // digits.
        String cleanRaw = rawId != null ? rawId.replaceAll("[^0-9]", "") : "";
        java.util.Iterator<Map.Entry<String, PendingSoundPlay>> it = pendingSoundPlays.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PendingSoundPlay> entry = it.next();
            PendingSoundPlay p = entry.getValue();
            String pRaw = extractAssetId(p.soundId).replaceAll("[^0-9]", "");
            if (p.soundId != null && (pRaw.equals(cleanRaw) || p.soundId.contains(rawId) || rawId.contains(p.soundId))) {
                // Removed before replay; the replay runs later on the playback pool and, if its
                // own file is still missing, parks itself again under the same key.
                it.remove();
                playSound3D(p.soundKey, p.soundId, p.volume, p.pitch, p.looped, p.timePos, p.is3D, p.posX, p.posY, p.posZ, p.minDistance, p.maxDistance);
            }
        }
    }

    // Track active roblox sounds to update their 3D positions
    private final java.util.Set<com.garroTo.roblox.instance.Sound> activeRobloxSounds = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    public void registerActiveSound(com.garroTo.roblox.instance.Sound sound) {
        if (sound != null) {
            synchronized(activeRobloxSounds) { activeRobloxSounds.add(sound); }
        }
    }

    /**
     * Called repeatedly; each pass drops sounds that are null or no longer Lua-playing, ends
     * finished one-shot clips, moves the others in 3D, then updates the listener.
     */
    public void updateActiveVolumes() {
        java.util.List<com.garroTo.roblox.instance.Sound> ended = new java.util.ArrayList<>();
        synchronized(activeRobloxSounds) {
            java.util.Iterator<com.garroTo.roblox.instance.Sound> it = activeRobloxSounds.iterator();
            while(it.hasNext()) {
                com.garroTo.roblox.instance.Sound s = it.next();
                if (s == null || !s.isLuaPlaying()) {
                    it.remove();
                    continue;
                }
                // A non-looped clip whose channel has played to its end ends here, once.
                if (!s.isLooped() && FModAudioEngine.getInstance().hasFinished(s.getSoundKey())) {
                    // Stopped before onEnded runs, so a handler that replays the same key starts
                    // from a stopped channel.
                    FModAudioEngine.getInstance().stopSound(s.getSoundKey());
                    it.remove();
                    ended.add(s);
                    continue;
                }
                s.update3DWorldPosition();
            }
        }
        // Ended handlers run outside the lock, so they may play sounds again.
        for (com.garroTo.roblox.instance.Sound s : ended) s.onEnded();
        if (FModAudioEngine.getInstance().isAvailable()) {
            FModAudioEngine.getInstance().updateListener();
        }
    }

    public void playOofSound() {
        // Uses "oof" as both key and id, so findAudioFile can fall back on its built-in alternates
        // for that name.
        playSound("oof", "oof", 1.0, 1.0, false);
    }

    public void stopAll() {
        // Clearing the parked plays stops queued sounds from starting when their asset arrives;
        // tasks already submitted to the playback pool still run.
        pendingSoundPlays.clear();
        if (FModAudioEngine.getInstance().isAvailable()) {
            FModAudioEngine.getInstance().stopAll();
        }
    }

    public void stopSound(String soundKey) {
        // Removes any parked play for the key as well, so a sound stopped before its download
        // finishes stays silent.
        pendingSoundPlays.remove(soundKey);
        if (FModAudioEngine.getInstance().isAvailable()) FModAudioEngine.getInstance().stopSound(soundKey);
    }

    public void pauseSound(String soundKey) {
        if (FModAudioEngine.getInstance().isAvailable()) FModAudioEngine.getInstance().pauseSound(soundKey);
    }

    public void resumeSound(String soundKey) {
        if (FModAudioEngine.getInstance().isAvailable()) FModAudioEngine.getInstance().resumeSound(soundKey);
    }

    public void setVolume(String soundKey, double volume) {
        if (FModAudioEngine.getInstance().isAvailable()) FModAudioEngine.getInstance().setVolume(soundKey, volume);
    }

    public void setPitch(String soundKey, double pitch) {
        if (FModAudioEngine.getInstance().isAvailable()) FModAudioEngine.getInstance().setPitch(soundKey, pitch);
    }

    public void setTimePosition(String soundKey, double sec) {
        if (FModAudioEngine.getInstance().isAvailable()) FModAudioEngine.getInstance().setTimePosition(soundKey, sec);
    }

    public double getTimeLength(String soundKey) {
        // Reports 0.0 when the engine is unavailable, the same value as an unknown key would give
        // a caller.
        if (FModAudioEngine.getInstance().isAvailable()) return FModAudioEngine.getInstance().getTimeLength(soundKey);
        return 0.0;
    }

    public double getTimePosition(String soundKey) {
        if (FModAudioEngine.getInstance().isAvailable()) return FModAudioEngine.getInstance().getTimePosition(soundKey);
        return 0.0;
    }

    public boolean isPlaying(String soundKey) {
        if (FModAudioEngine.getInstance().isAvailable()) return FModAudioEngine.getInstance().isPlaying(soundKey);
        return false;
    }

    public int getPlaybackLoudness(String soundKey) {
        // Not measured from audio: a fixed 500 while the key is playing and 0 otherwise.
        return isPlaying(soundKey) ? 500 : 0;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    public static String extractAssetId(String soundId) {
        if (soundId == null) return "";
        if (soundId.startsWith("rbxassetid://")) return soundId.substring("rbxassetid://".length());
        if (soundId.startsWith("rbxasset://sounds/")) return soundId.substring("rbxasset://sounds/".length());
        if (soundId.startsWith("rbxasset://")) return soundId.substring("rbxasset://".length());
        if (soundId.startsWith("http://") || soundId.startsWith("https://")) {
            int idx = soundId.indexOf("id=");
            if (idx != -1) {
                String sub = soundId.substring(idx + 3);
                int amp = sub.indexOf('&');
                return amp != -1 ? sub.substring(0, amp) : sub;
            }
        }
        return soundId.replaceAll("[^0-9a-zA-Z._-]", "");
    }

    /**
     * Both paths are made absolute and normalized, so "sounds/../x" resolves outside "sounds" and
     * fails the check.
     */
    private static boolean isInsideDir(Path dir, Path p) {
        Path base = dir.toAbsolutePath().normalize();
        return p.toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Looks in the cache under raw, cleaned and numeric forms, then tries each candidate name
     * against absolute paths, search directories and bundled resources, caching the first hit.
     * Returns null if nothing matches, which makes playSound3D park the play and request a
     * download.
     */
    public static File findAudioFile(String raw) {
        if (raw == null || raw.isEmpty()) return null;

        // Fast return if previously cached
        File cached = AUDIO_FILE_CACHE.get(raw);
        if (cached != null && cached.exists() && cached.length() > 0) return cached;

        String clean = extractAssetId(raw);
        if (!clean.isEmpty()) {
            File cClean = AUDIO_FILE_CACHE.get(clean);
            if (cClean != null && cClean.exists() && cClean.length() > 0) return cClean;
        }
        String numeric = raw.replaceAll("[^0-9]", "");
        if (!numeric.isEmpty()) {
            File cNum = AUDIO_FILE_CACHE.get(numeric);
            if (cNum != null && cNum.exists() && cNum.length() > 0) return cNum;
        }

        java.util.List<String> candidates = new java.util.ArrayList<>();
        if (!clean.isEmpty()) candidates.add(clean);
        if (!numeric.isEmpty() && !candidates.contains(numeric)) candidates.add(numeric);
        if (!candidates.contains(raw)) candidates.add(raw);
        
        // Add alternates for standard Roblox sounds
        if (raw.equalsIgnoreCase("oof") || raw.contains("uuhhh") || raw.contains("death")) {
            candidates.add("1042693018");
            candidates.add("oof");
            candidates.add("uuhhh");
        }

        // Search order: game directory's sounds, its scriptbuilder/sounds, then the relative
        // scriptbuilder/sounds and sounds under the working directory.
        java.util.List<Path> searchDirs = new java.util.ArrayList<>();
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc != null && mc.gameDirectory != null) {
                searchDirs.add(mc.gameDirectory.toPath().resolve("sounds"));
                searchDirs.add(mc.gameDirectory.toPath().resolve("scriptbuilder").resolve("sounds"));
            }
        } catch (Throwable ignored) {}
        searchDirs.add(Path.of("scriptbuilder", "sounds"));
        searchDirs.add(Path.of("sounds"));

        // The empty extension comes first, so a candidate that already carries one, such as
        // "uuhhh.mp3", matches as written.
        String[] extensions = {"", ".ogg", ".wav", ".mp3"};

        for (String cand : candidates) {
            try {
                File direct = new File(cand);
                // An absolute path is accepted only if it is non-empty and lies inside one of the
                // search directories.
                if (direct.isAbsolute() && direct.exists() && direct.length() > 0
                        && searchDirs.stream().anyMatch(d -> d != null && isInsideDir(d, direct.toPath()))) {
                    // This branch caches only under raw, unlike the directory branch below, which
                    // also caches under the cleaned id.
                    AUDIO_FILE_CACHE.put(raw, direct);
                    return direct;
                }
            } catch (Throwable ignored) {}

            for (Path dir : searchDirs) {
                if (dir == null || !java.nio.file.Files.isDirectory(dir)) continue;
                for (String ext : extensions) {
                    try {
                        Path p = dir.resolve(cand + ext);
                        // Skips names like "../x" that resolve outside the directory being
                        // searched.
                        if (!isInsideDir(dir, p)) continue;
                        if (java.nio.file.Files.isRegularFile(p) && p.toFile().length() > 0) {
                            File f = p.toFile();
                            AUDIO_FILE_CACHE.put(raw, f);
                            if (!clean.isEmpty()) AUDIO_FILE_CACHE.put(clean, f);
                            return f;
                        }
                    } catch (Throwable ignored) {}
                }
            }

            // Resource fallback built-in check
            for (String ext : new String[]{".ogg", ".wav", ".mp3"}) {
                try {
                    Path soundsBase = INSTANCE.getSoundsDir();
                    Path p = soundsBase.resolve(cand + ext);
                    if (!isInsideDir(soundsBase, p)) continue;
                    try (java.io.InputStream in = SoundManager.class.getResourceAsStream("/assets/scriptbuilder/sounds/" + cand + ext)) {
                        if (in != null) {
                            // Copies only when absent, since Files.copy without REPLACE_EXISTING
                            // throws on an existing target; an existing file is returned as is.
                            if (!Files.exists(p)) Files.copy(in, p);
                            File f = p.toFile();
                            AUDIO_FILE_CACHE.put(raw, f);
                            return f;
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }
}
