// Stand-in for the Fabric loader's class loader: loads the game and the mods from the class path
// and passes each class through the Mixin transformer, as Fabric's loader does, so the mods' mixins
// are applied to the stand-in game.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.function.BinaryOperator;

final class StandInClassLoader extends URLClassLoader {
    /** Packages served by the libraries and the launcher itself: shared with the parent, never transformed. */
    private static final List<String> SHARED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "com.llamalad7.", "com.google.", "org.slf4j.", "it.unimi.", "org.joml.", "org.lwjgl.",
            "net.neoforged.bus.", "org.apache.logging.", "org.junit.", "net.fabricmc.loader.impl.launch.");

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private volatile BinaryOperator<Object> transformer;

    StandInClassLoader(URL[] classPath, ClassLoader parent) {
        super("standin-knot", classPath, parent);
    }

    /** Sets {@code (name, bytes) -> transformed bytes} (bytes null: the class Mixin generates, or null), applied to every class defined from now on. */
    void setTransformer(BinaryOperator<Object> transformer) {
        this.transformer = transformer;
    }

    /** The class file bytes of {@code name} as found on the class path, or null. */
    byte[] classBytes(String name) throws IOException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    /** Whether {@code name} was already defined by this loader. */
    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = classBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                BinaryOperator<Object> t = transformer;
                if (t != null) bytes = (byte[]) t.apply(name, bytes);
                if (bytes == null) return super.loadClass(name, resolve);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
