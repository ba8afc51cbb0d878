/*
 * Abstract ContentProvider base that keeps a private per-thread transaction flag.
 */
package com.mivorio.dev137436.app221868;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
