/*
 * Registers OneWayDoorItem with the auto loader under the implementation name "OneWayDoor". It
 * routes incoming message 232 to the shared TriggerItemHandler, and the module's metadata sits in
 * the annotation.
 */
package sytalor;

import org.obrarix.communication.requests.room.items.TriggerItemHandler;
import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;

@ModuleInfo(
    name         = "sytalor",
    description  = "Enables support for the One Way Door / One Way Gate furniture item.",
    author       = "Alex Sample",
    url          = "http://modules.example/sytalor/",
    version      = "1.0.0",
    dependencies = {}
)
public final class sytalor_2 extends Module
{
    public sytalor_2()
    {
        // Item implementations
        getAutoLoader().itemImpl("OneWayDoor",    OneWayDoorItem.class);
        // Incoming message handlers
        getAutoLoader().msgHandler(232,           new TriggerItemHandler());
    }
}
