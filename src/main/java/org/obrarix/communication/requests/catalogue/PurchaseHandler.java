/*
 * Sells a catalogue item: it looks up the definition by the request's first int, checks and
 * deducts credits, then lets the new item fill a shipping list whose items all go into the buyer's
 * inventory.
 */
package org.obrarix.communication.requests.catalogue;

import java.util.ArrayList;
import java.util.List;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.items.ItemDefinition;
import org.obrarix.items.ItemManager;
import org.obrarix.sessions.Session;
import org.obrarix.users.User;

/**
 * Definition id of the item to buy; its cost is taken from the user's credits.
 */
public final class PurchaseHandler implements RequestHandler
{
	@Override
	public void handle(final Session session, final ClientMessage request, final ServerMessage response)
	{
		final ItemDefinition definition = ItemManager.getInstance().getDefinition(request.readInt());
		final User user = session.getUser();
		if (definition == null)
		{
			return;
		}
		// Equal credits are enough: 10 credits buying a cost-10 item leaves 0.
		if (user.credits < definition.cost)
		{
			session.sendNotif("You do not have enough credits.");
			return;
		}

		user.credits -= definition.cost;
		user.saveCreditsAndPixels();
		session.sendCreditBalance();

		final Item item = definition.newInstance();
		item.ownerId = user.id;
		final List<Item> shipping = new ArrayList<Item>();
		// The default onPurchase stores the item and ships it; an override may ship other or more
		// items. The refresh runs once, after all are added.
		item.onPurchase(shipping);
		for (final Item shipped : shipping)
		{
			session.getItemInventory().addItem(shipped, false);
		}
		session.getItemInventory().refresh();
	}
}
