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
    int speed;
    int altSpeed;

    short[] rect = new short[4];
    short[] waypoints = new short[4];

    boolean flipped;
    int direction;
    int animFrame;
    boolean finished;

    public Actor() {
    }

    public void setSheet(SpriteFrames sheet) {
    }

    public void setAnimation(int anim, int flags) {
    }

    public void setAnimation(boolean flip, int flags) {
    }

    public void setPosition(int x, int y, boolean updateBoxes) {
    }

    public void setPosition(int x, int y) {
    }

    public void offsetBy(int dx, int dy, boolean updateBoxes) {
    }

    public void setFixedPosition(int fx, int fy, boolean updateBoxes) {
    }

    public void setVelX(int v) {
    }

    public void setVelY(int v) {
    }

    public void drawAt(Graphics g, int x, int y) {
    }

    public void update() {
    }
}
