/*
 * Loads animation data on demand. getSequence turns an id into a file path and parses the XML with
 * the JDK's DOM parser. It takes the first KeyframeSequence item anywhere in the tree, builds
 * Keyframes from that item's direct Keyframe children, and reads Poses recursively from nested
 * Pose items. Properties are read by name through property and text, each with a fallback, so a
 * missing property takes a default rather than failing. Only successful loads are stored; a
 * missing or unparseable file returns null and is tried again on the next call.
 */
package com.garroTo.roblox.animation;

import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.services.RobloxAssetCache;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Cache of animation assets by id. Each id is loaded once from
 * {@code <gameDirectory>/scriptbuilder/animations/<id>.rbxmx}, the XML model format holding a
 * KeyframeSequence item with Keyframe items and nested Pose items.
 */
public class RobloxAnimationCache {
    private static final RobloxAnimationCache INSTANCE = new RobloxAnimationCache();

    /** Token values of the model format's PoseEasingStyle and PoseEasingDirection. */
    private static final String[] POSE_EASING_STYLES = {"Linear", "Constant", "Elastic", "Cubic", "Bounce", "CubicV2"};
    /**
     * token maps a numeric value to the name at that index, so 2 reads as InOut; reordering either
     * array changes how stored numbers decode.
     */
    private static final String[] POSE_EASING_DIRECTIONS = {"In", "Out", "InOut"};

    /**
     * Holds only sequences that loaded successfully, keyed by the parsed numeric id rather than by
     * the id string.
     */
    private final Map<Long, KeyframeSequence> sequences = new ConcurrentHashMap<>();

    public static RobloxAnimationCache getInstance() {
        return INSTANCE;
    }

    /**
     * The sequence for an animation id (rbxassetid://N or N); null when the id is unreadable or
     * there is no file for it, or the file can't be parsed.
     */
    public KeyframeSequence getSequence(String animationId) {
        long id = RobloxAssetCache.parseAssetId(animationId);
        // Ids of zero or below are treated as unreadable and never touch the disk.
        if (id <= 0) return null;
        KeyframeSequence cached = sequences.get(id);
        if (cached != null) return cached;
        File file = new File(net.minecraft.client.Minecraft.getInstance().gameDirectory, "scriptbuilder/animations/" + id + ".rbxmx");
        // A missing file returns null without caching anything, so a file added later is picked up
        // on the next call.
        if (!file.isFile()) return null;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            // findItem searches depth first from the root, so the first KeyframeSequence in
            // document order is used.
            Element item = findItem(root, "KeyframeSequence");
            if (item == null) return null;
            KeyframeSequence seq = new KeyframeSequence();
            seq.setName(text(item, "Name", "KeyframeSequence"));
            // Loop defaults to true when the property is absent, and Boolean.parseBoolean reads
            // any value other than "true" (in any case) as false.
            seq.setLoop(Boolean.parseBoolean(text(item, "Loop", "true")));
            for (Element kfItem : childItems(item, "Keyframe")) {
                // A Time value that does not parse as a float throws, and the whole file is
                // rejected.
                Keyframe kf = new Keyframe(Float.parseFloat(text(kfItem, "Time", "0")));
                kf.setName(text(kfItem, "Name", "Keyframe"));
                for (Element poseItem : childItems(kfItem, "Pose")) kf.addPose(readPose(poseItem));
                seq.addKeyframe(kf);
            }
            // The sequence is cached only after every keyframe has been read.
            sequences.put(id, seq);
            return seq;
        } catch (Exception e) {
            System.err.println("[RobloxAnimationCache] Could not read " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static Pose readPose(Element item) {
        // A Pose without a CFrame property gets the identity frame.
        Pose pose = new Pose(text(item, "Name", "Pose"), readCFrame(property(item, "CFrame")));
        pose.setWeight(Float.parseFloat(text(item, "Weight", "1")));
        // Style and direction may be stored as names or as numeric tokens; token converts a number
        // to its name before fromString runs.
        pose.setEasingStyle(EasingHelper.EasingStyle.fromString(token(text(item, "EasingStyle", "Linear"), POSE_EASING_STYLES)));
        pose.setEasingDirection(EasingHelper.EasingDirection.fromString(token(text(item, "EasingDirection", "In"), POSE_EASING_DIRECTIONS)));
        // Nested poses are read recursively and attached to this pose; the caller adds only the
        // top-level poses to the keyframe.
        for (Element sub : childItems(item, "Pose")) readPose(sub).setParent(pose);
        return pose;
    }

    private static CFrame readCFrame(Element cf) {
        if (cf == null) return CFrame.IDENTITY;
        // Tags that are missing keep the identity values in v: a CFrame element with only X = 3
        // gives position (3, 0, 0) with no rotation.
        String[] tags = {"X", "Y", "Z", "R00", "R01", "R02", "R10", "R11", "R12", "R20", "R21", "R22"};
        double[] v = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1};
        for (int i = 0; i < tags.length; i++) {
            Element e = child(cf, tags[i]);
            if (e != null) v[i] = Double.parseDouble(e.getTextContent().trim());
        }
        return new CFrame(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
    }

    /** A token number becomes its enum name; a name stays as it is. */
    private static String token(String value, String[] names) {
        try {
            int i = Integer.parseInt(value.trim());
            // A number outside the range, such as 7 for styles, passes through unchanged as the
            // string "7".
            return i >= 0 && i < names.length ? names[i] : value;
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private static Element findItem(Element e, String className) {
        // Only elements tagged Item whose class attribute equals the name match, and each element
        // is tested before its descendants.
        if ("Item".equals(e.getTagName()) && className.equals(e.getAttribute("class"))) return e;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c) {
                Element found = findItem(c, className);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static java.util.List<Element> childItems(Element item, String className) {
        java.util.List<Element> out = new java.util.ArrayList<>();
        for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Scans direct children only, in document order; deeper items are left to recursive
            // callers such as readPose.
            if (n instanceof Element c && "Item".equals(c.getTagName()) && className.equals(c.getAttribute("class"))) out.add(c);
        }
        return out;
    }

    private static Element child(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c && tag.equals(c.getTagName())) return c;
        }
        return null;
    }

    /** The item's property element with this name, whatever its type tag. */
    private static Element property(Element item, String name) {
        Element props = child(item, "Properties");
        if (props == null) return null;
        for (Node n = props.getFirstChild(); n != null; n = n.getNextSibling()) {
            // The first child whose name attribute matches wins.
            if (n instanceof Element c && name.equals(c.getAttribute("name"))) return c;
        }
        return null;
    }

    private static String text(Element item, String name, String fallback) {
        Element p = property(item, name);
        // Whitespace around the value is trimmed before the caller parses it.
        return p != null ? p.getTextContent().trim() : fallback;
    }
}
