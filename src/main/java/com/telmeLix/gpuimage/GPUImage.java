package com.telmeLix.gpuimage;

import android.content.Context;

/** Image processing context handed to the thumbnail loaders; it carries the Context they decode with. */
public class GPUImage {

	/**
	 * Only the Context is kept. Resources decodes thumbnails with it when it has no context of its
	 * own.
	 */
	private final Context context;

	public GPUImage(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
