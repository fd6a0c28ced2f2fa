// Stand-in for Minecraft's net.minecraft.nbt.NbtIo.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Gzipped binary NBT files, as the host's saved data (.dat) files are written.
public class NbtIo {
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeByte(10);
            out.writeUTF("");
            write(tag, out);
        }
    }

    // Throws java.nio.file.NoSuchFileException when the file is absent.
    public static CompoundTag readCompressed(Path file) throws IOException {
        // No size or depth limit is applied, unlike vanilla, which reads through an NbtAccounter
        // that caps both.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            if (in.readByte() != 10)
                throw new IOException("Root tag must be a compound");
            in.readUTF();
            return (CompoundTag) read((byte) 10, in);
        }
    }

    private static byte idOf(Object v) {
        if (v instanceof Tag t) return t.getId();
        if (v instanceof Byte) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Float) return 5;
        if (v instanceof Double) return 6;
        if (v instanceof String) return 8;
        if (v instanceof int[]) return 11;
        throw new IllegalArgumentException("Not an NBT value: " + v);
    }

    private static void write(Object v, DataOutput out) throws IOException {
        if (v instanceof CompoundTag c) {
            for (Map.Entry<String, Object> e : c.map.entrySet()) {
                out.writeByte(idOf(e.getValue()));
                out.writeUTF(e.getKey());
                write(e.getValue(), out);
            }
            out.writeByte(0);
        } else if (v instanceof ListTag l) {
            out.writeByte(l.getElementType());
            out.writeInt(l.size());
            for (Tag t : l)
                write(t, out);
        } else if (v instanceof Byte b) out.writeByte(b);
        else if (v instanceof Short s) out.writeShort(s);
        else if (v instanceof Integer i) out.writeInt(i);
        else if (v instanceof Long l) out.writeLong(l);
        else if (v instanceof Float f) out.writeFloat(f);
        else if (v instanceof Double d) out.writeDouble(d);
        else if (v instanceof String s) out.writeUTF(s);
        else if (v instanceof int[] a) {
            out.writeInt(a.length);
            for (int i : a)
                out.writeInt(i);
        }
    }

    private static Object read(byte id, DataInput in) throws IOException {
        switch (id) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 8: return in.readUTF();
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++)
                    a[i] = in.readInt();
                return a;
            }
            case 9: {
                ListTag list = new ListTag();
                byte type = in.readByte();
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    Object v = read(type, in);
                    // Only compounds and lists survive as elements, so a list of numbers, strings
                    // or int arrays reads back with its entries dropped, whereas vanilla keeps
                    // them.
                    if (v instanceof Tag t)
                        list.add(t);
                }
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    tag.map.put(key, read(t, in));
                }
                return tag;
            }
            // Byte arrays (7) and long arrays (12) land here and fail, though vanilla reads both.
            default: throw new IOException("Unsupported NBT type " + id);
        }
    }
}
