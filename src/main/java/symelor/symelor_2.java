/*
 * Declares a module whose constructor, run by Module.load, maps three impl names to Freeze item
 * classes and puts a TriggerItemHandler on message type 236.
 */
package symelor;

import org.obrarix.communication.requests.room.items.TriggerItemHandler;
import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;

/**
 * The symelor module: the Freeze game's counter, gates and tiles.
 */
@ModuleInfo(
    name         = "symelor",
    description  = "Enables support for the Freeze game furniture items: counter, gates and tiles.",
    author       = "Alex Sample",
    url          = "http://modules.example/symelor/",
    version      = "1.0.0",
    dependencies = {}
)
public final class symelor_2 extends Module
{
    // Item definitions whose impl equals one of these names are created as that class; handler 236
    // replaces any handler registered earlier for that type.
    public symelor_2()
    {
        // Item implementations
        getAutoLoader().itemImpl("FreezeController", FreezeController.class);
        getAutoLoader().itemImpl("FreezeGate",       FreezeGate.class);
        getAutoLoader().itemImpl("FreezeTile",       FreezeTile.class);
        // Incoming message handlers
        getAutoLoader().msgHandler(236,              new TriggerItemHandler());
    }
}
