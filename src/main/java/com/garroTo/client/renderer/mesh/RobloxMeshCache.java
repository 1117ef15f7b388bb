/*
 * Keeps parsed meshes in memory by numeric asset id, and resolves a miss in this order: bundled
 * classpath resource, local file in the meshes folder, then a background HTTP download that falls
 * back to a request to the server. getMesh never waits on the network. On a miss it returns null,
 * and the mesh shows up in the memory map once a download thread or onMeshReceived stores it, so
 * callers have to ask again later. The memory map and the pending map are concurrent maps shared
 * by the calling thread and up to eight downloader threads.
 */
package com.garroTo.client.renderer.mesh;

import com.garroTo.network.ScriptBuilderNetwork;
import com.garroTo.roblox.services.RobloxAssetCache;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

public class RobloxMeshCache {
    /**
     * Shared instance; building it runs the builtin preload once.
     */
    private static final RobloxMeshCache INSTANCE = new RobloxMeshCache();
    public static RobloxMeshCache getInstance() {
        return INSTANCE;
    }

    private final Map<Long, RobloxMesh> memoryCache = new ConcurrentHashMap<>();
    private final Map<Long, Boolean> pendingDownloads = new ConcurrentHashMap<>();
    /**
     * Daemon threads do not keep the JVM running at exit, and they run one step below normal
     * priority.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "RobloxMesh-Downloader");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    public RobloxMeshCache() {
        preloadBuiltinMeshes();
    }

    /**
     * Each id is looked up under assets/scriptbuilder/meshes through the class, then its loader,
     * then the thread context loader. A missing resource is skipped quietly and a failing one is
     * logged, so one bad file does not stop the rest.
     */
    private void preloadBuiltinMeshes() {
        long[] builtinIds = {
            662586858L, 662585058L, 66832495L, 3270017L, 1051557L
        };
        for (long id : builtinIds) {
            try {
                java.io.InputStream is = getClass().getResourceAsStream("/assets/scriptbuilder/meshes/" + id + ".mesh");
                if (is == null) {
                    is = getClass().getClassLoader().getResourceAsStream("assets/scriptbuilder/meshes/" + id + ".mesh");
                }
                if (is == null && Thread.currentThread().getContextClassLoader() != null) {
                    is = Thread.currentThread().getContextClassLoader().getResourceAsStream("assets/scriptbuilder/meshes/" + id + ".mesh");
                }
                if (is != null) {
                    try (InputStream stream = is) {
                        byte[] bytes = stream.readAllBytes();
                        RobloxMesh mesh = RobloxMesh.parse(bytes);
                        if (mesh != null) {
                            memoryCache.put(id, mesh);
                            System.out.println("[RobloxMeshCache] Preloaded builtin mesh " + id + " (" + mesh.getVertices().size() + " vertices)");
                        }
                    }
                }
            } catch (Throwable t) {
                System.err.println("[RobloxMeshCache] Failed to preload mesh " + id + ": " + t.getMessage());
            }
        }
    }


    private File getMeshesDirectory() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.gameDirectory != null) {
                File meshesDir = new File(mc.gameDirectory, "scriptbuilder/meshes");
                if (!meshesDir.exists()) {
                    meshesDir.mkdirs();
                }
                return meshesDir;
            }
        } catch (Throwable ignored) {}

        File fallback = new File("scriptbuilder/meshes");
        if (!fallback.exists()) {
            fallback.mkdirs();
        }
        return fallback;
    }

    /**
     * Returns the cached mesh at once, or null while nothing is available yet. Blank input, and
     * ids that parse to zero or less, give null without any lookup.
     */
    public RobloxMesh getMesh(String rawMeshId) {
        if (rawMeshId == null || rawMeshId.trim().isEmpty()) return null;
        
        long assetId = RobloxAssetCache.parseAssetId(rawMeshId);
        if (assetId <= 0) return null;

        RobloxMesh cached = memoryCache.get(assetId);
        if (cached != null) return cached;

        // Check bundled resource directory immediately at runtime
        try {
            // Uses the same three-step resource search as the preload; any error here is ignored
            // and the lookup moves on to disk.
            java.io.InputStream is = RobloxMeshCache.class.getResourceAsStream("/assets/scriptbuilder/meshes/" + assetId + ".mesh");
            if (is == null) {
                is = RobloxMeshCache.class.getClassLoader().getResourceAsStream("assets/scriptbuilder/meshes/" + assetId + ".mesh");
            }
            if (is == null && Thread.currentThread().getContextClassLoader() != null) {
                is = Thread.currentThread().getContextClassLoader().getResourceAsStream("assets/scriptbuilder/meshes/" + assetId + ".mesh");
            }
            if (is != null) {
                try (InputStream stream = is) {
                    byte[] bytes = stream.readAllBytes();
                    RobloxMesh loaded = RobloxMesh.parse(bytes);
                    if (loaded != null) {
                        memoryCache.put(assetId, loaded);
                        return loaded;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // The path is built even when the file is missing, because the download writes to this
        // same path.
        File meshFile = new File(getMeshesDirectory(), assetId + ".mesh");
        if (meshFile.exists() && meshFile.length() > 0) {
            RobloxMesh loaded = RobloxMesh.load(meshFile);
            if (loaded != null) {
                memoryCache.put(assetId, loaded);
                return loaded;
            }
        }

        // putIfAbsent lets only the first caller for an id start a download. The finally removes
        // the mark whether or not it worked, so a call after a failure starts a fresh attempt.
        if (pendingDownloads.putIfAbsent(assetId, Boolean.TRUE) == null) {
            executor.submit(() -> {
                try {
                    downloadMesh(assetId, meshFile);
                } catch (Exception e) {
                    System.err.println("[RobloxMeshCache] Failed to download mesh " + assetId + ": " + e.getMessage());
                } finally {
                    pendingDownloads.remove(assetId);
                }
            });
        }
        return null;
    }

    /**
     * Fetches the asset with 4 s connect and 8 s read timeouts. The body is inflated here only
     * when the response declares gzip encoding, and parse inflates any body that still starts with
     * the GZIP magic. The file and the memory entry are written only after a successful parse. A
     * non-200 status, a body of 16 bytes or fewer, a failed parse or any exception all fall
     * through to the server request.
     */
    private void downloadMesh(long assetId, File targetFile) {
        try {
            URL url = new URI(RobloxAssetCache.apiUrl("https://assetdelivery.roblox.com/v1/asset?id=" + assetId)).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
            conn.setRequestProperty("Roblox-Browser-Asset-Request", "true");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(8000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String encoding = conn.getContentEncoding();
                InputStream rawIn = conn.getInputStream();
                byte[] bytes;
                // disconnect runs in the finally, so the connection is released even when reading
                // throws.
                try (InputStream in = (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(rawIn) : rawIn) {
                    bytes = in.readAllBytes();
                } finally {
                    conn.disconnect();
                }
                
                if (bytes.length > 16) {
                    RobloxMesh parsed = RobloxMesh.parse(bytes);
                    if (parsed != null) {
                        Files.write(targetFile.toPath(), bytes);
                        memoryCache.put(assetId, parsed);
                        System.out.println("[RobloxMeshCache] Successfully loaded and cached mesh " + assetId);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // failed downloads fall through to the server request
        }

        try {
            // Last resort: the asset id is sent to the server as text in an AssetRequestPayload,
            // and any send error is swallowed.
            PacketDistributor.sendToServer(new ScriptBuilderNetwork.AssetRequestPayload((byte) 1, String.valueOf(assetId)));
        } catch (Throwable ignored) {}
    }

    /**
     * Loads a file delivered from elsewhere into memory under its parsed id. An id of zero or
     * less, a missing file or a failed parse leaves the cache unchanged.
     */
    public void onMeshReceived(String rawMeshId, File file) {
        long assetId = RobloxAssetCache.parseAssetId(rawMeshId);
        if (assetId > 0 && file.exists()) {
            RobloxMesh loaded = RobloxMesh.load(file);
            if (loaded != null) {
                memoryCache.put(assetId, loaded);
                System.out.println("[RobloxMeshCache] Received and loaded peer mesh: " + assetId);
            }
        }
    }

    /**
     * Empties only the memory map. Files on disk stay, builtin ids are found again through the
     * classpath on the next getMesh, and a download already running may still add its mesh
     * afterwards.
     */
    public void clearCache() {
        memoryCache.clear();
    }
}
