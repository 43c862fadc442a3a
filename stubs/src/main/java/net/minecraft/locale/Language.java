// Stand-in for the game's Language (net.minecraft.locale): the en_us translation table, read from every
// assets/<namespace>/lang/en_us.json on the classpath (the game's own "minecraft" keys and each mod's, by the
// ids of the fabric.mod.json files), and the %s / %1$s / %% formatting of translatable text.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;

public final class Language {
    /**
     * Only %s and %% are matched here, so another conversion such as %d stays in the output as
     * written; the game rejects such a template as unsupported.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static volatile Map<String, String> table;

    private Language() {
    }

    private static Map<String, String> table() {
        if (table == null) {
            synchronized (Language.class) {
                if (table == null) table = load();
            }
        }
        return table;
    }

    private static Map<String, String> load() {
        ClassLoader loader = Language.class.getClassLoader();
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        Map<String, String> map = new HashMap<>();
        try {
            for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
                    namespaces.add(JsonParser.parseReader(in).getAsJsonObject().get("id").getAsString());
                }
            }
            for (String namespace : namespaces) {
                for (URL lang : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (Reader in = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(in).getAsJsonObject().entrySet()
                                .forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the language files", e);
        }
        return map;
    }

    /** The translation of the key (the key itself when unknown) with the arguments filled in. */
    public static String format(String key, Object... args) {
        String pattern = table().getOrDefault(key, key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if (m.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the given arguments becomes empty text in this stub; the game
                // treats it as a format error and shows the translation unformatted.
                Object arg = index < args.length ? args[index] : "";
                replacement = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }
}
