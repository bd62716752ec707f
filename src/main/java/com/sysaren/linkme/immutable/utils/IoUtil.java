/*
 * Writes or reads a whole string through a character stream, and always closes the stream, even
 * when the write or read throws.
 */
package com.sysaren.linkme.immutable.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class IoUtil {

  public static void writeAllCharsAndClose(Writer writer, String data) throws IOException {
    try {
      writer.write(data);
    } finally {
      writer.close();
    }
  }

  public static String readAllCharsAndClose(Reader reader) throws IOException {
    try {
      StringBuilder sb = new StringBuilder();
      // Reads in 4096-char blocks until read returns -1. An empty reader gives an empty string.
      char[] buffer = new char[4096];
      int len;
      while ((len = reader.read(buffer)) != -1) {
        sb.append(buffer, 0, len);
      }
      return sb.toString();
    } finally {
      reader.close();
    }
  }
}
