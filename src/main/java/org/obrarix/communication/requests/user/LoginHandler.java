/*
 * Logs a session in: it looks up the user row matching both credentials, builds a User from it,
 * calls session.login, then sends the user message, the credit balance and the inventory.
 */
package org.obrarix.communication.requests.user;

import java.util.List;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.core.Database;
import org.obrarix.sessions.Session;
import org.obrarix.users.User;

/**
 * Username and password; answers with the user's data, credit balance and inventory, or a
 * refusal.
 */
public final class LoginHandler implements RequestHandler
{
	@Override
	public void handle(final Session session, final ClientMessage request, final ServerMessage response)
	{
		final String username = request.readStr();
		final String password = request.readStr();

		final List<Object[]> rows = Database.query("SELECT id, username, motto, figure, gender, rights, credits FROM users WHERE username = ? AND password = ?", username, password);
		// An empty username or password is refused even when a row matches; the refusal, type 3,
		// is written into the response, which the caller sends back.
		if (username.isEmpty() || password.isEmpty() || rows.isEmpty())
		{
			response.init(3);
			response.appendStr("Wrong username or password.");
			return;
		}

		final Object[] row = rows.get(0);
		final User user = new User();
		user.id = (Integer) row[0];
		user.username = (String) row[1];
		user.motto = (String) row[2];
		user.figure = (String) row[3];
		user.gender = (String) row[4];
		user.rights = (String) row[5];
		user.credits = (Integer) row[6];
		session.login(user);

		// Fields go in the order id, username, figure, gender, motto, which differs from the
		// select order.
		final ServerMessage msg = new ServerMessage(2);
		msg.appendInt(user.id);
		msg.appendStr(user.username);
		msg.appendStr(user.figure);
		msg.appendStr(user.gender);
		msg.appendStr(user.motto);
		session.send(msg);
		session.sendCreditBalance();
		session.getItemInventory().refresh();
	}
}
