/*
 * Runs one loaded room. It tracks users, avatars, items, rights and bans in concurrent maps, and
 * keeps a RoomMap grid that placement and pathfinding read. load() fills rights and items, then
 * builds the floor map. addSession places a RoomUser at the door or at a teleporter and spawns its
 * avatar. Each pulse() first pulses items, then steps avatars and broadcasts one combined update
 * to every user. Item placement and pickup rebuild the floor map and refresh avatars standing on
 * the tiles they touch. Pulses with no users in the room add up until requiresUnload() reports
 * true, and unload() then kicks everyone and saves changed items.
 */
package org.obrarix.rooms.instances;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.obrarix.communication.ServerMessage;
import org.obrarix.core.DynamicObject;
import org.obrarix.events.Event;
import org.obrarix.items.Item;
import org.obrarix.items.ItemManager;
import org.obrarix.rooms.Room;
import org.obrarix.rooms.RoomManager;
import org.obrarix.rooms.RoomModel;
import org.obrarix.rooms.pathfinding.JoehPathfinderStaticImpl;
import org.obrarix.rooms.pathfinding.PathfinderNode;
import org.obrarix.rooms.pathfinding.RotationCalculator;
import org.obrarix.sessions.Session;
import org.obrarix.util.FlagsUtil;
import org.obrarix.util.SecurityUtil;

public final class RoomInstance extends DynamicObject {
	
	/**
	 * Milliseconds per pulse. requiresUnload converts its idle limit from seconds into a pulse
	 * count with this value.
	 */
	public static final int PULSE_INTERVAL = 470;
	
	public static final Event onLoad = new Event("RoomInstance.OnLoad");
	public static final Event onUnload = new Event("RoomInstance.OnUnload");
	public static final Event onSessionEnter = new Event("RoomInstance.OnSessionEnter");
	public static final Event onSessionExit = new Event("RoomInstance.OnSessionExit");
	/**
	 * fire() on onPulseBegin returns a boolean, and pulse() runs the item and avatar work only
	 * when it is true.
	 */
	public static final Event onPulseBegin = new Event("RoomInstance.OnPulseBegin");
	public static final Event onPulseEnd = new Event("RoomInstance.OnPulseEnd");
	
	private final Room info;
	private final RoomModel model;
	/**
	 * Built from the model for each instance. Its state, height, avatars, item and redirect arrays
	 * are all indexed [x][y].
	 */
	private final RoomMap map;
	
	/**
	 * Stays -1 until setWorkerIndex assigns a value.
	 */
	private int workerIndex;
	/**
	 * Counts consecutive pulses that had no RoomUser avatar. pulseAvatars sets it back to 0
	 * whenever a user is present.
	 */
	private int idleTimer;
	/**
	 * Once set, unload returns at once and addSession and removeSession do nothing. Nothing in
	 * this class clears it again.
	 */
	private boolean unloading;

	/**
	 * Maps user id to ban expiry time in epoch milliseconds. Entries live only in memory and are
	 * cleared by load and unload.
	 */
	private final ConcurrentHashMap<Integer, Long> bans;
	/**
	 * Maps user id to username. It is loaded from RoomManager, and addUserRights and
	 * removeUserRights write their changes back through it.
	 */
	private final ConcurrentHashMap<Integer, String> rights;
	private final ConcurrentHashMap<Integer, Item> items;
	
	/**
	 * Each spawn post-increments this, so the first avatar gets id 0 and ids are not reused within
	 * this instance.
	 */
	private int avatarIdCounter;
	/**
	 * Avatars are keyed by avatar key and users by user id. After addSession, a RoomUser is
	 * present in both maps.
	 */
	private final ConcurrentHashMap<String, RoomAvatar> avatars;
	private final ConcurrentHashMap<Integer, RoomUser> users;
	
	public RoomInstance(Room info, RoomModel model) {
		this.info = info;
		this.model = model;
		this.map = model.createMap();
		
		this.workerIndex = -1;
		this.idleTimer = 0;
		this.unloading = false;
		this.bans = new ConcurrentHashMap<Integer, Long>(0);
		this.rights = new ConcurrentHashMap<Integer, String>(0);
		this.items = new ConcurrentHashMap<Integer, Item>();
		this.avatarIdCounter = 0;
		this.avatars = new ConcurrentHashMap<String, RoomAvatar>();
		this.users = new ConcurrentHashMap<Integer, RoomUser>();
	}
	
	public void load() throws Exception {
		bans.clear();
		rights.clear();
		// Clearing first keeps a repeated load from holding on to rights that were revoked since
		// the last load.
		rights.putAll(RoomManager.getInstance().getRightsForRoom(this.info.id));
		
		items.clear();
		for(Item item : ItemManager.getInstance().getItemsForRoom(this.info.id)) {
			// Each item gets a back-reference to this room before it is indexed.
			item.setRoom(this);
			items.put(item.id, item);
		}
		
		// Listeners run after items are loaded but before this load's floor map rebuild.
		onLoad.fire(this);
		rebuildFloorMap();
	}
	
	public void unload() {
		if(this.unloading) {
			return;
		}
		
		unloading = true;
		onUnload.fire(this);
		
		// Users are kicked and the maps cleared here directly, because removeSession returns early
		// once unloading is set. For the same reason the user count is reset separately below.
		for(RoomUser user : users.values()) {
			user.getSession().kickFromRoom();
		}
		users.clear();
		avatars.clear();
		rights.clear();
		bans.clear();
		
		if(info.usersNow > 0) {
			info.usersNow = 0;
			info.saveUserCount();
		}
		
		// Items flagged as changed are persisted before the map is emptied.
		for(Item item : items.values()) {
			if(item.requiresDbUpdate()) {
				item.update();
			}
		}
		items.clear();
	}
	
	public void spawnAvatar(RoomAvatar avatar) {
		// Marking the start tile in map.avatars lets the pathfinder treat it as occupied.
		avatar.avatarId = this.avatarIdCounter++;
		avatar.setRoom(this);
		map.avatars[avatar.x][avatar.y] = true;
		avatars.put(avatar.getAvatarKey(), avatar);
		
		// In addSession the user is put into users before this runs, so the entering user also
		// receives its own spawn message.
		ServerMessage msg = new ServerMessage(28);
		msg.appendInt(1);
		msg.appendObject(avatar);
		broadcast(msg);
	}
	
	public void removeAvatar(RoomAvatar avatar) {
		avatar.invalidate();
		avatar.setRoom(null);
		// Occupancy is cleared at the avatar's current x and y.
		map.avatars[avatar.x][avatar.y] = false;
		avatars.remove(avatar.getAvatarKey());
		
		ServerMessage msg = new ServerMessage(29);
		msg.appendStr(avatar.avatarId);
		broadcast(msg);
	}
	
	public RoomAvatar getAvatarByAvatarKey(String avatarKey) {
		return avatars.get(avatarKey);
	}
	
	/**
	 * Linear scan over all avatars; returns null when no avatar has the id.
	 */
	public RoomAvatar getAvatarByAvatarId(int avatarId) {
		for(RoomAvatar avatar : avatars.values()) {
			if(avatar.avatarId == avatarId) {
				return avatar;
			}
		}
		return null;
	}
	
	public RoomUser getUserByUserId(int userId) {
		return users.get(userId);
	}
	
	/**
	 * Compares usernames without regard to case; returns null if no user matches.
	 */
	public RoomUser getUserByUsername(String username) {
		for(RoomUser user : users.values()) {
			if(user.getInfo().username.equalsIgnoreCase(username)) {
				return user;
			}
		}
		return null;
	}
	
	/**
	 * When several avatars share a tile, whichever the map iteration reaches first is returned,
	 * and that order is unspecified.
	 */
	public RoomAvatar getAvatarOnTile(int x, int y) {
		for(RoomAvatar avatar : avatars.values()) {
			if(avatar.x == x && avatar.y == y) {
				return avatar;
			}
		}
		return null;
	}
	
	public RoomUser addSession(Session session) {
		// Returns null if the room is unloading, if the user is already in it, or if the
		// teleporter item is not in this room.
		if(unloading) {
			return null;
		}
		
		if(users.containsKey(session.getUser().id)) {
			return null;
		}
		
		RoomUser user = new RoomUser(session);
		
		if(session.authenticatedTeleporterId == 0) {
			// Normal entry
			user.x = model.doorX;
			user.y = model.doorY;
			user.z = model.doorZ;
			// On door entry, head and body both face the door rotation. Teleporter entry below
			// sets only the position.
			user.headRotation = (user.bodyRotation = model.doorRotation);
		} else {
			// Teleporter-based entry
			Item tele = getItem(session.authenticatedTeleporterId);
			if(tele == null) {
				return null;
			}
			
			user.x = tele.x;
			user.y = tele.y;
			user.z = tele.z;
			
			// The teleporter id is consumed only after the item was found and the position copied.
			session.authenticatedTeleporterId = 0;
		}
		
		// Room owner / rights checks
		if(info.isGuestRoom()) {
			// Owner and rights flags are computed only in guest rooms. A holder of
			// fuse_is_any_room_owner counts as owner everywhere, and an owner always counts as
			// having rights.
			boolean isAnyRoomOwner = user.getInfo().rights.contains("fuse_is_any_room_owner");
			user.hasRoomOwner = isAnyRoomOwner || user.getInfo().id == info.ownerId;
			user.hasRoomRights = user.hasRoomOwner || rights.containsKey(user.getInfo().id);
			
			if(user.hasRoomRights) {
				// Owners get the flatctrl value useradmin, while plain rights holders get null.
				user.addStatus("flatctrl", user.hasRoomOwner ? "useradmin" : null);
			}
		}
		
		users.put(user.getInfo().id, user);
		spawnAvatar(user);
		
		// Locking on the shared Room object keeps concurrent count updates from being lost.
		synchronized(info) {
			info.usersNow++;
			info.saveUserCount();
		}
		
		return user;
	}
	
	public void removeSession(Session session) {
		if(unloading) {
			return;
		}
		
		// remove returns null for a session that is not in the room, so the count is decremented
		// at most once per entry.
		RoomUser user = users.remove(session.getUser().id);
		if(user != null) {
			// The exit event fires while the avatar is still in the room.
			onSessionExit.fire(session);
			removeAvatar(user);
			
			synchronized(info) {
				info.usersNow--;
				info.saveUserCount();
			}
		}
	}
	
	/**
	 * Returns true if at least one user with rights was sent the message. The message is built
	 * once, on the first such user, and reused for the rest.
	 */
	public boolean ringDoorbell(Session ringing) {
		boolean heard = false;
		ServerMessage msg = null;
		
		for(RoomUser user : users.values()) {
			if(user.hasRoomRights) {
				// Only send information once
				if(msg == null) {
					msg = new ServerMessage(91);
					msg.appendStr(ringing.getUser().username);
				}
				
				user.getSession().send(msg);
				heard = true;
			}
		}
		
		return heard;
	}
	
	public void broadcast(ServerMessage msg) {
		if(users.isEmpty()) { 
			return;
		}
		
		for(RoomUser user : users.values()) {
			user.getSession().send(msg);
		}
	}
	
	public void addUserBan(int userId, int seconds) {
		// seconds * 1000 is computed as long, so a ban of a month or longer does not overflow.
		long expireTime = System.currentTimeMillis() + (seconds * 1000L);
		bans.put(userId, expireTime);
	}
	
	public void removeUserBan(int userId) {
		bans.remove(userId);
	}
	
	/**
	 * Expiry is checked lazily. For example, a 60-second ban set at 1000 ms expires at 61000. A
	 * check at 61000 fails the < test, removes the entry and returns false.
	 */
	public boolean userIsBanned(int userId) {
		Long expireTime = bans.get(userId);
		if(expireTime != null) {
			if(System.currentTimeMillis() < expireTime) {
				return true;
			} else {
				this.removeUserBan(userId);
			}
		}
		return false;
	}
	
	/**
	 * Returns false without writing anything if the user already has rights. Otherwise the map is
	 * updated and the change is passed on to RoomManager.
	 */
	public boolean addUserRights(int userId, String username) {
		if(rights.containsKey(userId)) {
			return false;
		}
		
		rights.put(userId, username);
		RoomManager.getInstance().addRoomRights(info.id, userId);
		return true;
	}
	
	/**
	 * Mirrors addUserRights. It returns false when the user holds no rights, and otherwise removes
	 * them both here and through RoomManager.
	 */
	public boolean removeUserRights(int userId) {
		if(!rights.containsKey(userId)) {
			return false;
		}
		
		rights.remove(userId);
		RoomManager.getInstance().removeRoomRights(info.id, userId);
		return true;
	}
	
	public boolean userHasRights(int userId) {
		return rights.containsKey(userId);
	}
	
	/**
	 * The map is reset and each 'S' item applied again. Then the door tile is forced OPEN at the
	 * door height, so items applied before it cannot block the door.
	 */
	public void rebuildFloorMap() {
		map.reset();
		
		for(Item item : items.values()) {
			if(item.is('S')) {
				map.applyFloorItem(item);
			}
		}
		map.state[model.doorX][model.doorY] = RoomMap.OPEN;
		map.height[model.doorX][model.doorY] = model.doorZ;
	}
	
	public Item getItem(int itemId) {
		return items.get(itemId);
	}
	
	/**
	 * The local list hides the field of the same name. The caller gets a fresh list holding the
	 * items that carry the flag.
	 */
	public List<Item> getItems(char behaviorFlag) {
		List<Item> items = new ArrayList<Item>();
		for(Item item : this.items.values()) {
			if(item.is(behaviorFlag)) {
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * Checks every tile in each 'S' item's footprint against the given coordinates.
	 */
	public List<Item> getFloorItemsOnTile(int x, int y) {
		List<Item> items = new ArrayList<Item>(0);
		for(Item item : this.items.values()) {
			if(item.is('S')) {
				for(RoomTile tile : map.getAffectedTiles(item)) {
					if(tile.x == x && tile.y == y) {
						items.add(item);
					}
				}
			}
		}
		return items;
	}
	
	public boolean placeFloorItem(Item item, int x, int y, byte rotation, Session session) {
		return this.moveFloorItem(item, x, y, rotation, true, session);
	}
	
	public boolean moveFloorItem(Item item, int x, int y, byte rotation, Session session) {
		return this.moveFloorItem(item, x, y, rotation, false, session);
	}
	
	private final boolean moveFloorItem(Item item, int newX, int newY, byte newRotation, boolean isNew, Session session) {
		// A new item must not be in the room yet, and a moved item must already be in it.
		if(item == null || (isNew && items.containsKey(item.id)) || (!isNew && !items.containsKey(item.id))) {
			return false;
		}
		
		// Only the rotations 0, 2, 4 and 6 are accepted.
		if(newRotation != 0 && newRotation != 2 &&
			newRotation != 4 && newRotation != 6) {
				return false;
		}
		
		// The footprint is computed from the item's length and width at the target anchor and
		// rotation.
		List<RoomTile> newTiles = map.getAffectedTiles(item.definition.length, item.definition.width, newX, newY, newRotation);
		for(RoomTile tile : newTiles) {
			// Each footprint tile must exist and must not be marked 'x' in the model's map.
			if(!map.tileExists(tile.x, tile.y) || map.getModel().getMap()[tile.x][tile.y] == 'x') {
				return false;
			}
			
			RoomAvatar avatar = this.getAvatarOnTile(tile.x, tile.y);
			if(avatar != null) {
				// An avatar blocks a tile only when the rotation is unchanged and that tile is not
				// the item's current anchor. Rotating an item in place is therefore allowed while
				// avatars stand on it.
				if(newRotation == item.rotation && !(tile.x == item.x && tile.y == item.y)) {
					return false;
				}
			}
		}
		
		// The start height comes from the map at the anchor. An item staying on the same anchor
		// keeps its own z whenever that differs.
		float newZ = map.height[newX][newY];
		if(!isNew && item.x == newX && item.y == newY && item.z != newZ) {
			newZ = item.z;
		}
		
		// Stacking rules: an 'X' item cannot share a tile with another item, and only 1x1 items
		// may go onto an 'X' item. An item whose top is above newZ blocks the move unless it is
		// '^'. In that case newZ rises to its top; for example, z 1.0 plus height 0.5 lifts newZ
		// from 0 to 1.5. Later items are then measured against the raised value.
		for(RoomTile newTile : newTiles) {
			for(Item tileItem : this.getFloorItemsOnTile(newTile.x, newTile.y)) {
				if(tileItem.id == item.id) {
					continue;
				}
				
				else if(item.is('X')) {
					return false;
				}
				else if(tileItem.is('X')) {
					if(item.definition.length != 1 || item.definition.width != 1) {
						return false; // Only 1x1 items may be placed on top of these.
					}
				}
				
				if((tileItem.z + tileItem.definition.height) > newZ) {
					if(tileItem.is('^')) {
						newZ = tileItem.z + tileItem.definition.height;
					} else {
						return false;
					}
				}
			}
		}
		
		// Stacked height is capped at 15.
		int maxItemZ = 15;
		if(newZ > maxItemZ) {
			newZ = maxItemZ;
		}
		
		// onPlace can veto the move before any item state changes.
		if(!item.onPlace(session, this)) {
			return false;
		}
		
		// The old footprint is kept so avatars on tiles the item vacated can be refreshed
		// afterwards.
		int oldX = item.x;
		int oldY = item.y;
		byte oldRotation = item.rotation;
		
		item.x = newX;
		item.y = newY;
		item.z = newZ;
		item.rotation = newRotation;
		// Only new items are registered here, and they take the room's owner as their owner.
		if(isNew) {
			item.setRoom(this);
			items.put(item.id, item);
			item.roomId = this.info.id;
			item.ownerId = this.info.ownerId;
		}
		item.update();
		
		ServerMessage msg = new ServerMessage(isNew ? 93 : 95);
		msg.appendObject(item);
		broadcast(msg);
		
		// The map is rebuilt before the refresh, so refreshAvatar reads the new heights and item
		// flags.
		rebuildFloorMap();
		
		if(!isNew) {
			for(RoomTile oldTile : map.getAffectedTiles(item.definition.length, item.definition.width, oldX, oldY, oldRotation)) {
				this.refreshAvatarsOnTile(oldTile.x, oldTile.y);
			}
		}
		for(RoomTile affectedTile : map.getAffectedTiles(item)) {
			this.refreshAvatarsOnTile(affectedTile.x, affectedTile.y);
		}
		
		return true;
	}
	
	public boolean placeWallItem(Item item, String position, Session session) {
		return this.moveWallItem(item, position, session, true);
	}
	
	public boolean moveWallItem(Item item, String newPosition, Session session) {
		return this.moveWallItem(item, newPosition, session, false);
	}
	
	private boolean moveWallItem(Item item, String newPosition, Session session, boolean isNew) {
		if(item == null || (isNew && items.containsKey(item.id))) {
			return false;
		}
		
		// checkWallPosition returns the position to store, or null to reject it.
		newPosition = SecurityUtil.checkWallPosition(newPosition);
		if(newPosition == null) {
			return false;
		}
		
		if(!item.onPlace(session, this)) {
			return false;
		}
		
		// Item fields are persisted before the item is indexed and broadcast.
		item.setRoom(this);
		item.roomId = this.info.id;
		item.ownerId = this.info.ownerId;
		item.wallPosition = newPosition;
		item.update();
		
		items.put(item.id, item);
		ServerMessage msg = new ServerMessage(isNew ? 83 : 85);
		msg.appendObject(item);
		broadcast(msg);
		
		return true;
	}
	
	public final Item pickupItem(int itemId, Session session) {
		return this.pickupItem(itemId, session, true, false);
	}
	
	public final Item pickupAndDeleteItem(int itemId) {
		return this.pickupItem(itemId, null, false, true);
	}
	
	/**
	 * With execPickupLogic, onPickup can veto the pickup. The delete path skips that check and
	 * runs with a null session.
	 */
	private Item pickupItem(int itemId, Session session, boolean execPickupLogic, boolean delete) {
		Item item = getItem(itemId);
		if(item == null || (execPickupLogic && !item.onPickup(session))) {
			return null;
		}
		
		items.remove(item.id);
		
		ServerMessage msg = new ServerMessage();
		// Floor items ('S') and wall items ('I') get different removal messages.
		if(item.is('S')) {
			msg.init(94);
			msg.appendStr(item.id);
			msg.appendStr("");
			msg.appendBool(false);
		} else if(item.is('I')) {
			msg.init(84);
			msg.appendStr(item.id);
			msg.appendBool(false);
		}
		broadcast(msg);
		
		// The item still holds its old position, so getAffectedTiles(item) gives the footprint it
		// just left on the rebuilt map.
		if(item.is('S')) {
			rebuildFloorMap();
			for(RoomTile tile : map.getAffectedTiles(item)) {
				this.refreshAvatarsOnTile(tile.x, tile.y);
			}
		}
		
		item.setRoom(null);
		
		// A deleted item returns null. Otherwise the room, owner and position fields are zeroed
		// before the item is handed back.
		if(delete) {
			item.delete();
			return null;
		} else {
			item.roomId = 0;
			item.ownerId = 0;
			item.x = 0;
			item.y = 0;
			item.z = 0F;
			item.rotation = 0;
			item.wallPosition = null;
			return item;
		}
	}
	
	public void refreshAvatarsOnTile(int x, int y) {
		for(RoomAvatar avatar : avatars.values()) {
			if(avatar.x == x && avatar.y == y) {
				refreshAvatar(avatar);
			}
		}
	}
	
	/**
	 * Takes the height from the map and drops non-movement statuses. Then it lets a reacting item
	 * under the avatar handle the step and broadcasts this avatar's status alone.
	 */
	private void refreshAvatar(RoomAvatar avatar) {
		avatar.z = map.height[avatar.x][avatar.y];
		avatar.removeNonMoveStatuses();
		
		// The ITEM flag marks tiles whose item reacts to avatars standing on them.
		if(FlagsUtil.isSet(map.state[avatar.x][avatar.y], RoomMap.ITEM) && map.item[avatar.x][avatar.y] != null) {
			map.item[avatar.x][avatar.y].onAvatarStepOn(avatar);
		}
		
		ServerMessage msg = new ServerMessage(34);
		msg.appendInt(1);
		avatar.appendStatusString(msg);
		broadcast(msg);
		
		avatar.requiresUpdate = false;
	}
	
	/**
	 * Items pulse before avatars within the same tick.
	 */
	public void pulse() {
		if(onPulseBegin.fire(this)) {
			this.pulseItems();
			this.pulseAvatars();
			onPulseEnd.fire(this);
		}
	}
	
	private void pulseItems() {
		for(Item item : items.values()) {
			if(item.requiresPulse()) {
				item.pulse();
			}
		}
	}
	
	/**
	 * Runs in two passes. The first chooses each moving avatar's next tile and reserves it in
	 * map.avatars. The second writes every pending update into one message and commits the moves.
	 */
	private void pulseAvatars() {
		int updates = 0;
		boolean hasUsers = false;
		RoomUser userInDoor = null;
		
		for(RoomAvatar avatar : avatars.values()) {
			if(!hasUsers && avatar instanceof RoomUser) {
				hasUsers = true;
			}
			avatar.pulse();
			
			// This count becomes the entry count written into the update message.
			if(avatar.requiresUpdate) {
				updates++;
				if(avatar.hasGoal()) {
					// Check if the avatar has reached their goal tile
					if(avatar.x == avatar.goalX && avatar.y == avatar.goalY) {
						avatar.clearMovement();
						if(FlagsUtil.isSet(map.state[avatar.x][avatar.y], RoomMap.ITEM)) {
							if(map.item[avatar.x][avatar.y] != null) {
								map.item[avatar.x][avatar.y].onAvatarStepOn(avatar);
							}
						} else if(avatar.x == model.doorX && avatar.y == model.doorY &&
							avatar instanceof RoomUser && userInDoor == null) {
							userInDoor = (RoomUser)avatar;
						}
						continue;
					}
					
					// Start pathfinding to the goal if an override tile was not specified
					
					PathfinderNode next = null;
					// An override step goes straight to the goal tile without any path.
					if(avatar.overrideNextTile) {
						avatar.overrideNextTile = false;
						next = new PathfinderNode();
						next.x = avatar.goalX;
						next.y = avatar.goalY;
					} else {
						if(avatar.startNewPath) {
							avatar.startNewPath = false;
							// The override flag is always false here, so this runs a real path
							// search.
							this.startAvatarMovement(avatar, avatar.goalX, avatar.goalY, avatar.overrideNextTile);
						}
						
						// Try taking a step on the path if one exists
						if(!avatar.path.isEmpty()) {
							next = avatar.path.remove(0);
							// A popped node that is missing or no longer passable leaves next
							// null, which counts as a failed try.
							if(next == null || !map.tileIsPassable(next.x, next.y, avatar.pathfindingAllowedOn, true)) {
								next = null;
							}
							else {
								// Diagonal shortcut. For example, with the avatar at (3,3) and
								// path [(4,3),(4,4)], node (4,4) is adjacent, so xAdd1 is -1 and
								// xAdd2 is 1. If (3,4) and (4,3) are both passable, the avatar
								// steps straight to (4,4).
								if(!avatar.path.isEmpty()) {
									PathfinderNode node = avatar.path.get(0);
									if(map.tileIsPassable(node.x, node.y, avatar.pathfindingAllowedOn) &&
										Math.abs(avatar.x - node.x) <= 1 && Math.abs(avatar.y - node.y) <= 1) {
										byte xAdd1 = 0;
										byte xAdd2 = 0;
										
										if(node.x > avatar.x) {
											// Check the left
											xAdd1 = -1;
											xAdd2 = 1;
										} else {
											// Check the bottom
											xAdd1 = 1;
											xAdd2 = -1;
										}
										
										// Check that the left/bottom tiles aren't locked
										if(map.tileIsPassable(node.x + xAdd1, node.y, avatar.pathfindingAllowedOn) &&
											map.tileIsPassable(avatar.x + xAdd2, avatar.y, avatar.pathfindingAllowedOn)) {
											next = avatar.path.remove(0);
										}
									}
								}
							}
						}
					}
					
					if(next == null) {
						// No path or no next tile in the path
						if(++avatar.movementTries < 3) {
							avatar.startMovingTo(avatar.goalX, avatar.goalY);
							continue;
						}
						
						avatar.clearMovement();
						if(FlagsUtil.isSet(map.state[avatar.x][avatar.y], RoomMap.ITEM)) {
							if(map.item[avatar.x][avatar.y] != null) {
								map.item[avatar.x][avatar.y].onAvatarStepOn(avatar);
							}
						}
						continue;
					}
					
					avatar.movementTries = 0;
					// A redirect on the chosen tile replaces it before it is reserved.
					RoomTile redirect = map.redirect[next.x][next.y];
					if(redirect != null) {
						next.x = redirect.x;
						next.y = redirect.y;
					}
					
					avatar.nextX = next.x;
					avatar.nextY = next.y;
					avatar.nextZ = map.height[next.x][next.y];
					avatar.requiresUpdate = true;
					
					// The next tile is reserved before the move is sent, unless the room allows
					// walking through avatars.
					map.avatars[avatar.x][avatar.y] = false;
					map.avatars[avatar.nextX][avatar.nextY] = !info.allowWalkthrough;
				}
			}
		}
		
		if(updates > 0) {
			// Send avatar update packet
			ServerMessage msg = new ServerMessage(34);
			msg.appendInt(updates);
			
			for(RoomAvatar avatar : avatars.values()) {
				if(avatar.requiresUpdate) {
					// A nextX of -1 means this avatar has a status change but no step.
					if(avatar.nextX == -1) {
						// No movement taking place, manually append status string
						avatar.appendStatusString(msg);
						avatar.requiresUpdate = false;
						continue;
					}
					
					byte rotation = RotationCalculator.calcAvatarMoveDirection(avatar.x, avatar.y, avatar.nextX, avatar.nextY);
					avatar.headRotation = rotation;
					avatar.bodyRotation = rotation;
					avatar.removeNonMoveStatuses();
					
					if(FlagsUtil.isSet(map.state[avatar.x][avatar.y], RoomMap.ITEM) && map.item[avatar.x][avatar.y] != null) {
						map.item[avatar.x][avatar.y].onAvatarStepOff(avatar);
					}
					// The mv status is added only while this status string is written, so it
					// appears in this message alone.
					avatar.statuses.put("mv", avatar.nextX + "," + avatar.nextY + "," + Float.toString(avatar.nextZ));
					avatar.appendStatusString(msg);
					avatar.statuses.remove("mv");
					
					// The position is committed only after step-off has run on the old tile.
					avatar.x = avatar.nextX;
					avatar.y = avatar.nextY;
					avatar.z = avatar.nextZ;
					avatar.nextX = -1;
					
					if(FlagsUtil.isSet(map.state[avatar.x][avatar.y], RoomMap.ITEM)) {
						map.item[avatar.x][avatar.y].onAvatarStepOn(avatar);
					}
				}
			}
			
			broadcast(msg);
		}
		
		// Any user resets the idle count. The user at the door is kicked only after the update has
		// been broadcast.
		if(hasUsers) {
			idleTimer = 0;
			
			if(userInDoor != null) {
				userInDoor.getSession().kickFromRoom();
			}
		} else {
			idleTimer++;
		}
	}
	
	/**
	 * Exits without change when the goal tile does not exist. A redirect on the goal is followed
	 * before searching.
	 */
	private void startAvatarMovement(RoomAvatar avatar, int goalX, int goalY, boolean overrideNext) {
		if(!map.tileExists(goalX, goalY)) {
			return;
		}
		
		RoomTile redirect = map.redirect[goalX][goalY];
		if(redirect != null) {
			goalX = redirect.x;
			goalY = redirect.y;
		}
		
		if(overrideNext) {
			avatar.goalX = goalX;
			avatar.goalY = goalY;
			avatar.overrideNextTile = true;
			return;
		}
		
		// Temporarily open the goal tile if it may be entered while no avatar is on it
		byte backup = -1;
		// The LASTSTEP flag marks a tile that may be the end of a path only while no avatar is on it;
		// it is opened just for this search and restored afterwards.
		if(FlagsUtil.isSet(map.state[goalX][goalY], RoomMap.LASTSTEP) && !map.avatars[goalX][goalY]) {
			backup = map.state[goalX][goalY];
			map.state[goalX][goalY] = RoomMap.OPEN;
		}
		
		// Guest rooms pass 100 instead of 2 for the argument after 1.5.
		boolean noDescLimit = info.isGuestRoom();
		List<PathfinderNode> path = JoehPathfinderStaticImpl.findPath(avatar.x, avatar.y, goalX, goalY, map.state,
			map.avatars, map.height, 1.5F, noDescLimit ? 100F : 2F, avatar.pathfindingAllowedOn);
		
		if(backup != -1) {
			map.state[goalX][goalY] = backup;
		}
		
		// An empty result leaves the avatar's old path and goal in place.
		if(!path.isEmpty()) {
			// Skip the first node in the path, this is the start tile which we are already on.
			path.remove(0);
			
			avatar.path = path;
			avatar.goalX = goalX;
			avatar.goalY = goalY;
		}
	}
	
	public final Room getInfo() {
		return this.info;
	}
	
	public final RoomModel getModel() {
		return this.model;
	}
	
	public final RoomMap getMap() {
		return this.map;
	}
	
	public final int getWorkerIndex() {
		return this.workerIndex;
	}
	
	public void setWorkerIndex(int index) {
		this.workerIndex = index;
	}
	
	/**
	 * 30 * 1000 / 470 is 63 in integer division, so unloading is requested after 64 or more idle
	 * pulses.
	 */
	public boolean requiresUnload() {
		final int maxIdleSeconds = 30;
		return (idleTimer > (maxIdleSeconds * 1000 / PULSE_INTERVAL));
	}
	
	/**
	 * The getters below return live views of the concurrent maps, so they reflect later changes.
	 */
	public Collection<RoomAvatar> getAllAvatars() {
		return avatars.values();
	}
	
	public Collection<RoomUser> getAllUsers() {
		return users.values();
	}
	
	public Set<Map.Entry<Integer, String>> getUsersWithRights() {
		return rights.entrySet();
	}
	
	public Collection<Item> getAllItems() {
		return items.values();
	}
	
	@Override
	public final String toString() {
		return new StringBuilder("RoomInstance #").append(this.info.id).toString();
	}
}
