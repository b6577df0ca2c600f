package org.obrarix.rooms.pathfinding;

import java.util.ArrayList;
import java.util.List;

import org.obrarix.util.FlagsUtil;

/**
 * A* pathfinder which can be used statically without any previous instantiation.
 * No node or route information is carried over from the algorithm execution.
 */
public final class JoehPathfinderStaticImpl {
	/**
	 * Heuristic estimate. Multiplier applied to the estimated remaining distance.
	 */
	private final static int HEURISTIC_ESTIMATE = 2;
	
	/**
	 * Maximum search limit. The A* Algorithm will abort the execution if this limit is
	 * reached and thus, a pathfinding result will not actually be generated.
	 */
	private final static int MAX_CYCLE_LIMIT = 2500;
	
	/**
	 * Directional pullers. Pullers tell the processing method of the algorithm
	 * how to walk around the virtual grid.
	 */
	private final static byte[][] DIRECTION = new byte[][] { { 0, -1 },  { 1, 0 }, { 0, 1 }, { -1, 0 } };
	
	/**
	 * Returns a list of nodes which indicate the path. Each node within the list represents
	 * a single stride along the final path. An empty list is returned if no path was found.
	 * @param  currentX Evaluation root X co-ordinate.
	 * @param  currentY Evaluation root Y co-ordinate.
	 * @param  goalX Target root X co-ordinate.
	 * @param  goalY Target root Y co-ordinate.
	 * @param  state Room state model.
	 * @param  occuppiedTiles List of tiles which are already occuppied by a host object.
	 * @param  heightMap Pathfinding height map.
	 * @param  maxClimb Maximum ascending height limit.
	 * @param  maxDescend Maximum descending height limit.
	 * @param  allowedStates Specified allowable state map.
	 * @return A path represented as a list of tiles which together enable the construction of path.
	 */
	public static List<PathfinderNode> findPath(int currentX, int currentY, int goalX, int goalY, byte[][] state, boolean[][] occuppiedTiles, float[][] heightMap, float maxClimb, float maxDescend, byte allowedStates) {
		/**
		 * Internal state information. This describes the current state count per-list.
		 */
		int openListCount = 0;
		int closedListCount = 0;
		
		/**
		 * Maximum bounds for map. Start at 0 and cannot exceed max width/height - 1.
		 */
		int maxX = occuppiedTiles.length - 1;
		// Bounds come from occuppiedTiles, so state and heightMap must be at least as large. An
		// empty map throws here.
		int maxY = occuppiedTiles[0].length - 1;
		
		/**
		 * Start off our walking by initialising the root point at the start location. We haven't
		 * actually walked anywhere yet, so H score cannot be calculated.
		 */
		PathfinderNode parent = new PathfinderNode();
		parent.x = currentX;
		parent.y = currentY;
		parent.parentX = currentX;
		parent.parentY = currentY;
		// The root is the only queued entry, so its h and f need not be accurate.
		parent.h = HEURISTIC_ESTIMATE;
		parent.f = HEURISTIC_ESTIMATE;
		parent.g = 0;
		
		/**
		 * Set up our open and closed lists. The open list is derived intially from the "parent"
		 * variable which is then set to one of the children by the end of the first run.
		 */
		List<PathfinderNode> listClosed = new ArrayList<PathfinderNode>();
		NodeQueue listOpen = new NodeQueue();

		/**
		 * Map additional information.
		 */
		float hParent, hNew;
		
		/**
		 * Push the first item to the open queue.
		 */
		listOpen.push(parent);
		openListCount++;

		boolean pathFound = false;
		
		while (openListCount > 0) {
			/**
			 * Decrement open list state, pop off the next item to walk on.
			 * Determine if this item is the destination or not.
			 */
			openListCount--;
			parent = listOpen.pop();
			
			/**
			 * If the current processing stride is a solution, break from the
			 * main pathfinding loop.
			 */
			if (parent.x == goalX && parent.y == goalY) {
				pathFound = true;
				listClosed.add(parent);
				closedListCount++;
				break;
			}
			
			/**
			 * If we have exceeded the maximum limit of search cycles which
			 * we can, we must break from the loop.
			 */
			if (closedListCount > MAX_CYCLE_LIMIT) {
				break;
			}
			
			/**
			 * Start pathfinding process. We must look at each direction, and
			 * determine if the is a "legal" position (e.g. open, no obstacles)
			 */
			for (int i = 0; i < 4; i++) {
				/**
				 * Create a new node using the currently processing parent and
				 * a combination of it's puller system and position data.
				 */
				PathfinderNode newNode = new PathfinderNode();
				
				newNode.x = parent.x + DIRECTION[i][0];
				newNode.y = parent.y + DIRECTION[i][1];
				
				/**
				 * Ensure we don't go outside the bounding area of the map.
				 */
				if ((newNode.x < 0 || newNode.y < 0) || (newNode.x > maxX || newNode.y > maxY)) {
					continue;
				}
				
				/**
				 * Determine if the node is to be ignored because an avatar is occuppying
				 * it or its state is not among the allowed states.
				 */
				if (occuppiedTiles[newNode.x][newNode.y] 
				|| !FlagsUtil.isSet(allowedStates, state[newNode.x][newNode.y])) {
					continue;
				}

				/**
				 * Determine the gradient of the current stride. If the space amount
				 * exceeds the maximum subtraction limit or goes beyond the maximum
				 * addition limit, abort.
				 */
				hParent = heightMap[parent.x][parent.y];
				hNew = heightMap[newNode.x][newNode.y];

				// A step is allowed only if the new height lies within [hParent - maxDescend,
				// hParent + maxClimb], bounds included. With hParent 1, maxClimb 1.5 and
				// maxDescend 4, heights from -3 to 2.5 pass.
				if ((hParent - maxDescend) > hNew
				|| (hParent + maxClimb) < hNew) {
					continue;
				}

				/**
				 * Create a new G value for this step by incrementing the baseline of the parent
				 * step by one.
				 */
				int newG = parent.g + 1;
				
				/**
				 * We must now attempt to determine if the new node is redundant within our open list.
				 * We must iterate the open queue and see if the current location is bound to a node,
				 * and whether that nodes G value is greater than the current processing nodes G value.
				 * If this is the case, the new node is a better route.
				 */
				int listIndex = -1;
				
				/**
				 * Find redundancy in open list. This is where the best route should already be.
				 */
				for (int j = 0; j < openListCount; j++) {
					PathfinderNode curNode = listOpen.get(j);
					
					if (curNode.x == newNode.x && curNode.y == newNode.y) {
						listIndex = j;
						break;
					}
				}
				
				/**
				 * Was there an open list redundancy, and does the current step
				 * have a worse G value?
				 */
				if (listIndex != -1 && listOpen.get(listIndex).g <= newG) {
					continue;
				}
				
				/**
				 * Find redundancy in the closed list.
				 */
				listIndex = -1;
				
				for (int j = 0; j < closedListCount; j++) {
					PathfinderNode curNode = listClosed.get(j);
					
					if (curNode.x == newNode.x && curNode.y == newNode.y) {
						listIndex = j;
						break;
					}
				}

				/**
				 * Does the current step exist but have a worse G value?
				 */
				if (listIndex != -1 && listClosed.get(listIndex).g <= newG) {
					continue;
				}
				
				/**
				 * If we have got to this stage, the current point is actually "legal".
				 * We can now add the point to the open list and set the parent
				 */
				newNode.parentX = parent.x;
				newNode.parentY = parent.y;
				newNode.g = newG;
				
				/**
				 * Calculate the H value, which we will need to finish this process.
				 * It estimates the amount of virtual steps which will be involved in
				 * order to reach the target.
				 */
				int xD1 = parent.x - goalX;
				int xD2 = currentX - goalX;
				int yD1 = parent.y - goalY;
				int yD2 = currentY - goalY;
				
				// Moves go in four directions only, but h is twice the larger axis distance. This
				// weights the search toward the goal over path length, so the route may not be the
				// shortest.
				newNode.h = HEURISTIC_ESTIMATE * Math.max(Math.abs(newNode.x - goalX), Math.abs(newNode.y - goalY));
				// Tie-breaker favouring squares near the straight line from start to goal, via the
				// cross product of (parent - goal) and (start - goal). With start (0,0) and goal
				// (4,2), parent (2,1) adds 0 and parent (2,0) adds 0.004.
				newNode.h += Math.abs(xD1 * yD2 - xD2 * yD1) * 0.001;
				newNode.f = newNode.g + newNode.h;
				
				/**
				 * Push the new node onto the open queue.
				 */
				listOpen.push(newNode);
				openListCount++;
			}
			
			/**
			 * At this point, the current parent has it's adjacent strides walked along, we
			 * can now move it to the closed list and allow the loop to continue searching.
			 */
			listClosed.add(parent);
			closedListCount++;
		}
		
		/**
		 * Build the path using the closed list. This ensures that the path
		 * which is returned is the actual destination path from start to finish.
		 */
		if (pathFound) {
			/**
			 * We must work backwards from the END of the closed list though,
			 * and only keep parents in the path.
			 */
			PathfinderNode topNode = listClosed.get(listClosed.size() - 1);
			
			// Walking back from the goal, a node is kept only if it is the goal or lies at the
			// last kept node's parent. Going from the end means removals never shift indices still
			// to visit. The result runs from start to goal and includes the start.
			for (int j = closedListCount - 1; j >= 0; j--) {
				PathfinderNode pNode = listClosed.get(j);
				
				if ((topNode.parentX == pNode.x && topNode.parentY == pNode.y) || j == closedListCount - 1) {
					topNode = pNode;
				} else {
					listClosed.remove(j);
				}
			}
			
			/**
			 * Finally, return the finished path.
			 */
			return listClosed;
		}
		
		/**
		 * Return an empty live list.
		 */
		return new ArrayList<PathfinderNode>(0);
	}
}
