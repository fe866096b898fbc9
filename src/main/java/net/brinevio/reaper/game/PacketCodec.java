/*
 * Frames packets with a 4-byte header and a 32-byte HMAC, then XOR-scrambles the whole frame.
 * Sending is finish, write the payload, then seal; receiving is open, which returns null unless
 * the marker, the length and the MAC all check out. One buffer and one scratch array serve both
 * directions, so each call overwrites the previous packet.
 */
package net.brinevio.reaper.game;

import mojo.ByteUtils;
import mojo.Platform;

public final class PacketCodec {

	public PacketCodec(String password, int id) {
		Digest hash = new Digest();
		byte[] bytes = ByteUtils.toLatin1Bytes(password);
		cipher = new Hmac(hash, bytes);
	}
	
	public final BitStream finish() {
		buffer.setData(scratch, 0, scratch.length);
		buffer.skip(4); // header
		return buffer;
	}
	
	public final BitStream seal() {
		// length counts the 4 header bytes plus the payload. The MAC is taken over that plain text
		// first, and the XOR pass then covers both the text and the MAC.
		int length = buffer.getPosition();
		buffer.rewind();
		buffer.writeShort(64206);
		buffer.writeShort(length);
		cipher.readRange(scratch, 0, length);
		cipher.readBytes(scratch, length);
		RequestSigner.xorCipher(1962359733, scratch, 0, length + 32);
		buffer.setSize(length + 32);
		return buffer;
	}
	
	public final BitStream open(byte[] rawData) {
		if (rawData == null || rawData.length < 4 || rawData.length > scratch.length) {
			return null;
		}
		int length = rawData.length;
		Platform.copyBytes(rawData, 0, scratch, 0, length);
		RequestSigner.xorCipher(1962359733, scratch, 0, length);
		buffer.setData(scratch, 0, length);
		if ((buffer.readShort() & 0xffff) != 64206) {
			return null;
		}
		int dataLength = buffer.readShort() & 0xffff;
		// Example: 10 bytes that claim length 8 are rejected, since 8 plus 32 is more than 10.
		if (length < dataLength + 32) {
			return null;
		}
		cipher.readRange(scratch, 0, dataLength);
		cipher.readBytes(macKey, 0);
		// the 32-byte MAC follows the payload
		for (int i = 0; i < 32; i++) {
			if (macKey[i] != scratch[dataLength + i]) {
				return null;
			}
		}
		buffer.setLimit(dataLength);
		return buffer;
	}
	
	private Hmac cipher;
	private BitStream buffer = new BitStream(4096);
	private byte[] scratch = buffer.getBytes(); 
	private static final byte[] macKey = new byte[32];
}
