/*
 * Lays out its children in one pass by giving match-parent children the root's own size, then
 * clears the graph's rebuild flag.
 */
package app.constraint;

import java.util.ArrayList;

/**
 * The root widget of a constraint layout, holding its children.
 */
public final class ConstraintLayoutRoot extends ConstraintChild {
    public final ArrayList children = new ArrayList();
    public final DependencyGraph dependencyGraph = new DependencyGraph();
    public int pass;

    public void layout() {
        // Children that match the parent take the root's size on that axis.
        for (Object item : this.children) {
            ConstraintChild child = (ConstraintChild) item;
            if (child.dimensionBehaviors[0] == 3) {
                // setWidth still applies the child's minimum, so a 300-wide root gives a child
                // with minWidth 400 a width of 400.
                child.setWidth(getWidth());
            }
            if (child.dimensionBehaviors[1] == 3) {
                child.setHeight(getHeight());
            }
        }
        this.dependencyGraph.needsRebuild = false;
    }
}
