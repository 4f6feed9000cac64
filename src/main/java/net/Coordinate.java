package net;

/** A point of a traced picture's line: type 0 starts a new line, any other continues it. */
public class Coordinate {

    private double x;
    private double y;
    private int type;

    public Coordinate() {
    }

    public Coordinate(double x, double y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getType() {
        return type;
    }
}
