/*
 * Reads a text file line by line into one string and writes a string to a file, printing any I/O
 * error instead of throwing it.
 */
package com.alreno.arplanlite.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Text file read/write operations.
 */
public class TextFiles {

	public static String readTextFile(String txtFilePath, boolean appendLineBreak) {
		StringBuilder buff = new StringBuilder();
		BufferedReader reader = null;

		try {
			File file = new File(txtFilePath);
			reader = new BufferedReader(new FileReader(file));

			String line;
			// readLine drops line endings. With appendLineBreak every line, the last one included,
			// gets '\n', so lines a and b give "a\nb\n"; without it they give "ab".
			while ((line = reader.readLine()) != null) {
				buff.append(line);
				if (appendLineBreak)
					buff.append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// After an error, the text read so far is returned; it is empty if the file could not be
		// opened.
		return buff.toString();
	}

	public static void writeTextFile(String fileName, String data) {
		try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(fileName))) {
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
