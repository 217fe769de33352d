// Stand-in for Minecraft's MutableComponent: chat text whose formatting can still be added to (a translation key's
// text comes from the en_us.json language files on the class path, as Minecraft's language does).
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final EnumSet<ChatFormatting> formatting = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        // Returns the text fixed at creation, whereas Minecraft resolves a translatable component
        // against the current language each time.
        return text;
    }

    public Set<ChatFormatting> getFormatting() {
        return Collections.unmodifiableSet(formatting);
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        // Formats only accumulate here: a second color sits beside the first, whereas Minecraft's
        // Style replaces the color and RESET clears it.
        Collections.addAll(formatting, formats);
        return this;
    }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        return withStyle(formats);
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        return withStyle(format);
    }

    @Override
    public String toString() {
        return text;
    }

    /** The English text of a translation key, or the key itself where no language file has it. */
    static String translate(String key) {
        return EnUs.TEXT.getOrDefault(key, key);
    }

    /** Every assets/<namespace>/lang/en_us.json on the class path (directories and jars), read once. */
    private static final class EnUs {
        static final Map<String, String> TEXT = load();

        private static Map<String, String> load() {
            Map<String, String> text = new HashMap<>();
            try {
                for (URL url : Collections.list(MutableComponent.class.getClassLoader().getResources("assets"))) {
                    URI uri = url.toURI();
                    Path assets;
                    try {
                        assets = Path.of(uri);
                    } catch (FileSystemNotFoundException e) { // a jar not opened yet
                        assets = FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
                    }
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets, Files::isDirectory)) {
                        for (Path namespace : namespaces) {
                            Path lang = namespace.resolve("lang/en_us.json");
                            if (!Files.isRegularFile(lang)) continue;
                            try (Reader in = Files.newBufferedReader(lang, StandardCharsets.UTF_8)) {
                                JsonParser.parseReader(in).getAsJsonObject().entrySet()
                                        .forEach(e -> text.put(e.getKey(), e.getValue().getAsString()));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            return text;
        }
    }
}
