// Stand-in helper (not the game's code): reads block tags from data/<ns>/tags/block/**.json on the class path ({"values":[...]}, "#ns:tag" references followed).
package net.minecraft.world.level.block;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class BlockTagData {
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/tags/blocks?/(.+)\\.json");
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static Map<ResourceLocation, List<String>> raw;
    private static final Map<ResourceLocation, Set<ResourceLocation>> RESOLVED = new HashMap<>();

    private BlockTagData() {}

    public static synchronized boolean isInTag(Block block, ResourceLocation tag) {
        return BuiltInRegistries.BLOCK.containsValue(block) && members(tag).contains(BuiltInRegistries.BLOCK.getKey(block));
    }

    /** Block ids in a tag (empty when no file names it). */
    public static synchronized Set<ResourceLocation> members(ResourceLocation tag) {
        if (raw == null) raw = scan();
        Set<ResourceLocation> done = RESOLVED.get(tag);
        if (done != null) return done;
        Set<ResourceLocation> out = new HashSet<>();
        resolve(tag, out, new HashSet<>());
        RESOLVED.put(tag, out);
        return out;
    }

    private static void resolve(ResourceLocation tag, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        for (String entry : raw.getOrDefault(tag, List.of())) {
            if (entry.startsWith("#")) resolve(ResourceLocation.parse(entry.substring(1)), out, seen);
            else out.add(ResourceLocation.parse(entry));
        }
    }

    private static Map<ResourceLocation, List<String>> scan() {
        Map<ResourceLocation, List<String>> found = new HashMap<>();
        Set<String> roots = new java.util.LinkedHashSet<>(List.of(System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)));
        // A launcher's own class loader (e.g. a test runner's) may hold the class path instead.
        if (BlockTagData.class.getClassLoader() instanceof java.net.URLClassLoader loader)
            for (java.net.URL url : loader.getURLs()) if (url.getProtocol().equals("file")) roots.add(Paths.get(java.net.URI.create(url.toString())).toString());
        for (String entry : roots) {
            if (entry.isEmpty()) continue;
            Path root = Paths.get(entry);
            try {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            String rel = root.relativize(f).toString().replace('\\', '/');
                            if (FILE.matcher(rel).matches()) read(found, rel, Files.readString(f, StandardCharsets.UTF_8));
                        }
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry je = entries.nextElement();
                            if (!FILE.matcher(je.getName()).matches()) continue;
                            try (InputStream in = jar.getInputStream(je)) {
                                read(found, je.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read tags from " + entry, e);
            }
        }
        return found;
    }

    /** Reads the strings of the "values" array; object entries give their "id". replace:true drops earlier entries. */
    private static void read(Map<ResourceLocation, List<String>> found, String path, String json) {
        Matcher m = FILE.matcher(path);
        if (!m.matches()) return;
        ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2));
        List<String> list = found.computeIfAbsent(tag, k -> new ArrayList<>());
        if (json.matches("(?s).*\"replace\"\\s*:\\s*true.*")) list.clear();
        int at = json.indexOf("\"values\"");
        if (at < 0) return;
        int open = json.indexOf('[', at);
        int close = json.indexOf(']', open);
        if (open < 0 || close < 0) return;
        String body = json.substring(open + 1, close);
        Matcher s = STRING.matcher(body);
        while (s.find()) {
            String text = s.group(1);
            // the keys of an {"id": "...", "required": false} entry are not members
            if (!text.equals("id") && !text.equals("required")) list.add(text);
        }
    }
}
