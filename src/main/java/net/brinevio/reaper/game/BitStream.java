/*
 * Big-endian byte stream over one array, with one position shared by reads and writes. Writes
 * advance the position and raise size; finish turns what was written into readable data from the
 * start. No read checks limit, so callers check length() first; reading past the array throws
 * ArrayIndexOutOfBoundsException. The mark lets a writer jump back to fill in bytes reserved with
 * skip.
 */
package net.brinevio.reaper.game;

import java.nio.charset.StandardCharsets;

import mojo.Platform;

/**
 * Big-endian byte stream over one array, read and written at the same position. Reads stop at the
 * limit (length() is what is left before it); size() is the end of what was written or skipped.
 */
public final class BitStream {
	/**
	 * Replaced by setData; the constructor's array is then no longer used.
	 */
	private byte[] data;
	private int position;
	private int limit;
	private int size;
	private int mark;
	
	public BitStream(int capacity) {
		data = new byte[capacity];
	}
	
	public final byte[] getBytes() {
		return data;
	}
	
	/**
	 * Reads the length bytes of data from offset on.
	 */
	public final void setData(byte[] data, int offset, int length) {
		this.data = data;
		position = offset;
		limit = offset + length;
		// size starts at offset, so a later write counts from there.
		size = offset;
	}
	
	/**
	 * Empties the stream: nothing to read, nothing written.
	 */
	public final void reset() {
		// The array is kept and only the counters are cleared.
		position = 0;
		limit = 0;
		size = 0;
	}
	
	public final void rewind() {
		position = 0;
	}
	
	/**
	 * Makes what was written readable from the start.
	 */
	public final void finish() {
		// For example, after writing 6 bytes, limit is 6 and position 0, so length() is 6.
		limit = position;
		position = 0;
	}
	
	public final int getPosition() {
		return position;
	}
	
	public final void seek(int position) {
		this.position = position;
	}
	
	/**
	 * Moves past bytes that are filled in later, so they count as written.
	 */
	public final void skip(int amount) {
		// Raises size even though nothing is written, so a later toggleMark can come back and fill
		// the gap.
		position += amount;
		grow(position);
	}
	
	public final int getLimit() {
		return limit;
	}
	
	public final void setLimit(int limit) {
		this.limit = limit;
	}
	
	public final int length() {
		return limit - position;
	}
	
	public final int size() {
		return size;
	}
	
	public final void setSize(int size) {
		this.size = size;
	}
	
	public final void pushMark() {
		mark = position;
	}
	
	/**
	 * Swaps the position with the mark, so a second call returns to where the first was made.
	 */
	public final void toggleMark() {
		// For example, pushMark at 4, skip 2, write to 10, then toggleMark moves to 4 and keeps
		// 10. Writing the skipped bytes and calling toggleMark again returns to 10.
		int other = mark;
		mark = position;
		position = other;
	}
	
	private void grow(int end) {
		// size only grows; seeking back and rewriting never shrinks it.
		if (end > size) size = end;
	}
	
	public final void writeByte(int value) {
		data[position ++] = (byte) value;
		grow(position);
	}
	
	public final void writeShort(int value) {
		// High byte first: 0x1234 writes 0x12 then 0x34. Only the low 16 bits are kept.
		data[position ++] = (byte) (value >> 8);
		data[position ++] = (byte) value;
		grow(position);
	}
	
	public final void writeInt(int value) {
		writeShort(value >> 16);
		writeShort(value);
	}
	
	public final void writeLong(long value) {
		writeInt((int) (value >> 32));
		writeInt((int) value);
	}
	
	public final void writeBytes(byte[] src, int offset, int length) {
		Platform.copyBytes(src, offset, data, position, length);
		position += length;
		grow(position);
	}
	
	/**
	 * A count, then the values.
	 */
	public final void writeShortArray(short[] values) {
		writeShort(values.length);
		for (int i = 0; i < values.length; i++) {
			writeShort(values[i]);
		}
	}
	
	/**
	 * The UTF-8 byte count, then the bytes.
	 */
	public final void writeString(String value) {
		// The count is written as a short, as readString reads it back with readUnsignedShort.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeShort(bytes.length);
		writeBytes(bytes, 0, bytes.length);
	}
	
	public final int readByte() {
		// Sign-extended: byte 0xFF reads as -1.
		return data[position ++];
	}
	
	public final int readUnsignedByte() {
		return data[position ++] & 0xFF;
	}
	
	public final int readShort() {
		int offset = position; position += 2;
		// The high byte keeps its sign and the low byte is masked: 0xFF 0xFE gives -2.
		return (data[offset] << 8) | (data[offset + 1] & 0xFF);
	}
	
	public final int readUnsignedShort() {
		return readShort() & 0xFFFF;
	}
	
	public final int readInt() {
		int high = readShort();
		// The low half is read unsigned, so it cannot carry sign bits into the high half.
		return (high << 16) | readUnsignedShort();
	}
	
	public final long readLong() {
		long high = readInt();
		// The mask keeps a negative low int from filling the high 32 bits.
		return (high << 32) | (readInt() & 0xFFFFFFFFL);
	}
	
	public final void readBytes(byte[] dest, int offset, int length) {
		Platform.copyBytes(data, position, dest, offset, length);
		position += length;
	}
	
	public final short[] readShortArray() {
		// The count is unsigned, so up to 65535 values.
		short[] values = new short[readUnsignedShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = (short) readShort();
		}
		return values;
	}
	
	public final String readString() {
		int length = readUnsignedShort();
		// Decoded in place from the array; the position then moves past the bytes.
		String value = new String(data, position, length, StandardCharsets.UTF_8);
		position += length;
		return value;
	}
}
