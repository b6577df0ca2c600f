/*
 * Tests the rules the server relies on directly, without a connection. These cover the VL64 and
 * string encoding that ServerMessage writes and ClientMessage reads, tile passability in RoomMap,
 * the pathfinder's route and climb limit, directions with an item's front and back tiles, wall
 * position checks and item timeouts. Each test builds its input by hand, such as a RoomModel
 * height string or an Item subclass, and checks the results.
 */
package org.obrarix;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.rooms.RoomModel;
import org.obrarix.rooms.instances.RoomMap;
import org.obrarix.rooms.instances.RoomTile;
import org.obrarix.rooms.pathfinding.JoehPathfinderStaticImpl;
import org.obrarix.rooms.pathfinding.PathfinderNode;
import org.obrarix.rooms.pathfinding.RotationCalculator;
import org.obrarix.util.SecurityUtil;

/**
 * The rules that the jobs rest on, through the classes that hold them.
 */
class RulesTest
{
	/**
	 * A user may pass open, item and special tiles. A pet lacks SPECIAL, so any tile with SPECIAL
	 * set is closed to pets.
	 */
	private static final byte USER = RoomMap.OPEN | RoomMap.ITEM | RoomMap.SPECIAL;
	private static final byte PET = RoomMap.OPEN | RoomMap.ITEM;

	/**
	 * Encodes one int and keeps only its bytes, dropping the two type bytes in front and the final
	 * byte that ends a message.
	 */
	private static byte[] vl64(final int value)
	{
		final ServerMessage msg = new ServerMessage(0);
		msg.appendInt(value);
		final byte[] bytes = msg.getBytes();
		return Arrays.copyOfRange(bytes, 2, bytes.length - 1);
	}

	@Test
	void vl64AndStringsRoundTripIncludingNegativeAndLargeValues()
	{
		assertEquals(List.of("H", "I", "M", "PA", "X@A"), List.of(new String(vl64(0), ISO_8859_1), new String(vl64(1), ISO_8859_1),
				new String(vl64(-1), ISO_8859_1), new String(vl64(4), ISO_8859_1), new String(vl64(256), ISO_8859_1)));
		// Round trips cover both signs, values that need more bytes, and both int extremes.
		for (final int value : new int[] { 3, -4, 63, 64, -300, 100000, Integer.MAX_VALUE, -Integer.MAX_VALUE, Integer.MIN_VALUE })
		{
			final ClientMessage msg = new ClientMessage();
			msg.setPayload(vl64(value));
			assertEquals(value, msg.readInt());
		}
		// frame puts a three-byte length and the two type bytes ahead of the fields, so the
		// payload starts at offset 5.
		final byte[] frame = TestClient.frame(7, "h\u00e9 :w", -70000);
		final ClientMessage msg = new ClientMessage();
		msg.setPayload(Arrays.copyOfRange(frame, 5, frame.length));
		// The string holds a non-ASCII character; frame's length prefix counts its UTF-8 bytes.
		assertEquals("h\u00e9 :w", msg.readStr());
		assertEquals(-70000, msg.readInt());
		assertEquals(0, msg.readInt(), "a used-up payload reads 0");
	}

	@Test
	void tileIsPassableFollowsTheStateFlags()
	{
		// Rows are separated by spaces and x marks no tile, so the map is 3 wide and 2 high with
		// 2,1 missing.
		final RoomMap map = new RoomModel("000 00x").createMap();
		map.reset();
		assertTrue(map.tileIsPassable(0, 0, USER));
		assertFalse(map.tileIsPassable(2, 1, USER, true), "x is no tile");
		assertFalse(map.tileIsPassable(3, 0, USER, true));
		assertFalse(map.tileIsPassable(0, -1, USER, true));
		// state is indexed [x][y].
		map.state[1][0] = RoomMap.OPEN | RoomMap.ITEM;
		assertTrue(map.tileIsPassable(1, 0, PET));
		assertFalse(map.tileIsPassable(1, 0, RoomMap.OPEN), "every flag of the tile must be allowed");
		map.state[1][0] = USER;
		assertTrue(map.tileIsPassable(1, 0, USER));
		assertFalse(map.tileIsPassable(1, 0, PET), "water is for users only");
		// The fourth argument tells whether the tile ends the path; a LASTSTEP tile, even one also
		// CLOSED, is passable only as the end.
		for (final byte state : new byte[] { RoomMap.LASTSTEP, RoomMap.CLOSED | RoomMap.LASTSTEP })
		{
			map.state[2][0] = state;
			assertFalse(map.tileIsPassable(2, 0, USER, false));
			assertTrue(map.tileIsPassable(2, 0, USER, true), "a last-step tile ends a path");
		}
		// An avatar on 0,1 blocks the tile whatever its flags, and tileIsOpen also reports it as
		// not open.
		map.avatars[0][1] = true;
		assertFalse(map.tileIsPassable(0, 1, USER, true));
		assertFalse(map.tileIsOpen(0, 1));
	}

	private static List<PathfinderNode> path(final RoomMap map)
	{
		// Every call routes 0,0 to 4,0 for a user with a climb limit of 1.5, so only the map
		// changes between calls.
		return JoehPathfinderStaticImpl.findPath(0, 0, 4, 0, map.state, map.avatars, map.height, 1.5F, 100F, USER);
	}

	@Test
	void pathfinderGoesAroundClosedTilesAndKeepsToTheClimbLimit()
	{
		// A flat 5 by 5 model. Closing x=2 for y 0 to 3 leaves 2,4 as the only way through that
		// column.
		final RoomMap map = new RoomModel("00000 00000 00000 00000 00000").createMap();
		map.reset();
		for (int y = 0; y < 4; y++)
		{
			map.state[2][y] = RoomMap.CLOSED;
		}
		final List<PathfinderNode> path = path(map);
		assertEquals(List.of(0, 0), List.of(path.get(0).x, path.get(0).y));
		assertEquals(List.of(4, 0), List.of(path.get(path.size() - 1).x, path.get(path.size() - 1).y));
		boolean gap = false;
		for (int i = 1; i < path.size(); i++)
		{
			final PathfinderNode from = path.get(i - 1), to = path.get(i);
			// Each step moves one tile along one axis only, and lands on an open tile.
			assertEquals(1, Math.abs(to.x - from.x) + Math.abs(to.y - from.y));
			assertEquals(RoomMap.OPEN, map.state[to.x][to.y]);
			gap |= to.x == 2 && to.y == 4;
		}
		assertTrue(gap);
		// Raising the gap to 1.5 still allows a path. At 2 no path is left, because the gap is the
		// only way through.
		map.height[2][4] = 1.5F;
		assertFalse(path(map).isEmpty(), "a climb of 1.5 is allowed");
		map.height[2][4] = 2F;
		assertTrue(path(map).isEmpty(), "a climb of 2 is not");
		map.height[2][4] = 0F;
		map.avatars[2][4] = true;
		assertTrue(path(map).isEmpty(), "an avatar blocks the gap");
	}

	@Test
	void directionsAgreeWithItemFrontAndBackTiles()
	{
		// The eight neighbours of 5,5 in direction order, from 5,4 as direction 0 round to 4,4 as
		// direction 7.
		final int[][] around = { { 5, 4 }, { 6, 4 }, { 6, 5 }, { 6, 6 }, { 5, 6 }, { 4, 6 }, { 4, 5 }, { 4, 4 } };
		for (int r = 0; r < 8; r++)
		{
			assertEquals(r, RotationCalculator.calculateDirection(5, 5, around[r][0], around[r][1]));
		}
		assertEquals(0, RotationCalculator.calculateDirection(5, 5, 5, 5));
		final Item item = new Item();
		item.x = 5;
		item.y = 5;
		// Only even rotations are checked; the tile behind lies four directions round, so rotation
		// 2 has 6,5 in front and 4,5 behind.
		for (byte r = 0; r < 8; r += 2)
		{
			item.rotation = r;
			final RoomTile front = item.getTileInFront(), back = item.getTileBehind();
			assertEquals(List.of(around[r][0], around[r][1]), List.of(front.x, front.y), "front at rotation " + r);
			assertEquals(List.of(around[(r + 4) % 8][0], around[(r + 4) % 8][1]), List.of(back.x, back.y), "behind at rotation " + r);
		}
	}

	@Test
	void wallPositionsAreCheckedAndRebuilt()
	{
		// The rebuilt position has spaces trimmed and leading zeros dropped.
		assertEquals(":w=3,1 l=10,20 l", SecurityUtil.checkWallPosition(" :w=03,1 l=10,020 l "));
		// null, empty text, a missing or unknown last part, trailing text, and coordinates too
		// large or negative all give null.
		for (final String bad : new String[] { null, "", ":w=3,1 l=10,20", ":w=3,1 l=10,20 x", ":w=3,1 l=10,20 l;x", ":w=1000,1 l=1,1 r", ":w=-3,1 l=1,1 r" })
		{
			assertNull(SecurityUtil.checkWallPosition(bad), bad);
		}
	}

	@Test
	void itemTimeoutFiresOnceWhenItsPulsesRunOut()
	{
		final int[] fired = new int[1];
		final Item item = new Item()
		{
			@Override
			protected void onTimeout()
			{
				fired[0]++;
			}
		};
		// A timeout of 3 takes exactly three pulses, after which requiresPulse is false and
		// onTimeout has run once; the limit of 10 bounds the loop.
		item.setTimeout(3);
		int pulses = 0;
		for (; item.requiresPulse() && pulses < 10; pulses++)
		{
			item.pulse();
		}
		assertEquals(List.of(3, 1), List.of(pulses, fired[0]));
		// One pulse of a two-pulse timeout, then clearing it, must leave nothing to pulse and
		// nothing fired.
		item.setTimeout(2);
		item.pulse();
		item.clearTimeout();
		assertFalse(item.requiresPulse());
		assertEquals(1, fired[0], "a cleared timeout never fires");
	}
}
