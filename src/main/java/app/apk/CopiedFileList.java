/*
 * List of files; ObbManager records each successfully copied OBB destination in one.
 */
package app.apk;

import java.io.File;
import java.util.ArrayList;

public final class CopiedFileList extends ArrayList<File> {
}
