package org.obrarix.util;

import java.util.concurrent.ThreadLocalRandom;

import org.obrarix.rooms.instances.RoomInstance;

public final class GameUtil
{
	/**
	 * Returns 0 when the text is not a number.
	 */
	public static int parseInt(final String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (final RuntimeException ex)
		{
			return 0;
		}
	}

	/**
	 * Both ends are included.
	 */
	public static int getRandomInt(final int min, final int max)
	{
		return ThreadLocalRandom.current().nextInt(min, max + 1);
	}

	public static int secondsToRoomPulses(final int seconds)
	{
		return seconds * 1000 / RoomInstance.PULSE_INTERVAL;
	}
}
