package com.mivorio.dev137436.app215378;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports true when every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener {
		void onDeleteFinished(boolean status);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleteFinished(deleted);
	}
}
