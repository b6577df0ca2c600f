package org.obrarix.util;

public final class FlagsUtil
{
	/**
	 * True when every bit of flags is set in value.
	 */
	public static boolean isSet(final byte value, final byte flags)
	{
		return (value & flags) == flags;
	}
}
