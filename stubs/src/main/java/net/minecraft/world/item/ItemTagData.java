// Stand-in helper (not the game's code): item tag membership read from data/<ns>/tags/item/<path>.json (or
// tags/items/) on the class path: the strings of "values", "#ns:tag" references followed. No file: empty tag.
package net.minecraft.world.item;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

final class ItemTagData {
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Map<ResourceLocation, Set<ResourceLocation>> RESOLVED = new HashMap<>();

    private ItemTagData() {}

    static synchronized boolean isInTag(Item item, ResourceLocation tag) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (id == null) return false;
        Set<ResourceLocation> members = RESOLVED.get(tag);
        if (members == null) {
            members = new HashSet<>();
            resolve(tag, members, new HashSet<>());
            RESOLVED.put(tag, members);
        }
        return members.contains(id);
    }

    private static void resolve(ResourceLocation tag, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        for (String folder : new String[]{"item", "items"}) {
            String path = "data/" + tag.getNamespace() + "/tags/" + folder + "/" + tag.getPath() + ".json";
            try {
                Enumeration<URL> urls = ItemTagData.class.getClassLoader().getResources(path);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        read(new String(in.readAllBytes(), StandardCharsets.UTF_8), out, seen);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read item tag " + tag, e);
            }
        }
    }

    private static void read(String json, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
        int at = json.indexOf("\"values\"");
        int open = at < 0 ? -1 : json.indexOf('[', at);
        int close = open < 0 ? -1 : json.indexOf(']', open);
        if (close < 0) return;
        Matcher s = STRING.matcher(json.substring(open + 1, close));
        while (s.find()) {
            String text = s.group(1);
            if (text.equals("id") || text.equals("required")) continue;
            if (text.startsWith("#")) resolve(ResourceLocation.parse(text.substring(1)), out, seen);
            else out.add(ResourceLocation.parse(text));
        }
    }
}
