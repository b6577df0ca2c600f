package norterio;

import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;

/**
 * The norterio module: floor items that give the avatar standing on them an effect.
 */
@ModuleInfo(
    name         = "norterio",
    description  = "Enables support for floor furniture items that give users standing on them an effect.",
    author       = "Alex Sample",
    url          = "http://modules.example/norterio/",
    version      = "1.0.0",
    dependencies = {}
)
public final class norterio_2 extends Module
{
    public norterio_2()
    {
        // Item implementations
        getAutoLoader().itemImpl("TriggerEffect", TriggerEffectItem.class);
    }
}
