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
        // Throws IllegalArgumentException and also rejects a negative length, while Minecraft
        // throws netty's DecoderException for a length that is too big.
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
        // Reads a separate boolean flag before the root, so a compound starts with the bytes 1
        // then 10, while Minecraft writes no flag and lets the root's own type byte be 0 for null.
        // Minecraft also limits the read to 2097152 accounted bytes, which this stub does not.
        if (!source.readBoolean()) {
            return null;
        }
        try (ByteBufInputStream input = new ByteBufInputStream(source)) {
            return NbtIo.read(input);
        } catch (IOException exception) {
            // Becomes an IllegalArgumentException here, while Minecraft throws netty's
            // EncoderException.
            throw new IllegalArgumentException("Failed to read NBT", exception);
        }
    }

    public FriendlyByteBuf writeNbt(@Nullable CompoundTag tag) {
        source.writeBoolean(tag != null);
        if (tag != null) {
            try (ByteBufOutputStream output = new ByteBufOutputStream(source)) {
                NbtIo.write(tag, output);
            } catch (IOException exception) {
                // Becomes an IllegalArgumentException here, while Minecraft throws netty's
                // EncoderException.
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
    public ByteBuf capacity(int newCapacity) {
        ByteBuf result = source.capacity(newCapacity);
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
    public ByteBuf order(ByteOrder endianness) {
        ByteBuf result = source.order(endianness);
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
    public ByteBuf readerIndex(int readerIndex) {
        ByteBuf result = source.readerIndex(readerIndex);
        return result == source ? this : result;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int writerIndex) {
        ByteBuf result = source.writerIndex(writerIndex);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setIndex(int readerIndex, int writerIndex) {
        ByteBuf result = source.setIndex(readerIndex, writerIndex);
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
    public boolean isReadable(int size) {
        return source.isReadable(size);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int size) {
        return source.isWritable(size);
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
    public ByteBuf ensureWritable(int minWritableBytes) {
        ByteBuf result = source.ensureWritable(minWritableBytes);
        return result == source ? this : result;
    }

    @Override
    public int ensureWritable(int minWritableBytes, boolean force) {
        return source.ensureWritable(minWritableBytes, force);
    }

    @Override
    public boolean getBoolean(int index) {
        return source.getBoolean(index);
    }

    @Override
    public byte getByte(int index) {
        return source.getByte(index);
    }

    @Override
    public short getUnsignedByte(int index) {
        return source.getUnsignedByte(index);
    }

    @Override
    public short getShort(int index) {
        return source.getShort(index);
    }

    @Override
    public short getShortLE(int index) {
        return source.getShortLE(index);
    }

    @Override
    public int getUnsignedShort(int index) {
        return source.getUnsignedShort(index);
    }

    @Override
    public int getUnsignedShortLE(int index) {
        return source.getUnsignedShortLE(index);
    }

    @Override
    public int getMedium(int index) {
        return source.getMedium(index);
    }

    @Override
    public int getMediumLE(int index) {
        return source.getMediumLE(index);
    }

    @Override
    public int getUnsignedMedium(int index) {
        return source.getUnsignedMedium(index);
    }

    @Override
    public int getUnsignedMediumLE(int index) {
        return source.getUnsignedMediumLE(index);
    }

    @Override
    public int getInt(int index) {
        return source.getInt(index);
    }

    @Override
    public int getIntLE(int index) {
        return source.getIntLE(index);
    }

    @Override
    public long getUnsignedInt(int index) {
        return source.getUnsignedInt(index);
    }

    @Override
    public long getUnsignedIntLE(int index) {
        return source.getUnsignedIntLE(index);
    }

    @Override
    public long getLong(int index) {
        return source.getLong(index);
    }

    @Override
    public long getLongLE(int index) {
        return source.getLongLE(index);
    }

    @Override
    public char getChar(int index) {
        return source.getChar(index);
    }

    @Override
    public float getFloat(int index) {
        return source.getFloat(index);
    }

    @Override
    public double getDouble(int index) {
        return source.getDouble(index);
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst) {
        ByteBuf result = source.getBytes(index, dst);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst, int length) {
        ByteBuf result = source.getBytes(index, dst, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst, int dstIndex, int length) {
        ByteBuf result = source.getBytes(index, dst, dstIndex, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int index, byte[] dst) {
        ByteBuf result = source.getBytes(index, dst);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) {
        ByteBuf result = source.getBytes(index, dst, dstIndex, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuffer dst) {
        ByteBuf result = source.getBytes(index, dst);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf getBytes(int index, OutputStream out, int length) throws IOException {
        ByteBuf result = source.getBytes(index, out, length);
        return result == source ? this : result;
    }

    @Override
    public int getBytes(int index, GatheringByteChannel out, int length) throws IOException {
        return source.getBytes(index, out, length);
    }

    @Override
    public int getBytes(int index, FileChannel out, long position, int length) throws IOException {
        return source.getBytes(index, out, position, length);
    }

    @Override
    public CharSequence getCharSequence(int index, int length, Charset charset) {
        return source.getCharSequence(index, length, charset);
    }

    @Override
    public ByteBuf setBoolean(int index, boolean value) {
        ByteBuf result = source.setBoolean(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setByte(int index, int value) {
        ByteBuf result = source.setByte(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setShort(int index, int value) {
        ByteBuf result = source.setShort(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setShortLE(int index, int value) {
        ByteBuf result = source.setShortLE(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setMedium(int index, int value) {
        ByteBuf result = source.setMedium(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setMediumLE(int index, int value) {
        ByteBuf result = source.setMediumLE(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setInt(int index, int value) {
        ByteBuf result = source.setInt(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setIntLE(int index, int value) {
        ByteBuf result = source.setIntLE(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setLong(int index, long value) {
        ByteBuf result = source.setLong(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setLongLE(int index, long value) {
        ByteBuf result = source.setLongLE(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setChar(int index, int value) {
        ByteBuf result = source.setChar(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setFloat(int index, float value) {
        ByteBuf result = source.setFloat(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setDouble(int index, double value) {
        ByteBuf result = source.setDouble(index, value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src) {
        ByteBuf result = source.setBytes(index, src);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src, int length) {
        ByteBuf result = source.setBytes(index, src, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src, int srcIndex, int length) {
        ByteBuf result = source.setBytes(index, src, srcIndex, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int index, byte[] src) {
        ByteBuf result = source.setBytes(index, src);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int index, byte[] src, int srcIndex, int length) {
        ByteBuf result = source.setBytes(index, src, srcIndex, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuffer src) {
        ByteBuf result = source.setBytes(index, src);
        return result == source ? this : result;
    }

    @Override
    public int setBytes(int index, InputStream in, int length) throws IOException {
        return source.setBytes(index, in, length);
    }

    @Override
    public int setBytes(int index, ScatteringByteChannel in, int length) throws IOException {
        return source.setBytes(index, in, length);
    }

    @Override
    public int setBytes(int index, FileChannel in, long position, int length) throws IOException {
        return source.setBytes(index, in, position, length);
    }

    @Override
    public ByteBuf setZero(int index, int length) {
        ByteBuf result = source.setZero(index, length);
        return result == source ? this : result;
    }

    @Override
    public int setCharSequence(int index, CharSequence sequence, Charset charset) {
        return source.setCharSequence(index, sequence, charset);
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
    public ByteBuf readBytes(int length) {
        ByteBuf result = source.readBytes(length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readSlice(int length) {
        ByteBuf result = source.readSlice(length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readRetainedSlice(int length) {
        ByteBuf result = source.readRetainedSlice(length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst) {
        ByteBuf result = source.readBytes(dst);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst, int length) {
        ByteBuf result = source.readBytes(dst, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst, int dstIndex, int length) {
        ByteBuf result = source.readBytes(dst, dstIndex, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(byte[] dst) {
        ByteBuf result = source.readBytes(dst);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(byte[] dst, int dstIndex, int length) {
        ByteBuf result = source.readBytes(dst, dstIndex, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuffer dst) {
        ByteBuf result = source.readBytes(dst);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(OutputStream out, int length) throws IOException {
        ByteBuf result = source.readBytes(out, length);
        return result == source ? this : result;
    }

    @Override
    public int readBytes(GatheringByteChannel out, int length) throws IOException {
        return source.readBytes(out, length);
    }

    @Override
    public CharSequence readCharSequence(int length, Charset charset) {
        return source.readCharSequence(length, charset);
    }

    @Override
    public int readBytes(FileChannel out, long position, int length) throws IOException {
        return source.readBytes(out, position, length);
    }

    @Override
    public ByteBuf skipBytes(int length) {
        ByteBuf result = source.skipBytes(length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBoolean(boolean value) {
        ByteBuf result = source.writeBoolean(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeByte(int value) {
        ByteBuf result = source.writeByte(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeShort(int value) {
        ByteBuf result = source.writeShort(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeShortLE(int value) {
        ByteBuf result = source.writeShortLE(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeMedium(int value) {
        ByteBuf result = source.writeMedium(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeMediumLE(int value) {
        ByteBuf result = source.writeMediumLE(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeInt(int value) {
        ByteBuf result = source.writeInt(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeIntLE(int value) {
        ByteBuf result = source.writeIntLE(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeLong(long value) {
        ByteBuf result = source.writeLong(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeLongLE(long value) {
        ByteBuf result = source.writeLongLE(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeChar(int value) {
        ByteBuf result = source.writeChar(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeFloat(float value) {
        ByteBuf result = source.writeFloat(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeDouble(double value) {
        ByteBuf result = source.writeDouble(value);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src) {
        ByteBuf result = source.writeBytes(src);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src, int length) {
        ByteBuf result = source.writeBytes(src, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src, int srcIndex, int length) {
        ByteBuf result = source.writeBytes(src, srcIndex, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(byte[] src) {
        ByteBuf result = source.writeBytes(src);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(byte[] src, int srcIndex, int length) {
        ByteBuf result = source.writeBytes(src, srcIndex, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf writeBytes(ByteBuffer src) {
        ByteBuf result = source.writeBytes(src);
        return result == source ? this : result;
    }

    @Override
    public int writeBytes(InputStream in, int length) throws IOException {
        return source.writeBytes(in, length);
    }

    @Override
    public int writeBytes(ScatteringByteChannel in, int length) throws IOException {
        return source.writeBytes(in, length);
    }

    @Override
    public int writeBytes(FileChannel in, long position, int length) throws IOException {
        return source.writeBytes(in, position, length);
    }

    @Override
    public ByteBuf writeZero(int length) {
        ByteBuf result = source.writeZero(length);
        return result == source ? this : result;
    }

    @Override
    public int writeCharSequence(CharSequence sequence, Charset charset) {
        return source.writeCharSequence(sequence, charset);
    }

    @Override
    public int indexOf(int fromIndex, int toIndex, byte value) {
        return source.indexOf(fromIndex, toIndex, value);
    }

    @Override
    public int bytesBefore(byte value) {
        return source.bytesBefore(value);
    }

    @Override
    public int bytesBefore(int length, byte value) {
        return source.bytesBefore(length, value);
    }

    @Override
    public int bytesBefore(int index, int length, byte value) {
        return source.bytesBefore(index, length, value);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor processor) {
        return source.forEachByte(processor);
    }

    @Override
    public int forEachByte(int index, int length, io.netty.util.ByteProcessor processor) {
        return source.forEachByte(index, length, processor);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor processor) {
        return source.forEachByteDesc(processor);
    }

    @Override
    public int forEachByteDesc(int index, int length, io.netty.util.ByteProcessor processor) {
        return source.forEachByteDesc(index, length, processor);
    }

    @Override
    public ByteBuf copy() {
        ByteBuf result = source.copy();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf copy(int index, int length) {
        ByteBuf result = source.copy(index, length);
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
    public ByteBuf slice(int index, int length) {
        ByteBuf result = source.slice(index, length);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retainedSlice(int index, int length) {
        ByteBuf result = source.retainedSlice(index, length);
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
    public ByteBuffer nioBuffer(int index, int length) {
        return source.nioBuffer(index, length);
    }

    @Override
    public ByteBuffer internalNioBuffer(int index, int length) {
        return source.internalNioBuffer(index, length);
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public ByteBuffer[] nioBuffers(int index, int length) {
        return source.nioBuffers(index, length);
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
    public String toString(Charset charset) {
        return source.toString(charset);
    }

    @Override
    public String toString(int index, int length, Charset charset) {
        return source.toString(index, length, charset);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return source.equals(obj);
    }

    @Override
    public int compareTo(ByteBuf buffer) {
        return source.compareTo(buffer);
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public ByteBuf retain(int increment) {
        ByteBuf result = source.retain(increment);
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
    public ByteBuf touch(Object hint) {
        ByteBuf result = source.touch(hint);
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
    public boolean release(int decrement) {
        return source.release(decrement);
    }
}
