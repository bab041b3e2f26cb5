// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a netty ByteBuf that delegates to
// another buffer and adds the game's read/write helpers (VarInt, UTF strings, NBT, ...).
package net.minecraft.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.util.ByteProcessor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readVarInt() {
        return VarInt.read(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(source, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(source);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(source, value);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(source, maxLength);
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        Utf8String.write(source, value, maxLength);
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation location) {
        return writeUtf(location.toString());
    }

    public byte[] readByteArray() {
        return readByteArray(source.readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** Reads a compound written by writeNbt; a leading 0 byte stands for null. */
    @Nullable
    public CompoundTag readNbt() {
        if (!source.readBoolean()) {
            return null;
        }
        try (ByteBufInputStream input = new ByteBufInputStream(source)) {
            return NbtIo.read(input);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Failed to read NBT", exception);
        }
    }

    public FriendlyByteBuf writeNbt(@Nullable CompoundTag tag) {
        source.writeBoolean(tag != null);
        if (tag != null) {
            try (ByteBufOutputStream output = new ByteBufOutputStream(source)) {
                NbtIo.write(tag, output);
            } catch (IOException exception) {
                throw new IllegalArgumentException("Failed to write NBT", exception);
            }
        }
        return this;
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public ByteBuf capacity(int p0) {
        ByteBuf result = source.capacity(p0);
        return result == source ? this : result;
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(ByteOrder p0) {
        ByteBuf result = source.order(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf unwrap() {
        ByteBuf result = source.unwrap();
        return result == source ? this : result;
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public ByteBuf asReadOnly() {
        ByteBuf result = source.asReadOnly();
        return result == source ? this : result;
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int p0) {
        ByteBuf result = source.readerIndex(p0);
        return result == source ? this : result;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int p0) {
        ByteBuf result = source.writerIndex(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setIndex(int p0, int p1) {
        ByteBuf result = source.setIndex(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int p0) {
        return source.isReadable(p0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int p0) {
        return source.isWritable(p0);
    }

    @Override
    public ByteBuf clear() {
        ByteBuf result = source.clear();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf markReaderIndex() {
        ByteBuf result = source.markReaderIndex();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf resetReaderIndex() {
        ByteBuf result = source.resetReaderIndex();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf markWriterIndex() {
        ByteBuf result = source.markWriterIndex();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf resetWriterIndex() {
        ByteBuf result = source.resetWriterIndex();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf discardReadBytes() {
        ByteBuf result = source.discardReadBytes();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        ByteBuf result = source.discardSomeReadBytes();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf ensureWritable(int p0) {
        ByteBuf result = source.ensureWritable(p0);
        return result == source ? this : result;
    }

    @Override
    public int ensureWritable(int p0, boolean p1) {
        return source.ensureWritable(p0, p1);
    }

    @Override
    public boolean getBoolean(int p0) {
        return source.getBoolean(p0);
    }

    @Override
    public byte getByte(int p0) {
        return source.getByte(p0);
    }

    @Override
    public short getUnsignedByte(int p0) {
        return source.getUnsignedByte(p0);
    }

    @Override
    public short getShort(int p0) {
        return source.getShort(p0);
    }

    @Override
    public short getShortLE(int p0) {
        return source.getShortLE(p0);
    }

    @Override
    public int getUnsignedShort(int p0) {
        return source.getUnsignedShort(p0);
    }

    @Override
    public int getUnsignedShortLE(int p0) {
        return source.getUnsignedShortLE(p0);
    }

    @Override
    public int getMedium(int p0) {
        return source.getMedium(p0);
    }

    @Override
    public int getMediumLE(int p0) {
        return source.getMediumLE(p0);
    }

    @Override
    public int getUnsignedMedium(int p0) {
        return source.getUnsignedMedium(p0);
    }

    @Override
    public int getUnsignedMediumLE(int p0) {
        return source.getUnsignedMediumLE(p0);
    }

    @Override
    public int getInt(int p0) {
        return source.getInt(p0);
    }

    @Override
    public int getIntLE(int p0) {
        return source.getIntLE(p0);
    }

    @Override
    public long getUnsignedInt(int p0) {
        return source.getUnsignedInt(p0);
    }

    @Override
    public long getUnsignedIntLE(int p0) {
        return source.getUnsignedIntLE(p0);
    }

    @Override
    public long getLong(int p0) {
        return source.getLong(p0);
    }

    @Override
    public long getLongLE(int p0) {
        return source.getLongLE(p0);
    }

    @Override
    public char getChar(int p0) {
        return source.getChar(p0);
    }

    @Override
    public float getFloat(int p0) {
        return source.getFloat(p0);
    }

    @Override
    public double getDouble(int p0) {
        return source.getDouble(p0);
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuf p1) {
        ByteBuf result = source.getBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuf p1, int p2) {
        ByteBuf result = source.getBytes(p0, p1, p2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuf p1, int p2, int p3) {
        ByteBuf result = source.getBytes(p0, p1, p2, p3);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int p0, byte[] p1) {
        ByteBuf result = source.getBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int p0, byte[] p1, int p2, int p3) {
        ByteBuf result = source.getBytes(p0, p1, p2, p3);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuffer p1) {
        ByteBuf result = source.getBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int p0, OutputStream p1, int p2) throws IOException {
        ByteBuf result = source.getBytes(p0, p1, p2);
        return result == source ? this : result;
    }

    @Override
    public int getBytes(int p0, GatheringByteChannel p1, int p2) throws IOException {
        return source.getBytes(p0, p1, p2);
    }

    @Override
    public int getBytes(int p0, FileChannel p1, long p2, int p3) throws IOException {
        return source.getBytes(p0, p1, p2, p3);
    }

    @Override
    public CharSequence getCharSequence(int p0, int p1, Charset p2) {
        return source.getCharSequence(p0, p1, p2);
    }

    @Override
    public ByteBuf setBoolean(int p0, boolean p1) {
        ByteBuf result = source.setBoolean(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setByte(int p0, int p1) {
        ByteBuf result = source.setByte(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setShort(int p0, int p1) {
        ByteBuf result = source.setShort(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setShortLE(int p0, int p1) {
        ByteBuf result = source.setShortLE(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setMedium(int p0, int p1) {
        ByteBuf result = source.setMedium(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setMediumLE(int p0, int p1) {
        ByteBuf result = source.setMediumLE(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setInt(int p0, int p1) {
        ByteBuf result = source.setInt(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setIntLE(int p0, int p1) {
        ByteBuf result = source.setIntLE(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setLong(int p0, long p1) {
        ByteBuf result = source.setLong(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setLongLE(int p0, long p1) {
        ByteBuf result = source.setLongLE(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setChar(int p0, int p1) {
        ByteBuf result = source.setChar(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setFloat(int p0, float p1) {
        ByteBuf result = source.setFloat(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setDouble(int p0, double p1) {
        ByteBuf result = source.setDouble(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuf p1) {
        ByteBuf result = source.setBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuf p1, int p2) {
        ByteBuf result = source.setBytes(p0, p1, p2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuf p1, int p2, int p3) {
        ByteBuf result = source.setBytes(p0, p1, p2, p3);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int p0, byte[] p1) {
        ByteBuf result = source.setBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int p0, byte[] p1, int p2, int p3) {
        ByteBuf result = source.setBytes(p0, p1, p2, p3);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuffer p1) {
        ByteBuf result = source.setBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public int setBytes(int p0, InputStream p1, int p2) throws IOException {
        return source.setBytes(p0, p1, p2);
    }

    @Override
    public int setBytes(int p0, ScatteringByteChannel p1, int p2) throws IOException {
        return source.setBytes(p0, p1, p2);
    }

    @Override
    public int setBytes(int p0, FileChannel p1, long p2, int p3) throws IOException {
        return source.setBytes(p0, p1, p2, p3);
    }

    @Override
    public ByteBuf setZero(int p0, int p1) {
        ByteBuf result = source.setZero(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public int setCharSequence(int p0, CharSequence p1, Charset p2) {
        return source.setCharSequence(p0, p1, p2);
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public ByteBuf readBytes(int p0) {
        ByteBuf result = source.readBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readSlice(int p0) {
        ByteBuf result = source.readSlice(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readRetainedSlice(int p0) {
        ByteBuf result = source.readRetainedSlice(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf p0) {
        ByteBuf result = source.readBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf p0, int p1) {
        ByteBuf result = source.readBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf p0, int p1, int p2) {
        ByteBuf result = source.readBytes(p0, p1, p2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(byte[] p0) {
        ByteBuf result = source.readBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(byte[] p0, int p1, int p2) {
        ByteBuf result = source.readBytes(p0, p1, p2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuffer p0) {
        ByteBuf result = source.readBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(OutputStream p0, int p1) throws IOException {
        ByteBuf result = source.readBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public int readBytes(GatheringByteChannel p0, int p1) throws IOException {
        return source.readBytes(p0, p1);
    }

    @Override
    public CharSequence readCharSequence(int p0, Charset p1) {
        return source.readCharSequence(p0, p1);
    }

    @Override
    public int readBytes(FileChannel p0, long p1, int p2) throws IOException {
        return source.readBytes(p0, p1, p2);
    }

    @Override
    public ByteBuf skipBytes(int p0) {
        ByteBuf result = source.skipBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBoolean(boolean p0) {
        ByteBuf result = source.writeBoolean(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeByte(int p0) {
        ByteBuf result = source.writeByte(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeShort(int p0) {
        ByteBuf result = source.writeShort(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeShortLE(int p0) {
        ByteBuf result = source.writeShortLE(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeMedium(int p0) {
        ByteBuf result = source.writeMedium(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeMediumLE(int p0) {
        ByteBuf result = source.writeMediumLE(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeInt(int p0) {
        ByteBuf result = source.writeInt(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeIntLE(int p0) {
        ByteBuf result = source.writeIntLE(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeLong(long p0) {
        ByteBuf result = source.writeLong(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeLongLE(long p0) {
        ByteBuf result = source.writeLongLE(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeChar(int p0) {
        ByteBuf result = source.writeChar(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeFloat(float p0) {
        ByteBuf result = source.writeFloat(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeDouble(double p0) {
        ByteBuf result = source.writeDouble(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf p0) {
        ByteBuf result = source.writeBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf p0, int p1) {
        ByteBuf result = source.writeBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf p0, int p1, int p2) {
        ByteBuf result = source.writeBytes(p0, p1, p2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(byte[] p0) {
        ByteBuf result = source.writeBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(byte[] p0, int p1, int p2) {
        ByteBuf result = source.writeBytes(p0, p1, p2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuffer p0) {
        ByteBuf result = source.writeBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public int writeBytes(InputStream p0, int p1) throws IOException {
        return source.writeBytes(p0, p1);
    }

    @Override
    public int writeBytes(ScatteringByteChannel p0, int p1) throws IOException {
        return source.writeBytes(p0, p1);
    }

    @Override
    public int writeBytes(FileChannel p0, long p1, int p2) throws IOException {
        return source.writeBytes(p0, p1, p2);
    }

    @Override
    public ByteBuf writeZero(int p0) {
        ByteBuf result = source.writeZero(p0);
        return result == source ? this : result;
    }

    @Override
    public int writeCharSequence(CharSequence p0, Charset p1) {
        return source.writeCharSequence(p0, p1);
    }

    @Override
    public int indexOf(int p0, int p1, byte p2) {
        return source.indexOf(p0, p1, p2);
    }

    @Override
    public int bytesBefore(byte p0) {
        return source.bytesBefore(p0);
    }

    @Override
    public int bytesBefore(int p0, byte p1) {
        return source.bytesBefore(p0, p1);
    }

    @Override
    public int bytesBefore(int p0, int p1, byte p2) {
        return source.bytesBefore(p0, p1, p2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor p0) {
        return source.forEachByte(p0);
    }

    @Override
    public int forEachByte(int p0, int p1, io.netty.util.ByteProcessor p2) {
        return source.forEachByte(p0, p1, p2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor p0) {
        return source.forEachByteDesc(p0);
    }

    @Override
    public int forEachByteDesc(int p0, int p1, io.netty.util.ByteProcessor p2) {
        return source.forEachByteDesc(p0, p1, p2);
    }

    @Override
    public ByteBuf copy() {
        ByteBuf result = source.copy();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf copy(int p0, int p1) {
        ByteBuf result = source.copy(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf slice() {
        ByteBuf result = source.slice();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retainedSlice() {
        ByteBuf result = source.retainedSlice();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf slice(int p0, int p1) {
        ByteBuf result = source.slice(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retainedSlice(int p0, int p1) {
        ByteBuf result = source.retainedSlice(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf duplicate() {
        ByteBuf result = source.duplicate();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        ByteBuf result = source.retainedDuplicate();
        return result == source ? this : result;
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public ByteBuffer nioBuffer(int p0, int p1) {
        return source.nioBuffer(p0, p1);
    }

    @Override
    public ByteBuffer internalNioBuffer(int p0, int p1) {
        return source.internalNioBuffer(p0, p1);
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public ByteBuffer[] nioBuffers(int p0, int p1) {
        return source.nioBuffers(p0, p1);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public String toString(Charset p0) {
        return source.toString(p0);
    }

    @Override
    public String toString(int p0, int p1, Charset p2) {
        return source.toString(p0, p1, p2);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public boolean equals(Object p0) {
        return source.equals(p0);
    }

    @Override
    public int compareTo(ByteBuf p0) {
        return source.compareTo(p0);
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public ByteBuf retain(int p0) {
        ByteBuf result = source.retain(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retain() {
        ByteBuf result = source.retain();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf touch() {
        ByteBuf result = source.touch();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf touch(Object p0) {
        ByteBuf result = source.touch(p0);
        return result == source ? this : result;
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int p0) {
        return source.release(p0);
    }
}
