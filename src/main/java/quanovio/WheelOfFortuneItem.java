/*
 * A trigger with no pending timeout sets the temporary state "-1" and a 10-unit timeout, so repeat
 * triggers wait. The timeout then stores a random state from getRandomInt(1, 10).
 */
package quanovio;

import org.obrarix.items.Item;
import org.obrarix.sessions.Session;
import org.obrarix.util.GameUtil;

public final class WheelOfFortuneItem extends Item
{
    @Override
    public void onTrigger(Session session, int instruction)
    {
        if (!hasTimeout())
        {
            setTempState("-1");
            setTimeout(10);
        }
    }
    
    @Override
    protected void onTimeout()
    {
        int roll = GameUtil.getRandomInt(1, 10);
        setState(Integer.toString(roll));
    }
}
