/*
 * Finds the sender's trade under the session key "trade" and calls accept, with this instance's
 * flag, on what getPartner returns; without a trade the message is dropped.
 */
package welrevan;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.sessions.Session;

/**
 * No fields; one instance accepts the trade, one withdraws the acceptance.
 */
public class AcceptTradeHandler implements RequestHandler {

    /**
     * Passed unchanged to accept on every message.
     */
    private final boolean accept;

    public AcceptTradeHandler(boolean accept) {
        this.accept = accept;
    }

    @Override
    public void handle(Session session, ClientMessage request, ServerMessage response) {
        Trade trade = (Trade) session.get("trade");
        if(trade != null)
            trade.getPartner(session).accept(accept);
    }

}
