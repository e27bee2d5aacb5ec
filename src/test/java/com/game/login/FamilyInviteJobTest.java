package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.game.server.OtherPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35, a family's invitations: the leader opens them (family, manage fmmang, btinvte: inviteplayer), looks a player
 * up by name (seek: fuzzyQuery) and invites him (his row's addfrd: inviteMember), who is asked to join; a name that
 * matches nobody lists no one.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyInviteJobTest {
	@Test
	public void theLeaderInvitesAPlayerFoundByName() throws Exception {
		SocialSteps.foundFamily("chief31", "Clan31");
		try (OtherPlayer guest = new OtherPlayer("guest31")) {
			tap("family", "fmmang");
			tap("family", "btinvte");
			type("inviteplayer", "plkey", "uest3");
			tap("inviteplayer", "seek");
			Widget row = LoginSteps.firstRow("inviteplayer", "flist");
			assertEquals("guest31", ((TextLabel) row.findByName("name")).getText());
			tap(row.findByName("addfrd"));
			assertEquals("Clan31", guest.data("inviteMember").get("familyName"));
			LoginSteps.until(() -> "Invited".equals(((PaddedWidget) row.findByName("addfrd")).getText()));

			type("inviteplayer", "plkey", "nobody");
			tap("inviteplayer", "seek");
			LoginSteps.until(() -> await("inviteplayer").findByName("flist").getFirstChild() == null);
			tap("inviteplayer", "close");
			assertNull(ParkerGame.findScene("inviteplayer"));
			tap("family", "close");
		}
	}
}
