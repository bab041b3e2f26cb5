// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: writes and reads a root CompoundTag to a file
// (and to data streams) in the stand-in's own binary form: type id, then the tag's payload.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /** Writes the tag to the file, replacing it atomically where the file system allows. */
    public static void write(CompoundTag tag, Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try (OutputStream stream = new BufferedOutputStream(Files.newOutputStream(temp));
             DataOutputStream output = new DataOutputStream(stream)) {
            write(tag, output);
        }
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailed) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Reads the tag from the file, or returns null when the file does not exist. */
    @Nullable
    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) {
            return null;
        }
        try (InputStream stream = new BufferedInputStream(Files.newInputStream(path));
             DataInputStream input = new DataInputStream(stream)) {
            return read(input);
        }
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        writeString(output, "");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        readString(input);
        return (CompoundTag) readPayload(input, type, 0);
    }

    static void writeString(DataOutput output, String value) throws IOException {
        // Writes an int length and standard UTF-8, while Minecraft's NBT uses DataOutput.writeUTF,
        // a two-byte length with modified UTF-8 capped at 65535 bytes, so data written by this
        // stub and by Minecraft cannot be read by the other.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    static String readString(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Negative string length");
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Tag readPayload(DataInput input, byte type, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        switch (type) {
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_INT:
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[checkedLength(input.readInt())];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING:
                return StringTag.valueOf(readString(input));
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = checkedLength(input.readInt());
                List<Tag> elements = new ArrayList<>(Math.min(size, 1024));
                for (int i = 0; i < size; i++) {
                    elements.add(readPayload(input, elementType, depth + 1));
                }
                return new ListTag(elements, size == 0 ? Tag.TAG_END : elementType);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> entries = new LinkedHashMap<>();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String key = readString(input);
                    entries.put(key, readPayload(input, entryType, depth + 1));
                }
                return new CompoundTag(entries);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[checkedLength(input.readInt())];
                for (int i = 0; i < data.length; i++) {
                    data[i] = input.readInt();
                }
                return new IntArrayTag(data);
            }
            default:
                // Ids 2 and 12 end up here, while Minecraft reads them as short and long-array
                // tags.
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int checkedLength(int length) throws IOException {
        // The 64 MiB cap belongs to this stub, while Minecraft bounds array and list sizes only
        // through the byte quota of its NbtAccounter.
        if (length < 0 || length > 64 * 1024 * 1024) {
            throw new IOException("Invalid NBT length " + length);
        }
        return length;
    }
}
