package net.brinevio.reaper.game;

import mojo.FixedMath;
import mojo.GameScreen;

public final class Thruster {

    // Current position (fixed point), kept on screen
    private int posX;
    private int posY;

    // Consecutive large moves; speeds up movement
    private int pushCount;

    // Frame of the last activity
    private int lastTick;

    // Animation drawn at the position
    private Animation cursor;

    // True between press and release
    private boolean boosting;

    // Places the cursor at the screen center
    public final void start(int initParam) {
        // Division binds tighter than the shift, so this is (width / 2) << 16. A width of 240
        // gives 120 << 16. Setting lastTick to -100 makes frameCount - lastTick exceed 100 once
        // frameCount is above 0, so input is inactive until the first move.
        posX = GameScreen.screenWidth / 2 << 16; // convert to fixed point
        posY = GameScreen.screenHeight / 2 << 16;

        // Start inactive
        lastTick = -100;

        cursor = new Animation();
        cursor.setFrameId(1036);
        cursor.restart();
    }

    // Press (when key is pressed)
    public final boolean tryBoostOn(int keyCode) {
        // The activity window is 100 frames. Other keys return false so the caller can handle them
        // elsewhere.
        boolean success = false;

        // Only while recently active and for keys 7 or 13
        if (GameScreen.frameCount - lastTick <= 100 && (keyCode == 7 || keyCode == 13)) {
            boosting = true;
            lastTick = GameScreen.frameCount;
            // Pointer events get whole pixels, because the Q16 fraction is dropped.
            GameScreen.instance.currentState().onPointerDown(
                    posX >> 16, posY >> 16);
            success = true;
        }
        return success;
    }

    // Release (when key is released)
    public final boolean tryBoostOff(int keyCode) {
        boolean success = false;

        // Only while recently active and for keys 7 or 13
        if (GameScreen.frameCount - lastTick <= 100 && (keyCode == 7 || keyCode == 13)) {
            // After release, frameCount - lastTick becomes 85, so the 100-frame window closes 15
            // frames later unless new input arrives.
            boosting = false;
            // Leaves 15 frames of remaining activity
            lastTick = GameScreen.frameCount - 100 + 15;
            GameScreen.instance.currentState().onPointerUp(
                    posX >> 16, posY >> 16);
            success = true;
        }
        return success;
    }

    // Moves the cursor by the input deltas in input[2] and input[3]
    public final void applyInput(int[] input) {
        int dx = input[2];
        int dy = input[3];

        // Compute squared length of the movement
        int distanceSq = FixedMath.multiply(dx, dx);
        // The threshold is compared against the squared length, which avoids a square root.
        distanceSq += FixedMath.multiply(dy, dy);

        if (distanceSq != 0) {
            // Consecutive large moves accelerate, up to 50
            int speed = 10;
            // A small move breaks the run, so the speed stays at 10.
            if (distanceSq < 16384) { // small move
                pushCount = 0;
            } else {
                pushCount++;
                // The first large move gives 11. After 40 consecutive large moves the speed
                // reaches the cap of 50.
                speed = Math.min(pushCount + 10, 50);
            }
            int vy = speed * dy;

            // Update position but keep it on-screen
            posX = MathUtil.clampToRange(
                    posX + dx * speed, 0, GameScreen.screenWidth << 16);
            posY = MathUtil.clampToRange(
                    posY + vy, 0, GameScreen.screenHeight << 16);
            // This keeps the drawn cursor on the clamped position.
            cursor.setPosition(posX, posY);

            // Mark as active
            lastTick = GameScreen.frameCount;

            // Report dragging while pressed
            if (boosting) {
                GameScreen.instance.currentState().onPointerMove(
                        posX >> 16, posY >> 16);
            }
        }
    }

    // Updates the animation while recently active
    public final void reset() {
        // The animation only advances while the cursor was used within the last 100 frames.
        if (GameScreen.frameCount - lastTick <= 100) {
            cursor.advance();
            cursor.reset();
        }
    }
}
