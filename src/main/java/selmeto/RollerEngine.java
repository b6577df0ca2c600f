/*
 * Carries items and avatars one tile forward along every roller in a room, at most once per
 * interval. update is called repeatedly and returns early until INTERVAL_TIME has passed since the
 * last pass. For each roller it broadcasts message 230 per rolled object, updates that object's
 * position, and records it in moved so a following roller cannot carry it again in the same pass.
 * At the end of a pass it rebuilds the floor map if any item moved, then resets the message buffer
 * and the moved list.
 */
package selmeto;

import java.util.ArrayList;
import java.util.List;

import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.rooms.instances.RoomAvatar;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.rooms.instances.RoomTile;

public final class RollerEngine {

    /**
     * Milliseconds, compared against System.currentTimeMillis.
     */
    private static final int INTERVAL_TIME = 1880;

    private final RoomInstance room;
    private final ServerMessage msg;
    /**
     * Holds both items and avatars for one pass only.
     */
    private final List<Object> moved;
    private long lastTime;

    public RollerEngine(RoomInstance room) {
        // Starting from construction time makes the first pass wait a full interval.
        lastTime = System.currentTimeMillis();
        this.room = room;
        msg = new ServerMessage();
        moved = new ArrayList<Object>();
    }

    public void update() {
        if(System.currentTimeMillis() - lastTime < INTERVAL_TIME)
            return;

        boolean rebuildMap = false;

        for(Item item : room.getAllItems()) {
            if(!(item instanceof RollerItem)) continue;
            RollerItem roller = (RollerItem) item;

            RoomTile next = roller.getTileInFront();
            if(!room.getMap().tileExists(next)) continue;
            // An avatar on the target tile stops this roller from moving anything during the pass.
            if(room.getMap().avatars[next.x][next.y]) continue;
            List<Item> onNext = room.getFloorItemsOnTile(next.x, next.y);

            // Roll items
            for(Item rolling : room.getFloorItemsOnTile(roller.x, roller.y)) {
                if(rolling == roller || moved.contains(rolling)) continue;

                // An item at z 1.5 on a roller of height 0.5 lands at 1.0, or at 1.5 if the next
                // tile holds a roller of height 0.5; only the first roller found there counts.
                float h = rolling.z - roller.definition.height;
                for(Item nextItem : onNext) {
                    if(nextItem instanceof RollerItem) {
                        h += nextItem.definition.height;
                        break;
                    }
                }

                msg.init(230);
                msg.appendInt(rolling.x);
                msg.appendInt(rolling.y);
                msg.appendInt(next.x);
                msg.appendInt(next.y);
                msg.appendInt(1);
                msg.appendInt(rolling.id);
                msg.appendStr(rolling.z);
                msg.appendStr(h);
                msg.appendInt(roller.id);
                room.broadcast(msg);

                rolling.x = next.x;
                rolling.y = next.y;
                rolling.z = h;
                rolling.requireDbUpdate();

                moved.add(rolling);
                rebuildMap = true;
            }

            // Roll users
            if(room.getMap().tileIsOpen(next.x, next.y)) {
                RoomAvatar avatar = room.getAvatarOnTile(roller.x, roller.y);
                // Avatars that are walking toward a goal are not carried.
                if(avatar != null && !avatar.hasGoal() && !moved.contains(avatar)) {
                    msg.init(230);
                    msg.appendInt(avatar.x);
                    msg.appendInt(avatar.y);
                    msg.appendInt(next.x);
                    msg.appendInt(next.y);
                    msg.appendInt(0);
                    msg.appendInt(roller.id);
                    msg.appendInt(2);
                    msg.appendInt(avatar.avatarId);
                    msg.appendStr(avatar.z);
                    msg.appendStr(room.getMap().height[next.x][next.y]);
                    room.broadcast(msg);

                    // Slide user
                    room.getMap().avatars[avatar.x][avatar.y] = false;
                    room.getMap().avatars[next.x][next.y] = true;
                    avatar.x = next.x;
                    avatar.y = next.y;
                    avatar.z = room.getMap().height[next.x][next.y];

                    moved.add(avatar);
                }
            }
        }

        // Only item moves trigger a rebuild, because avatar moves already updated the occupancy
        // grid directly.
        if(rebuildMap)
            room.rebuildFloorMap();

        msg.reset();
        moved.clear();
        lastTime = System.currentTimeMillis();
    }

}
