/*
 * Builds the packets that every request class here sends. Each body is a seven-element JSON array
 * turned into text: the command name, four string slots, the number 0, and the request data as a
 * string element. The three builders differ only in what they put in the fifth slot, and callers
 * serialize the data themselves.
 */
package com.game.message;

import com.cyvetra.json.JsonArray;
import com.cyvetra.net.Packet;

public class BaseRequest
{
	/**
	 * Packet body: [command, "", "", "", "", 0, "{}"].
	 * 
	 * @param command
	 */
	public static Packet buildEmptyRequest(String command)
	{
		JsonArray _array = new JsonArray();
		_array.add(command);
		_array.add("");
		_array.add("");
		_array.add("");
		_array.add("");
		_array.add(0);
		_array.add("{}");
		Packet packet = new Packet();
		packet.setBody(_array.toString());
		return packet;
	}

	/**
	 * Packet body: [schema, "", "", "", "", 0, datas].
	 * 
	 * @param schema
	 * @param datas
	 */
	public static Packet buildSimpleRequest(String schema, String datas)
	{
		JsonArray _array = new JsonArray();
		_array.add(schema);
		_array.add("");
		_array.add("");
		_array.add("");
		_array.add("");
		_array.add(0);
		_array.add(datas);
		Packet packet = new Packet();
		packet.setBody(_array.toString());
		return packet;
	}

	/**
	 * Packet body: [command, "", "", "", avatarId, 0, datas].
	 * 
	 * @param avatarId
	 * @param command
	 * @param datas
	 */
	public static Packet buildRequest(String avatarId, String command, String datas)
	{
		JsonArray _array = new JsonArray();
		_array.add(command);
		_array.add("");
		_array.add("");
		_array.add("");
		// The fifth slot (index 4) holds avatarId here, while buildEmptyRequest and
		// buildSimpleRequest leave it as empty text.
		_array.add(avatarId);
		_array.add(0);
		_array.add(datas);
		Packet packet = new Packet();
		packet.setBody(_array.toString());
		return packet;
	}
}
