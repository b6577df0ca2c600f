/*
 * Holds one mutable pair of grid coordinates, x and y.
 */
package org.obrarix.rooms.instances;

public final class RoomTile {
	public int x;
	public int y;
	
	public RoomTile(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
