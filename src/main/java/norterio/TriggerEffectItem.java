/*
 * Floor item that marks its tile open, and while a user stands on it applies the avatar effect
 * whose id is in the definition data, resetting to effect 0 on step-off.
 */
package norterio;

import org.obrarix.items.Item;
import org.obrarix.rooms.instances.RoomAvatar;
import org.obrarix.rooms.instances.RoomMap;
import org.obrarix.rooms.instances.RoomTile;
import org.obrarix.rooms.instances.RoomUser;
import org.obrarix.util.GameUtil;

public final class TriggerEffectItem extends Item {

	@Override
	public void onGenerateFloorMapTile(RoomMap map, RoomTile tile) {
		super.onGenerateFloorMapTile(map, tile);
		
		// Assignment, not OR, so any state bits the base call set on this tile are replaced.
		map.state[tile.x][tile.y] = RoomMap.ITEM | RoomMap.OPEN;
		
		// Water tiles get an extra flag
		if(definition.sprite.contains("water")) {
			// Sprites whose name contains "water" get the extra SPECIAL bit.
			map.state[tile.x][tile.y] |= RoomMap.SPECIAL;
		}
	}
	
	@Override
	public void onAvatarStepOn(RoomAvatar avatar) {
		if(avatar instanceof RoomUser) {
			RoomUser user = (RoomUser) avatar;
			int id = GameUtil.parseInt(definition.data);
			// Ids of 0 or less are ignored, and an effect the user already has is not sent again.
			if(id > 0 && id != user.getCurrentEffect())
				user.setEffect(id, false);
		}
	}
	
	@Override
	public void onAvatarStepOff(RoomAvatar avatar) {
		if(avatar instanceof RoomUser)
			((RoomUser) avatar).setEffect(0, false);
	}

}
