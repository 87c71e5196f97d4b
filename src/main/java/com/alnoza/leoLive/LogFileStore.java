package com.alnoza.leoLive;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Storage that logs and tracks are exported to.
 */
public interface LogFileStore {

	/**
	 * The file system roots, where the files can be exported to.
	 */
	public abstract Enumeration listRoots();

	/**
	 * Lists the entries of the directory at the given URL.
	 */
	public abstract Enumeration listDirectory(String path) throws IOException;

	public abstract DataOutputStream openOutput(String fileName) throws IOException;

	public abstract void close() throws IOException;

}
