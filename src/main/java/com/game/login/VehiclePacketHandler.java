package com.game.login;

import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.core.Strings;
import com.game.data.DataRegistry;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.AppLog;

/**
 * 坐骑: the main player's mounts (VehicleInt) and the replies to his mount requests (onVehicle, offVehicle,
 * changeVehicleName), handed to DataRegistry, the player and the mount panel. The pushes of the others' mounts
 * go to SceneEventHandler.
 */
final class VehiclePacketHandler implements PacketListener, PacketFilter {
	private static VehiclePacketHandler instance;

	static VehiclePacketHandler getInstance() {
		if (instance == null) {
			instance = new VehiclePacketHandler();
		}
		return instance;
	}

	@Override
	public final boolean accepts(Packet packet) {
		try {
			String command = packet.getCommand();
			if ("VehicleInt".equals(command) || "changeVehicleName".equals(command)) {
				return true;
			}
			return ("onVehicle".equals(command) || "offVehicle".equals(command)) && PlayerUnit.mainPlayer != null
					&& PlayerUnit.mainPlayer.getGId().equals(packet.getJsonArray().get(4));
		} catch (DataException ex) {
			return false;
		}
	}

	@Override
	public final void onPacket(Packet packet) {
		try {
			if (packet.getCode() < 0) {
				Strings.showToast(GearManager.getInstance().getErrorMessage(-packet.getCode(), (DataObject) null));
				return;
			}
			String command = packet.getCommand();
			DataObject data = (DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue();
			PlayerUnit player = PlayerUnit.mainPlayer;
			if ("VehicleInt".equals(command)) {
				JsonArray vehicles = data.getArray("vehicles");
				for (int i = 0; i < vehicles.size(); i++) {
					DataRegistry.getInstance().addVehicle(vehicles.getObject(i));
				}
				RiskSceneController.vehicleObtained = vehicles.size() > 0;
				return;
			}
			if ("onVehicle".equals(command)) {
				player.setVehicleId(data.getString("vehicleId"));
				player.setSpeed((float) data.getInt("speed"));
				player.loadVehicle();
			} else if ("offVehicle".equals(command)) {
				player.setVehicleId("");
				player.clearVehicleFlag();
				player.setSpeed((float) data.getInt("speed"));
				player.loadVehicle();
			} else {
				DataRegistry.getInstance().setVehicleField(data.getString("vehicleId"), "name", data.getString("name"));
				VehicleUiController.closeRenameDialog();
			}
			VehicleUiController.getInstance().refreshVehicleShow(true);
		} catch (DataException ex) {
			AppLog.logException(this, ex);
		}
	}
}
