/*
 * Abstract ContentProvider base that keeps one Boolean for each thread in a ThreadLocal.
 */
package net.mivorio.dev130378.app158040;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
