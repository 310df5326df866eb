/*
 * Deletes files on an AsyncTask background thread and reports one combined result to an optional
 * callback; one path that is not removed makes the whole result false.
 */
package com.mivorio.dev781143.app1047138;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// A file that is already gone counts as deleted.
			File file = (path != null) ? new File(path) : null;
			// A null path counts as a failure, and exists() is checked only after delete fails, so
			// a file that was already missing still passes.
			if (file == null || (!file.delete() && file.exists())) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onComplete(deleted);
		}
	}
}
