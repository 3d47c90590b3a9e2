/*
 * A progress listener that also reports a cancel state.
 */
package ru.normevel.core.hash;

import ru.normevel.core.download.CancelType;

public interface CancelableProgressListener extends ProgressListener {

  CancelType getCanceled();

}
