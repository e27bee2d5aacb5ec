package com.game.login;

/**
 * The family mail send form (scene "fmlymail", its "send" action is FamilyManager's).
 */
public final class FamilyMailPanel {
    private FamilyMailPanel() {
    }

    /**
     * MailManager calls this on every successful sendMail. A family mail also reaches the sender's
     * family list, so an open family mail list is asked for again.
     */
    public static void onMailSent() {
        if (FamilyMailManager.isActive()) {
            FamilyMailManager.getInstance().requestList();
        }
    }
}
