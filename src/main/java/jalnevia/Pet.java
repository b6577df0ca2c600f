package jalnevia;

import java.util.ArrayList;
import java.util.List;

import org.obrarix.core.Database;

/**
 * A pet as saved in the pets table; roomId 0 means it is in its owner's inventory.
 */
public final class Pet
{
    public int id;
    public String name;
    public int type;
    public String color;
    public int ownerId;
    public int roomId;
    public int x, y;
    public float z;
    
    /**
     * The pets matching the given WHERE clause, whose values are passed as parameters.
     */
    static List<Pet> load(String where, Object... params)
    {
        List<Pet> pets = new ArrayList<Pet>();
        
        for (Object[] row : Database.query("SELECT id, owner_id, name, type, color, room_id, x, y, z FROM pets WHERE " + where, params))
        {
            Pet pet = new Pet();
            pet.id      = ((Number)row[0]).intValue();
            pet.ownerId = ((Number)row[1]).intValue();
            pet.name    = (String)row[2];
            pet.type    = ((Number)row[3]).intValue();
            pet.color   = (String)row[4];
            pet.roomId  = ((Number)row[5]).intValue();
            pet.x       = ((Number)row[6]).intValue();
            pet.y       = ((Number)row[7]).intValue();
            pet.z       = ((Number)row[8]).floatValue();
            pets.add(pet);
        }
        
        return pets;
    }
    
    /**
     * Saves where the pet is; the other fields never change.
     */
    public void save()
    {
        Database.execute("UPDATE pets SET room_id = ?, x = ?, y = ?, z = ? WHERE id = ?", roomId, x, y, z, id);
    }
    
    public String getFigure()
    {
        return type + " " + color;
    }
}
