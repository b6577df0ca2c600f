package jalnevia;

import jalnevia.msgs.PlacePetHandler;

import org.obrarix.modules.Module;
import org.obrarix.modules.ModuleInfo;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.sessions.Session;

/**
 * The jalnevia module: pets, kept in a per-session inventory and placed in rooms as RoomPets.
 */
@ModuleInfo(
    name         = "jalnevia",
    description  = "Enables support for pets that users place in rooms and command by chat.",
    author       = "Alex Sample",
    url          = "http://modules.example/jalnevia/",
    version      = "1.0.0",
    dependencies = {}
)
public final class jalnevia_2 extends Module
{
    public jalnevia_2()
    {
        // Incoming message handlers
        getAutoLoader().msgHandler(310,           new PlacePetHandler());
        // Each session holds its user's pet inventory under "pets".
        Session.onLogin.addListener(sender ->
        {
            Session session = (Session)sender;
            session.set("pets", new PetInventory(session));
            return true;
        });
        // A loading room spawns the pets saved in it at their saved places.
        RoomInstance.onLoad.addListener(sender ->
        {
            RoomInstance room = (RoomInstance)sender;
            for (Pet pet : Pet.load("room_id = ?", room.getInfo().id))
            {
                RoomPet avatar = new RoomPet(pet);
                avatar.x = pet.x;
                avatar.y = pet.y;
                avatar.z = pet.z;
                room.spawnAvatar(avatar);
            }
            return true;
        });
    }
}
