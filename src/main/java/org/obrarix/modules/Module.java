package org.obrarix.modules;

import org.obrarix.core.Logger;

/**
 * A module registers its items and handlers in its constructor.
 */
public abstract class Module
{
	private final AutoLoader autoLoader = new AutoLoader();

	public final AutoLoader getAutoLoader()
	{
		return autoLoader;
	}

	/**
	 * Creates the module class of that name and logs its @ModuleInfo.
	 */
	public static void load(final String className) throws ReflectiveOperationException
	{
		final Class<?> moduleClass = Class.forName(className);
		final ModuleInfo info = moduleClass.getAnnotation(ModuleInfo.class);
		moduleClass.getDeclaredConstructor().newInstance();
		Logger.getInstance().info("Module", String.format("Loaded module %s %s.", info.name(), info.version()));
	}
}
