/*
 * Keeps one RoomInstance per room id, built from the rooms row joined with its model row on the
 * first request and dropped by unloadRoomInstance. Loading and unloading are synchronized on the
 * manager, so two first entries for one room load it once; getRoomInstances reads the concurrent
 * map without that lock. Rights are read from and written to the room_rights table directly, with
 * no caching.
 */
package org.obrarix.rooms;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.obrarix.core.Database;
import org.obrarix.core.Logger;
import org.obrarix.rooms.instances.RoomInstance;

/**
 * Loads rooms on first entry and holds their instances for the room worker.
 */
public final class RoomManager {
	private static RoomManager instance;
	
	private final ConcurrentHashMap<Integer, RoomInstance> instances = new ConcurrentHashMap<Integer, RoomInstance>();
	
	public static RoomManager getInstance() {
		return instance;
	}
	
	public static void createInstance() {
		instance = new RoomManager();
	}
	
	/**
	 * Returns the loaded instance of a room, loading it first if needed; null for an unknown room.
	 */
	public synchronized RoomInstance getRoomInstance(int roomId) throws Exception {
		RoomInstance loaded = instances.get(roomId);
		if(loaded != null) {
			return loaded;
		}
		
		// An unknown room id, or a room whose model row is missing, gives no row because of the
		// join; null is then returned and nothing is cached, so the next call queries again.
		List<Object[]> rows = Database.query("SELECT r.owner_id, r.users_now, r.allow_pets, r.allow_walkthrough, " +
			"m.heightmap, m.door_x, m.door_y, m.door_z, m.door_rotation FROM rooms r JOIN room_models m ON m.id = r.model WHERE r.id = ?", roomId);
		if(rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		
		Room room = new Room();
		room.id = roomId;
		room.ownerId = (Integer)row[0];
		room.usersNow = (Integer)row[1];
		room.allowPets = (Boolean)row[2];
		room.allowWalkthrough = (Boolean)row[3];
		
		RoomModel model = new RoomModel((String)row[4]);
		model.doorX = (Integer)row[5];
		model.doorY = (Integer)row[6];
		model.doorZ = ((Number)row[7]).floatValue();
		model.doorRotation = ((Number)row[8]).byteValue();
		
		// The instance is loaded and given its worker before it goes into the map, so code
		// iterating getRoomInstances never meets one that is half set up.
		loaded = new RoomInstance(room, model);
		loaded.load();
		// There is one room worker, with index 0.
		loaded.setWorkerIndex(0);
		instances.put(roomId, loaded);
		Logger.getInstance().info("RoomManager", "Loaded " + loaded + ".");
		return loaded;
	}
	
	public Collection<RoomInstance> getRoomInstances() {
		return instances.values();
	}
	
	/**
	 * Removal comes before unload, so the instance is no longer listed while it unloads.
	 */
	public synchronized void unloadRoomInstance(RoomInstance loaded) {
		instances.remove(loaded.getInfo().id);
		loaded.unload();
		Logger.getInstance().info("RoomManager", "Unloaded " + loaded + ".");
	}
	
	/**
	 * User id to username of each holder of rights in the room.
	 */
	public Map<Integer, String> getRightsForRoom(int roomId) {
		Map<Integer, String> rights = new HashMap<Integer, String>();
		// If the query returns one user twice, the map keeps a single entry.
		for(Object[] row : Database.query("SELECT u.id, u.username FROM room_rights r JOIN users u ON u.id = r.user_id WHERE r.room_id = ?", roomId)) {
			rights.put((Integer)row[0], (String)row[1]);
		}
		return rights;
	}
	
	public void addRoomRights(int roomId, int userId) {
		Database.execute("INSERT INTO room_rights (room_id, user_id) VALUES (?, ?)", roomId, userId);
	}
	
	public void removeRoomRights(int roomId, int userId) {
		Database.execute("DELETE FROM room_rights WHERE room_id = ? AND user_id = ?", roomId, userId);
	}
}
