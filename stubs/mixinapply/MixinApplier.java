/*
 * Stand-in for Mixin's transformer as FML runs it (sponge-mixin's own needs a launcher service,
 * which nothing here provides): the build runs it after compiling, and it applies the mod's mixin
 * config to the compiled stand-in classes. It does what the mod's mixins use: @Inject at "HEAD" or
 * "RETURN" of the named target methods, with a CallbackInfo, calling the handler copied into the
 * target; @Shadow members are the target's own. A target that already holds a handler is left.
 * Usage: MixinApplier <classes folder> <mixin config>
 */
package mixinapply;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinApplier {
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";

    private MixinApplier() {}

    public static void main(String[] args) throws IOException {
        Path classes = Path.of(args[0]);
        JsonObject config = JsonParser.parseString(Files.readString(classes.resolve(args[1]))).getAsJsonObject();
        String pkg = config.get("package").getAsString().replace('.', '/');
        // Never reads a server list, which Mixin's configs may also name.
        for (String side : new String[] {"mixins", "client"}) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) apply(classes, pkg + "/" + name.getAsString());
        }
    }

    private static ClassNode read(Path file) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(Files.readAllBytes(file)).accept(node, 0);
        return node;
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> list : List.of(visible == null ? List.<AnnotationNode>of() : visible, invisible == null ? List.<AnnotationNode>of() : invisible)) {
            for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        }
        return null;
    }

    private static Object value(AnnotationNode a, String name) {
        for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(name)) return a.values.get(i + 1);
        return null;
    }

    private static void apply(Path classes, String mixinName) throws IOException {
        ClassNode mixin = read(classes.resolve(mixinName + ".class"));
        AnnotationNode mixinAnnotation = annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        String target = ((Type) ((List<?>) value(mixinAnnotation, "value")).get(0)).getInternalName();
        Path targetFile = classes.resolve(target + ".class");
        ClassNode node = read(targetFile);
        boolean changed = false;
        for (MethodNode handler : mixin.methods) {
            AnnotationNode inject = annotation(handler.visibleAnnotations, handler.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
            if (inject == null || node.methods.stream().anyMatch(m -> m.name.equals(handler.name))) continue;
            MethodNode copy = new MethodNode(handler.access, handler.name, handler.desc, handler.signature, handler.exceptions.toArray(String[]::new));
            handler.accept(new MethodRemapper(copy, new SimpleRemapper(mixin.name, node.name)));
            String at = (String) value((AnnotationNode) ((List<?>) value(inject, "at")).get(0), "value");
            for (Object selector : (List<?>) value(inject, "method")) {
                for (MethodNode m : node.methods) {
                    if (m.name.equals(selector) || (m.name + m.desc).equals(selector)) inject(node.name, m, copy, at);
                }
            }
            node.methods.add(copy);
            changed = true;
        }
        if (changed) {
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            // Writes the class file back to disk, where Mixin transforms the bytes in memory as
            // the class loads.
            Files.write(targetFile, writer.toByteArray());
            System.out.println("[MixinApplier] " + mixinName + " applied to " + target);
        }
    }

    /** Calls handler with the method's arguments and a new CallbackInfo, at its start or before each return. */
    private static void inject(String owner, MethodNode method, MethodNode handler, String at) {
        Type[] args = Type.getArgumentTypes(method.desc);
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        // Needs exactly the target's arguments plus the CallbackInfo, unlike Mixin, which also
        // accepts a handler that takes only the CallbackInfo.
        if (handlerArgs.length != args.length + 1) throw new IllegalStateException(handler.name + " does not fit " + method.name + method.desc);
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            boolean isReturn = insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN;
            if ("RETURN".equals(at) && isReturn) method.instructions.insertBefore(insn, call(owner, method, handler, args));
        }
        if ("HEAD".equals(at)) method.instructions.insert(call(owner, method, handler, args));
    }

    private static InsnList call(String owner, MethodNode method, MethodNode handler, Type[] args) {
        InsnList list = new InsnList();
        list.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int local = 1;
        for (Type arg : args) {
            list.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), local));
            local += arg.getSize();
        }
        list.add(new TypeInsnNode(Opcodes.NEW, CALLBACK_INFO));
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new LdcInsnNode(method.name));
        // Always passes false for cancellable, whatever the annotation says, and no check follows
        // the call, whereas Mixin returns early after a cancelled cancellable injection.
        list.add(new InsnNode(Opcodes.ICONST_0));
        list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, CALLBACK_INFO, "<init>", "(Ljava/lang/String;Z)V", false));
        // Always calls with INVOKESPECIAL on the loaded this, unlike Mixin, which calls a static
        // handler in a static target with INVOKESTATIC.
        list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, handler.name, handler.desc, false));
        return list;
    }
}
