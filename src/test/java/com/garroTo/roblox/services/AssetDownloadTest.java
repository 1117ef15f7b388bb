/*
 * Starts a local asset API server on a free port, serving files from served-assets, and points
 * RobloxAssetCache at it through a system property. Each kind of download is then checked: an
 * image becomes a registered texture, a corrupt cached image is fetched again, and a sound id
 * downloads and plays. A mesh id must parse, two concurrent metadata requests must both complete,
 * and GetProductInfo must return the name from the metadata. Downloads finish asynchronously, so
 * await polls a condition for up to ten seconds. The server runs once for the class; afterwards it
 * is stopped and the property cleared.
 */
package com.garroTo.roblox.services;

import com.garroTo.client.audio.SoundManager;
import com.garroTo.client.renderer.mesh.RobloxMesh;
import com.garroTo.client.renderer.mesh.RobloxMeshCache;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.runtime.LuaVM;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Each downloading job against the asset API stand-in, which the setting points the mod at. */
class AssetDownloadTest {
    /**
     * Served files are named by asset id and extension: BASE is the image, BASE + 1 the sound,
     * BASE + 2 the mesh and BASE + 3 the metadata. Tests copy these to BASE + 4 and BASE + 5.
     */
    static final Path SERVED = Path.of("served-assets");
    static HttpServer server;
    // Ids unique to this run, so no disk cache of an earlier run answers for the server.
    static final long BASE = 100000 + System.nanoTime() % 800000;

    @BeforeAll
    static void serve() throws Exception {
        Files.createDirectories(SERVED);
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        // One opaque red pixel at (1,1) in a 3x2 image; the texture test reads it back.
        image.setRGB(1, 1, 0xFFFF0000);
        ImageIO.write(image, "png", SERVED.resolve(BASE + ".png").toFile());
        Files.write(SERVED.resolve((BASE + 1) + ".wav"), com.garroTo.client.audio.SoundTest.wav(3));
        // A version 1.00 mesh with one face: three vertices, each given as position, normal and
        // texture coordinate.
        Files.writeString(SERVED.resolve((BASE + 2) + ".mesh"),
                "version 1.00\n1\n[0,0,0][0,0,1][0,0,0][1,0,0][0,0,1][1,0,0][0,1,0][0,0,1][0,1,0]");
        Files.writeString(SERVED.resolve((BASE + 3) + ".json"),
                "{\"Name\":\"Cool Hat\",\"Description\":\"A hat\",\"AssetTypeId\":8,\"Creator\":{\"Name\":\"Maker\"}}");
        // Port 0 lets the system choose a free port; the property is built from the port the
        // server actually bound.
        server = assetapi.AssetApiServer.start(SERVED, 0);
        System.setProperty(RobloxAssetCache.API_BASE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        System.clearProperty(RobloxAssetCache.API_BASE_PROPERTY);
    }

    /**
     * Checks once more after the deadline, so a timeout fails the test rather than returning.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void imageIdBecomesARegisteredTexture() throws Exception {
        RobloxAssetCache cache = RobloxAssetCache.getInstance();
        await(() -> {
            // processPendingUploads is called on every poll, so the decoded image gets uploaded
            // and registered while the test waits.
            cache.processPendingUploads();
            return cache.getTexture(BASE) != null;
        });
        ResourceLocation loc = cache.getTexture(BASE);
        DynamicTexture texture = (DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(loc);
        assertEquals(3, texture.getPixels().getWidth());
        // The texture packs channels in the reverse order to BufferedImage's ARGB, so opaque red
        // 0xFFFF0000 reads back as 0xFF0000FF.
        assertEquals(0xFF0000FF, texture.getPixels().getPixelRGBA(1, 1));
    }

    @Test
    void corruptCachedImageIsDownloadedAgain() throws Exception {
        // A fresh id makes the server hold a good copy while the disk cache holds only a truncated
        // PNG header.
        long id = BASE + 4;
        Files.copy(SERVED.resolve(BASE + ".png"), SERVED.resolve(id + ".png"));
        Path cached = Path.of("scriptbuilder", "asset_cache", "images");
        Files.createDirectories(cached);
        // As an interrupted write leaves it.
        Files.writeString(cached.resolve(id + ".png"), "\u0089PNG");
        RobloxAssetCache cache = RobloxAssetCache.getInstance();
        await(() -> {
            cache.processPendingUploads();
            return cache.getTexture(id) != null;
        });
    }

    @Test
    void soundIdIsDownloadedAndPlays() throws Exception {
        // Playing by asset id makes SoundManager fetch the sound from the server before it can
        // play.
        SoundManager.getInstance().playSound("download-test", "rbxassetid://" + (BASE + 1), 1.0, 1.0, false);
        await(() -> SoundManager.getInstance().isPlaying("download-test"));
        // The web API gzips the body; the cached file holds the sound itself.
        assertArrayEquals(Files.readAllBytes(SERVED.resolve((BASE + 1) + ".wav")), Files.readAllBytes(SoundManager.getInstance().getSoundsDir().resolve((BASE + 1) + ".ogg")));
        SoundManager.getInstance().stopSound("download-test");
    }

    @Test
    void meshIdParsesIntoAMesh() throws Exception {
        await(() -> RobloxMeshCache.getInstance().getMesh("rbxassetid://" + (BASE + 2)) != null);
        RobloxMesh mesh = RobloxMeshCache.getInstance().getMesh("rbxassetid://" + (BASE + 2));
        assertEquals(3, mesh.getVertices().size());
    }

    @Test
    void metadataAskedTwiceAtOnceReachesBothCallers() throws Exception {
        // A fresh id means no earlier call has cached this asset's metadata.
        Files.copy(SERVED.resolve((BASE + 3) + ".json"), SERVED.resolve((BASE + 5) + ".json"));
        // Both requests are made before either has finished, and each future must complete with
        // the name.
        var first = RobloxAssetCache.getInstance().resolveAssetInfo(BASE + 5);
        var second = RobloxAssetCache.getInstance().resolveAssetInfo(BASE + 5);
        assertEquals("Cool Hat", first.get(10, java.util.concurrent.TimeUnit.SECONDS).name());
        assertEquals("Cool Hat", second.get(10, java.util.concurrent.TimeUnit.SECONDS).name());
    }

    @Test
    void getProductInfoReturnsTheDetailsName() throws Exception {
        LuaVM vm = new LuaVM(new DataModel(true), new Instance("LocalScript"));
        List<String> out = new ArrayList<>();
        vm.addOutputListener(out::add);
        String probe = "print(game:GetService('MarketplaceService'):GetProductInfo(" + (BASE + 3) + ").Name)";
        // The probe reruns until it prints the name. A script error counts as not yet done, so the
        // test can wait for the metadata to arrive.
        await(() -> {
            out.clear();
            try {
                vm.executeScript(probe, "Probe");
            } catch (Exception e) {
                return false;
            }
            return out.equals(List.of("[PRINT]: Cool Hat"));
        });
    }
}
