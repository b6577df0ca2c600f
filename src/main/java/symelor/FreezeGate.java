/*
 * Gives a room user an effect when they step on the gate. Definition data "r", "g", "b" or "y"
 * selects effect 40, 41, 42 or 43, and any other data selects 0. Avatars that are not RoomUsers
 * are left unchanged. While the floor map is built, the gate's tile points back to this item.
 */
package symelor;

import org.obrarix.items.Item;
import org.obrarix.rooms.instances.RoomAvatar;
import org.obrarix.rooms.instances.RoomMap;
import org.obrarix.rooms.instances.RoomTile;
import org.obrarix.rooms.instances.RoomUser;

public class FreezeGate extends Item
{
    public void onGenerateFloorMapTile(RoomMap map, RoomTile tile)
    {
        // Sets ITEM | OPEN on the gate's tile whenever the floor map is built.
        map.state[tile.x][tile.y] = RoomMap.ITEM | RoomMap.OPEN;
        map.item[tile.x][tile.y] = this;
    }
    
    public void onAvatarStepOn(RoomAvatar avatar)
    {
        int effectId = 0;
        
        if (definition.data.equals("r"))
            effectId = 40;
        else if (definition.data.equals("g"))
            effectId = 41;
        else if (definition.data.equals("b"))
            effectId = 42;
        else if (definition.data.equals("y"))
            effectId = 43;
        
        if (avatar instanceof RoomUser)
            ((RoomUser)avatar).setEffect(effectId, false);
    }
}
