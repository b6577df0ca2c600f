package org.obrarix.util;

public final class ChatUtil
{
	private static final String[][] GESTURES = { { ":)", ":d" }, { ":(" }, { ":@" }, { ":o" } };

	/**
	 * The gesture shown with a chat line: 1 happy, 2 sad, 3 angry, 4 surprised, 0 none.
	 */
	public static int getChatGesture(final String text)
	{
		final String lower = text.toLowerCase();
		for (int i = 0; i < GESTURES.length; i++)
		{
			for (final String smiley : GESTURES[i])
			{
				if (lower.contains(smiley))
				{
					return i + 1;
				}
			}
		}
		return 0;
	}
}
