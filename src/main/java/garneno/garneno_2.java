/*
 * Registers the garneno module: SwitchStateItem under the implementation name "SwitchState", and
 * message type 234 routed to the shared TriggerItemHandler, which passes the item id and
 * instruction to that item's onTrigger.
 */
package garneno;

import org.obrarix.communication.requests.room.items.TriggerItemHandler;
import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;

/**
 * The garneno module: furniture items that switch between states.
 */
@ModuleInfo(
    name         = "garneno",
    description  = "Enables support for furniture items that users with rights switch between states.",
    author       = "Alex Sample",
    url          = "http://modules.example/garneno/",
    version      = "1.0.0",
    dependencies = {}
)
public final class garneno_2 extends Module
{
    public garneno_2()
    {
        // Item implementations
        getAutoLoader().itemImpl("SwitchState",   SwitchStateItem.class);
        // Incoming message handlers
        getAutoLoader().msgHandler(234,           new TriggerItemHandler());
    }
}
