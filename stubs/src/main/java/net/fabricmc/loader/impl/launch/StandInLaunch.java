// Stand-in for the Fabric loader's launcher (Knot): starts Mixin with the mixin configs the mods'
// fabric.mod.json name, then runs the host runner (StandInHost) inside a class loader that applies
// the mixins to the stand-in game as its classes load. The NeoForge and Forge host runners start it
// with the mixin configs their mods' metadata names, as those loaders do.
//
// Usage: java -cp <classpath> net.fabricmc.loader.impl.launch.StandInLaunch [StandInHost arguments]
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public final class StandInLaunch {
    private StandInLaunch() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = start(classPath(), Arrays.asList(args).contains("--client"));
        try {
            loader.loadClass("net.fabricmc.loader.impl.StandInHost").getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The class path of the launcher's own class loader when it has one (as under exec:java), else java.class.path. */
    public static URL[] classPath() throws MalformedURLException {
        if (StandInLaunch.class.getClassLoader() instanceof URLClassLoader own) return own.getURLs();
        List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) classPath.add(Path.of(entry).toUri().toURL());
        }
        return classPath.toArray(URL[]::new);
    }

    /** Starts Mixin (once per process) with the mods' mixin configs; returns the class loader that applies them. */
    public static ClassLoader start(URL[] classPath, boolean client) throws Exception {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> mods = new URLClassLoader(classPath, null).getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (!json.has("mixins")) continue;
                for (JsonElement config : json.getAsJsonArray("mixins")) {
                    configs.add(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                }
            }
        }
        return start(classPath, client, configs);
    }

    /** Whether {@code c} was loaded by a class loader that start returned, so runs with the mixins applied. */
    public static boolean applied(Class<?> c) {
        return c.getClassLoader() instanceof StandInClassLoader;
    }

    /** Starts Mixin (once per process) with the given mixin configs, as the NeoForge and Forge loaders do with their mods'; returns the class loader that applies them. */
    public static ClassLoader start(URL[] classPath, boolean client, List<String> configs) throws Exception {
        StandInClassLoader loader = new StandInClassLoader(classPath, StandInLaunch.class.getClassLoader());
        StandInMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);

        MixinBootstrap.init();
        IMixinTransformer transformer = StandInMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        configs.forEach(Mixins::addConfiguration);
        // Mixin moves to its DEFAULT phase only when told; Fabric's loader does the same through reflection.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader.setTransformer((name, bytes) -> bytes == null
                ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), (String) name)
                : transformer.transformClassBytes((String) name, (String) name, (byte[]) bytes));
        return loader;
    }
}
