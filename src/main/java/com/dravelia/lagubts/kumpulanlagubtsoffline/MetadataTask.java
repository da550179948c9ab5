package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.os.AsyncTask;

/**
 * The common type of the track info tasks, so the activity can hold and cancel whichever one is
 * running. Each task reports from onPostExecute, which AsyncTask skips once the task is
 * cancelled.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
