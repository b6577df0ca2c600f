package quanovio;

import org.obrarix.items.Item;
import org.obrarix.sessions.Session;
import org.obrarix.util.GameUtil;

/**
 * A bottle that spins and stops at one of 8 directions, 0 to 7.
 */
public final class SpinningBottleItem extends Item
{
    @Override
    public void onTrigger(Session session, int instruction)
    {
        // A trigger during a running spin is ignored, so repeated clicks cannot restart it.
        if (!hasTimeout())
        {
            setTempState("-1");
            setTimeout(3);
        }
    }
    
    @Override
    protected void onTimeout()
    {
        int direction = GameUtil.getRandomInt(0, 7);
        setState(Integer.toString(direction));
    }
}
