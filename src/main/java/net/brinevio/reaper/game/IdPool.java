/*
 * Holds up to 16 int values addressed by small ids, each stored XORed with base. initialize must
 * run first; acquire hands out a free id, get, set and add reach the value through slotOf, release
 * gives the id back, and reseed swaps in a new base. Live values stay packed in slots 0 to
 * count-1, where freeList[slot] names the id in that slot, and freeList from count upward lists
 * the free ids.
 */
package net.brinevio.reaper.game;

import mojo.Platform;

// Values are stored XOR-masked with a random base that can be changed at any time.
public final class IdPool {

	public static void initialize(int locationId) {
		int ticks = (int) Platform.currentTimeMillis();
		int offset = ticks & 7;
		// Advances the generator 0 to 7 steps, taken from the clock's low three bits, so base
		// varies from run to run.
		for (int i = 0; i < offset; i++) {
			nextRandom();
		}
		base = nextRandom();
		count = 0;
		references = new int[IdRange];
		slotOf = new short[IdRange];
		freeList = new short[IdRange];
		for (int i = 0; i < IdRange; i++) {
			slotOf[i] = -1;
			freeList[i] = (short) i;
		}		
	}
	
	public static int acquire(int initialValue) {
		// Precondition: fewer than IdRange ids are live, otherwise freeList[count] is out of
		// bounds.
		short id = freeList[count++];
		slotOf[id] = (short) (count - 1);
		// Every new value starts at initialValue.
		references[count - 1] = base ^ initialValue;
		return id;
	}
	
	public static void release(int id) {
		int last = count - 1;
		count = last;
		int slot = slotOf[id];
		// Moves the last live value into the freed slot so live slots stay packed. Example: with
		// ids 0, 1 and 2 live, release(0) copies slot 2 into slot 0, sets slotOf[2] to 0 and puts
		// id 0 at freeList[2], so the next acquire hands out id 0 again.
		if (slot != last) {
			int swap = freeList[last];
			references[slot] = references[last];
			freeList[slot] = (short) swap;
			slotOf[swap] = (short) slot;
		}
		slotOf[id] = -1;
		freeList[last] = (short) id;
	}
	
	public static int get(int id) {
		// The id must be live: a released id has slot -1.
		int slot = slotOf[id];
		return references[slot] ^ base;		
	}
	
	public static void set(int id, int value) {
		int slot = slotOf[id];
		references[slot] = base ^ value;		
	}
	
	public static int add(int id, int delta) {
		int slot = slotOf[id];
		int value = (references[slot] ^ base) + delta;
		references[slot] = base ^ value;
		return value;
	}	
	
	public static void reseed() {
		int oldSalt = base;
		int newSalt = nextRandom();
		base = newSalt;
		for (int i = 0; i < count; i++) {
			// XORing with both bases turns value^old into value^new without ever unmasking the
			// value.
			references[i] = references[i] ^ oldSalt ^ newSalt;
		}
	}
	
	public static int nextRandom() {
		stateY = 36969 * (stateY & 0xffff) + ((stateY >> 16) & 0xffff);
		stateX = 18000 * (stateX & 0xffff) + ((stateX >> 16) & 0xffff);
		return (stateY << 16) + stateX;
	}	
	
	private static int count;
	private static short[] slotOf;
	private static short[] freeList;
	private static int[] references;
	private static int stateX = 0x1F123BB5;
	private static int stateY = 0x159A55E5;
	private static int base;	
	private static final int IdRange = 16;
}
