/*
 * Reads a whole CSV stream into memory as a list of rows, each row being one line split on commas.
 */
package com.dallatec.ecgproject.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CSVFile {
	InputStream inputStream;

	public CSVFile(InputStream inputStream){
		this.inputStream = inputStream;
	}

	public List<String[]> read(){
		List<String[]> resultList = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		try {
			String csvLine;
			while ((csvLine = reader.readLine()) != null) {
				// A plain comma split: quotes stay as ordinary characters, and String.split drops
				// trailing empty fields, so "a,b,," gives two cells.
				String[] row = csvLine.split(",");
				resultList.add(row);
			}
		}
		catch (IOException ex) {
			throw new RuntimeException("Error in reading CSV file: "+ex);
		}
		finally {
			// The caller's stream is closed here even after a read error, so one read() consumes
			// it.
			try {
				inputStream.close();
			}
			catch (IOException e) {
				throw new RuntimeException("Error while closing input stream: "+e);
			}
		}
		return resultList;
	}
}
