/*
 * Roller floor item that raises its tile's height to its top surface and, the first time the floor
 * map is built, creates the room's one RollerEngine.
 */
package selmeto;

import org.obrarix.items.Item;
import org.obrarix.rooms.instances.RoomMap;
import org.obrarix.rooms.instances.RoomTile;

public final class RollerItem extends Item {

    @Override
    public void onGenerateFloorMapTile(RoomMap map, RoomTile tile) {
        map.height[tile.x][tile.y] = z + definition.height;

        if(!getRoom().has("rollerEngine"))
            getRoom().set("rollerEngine", new RollerEngine(getRoom()));
    }

}
