/*
 * Loads every item definition once when the single manager is created, keeps a name-to-class table
 * that modules fill, and builds Item objects from item rows. A row's definition_id selects its
 * definition, and that definition's impl name picks the class through getItemClass, so a class
 * must be registered before items are loaded for it to be used. createInstance has to run before
 * getInstance returns anything but null.
 */
package org.obrarix.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.obrarix.core.Database;

/**
 * Holds the item definitions and the item classes that modules register by name.
 */
public final class ItemManager
{
	private static ItemManager instance;

	/**
	 * Filled only in the constructor and only read after that; a definition id not present here
	 * gives null.
	 */
	private final Map<Integer, ItemDefinition> definitions = new HashMap<Integer, ItemDefinition>();
	/**
	 * A second registration under one name replaces the first.
	 */
	private final ConcurrentHashMap<String, Class<? extends Item>> itemClasses = new ConcurrentHashMap<String, Class<? extends Item>>();

	private ItemManager()
	{
		for (final Object[] row : Database.query("SELECT id, sprite, sprite_id, length, width, height, behaviour, impl, data, cost FROM item_definitions"))
		{
			final ItemDefinition def = new ItemDefinition();
			def.id = (Integer) row[0];
			def.sprite = (String) row[1];
			def.spriteId = (Integer) row[2];
			def.length = ((Number) row[3]).byteValue();
			def.width = ((Number) row[4]).byteValue();
			def.height = ((Number) row[5]).floatValue();
			def.behaviour = (String) row[6];
			def.impl = (String) row[7];
			def.data = (String) row[8];
			def.cost = (Integer) row[9];
			definitions.put(def.id, def);
		}
	}

	public static ItemManager getInstance()
	{
		return instance;
	}

	public static void createInstance()
	{
		instance = new ItemManager();
	}

	public void registerItemClass(final String name, final Class<? extends Item> itemClass)
	{
		itemClasses.put(name, itemClass);
	}

	public Class<? extends Item> getItemClass(final String name)
	{
		// Names never registered fall back to the plain Item class: an impl of "FreezeTile" gives
		// the class the symelor module registered, and an unknown impl gives Item.
		return itemClasses.getOrDefault(name, Item.class);
	}

	public ItemDefinition getDefinition(final int id)
	{
		return definitions.get(id);
	}

	public List<Item> getItemsForRoom(final int roomId)
	{
		return loadItems("room_id = ?", roomId);
	}

	/**
	 * The user's items that are in no room.
	 */
	public List<Item> getInventoryItems(final int userId)
	{
		return loadItems("owner_id = ? AND room_id = 0", userId);
	}

	/**
	 * The where text is always one of the two fixed strings in this class, and param is bound to
	 * its single placeholder.
	 */
	private List<Item> loadItems(final String where, final int param)
	{
		final List<Item> items = new ArrayList<Item>();
		for (final Object[] row : Database.query("SELECT id, definition_id, owner_id, room_id, x, y, z, rotation, wall_position, state, data FROM items WHERE " + where, param))
		{
			// The definition's newInstance creates the registered class, and the row's values then
			// overwrite the new object's fields.
			final Item item = definitions.get(row[1]).newInstance();
			item.id = (Integer) row[0];
			item.ownerId = (Integer) row[2];
			item.roomId = (Integer) row[3];
			item.x = (Integer) row[4];
			item.y = (Integer) row[5];
			item.z = ((Number) row[6]).floatValue();
			item.rotation = ((Number) row[7]).byteValue();
			item.wallPosition = (String) row[8];
			item.state = (String) row[9];
			item.data = (String) row[10];
			items.add(item);
		}
		return items;
	}

	/**
	 * Inserts a new item and gives it its id.
	 */
	public void storeItem(final Item item)
	{
		item.id = Database.insert("INSERT INTO items (definition_id, owner_id, room_id, x, y, z, rotation, wall_position, state, data) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				item.definition.id, item.ownerId, item.roomId, item.x, item.y, item.z, item.rotation, item.wallPosition, item.state, item.data);
	}
}
