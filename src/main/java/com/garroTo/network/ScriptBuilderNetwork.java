/*
 * Defines the mod's custom payloads with their hand-written binary codecs and handlers, and
 * registers them in register. Scripts, resets and per-frame avatar state (FDFramePayload) go from
 * a client to the server. The server accepts them only when the payload's player UUID is the
 * sender's own, and relays resets and frames to every other player, whose clients pass them to
 * ClientPayloadHandler. Kill and damage payloads let a client act on an entity by UUID. Assets
 * stream in 64 KiB chunks: the server forwards requests it cannot serve to other clients and
 * relays only answers listed in REQUESTED_ASSETS, and receiving clients rebuild the files on
 * ASSET_IO_POOL.
 */
package com.garroTo.network;

import com.garroTo.client.network.ClientPayloadHandler;
import com.garroTo.network.replication.ReplicationData;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Vector3;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds only static members. Every encoder here must write its fields in the same order and widths
 * that its matching decoder reads them, because no field on the wire carries a tag or a name.
 */
public class ScriptBuilderNetwork {
    /**
     * Namespace of every payload type id below; for example, the script channel id is this value
     * with path "run_script".
     */
    public static final String MODID = com.garroTo.ScriptBuilderMod.MODID;

    /**
     * Value stored per player by handleRunScript: the name exactly as sent in the payload, and the
     * fully decoded script text.
     */
    public record PlayerScriptRecord(String playerName, String script) {}
    /**
     * Server-side store of the latest script per player UUID, holding at most one record per
     * player. handleRunScript replaces the sender's entry and handleResetPlayer removes it; both
     * write through enqueueWork.
     */
    public static final Map<UUID, PlayerScriptRecord> ACTIVE_SCRIPTS = new ConcurrentHashMap<>();
    /** A received script may expand to at most this many bytes. */
    private static final int MAX_SCRIPT_BYTES = 16 * 1024 * 1024;

    // --- Record structures for client commands ---
    public record RunScriptPayload(UUID playerId, String playerName, String script) implements CustomPacketPayload {
        /**
         * Channel id run_script under MODID; register binds it in both directions to
         * handleRunScript.
         */
        public static final CustomPacketPayload.Type<RunScriptPayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(MODID, "run_script")
        );
        /**
         * Wire layout: 16 bytes of UUID, an int length and the UTF-8 name, then an int length and
         * the script bytes. The script bytes are gzip-compressed when compression succeeds and raw
         * otherwise. Both prefixes are four-byte ints, unlike the two-byte prefix used by
         * writeString.
         */
        public static final StreamCodec<ByteBuf, RunScriptPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    // The most significant half goes first; the decoder's new UUID(readLong(),
                    // readLong()) depends on this order.
                    buf.writeLong(payload.playerId.getMostSignificantBits());
                    buf.writeLong(payload.playerId.getLeastSignificantBits());
                    byte[] nameBytes = payload.playerName.getBytes(StandardCharsets.UTF_8);
                    buf.writeInt(nameBytes.length);
                    buf.writeBytes(nameBytes);
                    // Compress script with GZIP
                    try {
                        // The GZIP stream is closed by try-with-resources before toByteArray is
                        // called, because closing writes the gzip trailer; reading baos inside the
                        // block would give an incomplete stream.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try (GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
                            gzos.write(payload.script.getBytes(StandardCharsets.UTF_8));
                        }
                        byte[] compressed = baos.toByteArray();
                        buf.writeInt(compressed.length);
                        buf.writeBytes(compressed);
                    } catch (Exception e) {
                        byte[] raw = payload.script.getBytes(StandardCharsets.UTF_8);
                        buf.writeInt(raw.length);
                        buf.writeBytes(raw);
                    }
                },
                (buf) -> {
                    // Reads back the layout written above: two longs for the UUID, then a
                    // length-prefixed name.
                    UUID id = new UUID(buf.readLong(), buf.readLong());
                    // The length is used as read. A negative value makes the array allocation
                    // throw, and a value larger than the remaining bytes makes readBytes throw, so
                    // a truncated packet fails to decode.
                    int nameLen = buf.readInt();
                    byte[] nameBytes = new byte[nameLen];
                    buf.readBytes(nameBytes);
                    String name = new String(nameBytes, StandardCharsets.UTF_8);
                    int scriptLen = buf.readInt();
                    byte[] scriptBytes = new byte[scriptLen];
                    buf.readBytes(scriptBytes);
                    String script;
                    // Raw scripts reach the catch below because GZIPInputStream throws an
                    // IOException (ZipException) on data without a gzip header. A plain-text
                    // script such as print(1) therefore decodes as itself.
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(scriptBytes);
                        try (GZIPInputStream gzis = new GZIPInputStream(bais)) {
                            // Asks for one byte past the limit, so an oversize expansion is
                            // detected without inflating all of it. A script that expands to
                            // 16,777,217 bytes returns all of them here and is rejected; exactly
                            // 16,777,216 bytes passes.
                            byte[] expanded = gzis.readNBytes(MAX_SCRIPT_BYTES + 1);
                            // IllegalArgumentException is not an IOException, so it escapes the
                            // catch below and aborts decoding instead of falling back to raw text.
                            if (expanded.length > MAX_SCRIPT_BYTES) throw new IllegalArgumentException("Script expands past " + MAX_SCRIPT_BYTES + " bytes");
                            script = new String(expanded, StandardCharsets.UTF_8);
                        }
                    } catch (java.io.IOException e) {
                        // Fallback: data may not be compressed
                        script = new String(scriptBytes, StandardCharsets.UTF_8);
                    }
                    return new RunScriptPayload(id, name, script);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Carries only the UUID of the player whose script state is reset. handleResetPlayer uses this
     * one type both for the client's request and for the server's relay to other players.
     */
    public record ResetPlayerPayload(UUID playerId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ResetPlayerPayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(MODID, "reset_player")
        );
        /**
         * Encodes to exactly 16 bytes: the two UUID halves, most significant first.
         */
        public static final StreamCodec<ByteBuf, ResetPlayerPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeLong(payload.playerId.getMostSignificantBits());
                    buf.writeLong(payload.playerId.getLeastSignificantBits());
                },
                (buf) -> new ResetPlayerPayload(new UUID(buf.readLong(), buf.readLong()))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Asks the server to remove the entity with this UUID. It is built by sendKillEntity and
     * handled by handleKillEntity.
     */
    public record KillEntityPayload(UUID entityId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<KillEntityPayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(MODID, "kill_entity")
        );
        public static final StreamCodec<ByteBuf, KillEntityPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeLong(payload.entityId.getMostSignificantBits());
                    buf.writeLong(payload.entityId.getLeastSignificantBits());
                },
                (buf) -> new KillEntityPayload(new UUID(buf.readLong(), buf.readLong()))
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Built by sendDamageEntity. damage is the amount passed to LivingEntity.hurt, and isFatal
     * forces death after the hit at any remaining health.
     */
    public record ApplyEntityDamagePayload(UUID entityId, float damage, boolean isFatal) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ApplyEntityDamagePayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(MODID, "apply_entity_damage")
        );
        /**
         * Encodes to 21 bytes: 16 for the UUID, 4 for the float and 1 for the boolean, read back
         * in the same order.
         */
        public static final StreamCodec<ByteBuf, ApplyEntityDamagePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeLong(payload.entityId.getMostSignificantBits());
                    buf.writeLong(payload.entityId.getLeastSignificantBits());
                    buf.writeFloat(payload.damage);
                    buf.writeBoolean(payload.isFatal);
                },
                (buf) -> new ApplyEntityDamagePayload(new UUID(buf.readLong(), buf.readLong()), buf.readFloat(), buf.readBoolean())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Input event from a player: an input type and a key as strings, plus a hit position as three
     * doubles.
     */
    public record PlayerInputPayload(UUID playerId, String inputType, String key, double hitX, double hitY, double hitZ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PlayerInputPayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(MODID, "player_input")
        );
        /**
         * Layout: 16-byte UUID, int-prefixed UTF-8 input type, int-prefixed UTF-8 key, then hitX,
         * hitY and hitZ as 8-byte doubles. No null substitution is done here, so a null inputType
         * or key throws during encoding when getBytes is called on it.
         */
        public static final StreamCodec<ByteBuf, PlayerInputPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeLong(payload.playerId.getMostSignificantBits());
                    buf.writeLong(payload.playerId.getLeastSignificantBits());
                    byte[] itypeBytes = payload.inputType.getBytes(StandardCharsets.UTF_8);
                    buf.writeInt(itypeBytes.length);
                    buf.writeBytes(itypeBytes);
                    byte[] keyBytes = payload.key.getBytes(StandardCharsets.UTF_8);
                    buf.writeInt(keyBytes.length);
                    buf.writeBytes(keyBytes);
                    buf.writeDouble(payload.hitX);
                    buf.writeDouble(payload.hitY);
                    buf.writeDouble(payload.hitZ);
                },
                (buf) -> {
                    UUID id = new UUID(buf.readLong(), buf.readLong());
                    int itLen = buf.readInt();
                    byte[] itBytes = new byte[itLen]; buf.readBytes(itBytes);
                    String itype = new String(itBytes, StandardCharsets.UTF_8);
                    int kLen = buf.readInt();
                    byte[] kBytes = new byte[kLen]; buf.readBytes(kBytes);
                    String k = new String(kBytes, StandardCharsets.UTF_8);
                    double hx = buf.readDouble();
                    double hy = buf.readDouble();
                    double hz = buf.readDouble();
                    return new PlayerInputPayload(id, itype, k, hx, hy, hz);
                }
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Snapshot of one player's avatar for one frame: seven body CFrames plus lists of parts,
     * billboards, screen GUIs and sounds. The server relays it, and clients pass it to
     * ClientPayloadHandler.handleFDFrameClient.
     */
    public record FDFramePayload(
            UUID playerId,
            String playerName,
            CFrame rootCF,
            CFrame torsoCF,
            CFrame headCF,
            CFrame rightArmCF,
            CFrame leftArmCF,
            CFrame rightLegCF,
            CFrame leftLegCF,
            List<ReplicationData.SyncedPartData> parts,
            List<ReplicationData.SyncedBillboardData> billboards,
            List<ReplicationData.SyncedScreenGuiData> screenGuis,
            List<ReplicationData.SyncedSoundData> sounds
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FDFramePayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(MODID, "fd_frame")
        );
        /**
         * Delegates to encodeFDFrame and decodeFDFrame, which hold the long, order-sensitive
         * layout.
         */
        public static final StreamCodec<ByteBuf, FDFramePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> encodeFDFrame(buf, payload),
                (buf) -> decodeFDFrame(buf)
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // --- Helper Encoders/Decoders for CFrames, strings, and complex structures ---

    private static void writeCFrame(ByteBuf buf, CFrame cf) {
        // A null CFrame is sent as CFrame.IDENTITY, so the receiver cannot tell null from
        // identity. Each frame is 12 floats (48 bytes): position, then the 3x3 rotation row by
        // row, every value narrowed to float.
        if (cf == null) cf = CFrame.IDENTITY;
        buf.writeFloat((float) cf.x);
        buf.writeFloat((float) cf.y);
        buf.writeFloat((float) cf.z);
        buf.writeFloat((float) cf.r00);
        buf.writeFloat((float) cf.r01);
        buf.writeFloat((float) cf.r02);
        buf.writeFloat((float) cf.r10);
        buf.writeFloat((float) cf.r11);
        buf.writeFloat((float) cf.r12);
        buf.writeFloat((float) cf.r20);
        buf.writeFloat((float) cf.r21);
        buf.writeFloat((float) cf.r22);
    }

    /**
     * Reads the 48 bytes in the order writeCFrame writes them: x, y, z, then rotation rows r00
     * through r22.
     */
    private static CFrame readCFrame(ByteBuf buf) {
        float x = buf.readFloat();
        float y = buf.readFloat();
        float z = buf.readFloat();
        float r00 = buf.readFloat();
        float r01 = buf.readFloat();
        float r02 = buf.readFloat();
        float r10 = buf.readFloat();
        float r11 = buf.readFloat();
        float r12 = buf.readFloat();
        float r20 = buf.readFloat();
        float r21 = buf.readFloat();
        float r22 = buf.readFloat();
        return new CFrame(x, y, z, r00, r01, r02, r10, r11, r12, r20, r21, r22);
    }

    /**
     * Length-prefixed UTF-8 string used by the frame and asset payloads. The prefix is two bytes
     * and readString reads it as unsigned, giving 0 to 65535 bytes. Null is written as an empty
     * string, so it decodes as "" rather than null.
     */
    private static void writeString(ByteBuf buf, String str) {
        if (str == null) str = "";
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        buf.writeShort(bytes.length);
        buf.writeBytes(bytes);
    }

    private static String readString(ByteBuf buf) {
        // readUnsignedShort matches the two-byte prefix. For a 40,000-byte string the prefix is
        // 0x9C40, read as 40000 here, where readShort would give -25536.
        int len = buf.readUnsignedShort();
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes the frame in fixed order: UUID, name, the seven body CFrames (root, torso, head,
     * right arm, left arm, right leg, left leg), then four sections. The sections are parts,
     * billboards, screen GUIs and sounds, each a two-byte count followed by its entries.
     */
    private static void encodeFDFrame(ByteBuf buf, FDFramePayload payload) {
        buf.writeLong(payload.playerId.getMostSignificantBits());
        buf.writeLong(payload.playerId.getLeastSignificantBits());
        writeString(buf, payload.playerName);

        writeCFrame(buf, payload.rootCF);
        writeCFrame(buf, payload.torsoCF);
        writeCFrame(buf, payload.headCF);
        writeCFrame(buf, payload.rightArmCF);
        writeCFrame(buf, payload.leftArmCF);
        writeCFrame(buf, payload.rightLegCF);
        writeCFrame(buf, payload.leftLegCF);

        // 1. Encode Parts
        List<ReplicationData.SyncedPartData> parts = payload.parts != null ? payload.parts : Collections.emptyList();
        // A null list was replaced by an empty one above, so a missing section goes out as count
        // 0, and the decoder turns that into an empty list.
        buf.writeShort(parts.size());
        for (ReplicationData.SyncedPartData pd : parts) {
            // Per part, in order: CFrame (48 bytes), size as three floats, RGB int, transparency,
            // a shape byte, then strings for mesh type, mesh id and texture id. Mesh scale and
            // mesh offset follow as three floats each.
            writeCFrame(buf, pd.cframe);
            buf.writeFloat((float) pd.size.x);
            buf.writeFloat((float) pd.size.y);
            buf.writeFloat((float) pd.size.z);
            buf.writeInt(pd.colorRgb);
            buf.writeFloat(pd.transparency);
            // writeByte keeps only the low 8 bits of shape, and the decoder reads that byte back
            // with readByte.
            buf.writeByte(pd.shape);
            writeString(buf, pd.meshType);
            writeString(buf, pd.meshId);
            writeString(buf, pd.textureId);
            buf.writeFloat((float) pd.meshScale.x);
            buf.writeFloat((float) pd.meshScale.y);
            buf.writeFloat((float) pd.meshScale.z);
            buf.writeFloat((float) pd.meshOffset.x);
            buf.writeFloat((float) pd.meshOffset.y);
            buf.writeFloat((float) pd.meshOffset.z);
        }

        // 2. Encode Billboards with their text and image labels
        List<ReplicationData.SyncedBillboardData> billboards = payload.billboards != null ? payload.billboards : Collections.emptyList();
        // Uses the same null-to-empty rule. After its own fields, each billboard carries two
        // nested counted lists: text labels, then image labels.
        buf.writeShort(billboards.size());
        for (ReplicationData.SyncedBillboardData bd : billboards) {
            writeCFrame(buf, bd.worldCFrame);
            buf.writeFloat((float) bd.extentsOffset.x);
            buf.writeFloat((float) bd.extentsOffset.y);
            buf.writeFloat((float) bd.extentsOffset.z);
            buf.writeFloat(bd.width);
            buf.writeFloat(bd.height);
            buf.writeBoolean(bd.alwaysOnTop);
            buf.writeFloat(bd.rotation);

            // Text labels come first with their own two-byte count; decodeFDFrame reads the
            // text-label list before the image-label list, so this order must stay.
            buf.writeShort(bd.labels.size());
            for (ReplicationData.SyncedTextLabelData ld : bd.labels) {
                writeString(buf, ld.text);
                buf.writeInt(ld.textColor);
                buf.writeInt(ld.strokeColor);
                buf.writeFloat(ld.strokeTransparency);
                buf.writeFloat(ld.textTransparency);
                writeString(buf, ld.font);
                buf.writeInt(ld.textSize);
                buf.writeBoolean(ld.isTextScaled);
                buf.writeFloat(ld.rotation);
            }

            // Per image label: image string, RGB int, then transparency, rotation, width and
            // height as floats, matching the decoder's read order.
            buf.writeShort(bd.imageLabels.size());
            for (ReplicationData.SyncedImageLabelData ild : bd.imageLabels) {
                writeString(buf, ild.image);
                buf.writeInt(ild.imageColorRgb);
                buf.writeFloat(ild.imageTransparency);
                buf.writeFloat(ild.rotation);
                buf.writeFloat(ild.width);
                buf.writeFloat(ild.height);
            }
        }

        // 3. Encode ScreenGuis
        List<ReplicationData.SyncedScreenGuiData> screenGuis = payload.screenGuis != null ? payload.screenGuis : Collections.emptyList();
        // Per screen GUI: text, two colors, stroke transparency, background color and
        // transparency, position and size floats, font, text size, scaling flag, then both
        // alignments.
        buf.writeShort(screenGuis.size());
        for (ReplicationData.SyncedScreenGuiData sd : screenGuis) {
            writeString(buf, sd.text);
            buf.writeInt(sd.textColor);
            buf.writeInt(sd.strokeColor);
            buf.writeFloat(sd.strokeTransparency);
            buf.writeInt(sd.bgColor);
            buf.writeFloat(sd.bgTransparency);
            buf.writeFloat(sd.posX);
            buf.writeFloat(sd.posY);
            buf.writeFloat(sd.sizeX);
            buf.writeFloat(sd.sizeY);
            writeString(buf, sd.font);
            buf.writeInt(sd.textSize);
            buf.writeBoolean(sd.isTextScaled);
            // A null alignment is sent as "Center", so the receiver gets "Center" rather than an
            // empty string on either axis.
            writeString(buf, sd.textXAlignment != null ? sd.textXAlignment : "Center");
            writeString(buf, sd.textYAlignment != null ? sd.textYAlignment : "Center");
        }

        // 4. Encode Sounds
        List<ReplicationData.SyncedSoundData> sounds = payload.sounds != null ? payload.sounds : Collections.emptyList();
        // Sounds are written last, which lets decodeFDFrame treat the whole section as optional.
        buf.writeShort(sounds.size());
        for (ReplicationData.SyncedSoundData sd : sounds) {
            writeString(buf, sd.soundKey);
            writeString(buf, sd.soundId);
            buf.writeFloat(sd.volume);
            buf.writeFloat(sd.pitch);
            buf.writeBoolean(sd.looped);
            buf.writeBoolean(sd.is3D);
            // The five position and distance floats (20 bytes) are written only when is3D is set,
            // so a 2D sound's entry ends right after its two boolean flags.
            if (sd.is3D) {
                buf.writeFloat(sd.posX);
                buf.writeFloat(sd.posY);
                buf.writeFloat(sd.posZ);
                buf.writeFloat(sd.minDistance);
                buf.writeFloat(sd.maxDistance);
            }
        }
    }

    /**
     * Reads the layout written by encodeFDFrame in the same order, building fresh lists and data
     * objects. Only the sound section and a sound's 3D fields are read conditionally on remaining
     * bytes, so a frame that ends after the screen GUIs decodes with no sounds.
     */
    private static FDFramePayload decodeFDFrame(ByteBuf buf) {
        UUID playerId = new UUID(buf.readLong(), buf.readLong());
        String playerName = readString(buf);

        CFrame rootCF = readCFrame(buf);
        CFrame torsoCF = readCFrame(buf);
        CFrame headCF = readCFrame(buf);
        CFrame rightArmCF = readCFrame(buf);
        CFrame leftArmCF = readCFrame(buf);
        CFrame rightLegCF = readCFrame(buf);
        CFrame leftLegCF = readCFrame(buf);

        // 1. Parts
        int partCount = buf.readShort();
        // The count sizes the list up front; a count of 0 gives an empty list and skips the loop.
        List<ReplicationData.SyncedPartData> parts = new ArrayList<>(partCount);
        for (int i = 0; i < partCount; i++) {
            ReplicationData.SyncedPartData pd = new ReplicationData.SyncedPartData();
            pd.cframe = readCFrame(buf);
            pd.size = new Vector3(buf.readFloat(), buf.readFloat(), buf.readFloat());
            pd.colorRgb = buf.readInt();
            pd.transparency = buf.readFloat();
            pd.shape = buf.readByte();
            pd.meshType = readString(buf);
            pd.meshId = readString(buf);
            pd.textureId = readString(buf);
            pd.meshScale = new Vector3(buf.readFloat(), buf.readFloat(), buf.readFloat());
            pd.meshOffset = new Vector3(buf.readFloat(), buf.readFloat(), buf.readFloat());
            parts.add(pd);
        }

        // 2. Billboards
        int bbCount = buf.readShort();
        // Each billboard's text and image labels are appended to the lists held by its fresh
        // SyncedBillboardData, in the order they were written.
        List<ReplicationData.SyncedBillboardData> billboards = new ArrayList<>(bbCount);
        for (int i = 0; i < bbCount; i++) {
            ReplicationData.SyncedBillboardData bd = new ReplicationData.SyncedBillboardData();
            bd.worldCFrame = readCFrame(buf);
            bd.extentsOffset = new Vector3(buf.readFloat(), buf.readFloat(), buf.readFloat());
            bd.width = buf.readFloat();
            bd.height = buf.readFloat();
            bd.alwaysOnTop = buf.readBoolean();
            bd.rotation = buf.readFloat();

            int labelCount = buf.readShort();
            for (int j = 0; j < labelCount; j++) {
                ReplicationData.SyncedTextLabelData ld = new ReplicationData.SyncedTextLabelData();
                ld.text = readString(buf);
                ld.textColor = buf.readInt();
                ld.strokeColor = buf.readInt();
                ld.strokeTransparency = buf.readFloat();
                ld.textTransparency = buf.readFloat();
                ld.font = readString(buf);
                ld.textSize = buf.readInt();
                ld.isTextScaled = buf.readBoolean();
                ld.rotation = buf.readFloat();
                bd.labels.add(ld);
            }

            int imgCount = buf.readShort();
            for (int j = 0; j < imgCount; j++) {
                ReplicationData.SyncedImageLabelData ild = new ReplicationData.SyncedImageLabelData();
                ild.image = readString(buf);
                ild.imageColorRgb = buf.readInt();
                ild.imageTransparency = buf.readFloat();
                ild.rotation = buf.readFloat();
                ild.width = buf.readFloat();
                ild.height = buf.readFloat();
                bd.imageLabels.add(ild);
            }
            billboards.add(bd);
        }

        // 3. ScreenGuis
        int sgCount = buf.readShort();
        List<ReplicationData.SyncedScreenGuiData> screenGuis = new ArrayList<>(sgCount);
        for (int i = 0; i < sgCount; i++) {
            ReplicationData.SyncedScreenGuiData sd = new ReplicationData.SyncedScreenGuiData();
            sd.text = readString(buf);
            sd.textColor = buf.readInt();
            sd.strokeColor = buf.readInt();
            sd.strokeTransparency = buf.readFloat();
            sd.bgColor = buf.readInt();
            sd.bgTransparency = buf.readFloat();
            sd.posX = buf.readFloat();
            sd.posY = buf.readFloat();
            sd.sizeX = buf.readFloat();
            sd.sizeY = buf.readFloat();
            sd.font = readString(buf);
            sd.textSize = buf.readInt();
            sd.isTextScaled = buf.readBoolean();
            sd.textXAlignment = readString(buf);
            sd.textYAlignment = readString(buf);
            screenGuis.add(sd);
        }

        // 4. Sounds (optional trailing section)
        int sndCount = 0;
        // If fewer than two bytes remain, the frame is taken to have no sound section and sndCount
        // stays 0.
        if (buf.isReadable(2)) {
            sndCount = buf.readShort();
        }
        List<ReplicationData.SyncedSoundData> sounds = new ArrayList<>(sndCount);
        for (int i = 0; i < sndCount; i++) {
            ReplicationData.SyncedSoundData sd = new ReplicationData.SyncedSoundData();
            sd.soundKey = readString(buf);
            sd.soundId = readString(buf);
            sd.volume = buf.readFloat();
            sd.pitch = buf.readFloat();
            sd.looped = buf.readBoolean();
            // The is3D flag and the 3D block are each read only when enough bytes remain. A
            // missing flag leaves is3D at its SyncedSoundData default. A true flag followed by
            // fewer than 20 bytes leaves the position and distance fields at their defaults.
            if (buf.isReadable(1)) {
                sd.is3D = buf.readBoolean();
                if (sd.is3D && buf.isReadable(20)) {
                    sd.posX = buf.readFloat();
                    sd.posY = buf.readFloat();
                    sd.posZ = buf.readFloat();
                    sd.minDistance = buf.readFloat();
                    sd.maxDistance = buf.readFloat();
                }
            }
            // isPlaying is not on the wire, so every decoded sound arrives with it set to true.
            sd.isPlaying = true; // Keep flag as playing
            sounds.add(sd);
        }

        return new FDFramePayload(playerId, playerName, rootCF, torsoCF, headCF, rightArmCF, leftArmCF, rightLegCF, leftLegCF, parts, billboards, screenGuis, sounds);
    }

    /**
     * Called with the payload registration event; registers all nine payloads under registrar
     * version "1". Eight are registered in both directions, and each of their handlers picks its
     * role from context.flow().
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playBidirectional(RunScriptPayload.TYPE, RunScriptPayload.STREAM_CODEC, ScriptBuilderNetwork::handleRunScript);
        registrar.playBidirectional(ResetPlayerPayload.TYPE, ResetPlayerPayload.STREAM_CODEC, ScriptBuilderNetwork::handleResetPlayer);
        registrar.playBidirectional(PlayerInputPayload.TYPE, PlayerInputPayload.STREAM_CODEC, ScriptBuilderNetwork::handlePlayerInput);
        registrar.playBidirectional(FDFramePayload.TYPE, FDFramePayload.STREAM_CODEC, ScriptBuilderNetwork::handleFDFrame);
        // OpenScreenPayload is the one server-to-client-only registration, so handleOpenScreen
        // runs only on a client.
        registrar.playToClient(OpenScreenPayload.TYPE, OpenScreenPayload.STREAM_CODEC, ScriptBuilderNetwork::handleOpenScreen);
        registrar.playBidirectional(AssetRequestPayload.TYPE, AssetRequestPayload.STREAM_CODEC, ScriptBuilderNetwork::handleAssetRequest);
        registrar.playBidirectional(AssetDataPayload.TYPE, AssetDataPayload.STREAM_CODEC, ScriptBuilderNetwork::handleAssetData);
        registrar.playBidirectional(KillEntityPayload.TYPE, KillEntityPayload.STREAM_CODEC, ScriptBuilderNetwork::handleKillEntity);
        registrar.playBidirectional(ApplyEntityDamagePayload.TYPE, ApplyEntityDamagePayload.STREAM_CODEC, ScriptBuilderNetwork::handleApplyEntityDamage);
    }

    // Client -> server helper to request death of an entity by UUID
    public static void sendKillEntity(UUID entityId) {
        // A null id is dropped before a payload is built; encoding would call
        // getMostSignificantBits on it.
        if (entityId == null) return;
        try {
            // Any Throwable from sending is swallowed, so the caller gets no signal that the
            // request was not sent.
            PacketDistributor.sendToServer(new KillEntityPayload(entityId));
        } catch (Throwable ignored) {
            // Sending failures are ignored
        }
    }

    public static void sendDamageEntity(UUID entityId, float damage, boolean isFatal) {
        // Non-positive damage is dropped here and never sent; for example, damage 0 returns at
        // once.
        if (entityId == null || damage <= 0) return;
        try {
            PacketDistributor.sendToServer(new ApplyEntityDamagePayload(entityId, damage, isFatal));
        } catch (Throwable ignored) {
            // Sending failures are ignored
        }
    }

    /**
     * Server handler for damage requests. On the main thread it looks up the UUID in every level
     * of the sender's server, skips players other than the sender, and hurts each living match
     * that is still alive as a player attack by the sender.
     */
    private static void handleApplyEntityDamage(ApplyEntityDamagePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player playerEntity = context.player();
            // context.player() is a ServerPlayer only on the server side, so a copy of this
            // payload received by a client does nothing.
            if (playerEntity instanceof ServerPlayer sp) {
                MinecraftServer srv = sp.getServer();
                if (srv != null) {
                    // Every level is searched. getEntity yields null in levels without that UUID,
                    // and the instanceof checks below skip a null.
                    for (ServerLevel sLevel : srv.getAllLevels()) {
                        Entity ent = sLevel.getEntity(payload.entityId());
                        // Scripts act on mobs and on the sender's own player, never on another player.
                        if (ent instanceof Player other && !other.getUUID().equals(sp.getUUID())) continue;
                        if (ent instanceof LivingEntity le && le.isAlive()) {
                            // Apply damage via standard hurt, clearing invulnerability frames so it always lands
                            le.invulnerableTime = 0;
                            // The damage source is a player attack by sp, so the sender is
                            // recorded as the attacker of this hit.
                            le.hurt(le.damageSources().playerAttack(sp), payload.damage());
                            // If requested or health reached zero, finish off by dying and setting health to 0
                            le.invulnerableTime = 0;
                            // Runs, for example, when a mob at 4 health takes an unreduced hit of
                            // 6. Health ends at 0, so die and setHealth(0) run even with isFatal
                            // false; with isFatal true they run at any remaining health.
                            if (payload.isFatal() || le.getHealth() <= 0.0f) {
                                le.die(le.damageSources().playerAttack(sp));
                                le.setHealth(0.0f);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Server handler for kill requests. It uses the same sender check and all-level lookup as
     * damage requests, but removes the match from the world instead of hurting it.
     */
    private static void handleKillEntity(KillEntityPayload payload, IPayloadContext context) {
        // Server-side: kill target entity
        context.enqueueWork(() -> {
            Player playerEntity = context.player();
            if (playerEntity instanceof ServerPlayer sp) {
                MinecraftServer srv = sp.getServer();
                if (srv != null) {
                    // Search all levels for the entity and kill if found
                    for (ServerLevel sLevel : srv.getAllLevels()) {
                        Entity ent = sLevel.getEntity(payload.entityId());
                        // Same player rule as in handleApplyEntityDamage: among players, only the
                        // sender's own entity can be targeted.
                        if (ent instanceof Player other && !other.getUUID().equals(sp.getUUID())) continue;
                        // Health is set to 0 before removal, but die is not called here, unlike in
                        // handleApplyEntityDamage, so the entity is removed directly.
                        if (ent instanceof LivingEntity le) {
                            le.setHealth(0.0f);
                            le.remove(Entity.RemovalReason.DISCARDED);
                            le.discard();
                        } else if (ent != null) {
                            // Any other entity found is discarded without a health change.
                            ent.discard();
                        }
                    }
                }
            }
        });
    }

    /**
     * Carries no data. Its arrival on a client is what triggers handleOpenScreen.
     */
    public record OpenScreenPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenScreenPayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(MODID, "open_screen")
        );
        /**
         * The encoder writes zero bytes, and the decoder returns a new empty instance.
         */
        public static final StreamCodec<ByteBuf, OpenScreenPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {},
                (buf) -> new OpenScreenPayload()
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // --- Asset Syncing/Downloading Protocol ---

    public record AssetRequestPayload(byte assetType, String assetId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AssetRequestPayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(MODID, "asset_request")
        );
        /**
         * Layout: one type byte, which getAssetDir maps as 0 sounds, 1 meshes and 2 textures,
         * followed by the id as a writeString string.
         */
        public static final StreamCodec<ByteBuf, AssetRequestPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeByte(payload.assetType);
                    writeString(buf, payload.assetId);
                },
                (buf) -> new AssetRequestPayload(buf.readByte(), readString(buf))
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * One slice of an asset file. chunkIndex counts from 0, and totalChunks is the same for every
     * slice of one asset; handleAssetData compares the two to know when the set is complete.
     */
    public record AssetDataPayload(byte assetType, String assetId, String extension, int chunkIndex, int totalChunks, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AssetDataPayload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(MODID, "asset_data")
        );
        public static final StreamCodec<ByteBuf, AssetDataPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeByte(payload.assetType);
                    writeString(buf, payload.assetId);
                    writeString(buf, payload.extension);
                    // Chunk index and count travel as two-byte shorts read back with readShort,
                    // and the data carries a four-byte length prefix.
                    buf.writeShort(payload.chunkIndex);
                    buf.writeShort(payload.totalChunks);
                    buf.writeInt(payload.data.length);
                    buf.writeBytes(payload.data);
                },
                (buf) -> {
                    byte type = buf.readByte();
                    String id = readString(buf);
                    String ext = readString(buf);
                    int chunkIdx = buf.readShort();
                    int totalChunks = buf.readShort();
                    int len = buf.readInt();
                    byte[] data = new byte[len];
                    buf.readBytes(data);
                    return new AssetDataPayload(type, id, ext, chunkIdx, totalChunks, data);
                }
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client-side reassembly buffers, keyed "type:id" and mapping each chunk index to its bytes;
     * an entry is removed once its chunks are joined. The key does not include the sender, so
     * chunks of one asset from two senders share one entry.
     */
    private static final Map<String, Map<Integer, byte[]>> INCOMING_ASSET_CHUNKS = new ConcurrentHashMap<>();
    /** Assets ("type:id") the server has asked the other clients for; only their answers are relayed. */
    private static final java.util.Set<String> REQUESTED_ASSETS = ConcurrentHashMap.newKeySet();
    /**
     * Six worker threads for asset file IO and relaying, all named ScriptBuilder-AssetIO. As
     * daemon threads they do not keep the JVM alive, and they run one step below normal priority.
     */
    private static final ExecutorService ASSET_IO_POOL = Executors.newFixedThreadPool(6, r -> {
        Thread t = new Thread(r, "ScriptBuilder-AssetIO");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * Runs off the network thread on both sides. If the asset exists locally, it is sent back in
     * 64 KiB chunks toward whoever asked. If not, a server records the request and forwards it to
     * every other player, while a client that lacks it sends nothing.
     */
    private static void handleAssetRequest(AssetRequestPayload payload, IPayloadContext context) {
        ASSET_IO_POOL.submit(() -> {
            try {
                // First try finding the asset locally
                byte[] fileBytes = findLocalAssetBytes(payload.assetType(), payload.assetId());

                // Determine file extension
                String ext = findLocalAssetExt(payload.assetType(), payload.assetId());

                // A zero-length file counts as missing here, and findLocalAssetFile already skips
                // empty files.
                if (fileBytes != null && ext != null && fileBytes.length > 0) {
                    // Slice into chunks
                    final int chunkSize = 65536; // 64 KiB
                    // Ceiling division: a 150,000-byte file gives (150000 + 65535) / 65536 = 3
                    // chunks of 65,536, 65,536 and 18,928 bytes.
                    int totalChunks = (fileBytes.length + chunkSize - 1) / chunkSize;
                    if (totalChunks <= 0) totalChunks = 1;

                    for (int i = 0; i < totalChunks; i++) {
                        int offset = i * chunkSize;
                        // Math.min trims the last slice to what remains: for i = 2 above, 150000 -
                        // 131072 = 18928 bytes.
                        int len = Math.min(chunkSize, fileBytes.length - offset);
                        byte[] chunk = new byte[len];
                        System.arraycopy(fileBytes, offset, chunk, 0, len);

                        AssetDataPayload chunkPayload = new AssetDataPayload(
                                payload.assetType(),
                                payload.assetId(),
                                ext,
                                i,
                                totalChunks,
                                chunk
                        );

                        // Serverbound means the server is handling a client's request, so the
                        // answer goes to that client. Otherwise the server asked this client, so
                        // the answer goes back to the server.
                        if (context.flow().isServerbound()) {
                            // Client asked server -> server sends to the requesting client
                            Player playerEntity = context.player();
                            if (playerEntity instanceof ServerPlayer sp) {
                                PacketDistributor.sendToPlayer(sp, chunkPayload);
                            }
                        } else {
                            // Server asked client -> client sends to the server
                            PacketDistributor.sendToServer(chunkPayload);
                        }
                    }
                } else {
                    // Asset is missing locally. If it's a serverbound request being handled by server,
                    // forward the request to all other clients.
                    if (context.flow().isServerbound()) {
                        // The key is recorded before the request goes out so that handleAssetData
                        // will relay the answers; a request for texture "sky" records "2:sky".
                        if (context.player() != null && context.player().getServer() != null) {
                            REQUESTED_ASSETS.add(payload.assetType() + ":" + payload.assetId());
                            // The requester is skipped, since it lacks the asset; every other
                            // player receives the same request payload.
                            for (ServerPlayer sp : context.player().getServer().getPlayerList().getPlayers()) {
                                if (!sp.getUUID().equals(context.player().getUUID())) {
                                    PacketDistributor.sendToPlayer(sp, payload);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Has two roles, chosen by direction. On the server, answer chunks are relayed to other
     * players only if the asset was requested. On a client, chunks are collected and, once all
     * have arrived, saved to disk.
     */
    private static void handleAssetData(AssetDataPayload payload, IPayloadContext context) {
        if (context.flow().isServerbound()) {
            // Client sent asset (streaming) that the server asked for: forward it to all other players
            context.enqueueWork(() -> {
                String key = payload.assetType() + ":" + payload.assetId();
                // Chunks for an asset not in REQUESTED_ASSETS are dropped, so only answers to a
                // forwarded request reach other players.
                if (!REQUESTED_ASSETS.contains(key)) return;
                // The key is cleared when the chunk with the last index arrives: with 3 chunks,
                // index 2 >= 3 - 1 removes it. Later chunks for that asset are then dropped until
                // it is requested again.
                if (payload.chunkIndex() >= payload.totalChunks() - 1) REQUESTED_ASSETS.remove(key);
                // The relay goes to every player except the sender, including the player that
                // first asked.
                if (context.player() != null && context.player().getServer() != null) {
                    for (ServerPlayer sp : context.player().getServer().getPlayerList().getPlayers()) {
                        if (!sp.getUUID().equals(context.player().getUUID())) {
                            PacketDistributor.sendToPlayer(sp, payload);
                        }
                    }
                }
            });
        } else {
            // Run assembly on dedicated worker thread to avoid locking the main client thread
            ASSET_IO_POOL.submit(() -> {
                try {
                    String key = payload.assetType() + ":" + payload.assetId();
                    // computeIfAbsent creates the per-asset map atomically, so pool threads
                    // handling chunks of one asset at the same time all add to a single map.
                    Map<Integer, byte[]> chunks = INCOMING_ASSET_CHUNKS.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
                    // A repeated index overwrites the earlier bytes and does not raise the count.
                    chunks.put(payload.chunkIndex(), payload.data());

                    // Check if all chunks arrived
                    if (chunks.size() >= payload.totalChunks()) {
                        // Assemble chunk buffers
                        int totalSize = 0;
                        // Reached once the number of distinct indices meets totalChunks. Sizes are
                        // summed over indices 0 to totalChunks - 1, and a missing index adds
                        // nothing; for example, 65,536 + 65,536 + 18,928 = 150,000 bytes.
                        for (int i = 0; i < payload.totalChunks(); i++) {
                            byte[] c = chunks.get(i);
                            if (c != null) totalSize += c.length;
                        }
                        byte[] fullData = new byte[totalSize];
                        int offset = 0;
                        // Slices are copied in index order, not arrival order, so the file is
                        // rebuilt in order regardless of how the chunks arrived.
                        for (int i = 0; i < payload.totalChunks(); i++) {
                            byte[] c = chunks.get(i);
                            if (c != null) {
                                System.arraycopy(c, 0, fullData, offset, c.length);
                                offset += c.length;
                            }
                        }

                        // Clean up
                        INCOMING_ASSET_CHUNKS.remove(key);

                        // Write to storage on disk
                        saveReceivedAsset(payload.assetType(), payload.assetId(), payload.extension(), fullData);
                    }
                } catch (Throwable ignored) {}
            });
        }
    }

    // Local asset resolution

    private static File getAssetDir(byte type) {
        // Paths are relative to the process working directory. Type 0 maps to sounds, 1 to meshes,
        // 2 to textures, and any other byte to the base directory itself.
        File baseDir = new File("scriptbuilder");
        return switch (type) {
            case 0 -> new File(baseDir, "sounds");
            case 1 -> new File(baseDir, "meshes");
            case 2 -> new File(baseDir, "textures");
            default -> baseDir;
        };
    }

    /**
     * Returns the first non-empty regular file for the id, or null when nothing matches. It tries
     * each candidate extension in order and, for each extension, the sanitized name before the raw
     * one.
     */
    private static File findLocalAssetFile(byte type, String rawId) {
        // Every character other than letters, digits, underscore, dot and hyphen becomes "_"; for
        // example, "sfx/hit 1" becomes "sfx_hit_1".
        String clean = rawId.replaceAll("[^a-zA-Z0-9_.-]", "_");
        File dir = getAssetDir(type);
        // Creates the asset directory as a side effect, even when the lookup finds nothing.
        if (!dir.exists()) dir.mkdirs();

        // Probe exact extensions
        String[] exts;
        // The empty extension comes first, so an id that already ends in its extension, such as
        // "boom.ogg", matches before ".ogg" is appended.
        switch (type) {
            case 0 -> exts = new String[]{"", ".ogg", ".wav", ".mp3"};
            case 1 -> exts = new String[]{"", ".mesh", ".obj"};
            case 2 -> exts = new String[]{"", ".png", ".jpg"};
            default -> exts = new String[]{""};
        }

        // The raw name is only probed when it cannot leave the asset directory
        boolean rawSafe = rawId.indexOf('/') < 0 && rawId.indexOf('\\') < 0;
        for (String ext : exts) {
            File f = new File(dir, clean + ext);
            if (f.exists() && f.isFile() && f.length() > 0) return f;
            // also try plain name if clean name differs
            if (rawSafe) {
                // For "sfx/hit 1" rawSafe is false, so only "sfx_hit_1" plus each extension is
                // probed. For "hit 1" the raw names, such as "hit 1.wav", are tried as well.
                File fRaw = new File(dir, rawId + ext);
                if (fRaw.exists() && fRaw.isFile() && fRaw.length() > 0) return fRaw;
            }
        }

        return null;
    }

    /**
     * Reads the whole file into memory, and returns null when no file is found or reading throws.
     */
    private static byte[] findLocalAssetBytes(byte type, String rawId) {
        try {
            File f = findLocalAssetFile(type, rawId);
            if (f == null || !f.exists()) return null;
            return Files.readAllBytes(f.toPath());
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns the extension, including its dot, from the found file's name. A per-type default is
     * used when no file is found or the name has no dot: a sound id "boom" found as a file named
     * "boom" yields ".ogg".
     */
    private static String findLocalAssetExt(byte type, String rawId) {
        File f = findLocalAssetFile(type, rawId);
        if (f != null) {
            String name = f.getName();
            // lastIndexOf keeps only the final extension, so "a.b.png" yields ".png".
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                return name.substring(dot);
            }
        }
        // fallback default extensions
        return switch (type) {
            case 0 -> ".ogg";
            case 1 -> ".mesh";
            case 2 -> ".png";
            default -> "";
        };
    }

    /**
     * Writes a completed asset into its type directory, then passes the raw id and bytes to
     * ClientPayloadHandler.handleAssetResponseClient. It is called from an ASSET_IO_POOL thread,
     * so that handler also runs there.
     */
    private static void saveReceivedAsset(byte type, String rawId, String ext, byte[] data) {
        try {
            File dir = getAssetDir(type);
            if (!dir.exists()) dir.mkdirs();

            // Uses the same sanitizing as findLocalAssetFile, so a later lookup of the same id
            // finds the saved name.
            String clean = rawId.replaceAll("[^a-zA-Z0-9_.-]", "_");
            ext = ext.replaceAll("[^a-zA-Z0-9_.-]", "_");
            // An extension without a dot gains one, so "png" becomes ".png". An empty extension
            // stays empty, and the file is named by the id alone.
            if (!ext.startsWith(".") && !ext.isEmpty()) {
                ext = "." + ext;
            }
            File target = new File(dir, clean + ext);

            // Files.write with no options creates or truncates, so an existing cached file with
            // the same name is replaced.
            Files.write(target.toPath(), data);
            System.out.println("[AssetSync] Received and cached missing asset: " + target.getAbsolutePath() + " (" + data.length + " bytes)");

            // Notify the client that the asset is available
            ClientPayloadHandler.handleAssetResponseClient(type, rawId, data);
        } catch (Throwable t) {
            // Any failure, including one thrown by the handler call above, is printed to stderr
            // and not rethrown.
            System.err.println("[AssetSync] Failed to save received asset: " + t.getMessage());
        }
    }

    // --- Handlers ---
    
    private static void handleOpenScreen(OpenScreenPayload payload, IPayloadContext context) {
        // Opens the editor on the client main thread, where the client handler runs.
        context.enqueueWork(() -> {
            ClientPayloadHandler.handleOpenEditorClient();
        });
    }

    /**
     * On the server, relays a frame to every other player, but only when its playerId is the
     * sender's own UUID. On a client, passes the frame to handleFDFrameClient.
     */
    private static void handleFDFrame(FDFramePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.flow().isServerbound()) {
                // Server -> Broadcast the sender's own frames to other clients
                if (context.player() != null && context.player().getServer() != null && payload.playerId().equals(context.player().getUUID())) {
                    // The sender is skipped by comparing against payload.playerId(), which the
                    // check above made equal to the sender's UUID.
                    for (ServerPlayer sp : context.player().getServer().getPlayerList().getPlayers()) {
                        if (!sp.getUUID().equals(payload.playerId())) {
                            PacketDistributor.sendToPlayer(sp, payload);
                        }
                    }
                }
            } else {
                // Client -> Handle received frame data
                ClientPayloadHandler.handleFDFrameClient(payload);
            }
        });
    }

    /**
     * Acts only on the server: it stores or replaces the sender's script when the payload's UUID
     * matches the sender. The script is not relayed from here, and clientbound copies are ignored.
     */
    private static void handleRunScript(RunScriptPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A payload naming another player's UUID is ignored, so each client can set only its
            // own entry; the stored name is taken from the payload as sent.
            if (context.flow().isServerbound() && context.player() != null && payload.playerId().equals(context.player().getUUID())) {
                // Server -> Store the sender's active script
                ACTIVE_SCRIPTS.put(payload.playerId(), new PlayerScriptRecord(payload.playerName(), payload.script()));
            }
        });
    }

    /**
     * On the server, removes the sender's entry from ACTIVE_SCRIPTS and relays the reset to every
     * other player. On a client, passes the player's UUID to handleResetPlayerClient.
     */
    private static void handleResetPlayer(ResetPlayerPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A request naming a UUID other than the sender's returns before anything is removed
            // or relayed.
            if (context.flow().isServerbound()) {
                // Server -> Clear the sender's stored script and broadcast its reset to all other clients
                if (context.player() == null || !payload.playerId().equals(context.player().getUUID())) return;
                ACTIVE_SCRIPTS.remove(payload.playerId());
                if (context.player() != null && context.player().getServer() != null) {
                    for (ServerPlayer sp : context.player().getServer().getPlayerList().getPlayers()) {
                        if (!sp.getUUID().equals(payload.playerId())) {
                            PacketDistributor.sendToPlayer(sp, payload);
                        }
                    }
                }
            } else {
                // Client -> Dispose local execution sandbox of remote player
                ClientPayloadHandler.handleResetPlayerClient(payload.playerId());
            }
        });
    }

    private static void handlePlayerInput(PlayerInputPayload payload, IPayloadContext context) {
        // Input payloads are accepted but not processed
    }
}
