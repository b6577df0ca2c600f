/*
 * Keeps a countdown of seconds in the item's state, and only users with room rights can change it.
 * Instruction 2 steps to the next preset and stops any running countdown. Instruction 1 starts or
 * pauses the countdown. Each timeout, about one second later, lowers the state by 1 and schedules
 * the next one until it reaches 0.
 */
package symelor;

import org.obrarix.items.Item;
import org.obrarix.sessions.Session;
import org.obrarix.util.GameUtil;

public class FreezeController extends Item
{
    public void onTrigger(Session session, int instruction)
    {
        if (!session.getRoomUser().hasRoomRights)
            return;
        
        int timeLeft = GameUtil.parseInt(state);
        
        if (instruction == 2)
        {
            // Presets cycle 0→30→60→120→180→240→300→600; 600 or any value not listed returns to 0.
            if (timeLeft == 0)
                timeLeft = 30;
            else if (timeLeft == 30)
                timeLeft = 60;
            else if (timeLeft == 60)
                timeLeft = 120;
            else if (timeLeft == 120)
                timeLeft = 180;
            else if (timeLeft == 180)
                timeLeft = 240;
            else if (timeLeft == 240)
                timeLeft = 300;
            else if (timeLeft == 300)
                timeLeft = 600;
            else
                timeLeft = 0;
        
            setState(Integer.toString(timeLeft));
            clearTimeout();
        }
        
        if (instruction == 1)
        {
            if (hasTimeout())
                clearTimeout();
            else
                setTimeout(GameUtil.secondsToRoomPulses(1));
        }
    }
    
    public void onTimeout()
    {
        int timeLeft = GameUtil.parseInt(state);
        if (timeLeft > 0)
        {
            setState(Integer.toString(timeLeft - 1));
            setTimeout(GameUtil.secondsToRoomPulses(1));
        }
    }
}
