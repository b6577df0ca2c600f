/*
 * Cycles an item's numeric state from 0 up to one below the count in its definition data, only for
 * room users with rights.
 */
package garneno;

import org.obrarix.items.Item;
import org.obrarix.sessions.Session;
import org.obrarix.util.GameUtil;

public class SwitchStateItem extends Item {

    @Override
    public void onTrigger(Session session, int instruction) {
        if(!session.inRoom() || !session.getRoomUser().hasRoomRights)
            return;

        int current = GameUtil.parseInt(state);
        int total = GameUtil.parseInt(definition.data);

        // With a total of 3, state 2 becomes 3 and wraps to 0; a total of 0 or less always gives
        // 0.
        if(++current >= total)
            current = 0;

        setState(Integer.toString(current));
    }

}
