package quanovio;

import org.obrarix.items.Item;
import org.obrarix.sessions.Session;
import org.obrarix.util.GameUtil;

/**
 * A die: thrown (instruction 0) it rolls 1 to 6; closed (instruction -1) it shows 0.
 */
public final class DiceItem extends Item
{
    @Override
    public void onTrigger(Session session, int instruction)
    {
        // Only a user next to the die may use it.
        if (!session.inRoom() || !session.getRoomUser().touches(getTile()))
            return;
        
        // While a roll is running, neither a throw nor a close changes it.
        if (instruction == 0 && !hasTimeout())
        {
            setTempState("-1");
            setTimeout(3);
        }
        else if (instruction == -1 && !hasTimeout())
            setState("0");
    }
    
    @Override
    protected void onTimeout()
    {
        int roll = GameUtil.getRandomInt(1, 6);
        setState(Integer.toString(roll));
    }
}
