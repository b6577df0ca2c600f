/*
 * Adds an item from the sender's inventory to its own side of the trade kept in its session, or
 * takes it back out; the constructor flag picks which, so one class serves two messages.
 */
package welrevan;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.sessions.Session;

/**
 * An item id from the sender's inventory; one instance offers it, one takes it back.
 */
public class OfferItemHandler implements RequestHandler {

    private final boolean offer;

    public OfferItemHandler(boolean offer) {
        this.offer = offer;
    }

    @Override
    public void handle(Session session, ClientMessage request, ServerMessage response) {
        Trade trade = (Trade) session.get("trade");
        if(trade == null)
            return;

        // The id is looked up only in the sender's own inventory, and an id not found there ends
        // the request.
        Item item = session.getItemInventory().getItem(request.readInt());
        if(item == null)
            return;

        if(offer)
            trade.getPartner(session).addItem(item);
        else
            trade.getPartner(session).removeItem(item);
    }

}
