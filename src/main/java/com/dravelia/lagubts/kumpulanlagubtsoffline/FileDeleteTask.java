/*
 * A one-shot AsyncTask: execute runs the deletions off the main thread, and onPostExecute hands
 * the combined result to the callback given at construction.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		// &= evaluates delete() for every path, so later paths are still tried after one fails;
		// with paths a (deleted) and b (missing) the result is true & false = false, and with no
		// paths it stays true.
		for (String path : paths)
			success &= new File(path).delete();

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onResult(success);
	}
}
