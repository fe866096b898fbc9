/*
 * Reads big-endian numbers, length-prefixed strings and arrays, and packed bit fields from a byte
 * array while moving one cursor. readObjects builds a table of entries in two passes: first it
 * creates every entry from its type code, then it reads a bit block and each entry's fields.
 * readObjectRef, readObject and the bit readers depend on state that exists only during that
 * second pass or after resetBits.
 */
package mojo;

/* Big-endian reader over a byte buffer. */
public final class DataReader extends ComparableBase
{
	/**
	 * Shared instances are returned for every zero-length read, so callers must not write into
	 * them or tell them apart by identity.
	 */
	private static final byte[] EMPTY_BYTES = new byte[0];
	private static final short[] EMPTY_SHORTS = new short[0];
	private static final int[] EMPTY_INTS = new int[0];
	private static final String[] EMPTY_STRINGS = new String[0];
	
	/**
	 * These are protected so that ShaderProgramBase can decode the buffer in place before reading
	 * it.
	 */
	protected byte[] data;
	protected int limit;
	private int position;
	/**
	 * bitIndex counts bits from the start of bits, so it selects both the int (bitIndex >> 5) and
	 * the bit within it (bitIndex & 31).
	 */
	private int bitIndex;
	private int[] bits;
	
	// readObjects and readObjectRef()
	private BaseEntry[] objects;
	private ReadContext context;
	
	/**
	 * position always starts at 0. limit is the end index that remaining measures against.
	 */
	protected DataReader(byte[] data, int offset, int limit)
	{
		this.data = data;
		position = 0;
		this.limit = limit;
	}
	
	public final void close()
	{
		data = null;
	}
	
	public final int remaining()
	{
		return limit - position;
	}
	
	public final void reset(int newPosition)
	{
		position = newPosition;
	}
	
	public final void skip(int amount)
	{
		position += amount;
	}
	
	public final boolean readBoolean()
	{
		return readByte() != 0;
	}
	
	/**
	 * The byte is sign-extended, so 0xFF reads as -1. Use readUnsignedByte for 0..255.
	 */
	public final int readByte()
	{
		int offset = position ++;
		return data[offset];
	}
	
	public final int readUnsignedByte()
	{
		int offset = position ++;
		return data[offset] & 0xFF;
	}
	
	public final int readShort()
	{
		// The high byte is not masked, so the result is sign-extended: bytes 0xFF 0xFE give -2.
		int offset = position; position += 2;
		return (data[offset + 0] << 8) |
			(data[offset + 1] & 0xFF);
	}
	
	public final int readUnsignedShort()
	{
		int offset = position; position += 2;
		return ((data[offset + 0] & 0xFF) << 8) |
			(data[offset + 1] & 0xFF);
	}
	
	public final int readInt()
	{
		int offset = position; position += 4;
		return (data[offset + 0] << 24) |
			((data[offset + 1] & 0xFF) << 16) |
			((data[offset + 2] & 0xFF) << 8) |
			(data[offset + 3] & 0xFF);
	}
	
	/**
	 * The prefix counts bytes, not chars. Each char uses at least one byte, so a char array of
	 * that size is always large enough.
	 */
	public final String readString()
	{
		int length = readUnsignedShort();
		if (length == 0) return "";
		
		// Decode UTF-8
		int start = position; byte[] data = this.data;
		position += length;
		
		int limit = start + length;
		char[] result = new char[length];
		
		int resultLength = 0;
		for (int offset = start; offset < limit; )
		{
			int ch1 = data[offset ++];
			ch1 &= 0xFF;
			// The high nibble of the lead byte chooses the sequence length. For example, 0xC3 0xA9
			// gives (0x03 << 6) | 0x29 = 0xE9.
			switch (ch1 >> 4)
			{
				case 0: case 1: case 2: case 3:
				case 4: case 5: case 6: case 7:
					// These take 1 byte
					result[resultLength ++] = (char) ch1;
					break;
				case 12: case 13:
				{
					// These take 2 bytes
					int ch2 = data[offset ++];
					result[resultLength ++] = (char) (((ch1 & 0x1F) << 6) | (ch2 & 0x3F));
					break;
				}
				case 14:
				{
					// These take 3 bytes
					int ch2 = data[offset ++];
					int ch3 = data[offset ++];
					result[resultLength ++] = (char) (((ch1 & 0x0F) << 12) |
						((ch2 & 0x3F) << 6) | ((ch3 & 0x3F) << 0));
					break;
				}
			}
		}
		
		return Platform.newString(result, 0, resultLength);
	}
	
	public final String readAscii()
	{
		int length = readUnsignedShort();
		if (length == 0) return "";
		
		int start = position; byte[] data = this.data;
		position += length;
		
		char[] result = new char[length];
		for (int i = 0; i < result.length; i++)
		{
			// Each byte maps to one char with no decoding.
			result[i] = (char) data[i + start];
		}
		return Platform.newString(result, 0, result.length);
	}
	
	public final void readBytes(byte[] dest, int index, int length)
	{
		Platform.copyBytes(data, position, dest, index, length);
		position += length;
	}
	
	public final byte[] readByteArray()
	{
		int length = readUnsignedShort();
		if (length == 0) return EMPTY_BYTES;
		
		byte[] result = new byte[length];
		Platform.copyBytes(data, position, result, 0, length);
		position += length;
		return result;
	}
	
	/**
	 * Unlike readShortArray, there is no length prefix here. The caller gives the count, and the
	 * cursor moves 2 * length bytes.
	 */
	public final void readShorts(short[] dest, int index, int length)
	{
		int dataIndex = position; byte[] data = this.data;
		position += length * 2;
		
		for (int i = 0; i < length; i++)
		{
			dest[index + i] = (short) ((data[(i * 2) + dataIndex] << 8) |
				(data[(i * 2) + dataIndex + 1] & 0xFF));
		}
	}
	
	public final short[] readShortArray()
	{
		int length = readUnsignedShort();
		if (length == 0) return EMPTY_SHORTS;
		
		int dataIndex = position; byte[] data = this.data;
		position += length * 2;
		
		short[] result = new short[length];
		for (int index = 0; index < result.length; index ++)
		{
			result[index] = (short) ((data[(index * 2) + dataIndex] << 8) |
				(data[(index * 2) + dataIndex + 1] & 0xFF));
		}
		return result;
	}
	
	public final int[] readIntArray()
	{
		int length = readUnsignedShort();
		if (length == 0) return EMPTY_INTS;
		
		int dataIndex = position; byte[] data = this.data;
		position += length * 4;
		
		int[] result = new int[length];
		for (int index = 0; index < result.length; index ++)
		{
			result[index] =
				(data[(index * 4) + dataIndex + 0] << 24) |
				((data[(index * 4) + dataIndex + 1] & 0xFF) << 16) |
				((data[(index * 4) + dataIndex + 2] & 0xFF) << 8) |
				(data[(index * 4) + dataIndex + 3] & 0xFF);
		}
		return result;
	}
	
	public final String[] readStringArray()
	{
		int length = readUnsignedShort();
		if (length == 0) return EMPTY_STRINGS;
		
		String[] result = new String[length];
		for (int index = 0; index < result.length; index ++)
		{
			result[index] = readString();
		}
		return result;
	}
	
	public final String[] readAsciiArray()
	{
		int length = readUnsignedShort();
		if (length == 0) return EMPTY_STRINGS;
		
		String[] result = new String[length];
		for (int index = 0; index < result.length; index ++)
		{
			result[index] = readAscii();
		}
		return result;
	}
	
	/**
	 * Each byte names one bit to set. For example, bytes 0 and 3 give 0b1001 = 9.
	 */
	public final int readFlags()
	{
		int length = readUnsignedShort(), flags = 0;
		
		for (int i = 0; i < length; i ++)
		{
			int ch = readUnsignedByte();
			flags |= 1 << ch;
		}
		
		return flags;
	}
	
	/**
	 * Every entry is created before any fields are read, so a field may refer to an entry later in
	 * the table.
	 */
	public final BaseEntry[] readObjects(ReadContext context)
	{
		int length = readUnsignedShort();
		BaseEntry[] objects = new BaseEntry[length];
		
		for (int index = 0; index < objects.length; index ++)
		{
			int type = readShort();
			objects[index] =
				GameScreen.instance.createEntry(type);
		}
		
		// Beginning here, we can use readObjectRef()
		bitIndex = 0;
		bits = readIntArray();
		this.objects = objects;
		this.context = context;
		
		for (int index = 0; index < objects.length; index ++)
		{
			objects[index].readFields(this);
		}
		
		// These are cleared so that table references fail outside this pass instead of resolving
		// against an old table.
		this.objects = null;
		this.context = null;
		bits = null;
		return objects;
	}
	
	public final BaseEntry readObjectRef()
	{
		// readShort sign-extends, but the 0x8000 test still finds the high bit. For example,
		// 0x8005 creates a new entry of type 5 and reads its fields in place.
		int ref = readShort();
		if ((ref & 0x8000) == 0)
		{
			return objects[ref];
		}
		
		// High bit set: an inline object of the given type follows
		ref &= 0x7FFF; BaseEntry result =
			GameScreen.instance.createEntry(ref);
		result.readFields(this);
		return result;
	}
	
	public final BaseEntry readObject()
	{
		int ref = readShort();
		return objects[ref];
	}
	
	/**
	 * Starts a new bit block, read from the stream at the current position.
	 */
	public final void resetBits()
	{
		bitIndex = 0;
		bits = readIntArray();
	}
	
	public final boolean readBit()
	{
		// Bits are taken starting from the lowest bit of each int. For example, bitIndex 37 reads
		// bit 5 of bits[1].
		return (bits[bitIndex >> 5] >> ((bitIndex++) & 0x1F) & 1) != 0;
	}
	
	public final int readBits(int numBits)
	{
		int index = bitIndex;
		bitIndex += numBits;
		int offset = index & 0x1F;
		index >>= 5;
		int maxBits = 32 - offset;
		// When the field crosses an int boundary, the rest comes from the low bits of the next
		// int. With bitIndex 30 and numBits 4, bits 30 and 31 of bits[0] form the low two bits of
		// the result, and bits 0 and 1 of bits[1] fill bits 2 and 3.
		int result = (bits[index] >>> offset) & ((1 << numBits) - 1);
		if (maxBits < numBits)
			result |= (bits[index + 1] & ((1 << (numBits - maxBits)) - 1)) << maxBits;
		return result;
	}
}
