package org.obrarix.items;

import java.util.concurrent.ConcurrentHashMap;

import org.obrarix.communication.ServerMessage;
import org.obrarix.sessions.Session;

/**
 * A user's items that are in no room, loaded at login.
 */
public final class ItemInventory
{
	private final Session session;
	private final ConcurrentHashMap<Integer, Item> items = new ConcurrentHashMap<Integer, Item>();

	public ItemInventory(final Session session)
	{
		this.session = session;
		for (final Item item : ItemManager.getInstance().getInventoryItems(session.getUser().id))
		{
			items.put(item.id, item);
		}
	}

	/**
	 * Sends the list of items to the client.
	 */
	public void refresh()
	{
		final ServerMessage msg = new ServerMessage(140);
		msg.appendInt(items.size());
		for (final Item item : items.values())
		{
			msg.appendInt(item.id);
			msg.appendStr(item.definition.getType());
			msg.appendStr(item.definition.sprite);
			msg.appendStr(item.state);
		}
		session.send(msg);
	}

	public boolean containsItem(final int itemId)
	{
		return items.containsKey(itemId);
	}

	public Item getItem(final int itemId)
	{
		return items.get(itemId);
	}

	public Item removeItem(final int itemId)
	{
		return items.remove(itemId);
	}

	/**
	 * With save, the user becomes the item's owner and the item is saved.
	 */
	public void addItem(final Item item, final boolean save)
	{
		if (save)
		{
			item.ownerId = session.getUser().id;
			item.roomId = 0;
			item.update();
		}
		items.put(item.id, item);
	}
}
