// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager (not the game's code): the recipes of
// data/<ns>/recipe/*.json in the mods' resources, as parsed JSON, minus those whose "neoforge:conditions" fail.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class RecipeManager {
    /**
     * Both recipe and recipes folders match here, while the game loads recipe files only from the
     * recipe folder.
     */
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/recipes?/(.+)\\.json");
    private static Map<ResourceLocation, Map<String, Object>> files;
    private final Map<ResourceLocation, Map<String, Object>> recipes = new LinkedHashMap<>();

    /** Reads the recipe files again (the class path is read once) and keeps those whose conditions all pass, as a data reload does. */
    public void load() {
        recipes.clear();
        for (Map.Entry<ResourceLocation, Map<String, Object>> e : files().entrySet()) {
            if (conditionsPass(e.getKey(), e.getValue())) recipes.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Hands back the recipe's raw parsed JSON object, where the game returns a decoded recipe
     * holder.
     */
    public Optional<Map<String, Object>> byKey(ResourceLocation id) { return Optional.ofNullable(recipes.get(id)); }

    public Set<ResourceLocation> getRecipeIds() { return recipes.keySet(); }

    /** Each condition is decoded by the codec registered under its "type" in CONDITION_SERIALIZERS; an unknown type drops the recipe. */
    @SuppressWarnings("unchecked")
    private static boolean conditionsPass(ResourceLocation id, Map<String, Object> json) {
        for (Object c : (List<Object>) json.getOrDefault("neoforge:conditions", List.of())) {
            Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) c);
            ResourceLocation type = ResourceLocation.parse((String) fields.remove("type"));
            MapCodec<? extends ICondition> codec = NeoForgeRegistries.CONDITION_SERIALIZERS.get(type);
            if (codec == null) {
                LogUtils.getLogger().warn("Skipping recipe {}: unknown condition type {}", id, type);
                return false;
            }
            // Each condition is tested against IContext.EMPTY, not against the context the game
            // builds during a data reload.
            if (!codec.decode(fields).test(ICondition.IContext.EMPTY)) return false;
        }
        return true;
    }

    /** The recipe files of each mod's resources (the roots holding a META-INF/neoforge.mods.toml: a directory or a jar), read once. */
    private static synchronized Map<ResourceLocation, Map<String, Object>> files() {
        if (files != null) return files;
        Map<ResourceLocation, Map<String, Object>> found = new LinkedHashMap<>();
        try {
            // Only roots that hold a mods.toml are scanned, so no vanilla recipes are loaded,
            // unlike the game, which loads them along with the mods' data.
            for (URL url : Collections.list(RecipeManager.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry je : (Iterable<JarEntry>) jar.stream()::iterator) {
                        add(found, je.getName(), () -> { try (InputStream in = jar.getInputStream(je)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); } });
                    }
                } else {
                    Path root = Path.of(url.toURI()).getParent().getParent();
                    if (!Files.isDirectory(root.resolve("data"))) continue;
                    try (Stream<Path> walk = Files.walk(root.resolve("data"))) {
                        for (Path f : (Iterable<Path>) walk::iterator) {
                            add(found, root.relativize(f).toString().replace('\\', '/'), () -> Files.readString(f, StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the recipes", e);
        }
        return files = found;
    }

    private interface Text { String read() throws IOException; }

    @SuppressWarnings("unchecked")
    private static void add(Map<ResourceLocation, Map<String, Object>> found, String path, Text text) throws IOException {
        Matcher m = FILE.matcher(path);
        if (m.matches()) found.put(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)), (Map<String, Object>) new Json(text.read()).value());
    }

    /** A plain JSON reader: objects to LinkedHashMap, arrays to List, numbers to Double, plus String, Boolean and null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            char c = skip();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (skip() == '}') { i++; return map; }
                do {
                    skip();
                    String key = string();
                    if (skip() != ':') throw error();
                    i++;
                    map.put(key, value());
                } while (next(','));
                if (skip() != '}') throw error();
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (skip() == ']') { i++; return list; }
                do list.add(value()); while (next(','));
                if (skip() != ']') throw error();
                i++;
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-.0123456789eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw error();
            return Double.valueOf(s.substring(start, i));
        }

        private boolean next(char c) {
            if (skip() != c) return false;
            i++;
            return true;
        }

        private char skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        private String string() {
            if (s.charAt(i) != '"') throw error();
            StringBuilder out = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                    else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
                out.append(c);
            }
            i++;
            return out.toString();
        }

        private IllegalStateException error() { return new IllegalStateException("Bad JSON at " + i); }
    }
}
