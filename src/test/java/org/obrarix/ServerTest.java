/*
 * Checks the core server behaviour end to end through TestClient: the greeting, login, entering
 * room 1, walking, leaving by the door, chat, placing and picking up items, buying, frame decoding
 * and disconnects. Replies are read by type with next, await and seen, and their fields with Msg.i
 * and Msg.s in the order the server writes them. Expected values come from the seeded database
 * through row and ids, and items made by newItem keep the seeded ones untouched.
 */
package org.obrarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obrarix.TestClient.floorItem;
import static org.obrarix.TestClient.ids;
import static org.obrarix.TestClient.inventory;
import static org.obrarix.TestClient.row;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.obrarix.TestClient.Msg;
import org.obrarix.util.Base64Encoding;

/**
 * The core jobs, end to end against the running server.
 */
class ServerTest
{
	@Test
	void connectionIsGreeted() throws Exception
	{
		try (TestClient c = new TestClient())
		{
			// The first message after connecting has type 0 and no body.
			final Msg hello = c.next();
			assertEquals(0, hello.type);
			assertTrue(hello.done());
		}
	}

	@Test
	void loginSendsUserBalanceAndInventoryAndWrongPasswordIsRefused() throws Exception
	{
		try (TestClient c = TestClient.connect())
		{
			c.send(1, "alice", "alice12");
			assertEquals("Wrong username or password.", c.await(3).s());
			// A room entry sent before login must get no reply, so the first message after the
			// real login has to be type 2.
			c.send(10, 1);
			c.send(1, "alice", "alice123");
			final Msg user = c.next();
			assertEquals(2, user.type, "the room entry sent while logged out must be ignored");
			// connect does not set userId, so it is set by hand for close to wait until this
			// session has ended.
			c.userId = 1;
			assertEquals(List.of(1, "alice", "hd-180-1.ch-210-66", "F", "Welcome!"), List.of(user.i(), user.s(), user.s(), user.s(), user.s()));
			// The balance (6) and the inventory (140) follow in that order. The inventory lists
			// exactly the items user 1 owns outside any room, where room_id is 0.
			final Msg credits = c.next();
			assertEquals(6, credits.type);
			assertEquals(row("SELECT credits FROM users WHERE id = 1").get(0), credits.i());
			final Msg items = c.next();
			assertEquals(140, items.type);
			assertEquals(ids("SELECT id FROM items WHERE owner_id = 1 AND room_id = 0"), inventory(items));
		}
	}

	@Test
	void enteringGuestRoomShowsItsItemsAndAvatars() throws Exception
	{
		try (TestClient c = TestClient.login("alice", "alice123"))
		{
			final int me = c.enter(1);
			assertEquals(1, c.seen(19).i());
			final Map<Integer, String> items = new HashMap<Integer, String>();
			final Msg floor = c.seen(32);
			// 32 begins with a count of floor items; each one is read with floorItem and keyed by
			// its id.
			for (int n = floor.i(); n > 0; n--)
			{
				final String item = floorItem(floor);
				items.put(Integer.valueOf(item.split(" ")[0]), item);
			}
			// Only items whose definition behaviour contains S are sent as floor items.
			assertEquals(ids("SELECT i.id FROM items i JOIN item_definitions d ON d.id = i.definition_id WHERE room_id = 1 AND behaviour LIKE '%S%'"), items.keySet());
			assertEquals("1 table 8,8,0", items.get(1));
			assertEquals("9 one_way_door 7,5,2", items.get(9));
			final Map<Integer, String> walls = new HashMap<Integer, String>();
			final Msg wall = c.seen(45);
			// 45 likewise begins with a count, then each wall item's id and three strings.
			for (int n = wall.i(); n > 0; n--)
			{
				walls.put(wall.i(), wall.s() + " " + wall.s() + " " + wall.s());
			}
			assertEquals(ids("SELECT id FROM items WHERE room_id = 1 AND wall_position IS NOT NULL"), walls.keySet());
			assertEquals("poster :w=3,1 l=10,20 l 0", walls.get(2));
			// Only the start is compared, since the wheel's last field is the state that spinning
			// changes and saves.
			assertTrue(walls.get(6).startsWith("wheel :w=5,1 l=8,30 r "));
			final Msg avatars = c.seen(28);
			assertEquals(List.of(1, 1, "alice", "Welcome!", "hd-180-1.ch-210-66", me, 0, 3, "0.0", 2, 1, "F"),
					List.of(avatars.i(), avatars.i(), avatars.s(), avatars.s(), avatars.s(), avatars.i(), avatars.i(), avatars.i(), avatars.s(), avatars.i(), avatars.i(), avatars.s()));
		}
	}

	@Test
	void walkReachesAFarTileAroundClosedOnes() throws Exception
	{
		final Set<String> closed = Set.of("5,5", "9,5", "7,5", "2,8", "3,8", "4,8", "6,8", "7,8", "8,8", "5,9", "6,9");
		try (TestClient c = TestClient.login("alice", "alice123"))
		{
			final int me = c.enter(1);
			// The trail is checked from 0,3, where the avatar starts.
			int x = 0, y = 3;
			for (final String status : c.walk(me, 9, 8))
			{
				final String[] tile = status.split("[, ]");
				assertFalse(closed.contains(tile[0] + "," + tile[1]), status);
				// Each step may change x and y by at most one, so a diagonal step counts as one
				// tile.
				assertTrue(Math.abs(Integer.parseInt(tile[0]) - x) <= 1 && Math.abs(Integer.parseInt(tile[1]) - y) <= 1, status);
				x = Integer.parseInt(tile[0]);
				y = Integer.parseInt(tile[1]);
			}
		}
	}

	@Test
	void walkingOntoTheDoorLeavesTheRoom() throws Exception
	{
		try (TestClient c = TestClient.login("alice", "alice123"))
		{
			c.walk(c.enter(1), 2, 3);
			// From 2,3, walking to 0,3 must bring 18 and bring the room's users_now back to 0.
			c.send(11, 0, 3);
			c.await(18);
			assertEquals(List.of(0), row("SELECT users_now FROM rooms WHERE id = 1"));
		}
	}

	@Test
	void chatAndShoutReachTheOtherUser() throws Exception
	{
		try (TestClient alice = TestClient.login("alice", "alice123"); TestClient bob = TestClient.login("bob", "bob123"))
		{
			final int a = alice.enter(1);
			final int b = bob.enter(1);
			alice.send(12, "hello :)");
			final Msg chat = bob.await(24);
			// Chat (24) carries the speaker's avatar id, the text and 1; a shout (26) has the same
			// layout with 4.
			assertEquals(List.of(a, "hello :)", 1), List.of(chat.i(), chat.s(), chat.i()));
			bob.send(13, "WHAT :O");
			final Msg shout = alice.await(26);
			assertEquals(List.of(b, "WHAT :O", 4), List.of(shout.i(), shout.s(), shout.i()));
		}
	}

	@Test
	void ownerPlacesMovesAndPicksUpItemsAndOthersAreRefused() throws Exception
	{
		final int table = TestClient.newItem(1, 1);
		final int poster = TestClient.newItem(2, 1);
		try (TestClient alice = TestClient.login("alice", "alice123"); TestClient bob = TestClient.login("bob", "bob123"))
		{
			alice.enter(1);
			// 0,0 is no tile and rotation 3 is refused, so only the third placement brings a 93.
			alice.send(20, table, 0, 0, 0);
			alice.send(20, table, 1, 7, 3);
			alice.send(20, table, 1, 7, 0);
			assertEquals(table + " table 1,7,0", floorItem(alice.await(93)), "a placement on no tile or at rotation 3 is refused");
			assertFalse(inventory(alice.await(140)).contains(table));
			alice.send(21, table, 1, 9, 2);
			assertEquals(table + " table 1,9,2", floorItem(alice.await(95)));
			assertEquals(List.of(1, 1, 9, 2), row("SELECT room_id, x, y, rotation FROM items WHERE id = ?", table));
			// A wall position ending in x is refused. The second one is accepted after spaces and
			// the leading zero are removed, as the 83 shows.
			alice.send(20, poster, ":w=4,1 l=5,5 x");
			alice.send(20, poster, " :w=04,1 l=5,5 r");
			final Msg wall = alice.await(83);
			assertEquals(List.of(poster, "poster", ":w=4,1 l=5,5 r"), List.of(wall.i(), wall.s(), wall.s()));

			bob.enter(1);
			// User 2 has no rights in room 1, so moving and picking up both answer with 139.
			bob.send(21, table, 2, 9, 2);
			assertEquals("You have no rights in this room.", bob.await(139).s());
			bob.send(22, table);
			bob.await(139);

			// Picking up answers 94 for the floor item and 84 for the wall item, each with the id
			// as a string. The table goes back to the inventory with room_id 0.
			alice.send(22, table);
			assertEquals(String.valueOf(table), alice.await(94).s());
			assertTrue(inventory(alice.await(140)).contains(table));
			alice.send(22, poster);
			assertEquals(String.valueOf(poster), alice.await(84).s());
			assertEquals(List.of(0, 1), row("SELECT room_id, owner_id FROM items WHERE id = ?", table));
		}
	}

	@Test
	void purchaseNeedsEnoughCreditsAndShipsTheItem() throws Exception
	{
		try (TestClient bob = TestClient.login("bob", "bob123"))
		{
			final int credits = bob.seen(6).i();
			final int items = inventory(bob.seen(140)).size();
			// Buying with 8 is refused for lack of credits. Buying with 1 takes 5 credits and adds
			// exactly one item.
			bob.send(30, 8);
			assertEquals("You do not have enough credits.", bob.await(139).s());
			bob.send(30, 1);
			assertEquals(credits - 5, bob.await(6).i());
			final Set<Integer> shipped = inventory(bob.await(140));
			assertEquals(items + 1, shipped.size());
			assertEquals(ids("SELECT id FROM items WHERE owner_id = 2 AND room_id = 0"), shipped);
			assertEquals(List.of(credits - 5), row("SELECT credits FROM users WHERE id = 2"));
		}
	}

	@Test
	void framesSplitOrJoinedAreDecodedAndAMalformedLengthCloses() throws Exception
	{
		try (TestClient c = TestClient.connect())
		{
			c.userId = 2;
			final byte[] login = TestClient.frame(1, "bob", "bob123");
			// The first four bytes go alone, then after a pause the rest of the frame together
			// with a whole second frame. The server must join one frame across reads and split two
			// out of one read, and each login answers with a 2.
			c.write(Arrays.copyOf(login, 4));
			Thread.sleep(50);
			final ByteArrayOutputStream rest = new ByteArrayOutputStream();
			rest.write(login, 4, login.length - 4);
			rest.write(login);
			c.write(rest.toByteArray());
			c.await(2);
			c.await(2);
			// A header announcing 1025 bytes must make the server close the connection.
			c.write(Base64Encoding.encodeInt(1025, 3));
			assertTrue(c.closedByServer());
		}
	}

	@Test
	void disconnectedUserDisappearsFromTheRoomAndFreesItsTile() throws Exception
	{
		try (TestClient alice = TestClient.login("alice", "alice123"))
		{
			final int a = alice.enter(1);
			final int b;
			try (TestClient bob = TestClient.login("bob", "bob123"))
			{
				b = bob.enter(1);
				// User 2 ends on 2,3 and then disconnects; user 1 must get 29 with its avatar id,
				// see users_now back to 1, and be able to walk onto 2,3.
				bob.walk(b, 2, 3);
			}
			assertEquals(String.valueOf(b), alice.await(29).s());
			assertEquals(List.of(1), row("SELECT users_now FROM rooms WHERE id = 1"));
			alice.walk(a, 2, 3);
		}
	}
}
