/*
 * Animates a combat power gain label that rises up the screen. reset places it at 45% of the width
 * and 70% of the height and computes the per-tick steps. Each isFinished call then counts up the
 * shown power, draws down the bonus, and moves the label toward 30% of the height. It reports
 * completion once age passes lifetime, which is 30 ticks. When positive is false, it only shows
 * the worth text rising at a fixed speed.
 */
package com.game.login;

import com.game.core.Strings;
import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;

/**
 * 显示战力
 */
final class PowerLabelTask implements Renderable {
    @Override
    public final void render(ClippedBatch batch) {
        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        if (positive) {
            batch.draw(icon, centerX, currentY);
            // The digits are drawn to the right of the icon, offsetX being the icon width or 250
            // when no icon is found.
            owner.glyphFont.drawText(batch, (new StringBuilder().append(shownPower)).toString(), "zhanli1", centerX + (float) offsetX, currentY);
            if (bonusPower > 0) {
                // The bonus starts right after the shown digits, which are digitWidth each, so a
                // 5-digit value pushes it 5 * digitWidth further right.
                owner.glyphFont.drawText(batch, ("+" + bonusPower), "zhanli2", (centerX + (float) offsetX) + (float) (String.valueOf(shownPower).length() * digitWidth), currentY);
            }
        }
        else {
            // Math.abs drops the sign of worth, and the text supplies its own " - " separator.
            batch.drawText((new StringBuilder().append(Strings.get("STR_WORTH"))).append(" - ").append(Math.abs(worth)).toString(), centerX, currentY, GameConfig.largeFontSize, RiskSceneController.textColor);
        }
    }

    @Override
    public final boolean isFinished() {
        age++;
        // The shown value moves up one stepUp per tick while more than a step remains, then snaps
        // to the target. The bonus moves down by the same amount and is zeroed at the snap.
        if (targetValue - shownPower > stepUp) {
            shownPower += stepUp;
            bonusPower -= stepUp;
        }
        else {
            shownPower = targetValue;
            bonusPower = 0;
        }
        // Movement stops at minY. A remaining distance of one step or less snaps to minY, so the
        // label never passes it.
        if (currentY >= minY) {
            if (currentY - minY > (float) stepDown) {
                currentY -= stepDown;
            }
            else {
                currentY = minY;
            }
        }
        // With lifetime 30, the label ends on the 31st call, 12 ticks after the 18 steps that
        // stepUp was sized for.
        return age > lifetime;
    }

    @Override
    public final void reset() {
        centerX = (float) ParkerGame.getInstance().getScreenWidth() * 0.45F;
        currentY = (float) ParkerGame.getInstance().getScreenHeight() * 0.7F;
        age = 0;
        minY = (float) ParkerGame.getInstance().getScreenHeight() * 0.3F;
        if (positive) {
            shownPower = startValue;
            bonusPower = worth;
            // The integer division spreads worth over 18 ticks; for example worth 900 gives a step
            // of 50, and a worth under 18 gives a step of 0.
            stepUp = worth / (lifetime - 12);
            // On a 480-pixel screen, currentY is 336 and minY 144, so the cast distance 192
            // divided by 10 gives a stepDown of 19 per tick.
            stepDown = (int) (currentY - minY) / fadeSpeed;
            icon = owner.glyphFont.getTexture("zhanli0");
            if (icon != null) {
                offsetX = icon.getRegionWidth();
            }
            else {
                offsetX = 250;
            }
            // The digit width is one twelfth of the "zhanli1" glyph strip width.
            digitWidth = owner.glyphFont.getTexture("zhanli1").getRegionWidth() / 12;
        }
        else {
            stepDown = 3;
        }
    }

    @Override
    public final void update() {
    }

    private final int worth;
    private final int startValue;
    private final int targetValue;
    private final boolean positive;
    final RiskSceneController owner;
    private int digitWidth;
    private int offsetX;
    private int shownPower;
    private float minY;
    private int age;
    com.badlogic.gdx.graphics.g2d.TextureRegion icon;
    private int bonusPower;
    private int lifetime;
    private int stepDown;
    private float currentY;
    private int fadeSpeed;
    private float centerX;
    private int stepUp;

    PowerLabelTask(RiskSceneController owner, final int targetValue, final boolean positive, final int startValue, final int worth) {
        super();
        minY = 0.0F;

        centerX = 0.0F;
        currentY = 0.0F;
        shownPower = 0;
        bonusPower = 0;

        offsetX = 0;
        icon = null;

        digitWidth = 0;
        stepUp = 0;

        stepDown = 0;

        fadeSpeed = 10;
        // The lifetime comes from fadeSpeed, so changing fadeSpeed also changes the 18-tick count
        // step and the rise speed in reset.
        lifetime = fadeSpeed + 20;

        age = 0;
        this.owner = owner;
        this.positive = positive;
        this.targetValue = targetValue;
        this.startValue = startValue;
        this.worth = worth;

    }
}
