package sytalor;

import org.obrarix.items.UsableItem;
import org.obrarix.rooms.instances.RoomTile;
import org.obrarix.rooms.instances.RoomUser;
import org.obrarix.sessions.Session;

public final class OneWayDoorItem extends UsableItem
{
    @Override
    public void onTrigger(Session session, int instruction)
    {
        RoomUser user = session.getRoomUser();
        RoomTile frontTile = getTileInFront();
        
        // A user not yet in front of the door is only walked there, unless movement is locked, and
        // must trigger again to pass.
        if (!user.at(frontTile))
        {
            // User must walk in front of door.
            if (user.canMove()) user.startMovingTo(frontTile.x, frontTile.y);
            return;
        }
        
        // Nothing happens while the tile behind is blocked, so a user is never led into the door
        // without an exit.
        if (!getRoom().getMap().tileIsOpen(getTileBehind().x, getTileBehind().y))
        {
            // Tile behind door is blocked, nowhere to walk to.
            return;
        }
        
        // One user at a time. The door is claimed and movement locked before stepping onto the
        // door's own tile.
        if (!inUse())
        {
            // Let avatar walk through door.
            setUser(user);
            user.lockMovement();
            user.overrideNextTile = true;
            user.startMovingTo(x, y);
            setTimeout(2);
        }
    }
    
    @Override
    protected void onTimeout()
    {
        if (inUse())
        {
            RoomUser user = getUser();
            
            // On the door tile, move on behind and check again next timeout. Once off it, behind or
            // where a walk ended, or gone from the room, unlock and free the door.
            if (user.at(getTile()) && user.getRoom() != null)
            {
                user.startMovingTo(getTileBehind());
                setTimeout(1);
            }
            else
            {
                user.unlockMovement();
                clearUser();
            }
        }
    }
}
