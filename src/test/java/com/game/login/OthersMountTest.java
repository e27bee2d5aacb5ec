package com.game.login;

import static org.junit.Assert.*;

import com.game.actor.ActorManager;
import com.game.actor.PlayerUnit;
import com.game.data.DataRegistry;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 38, the others' mounts: another player on the same map mounts and gets off; the stand-in's onVehicle/offVehicle
 * pushes go through SceneEventHandler into DataRegistry and his unit rides, then walks, at the speed pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class OthersMountTest {
	@Test
	public void anotherPlayerRidesOnTheScreen() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("watcher01");
		OtherPlayer other = new OtherPlayer("rider");
		String vehicleId = (String) ((java.util.Map<?, ?>) ((java.util.List<?>) other.data("VehicleInt").get("vehicles")).get(0)).get("gId");
		LoginSteps.until(() -> ActorManager.getInstance().findById(other.avatarId) != null); // posInt: he is shown
		PlayerUnit rider = (PlayerUnit) ActorManager.getInstance().findById(other.avatarId);
		assertFalse(rider.isRiding());

		other.send("onVehicle", other.avatarId, "{\"vehicleId\":\"" + vehicleId + "\"}");
		LoginSteps.until(() -> rider.isRiding());
		assertEquals(180f, rider.getSpeed(), 0f);
		assertEquals("zq001", DataRegistry.getInstance().getAppearance(other.avatarId, vehicleId)); // vehicles' vehicle-0001
		other.send("offVehicle", other.avatarId, "{\"vehicleId\":\"" + vehicleId + "\"}");
		LoginSteps.until(() -> !rider.isRiding());
		assertEquals(120f, rider.getSpeed(), 0f);
		other.close();
	}
}
