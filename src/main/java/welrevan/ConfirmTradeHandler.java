/*
 * Looks up the sender's trade under the session key "trade" and calls confirm on what getPartner
 * returns.
 */
package welrevan;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.sessions.Session;

/**
 * No fields; confirms the trade once both sides have accepted.
 */
public class ConfirmTradeHandler implements RequestHandler {

    @Override
    public void handle(Session session, ClientMessage request, ServerMessage response) {
        Trade trade = (Trade) session.get("trade");
        // With no trade, or before both sides have accepted, nothing is confirmed.
        if(trade != null && trade.bothAccepted())
            trade.getPartner(session).confirm();
    }

}
