/*
 * A base tree node: each instance has a name, a class name, a parent link, a child list and a
 * string-keyed map of dynamic properties. Reparenting through setParent keeps both sides of the
 * link in step and fires ChildRemoved, ChildAdded and AncestryChanged, while setProperty fires
 * Changed and any per-property signal. Lookup methods search the children downward or walk the
 * parent chain upward, matching by name, by class name or through isA. Cloning builds a new object
 * of the same runtime class, copies values through the overridable copyPropertiesTo hook, and then
 * clones the subtree beneath it.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.events.RBXScriptSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.squiddev.cobalt.ValueFactory;

public class Instance {
    protected String name;
    protected String className;
    protected Instance parent;
    /**
     * Iterating over a copy-on-write list reads a snapshot, so a child that is reparented or
     * destroyed during a loop does not disturb that loop.
     */
    protected final List<Instance> children = new CopyOnWriteArrayList<>();

    public final RBXScriptSignal childAdded = new RBXScriptSignal("ChildAdded");
    public final RBXScriptSignal childRemoved = new RBXScriptSignal("ChildRemoved");
    public final RBXScriptSignal ancestryChanged = new RBXScriptSignal("AncestryChanged");
    public final RBXScriptSignal changed = new RBXScriptSignal("Changed");

    protected final Map<String, Object> dynamicProperties = new ConcurrentHashMap<>();
    /**
     * These signals are created lazily by getPropertyChangedSignal, and only setProperty fires
     * them.
     */
    private final Map<String, RBXScriptSignal> propertyChangedSignals = new ConcurrentHashMap<>();

    public void setProperty(String name, Object value) {
        if (name == null) return;
        // ConcurrentHashMap rejects null values, so a null removes the key instead; getProperty
        // then returns null for it, as it does for an unknown name.
        if (value == null) {
            dynamicProperties.remove(name);
        } else {
            dynamicProperties.put(name, value);
        }
        // Changed fires with the property name on every call, including removals and writes that
        // do not change the value.
        this.changed.fire(null, ValueFactory.valueOf(name));
        RBXScriptSignal propertyChanged = propertyChangedSignals.get(name);
        if (propertyChanged != null) propertyChanged.fire(null);
    }

    /** The signal that fires when this property is set through setProperty (where Changed fires). */
    public RBXScriptSignal getPropertyChangedSignal(String name) {
        // The signal is named after the property, and repeated calls return the same signal
        // object.
        return propertyChangedSignals.computeIfAbsent(name, RBXScriptSignal::new);
    }

    public Set<String> getPropertyNames() {
        // This is a live key view of the map, so it reflects later setProperty calls.
        return dynamicProperties.keySet();
    }

    public Object getProperty(String name) {
        if (name == null) return null;
        return dynamicProperties.get(name);
    }

    public boolean hasProperty(String name) {
        return name != null && dynamicProperties.containsKey(name);
    }

    public Instance(String className) {
        this.className = className;
        this.name = className;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The constructor starts the name equal to the class name, and a null name becomes the
        // empty string.
        this.name = name != null ? name : "";
    }

    public Instance getParent() {
        return parent;
    }

    public void setParent(Instance newParent) {
        // Reassigning the same parent is a no-op and fires no signals.
        if (this.parent == newParent) return;
        // Parenting to itself or to one of its own descendants is rejected, which keeps the tree
        // acyclic: if A is B's parent, A.setParent(B) throws.
        if (newParent != null && (newParent == this || newParent.isDescendantOf(this))) {
            throw new IllegalArgumentException("Attempt to set parent of " + name + " to " + newParent.getName() + " would result in circular reference");
        }
        
        Instance oldParent = this.parent;

        if (oldParent != null) {
            // The old parent drops the child and fires ChildRemoved before the parent field
            // changes, so ChildRemoved handlers still see getParent() return the old parent.
            oldParent.children.remove(this);
            oldParent.childRemoved.fireInstance(this);
        }

        this.parent = newParent;

        if (newParent != null) {
            // The contains check prevents a duplicate entry in the new parent's child list.
            if (!newParent.children.contains(this)) {
                newParent.children.add(this);
            }
            newParent.childAdded.fireInstance(this);
        }
        
        // AncestryChanged fires only on this instance and not on its descendants.
        this.ancestryChanged.fire(null, null);
    }

    public List<Instance> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public Instance findFirstChild(String name) {
        return findFirstChild(name, false);
    }

    /**
     * Direct children are all checked before any recursion, then each child's subtree is searched
     * in turn. A second child named X therefore wins over a grandchild named X under the first
     * child.
     */
    public Instance findFirstChild(String name, boolean recursive) {
        if (name == null) return null;
        for (Instance child : children) {
            if (name.equals(child.getName())) return child;
        }
        if (recursive) {
            for (Instance child : children) {
                Instance found = child.findFirstChild(name, true);
                if (found != null) return found;
            }
        }
        return null;
    }

    public Instance findFirstChildOfClass(String className) {
        if (className == null) return null;
        for (Instance child : children) {
            // The class name is compared case-insensitively and for equality only; subclasses are
            // not matched.
            if (child.getClassName().equalsIgnoreCase(className)) return child;
        }
        return null;
    }

    /**
     * Unlike findFirstChild, each child is tested and then searched before its next sibling, which
     * gives a depth-first preorder.
     */
    public Instance findFirstChildWhichIsA(String className, boolean recursive) {
        if (className == null) return null;
        for (Instance child : children) {
            if (child.isA(className)) return child;
            if (recursive) {
                Instance found = child.findFirstChildWhichIsA(className, true);
                if (found != null) return found;
            }
        }
        return null;
    }

    public Instance findFirstAncestor(String name) {
        if (name == null) return null;
        Instance current = this.parent;
        while (current != null) {
            if (name.equals(current.getName())) return current;
            current = current.getParent();
        }
        return null;
    }

    public Instance findFirstAncestorOfClass(String className) {
        if (className == null) return null;
        Instance current = this.parent;
        while (current != null) {
            if (current.getClassName().equalsIgnoreCase(className)) return current;
            current = current.getParent();
        }
        return null;
    }

    public Instance findFirstAncestorWhichIsA(String className) {
        if (className == null) return null;
        Instance current = this.parent;
        while (current != null) {
            if (current.isA(className)) return current;
            current = current.getParent();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Instance> T findFirstChildOfClass(Class<T> clazz) {
        if (clazz == null) return null;
        for (Instance child : children) {
            if (clazz.isInstance(child)) return (T) child;
        }
        return null;
    }

    /**
     * A name matches if it is "Instance", if it equals this class name, or if it is one of a fixed
     * set of family names checked against Java types; any other name gives false.
     */
    public boolean isA(String className) {
        if (className == null) return false;
        if ("Instance".equalsIgnoreCase(className)) return true;
        if (this.className.equalsIgnoreCase(className)) return true;

        if ("Humanoid".equalsIgnoreCase(className)) return this instanceof Humanoid;
        if ("Model".equalsIgnoreCase(className)) return this instanceof Model;
        // WedgePart and CornerWedgePart count as BasePart through their class names, not only
        // through the Part type.
        if ("BasePart".equalsIgnoreCase(className)) 
            return this instanceof Part || "WedgePart".equalsIgnoreCase(this.className) || "CornerWedgePart".equalsIgnoreCase(this.className);
        
        if ("Part".equalsIgnoreCase(className)) return this instanceof Part;
        if ("GuiObject".equalsIgnoreCase(className)) return this instanceof TextLabel || this instanceof ImageLabel || this instanceof Frame;
        if ("LayerCollector".equalsIgnoreCase(className)) return this instanceof ScreenGui || this instanceof BillboardGui;

        return false;
    }

    public List<Instance> getDescendants() {
        List<Instance> list = new ArrayList<>();
        collectDescendants(this, list);
        return list;
    }

    /**
     * Each child is added before its own descendants, which gives a depth-first preorder.
     */
    private static void collectDescendants(Instance inst, List<Instance> list) {
        for (Instance child : inst.getChildren()) {
            list.add(child);
            collectDescendants(child, list);
        }
    }

    public boolean isDescendantOf(Instance ancestor) {
        if (ancestor == null) return false;
        Instance current = this.parent;
        
        // The visited set ends the walk if the parent chain ever loops back on itself.
        Set<Instance> visited = new HashSet<>();
        while (current != null) {
            if (!visited.add(current)) break;
            if (current == ancestor) return true;
            current = current.parent;
        }
        return false;
    }

    public void clearAllChildren() {
        // A copy is iterated because each destroy removes the child from this list.
        for (Instance child : new ArrayList<>(children)) {
            child.destroy();
        }
    }

    public void destroy() {
        // The instance detaches first and then destroys each child recursively; each child
        // detaches from this instance and fires ChildRemoved on it.
        setParent(null);
        clearAllChildren();
    }

    public Instance cloneInstance() {
        Instance copy;
        try {
            // This needs an accessible no-argument constructor. Any class without one falls back
            // to a plain Instance, so a subclass's copyPropertiesTo then skips its own fields
            // because the target is not of its type.
            copy = getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            copy = new Instance(this.className);
        }

        copyPropertiesTo(copy);

        // Each child clone is attached through setParent, which fires ChildAdded on the copy; the
        // copy itself is left without a parent.
        for (Instance child : new ArrayList<>(this.children)) {
            Instance childCopy = child.cloneInstance();
            childCopy.setParent(copy);
        }

        return copy;
    }

    protected void copyPropertiesTo(Instance target) {
        target.name = this.name;
        // putAll copies references, so the clone shares property value objects with the source.
        target.dynamicProperties.putAll(this.dynamicProperties);
    }

    @Override
    public String toString() {
        return name;
    }
}
