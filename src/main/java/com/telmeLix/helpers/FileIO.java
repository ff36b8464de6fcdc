package com.telmeLix.helpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Named files in the app's storage folder. */
public interface FileIO {

	/**
	 * The caller closes the returned stream.
	 */
	OutputStream writeFile(String name) throws IOException;

	File returnFile(String name);
}
