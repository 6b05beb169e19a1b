/*
 * Shared position, time and velocity for strokes. The position and time setters are
 * package-private, so only classes in this package, such as Stroke, can set them, while velocity
 * can be set from anywhere. Subclasses supply the strike count through Countable.
 */
package pl.net.vallato.burze.strokes;

public abstract class StrokeBase implements Countable {
    private float y;
    private float x;
    private float velocityX;
    private float velocityY;
    private long time;

    public float getY() {
        return this.y;
    }

    void setY(float y) {
        this.y = y;
    }

    public float getX() {
        return this.x;
    }

    void setX(float x) {
        this.x = x;
    }

    public long getTime() {
        return this.time;
    }

    void setTime(long time) {
        this.time = time;
    }

    public float getVelocityX() {
        return this.velocityX;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public float getVelocityY() {
        return this.velocityY;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }
}
