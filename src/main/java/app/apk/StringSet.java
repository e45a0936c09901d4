/*
 * A HashSet of strings under its own name that adds no members.
 */
package app.apk;

import java.util.HashSet;

public final class StringSet extends HashSet<String> {
}
