/*
 * Implements a pair of linked teleporters in which each item's data holds the id of its partner.
 * Buying one stores two items and links them to each other. Triggering walks the user onto the pad
 * and arms a timeout. onTimeout then runs in two stages: it first closes the door and sets
 * isWaiting, and on the next timeout it moves the user to the partner in the same room or lets
 * them back out. The user slot set by setUser is shared between these calls, and every exit path
 * clears it and unlocks the user's movement.
 */
package elrara;

import java.util.List;

import org.obrarix.items.Item;
import org.obrarix.items.ItemManager;
import org.obrarix.items.UsableItem;
import org.obrarix.rooms.instances.RoomTile;
import org.obrarix.rooms.instances.RoomUser;
import org.obrarix.sessions.Session;
import org.obrarix.util.GameUtil;

public final class TeleporterItem extends UsableItem {

    /**
     * True between the door closing and the transfer; it decides which stage the next onTimeout
     * runs.
     */
    private boolean isWaiting = false;

    @Override
    public void onPurchase(List<Item> shipping) {
        // Save the first teleporter item
        ItemManager.getInstance().storeItem(this);

        // Create the teleporter pair item
        Item teleporter2 = definition.newInstance();
        teleporter2.ownerId = this.ownerId;
        // The second item gets the first item's id, which exists because the first item was stored
        // just before, so each of the pair points at the other.
        teleporter2.data = Integer.toString(this.id);
        ItemManager.getInstance().storeItem(teleporter2);

        // Link the first teleporter to the second
        this.data = Integer.toString(teleporter2.id);
        // The first item was saved before its partner had an id, so its new data has to be
        // persisted again.
        this.update();

        shipping.add(this);
        shipping.add(teleporter2);
    }

    @Override
    public void onTrigger(Session session, int instruction) {
        RoomUser user = session.getRoomUser();
        if(!user.canMove())
            return;

        RoomTile front = getTileInFront();
        // A user who is not yet in front of the teleporter only walks there and must trigger it
        // again to enter.
        if(!user.at(front)) {
            user.startMovingTo(front.x, front.y);
            return;
        }

        if(!inUse()) {
            setUser(user);
            user.lockMovement();
            user.overrideNextTile = true;
            user.startMovingTo(x, y);
            // Arms the first onTimeout stage, which checks that the user actually reached the pad.
            setTimeout(3);
        }
    }

    @Override
    protected void onTimeout() {
        if(!inUse())
            return;
        RoomUser user = getUser();
        int otherTeleporterId = GameUtil.parseInt(data);
        // A roomId of 0 is treated below as having no linked partner.
        int roomId = elrara_2.getTeleporterRoomId(otherTeleporterId);

        if(isWaiting && user.getRoom() != null) {
            if(roomId == this.roomId) {
                // Linked teleporter is in the same room
                TeleporterItem otherItem = (TeleporterItem) getRoom()
                        .getItem(otherTeleporterId);
                // The old occupancy cell is cleared before the coordinates change and the new one
                // is set after, so the old tile is not left marked as taken.
                user.getRoom().getMap().avatars[user.x][user.y] = false;
                user.x = otherItem.x;
                user.y = otherItem.y;
                user.z = otherItem.z;
                user.getRoom().getMap().avatars[user.x][user.y] = true;
                user.headRotation = user.bodyRotation = otherItem.rotation;
                user.requiresUpdate = true;
                otherItem.openDoorTemporarily();
                user.unlockMovement();
                user.startMovingTo(otherItem.getTileInFront());
            }
            else {
                user.getSession().sendNotif(
                        "Cross-room teleporting is not implemented in " +
                        "this build of ObraRix.");
                kickUserOut();
            }
            // Reset so the next use starts again at the door-closing stage.
            isWaiting = false;
            clearUser();
        }
        else if(user.at(getTile()) && user.getRoom() != null) {
            if(roomId == 0) {
                // Teleporter has no linked partner
                user.getSession().sendNotif("This teleporter is currently not linked.");
                kickUserOut();
            }
            else {
                // Close the door and wait before teleporting
                isWaiting = true;
                setTempState("2");
                setTimeout(2);
            }
        }
        else {
            // Not on the teleporter tile, or gone from the room: the user is let out.
            isWaiting = false;
            kickUserOut();
        }
    }

    /**
     * Shows the open door briefly; when no user is set, the onTimeout that this arms returns at
     * its first check.
     */
    private void openDoorTemporarily() {
        setTempState("1");
        setTimeout(1);
    }

    /**
     * The user is cleared before the door opens, so the timeout armed here ends at the inUse check
     * instead of running a teleport stage.
     */
    private void kickUserOut() {
        RoomUser user = getUser();
        if(user != null) {
            clearUser();
            openDoorTemporarily();
            user.unlockMovement();
            user.startMovingTo(getTileInFront());
        }
    }
}
