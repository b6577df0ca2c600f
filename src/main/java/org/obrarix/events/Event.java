package org.obrarix.events;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named hook that modules listen to; a listener that returns false vetoes what the sender is
 * about to do.
 */
public final class Event
{
	public static interface Listener
	{
		boolean handle(Object sender);
	}

	private final String name;
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public Event(final String name)
	{
		this.name = name;
	}

	public void addListener(final Listener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Every listener runs; returns false when any of them vetoes.
	 */
	public boolean fire(final Object sender)
	{
		boolean allowed = true;
		for (final Listener listener : listeners)
		{
			allowed &= listener.handle(sender);
		}
		return allowed;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
