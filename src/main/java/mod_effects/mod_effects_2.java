package mod_effects;

import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;
import org.obrarix.sessions.Session;

/**
 * The mod_effects module: effects that users buy as furniture items.
 */
@ModuleInfo(
    name         = "mod_effects",
    description  = "Enables support for avatar effects, bought as furniture items.",
    author       = "Alex Sample",
    url          = "http://modules.example/mod_effects/",
    version      = "1.0.0",
    dependencies = {}
)
public final class mod_effects_2 extends Module
{
    public mod_effects_2()
    {
        // Item implementations
        getAutoLoader().itemImpl("Effect",        EffectItem.class);
        // Each session holds its user's effect inventory under "effects".
        Session.onLogin.addListener(sender ->
        {
            Session session = (Session)sender;
            session.set("effects", new EffectInventory(session));
            return true;
        });
    }
}
