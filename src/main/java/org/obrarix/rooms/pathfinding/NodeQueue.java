package org.obrarix.rooms.pathfinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The open list of the pathfinder; pop takes the node with the lowest f.
 */
public final class NodeQueue {
	private final List<PathfinderNode> nodes = new ArrayList<PathfinderNode>();
	
	public void push(PathfinderNode node) {
		nodes.add(node);
	}
	
	public PathfinderNode pop() {
		int best = 0;
		for(int i = 1; i < nodes.size(); i++) {
			if(nodes.get(i).f < nodes.get(best).f) {
				best = i;
			}
		}
		return nodes.remove(best);
	}
	
	public PathfinderNode get(int index) {
		return nodes.get(index);
	}
}
