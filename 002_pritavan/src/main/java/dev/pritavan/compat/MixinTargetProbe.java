package dev.pritavan.compat;

import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Probes a class's bytecode for a method WITHOUT loading the class — for deciding whether an optional mixin target
 * is present. The {@code .class} resource is read as bytes and parsed with ASM, so the target is never loaded.
 */
public final class MixinTargetProbe {

    private MixinTargetProbe() {}

    /**
     * Whether {@code internalName} (a slash-separated class name, e.g. {@code "foo/Bar"}) declares a method
     * {@code method} with {@code argCount} arguments, of the given {@code isStatic}-ness, returning {@code void}. Superclass
     * and interface members are not considered. Any failure (missing class, parse error) returns {@code false}.
     */
    public static boolean hasMethod(String internalName, String method, int argCount, boolean isStatic) {
        return hasMethod(internalName, method, argCount, isStatic, "V");
    }

    /** The same test with the return type given as a descriptor, e.g. {@code "Ljava/util/List;"}. */
    public static boolean hasMethod(String internalName, String method, int argCount, boolean isStatic, String returnDesc) {
        // The resource path is internalName + ".class", so names must be slash-separated, not
        // dotted.
        try (InputStream in = MixinTargetProbe.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            if (in == null) return false;
            ClassNode node = new ClassNode();
            // Only the method table (name/desc/access) is needed, so skip code, debug info and frames.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            for (MethodNode m : node.methods) {
                if (!m.name.equals(method)) continue;
                boolean statik = (m.access & Opcodes.ACC_STATIC) != 0;
                if (statik != isStatic) continue;
                // Only the argument count is compared, not the types, so any overload (of that return) with
                // that arity matches.
                if (Type.getArgumentTypes(m.desc).length != argCount) continue;
                if (!Type.getReturnType(m.desc).getDescriptor().equals(returnDesc)) continue;
                return true;
            }
            return false;
        } catch (Throwable t) { // ClassFormatError / IOException / anything → not present
            return false;
        }
    }

    /** Whether the class (dotted name) is on the classpath, found as a resource so it is not loaded. */
    public static boolean classPresent(String className) {
        return MixinTargetProbe.class.getClassLoader().getResource(className.replace('.', '/') + ".class") != null;
    }

    /** Game and loader classes: always there, and possibly not readable as resources before remapping. */
    public static boolean isGameOrLoaderClass(String className) {
        return className.startsWith("net.minecraft.") || className.startsWith("com.mojang.")
                || className.startsWith("net.fabricmc.") || className.startsWith("net.neoforged.")
                || className.startsWith("net.minecraftforge.");
    }
}
