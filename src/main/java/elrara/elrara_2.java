package elrara;

import java.util.List;

import org.obrarix.communication.requests.room.items.TriggerItemHandler;
import org.obrarix.core.Database;
import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;

/**
 * The elrara module: linked teleporter pairs.
 */
@ModuleInfo(
    name         = "elrara",
    description  = "Enables support for Teleporters, linked pairs of furniture items that move users between them.",
    author       = "Alex Sample",
    url          = "http://modules.example/elrara/",
    version      = "1.0.0",
    dependencies = {}
)
public final class elrara_2 extends Module
{
    public elrara_2()
    {
        // Item implementations
        getAutoLoader().itemImpl("Teleporter",    TeleporterItem.class);
        // Incoming message handlers
        getAutoLoader().msgHandler(235,           new TriggerItemHandler());
    }
    
    /**
     * The saved room id of the item, 0 when there is no such item (or it is in an inventory).
     */
    public static int getTeleporterRoomId(int itemId)
    {
        List<Object[]> rows = Database.query("SELECT room_id FROM items WHERE id = ?", itemId);
        return rows.isEmpty() ? 0 : ((Number)rows.get(0)[0]).intValue();
    }
}
