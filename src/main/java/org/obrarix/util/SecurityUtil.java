package org.obrarix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SecurityUtil
{
	private static final Pattern WALL_POSITION = Pattern.compile(":w=(\\d{1,3}),(\\d{1,3}) l=(\\d{1,3}),(\\d{1,3}) ([lr])");

	/**
	 * A wall position reads ":w=X,Y l=A,B S" with S l or r; returns it rebuilt from its numbers,
	 * or null when it does not match.
	 */
	public static String checkWallPosition(final String position)
	{
		final Matcher m = WALL_POSITION.matcher(position == null ? "" : position.trim());
		if (!m.matches())
		{
			return null;
		}
		return String.format(":w=%d,%d l=%d,%d %s", Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
				Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), m.group(5));
	}
}
