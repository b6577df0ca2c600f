/*
 * One search cell with its parent's cell and its g, h and f scores.
 */
package org.obrarix.rooms.pathfinding;

public final class PathfinderNode {
	public int x, y;
	public int parentX, parentY;
	public int g;
	public float h, f;
}
