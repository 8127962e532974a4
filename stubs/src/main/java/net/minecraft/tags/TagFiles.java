// Stand-in for Minecraft's tag loading (net.minecraft.tags): tag membership read from the data files
// data/<ns>/tags/<registry path>/<name>.json on the class path, with "#ns:other" references followed.
// Written for TagKey.contains (behind BlockState.is, FluidState.is, Holder.is, DamageSource.is, EntityType.is).
package net.minecraft.tags;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class TagFiles {

    /** Raw entries of every tag file, per tag folder ("tags/block"), read once. */
    private static final Map<String, Map<Identifier, List<String>>> FILES = new ConcurrentHashMap<>();
    /** Resolved members per tag. */
    private static final Map<TagKey<?>, Set<Identifier>> MEMBERS = new ConcurrentHashMap<>();

    private TagFiles() {
    }

    /** Whether the entry {@code id} is listed in {@code tag}, directly or through referenced tags. */
    static boolean contains(TagKey<?> tag, Identifier id) {
        return members(tag).contains(id);
    }

    /** Every id listed in {@code tag}, references followed; empty when no file defines it. */
    static Set<Identifier> members(TagKey<?> tag) {
        Set<Identifier> found = MEMBERS.get(tag);
        if (found == null) {
            found = Set.copyOf(resolve(folder(tag), tag.location(), new HashSet<>()));
            MEMBERS.put(tag, found);
        }
        return found;
    }

    private static String folder(TagKey<?> tag) {
        return "tags/" + tag.registry().identifier().getPath();
    }

    private static Set<Identifier> resolve(String folder, Identifier tagId, Set<Identifier> visiting) {
        Set<Identifier> out = new HashSet<>();
        // A reference cycle, or a reference to a tag no file defines, adds nothing here; Minecraft
        // refuses to load such a tag.
        if (!visiting.add(tagId)) {
            return out;
        }
        // Only one file per tag is read, so tag files in several jars are not merged as Minecraft
        // merges them across data packs.
        List<String> entries = files(folder).get(tagId);
        if (entries != null) {
            for (String entry : entries) {
                if (entry.startsWith("#")) {
                    Identifier nested = Identifier.tryParse(entry.substring(1));
                    if (nested != null) {
                        out.addAll(resolve(folder, nested, visiting));
                    }
                } else {
                    Identifier id = Identifier.tryParse(entry);
                    if (id != null) {
                        out.add(id);
                    }
                }
            }
        }
        visiting.remove(tagId);
        return out;
    }

    private static Map<Identifier, List<String>> files(String folder) {
        return FILES.computeIfAbsent(folder, TagFiles::read);
    }

    private static Map<Identifier, List<String>> read(String folder) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TagFiles.class.getClassLoader();
        }
        Map<Identifier, List<String>> out = new HashMap<>();
        Map<Identifier, Resource> found = new ResourceManager(loader)
                .listResources(folder, id -> id.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> file : found.entrySet()) {
            String path = file.getKey().getPath();
            Identifier tagId = Identifier.tryBuild(file.getKey().getNamespace(),
                    path.substring(folder.length() + 1, path.length() - ".json".length()));
            if (tagId == null) {
                continue;
            }
            try (Reader reader = file.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> entries = new ArrayList<>();
                if (json.has("values")) {
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        // The "required" flag of an object entry is ignored and "replace" is never
                        // read; Minecraft drops missing optional entries and honours replace.
                        entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString()
                                : value.getAsString());
                    }
                }
                out.put(tagId, entries);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Unreadable tag file " + file.getKey() + ": " + e.getMessage(), e);
            }
        }
        return out;
    }
}
