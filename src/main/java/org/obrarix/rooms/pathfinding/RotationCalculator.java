package org.obrarix.rooms.pathfinding;

/**
 * Rotation 0 faces y-1, 2 faces x+1, 4 faces y+1, 6 faces x-1; odd values are the diagonals
 * between.
 */
public final class RotationCalculator {
	public static byte calculateDirection(int x1, int y1, int x2, int y2) {
		if(x2 > x1) {
			return (byte)(y2 < y1 ? 1 : y2 > y1 ? 3 : 2);
		} else if(x2 < x1) {
			return (byte)(y2 < y1 ? 7 : y2 > y1 ? 5 : 6);
		}
		return (byte)(y2 > y1 ? 4 : 0);
	}
	
	public static byte calcAvatarMoveDirection(int x1, int y1, int x2, int y2) {
		return calculateDirection(x1, y1, x2, y2);
	}
}
