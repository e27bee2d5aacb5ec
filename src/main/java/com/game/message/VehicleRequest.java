/*
 * Builds packets that fetch the vehicle book and that change a vehicle's shape status.
 */
package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;

public final class VehicleRequest extends BaseRequest
{
	/**
	 * getVehicleBook
	 */
	public static Packet requestVehicleBook(String avatarId)
	{
		// The book query needs only the avatar, so the data is the empty object text.
		return buildRequest(avatarId, "getVehicleBook", "{}");
	}

	/**
	 * changeVehicleShapeStatus
	 * 
	 * @param avatarId
	 * @param vehicleId
	 * @param staus
	 * @throws DataException 
	 */
	public static Packet requestChangeVehicleShape(String avatarId, String vehicleId, String staus) throws DataException
	{
		DataObject data = new DataObject();
		data.put("vehicleId", vehicleId);
		// The staus parameter is sent under the key status.
		data.put("status", staus);
		return buildRequest(avatarId, "changeVehicleShapeStatus", data.toString());
	}
}
