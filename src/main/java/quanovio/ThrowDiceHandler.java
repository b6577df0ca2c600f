/*
 * Reads an item id and looks it up in the session's room. The item is triggered with instruction 0
 * only when it is a DiceItem or a SpinningBottleItem; unknown ids are ignored.
 */
package quanovio;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.sessions.Session;

public class ThrowDiceHandler implements RequestHandler
{
    public void handle(Session session, ClientMessage request, ServerMessage response)
    {
        int itemId = request.readInt();
        
        Item item = session.getRoomInstance().getItem(itemId);
        if (item != null && (item instanceof DiceItem || item instanceof SpinningBottleItem))
            item.onTrigger(session, 0);
    }
}
