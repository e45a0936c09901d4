package check;

/**
 * The outcome of a pre-install check: whether it passed, and a detail text for the user.
 */
public final class CheckResult {
    public final boolean passed;
    public final Object detail;

    public CheckResult(boolean passed, Object detail) {
        this.passed = passed;
        this.detail = detail;
    }
}
