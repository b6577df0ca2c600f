/*
 * Redeems the item for credits when its user has the room-owner flag. The integer parsed from the
 * definition data is added to the user's balance, saved and sent to the client, and the item is
 * then deleted from the room.
 */
package peldemex;

import org.obrarix.items.Item;
import org.obrarix.sessions.Session;
import org.obrarix.util.GameUtil;

public class ExchangeItem extends Item
{
    public void onTrigger(Session session, int instruction)
    {
        if (!session.getRoomUser().hasRoomOwner)
            return;
        
        int creditValue = GameUtil.parseInt(definition.data);
        
        session.getUser().credits += creditValue;
        session.getUser().saveCreditsAndPixels();
        
        session.sendCreditBalance();
        getRoom().pickupAndDeleteItem(id);
    }
}
