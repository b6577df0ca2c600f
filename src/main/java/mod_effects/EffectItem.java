package mod_effects;

import java.util.List;

import org.obrarix.items.Item;
import org.obrarix.sessions.Session;
import org.obrarix.sessions.SessionManager;

public final class EffectItem extends Item
{
    // When player buys this item, add the effect to his inventory
    @Override
    public void onPurchase(List<Item> shipping)
    {
        Session session = SessionManager.getInstance().getSessionByUserId(ownerId);
        
        EffectInventory inventory = (EffectInventory)session.get("effects");
        // Sessions without an "effects" inventory get nothing. The sprite id is used as the effect
        // id, with a duration of 3600.
        if (inventory != null) inventory.addEffect(definition.spriteId, 3600);
    }
}
