package selmeto;

import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;
import org.obrarix.rooms.instances.RoomInstance;

/**
 * The selmeto module: rollers, run by the room's RollerEngine at the end of each room pulse.
 */
@ModuleInfo(
    name         = "selmeto",
    description  = "Enables support for Rollers, floor furniture items that move items and users along.",
    author       = "Alex Sample",
    url          = "http://modules.example/selmeto/",
    version      = "1.0.0",
    dependencies = {}
)
public final class selmeto_2 extends Module
{
    public selmeto_2()
    {
        // Item implementations
        getAutoLoader().itemImpl("Roller",        RollerItem.class);
        // Room events: only rooms holding a roller have an engine to run.
        RoomInstance.onPulseEnd.addListener(sender ->
        {
            RollerEngine engine = (RollerEngine)((RoomInstance)sender).get("rollerEngine");
            if (engine != null)
                engine.update();
            return true;
        });
    }
}
