/*
 * Places a pet from the session's pet inventory onto a room tile, after checking rights and that
 * the tile is open, then spawns it at the tile's height facing the requesting user.
 */
package jalnevia.msgs;

import jalnevia.Pet;
import jalnevia.PetInventory;
import jalnevia.RoomPet;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.rooms.instances.RoomUser;
import org.obrarix.sessions.Session;

public class PlacePetHandler implements RequestHandler {

    @Override
    public void handle(Session session, ClientMessage request, ServerMessage response) {
        int petId = request.readInt();
        int x = request.readInt();
        int y = request.readInt();

        RoomInstance room = session.getRoomInstance();

        // Room owners can always place pets, while other users can only place them when the room
        // allows pets.
        if(!session.getRoomUser().hasRoomOwner && !room.getInfo().allowPets)
            return;

        if(!room.getMap().tileIsOpen(x, y))
            return;

        PetInventory inventory = (PetInventory) session.get("pets");
        if(inventory == null)
            return;
        // The pet leaves the inventory before it is spawned; an unknown id ends the request with
        // nothing changed.
        Pet pet = inventory.removePet(petId);
        if(pet == null)
            return;

        RoomPet avatar = new RoomPet(pet);
        avatar.x = x;
        avatar.y = y;
        avatar.z = room.getMap().height[x][y];
        room.spawnAvatar(avatar);
        avatar.syncAndSaveLocationInfo();
        RoomUser me = session.getRoomUser();
        avatar.lookTo(me.x, me.y, false);
    }

}
