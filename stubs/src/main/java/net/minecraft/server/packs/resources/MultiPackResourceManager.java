// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: the one "pack" is
// the class path; resources are the files under <root>/<namespace>/<path> (root "data" or "assets") in every
// class-path directory or jar.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    private final String root;

    /**
     * Takes only a root folder name; Minecraft's constructor takes a PackType and the list of
     * packs.
     */
    public MultiPackResourceManager(String root) {
        this.root = root;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = MultiPackResourceManager.class.getClassLoader().getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    listDirectory(Path.of(url.toURI()), path, filter, found);
                } else if ("jar".equals(url.getProtocol())) {
                    listJar(((JarURLConnection) url.openConnection()).getJarFile(), path, filter, found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void listDirectory(Path rootDir, String path, Predicate<ResourceLocation> filter,
            Map<ResourceLocation, Resource> found) throws IOException {
        try (Stream<Path> namespaces = Files.list(rootDir)) {
            for (Path namespaceDir : namespaces.filter(Files::isDirectory).toList()) {
                String namespace = namespaceDir.getFileName().toString();
                Path start = namespaceDir.resolve(path);
                if (!Files.isDirectory(start)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(start)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String relative = namespaceDir.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + relative);
                        if (id != null && filter.test(id)) {
                            // The first copy found on the class path is kept; in Minecraft a
                            // resource from a later pack overrides one from an earlier pack.
                            found.putIfAbsent(id, new Resource(() -> Files.newInputStream(file)));
                        }
                    }
                }
            }
        }
    }

    private void listJar(JarFile jar, String path, Predicate<ResourceLocation> filter,
            Map<ResourceLocation, Resource> found) {
        String prefix = root + "/";
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            if (entry.isDirectory() || !name.startsWith(prefix)) {
                continue;
            }
            String rest = name.substring(prefix.length());
            int slash = rest.indexOf('/');
            if (slash <= 0) {
                continue;
            }
            String namespace = rest.substring(0, slash);
            String relative = rest.substring(slash + 1);
            if (!relative.startsWith(path + "/")) {
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + relative);
            if (id != null && filter.test(id)) {
                found.putIfAbsent(id, new Resource(() -> jar.getInputStream(entry)));
            }
        }
    }
}
