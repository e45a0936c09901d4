package app.loading;

/**
 * Makes the spans for the emoji that the processor finds.
 */
public interface LoadExecutor {
}
