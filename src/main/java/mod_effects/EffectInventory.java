package mod_effects;

import org.obrarix.communication.ServerMessage;
import org.obrarix.core.Database;
import org.obrarix.sessions.Session;

/**
 * A user's effects, each with the seconds it lasts; held in the session under "effects".
 */
public final class EffectInventory
{
    private final Session session;
    
    public EffectInventory(Session session)
    {
        this.session = session;
    }
    
    /**
     * Saves the effect with its seconds, replacing any it had, and tells the client.
     */
    public void addEffect(int effectId, int seconds)
    {
        Database.execute("MERGE INTO user_effects KEY (user_id, effect_id) VALUES (?, ?, ?)", session.getUser().id, effectId, seconds);
        
        ServerMessage msg = new ServerMessage(461);
        msg.appendInt(effectId);
        msg.appendInt(seconds);
        session.send(msg);
    }
}
