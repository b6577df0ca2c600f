package jalnevia;

import java.util.concurrent.ConcurrentHashMap;

import org.obrarix.sessions.Session;

/**
 * A user's pets that are in no room, loaded at login.
 */
public final class PetInventory
{
    private final ConcurrentHashMap<Integer, Pet> pets = new ConcurrentHashMap<Integer, Pet>();
    
    public PetInventory(Session session)
    {
        for (Pet pet : Pet.load("owner_id = ? AND room_id = 0", session.getUser().id))
            pets.put(pet.id, pet);
    }
    
    /**
     * Returns null when the pet is not held here.
     */
    public Pet removePet(int petId)
    {
        return pets.remove(petId);
    }
}
