/*
 * Registers ExchangeItem with the auto loader under the implementation name "Exchange". It also
 * routes incoming message 183 to the shared TriggerItemHandler. The module's name and description
 * are set in the annotation.
 */
package peldemex;

import org.obrarix.communication.requests.room.items.TriggerItemHandler;
import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;

@ModuleInfo(
    name         = "peldemex",
    description  = "Enables support for Exchange Furni, furniture items that can be redeemed to credits.",
    author       = "Alex Sample",
    url          = "http://modules.example/peldemex/",
    version      = "1.0.0",
    dependencies = {}
)
public final class peldemex_2 extends Module
{
    public peldemex_2()
    {
        // Item implementations
        getAutoLoader().itemImpl("Exchange",     ExchangeItem.class);
        // Incoming message handlers
        getAutoLoader().msgHandler(183,         new TriggerItemHandler());
    }
}
