/*
 * Immutable result of one check. For example, StorageChecker.checkSpace sets passed to available
 * >= needed and puts both formatted sizes in detail.
 */
package check;

/**
 * The outcome of a pre-install check: whether it passed, and a detail text for the user.
 */
public final class CheckResult {
    public final boolean passed;
    public final String detail;

    public CheckResult(boolean passed, String detail) {
        this.passed = passed;
        this.detail = detail;
    }
}
