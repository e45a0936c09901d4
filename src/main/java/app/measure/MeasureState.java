/*
 * The caller fills the behaviour, dimension and strategy fields, and the measurer writes back the
 * measured size, baseline and solver flag.
 */
package app.measure;

/**
 * What a measure pass is asked (behaviours, dimensions, strategy) and what it answers.
 */
public final class MeasureState {
    public int horizontalBehavior;
    public int verticalBehavior;
    public int horizontalDimension;
    public int verticalDimension;
    public int measureStrategy;
    public int measuredWidth;
    public int measuredHeight;
    public int measuredBaseline;
    public boolean measuredHasBaseline;
    public boolean measuredNeedsSolverPass;
}
