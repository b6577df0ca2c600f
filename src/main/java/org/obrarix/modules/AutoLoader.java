/*
 * Forwards item classes to the ItemManager and handlers to the SessionManager, so both managers
 * must exist before a module's constructor runs.
 */
package org.obrarix.modules;

import org.obrarix.communication.RequestHandler;
import org.obrarix.items.Item;
import org.obrarix.items.ItemManager;
import org.obrarix.sessions.SessionManager;

/**
 * Registers a module's item classes and message handlers.
 */
public final class AutoLoader
{
	public void itemImpl(final String name, final Class<? extends Item> itemClass)
	{
		ItemManager.getInstance().registerItemClass(name, itemClass);
	}

	public void msgHandler(final int type, final RequestHandler handler)
	{
		SessionManager.getInstance().setRequestHandler(type, handler);
	}
}
