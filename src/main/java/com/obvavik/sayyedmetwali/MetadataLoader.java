package com.obvavik.sayyedmetwali;

import android.os.AsyncTask;

/**
 * A track-info task. The screens keep the running one under this type so that closing the
 * progress dialog or the screen can cancel it; a cancelled task delivers nothing. Each task keeps
 * its result in its own fields between doInBackground and onPostExecute, which AsyncTask allows.
 */
public abstract class MetadataLoader<Params> extends AsyncTask<Params, Void, Void> {
}
