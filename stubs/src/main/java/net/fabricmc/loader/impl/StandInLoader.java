// Stand-in for the Fabric loader: the loader's state for this run. It reads every fabric.mod.json on
// the classpath (ids, versions, entrypoints, mixin configs) and creates entrypoint objects.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds this run's loader state: the side and game directory set by configure, and a mod map built
 * once on first use and cached from then on. Entrypoint objects are created from that map.
 */
public final class StandInLoader implements FabricLoader {
    public static final StandInLoader INSTANCE = new StandInLoader();

    private EnvType environment = EnvType.SERVER;
    private Path gameDir = Path.of("").toAbsolutePath();
    private Map<String, Mod> mods;

    private StandInLoader() {
    }

    /** One mod read from its fabric.mod.json. */
    public record Mod(String id, String version, JsonObject json) implements ModContainer, ModMetadata, Version {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }

        /** Class names listed under {@code entrypoints.<key>}, as plain strings or {"value": ...}. */
        public List<String> entrypoints(String key) {
            List<String> out = new ArrayList<>();
            JsonObject all = json.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) return out;
            for (JsonElement e : all.getAsJsonArray(key)) {
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
            return out;
        }

        /** Mixin config file names listed under {@code mixins}. */
        public List<String> mixinConfigs() {
            List<String> out = new ArrayList<>();
            if (json.has("mixins")) {
                for (JsonElement e : json.getAsJsonArray("mixins")) {
                    out.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
                }
            }
            return out;
        }
    }

    /** Sets the side and game directory of this run; called by the host before any entrypoint. */
    public void configure(EnvType environment, Path gameDir) {
        this.environment = environment;
        this.gameDir = gameDir.toAbsolutePath();
    }

    /** Every mod found on the classpath, plus the game and the loader themselves. */
    public synchronized Map<String, Mod> mods() {
        if (mods != null) return mods;
        Map<String, Mod> found = new LinkedHashMap<>();
        found.put("minecraft", new Mod("minecraft", "stand-in", new JsonObject()));
        found.put("fabricloader", new Mod("fabricloader", "stand-in", new JsonObject()));
        found.put("fabric-api", new Mod("fabric-api", "stand-in", new JsonObject()));
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    // A duplicate id keeps the first file found, while Fabric refuses duplicate
                    // mod ids. A missing version becomes "0", while Fabric requires the field.
                    found.putIfAbsent(id, new Mod(id, json.has("version") ? json.get("version").getAsString() : "0", json));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("reading fabric.mod.json", e);
        }
        mods = found;
        return mods;
    }

    /** Creates the objects every mod lists for entrypoint {@code key}, in mod order. */
    public <T> List<T> entrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods().values()) {
            for (String className : mod.entrypoints(key)) {
                try {
                    // Only public no-argument constructors are used here. Fabric also accepts
                    // Class::member references and language adapters, and wraps failures in
                    // EntrypointException.
                    out.add(type.cast(Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                            .getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + className + " of mod " + mod.id(), e);
                }
            }
        }
        return out;
    }

    @Override
    public EnvType getEnvironmentType() {
        return environment;
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }
}
