/*
 * Closes the trade stored under the session key "trade"; for a session with no trade the message
 * does nothing.
 */
package welrevan;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.sessions.Session;

/**
 * No fields; ends the trade for both sides.
 */
public class CloseTradeHandler implements RequestHandler {

    @Override
    public void handle(Session session, ClientMessage request, ServerMessage response) {
        Trade trade = (Trade) session.get("trade");
        if(trade != null)
            trade.close();
    }

}
