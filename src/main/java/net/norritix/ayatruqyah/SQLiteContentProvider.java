/*
 * An abstract ContentProvider base that holds one ThreadLocal Boolean value for each calling
 * thread.
 */
package net.norritix.ayatruqyah;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
