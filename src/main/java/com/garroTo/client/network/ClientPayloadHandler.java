package com.garroTo.client.network;

import com.garroTo.client.gui.ScriptBuilderScreen;
import com.garroTo.client.replication.FDReplicationManager;
import com.garroTo.network.ScriptBuilderNetwork;

import java.io.File;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * ClientPayloadHandler — Handles S→C packet dispatch for FD system replication.
 *
 * Routes FDFramePayload to FDReplicationManager, and asset responses
 * to SoundManager/RobloxMeshCache/RobloxAssetCache.
 */
public final class ClientPayloadHandler {

	private ClientPayloadHandler() {}

	/** Handle incoming FD animation frame from server (remote player replication). */
	public static void handleFDFrameClient(ScriptBuilderNetwork.FDFramePayload msg) {
		var mc = Minecraft.getInstance();
		// Frames for the local player are skipped, since its own animation is already running
		// here. Before a player exists, every frame is applied.
		if (mc.player == null || !mc.player.getUUID().equals(msg.playerId())) {
			FDReplicationManager.applyRemoteFrame(msg);
		}
	}

	/** Handle open-editor signal from server. */
	public static void handleOpenEditorClient() {
		Minecraft.getInstance().setScreen(new ScriptBuilderScreen());
	}

	/** Handle reset_player signal from server. */
	public static void handleResetPlayerClient(UUID playerId) {
		FDReplicationManager.clearRemotePlayer(playerId);
	}

	/** Handle asset response from server. */
	public static void handleAssetResponseClient(byte type, String id, byte[] data) {
		// Any failure, including a write error, is logged, and the asset is then not delivered.
		try {
			// Assets go under gameDirectory/scriptbuilder, or under a relative "scriptbuilder"
			// directory when there is no game directory.
			File baseDir = null;
			if (net.minecraft.client.Minecraft.getInstance().gameDirectory != null) {
				baseDir = new File(net.minecraft.client.Minecraft.getInstance().gameDirectory, "scriptbuilder");
			} else {
				baseDir = new File("scriptbuilder");
			}

			// Type codes are 0 for sound, 1 for mesh and 2 for texture. Any other type is dropped
			// silently.
			if (type == 0) { // SOUND
				File soundDir = new File(baseDir, "sounds");
				if (!soundDir.exists()) soundDir.mkdirs();
				File target = new File(soundDir, id + ".ogg");
				// Reject ids that would escape the asset directory
				if (!soundDir.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) return;
				// This overwrites an existing file of the same id. The file is written in full
				// before the manager is told about it.
				java.nio.file.Files.write(target.toPath(), data);
				com.garroTo.client.audio.SoundManager.getInstance().onAssetReceived(id, target);
			} else if (type == 1) { // MESH
				File meshDir = new File(baseDir, "meshes");
				if (!meshDir.exists()) meshDir.mkdirs();
				File target = new File(meshDir, id + ".mesh");
				// Reject ids that would escape the asset directory
				if (!meshDir.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) return;
				java.nio.file.Files.write(target.toPath(), data);
				com.garroTo.client.renderer.mesh.RobloxMeshCache.getInstance().onMeshReceived(id, target);
			} else if (type == 2) { // TEXTURE
				// Textures are passed on as raw bytes and never written to disk. Ids that parse to
				// zero or below are dropped.
				long assetId = com.garroTo.roblox.services.RobloxAssetCache.parseAssetId(id);
				if (assetId > 0) {
					com.garroTo.roblox.services.RobloxAssetCache.getInstance().onTextureDownloaded(assetId, data);
				}
			}
		} catch (Throwable t) {
			System.err.println("[AssetSync] Failed to deliver asset " + id + ": " + t.getMessage());
		}
	}
}
