package org.obrarix.rooms.instances;

import java.util.ArrayList;
import java.util.List;

import org.obrarix.core.Logger;
import org.obrarix.items.Item;
import org.obrarix.rooms.RoomModel;
import org.obrarix.util.FlagsUtil;

/**
 * Grid view of a room model. Every per-square array is indexed [x][y] and sized getMaxX() by
 * getMaxY(), so one bounds check covers all of them.
 */
public final class RoomMap {
	/**
	 * State flags.
	 */
	public static final byte OPEN = 1;
	/**
	 * Each flag is a distinct bit, so one square's state can combine several with bitwise OR, e.g.
	 * CLOSED | LASTSTEP is 6.
	 */
	public static final byte CLOSED = 2;
	public static final byte LASTSTEP = 4;
	public static final byte ITEM = 8;
	public static final byte SPECIAL = 16;

	/**
	 * This is the instance of our model.
	 */
	private RoomModel model;

	/**
	 * Per-square pathfinding state. Describes if a tile is open or closed,
	 * or if it carries a special item or not. Consists of a combination of
	 * OPEN, CLOSED, LASTSTEP, ITEM and SPECIAL values.
	 */
	public byte[][] state;
	
	/**
	 * Per-square height. Describes the actual tile height, which is calculated
	 * using the original map information and item heights. Changes physical
	 * access to a given tile with climbing limit enabled.
	 */
	public float[][] height;
	
	/**
	 * Avatar map. Describes if there is currently an avatar on a given square.
	 * Mainly used by the pathfinding algorithm to ensure walking to occuppied
	 * tiles is not permitted.
	 */
	public boolean[][] avatars;

	/**
	 * Per-square floor item. Simply holds room items which are placed on the
	 * floor on a per-tile basis. Tiles with no floor items will carry a NULL
	 * value and tiles which have floor items will carry objects.
	 */
	public Item[][] item;

	/**
	 * Per-square tile redirection. Connects two floor items to the same tile
	 * together allowing the underlying object to redirect any user travelling
	 * to the lowest part to the next floor item.
	 */
	public RoomTile[][] redirect;
	
	/**
	 * We must create a new map instance with the given model.
	 * @param model The model to base this map off. Must not be NULL.
	 */
	public RoomMap(RoomModel model) {
		this.model = model;

		/**
		 * Allocate the maps to the dimensions of the model.
		 */
		this.state = new byte[model.getMaxX()][model.getMaxY()];
		this.height = new float[model.getMaxX()][model.getMaxY()];
		this.avatars = new boolean[model.getMaxX()][model.getMaxY()];
		this.item = new Item[model.getMaxX()][model.getMaxY()];
		this.redirect = new RoomTile[model.getMaxX()][model.getMaxY()];
	}

	/**
	 * Returns a boolean indicating if the given tile lies within the
	 * bounds of the room model.
	 * @param  tile The tile to check.
	 * @return True if the tile lies within the bounds of the model.
	 */
	public boolean tileExists(RoomTile tile) {
		return this.tileExists(tile.x, tile.y);
	}

	/**
	 * Returns a boolean indicating if the given X and Y co-ordinates point
	 * to a tile which exists under the room model or non-existent tile.
	 * @param  x X co-ordinate.
	 * @param  y Y co-ordinate.
	 * @return True if the tile lies within the bounds of the model.
	 */
	public boolean tileExists(int x, int y) {
		if (x < 0 || x >= this.model.getMaxX() || y < 0 || y >= this.model.getMaxY()) {
			return false;
		}

		return true;
	}

	/**
	 * Returns a boolean indicating if the given tile exists and is an open
	 * tile, that is to say it exists on the model, carries no avatar and has
	 * been flagged as being open but not necessarily walkable.
	 * @param  x X co-ordinate.
	 * @param  y Y co-ordinate.
	 * @return True if the tile is an open tile and exists on the map.
	 */
	public boolean tileIsOpen(int x, int y) {
		if (!this.tileExists(x, y)) {
			return false;
		}

		if (this.avatars[x][y]) {
			return false;
		}

		if (!FlagsUtil.isSet(this.state[x][y], OPEN)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns a boolean indicating if a given tile is walkable.
	 * The tile is not checked as a last step.
	 * @param  x X co-ordinate.
	 * @param  y Y co-ordinate.
	 * @param  allowedStates The state set to follow in determining validity.
	 * @return True if the tile is walkable.
	 */
	public boolean tileIsPassable(int x, int y, byte allowedStates) {
		return this.tileIsPassable(x, y, allowedStates, false);
	}

	/**
	 * Returns a boolean indicating if a given tile is walkable.
	 * @param  x X co-ordinate.
	 * @param  y Y co-ordinate.
	 * @param  lastStep True if we are checking this tile as the pathfinding's last step.
	 * @param  allowedStates The state set to follow in determining validity.
	 * @return True if the tile is walkable.
	 */
	public final boolean tileIsPassable(int x, int y, byte allowedStates, boolean lastStep) {
		if (!this.tileExists(x, y)) {
			return false;
		}

		if (this.avatars[x][y]) {
			return false;
		}

		// A LASTSTEP square skips the allowedStates test and is accepted only as the final step of
		// a path.
		if (FlagsUtil.isSet(this.state[x][y], LASTSTEP)) {
			// Laststep objects can only be walked onto for the end goal.
			if (!lastStep) {
				return false;
			}
		} else if(!FlagsUtil.isSet(allowedStates, this.state[x][y])) {
			// State was not found under allowed states.
			return false;
		}

		// This is an exact match, so only a state of CLOSED alone is rejected here, not CLOSED
		// combined with other flags.
		if (this.state[x][y] == CLOSED) {
			return false;
		}

		if (!lastStep && this.state[x][y] == (CLOSED | LASTSTEP)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns a list of room tiles which are all located within an items
	 * placed area on the room model.
	 * @param  obj Item object.
	 * @return A list of room tiles.
	 */
	public List<RoomTile> getAffectedTiles(Item obj) {
		return getAffectedTiles(
			obj.definition.length, obj.definition.width, 
			obj.x, obj.y, obj.rotation);
	}

	/**
	 * Returns a list of room tiles which are all located within an items
	 * placed area on the room model.
	 * @param  length The number of y tiles the item touches.
	 * @param  width The number of x tiles the item touches.
	 * @param  x The x position of the current item.
	 * @param  y The y position of the current item.
	 * @param  rotation The rotation of the item.
	 * @return A list of room tiles.
	 */
	public List<RoomTile> getAffectedTiles(byte length, byte width, int x, int y, byte rotation) {
		List<RoomTile> tiles = new ArrayList<RoomTile>();

		// For non-square items, rotations 0 and 4 swap the footprint. Length 2 and width 1 at
		// rotation 0 covers two x tiles and one y tile; at rotation 2 it covers one x tile and two
		// y tiles.
		if (length != width) {
			if (rotation == 0 || rotation == 4) {
				byte swap = length;
				length = width;
				width = swap;
			}
		}

		for (int iX = x; iX < x + width; iX++) {
			for (int iY = y; iY < y + length; iY++) {
				// Footprint tiles outside the model are dropped, so the list may be shorter than
				// width * length, or empty.
				if (this.tileExists(iX, iY)) {
					tiles.add(new RoomTile(iX, iY));
				}
			}
		}

		return tiles;
	}

	/**
	 * Returns a boolean indicating if two tiles actually touch.
	 * @param  x1 Source X co-ordinate.
	 * @param  y1 Source Y coordinate.
	 * @param  x2 Target X co-ordinate.
	 * @param  y2 Target Y co-ordinate.
	 * @return True if the source and target tiles touch.
	 */
	public boolean tilesTouch(int x1, int y1, int x2, int y2) {
		// Each axis is compared on its own, so diagonal neighbours touch and a tile touches
		// itself: (2,2) touches (3,3), but not (4,2).
		if (Math.abs(x1 - x2) > 1 || Math.abs(y1 - y2) > 1) {
			return false;
		}

		return true;
	}

	/**
	 * Resets the map by re-initialising and re-applying the room model.
	 */
	public void reset() {
		char[][] modelMap = this.model.getMap();

		for (int y = 0; y < this.model.getMaxY(); y++) {
			for (int x = 0; x < this.model.getMaxX(); x++) {
				char tile = modelMap[x][y];

				// Items and redirects are cleared, but the avatar map is left as it is.
				this.item[x][y] = null;
				this.redirect[x][y] = null;

				// A digit is an open square with that height, e.g. '3' gives 3.0. Any other
				// character is closed with height 0.
				if (Character.isDigit(tile)) {
					this.state[x][y] = OPEN;
					this.height[x][y] = Integer.parseInt(Character.toString(tile));
				} else {
					this.state[x][y] = CLOSED;
					this.height[x][y] = 0.0f;
				}
			}
		}
	}

	/**
	 * Applies an item on the floor to the maps of the room.
	 * @param obj The floor item to apply.
	 */
	public void applyFloorItem(Item obj) {
		for(RoomTile tile : this.getAffectedTiles(obj)) {
			if (!this.tileExists(tile)) {
				Logger.getInstance().warning("RoomMap", 
					String.format("Floor item #%d at tile [%d,%d] was residing on tiles outside the boundaries of the map. Floor item not applied to maps.",
						obj.id, obj.x, obj.y));
				return;
			}

			// Square height is only ever raised here, never lowered by a lower item.
			if (obj.z > this.height[tile.x][tile.y]) {
				this.height[tile.x][tile.y] = obj.z;
			}

			// If the z position is at least the tile height, it is the top item on that
			// square. Call its onGenerateFloorMapTile method.
			if (obj.z >= this.height[tile.x][tile.y]) {
				obj.onGenerateFloorMapTile(this, tile);
			}
		}
	}

	/**
	 * Returns the room model for this map.
	 * @return Reference to room model.
	 */
	public RoomModel getModel() {
		return this.model;
	}
}
