/*
 * Registers three item implementations with the auto loader, mapping the names Dice,
 * SpinningBottle and WheelOfFortune to their classes. It also binds three incoming message ids to
 * request handlers.
 */
package quanovio;

import org.obrarix.communication.requests.room.items.TriggerItemHandler;
import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;

@ModuleInfo(
    name         = "quanovio",
    description  = "Enables support for dice furniture items, including the spinning bottle.",
    author       = "Alex Sample",
    url          = "http://modules.example/quanovio/",
    version      = "1.0.0",
    dependencies = {}
)
public final class quanovio_2 extends Module
{
    public quanovio_2()
    {
        // Item implementations
        getAutoLoader().itemImpl("Dice",               DiceItem.class);
        getAutoLoader().itemImpl("SpinningBottle",     SpinningBottleItem.class);
        getAutoLoader().itemImpl("WheelOfFortune",     WheelOfFortuneItem.class);
        // Incoming message handlers
        getAutoLoader().msgHandler(76,                 new ThrowDiceHandler());
        // Message 76 throws with instruction 0 and this one closes with instruction -1. Message
        // 247 reaches items through the shared trigger handler.
        getAutoLoader().msgHandler(77,                 new CloseDiceHandler());
        getAutoLoader().msgHandler(247,                new TriggerItemHandler());
    }
}
