package org.obrarix.core;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An object that carries named values which modules set and read at runtime.
 */
public abstract class DynamicObject
{
	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	public Object get(final String key)
	{
		return values.get(key);
	}

	public void set(final String key, final Object value)
	{
		values.put(key, value);
	}

	public boolean has(final String key)
	{
		return values.containsKey(key);
	}

	public void unset(final String key)
	{
		values.remove(key);
	}
}
