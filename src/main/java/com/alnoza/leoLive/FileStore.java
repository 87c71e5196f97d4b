/*
 * Gives access to the device file system: listing the mounted roots, listing a directory, and
 * opening one file for writing. The write path keeps its connection in a field so that close() can
 * release it once the caller is done with the returned stream.
 */
package com.alnoza.leoLive;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileStore implements LogFileStore
{
  private FileConnection connection;
  
  public final Enumeration listRoots()
  {
    return FileSystemRegistry.listRoots();
  }
  
  public final Enumeration listDirectory(String path) throws IOException
  {
    FileConnection lc = null;
    try 
    {
      // Read-only access is enough for listing, and the finally block closes the connection
      // whether list() returns or throws.
      lc = (FileConnection) Connector.open(path,Connector.READ);
      return lc.list();
    }
    finally
    {
      if (lc != null) lc.close();
    }
  }
  
  public final DataOutputStream openOutput(String filename) throws IOException
  {
    // Only the most recent connection is kept; opening a second file without close leaves the
    // first one unclosed.
    connection = (FileConnection) Connector.open(filename);
    // A missing file is created first, since an output stream can only be opened on a file that
    // exists.
    if (!connection.exists()) connection.create();
    connection.setWritable(true);
    return connection.openDataOutputStream();
  }
  
  public final void close() throws IOException
  {
    // Does nothing if openOutput was never called.
    if (connection != null) connection.close();
  }
}
