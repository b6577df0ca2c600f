/*
 * Registers this module's trade handlers for incoming messages 300 to 306. It also listens for
 * sessions leaving their room, so that a trade stored in a leaving session is closed.
 */
package welrevan;

import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.sessions.Session;

/**
 * The welrevan module: trading items between two users in a room.
 */
@ModuleInfo(
    name         = "welrevan",
    description  = "Enables support for trading furniture items between two users in a room.",
    author       = "Alex Sample",
    url          = "http://modules.example/welrevan/",
    version      = "1.0.0",
    dependencies = {}
)
public final class welrevan_2 extends Module
{
    public welrevan_2()
    {
        // Incoming message handlers
        getAutoLoader().msgHandler(300,           new OpenTradeHandler());
        // One handler class serves 301 and 302; the true flag makes it offer an item and the false
        // flag makes it withdraw one.
        getAutoLoader().msgHandler(301,           new OfferItemHandler(true));
        getAutoLoader().msgHandler(302,           new OfferItemHandler(false));
        getAutoLoader().msgHandler(303,           new AcceptTradeHandler(true));
        getAutoLoader().msgHandler(304,           new AcceptTradeHandler(false));
        getAutoLoader().msgHandler(305,           new ConfirmTradeHandler());
        getAutoLoader().msgHandler(306,           new CloseTradeHandler());
        // A trade ends when either side leaves its room.
        RoomInstance.onSessionExit.addListener(sender ->
        {
            // Trade.close returns at once on a trade that has already ended, so an exit after that
            // sends nothing more.
            Trade trade = (Trade)((Session)sender).get("trade");
            if (trade != null)
                trade.close();
            return true;
        });
    }
}
