// Stand-in for Minecraft's net.minecraft.locale.Language (not the game's code): en_us translations read from assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new ConcurrentHashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();

    public static Language getInstance() { return INSTANCE; }

    /** Lets a run add or override a translation. */
    public void put(String key, String value) { entries.put(key, value); }

    public boolean has(String key) {
        loadFor(key);
        return entries.containsKey(key);
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) {
        loadFor(key);
        return entries.getOrDefault(key, fallback);
    }

    /** Keys look like "item.<namespace>.name"; each dotted part is tried once as a namespace. */
    private synchronized void loadFor(String key) {
        // Unlike the game, which reads every namespace's file up front, a file loads only when a
        // looked-up key has its namespace as a dotted part, and its entries then overwrite earlier
        // put values for the same keys.
        for (String part : key.split("\\.")) {
            if (part.isEmpty() || !loadedNamespaces.add(part)) continue;
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + part + "/lang/en_us.json")) {
                if (in != null) parseFlatJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // A broken file leaves its keys untranslated.
            }
        }
    }

    /** Reads a flat JSON object of string values. */
    private void parseFlatJson(String json) {
        int[] pos = {json.indexOf('{') + 1};
        while (true) {
            String k = readString(json, pos);
            if (k == null) return;
            pos[0] = json.indexOf(':', pos[0]) + 1;
            String v = readString(json, pos);
            if (v == null) return;
            entries.put(k, v);
        }
    }

    private static String readString(String s, int[] pos) {
        int start = s.indexOf('"', pos[0]);
        if (start < 0) return null;
        StringBuilder sb = new StringBuilder();
        int i = start + 1;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') break;
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                // Other escapes give the bare letter, so \r reads as r, unlike JSON.
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    default -> sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        pos[0] = i + 1;
        return sb.toString();
    }
}
