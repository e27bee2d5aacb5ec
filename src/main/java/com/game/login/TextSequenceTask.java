/*
 * Shows queued hint messages by feeding them into the owner's sideTabs rows. reset clears the
 * owner's flag, makes a fresh row for every slot, and measures the line height used as the
 * spacing. Each isFinished call advances and checks the rows. Once every row is idle, it hands the
 * pending messages to free rows, each placed one line lower than the previous one. update clears
 * the pending queue, and isFinished reports done only when owner.needReload is set.
 */
package com.game.login;

import com.game.core.Strings;
import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.font.TextBounds;

/**
 * 提示文本滚动类
 */
final class TextSequenceTask implements Renderable {
    int stepSize;

    TextBounds riskMeasure;

    final RiskSceneController owner;

    @Override
    public final void render(ClippedBatch batch) {
        for (int i = 0; i < owner.sideTabs.length; i++)
            if (owner.sideTabs[i] != null) {
                owner.sideTabs[i].draw(batch);
            }
    }

    @Override
    public final boolean isFinished() {
        if (owner.needReload) {
            return true;
        }
        else {
            for (int i = 0; i < owner.sideTabs.length; i++) {
                if (owner.sideTabs[i] != null) {
                    owner.sideTabs[i].update();
                }
            }

            boolean allFinished = true;
            // This loop skips the null check used above, so it relies on reset having filled every
            // slot.
            for (int i = 0; i < owner.sideTabs.length; i++) {
                if (!owner.sideTabs[i].isFinished()) {
                    allFinished = false;
                    break;
                }
            }

            if (allFinished) {
                // Iterating over an array copy lets messages be removed from pendingMessages
                // inside the loop.
                Object messages[] = owner.pendingMessages.toArray();
                int offset = 0;
                for (int m = 0; m < messages.length; m++) {
                    String message = (String) messages[m];
                    ScrollTextRow freeRow = null;
                    for (int r = 0; r < owner.sideTabs.length; r++) {
                        // Placing a row marks it unfinished, so each later message takes the next
                        // free row. With rows spaced 20 apart, three messages start at offsets 0,
                        // 20 and 40.
                        if (!owner.sideTabs[r].isFinished()) {
                            continue;
                        }
                        freeRow = owner.sideTabs[r];
                        break;
                    }

                    // With more messages than rows, the method stops here, and the messages left
                    // over stay queued until every row is idle again.
                    if (freeRow == null) {
                        return false;
                    }

                    freeRow.setText(message);
                    freeRow.place(offset);
                    // remove drops the first entry equal to the message, so a duplicate text
                    // leaves one copy for a later pass.
                    owner.pendingMessages.remove(message);
                    offset += stepSize;
                }
            }

            return false;
        }
    }

    @Override
    public final void reset() {
        owner.resetFlag();

        for (int i = 0; i < owner.sideTabs.length; i++) {
            owner.sideTabs[i] = new ScrollTextRow(owner);
        }

        riskMeasure = ParkerGame.getAtlas().computeBounds(Strings.get("STR_RISK_ME"), GameConfig.textFontSize);
        // The spacing between rows is the measured height of a sample string at the text font
        // size.
        stepSize = (int) riskMeasure.height;
    }

    @Override
    public final void update() {
        if (owner.pendingMessages != null) {
            owner.pendingMessages.clear();
        }
    }

    TextSequenceTask(final RiskSceneController owner) {
        this.owner = owner;
    }
}
