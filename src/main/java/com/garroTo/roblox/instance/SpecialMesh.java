/*
 * Stores a mesh description for its parent: a mesh type name, scale and offset vectors, and mesh
 * and texture ids, each replaced by its default when set to null.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.Vector3;

public class SpecialMesh extends Instance {

    /**
     * Defaults describe a plain mesh: type Brick, unit scale, no offset and empty ids.
     */
    private String meshType = "Brick";
    private Vector3 scale = new Vector3(1, 1, 1);
    private Vector3 offset = Vector3.ZERO;
    private String meshId = "";
    private String textureId = "";

    public SpecialMesh() { super("SpecialMesh"); }

    public String getMeshType() { return meshType; }
    public void setMeshType(String meshType) { this.meshType = meshType != null ? meshType : "Brick"; }

    public Vector3 getScale() { return scale; }
    public void setScale(Vector3 scale) { this.scale = scale != null ? scale : new Vector3(1, 1, 1); }

    public Vector3 getOffset() { return offset; }
    public void setOffset(Vector3 offset) { this.offset = offset != null ? offset : Vector3.ZERO; }

    public String getMeshId() { return meshId; }
    public void setMeshId(String meshId) { this.meshId = meshId != null ? meshId : ""; }

    public String getTextureId() { return textureId; }
    public void setTextureId(String textureId) { this.textureId = textureId != null ? textureId : ""; }

    @Override
    protected void copyPropertiesTo(Instance target) {
        super.copyPropertiesTo(target);
        // Values pass through the target's own setters, so a clone treats null the same way a
        // script call would, and every field is carried over.
        if (target instanceof SpecialMesh sm) {
            sm.setMeshType(getMeshType());
            sm.setScale(getScale());
            sm.setOffset(getOffset());
            sm.setMeshId(getMeshId());
            sm.setTextureId(getTextureId());
        }
    }
}
