/*
 * Runs the item and module behaviours end to end through TestClient, logged in as user 1 and
 * mostly in room 1 with its seeded items. Each test sends client messages, waits for the replies
 * with await, awaitState or awaitStatus, and checks both the replies and the database rows left
 * behind. Items from newItem and the room from newRoom keep some tests apart from the seeded data.
 * sync is called where a database read must come after the server has finished handling earlier
 * messages.
 */
package org.obrarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obrarix.TestClient.at;
import static org.obrarix.TestClient.inventory;
import static org.obrarix.TestClient.row;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.obrarix.TestClient.Msg;

/**
 * The module jobs, end to end in alice's guest room 1 with its seeded items.
 */
class ModulesTest
{
	private static TestClient alice() throws Exception
	{
		return TestClient.login("alice", "alice123");
	}

	@Test
	void diceRollsOneToSixForAUserNextToItAndCloses() throws Exception
	{
		try (TestClient c = alice())
		{
			final int me = c.enter(1);
			// The die is used before the user is next to it, and the walk that follows gives time
			// for any answer to arrive.
			c.send(76, 4);
			c.walk(me, 2, 7);
			// seen keeps the last 88 read during the walk, and its item must not be the die.
			final Msg early = c.seen(88);
			assertTrue(early == null || early.i() != 4, "a die out of reach is not thrown");
			c.send(76, 4);
			// A roll first shows -1, then the result as one digit.
			assertEquals("-1", c.awaitState(4));
			final String roll = c.awaitState(4);
			assertTrue(roll.matches("[1-6]"), roll);
			// After sync, seen(88) holds the last state change sent, and the database read comes
			// after the server has handled the roll.
			c.sync();
			final Msg last = c.seen(88);
			assertEquals(List.of(4, roll), List.of(last.i(), last.s()), "the roll is the die's last state");
			assertEquals(List.of(roll), row("SELECT state FROM items WHERE id = 4"));
			c.send(77, 4);
			assertEquals("0", c.awaitState(4));
		}
	}

	@Test
	void bottleAndWheelSpinAndStop() throws Exception
	{
		try (TestClient c = alice())
		{
			c.enter(1);
			// The bottle is used with 76, like the die, and the wheel with 247; both first show
			// -1.
			c.send(76, 5);
			c.send(247, 6);
			assertEquals("-1", c.awaitState(5));
			assertEquals("-1", c.awaitState(6));
			assertTrue(c.awaitState(5).matches("[0-7]"));
			final String wheel = c.awaitState(6);
			// The pattern needs a separate alternative for 10, because [1-9] matches only one
			// character.
			assertTrue(wheel.matches("[1-9]|10"), wheel);
			assertEquals(List.of(wheel), row("SELECT state FROM items WHERE id = 6"));
		}
	}

	@Test
	void exchangePaysItsCreditsAndVanishes() throws Exception
	{
		try (TestClient c = alice())
		{
			// The balance sent at login is kept by seen(6), and exchanging item 3 must add 50 to
			// it.
			final int credits = c.seen(6).i();
			c.enter(1);
			c.send(183, 3);
			assertEquals(credits + 50, c.await(6).i());
			// 94 carries the removed item's id as a string.
			assertEquals("3", c.await(94).s());
			c.sync();
			assertTrue(TestClient.ids("SELECT id FROM items WHERE id = 3").isEmpty());
			assertEquals(List.of(credits + 50), row("SELECT credits FROM users WHERE id = 1"));
		}
	}

	@Test
	void oneWayDoorTakesTheUserToTheTileBehind() throws Exception
	{
		try (TestClient c = alice())
		{
			// A user who leaves the room on the way onto the door, or on its tile, frees the door.
			intoDoor(c);
			c.enter(2);
			// intoDoor returns the avatar id of this second entry, so the wait follows the new
			// avatar until a status contains mv 7,5.
			c.awaitStatus(intoDoor(c), status -> status.contains("mv 7,5"), TestClient.WAIT_MS);
			// This time the user leaves while heading onto the door tile or standing on it.
			c.enter(2);
			final int me = intoDoor(c);
			// The trail holds every status of the avatar up to 6,5 and must pass 7,5, where the
			// door stands.
			final List<String> trail = c.awaitStatus(me, at(6, 5), TestClient.WAIT_MS);
			assertNotNull(trail);
			assertTrue(trail.stream().anyMatch(at(7, 5)), trail.toString());
		}
	}

	/**
	 * Enters room 1, walks to the one-way door and triggers it; returns the avatar id.
	 */
	private static int intoDoor(final TestClient c) throws Exception
	{
		final int me = c.enter(1);
		// The first use walks the user to 8,5 next to the door, and the second use, sent after
		// arrival, takes the user through.
		c.send(232, 9);
		c.awaitStatus(me, at(8, 5), TestClient.WAIT_MS);
		c.send(232, 9);
		return me;
	}

	@Test
	void teleporterMovesTheUserToItsPartner() throws Exception
	{
		try (TestClient c = alice())
		{
			int me = c.enter(1);
			// The first use walks the user to 9,6 next to item 8, and the second use starts the
			// teleport.
			c.send(235, 8);
			c.awaitStatus(me, at(9, 6), TestClient.WAIT_MS);
			// A user who leaves the room while the door is closed frees the teleporter.
			c.send(235, 8);
			// State 2 shows the teleport has begun; entering room 2 at that moment leaves room 1
			// midway.
			assertEquals("2", c.awaitState(8));
			c.enter(2);
			me = c.enter(1);
			c.send(235, 8);
			c.awaitStatus(me, at(9, 6), TestClient.WAIT_MS);
			c.send(235, 8);
			// The doors show closed and open, then their saved state again.
			assertEquals("2", c.awaitState(8));
			assertEquals("1", c.awaitState(7));
			assertEquals("0", c.awaitState(8));
			assertEquals("0", c.awaitState(7));
			// The teleport ends with the avatar at 5,6.
			assertNotNull(c.awaitStatus(me, at(5, 6), TestClient.WAIT_MS));
		}
	}

	@Test
	void switchCyclesThroughItsStates() throws Exception
	{
		try (TestClient c = alice())
		{
			c.enter(1);
			// row gives the state column back as a string, hence parseInt.
			final int start = Integer.parseInt((String) row("SELECT state FROM items WHERE id = 10").get(0));
			for (int i = 1; i <= 3; i++)
			{
				c.send(234, 10);
				// The state wraps at 3. From a start of 2, the three uses give 0, 1 and 2, so the
				// saved state is back at the start after the loop.
				assertEquals(String.valueOf((start + i) % 3), c.awaitState(10));
			}
			assertEquals(List.of(String.valueOf(start)), row("SELECT state FROM items WHERE id = 10"));
		}
	}

	@Test
	void freezeCounterIsSetAndCountsDown() throws Exception
	{
		try (TestClient c = alice())
		{
			c.enter(1);
			String state = "";
			// Each use with 2 changes the counter until it reads 30; eight tries bound the loop
			// whatever the saved state was.
			for (int i = 0; i < 8 && !state.equals("30"); i++)
			{
				c.send(236, 14, 2);
				state = c.awaitState(14);
			}
			assertEquals("30", state);
			// A use with 1 starts the count, which then shows 29 and then 28.
			c.send(236, 14, 1);
			assertEquals("29", c.awaitState(14));
			assertEquals("28", c.awaitState(14));
			c.send(236, 14, 1);
		}
	}

	@Test
	void effectTileAndFreezeGateSetTheEffect() throws Exception
	{
		try (TestClient c = alice())
		{
			final int me = c.enter(1);
			// Stepping onto 3,6 sends 485 for this avatar with 29 and 0. Stepping on to 4,6 first
			// sends 0 for it, then 40.
			c.send(11, 3, 6);
			Msg effect = c.await(485);
			assertEquals(List.of(me, 29, 0), List.of(effect.i(), effect.i(), effect.i()));
			c.send(11, 4, 6);
			effect = c.await(485);
			assertEquals(List.of(me, 0), List.of(effect.i(), effect.i()), "stepping off the water ends its effect");
			effect = c.await(485);
			assertEquals(List.of(me, 40), List.of(effect.i(), effect.i()));
		}
	}

	@Test
	void rollerMovesAnItemAndAUser() throws Exception
	{
		// A fresh table of user 1 keeps the seeded items out of the roller test.
		final int table = TestClient.newItem(1, 1);
		try (TestClient c = alice())
		{
			final int me = c.enter(1);
			// The table is put on 2,4, and the 230 that follows carries 2,4 then 3,4, ending with
			// the table's id.
			c.send(20, table, 2, 4, 0);
			Msg roll = c.await(230);
			assertEquals(List.of(2, 4, 3, 4, 1, table), List.of(roll.i(), roll.i(), roll.i(), roll.i(), roll.i(), roll.i()));
			// The table is picked up first, so only the avatar is on the roller for the second
			// 230, which ends with the avatar id.
			c.send(22, table);
			c.await(94);
			c.walk(me, 2, 4);
			roll = c.await(230);
			assertEquals(List.of(2, 4, 3, 4, 0, 13, 2, me), List.of(roll.i(), roll.i(), roll.i(), roll.i(), roll.i(), roll.i(), roll.i(), roll.i()));
		}
	}

	@Test
	void placedPetObeysItsOwner() throws Exception
	{
		// A new room that allows pets, so placing a pet is not refused because of the room.
		final int room = TestClient.newRoom();
		try (TestClient c = alice())
		{
			c.enter(room);
			// The placement at 0,0 is refused; only the one at 5,7 brings a 28.
			c.send(310, 1, 0, 0);
			c.send(310, 1, 5, 7);
			final Msg spawn = c.await(28);
			assertEquals(List.of(1, 1, "Rex", "", "0 ffffff"), List.of(spawn.i(), spawn.i(), spawn.s(), spawn.s(), spawn.s()));
			final int pet = spawn.i();
			assertEquals(List.of(5, 7), List.of(spawn.i(), spawn.i()), "a pet is not placed on a closed tile");
			// An idle pet may start a random walk in the same pulse, so a command gets three tries.
			assertTrue(obeys(c, pet, "Rex zit", status -> status.contains("sit ")));
			assertEquals(List.of(room, 5, 7), row("SELECT room_id, x, y FROM pets WHERE id = 1"));
			// The second command must bring the pet to 1,3.
			assertTrue(obeys(c, pet, "Rex hier", at(1, 3)));
		}
	}

	private static boolean obeys(final TestClient c, final int pet, final String command, final Predicate<String> done) throws Exception
	{
		// The chat command is sent up to three times, each with a 6000 ms wait for a matching
		// status of the pet; three misses give false.
		for (int i = 0; i < 3; i++)
		{
			c.send(12, command);
			if (c.awaitStatus(pet, done, 6000) != null)
			{
				return true;
			}
		}
		return false;
	}

	@Test
	void tradeSwapsTheConfirmedOffers() throws Exception
	{
		// Two fresh items of definition 2, one for each user, so the swap shows in owner_id.
		final int mine = TestClient.newItem(2, 1);
		final int theirs = TestClient.newItem(2, 2);
		try (TestClient alice = alice(); TestClient bob = TestClient.login("bob", "bob123"))
		{
			final int a = alice.enter(1);
			final int b = bob.enter(1);
			// User 1 opens a trade with user 2's avatar, and Trade sends 104 with both user ids to
			// both sides.
			alice.send(300, b);
			final Msg open = bob.await(104);
			assertEquals(List.of(1, 2), List.of(open.i(), open.i()));
			alice.send(301, mine);
			alice.send(303);
			// Each side waits for a reply to the other's accept (109, then 111) before acting, so
			// the messages are handled in this order.
			bob.await(109);
			bob.send(301, theirs);
			bob.send(303);
			alice.await(111);
			alice.send(305);
			// sync makes sure the first confirm is handled before the second is sent, so the swap
			// happens on the second confirm.
			alice.sync();
			bob.send(305);
			// Trade sends 112 only after both offers were checked and swapped.
			alice.await(112);
			// The new inventory must hold the received item and not the given one, and the
			// database owners must be swapped too.
			final List<Integer> items = List.copyOf(inventory(alice.await(140)));
			assertTrue(items.contains(theirs) && !items.contains(mine), items.toString());
			assertEquals(List.of(2), row("SELECT owner_id FROM items WHERE id = ?", mine));
			assertEquals(List.of(1), row("SELECT owner_id FROM items WHERE id = ?", theirs));
			// A trade ends when one side disconnects.
			bob.send(300, a);
			alice.await(104);
			bob.close();
			alice.await(110);
			try (TestClient again = TestClient.login("bob", "bob123"))
			{
				// A fresh login of user 2 can be offered a trade, so the closed trade no longer
				// blocks user 1.
				alice.send(300, again.enter(1));
				again.await(104);
			}
		}
	}

	@Test
	void buyingTheEffectItemAddsItsEffect() throws Exception
	{
		try (TestClient c = alice())
		{
			// The inventory before buying is kept to show that buying with 10 adds an effect and
			// no item.
			final List<Integer> items = List.copyOf(inventory(c.seen(140)));
			c.send(30, 10);
			final Msg effect = c.await(461);
			assertEquals(List.of(10, 3600), List.of(effect.i(), effect.i()));
			assertEquals(List.of(1, 10, 3600), row("SELECT user_id, effect_id, seconds FROM user_effects WHERE user_id = 1"));
			assertEquals(items, List.copyOf(inventory(c.await(140))));
		}
	}
}
