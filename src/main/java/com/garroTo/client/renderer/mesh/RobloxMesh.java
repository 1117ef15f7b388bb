/*
 * Loads triangle meshes from raw bytes or files, and builds procedural sphere and cylinder meshes.
 * Each mesh is held as a vertex list plus an index array, where each three indices form one
 * triangle. Bytes flow through parse, which inflates GZIP data and then picks a reader from the
 * ASCII header: a text reader for version 1.00 or a little-endian binary reader for version 2.00.
 * Every failure path logs to standard error and returns null rather than throwing, and both
 * readers flip the V texture coordinate to 1 - v. Procedural shapes are built on demand by the
 * create methods, or shared as lazily built instances through the synchronized getters.
 */
package com.garroTo.client.renderer.mesh;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class RobloxMesh {
    /**
     * Position, normal and texture coordinate of one vertex; parsed and procedural meshes fill all
     * eight fields.
     */
    public record Vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v) {}

    private final List<Vertex> vertices;
    private final int[] indices;

    /**
     * Stores the given list and array as they are; the getters hand back these same objects, so a
     * change made by one caller is seen by every holder of this mesh.
     */
    public RobloxMesh(List<Vertex> vertices, int[] indices) {
        this.vertices = vertices;
        this.indices = indices;
    }

    public List<Vertex> getVertices() {
        return vertices;
    }

    public int[] getIndices() {
        return indices;
    }

    /**
     * Gives null for a null, missing or zero-length file, when reading or parsing throws, and when
     * parse itself returns null.
     */
    public static RobloxMesh load(File file) {
        if (file == null || !file.exists() || file.length() == 0) {
            return null;
        }

        try {
            byte[] data = Files.readAllBytes(file.toPath());
            return parse(data);
        } catch (Exception e) {
            System.err.println("[RobloxMesh] Failed to load " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * At least 16 bytes are needed before any check, which also keeps the two-byte GZIP test in
     * range.
     */
    public static RobloxMesh parse(byte[] rawData) {
        if (rawData == null || rawData.length < 16) return null;

        // 1. Decompress if it's a GZIP file (magic bytes 0x1F 0x8B)
        if (rawData[0] == (byte) 0x1f && rawData[1] == (byte) 0x8b) {
            // The inflated bytes replace rawData, so the header test below sees the decompressed
            // content; a truncated or corrupt stream logs and returns null.
            try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(rawData))) {
                rawData = gis.readAllBytes();
            } catch (Exception e) {
                System.err.println("[RobloxMesh] GZIP decompression failed: " + e.getMessage());
                return null;
            }
        }

        // Only the first 32 bytes, or fewer for short data, are decoded; Math.min keeps an
        // inflated payload shorter than 32 bytes from throwing.
        String header = new String(rawData, 0, Math.min(rawData.length, 32), StandardCharsets.US_ASCII);
        if (header.startsWith("version 1.00")) {
            return parseVersion1(rawData);
        } else if (header.startsWith("version 2.00")) {
            return parseVersion2(rawData);
        }

        System.err.println("[RobloxMesh] Unknown mesh header: " + header);
        return null;
    }

    /**
     * Reads the text format: a header line, a count line, then vertices as runs of three bracketed
     * groups. Each vertex gets its own index in order, so vertices 0, 1, 2 form the first
     * triangle, 3, 4, 5 the second, and so on. Any number-format or array-index error is caught
     * below and becomes null.
     */
    private static RobloxMesh parseVersion1(byte[] data) {
        try {
            String text = new String(data, StandardCharsets.US_ASCII);
            // The reader is used only for the first two lines; bracket matching runs on the full
            // decoded text instead.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.US_ASCII));
            
            reader.readLine(); // skip header

            String line2 = reader.readLine();
            if (line2 == null) return null;

            // The vertex count line is only validated; vertices are read until the data runs out
            Integer.parseInt(line2.trim());
            
            // The vertices are wrapped in `[...]` arrays:
            // [v1.x,v1.y,v1.z][v1.nx,v1.ny,v1.nz][v1.u,v1.v,1]
            Pattern bracketPattern = Pattern.compile("\\[([^\\]]+)\\]");
            // Bracket matching runs only on the text after the count line's characters.
            Matcher m = bracketPattern.matcher(text.substring(text.indexOf(line2) + line2.length()));

            List<Vertex> vertices = new ArrayList<>();
            List<Integer> indices = new ArrayList<>();
            int vertIndex = 0;

            // Each pass takes three matches in the order position, normal, texture; a trailing set
            // of fewer than three groups ends the loop without adding a vertex. Example:
            // [1,2,3][0,1,0][0.25,0.75,0] gives position (1,2,3), normal (0,1,0), u 0.25 and v 1 -
            // 0.75 = 0.25.
            while (m.find()) {
                String posStr = m.group(1);
                if (!m.find()) break;
                String normStr = m.group(1);
                if (!m.find()) break;
                String uvStr = m.group(1);

                // A group with too few comma fields (three needed for position and normal, two for
                // texture) throws an index error, which the catch turns into null.
                String[] pos = posStr.split(",");
                String[] norm = normStr.split(",");
                String[] uv = uvStr.split(",");

                float x = Float.parseFloat(pos[0].trim());
                float y = Float.parseFloat(pos[1].trim());
                float z = Float.parseFloat(pos[2].trim());

                float nx = Float.parseFloat(norm[0].trim());
                float ny = Float.parseFloat(norm[1].trim());
                float nz = Float.parseFloat(norm[2].trim());

                float u = Float.parseFloat(uv[0].trim());
                float v = 1.0f - Float.parseFloat(uv[1].trim()); // Flip V

                vertices.add(new Vertex(x, y, z, nx, ny, nz, u, v));
                indices.add(vertIndex++);
            }

            // Unboxes the index list into the int array the constructor takes.
            int[] idxArray = new int[indices.size()];
            for (int i = 0; i < indices.size(); i++) {
                idxArray[i] = indices.get(i);
            }

            return new RobloxMesh(vertices, idxArray);
        } catch (Exception e) {
            System.err.println("[RobloxMesh] Error parsing v1.00 mesh: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the binary format: after the text line comes a little-endian header holding its own
     * size, the byte size of each vertex and face record, and the vertex and face counts. The
     * records follow where the header ends.
     */
    private static RobloxMesh parseVersion2(byte[] data) {
        try {
            // Find first line end
            int offset = 0;
            while (offset < data.length && data[offset] != '\n') offset++;
            // Steps past the newline; if there is none, offset ends at data.length + 1, wrap
            // throws, and the catch returns null.
            offset++; // skip \n

            ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // The masks read the short and the two bytes as unsigned, so a size byte of 0xFF means
            // 255, not -1.
            int headerSize = buffer.getShort() & 0xFFFF;
            int vertexSize = buffer.get() & 0xFF;
            int faceSize = buffer.get() & 0xFF;
            int numVertices = buffer.getInt();
            int numFaces = buffer.getInt();

            // Buffer positions are absolute in the array; the header starts after the text line
            buffer.position(offset + headerSize);

            long available = buffer.remaining();
            // Longs keep large counts from overflowing, and a record size of zero counts as one
            // byte so it cannot hide huge counts. Example: 100 vertices of 40 bytes plus 50 faces
            // of 12 bytes need 4600 bytes.
            long required = (long) numVertices * Math.max(vertexSize, 1) + (long) numFaces * Math.max(faceSize, 1);
            // Negative counts or too little data throw here, and the catch logs and returns null.
            if (numVertices < 0 || numFaces < 0 || required > available) {
                throw new IllegalArgumentException("vertex/face counts (" + numVertices + ", " + numFaces
                        + ") exceed mesh data size (" + available + " bytes)");
            }
            
            List<Vertex> vertices = new ArrayList<>(numVertices);
            
            // Nine floats (36 bytes) are read per vertex; jumping to startPos + vertexSize skips
            // any extra bytes, so a 40-byte record leaves 4 bytes unread.
            for (int i = 0; i < numVertices; i++) {
                int startPos = buffer.position();
                
                float x = buffer.getFloat();
                float y = buffer.getFloat();
                float z = buffer.getFloat();

                float nx = buffer.getFloat();
                float ny = buffer.getFloat();
                float nz = buffer.getFloat();

                float u = buffer.getFloat();
                float v = 1.0f - buffer.getFloat(); // Flip V
                buffer.getFloat(); // unused float

                buffer.position(startPos + vertexSize);

                vertices.add(new Vertex(x, y, z, nx, ny, nz, u, v));
            }

            int[] indices = new int[numFaces * 3];
            int idx = 0;
            // Each face yields three int indices, and a faceSize above 12 skips the rest of the
            // record. The indices are stored without being checked against the vertex count.
            for (int i = 0; i < numFaces; i++) {
                int startPos = buffer.position();
                indices[idx++] = buffer.getInt();
                indices[idx++] = buffer.getInt();
                indices[idx++] = buffer.getInt();
                buffer.position(startPos + faceSize);
            }

            return new RobloxMesh(vertices, indices);
        } catch (Exception e) {
            System.err.println("[RobloxMesh] Error parsing v2.00 mesh: " + e.getMessage());
            return null;
        }
    }

    // ── Shared procedural meshes for standard part shapes ──
    private static RobloxMesh UV_SPHERE_INSTANCE = null;
    private static RobloxMesh CYLINDER_Y_INSTANCE = null;
    private static RobloxMesh CYLINDER_X_INSTANCE = null;

    /**
     * Builds the shared sphere on the first call, and synchronized makes concurrent first calls
     * share one instance. With 9 rings and 12 sectors it has 10 x 13 = 130 vertices and 9 x 12 x 2
     * = 216 triangles. Every caller gets the same object.
     */
    public static synchronized RobloxMesh getUvSphere() {
        if (UV_SPHERE_INSTANCE == null) {
            UV_SPHERE_INSTANCE = createUvSphere(9, 12);
        }
        return UV_SPHERE_INSTANCE;
    }

    /**
     * Keeps a separate lazily built 12-segment cylinder for each axis, guarded by the same class
     * lock as the sphere.
     */
    public static synchronized RobloxMesh getCylinder(boolean yAxis) {
        if (yAxis) {
            if (CYLINDER_Y_INSTANCE == null) {
                CYLINDER_Y_INSTANCE = createCylinder(12, true);
            }
            return CYLINDER_Y_INSTANCE;
        } else {
            if (CYLINDER_X_INSTANCE == null) {
                CYLINDER_X_INSTANCE = createCylinder(12, false);
            }
            return CYLINDER_X_INSTANCE;
        }
    }

    /**
     * Builds a unit sphere centred at the origin with rings + 1 rows of sectors + 1 vertices each.
     * The last column repeats the first position with u = 1, so the texture seam has its own
     * vertices. Normals equal positions because every point lies at distance 1.
     */
    public static RobloxMesh createUvSphere(int rings, int sectors) {
        List<Vertex> verts = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();

        for (int r = 0; r <= rings; r++) {
            float v = (float) r / rings;
            // theta runs from -pi/2 at r = 0 to pi/2 at r = rings, so row 0 is the pole at y = -1
            // and gets texture v = 1.
            double theta = (v - 0.5) * Math.PI;
            float sinT = (float) Math.sin(theta);
            float cosT = (float) Math.cos(theta);

            for (int s = 0; s <= sectors; s++) {
                float u = (float) s / sectors;
                double phi = u * 2.0 * Math.PI;
                float sinP = (float) Math.sin(phi);
                float cosP = (float) Math.cos(phi);

                float x = cosT * cosP;
                float y = sinT;
                float z = cosT * sinP;

                verts.add(new Vertex(x, y, z, x, y, z, u, 1.0f - v));
            }
        }

        // Each cell between rows r and r + 1 becomes two triangles, with rows sectors + 1 vertices
        // wide. Example with 12 sectors: cell r = 1, s = 2 uses current 15, sameRingNext 16,
        // nextRing 28 and nextRingNext 29.
        for (int r = 0; r < rings; r++) {
            for (int s = 0; s < sectors; s++) {
                int current = r * (sectors + 1) + s;
                int sameRingNext = current + 1;
                int nextRing = (r + 1) * (sectors + 1) + s;
                int nextRingNext = nextRing + 1;

                indices.add(current);
                indices.add(nextRing);
                indices.add(sameRingNext);

                indices.add(sameRingNext);
                indices.add(nextRing);
                indices.add(nextRingNext);
            }
        }

        int[] idxArr = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            idxArr[i] = indices.get(i);
        }
        return new RobloxMesh(verts, idxArr);
    }

    /**
     * Builds a closed cylinder of radius 1 running from -1 to 1 along Y or X: first the side as
     * vertex pairs, then a cap at the +1 end and one at the -1 end. Each cap has its own centre
     * and rim vertices, so the caps get flat normals. With 12 segments there are 26 side, 14 top
     * and 14 bottom vertices (54 in all) and 144 indices.
     */
    public static RobloxMesh createCylinder(int segments, boolean yAxis) {
        List<Vertex> verts = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();

        // Side part
        for (int i = 0; i <= segments; i++) {
            float u = (float) i / segments;
            double angle = u * 2.0 * Math.PI;
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);

            // Vertices are pushed in pairs, so vertex 2i is on the +1 end and 2i + 1 on the -1
            // end. The pair for i = segments repeats i = 0 with u = 1 for the texture seam.
            if (yAxis) {
                // cylinder centered at origin, height along Y, radius along X and Z
                verts.add(new Vertex(c, 1.0f, s, c, 0f, s, u, 0f)); // top
                verts.add(new Vertex(c, -1.0f, s, c, 0f, s, u, 1f)); // bottom
            } else {
                // height along X, radius along Y and Z
                verts.add(new Vertex(1.0f, c, s, 0f, c, s, u, 0f)); // right
                verts.add(new Vertex(-1.0f, c, s, 0f, c, s, u, 1f)); // left
            }
        }

        // Two triangles per side quad from neighbouring pairs; the X branch lists the same
        // vertices in the opposite order, reversing the winding relative to the Y branch.
        for (int i = 0; i < segments; i++) {
            int topLeft = i * 2;
            int bottomLeft = topLeft + 1;
            int topRight = topLeft + 2;
            int bottomRight = topLeft + 3;

            if (yAxis) {
                indices.add(topLeft);
                indices.add(topRight);
                indices.add(bottomLeft);

                indices.add(topRight);
                indices.add(bottomRight);
                indices.add(bottomLeft);
            } else {
                indices.add(topLeft);
                indices.add(bottomLeft);
                indices.add(topRight);

                indices.add(topRight);
                indices.add(bottomLeft);
                indices.add(bottomRight);
            }
        }

        // Caps
        int topCenterIdx = verts.size();
        // topCenterIdx is taken before the centre is added, so the centre sits at topCenterIdx and
        // rim vertex i at topCenterIdx + 1 + i; with 12 segments these are 26 and 27 to 39.
        if (yAxis) {
            verts.add(new Vertex(0f, 1f, 0f, 0f, 1f, 0f, 0.5f, 0.5f));
        } else {
            verts.add(new Vertex(1f, 0f, 0f, 1f, 0f, 0f, 0.5f, 0.5f));
        }

        // Rim texture coordinates map the unit circle into the square around (0.5, 0.5), so angle
        // 0 gets (1, 0.5).
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * 2.0 * Math.PI;
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);

            if (yAxis) {
                verts.add(new Vertex(c, 1f, s, 0f, 1f, 0f, 0.5f + 0.5f * c, 0.5f + 0.5f * s));
            } else {
                verts.add(new Vertex(1f, c, s, 1f, 0f, 0f, 0.5f + 0.5f * c, 0.5f + 0.5f * s));
            }
        }

        // A triangle fan from the centre. Its order differs between axes, and the bottom cap below
        // uses the opposite order to this one for each axis.
        for (int i = 0; i < segments; i++) {
            if (yAxis) {
                indices.add(topCenterIdx);
                indices.add(topCenterIdx + 2 + i);
                indices.add(topCenterIdx + 1 + i);
            } else {
                indices.add(topCenterIdx);
                indices.add(topCenterIdx + 1 + i);
                indices.add(topCenterIdx + 2 + i);
            }
        }

        // Same layout at the -1 end; with 12 segments its centre is index 40 and its rim runs from
        // 41 to 53.
        int botCenterIdx = verts.size();
        if (yAxis) {
            verts.add(new Vertex(0f, -1f, 0f, 0f, -1f, 0f, 0.5f, 0.5f));
        } else {
            verts.add(new Vertex(-1f, 0f, 0f, -1f, 0f, 0f, 0.5f, 0.5f));
        }

        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * 2.0 * Math.PI;
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);

            if (yAxis) {
                verts.add(new Vertex(c, -1f, s, 0f, -1f, 0f, 0.5f + 0.5f * c, 0.5f + 0.5f * s));
            } else {
                verts.add(new Vertex(-1f, c, s, -1f, 0f, 0f, 0.5f + 0.5f * c, 0.5f + 0.5f * s));
            }
        }

        for (int i = 0; i < segments; i++) {
            if (yAxis) {
                indices.add(botCenterIdx);
                indices.add(botCenterIdx + 1 + i);
                indices.add(botCenterIdx + 2 + i);
            } else {
                indices.add(botCenterIdx);
                indices.add(botCenterIdx + 2 + i);
                indices.add(botCenterIdx + 1 + i);
            }
        }

        int[] idxArr = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            idxArr[i] = indices.get(i);
        }
        return new RobloxMesh(verts, idxArr);
    }
}
