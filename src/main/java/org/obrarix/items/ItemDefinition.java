package org.obrarix.items;

/**
 * What all items of one kind share. The behaviour flags: 'S' floor, 'I' wall, 'X' nothing may be
 * stacked on it, '^' items stack on it, 'T' tradable.
 */
public final class ItemDefinition
{
	public int id;
	public String sprite;
	public int spriteId;
	public byte length, width;
	public float height;
	public String behaviour;
	/**
	 * The name an item class is registered under; items of an unknown name are plain items.
	 */
	public String impl;
	public String data;
	public int cost;

	public String getType()
	{
		return behaviour.indexOf('I') >= 0 ? "I" : "S";
	}

	public Item newInstance()
	{
		try
		{
			final Item item = ItemManager.getInstance().getItemClass(impl).getDeclaredConstructor().newInstance();
			item.definition = this;
			return item;
		}
		catch (final ReflectiveOperationException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
