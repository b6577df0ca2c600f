package jalnevia;

import org.obrarix.rooms.instances.RoomUser;

/**
 * Handling that every pet command shares.
 */
public final class PetUtil
{
    /**
     * Runs before the pet's own keywords: the pet stops its current walk, so a new command
     * replaces the old one.
     */
    public static void handlePetCommand(RoomPet pet, RoomUser user, String text)
    {
        pet.clearMovement();
    }
}
