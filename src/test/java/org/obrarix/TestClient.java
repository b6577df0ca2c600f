package org.obrarix;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.obrarix.communication.ServerMessage;
import org.obrarix.core.Database;
import org.obrarix.core.ObraRix;
import org.obrarix.sessions.SessionManager;
import org.obrarix.util.Base64Encoding;

/**
 * A game client over TCP to the one server that the whole suite shares, plus database fixtures.
 */
public final class TestClient implements AutoCloseable
{
	public static final long WAIT_MS = 20000;
	private static int port;

	private final Socket socket;
	private final InputStream in;
	private final Map<Integer, Msg> seen = new HashMap<Integer, Msg>();
	public int userId;

	public TestClient() throws Exception
	{
		startServer();
		socket = new Socket("127.0.0.1", port);
		in = new BufferedInputStream(socket.getInputStream());
	}

	private static synchronized void startServer() throws Exception
	{
		if (port == 0)
		{
			try (ServerSocket probe = new ServerSocket(0))
			{
				port = probe.getLocalPort();
			}
			System.setProperty("server.port", Integer.toString(port));
			System.setProperty("database.url", "jdbc:h2:mem:obrarix;DB_CLOSE_DELAY=-1");
			ObraRix.main(new String[0]);
		}
	}

	/**
	 * A connection past its greeting.
	 */
	public static TestClient connect() throws Exception
	{
		final TestClient client = new TestClient();
		assertEquals(0, client.next().type);
		return client;
	}

	public static TestClient login(final String username, final String password) throws Exception
	{
		final TestClient client = connect();
		client.send(1, username, password);
		client.userId = client.await(2).i();
		client.await(140);
		return client;
	}

	/**
	 * Enters a room and returns the own avatar id; 19, 32, 45 and 28 are kept in seen.
	 */
	public int enter(final int roomId) throws IOException
	{
		send(10, roomId);
		final Msg self = await(28);
		self.i();
		self.i();
		self.s();
		self.s();
		self.s();
		final int avatarId = self.i();
		await(19);
		await(32);
		await(45);
		await(28);
		return avatarId;
	}

	/**
	 * Walks there and returns the avatar's "x,y statuses" of each update until it arrives.
	 */
	public List<String> walk(final int avatarId, final int x, final int y) throws IOException
	{
		send(11, x, y);
		final List<String> trail = awaitStatus(avatarId, at(x, y), WAIT_MS);
		assertNotNull(trail, "did not reach " + x + "," + y);
		return trail;
	}

	public static Predicate<String> at(final int x, final int y)
	{
		return status -> status.startsWith(x + "," + y + " ");
	}

	/**
	 * Reads avatar updates (34) until one of the avatar matches; null when time runs out.
	 */
	public List<String> awaitStatus(final int avatarId, final Predicate<String> match, final long ms) throws IOException
	{
		final List<String> trail = new ArrayList<String>();
		final Msg found = await(34, msg ->
		{
			for (int n = msg.i(); n > 0; n--)
			{
				final int id = msg.i();
				final String tile = msg.i() + "," + msg.i();
				msg.s();
				msg.i();
				msg.i();
				final String status = tile + " " + msg.s();
				if (id == avatarId)
				{
					trail.add(status);
					if (match.test(status))
					{
						return true;
					}
				}
			}
			return false;
		}, ms);
		return found == null ? null : trail;
	}

	/**
	 * Returns once the server has handled what was sent before: a room chat comes back to its
	 * sender after those messages.
	 */
	public void sync() throws IOException
	{
		send(12, "sync");
		await(24, msg ->
		{
			msg.i();
			return msg.s().equals("sync");
		});
	}

	/**
	 * The state of the next 88 for the item.
	 */
	public String awaitState(final int itemId) throws IOException
	{
		final Msg msg = await(88, m -> m.i() == itemId);
		msg.i();
		return msg.s();
	}

	public Msg await(final int type) throws IOException
	{
		return await(type, msg -> true);
	}

	public Msg await(final int type, final Predicate<Msg> match) throws IOException
	{
		final Msg msg = await(type, match, WAIT_MS);
		assertNotNull(msg, "no message " + type);
		return msg;
	}

	/**
	 * Skips other messages; null when none matches in time.
	 */
	public Msg await(final int type, final Predicate<Msg> match, final long ms) throws IOException
	{
		final long end = System.currentTimeMillis() + ms;
		try
		{
			while (System.currentTimeMillis() < end)
			{
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				final Msg msg = next();
				if (msg.type == type && match.test(msg.rewind()))
				{
					return msg.rewind();
				}
			}
		}
		catch (final SocketTimeoutException ex)
		{
			// Time ran out.
		}
		return null;
	}

	public Msg next() throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != 1; b = in.read())
		{
			if (b == -1)
			{
				throw new IOException("connection closed");
			}
			bytes.write(b);
		}
		final Msg msg = new Msg(bytes.toByteArray());
		seen.put(msg.type, msg);
		return msg;
	}

	/**
	 * The last message of that type read so far, or null.
	 */
	public Msg seen(final int type)
	{
		final Msg msg = seen.get(type);
		return msg == null ? null : msg.rewind();
	}

	public boolean closedByServer() throws IOException
	{
		socket.setSoTimeout((int) WAIT_MS);
		try
		{
			while (in.read() != -1)
			{
				// Drain.
			}
		}
		catch (final SocketException ex)
		{
			// Reset by the server.
		}
		return true;
	}

	/**
	 * A client frame; an Integer field is a VL64, anything else a string.
	 */
	public static byte[] frame(final int type, final Object... fields)
	{
		final ServerMessage msg = new ServerMessage(type);
		for (final Object field : fields)
		{
			if (field instanceof Integer)
			{
				msg.appendInt((Integer) field);
			}
			else
			{
				msg.append(new String(Base64Encoding.encodeInt(field.toString().getBytes(UTF_8).length, 2), ISO_8859_1));
				msg.append(field.toString());
			}
		}
		final byte[] bytes = msg.getBytes();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(Base64Encoding.encodeInt(bytes.length - 1, 3));
		out.write(bytes, 0, bytes.length - 1);
		return out.toByteArray();
	}

	public void send(final int type, final Object... fields) throws IOException
	{
		write(frame(type, fields));
	}

	public void write(final byte[] bytes) throws IOException
	{
		socket.getOutputStream().write(bytes);
		socket.getOutputStream().flush();
	}

	/**
	 * Closes and waits until the server has ended the user's session.
	 */
	@Override
	public void close() throws Exception
	{
		socket.close();
		final long end = System.currentTimeMillis() + WAIT_MS;
		while (userId != 0 && SessionManager.getInstance().getSessionByUserId(userId) != null && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
	}

	/**
	 * The item ids of an inventory message (140).
	 */
	public static TreeSet<Integer> inventory(final Msg msg)
	{
		final TreeSet<Integer> ids = new TreeSet<Integer>();
		for (int n = msg.i(); n > 0; n--)
		{
			ids.add(msg.i());
			msg.s();
			msg.s();
			msg.s();
		}
		return ids;
	}

	/**
	 * "id sprite x,y,rotation" of a floor item as in 32, 93 and 95; z and state are skipped.
	 */
	public static String floorItem(final Msg msg)
	{
		final String item = msg.i() + " " + msg.s() + " " + msg.i() + "," + msg.i() + "," + msg.i();
		msg.s();
		msg.s();
		return item;
	}

	public static int newItem(final int definitionId, final int ownerId) throws Exception
	{
		startServer();
		return Database.insert("INSERT INTO items (definition_id, owner_id) VALUES (?, ?)", definitionId, ownerId);
	}

	/**
	 * A guest room of alice's where pets are allowed.
	 */
	public static int newRoom() throws Exception
	{
		startServer();
		return Database.insert("INSERT INTO rooms (owner_id, model, allow_pets) VALUES (1, 'model_a', TRUE)");
	}

	/**
	 * The first row, numbers as ints.
	 */
	public static List<Object> row(final String sql, final Object... params) throws Exception
	{
		startServer();
		final List<Object> row = new ArrayList<Object>();
		for (final Object value : Database.query(sql, params).get(0))
		{
			row.add(value instanceof Number ? (Object) ((Number) value).intValue() : value);
		}
		return row;
	}

	public static TreeSet<Integer> ids(final String sql, final Object... params) throws Exception
	{
		startServer();
		final TreeSet<Integer> ids = new TreeSet<Integer>();
		for (final Object[] row : Database.query(sql, params))
		{
			ids.add((Integer) row[0]);
		}
		return ids;
	}

	/**
	 * A server message: its type and a body read field by field.
	 */
	public static final class Msg
	{
		public final int type;
		private final byte[] body;
		private int pos;

		Msg(final byte[] bytes)
		{
			type = Base64Encoding.decodeInt(Arrays.copyOf(bytes, 2));
			body = Arrays.copyOfRange(bytes, 2, bytes.length);
		}

		public Msg rewind()
		{
			pos = 0;
			return this;
		}

		public boolean done()
		{
			return pos >= body.length;
		}

		/**
		 * A VL64, read as the README describes it.
		 */
		public int i()
		{
			final int head = body[pos] - 64;
			int value = head & 3;
			for (int k = 1; k < head >> 3; k++)
			{
				value |= (body[pos + k] - 64) << (6 * k - 4);
			}
			pos += head >> 3;
			return (head & 4) == 0 ? value : -value;
		}

		/**
		 * A string up to byte 2.
		 */
		public String s()
		{
			int end = pos;
			while (body[end] != 2)
			{
				end++;
			}
			final String text = new String(body, pos, end - pos, UTF_8);
			pos = end + 1;
			return text;
		}
	}
}
