/*
 * Only a flag; layout clears needsRebuild after each pass.
 */
package app.constraint;

/**
 * The constraint dependencies between a layout's widgets; rebuilt before the next layout when flagged.
 */
public final class DependencyGraph {
    public boolean needsRebuild;
}
