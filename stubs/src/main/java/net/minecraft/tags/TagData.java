// Stand-in helper (not the game's code): tag membership read from data/<ns>/tags/<registry>/<path>.json (or the plural
// folder) on the class path: the strings of "values", object entries giving their "id", "#ns:tag" references followed,
// "replace": true dropping what earlier files gave. No file: empty tag.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

public final class TagData {
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Map<String, Set<ResourceLocation>> RESOLVED = new HashMap<>();

    private TagData() {}

    /** Whether the entry id is in the tag of that registry folder ("block", "item"). */
    public static synchronized boolean contains(String folder, ResourceLocation tag, ResourceLocation id) {
        return id != null && RESOLVED.computeIfAbsent(folder + " " + tag, k -> {
            Set<ResourceLocation> out = new LinkedHashSet<>();
            resolve(folder, tag, out, new LinkedHashSet<>());
            return out;
        }).contains(id);
    }

    private static void resolve(String folder, ResourceLocation tag, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        Set<String> entries = new LinkedHashSet<>();
        for (String dir : new String[]{folder, folder + "s"}) {
            String path = "data/" + tag.getNamespace() + "/tags/" + dir + "/" + tag.getPath() + ".json";
            try {
                Enumeration<URL> urls = TagData.class.getClassLoader().getResources(path);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        read(new String(in.readAllBytes(), StandardCharsets.UTF_8), entries);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read tag " + path, e);
            }
        }
        for (String entry : entries) {
            if (entry.startsWith("#")) resolve(folder, ResourceLocation.parse(entry.substring(1)), out, seen);
            else out.add(ResourceLocation.parse(entry));
        }
    }

    private static void read(String json, Set<String> entries) {
        if (json.matches("(?s).*\"replace\"\\s*:\\s*true.*")) entries.clear();
        int at = json.indexOf("\"values\"");
        int open = at < 0 ? -1 : json.indexOf('[', at);
        int close = open < 0 ? -1 : json.indexOf(']', open);
        if (close < 0) return;
        Matcher s = STRING.matcher(json.substring(open + 1, close));
        while (s.find()) {
            String text = s.group(1);
            // the keys of an {"id": "...", "required": false} entry are not members
            if (!text.equals("id") && !text.equals("required")) entries.add(text);
        }
    }
}
