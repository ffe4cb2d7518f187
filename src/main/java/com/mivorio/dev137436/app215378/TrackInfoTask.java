package com.mivorio.dev137436.app215378;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. Radio20863 keeps the running one in pendingTask and cancels it
 * when the progress dialog is cancelled or the screen is destroyed; a cancelled task skips
 * onPostExecute, so its callback is never called.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
