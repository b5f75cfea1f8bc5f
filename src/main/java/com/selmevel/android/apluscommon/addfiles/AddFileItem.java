/*
 * Holds a file with two integer version parts, which AddFileListAdapter shows as ver.sub.
 */
package com.selmevel.android.apluscommon.addfiles;

import java.io.File;

final class AddFileItem {

    protected final File file;

    protected final int ver;

    protected final int sub;

    protected AddFileItem(File file, int ver, int sub) {

        this.file = file;
        this.ver = ver;
        this.sub = sub;
    }
}
