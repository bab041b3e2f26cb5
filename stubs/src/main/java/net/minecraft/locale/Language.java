// Stand-in for Minecraft's net.minecraft.locale.Language: the en_us table, read with gson from the
// mod's assets/touhou_little_maid_afn/lang/en_us.json on the classpath (or src/main/resources when
// run from the project folder), plus a few of the game's own GUI keys.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Language {
    public static final String DEFAULT = "en_us";
    private static final String MOD_LANG = "assets/touhou_little_maid_afn/lang/en_us.json";
    private static volatile Language instance;

    private final Map<String, String> storage;

    protected Language(Map<String, String> storage) {
        this.storage = Collections.unmodifiableMap(storage);
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                current = instance;
                if (current == null) {
                    current = loadDefault();
                    instance = current;
                }
            }
        }
        return current;
    }

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        table.put("gui.done", "Done");
        table.put("gui.cancel", "Cancel");
        table.put("gui.yes", "Yes");
        table.put("gui.no", "No");
        table.put("gui.back", "Back");
        table.put("gui.ok", "Ok");
        try (InputStream stream = Language.class.getClassLoader().getResourceAsStream(MOD_LANG)) {
            if (stream != null) {
                read(stream, table);
            } else {
                Path file = Path.of("src/main/resources").resolve(MOD_LANG);
                if (Files.isRegularFile(file)) {
                    try (InputStream fileStream = Files.newInputStream(file)) {
                        read(fileStream, table);
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            // A malformed or unreadable language file fails here with IllegalStateException,
            // whereas Minecraft's loader logs the read error and goes on.
            throw new IllegalStateException("Failed to read " + MOD_LANG, exception);
        }
        return new Language(table);
    }

    private static void read(InputStream stream, Map<String, String> table) throws IOException {
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // Values are stored as read; Minecraft's loader rewrites %d and %f style
                // placeholders to %s, which this stub does not.
                table.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String value = storage.get(key);
        return value != null ? value : fallback;
    }
}
