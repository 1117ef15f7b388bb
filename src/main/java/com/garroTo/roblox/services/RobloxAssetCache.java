/*
 * Turns numeric asset ids into registered game textures and into name and description records,
 * fetching what is missing over HTTP on a pool of 16 worker threads. A texture request checks the
 * in-memory LRU map, the failure set and the backoff time, then looks in a local textures folder,
 * then the on-disk cache, and last queues the id for a thumbnails lookup that a scheduler thread
 * drains in batches. Workers download and decode images and put them on an upload queue, which
 * processPendingUploads must drain on the render thread to create and register DynamicTextures.
 * Failures feed a shared retry counter with exponential backoff, and metadata requests for one id
 * share one in-flight future.
 */
package com.garroTo.roblox.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async Roblox asset cache. Images are fetched and decoded on worker threads,
 * then uploaded as DynamicTextures on the render thread.
 */
public class RobloxAssetCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(RobloxAssetCache.class);
    /**
     * Created eagerly when the class initializes, so the constructor starts the batch scheduler
     * before any caller asks for the instance.
     */
    private static final RobloxAssetCache INSTANCE = new RobloxAssetCache();

    public static RobloxAssetCache getInstance() {
        return INSTANCE;
    }

    // --- API endpoints ---
    private static final String BATCH_THUMBNAILS_API =
            "https://thumbnails.roblox.com/v1/assets?assetIds=%s&size=420x420&format=Png&isCircular=false";
    /**
     * Takes a single asset id through %d; like the thumbnails template, it passes through apiUrl
     * before use so the base property can redirect it.
     */
    private static final String ECONOMY_API =
            "https://economy.roblox.com/v2/assets/%d/details";
    /**
     * The system property that points the web API's addresses at another base address: set, it
     * turns "https://<name>.roblox.com/..." into "<base>/<name>/...".
     */
    public static final String API_BASE_PROPERTY = "scriptbuilder.assetApi";
    private static final String USER_AGENT =
            "ScriptBuilder/1.0 (Minecraft Mod)";

    /**
     * Per-request limits for httpGetBytes: 5 seconds to connect and 8 seconds for a read to return
     * data.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 8000;
    /**
     * Bound for textureCache; adding the 129th entry evicts the least recently used one and
     * releases its texture.
     */
    private static final int MAX_TEXTURE_CACHE_SIZE = 128;
    /**
     * The failure set drops its oldest id instead of growing past 512, so an evicted id can be
     * fetched again.
     */
    private static final int MAX_FAILED_CACHE_SIZE = 512;
    private static final int MAX_METADATA_CACHE_SIZE = 256;

    // --- Asset ID parsing patterns ---
    private static final Pattern ASSET_ID_PATTERN =
            Pattern.compile("(?:rbxassetid://|id=|^)(\\d{4,})");

    // --- Thread pool (16 threads for HTTP + decode) ---
    private final ExecutorService httpPool = Executors.newFixedThreadPool(16, r -> {
        // Every worker shares this name; as daemon threads they do not keep the JVM alive, and
        // they run one step below normal priority.
        Thread t = new Thread(r, "RobloxAssetCache-Worker");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    // --- Volatile texture cache (LRU eviction) ---
    private final Map<Long, ResourceLocation> textureCache =
            Collections.synchronizedMap(new LinkedHashMap<Long, ResourceLocation>(MAX_TEXTURE_CACHE_SIZE, 0.75f, true) {
                // The true access-order flag above makes get move an entry to the tail, so the
                // eldest entry is the least recently used; its texture is released before the map
                // drops it.
                @Override protected boolean removeEldestEntry(Map.Entry<Long, ResourceLocation> eldest) {
                    if (size() > MAX_TEXTURE_CACHE_SIZE) { releaseTexture(eldest.getValue()); return true; }
                    return false;
                }
            });

    // --- Failed / pending tracking ---
    private final Set<Long> pendingTextures = ConcurrentHashMap.newKeySet();
    /**
     * Failure count per id; while an entry exists, enqueueForFetch skips the disk cache and goes
     * to the network.
     */
    private final Map<Long, Integer> retryCounts = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds before which getTexture will not queue the id again.
     */
    private final Map<Long, Long> retryAfterTimestamps = new ConcurrentHashMap<>();
    /**
     * Insertion order makes the first iterator element the earliest-added id, which is what gets
     * dropped when the set is full.
     */
    private final Set<Long> failedAssets = Collections.synchronizedSet(
            new LinkedHashSet<Long>() {
                // Eviction happens before the add even when the id is already held, so re-adding a
                // present id at 512 entries still drops the oldest.
                @Override public boolean add(Long id) {
                    if (size() >= MAX_FAILED_CACHE_SIZE) {
                        Iterator<Long> it = iterator();
                        if (it.hasNext()) { it.next(); it.remove(); }
                    }
                    return super.add(id);
                }
            });

    // --- Batch queue for thumbnail API ---
    private final ConcurrentLinkedQueue<Long> batchQueue = new ConcurrentLinkedQueue<>();
    /**
     * A single daemon thread runs processBatchQueue, so passes never overlap each other.
     */
    private final ScheduledExecutorService batchScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "RobloxAssetCache-Batcher");
        t.setDaemon(true);
        return t;
    });

    // --- Metadata cache ---
    private final Map<Long, AssetInfo> metadataCache =
            Collections.synchronizedMap(new LinkedHashMap<Long, AssetInfo>(MAX_METADATA_CACHE_SIZE, 0.75f, true) {
                // Access-ordered like the texture map; drops the least recently used record once
                // more than 256 are held, with nothing to release.
                @Override protected boolean removeEldestEntry(Map.Entry<Long, AssetInfo> eldest) {
                    return size() > MAX_METADATA_CACHE_SIZE;
                }
            });
    /**
     * In-flight lookups keyed by id; the worker removes its entry only after storing any result in
     * metadataCache, so a caller arriving later finds the cache.
     */
    private final Map<Long, CompletableFuture<AssetInfo>> pendingMetadata = new ConcurrentHashMap<>();

    // --- Directories ---
    private Path cacheDir;
    private Path localTexturesDir;

    private RobloxAssetCache() {
        // First pass 20 ms after construction, then 20 ms after each pass ends, until shutdown
        // stops the scheduler.
        batchScheduler.scheduleWithFixedDelay(
                this::processBatchQueue, 20, 20, TimeUnit.MILLISECONDS);
    }

    // =========================================================================
    // Directories
    // =========================================================================

    private synchronized Path getCacheDir() {
        // Synchronized lazy setup, so the first caller on any thread creates the images and
        // metadata folders once and later calls return the stored path.
        if (cacheDir == null) {
            try {
                Minecraft mc = Minecraft.getInstance();
                // A null gameDirectory falls back to the working directory.
                Path base = (mc.gameDirectory != null)
                        ? mc.gameDirectory.toPath() : Path.of(".");
                cacheDir = base.resolve("scriptbuilder").resolve("asset_cache");
                Files.createDirectories(cacheDir.resolve("images"));
                Files.createDirectories(cacheDir.resolve("metadata"));
            } catch (Exception e) {
                // Any failure above falls back to a folder under the temp directory; errors there
                // are swallowed, so the returned path may not exist.
                cacheDir = Path.of(System.getProperty("java.io.tmpdir"), "scriptbuilder_cache");
                try {
                    Files.createDirectories(cacheDir.resolve("images"));
                    Files.createDirectories(cacheDir.resolve("metadata"));
                } catch (Exception ignored) {}
            }
        }
        return cacheDir;
    }

    public synchronized Path getLocalTexturesDir() {
        // Same lazy pattern as getCacheDir, with one folder and its own fallback.
        if (localTexturesDir == null) {
            try {
                Minecraft mc = Minecraft.getInstance();
                Path base = (mc.gameDirectory != null)
                        ? mc.gameDirectory.toPath() : Path.of(".");
                localTexturesDir = base.resolve("scriptbuilder").resolve("textures");
                Files.createDirectories(localTexturesDir);
            } catch (Exception e) {
                // This fallback nests scriptbuilder/textures under the temp directory, unlike the
                // single-folder name getCacheDir falls back to.
                localTexturesDir = Path.of(System.getProperty("java.io.tmpdir"), "scriptbuilder", "textures");
                try {
                    Files.createDirectories(localTexturesDir);
                } catch (Exception ignored) {}
            }
        }
        return localTexturesDir;
    }

    // =========================================================================
    // Asset ID parsing
    // =========================================================================

    /** url as it is, or moved to the base address that API_BASE_PROPERTY names. */
    public static String apiUrl(String url) {
        // Example: with base "B/", trailing slashes are trimmed and the thumbnails template
        // becomes "B/thumbnails/v1/assets?..."; a blank or unset property returns url unchanged.
        String base = System.getProperty(API_BASE_PROPERTY);
        if (base == null || base.isBlank()) return url;
        // Only a leading https host of lowercase letters under roblox.com is rewritten, and
        // quoteReplacement keeps any $ or backslash in the base literal.
        return url.replaceFirst("^https://([a-z]+)\\.roblox\\.com", Matcher.quoteReplacement(base.replaceAll("/+$", "")) + "/$1");
    }

    public static long parseAssetId(String input) {
        if (input == null || input.isBlank()) return 0;
        String trimmed = input.trim();
        Matcher m = ASSET_ID_PATTERN.matcher(trimmed);
        if (m.find()) {
            // A digit run too long for a long throws here and the method moves on, ending in 0 if
            // the next check fails the same way.
            try { return Long.parseLong(m.group(1)); } catch (NumberFormatException ignored) {}
        }
        if (trimmed.matches("^\\d{4,}$")) {
            try { return Long.parseLong(trimmed); } catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    // =========================================================================
    // Texture cache (volatile)
    // =========================================================================

    public ResourceLocation getTexture(long assetId) {
        // Never blocks: returns the registered location when present, otherwise null, and starts
        // at most one fetch for the id.
        if (assetId <= 0) return null;
        ResourceLocation loc = textureCache.get(assetId);
        if (loc != null) return loc;
        // An id in the failure set stays null until that set evicts it or clearCache runs.
        if (failedAssets.contains(assetId)) return null;
        Long retryAfter = retryAfterTimestamps.get(assetId);
        // Still inside the backoff window that handleFetchFailure set.
        if (retryAfter != null && System.currentTimeMillis() < retryAfter) return null;
        // add returns false while a fetch is in flight, so repeated calls queue the id once; the
        // id leaves the pending set on upload or on failure.
        if (pendingTextures.add(assetId)) {
            enqueueForFetch(assetId);
        }
        return null;
    }

    /**
     * Unlike getTexture, this ignores the backoff time; the waiting happens on a worker so the
     * caller gets a future at once.
     */
    public CompletableFuture<ResourceLocation> resolveImageTexture(long assetId) {
        if (assetId <= 0) return CompletableFuture.completedFuture(null);
        ResourceLocation loc = textureCache.get(assetId);
        if (loc != null) return CompletableFuture.completedFuture(loc);
        if (failedAssets.contains(assetId)) return CompletableFuture.completedFuture(null);

        CompletableFuture<ResourceLocation> future = new CompletableFuture<>();
        if (pendingTextures.add(assetId)) {
            enqueueForFetch(assetId);
        }

        httpPool.submit(() -> {
            try {
                // 30 polls of 100 ms bound the wait near 3 seconds, and a final read completes
                // with null if the texture is still absent; the wait holds one of the 16 workers
                // the whole time.
                for (int i = 0; i < 30; i++) {
                    ResourceLocation r = textureCache.get(assetId);
                    if (r != null) { future.complete(r); return; }
                    if (failedAssets.contains(assetId)) { future.complete(null); return; }
                    Thread.sleep(100);
                }
                future.complete(textureCache.get(assetId));
            } catch (Exception e) { future.complete(null); }
        });
        return future;
    }

    // =========================================================================
    // Enqueue for decoding (off-render-thread) + uploading (render-thread)
    // =========================================================================

    private record PendingTextureUpload(long assetId, NativeImage image, CompletableFuture<ResourceLocation> future) {}

    /**
     * Filled by worker threads and drained only by processPendingUploads; each entry holds a
     * decoded image not yet turned into a texture.
     */
    private final ConcurrentLinkedQueue<PendingTextureUpload> uploadQueue = new ConcurrentLinkedQueue<>();

    /**
     * Lookup order is the local textures folder, then the disk cache, then the network. A file in
     * the local folder overrides any downloaded copy of the same id. Only ids with neither file go
     * to the batch queue, and so does a retry, since the cached copy may be what failed.
     */
    private void enqueueForFetch(long assetId) {
        // Both folders name files "<id>.png".
        Path localFile = getLocalTexturesDir().resolve(assetId + ".png");
        if (Files.exists(localFile)) {
            // Reading and decoding run on a worker so getTexture, which calls this, does not wait
            // on disk.
            httpPool.submit(() -> {
                try {
                    byte[] bytes = Files.readAllBytes(localFile);
                    decodeAndQueueUpload(assetId, bytes, null);
                } catch (Exception e) { handleFetchFailure(assetId); }
            });
            return;
        }

        Path cachedFile = getCacheDir().resolve("images").resolve(assetId + ".png");
        // retryCounts is cleared only by a successful download, so after any failure the id goes
        // to the network until a download succeeds.
        if (Files.exists(cachedFile) && !retryCounts.containsKey(assetId)) {
            httpPool.submit(() -> {
                try {
                    byte[] bytes = Files.readAllBytes(cachedFile);
                    decodeAndQueueUpload(assetId, bytes, null);
                } catch (Exception e) { handleFetchFailure(assetId); }
            });
            return;
        }

        batchQueue.add(assetId);
    }

    /**
     * Takes at most 50 ids per pass and hands them to one worker; 120 queued ids, for example, go
     * out as 50, 50 and 20 over three passes.
     */
    private void processBatchQueue() {
        if (batchQueue.isEmpty()) return;
        List<Long> batch = new ArrayList<>();
        Long id;
        while (batch.size() < 50 && (id = batchQueue.poll()) != null) {
            batch.add(id);
        }
        if (batch.isEmpty()) return;

        httpPool.submit(() -> {
            try {
                fetchAndRegisterBatch(batch);
            } catch (Throwable t) {
                LOGGER.debug("Batch fetch failed: {}", t.getMessage());
                // A throw anywhere in the batch counts one failure for every id in it.
                for (Long failedId : batch) handleFetchFailure(failedId);
            }
        });
    }

    /**
     * Decodes bytes that arrived from elsewhere on a worker and queues the upload without touching
     * the pending set or disk cache; null, empty or non-positive input is ignored.
     */
    public void onTextureDownloaded(long assetId, byte[] bytes) {
        if (assetId <= 0 || bytes == null || bytes.length == 0) return;
        httpPool.submit(() -> {
            try {
                decodeAndQueueUpload(assetId, bytes, null);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Resolves thumbnail URLs for a batch of assets through the thumbnails API
     * and starts a download for each resolved image. Assets without a usable
     * image URL are counted as failed.
     */
    private void fetchAndRegisterBatch(List<Long> assetIds) {
        // Builds the comma-separated id list, so [111, 222] becomes "111,222".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < assetIds.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(assetIds.get(i));
        }
        String url = apiUrl(String.format(BATCH_THUMBNAILS_API, sb));

        // null stands for a non-200 status, a timeout or any I/O error; every id in the batch then
        // takes one failure.
        byte[] response = httpGetBytes(url);
        if (response == null || response.length == 0) {
            for (Long aid : assetIds) handleFetchFailure(aid);
            return;
        }

        try {
            String json = new String(response, StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            Set<Long> resolved = new HashSet<>();

            if (root.has("data") && root.get("data").isJsonArray()) {
                JsonArray dataArr = root.getAsJsonArray("data");
                for (JsonElement el : dataArr) {
                    JsonObject item = el.getAsJsonObject();
                    long targetId = item.has("targetId") ? item.get("targetId").getAsLong() : 0;
                    String state = item.has("state") ? item.get("state").getAsString() : "";
                    String imgUrl = item.has("imageUrl") && !item.get("imageUrl").isJsonNull()
                            ? item.get("imageUrl").getAsString() : null;

                    // Only a positive id with a non-empty image URL counts as resolved; its
                    // download can still fail later and be counted then.
                    if (targetId > 0 && imgUrl != null && !imgUrl.isEmpty()) {
                        resolved.add(targetId);
                        // Download, cache and decode asynchronously
                        downloadAndRegisterImage(targetId, imgUrl);
                    }
                }
            }

            // Ids the response left out or gave no usable image URL each take one failure.
            for (Long aid : assetIds) {
                if (!resolved.contains(aid)) {
                    handleFetchFailure(aid);
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Failed to parse batch thumbnails: {}", e.getMessage());
            for (Long aid : assetIds) handleFetchFailure(aid);
        }
    }

    /**
     * Downloads a PNG image from the given CDN URL on a worker thread, writes it
     * to the disk cache and decodes it; the decoded image is then queued for
     * registration on the render thread.
     */
    private void downloadAndRegisterImage(long assetId, String cdnUrl) {
        httpPool.submit(() -> {
            try {
                byte[] bytes = httpGetBytes(cdnUrl);
                if (bytes == null || bytes.length == 0) {
                    handleFetchFailure(assetId);
                    return;
                }

                // Cache raw PNG to disk for later loads
                try {
                    Path diskFile = getCacheDir().resolve("images").resolve(assetId + ".png");
                    // A failed write is ignored and the bytes still decode from memory.
                    Files.write(diskFile, bytes);
                } catch (Exception e) {
                    // non-fatal
                }

                // Reset failure tracking on success
                retryCounts.remove(assetId);
                // With retryCounts cleared, enqueueForFetch will use this disk copy again on a
                // later request.
                retryAfterTimestamps.remove(assetId);

                // Decode here and queue for upload on the render thread
                decodeAndQueueUpload(assetId, bytes, null);
            } catch (Throwable t) {
                handleFetchFailure(assetId);
            }
        });
    }

    /**
     * Each call is one attempt: count 1 waits 2 s (2^1 × 1000), count 2 waits 4 s, and count 3
     * puts the id in the failure set. Removing the id from the pending set lets getTexture queue
     * it again once the wait ends.
     */
    private void handleFetchFailure(long assetId) {
        int count = retryCounts.getOrDefault(assetId, 0) + 1;
        retryCounts.put(assetId, count);
        pendingTextures.remove(assetId);
        if (count >= 3) {
            failedAssets.add(assetId);
            LOGGER.debug("Asset {} marked as permanently failed after 3 attempts", assetId);
        } else {
            long backoffMs = (long) Math.pow(2, count) * 1000;
            retryAfterTimestamps.put(assetId, System.currentTimeMillis() + backoffMs);
            LOGGER.debug("Asset {} failed (attempt {}), will retry in {}ms", assetId, count, backoffMs);
        }
    }

    // =========================================================================
    // Decode image bytes into a NativeImage and queue it for the render thread
    // =========================================================================
    private void decodeAndQueueUpload(long assetId, byte[] pngBytes,
            CompletableFuture<ResourceLocation> future) {
        try {
            // A decode error throws and is handled in the catch below as one failure.
            NativeImage image = NativeImage.read(new java.io.ByteArrayInputStream(pngBytes));
            if (image == null) {
                handleFetchFailure(assetId);
                if (future != null) future.complete(null);
                return;
            }
            // Queue for registration on the render thread
            uploadQueue.add(new PendingTextureUpload(assetId, image, future));
        } catch (Throwable t) {
            LOGGER.warn("Failed to decode image bytes for asset {}: {}", assetId, t.getMessage());
            handleFetchFailure(assetId);
            if (future != null) future.complete(null);
        }
    }

    // =========================================================================
    // Process upload queue on RENDER THREAD — creates DynamicTextures
    // =========================================================================
    public void processPendingUploads() {
        // Returns at once when nothing is queued; it must run on the render thread because it
        // creates and registers textures.
        if (uploadQueue.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();

        // Process up to 16 items per frame to avoid stalling the render thread
        for (int i = 0; i < 16 && !uploadQueue.isEmpty(); i++) {
            PendingTextureUpload pending = uploadQueue.poll();
            if (pending == null) continue;

            try {
                // The location is modid:rbxasset/<id>, so one id always maps to the same location.
                DynamicTexture dynTex = new DynamicTexture(pending.image());
                ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(
                        com.garroTo.ScriptBuilderMod.MODID, "rbxasset/" + pending.assetId());

                // put returns the previous location; because locations derive from the id, a
                // reupload of the same id gives an equal value and nothing is released.
                ResourceLocation old = textureCache.put(pending.assetId(), loc);
                if (old != null && !old.equals(loc)) {
                    releaseTexture(old);
                }

                mc.getTextureManager().register(loc, dynTex);
                // Only now does the id leave the pending set, so getTexture does not queue a
                // second fetch while the upload waits in the queue.
                pendingTextures.remove(pending.assetId());

                if (pending.future() != null) {
                    pending.future().complete(loc);
                }
            } catch (Throwable t) {
                LOGGER.warn("Failed to upload DynamicTexture for asset {}: {}", pending.assetId(), t.getMessage());
                // An upload error counts toward the same three-attempt limit as a download error.
                handleFetchFailure(pending.assetId());
                if (pending.future() != null) pending.future().complete(null);
            }
        }
    }

    /**
     * Hands the close and release to mc.execute, which runs them on the client's main thread, so
     * the eviction hook, clearCache and workers can all call this; only DynamicTexture instances
     * are closed, and errors are swallowed.
     */
    private void releaseTexture(ResourceLocation loc) {
        if (loc == null) return;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            try {
                AbstractTexture tex = mc.getTextureManager().getTexture(loc);
                if (tex instanceof DynamicTexture dt) {
                    dt.close();
                }
                mc.getTextureManager().release(loc);
            } catch (Throwable ignored) {}
        });
    }

    // =========================================================================
    // Metadata cache
    // =========================================================================

    public AssetInfo getCachedAssetInfo(long assetId) { return metadataCache.get(assetId); }

    /**
     * A cache hit returns a completed future; otherwise the first caller's worker fetches and
     * caches a non-null result, and later callers for the same id receive that caller's future.
     */
    public CompletableFuture<AssetInfo> resolveAssetInfo(long assetId) {
        if (assetId <= 0) return CompletableFuture.completedFuture(null);
        AssetInfo cached = metadataCache.get(assetId);
        if (cached != null) return CompletableFuture.completedFuture(cached);

        CompletableFuture<AssetInfo> future = new CompletableFuture<>();
        // Only the first caller for an id starts a fetch; later callers get its future.
        CompletableFuture<AssetInfo> running = pendingMetadata.putIfAbsent(assetId, future);
        if (running == null) {
            httpPool.submit(() -> {
                try {
                    AssetInfo info = fetchAssetInfo(assetId);
                    if (info != null) metadataCache.put(assetId, info);
                    pendingMetadata.remove(assetId);
                    future.complete(info);
                } catch (Throwable t) {
                    pendingMetadata.remove(assetId);
                    // After an exception callers get an uncached "Asset <id>" placeholder, so a
                    // later call tries again.
                    future.complete(new AssetInfo(assetId, "Asset " + assetId, "", 0, ""));
                }
            });
        }
        return running != null ? running : future;
    }

    /**
     * Disk first: a readable, parseable metadata/<id>.json returns without a network call;
     * otherwise the economy API is asked. Every path returns a record, falling back to the "Asset
     * <id>" placeholder.
     */
    private AssetInfo fetchAssetInfo(long assetId) {
        try {
            Path metaFile = getCacheDir().resolve("metadata").resolve(assetId + ".json");
            if (Files.exists(metaFile)) {
                String json = Files.readString(metaFile);
                AssetInfo info = parseAssetInfoJson(assetId, json);
                if (info != null) return info;
            }
        } catch (Exception ignored) {}

        String url = apiUrl(String.format(ECONOMY_API, assetId));
        byte[] response = httpGetBytes(url);
        if (response == null || response.length == 0) {
            return new AssetInfo(assetId, "Asset " + assetId, "", 0, "");
        }

        String json = new String(response, StandardCharsets.UTF_8);
        try {
            Path metaFile = getCacheDir().resolve("metadata").resolve(assetId + ".json");
            // The raw body is saved before parsing, so a body that fails to parse is on disk too;
            // the next disk read then also fails to parse and the network is asked again.
            Files.writeString(metaFile, json);
        } catch (Exception ignored) {}

        AssetInfo info = parseAssetInfoJson(assetId, json);
        return info != null ? info : new AssetInfo(assetId, "Asset " + assetId, "", 0, "");
    }

    /**
     * Returns null for malformed JSON or wrong field types, leaving the fallback to the caller;
     * missing fields take defaults: name "Asset <id>", empty strings and type 0.
     */
    private AssetInfo parseAssetInfoJson(long assetId, String json) {
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            String name = getStringOrDefault(obj, "Name", "Asset " + assetId);
            String desc = getStringOrDefault(obj, "Description", "");
            int typeId = obj.has("AssetTypeId") ? obj.get("AssetTypeId").getAsInt() : 0;
            String creator = "";
            // The creator name is nested one level down and stays empty unless Creator is an
            // object.
            if (obj.has("Creator") && obj.get("Creator").isJsonObject()) {
                creator = getStringOrDefault(obj.getAsJsonObject("Creator"), "Name", "");
            }
            return new AssetInfo(assetId, name, desc, typeId, creator);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A JSON null counts as missing; an object value makes getAsString throw, which
     * parseAssetInfoJson catches.
     */
    private static String getStringOrDefault(JsonObject obj, String key, String def) {
        if (obj.has(key)) {
            JsonElement el = obj.get(key);
            return el.isJsonNull() ? def : el.getAsString();
        }
        return def;
    }

    // =========================================================================
    // HTTP fetch with GZIP transport
    // =========================================================================

    private byte[] httpGetBytes(String urlStr) {
        // Returns the whole body for a 200 response, following redirects, and null for any other
        // status or any exception.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) URI.create(urlStr).toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setInstanceFollowRedirects(true);

            int status = conn.getResponseCode();
            if (status != 200) return null;

            String encoding = conn.getContentEncoding();
            InputStream rawIn = conn.getInputStream();
            // Only a gzip Content-Encoding is unpacked; any other body is returned as the server
            // sent it.
            InputStream in = (encoding != null && encoding.equalsIgnoreCase("gzip"))
                    ? new GZIPInputStream(rawIn) : rawIn;

            // Closes the stream and buffer even when reading throws, appending 16 KB chunks until
            // end of stream.
            try (var stream = in; ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, read);
                }
                return baos.toByteArray();
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    // =========================================================================
    // Clear / Shutdown
    // =========================================================================

    public void clearCache() {
        Minecraft.getInstance();
        // A synchronizedMap must be locked by hand while its values are iterated; releaseTexture
        // only schedules work, so no texture call runs under this lock.
        synchronized (textureCache) {
            for (ResourceLocation loc : textureCache.values()) releaseTexture(loc);
            textureCache.clear();
        }
        pendingTextures.clear();
        retryCounts.clear();
        retryAfterTimestamps.clear();
        failedAssets.clear();
        metadataCache.clear();
        // Running metadata fetches are not cancelled; their workers still complete their futures
        // and may store results afterwards.
        pendingMetadata.clear();
        batchQueue.clear();
    }

    public void shutdown() {
        // shutdownNow interrupts running workers, so a resolveImageTexture wait in progress ends
        // with null, and no further batch passes are scheduled.
        clearCache();
        batchScheduler.shutdownNow();
        httpPool.shutdownNow();
    }
}
