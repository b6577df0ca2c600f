/*
 * Reads one item id from the request and looks it up in the session's room. Only an existing
 * DiceItem is triggered, with instruction -1; any other id is ignored.
 */
package quanovio;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.sessions.Session;

public class CloseDiceHandler implements RequestHandler
{
    public void handle(Session session, ClientMessage request, ServerMessage response)
    {
        int itemId = request.readInt();
        
        Item item = session.getRoomInstance().getItem(itemId);
        if (item != null && item instanceof DiceItem)
            item.onTrigger(session, -1);
    }
}
