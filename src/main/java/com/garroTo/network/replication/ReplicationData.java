/*
 * Defines plain, mutable holders for replicated state: parts with mesh and material data,
 * billboards carrying lists of text and image labels, screen GUI text, and sounds. Each holder is
 * a public static nested class with public fields and inline defaults, so a new instance is usable
 * before any field is assigned. The outer class only groups these types.
 */
package com.garroTo.network.replication;

import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * ReplicationData holds the serialized state for workspace replication.
 */
public final class ReplicationData {

    /**
     * The constructor fills in the mesh and material fields, so only cframe, size and
     * meshScale/meshOffset replacements need assigning; colorRgb, transparency and shape start at
     * zero.
     */
    public static class SyncedPartData {
        public CFrame cframe;
        public Vector3 size;
        public int colorRgb;
        public float transparency;
        public byte shape;
        public String meshType;
        public String meshId;
        public String textureId;  
        public Vector3 meshScale; 
        public Vector3 meshOffset;
        public String material;   // Part material name

        public SyncedPartData() {
            this.meshType = "";
            this.meshId = "";
            this.textureId = "";
            this.meshScale = Vector3.ONE;
            this.meshOffset = Vector3.ZERO;
            this.material = "SmoothPlastic";
        }
    }

    public static class SyncedTextLabelData {
        public String text = "";
        public int textColor = -1;
        public int strokeColor = -16777216;
        public float strokeTransparency = 1.0f;
        public float textTransparency = 0.0f;
        public String font = "SourceSans";
        public int textSize = 14;
        public boolean isTextScaled = false;
        public float rotation = 0.0f;
    }

    public static class SyncedImageLabelData {
        public String image = "";
        public int imageColorRgb = -1;
        public float imageTransparency = 0.0f;
        public float rotation = 0.0f;
        public float width = 1.0f;
        public float height = 1.0f;
    }

    /**
     * worldCFrame starts null, while the two label lists are final and always present, so labels
     * are added to the existing lists rather than by replacing them.
     */
    public static class SyncedBillboardData {
        public CFrame worldCFrame;
        public Vector3 extentsOffset = Vector3.ZERO;
        public float width = 2.0f;
        public float height = 1.0f;
        public boolean alwaysOnTop = true;
        public float rotation = 0.0f;
        public final List<SyncedTextLabelData> labels = new ArrayList<>();
        public final List<SyncedImageLabelData> imageLabels = new ArrayList<>();
    }

    /**
     * posX, posY, sizeX and sizeY have no initializer and therefore start at zero; both alignment
     * strings default to "Center".
     */
    public static class SyncedScreenGuiData {
        public String text = "";
        public int textColor = -1;
        public int strokeColor = 0;
        public float strokeTransparency = 1.0f;
        public int bgColor = 0;
        public float bgTransparency = 1.0f;
        public float posX, posY;
        public float sizeX, sizeY;
        public String font = "SourceSans";
        public int textSize = 14;
        public boolean isTextScaled = false;
        public String textXAlignment = "Center";
        public String textYAlignment = "Center";
    }
    
    /**
     * soundKey and soundId are separate strings, both empty by default; posX, posY and posZ start
     * at zero, and minDistance defaults below maxDistance (10 versus 100).
     */
    public static class SyncedSoundData {
        public String soundKey = "";
        public String soundId = "";
        public float volume = 1.0f;
        public float pitch = 1.0f;
        public boolean looped = false;
        public boolean isPlaying = false;
        public boolean is3D = false;
        public float posX, posY, posZ;
        public float minDistance = 10.0f;
        public float maxDistance = 100.0f;
    }

    /**
     * The private constructor keeps the outer class from being instantiated, since only its nested
     * types carry data.
     */
    private ReplicationData() {}
}
