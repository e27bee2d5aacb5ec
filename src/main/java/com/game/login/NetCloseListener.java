/*
 * Reacts to socket connection events during login. Error and close both clear the loading state
 * and toast a message, and close also logs the player out before its toast.
 */
package com.game.login;

import com.game.core.Strings;
import com.game.util.GameUtils;
import com.cyvetra.socket.listener.ConnectionCallback;

final class NetCloseListener implements ConnectionCallback {
    NetCloseListener(LoginController ref) {
        this.owner = ref;
    }

    @Override
    public void onConnected() {
        Strings.showToast(Strings.get("STR_MAIN_NET_CLOSE"), 2000);
    }

    @Override
    public void onError(String s) {
        Strings.setLoading(false);
        Strings.showToast(s, 2000);
    }

    @Override
    public void onClosed() {
        Strings.setLoading(false);
        GameUtils.logout(false, true, -1);
        Strings.showToast(Strings.get("STR_MAIN_SERVER_CLOSE"), 2000);
    }

    final LoginController owner;
}
