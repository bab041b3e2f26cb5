/*
 * Lists, reads and writes `.sfn` configuration files from a folder in the game directory, plus
 * JSON presets found through the client and single-player server resource managers. `entries()`
 * concatenates file entries before preset entries and caps the total at 48. Every source text is
 * read with a 524288-byte limit and passed through `describe`, which decodes it into a display
 * label and a detail line. Failures become empty lists, skipped items or error strings; nothing
 * here throws.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.sfn.SfnConfigCodec;
import com.daltedex.maid.text.StewardText;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * 管家配置的<strong>项目内</strong>配置库：<code>&lt;游戏目录&gt;/sfn/</code> 下的
 * <code>.sfn</code> 配置文件（玩家把自己的配置放进来即可读取），另含数据包内置预设
 * （数据包资源 <code>data/&lt;ns&gt;/sfn/**</code>）。本类只列举 / 读取 / 写出配置，
 * 解析委托 {@link SfnConfigCodec}。
 */
public final class SfnLibrary {
    /**
     * FOLDER is resolved under the game directory, and PRESET_PATH is the resource path prefix
     * given to `listResources`.
     */
    private static final String FOLDER = "sfn";
    private static final String PRESET_PATH = "sfn";
    /**
     * Applied three times: when listing files, when reading presets, and when merging in
     * `entries()`.
     */
    private static final int MAX_ENTRIES = 48;

    private SfnLibrary() {
    }

    /**
     * 一条可选配置。label 为显示标签（配置名，缺省时取文件名）；detail 为描述行；
     * source 为来源标记；json 为完整配置文本（无法解析时仍保留，导入时给出原因）。
     */
    public record Entry(String label, String detail, String source, String json) {
    }

    /** 项目内配置库目录。 */
    public static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve(FOLDER);
    }

    /** 项目内文件 + 数据包预设，项目内文件优先；总数不超过 {@link #MAX_ENTRIES}。 */
    public static List<Entry> entries() {
        // Files come first, so the cap drops presets before files. For example, 40 files and 20
        // presets make 60 entries, trimmed to all 40 files plus the first 8 presets; the result is
        // immutable.
        List<Entry> out = new ArrayList<>();
        out.addAll(fileEntries());
        out.addAll(presetEntries());
        return out.size() > MAX_ENTRIES ? List.copyOf(out.subList(0, MAX_ENTRIES)) : List.copyOf(out);
    }

    /** 列出项目内 .sfn 文件（不递归、按名升序）。 */
    public static List<Entry> fileEntries() {
        Path folder = folder();
        // A missing folder yields no entries and is not created here.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        List<Path> files;
        try (Stream<Path> stream = Files.list(folder)) {
            // The suffix test and sort are case-insensitive. The 48 limit is applied before
            // reading, so unreadable files can leave fewer than 48 entries.
            files = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".sfn"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .limit(MAX_ENTRIES)
                    .toList();
        } catch (IOException unreadable) {
            return List.of();
        }
        List<Entry> out = new ArrayList<>(files.size());
        for (Path path : files) {
            String json = readBounded(path);
            // Oversized or unreadable files are skipped. Files that read but fail to decode still
            // appear, with an error detail.
            if (json == null) {
                continue;
            }
            out.add(describe(
                    path.getFileName().toString(),
                    SfnConfigCodec.nameFromFileName(path.getFileName().toString()),
                    StewardText.text("ui.file"),
                    json));
        }
        return out;
    }

    /** 数据包内置预设（data/&lt;ns&gt;/sfn/**），客户端资源 + 单机服务器资源都搜。 */
    public static List<Entry> presetEntries() {
        Minecraft minecraft = Minecraft.getInstance();
        // Client resources are collected first, and `putIfAbsent` keeps the client copy when the
        // server lists the same location.
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        collectPresets(minecraft.getResourceManager(), found);
        if (minecraft.getSingleplayerServer() != null) {
            collectPresets(minecraft.getSingleplayerServer().getResourceManager(), found);
        }
        List<Entry> out = new ArrayList<>();
        for (var entry : found.entrySet()) {
            // Checked before reading, so no preset beyond the cap is opened.
            if (out.size() >= MAX_ENTRIES) {
                break;
            }
            String json = readBounded(entry.getValue());
            if (json == null) {
                continue;
            }
            // The fallback name is the last path segment with its extension, e.g.
            // "ns:sfn/a/b.json" gives "b.json".
            out.add(describe(
                    entry.getKey().toString(),
                    entry.getKey().getPath().substring(entry.getKey().getPath().lastIndexOf('/') + 1),
                    StewardText.text("ui.data_pack"),
                    json));
        }
        return out;
    }

    private static void collectPresets(ResourceManager manager, Map<ResourceLocation, Resource> out) {
        if (manager == null) {
            return;
        }
        try {
            // Only `.json` paths under the prefix are kept. LinkageError is caught as well as
            // RuntimeException.
            Map<ResourceLocation, Resource> resources = manager.listResources(
                    PRESET_PATH, path -> path.getPath().toLowerCase(Locale.ROOT).endsWith(".json"));
            resources.forEach(out::putIfAbsent);
        } catch (RuntimeException | LinkageError ignored) {
            // 资源访问失败不影响项目内文件
        }
    }

    /** 写入项目内配置库；返回错误串（空串表示成功）。 */
    public static String write(String fileName, String json) {
        // A name that sanitises to empty is rejected; success returns "".
        String safe = SfnConfigCodec.sanitizeFileName(fileName);
        if (safe.isEmpty()) {
            return StewardText.text("ui.enter_a_file_name_letters_digits_spaces");
        }
        // Same 524288-byte limit as reading, measured on the encoded size; the message truncates
        // to KiB, e.g. 600000 bytes shows 585.
        int bytes = SfnConfigCodec.encodedBytes(json);
        if (bytes > SfnConfigCodec.MAX_BYTES) {
            return StewardText.text("ui.configuration_is_too_large_to_export") + bytes / 1024 + " KiB）";
        }
        try {
            Path folder = folder();
            // Creates the folder on first write; `writeString` with default options replaces an
            // existing file of the same name.
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(safe), json, StandardCharsets.UTF_8);
            return "";
        } catch (IOException | RuntimeException failure) {
            return StewardText.text("ui.write_failed") + failure.getClass().getSimpleName();
        }
    }

    /**
     * On decode failure, the label is the raw file name or resource location and `json` keeps the
     * text, so an import of it is refused with the decode error rather than an empty-file one.
     * The item count sums bindings, triggers, logistics and stock profiles, e.g. 2 + 1 + 0 + 0 =
     * 3.
     */
    private static Entry describe(String fileName, String fallbackName, String source, String json) {
        SfnConfigCodec.Result result = SfnConfigCodec.decode(json);
        if (!result.ok()) {
            return new Entry(fileName, StewardText.text("ui.cannot_read") + result.error(), source, json);
        }
        SfnConfigCodec.Document document = result.document();
        int items = document.content().bindings().size()
                + document.content().triggers().size()
                + document.content().logisticsProfiles().size()
                + document.content().stockProfiles().size();
        String label = document.name().isBlank() ? fallbackName : document.name();
        return new Entry(label, source + " · " + items + StewardText.text("ui.entries"), source, json);
    }

    private static String readBounded(Path path) {
        try {
            // Size is checked before loading; a file of exactly 524288 bytes is still read.
            if (Files.size(path) > SfnConfigCodec.MAX_BYTES) {
                return null;
            }
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    private static String readBounded(Resource resource) {
        try (InputStream stream = resource.open()) {
            // Reading one byte past the limit separates "exactly at the limit" from "larger"
            // without loading the whole stream.
            byte[] bytes = stream.readNBytes(SfnConfigCodec.MAX_BYTES + 1);
            if (bytes.length > SfnConfigCodec.MAX_BYTES) {
                return null;
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }
}
