package dev.pritavan.compat;

import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Classpath probe that reads a class's bytecode without loading it, so a
 * mixin target can be checked for a method before Mixin tries to resolve it.
 */
public final class MixinTargetProbe {

    private MixinTargetProbe() {}

    /** True iff {@code internalName} carries a method named
     *  {@code method} taking {@code argCount} arguments, with the given
     *  {@code isStatic}, and a {@code void} return. */
    public static boolean hasMethod(String internalName, String method,
                                    int argCount, boolean isStatic) {
        try {
            // The class is read as a resource, so it is never defined or initialised. The name
            // uses slashes, so "a/b/C" is read from "a/b/C.class".
            try (InputStream in = MixinTargetProbe.class.getClassLoader()
                    .getResourceAsStream(internalName + ".class")) {
                if (in == null) return false;
                ClassNode node = new ClassNode();
                // Only names, access flags and descriptors are needed, so method bodies and debug
                // data are skipped.
                new ClassReader(in).accept(node,
                    ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                for (MethodNode m : node.methods) {
                    if (!m.name.equals(method)) continue;
                    boolean statik = (m.access & Opcodes.ACC_STATIC) != 0;
                    if (statik != isStatic) continue;
                    // Only the argument count and the void return are compared, not the argument
                    // types, so any overload of the same arity matches.
                    if (Type.getArgumentTypes(m.desc).length == argCount
                            && Type.getReturnType(m.desc).getSort() == Type.VOID)
                        return true;
                }
                return false;
            }
        } catch (Throwable t) {
            return false; // unreadable class is treated as absent
        }
    }
}
