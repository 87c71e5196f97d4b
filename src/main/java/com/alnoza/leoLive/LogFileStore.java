package com.alnoza.leoLive;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Storage used to export log files.
 */
public interface LogFileStore {

	/**
	 * Lists the files available for export.
	 */
	public abstract Enumeration listFiles();

	/**
	 * Lists only the files whose names start with the given path.
	 */
	public abstract Enumeration listFilesWithPrefix(String path) throws IOException;

	public abstract DataOutputStream openOutput(String fileName) throws IOException;

	public abstract void closeAll() throws IOException;

}
