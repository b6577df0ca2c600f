/*
 * Lets an object write its own fields into a ServerMessage body.
 */
package org.obrarix.communication;

public interface SerializableObject
{
	void serialize(ServerMessage msg);
}
