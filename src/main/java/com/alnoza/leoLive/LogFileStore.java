package com.alnoza.leoLive;

import java.io.DataOutputStream;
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
	public abstract Enumeration listFilesWithPrefix(String path);

	public abstract DataOutputStream openOutput(String fileName);

	public abstract void closeAll();

}
