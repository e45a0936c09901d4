/*
 * Implementations read the request from state and write their answer into it.
 */
package app.measurer;

import app.constraint.ConstraintChild;
import app.measure.MeasureState;

/**
 * Measures one widget and writes the result into the measure state.
 */
public interface ConstraintMeasurer {
    void measure(ConstraintChild child, MeasureState state);
}
