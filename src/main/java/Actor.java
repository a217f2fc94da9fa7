import javax.microedition.lcdui.Graphics;

// ================================================================
// Actor — one animated instance of a sheet: position, motion and the current frame
// ================================================================
// Positions are kept in pixels (posX, posY) and in 8-bit fixed point (fixedX, fixedY); velocity
// and acceleration are in 1/256 pixel per tick. rect is the current frame's collision box in the
// world and waypoints its marker box (see SpriteFrames); both follow the position, the frame and
// the flip.
//
// setAnimation flags:
//   0x400  keep playing when the sequence asked for is already the current one
//   1, 2   take velX, velY from the sequence (else the velocity is kept)
//   4, 8   clear accelX, accelY
// Whatever the flags, the loop mode and speedX/speedY (|velX|, |velY| of the sequence) are
// taken from the sequence. finished is set when the last frame has run its ticks (for a loop:
// each time it wraps) and stays set until the animation restarts.
public class Actor {

    SpriteFrames renderer;

    int posX;
    int posY;
    int fixedX;
    int fixedY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int speedX;
    int speedY;

    short[] rect = new short[4];
    short[] waypoints = new short[4];

    boolean flipped;
    int direction;
    int animFrame;
    boolean finished;
    boolean looping;

    // Ticks the current frame has been shown.
    private int frameTime;

    public Actor() {
    }

    public void setSheet(SpriteFrames sheet) {
        renderer = sheet;
    }

    public void setAnimation(int anim, int flags) {
        // Without 0x400, or when another sequence is asked for, playback restarts at frame 0 and
        // clears finished. With 0x400, asking again for the current sequence keeps its frame and
        // tick count.
        if ((flags & 0x400) == 0 || anim != direction) {
            direction = anim;
            animFrame = 0;
            frameTime = 0;
            finished = false;
        }
        SpriteFrames sheet = renderer;
        if (sheet == null) {
            return;
        }
        looping = sheet.loops(anim);
        int vx = sheet.velX(anim);
        int vy = sheet.velY(anim);
        speedX = vx < 0 ? -vx : vx;
        speedY = vy < 0 ? -vy : vy;
        if ((flags & 1) != 0) {
            velX = vx;
        }
        if ((flags & 2) != 0) {
            velY = vy;
        }
        if ((flags & 4) != 0) {
            accelX = 0;
        }
        if ((flags & 8) != 0) {
            accelY = 0;
        }
        updateBoxes();
    }

    /**
     * Reapplies the current sequence with the new flip. Pass 0x400 in flags to flip without
     * restarting it.
     */
    public void setAnimation(boolean flip, int flags) {
        flipped = flip;
        setAnimation(direction, flags);
    }

    public void setPosition(int x, int y, boolean updateBoxes) {
        // Whole pixels become 8-bit fixed point: x = 3 gives fixedX 768, and any fraction the old
        // position had is dropped.
        setFixedPosition(x << 8, y << 8, updateBoxes);
    }

    public void setPosition(int x, int y) {
        setPosition(x, y, true);
    }

    /**
     * Works in whole pixels, so the fixed-point fraction of the position is lost.
     */
    public void offsetBy(int dx, int dy, boolean updateBoxes) {
        setPosition(posX + dx, posY + dy, updateBoxes);
    }

    public void setFixedPosition(int fx, int fy, boolean updateBoxes) {
        fixedX = fx;
        fixedY = fy;
        // >> 8 floors, also for negative values: fx = -1 gives posX -1, not 0.
        posX = fx >> 8;
        posY = fy >> 8;
        if (updateBoxes) {
            updateBoxes();
        }
    }

    public void setVelX(int v) {
        velX = v;
    }

    public void setVelY(int v) {
        velY = v;
    }

    public void drawAt(Graphics g, int x, int y) {
        if (renderer != null) {
            renderer.drawFrame(g, renderer.stepFrame(direction, animFrame), x, y, flipped);
        }
    }

    /** One tick of the animation. */
    public void update() {
        SpriteFrames sheet = renderer;
        // frameTime is counted before the compare, so a step of 3 ticks shows for 3 updates. A
        // step of 0 or 1 ticks advances on every update.
        if (sheet == null || ++frameTime < sheet.stepTicks(direction, animFrame)) {
            return;
        }
        frameTime = 0;
        if (animFrame + 1 < sheet.stepCount(direction)) {
            animFrame++;
        } else {
            // Past the last frame: a loop starts over, anything else holds its last frame.
            finished = true;
            if (!looping) {
                return;
            }
            animFrame = 0;
        }
        // The boxes change only when the frame does; a held last frame keeps its boxes.
        updateBoxes();
    }

    /** Recomputes rect and waypoints for the current position, frame and flip. */
    private void updateBoxes() {
        SpriteFrames sheet = renderer;
        if (sheet == null) {
            return;
        }
        int frame = sheet.stepFrame(direction, animFrame);
        sheet.frameBox(frame, false, flipped, posX, posY, rect);
        sheet.frameBox(frame, true, flipped, posX, posY, waypoints);
    }
}
