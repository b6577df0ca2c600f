/*
 * Prints each line to standard output as time, level and tag, for example "12:30:05 [INFO]
 * [Database] text"; the time is cut to whole seconds, and LocalTime prints only hours and minutes
 * when the seconds are zero.
 */
package org.obrarix.core;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

/**
 * Writes tagged lines to standard output.
 */
public final class Logger
{
	private static final Logger instance = new Logger();

	public static Logger getInstance()
	{
		return instance;
	}

	public void info(final String tag, final String text)
	{
		write("INFO", tag, text);
	}

	public void warning(final String tag, final String text)
	{
		write("WARNING", tag, text);
	}

	private void write(final String level, final String tag, final String text)
	{
		System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " [" + level + "] [" + tag + "] " + text);
	}
}
