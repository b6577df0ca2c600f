/*
 * Turns a stored Pet into a room avatar that obeys its owner's chat and acts on periodic pulse
 * calls. An owner message starting with the pet's name can set a status, start a walk, or store a
 * "follow" or "tv" target with set. pulse then re-targets the followed avatar or completes the tv
 * visit. syncAndSaveLocationInfo writes the position back to the Pet record.
 */
package jalnevia;

import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.rooms.instances.RoomAvatar;
import org.obrarix.rooms.instances.RoomMap;
import org.obrarix.rooms.instances.RoomUser;
import org.obrarix.util.GameUtil;

public final class RoomPet extends RoomAvatar
{
    private Pet pet;
    
    public RoomPet(Pet pet)
    {
        this.pet = pet;
        pathfindingAllowedOn = RoomMap.ITEM | RoomMap.OPEN;
        
        if (this.pet.type == 9 || this.pet.type == 14) // these pet types may also path onto SPECIAL tiles
            pathfindingAllowedOn |= RoomMap.SPECIAL;
    }
    
    public Pet getInfo()
    {
        return pet;
    }
    
    /**
     * While the pet is in a room, copies the room id and the current x, y and z into the record;
     * outside a room all four become 0. It saves in both cases.
     */
    public void syncAndSaveLocationInfo()
    {
        if (getRoom() != null)
        {
            pet.roomId = getRoom().getInfo().id;
            pet.x      = x;
            pet.y      = y;
            pet.z      = z;
        }
        else
        {
            pet.roomId = 0;
            pet.x      = 0;
            pet.y      = 0;
            pet.z      = 0;
        }
        
        pet.save();
    }
    
    @Override protected void onChatFromAvatar(RoomAvatar from, String text, boolean isShout)
    {
        if (!(from instanceof RoomUser))
            return;
        
         RoomUser user = (RoomUser)from;
         
         if (user.getInfo().id != getInfo().ownerId)
             return; // must be owner to command

         text = text.toLowerCase();

         // Both sides are lowercased, so for a pet named Rex "REX zit" is a command, while "zit
         // rex" only turns the pet toward the speaker.
         boolean isCommand = text.startsWith(getInfo().name.toLowerCase());
         
         if (!isCommand)
             lookTo(from.x, from.y, true);
         else
         {
             lookTo(from.x, from.y, false);
             
             PetUtil.handlePetCommand(this, user, text);
             // Clearing after the shared handler leaves the status added below as the only one.
             statuses.clear();

             // Keywords are substrings tested in this order, and only the first one found acts:
             // "zit en lig" makes the pet sit.
             if (text.contains("geen"))
             {
                 int x = GameUtil.getRandomInt(0, getRoom().getModel().getMaxX());
                 int y = GameUtil.getRandomInt(0, getRoom().getModel().getMaxY());
                 startMovingTo(x, y);
             }
             else if (text.contains("ga"))
             {
                 int x = GameUtil.getRandomInt(0, getRoom().getModel().getMaxX());
                 int y = GameUtil.getRandomInt(0, getRoom().getModel().getMaxY());
                 startMovingTo(x, y);
             }
             else if (text.contains("zit"))
                 addStatus("sit", Float.toString(0));
             else if (text.contains("lig"))
                 addStatus("lay", Float.toString(0));
             else if (text.contains("spring"))
                 addStatus("jmp");
             else if (text.contains("rol"))
                 addStatus("rll");
             else if (text.contains("zwaai"))
                 addStatus("wav");
             else if (text.contains("staan"))
                 addStatus("stn");
             else if (text.contains("hier"))
             {
                 int x = from.x;
                 int y = from.y;

                 // Rotations 0, 2, 4 and 6 put the target one step in front of the speaker, and
                 // any other rotation keeps the speaker's own tile. A speaker at (5,5) facing 2
                 // sends the pet to (6,5).
                 if (from.bodyRotation == 0)
                     --y;
                 else if (from.bodyRotation == 2)
                     ++x;
                 else if (from.bodyRotation == 4)
                     ++y;
                 else if (from.bodyRotation == 6)
                     --x;

                 startMovingTo(x, y);
             }
             else if (text.contains("smeek"))
             {
             }
             else if (text.contains("dood"))
                 addStatus("ded", Float.toString(pet.z));
             else if (text.contains("blijf"))
             {
             }
             else if (text.contains("volg"))
             {
                 // Text that has both "volg" and "stop" ends following; otherwise the speaker is
                 // stored for pulse to chase.
                 if (text.contains("stop"))
                     unset("follow");
                 else
                     set("follow", from);
             }
             else if (text.contains("tv"))
             {
                 Item tv = null;

                 for (Item item : getRoom().getItems('S'))
                 {
                     if (item.definition.sprite.contains("tv"))
                     {
                         tv = item;
                         break;
                     }
                 }

                 if (tv == null)
                 {
                     chat("Er is geen tv...", false);
                     return;
                 }

                 set("tv", tv);
                 // Only the walk starts here; pulse finishes the visit once the path is empty and
                 // the pet stands on this tile.
                 startMovingTo(tv.getTileInFront());
             }
             else if (text.contains("dans"))
             {
                 addStatus("dnc");
             }
         }
    }
    
    /**
     * Idle actions run only with an empty path, but following re-targets on every call, even
     * mid-walk.
     */
    public void pulse()
    {
        if (path.isEmpty())
        {
            if (has("tv"))
            {
                Item dest = (Item)get("tv");
                if (at(dest.getTileInFront()))
                {
                    lookTo(dest.x, dest.y, false);
                    chat("*kijkt porno*", false);

                    unset("tv");
                }
            }
            
            // Without a follow target, a draw of 0 from getRandomInt(0, 10) starts a wander to a
            // tile up to 3 away on each axis.
            if (!has("follow") && GameUtil.getRandomInt(0, 10) == 0)
                startMovingTo(GameUtil.getRandomInt(x-3, x+3), GameUtil.getRandomInt(y-3, y+3));
        }

        if (has("follow"))
        {
            RoomAvatar follow = (RoomAvatar)get("follow");

            int x = follow.x, y = follow.y;

            // The target is the tile beside the followed avatar, offset by its rotation 0 to 6;
            // other rotations target the avatar's own tile. An avatar at (4,4) facing 3 gives
            // (3,3).
            if (follow.bodyRotation == 0)
                ++y;
            else if (follow.bodyRotation == 1)
            {
                ++y;
                --x;
            }
            else if (follow.bodyRotation == 2)
                --x;
            else if (follow.bodyRotation == 3)
            {
                --x;
                --y;
            }
            else if (follow.bodyRotation == 4)
                --y;
            else if (follow.bodyRotation == 5)
            {
                --y;
                ++x;
            }
            else if (follow.bodyRotation == 6)
                ++x;

            startMovingTo(x, y);
        }
    }
    
    public void serialize(ServerMessage msg)
    {
        msg.appendInt(pet.id);
        msg.appendStr(pet.name);
        msg.appendStr(""); // motto
        msg.appendStr(pet.getFigure());
        msg.appendInt(avatarId);
        msg.appendInt(x);
        msg.appendInt(y);
        msg.appendStr(z);
        msg.appendInt(4);
        msg.appendInt(2);
        msg.appendInt(0);
    }
    
    @Override
    public String getAvatarKey()
    {
        // Pet id 12 yields the key "p12".
        return new StringBuilder("p").append(pet.id).toString();
    }
}
