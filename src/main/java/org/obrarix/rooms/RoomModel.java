package org.obrarix.rooms;

import org.obrarix.rooms.instances.RoomMap;

/**
 * A room's floor plan from its height-map text: rows split by white space, digits are heights,
 * 'x' is no tile.
 */
public final class RoomModel {
	public int doorX, doorY;
	public float doorZ;
	public byte doorRotation;
	
	private final char[][] map;
	
	public RoomModel(String heightmap) {
		String[] rows = heightmap.trim().split("\\s+");
		map = new char[rows[0].length()][rows.length];
		for(int y = 0; y < rows.length; y++) {
			for(int x = 0; x < map.length; x++) {
				map[x][y] = x < rows[y].length() ? rows[y].charAt(x) : 'x';
			}
		}
	}
	
	public RoomMap createMap() {
		return new RoomMap(this);
	}
	
	public int getMaxX() {
		return map.length;
	}
	
	public int getMaxY() {
		return map[0].length;
	}
	
	public char[][] getMap() {
		return map;
	}
}
