package welrevan;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.rooms.instances.RoomAvatar;
import org.obrarix.rooms.instances.RoomUser;
import org.obrarix.sessions.Session;

/**
 * Opens a trade with the user of the given avatar id in the same room.
 */
public class OpenTradeHandler implements RequestHandler {

    @Override
    public void handle(Session session, ClientMessage request, ServerMessage response) {
        if(!session.inRoom() || session.has("trade"))
            return;

        RoomAvatar avatar = session.getRoomInstance().getAvatarByAvatarId(request.readInt());
        // Only another user, not a pet or the sender, and only one not already trading.
        if(!(avatar instanceof RoomUser) || avatar == session.getRoomUser())
            return;
        Session other = ((RoomUser) avatar).getSession();
        if(other.has("trade"))
            return;

        new Trade(session, other);
    }

}
