/*
 * Read-only point with getters only, so x and y stay 0 unless the fields are filled directly.
 */
package com.wellaza.redaction.model.shapes.polyline;

/**
 * One point of a polyline's JSON coordinates, such as {"x": 10, "y": 20}.
 */
public class PolylineToken {

    private double x;
    private double y;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
