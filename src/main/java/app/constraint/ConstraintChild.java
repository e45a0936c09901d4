/*
 * Stores one widget's size and layout hints as public fields; the width and height setters clamp
 * to the minimums, while direct field writes do not.
 */
package app.constraint;

/**
 * A widget of a constraint layout: its size, minimum size, size behaviours and baseline.
 * Behaviour 3 on an axis means the widget matches its parent on that axis.
 */
public class ConstraintChild {
    /**
     * Index 0 is the horizontal axis and index 1 the vertical, as the root's layout reads them.
     */
    public final int[] dimensionBehaviors = new int[2];
    public final int[] resolvedMatchConstraintDefaults = new int[2];
    public float dimensionRatio;
    public boolean hasBaseline;
    public int baselineDistance;
    public int width;
    public int height;
    public int minWidth;
    public int minHeight;

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    // A size below the minimum is raised to it.
    public void setWidth(int width) {
        // Example: with minWidth 48, setWidth(30) stores 48 and setWidth(100) stores 100.
        this.width = Math.max(width, this.minWidth);
    }

    public void setHeight(int height) {
        this.height = Math.max(height, this.minHeight);
    }

    public void setBaselineDistance(int baselineDistance) {
        this.baselineDistance = baselineDistance;
    }
}
