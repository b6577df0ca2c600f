/*
 * Any trigger, by anyone and with any instruction, sets the state to "1000".
 */
package symelor;

import org.obrarix.items.Item;
import org.obrarix.sessions.Session;

public class FreezeTile extends Item
{
    public void onTrigger(Session session, int instruction)
    {
        setState("1000");
    }
}
