/*
 * Text goes to a file that checkStreams opens lazily before each write. A new file, named from the
 * base name plus the current second, is started when no writer exists, the folder or file has
 * gone, or 24 hours have passed since the current file began. Errors are printed and sent to
 * Crashlytics rather than thrown, and release flushes and closes both streams.
 */
package com.dallatec.ecgproject.utility;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Appends text to a log file in the app's log folder
 */
public class DataLogger {
	private Context context; 
	private String fileName;
	String fileFullName;
	FileOutputStream fosPatch;
	OutputStreamWriter oswPatch;
	File filePatch;
	/**
	 * Start time of the current file; it sets the file's name and the 24-hour rollover point.
	 */
	long loggerCreationTime;
	String logPath;
	ArrayList<Integer> sqs = new ArrayList<Integer>();
	boolean addTime = true;
	
	public DataLogger(Context context, String fileName){
			this.fileName = fileName;
			this.context = context;
			loggerCreationTime = System.currentTimeMillis();
			// Provisional name; the first checkStreams call replaces it with a fresh timestamp
			// when it opens the file.
			fileFullName = this.fileName + "_" + new SimpleDateFormat("yyMMdd_HHmmss", Locale.ENGLISH).format(new Date(loggerCreationTime)) + ".txt";
			logPath = Config.getLogFolderPath(context);
	}
	
	
	public DataLogger(Context context, String fileName, boolean addTime){
		this.fileName = fileName;
		this.context = context;
		loggerCreationTime = System.currentTimeMillis();
		fileFullName = this.fileName + "_" + new SimpleDateFormat("yyMMdd_HHmmss", Locale.ENGLISH).format(new Date(loggerCreationTime)) + ".txt";
		logPath = Config.getLogFolderPath(context);
		this.addTime = addTime;
}
	
	
	private void checkStreams(){
		try {
				File logFolder = new File(logPath);
					if(fosPatch == null || oswPatch==null|| filePatch==null || !logFolder.exists() || 
							!(new File(logFolder, fileFullName).exists()) || 
							(filePatch!=null && System.currentTimeMillis() - loggerCreationTime > 24*60*60*1000)){
						// mkdir creates only this last folder level, so its parent must already
						// exist.
						if(!logFolder.exists())
							logFolder.mkdir();						
						
							//new file every 24 hrs; the old file's streams are closed first
							if (oswPatch != null) oswPatch.close();
							loggerCreationTime = System.currentTimeMillis();
							fileFullName = fileName + "_" + new SimpleDateFormat("yyMMdd_HHmmss", Locale.ENGLISH).format(new Date(loggerCreationTime)) + ".txt";
							filePatch = new File(logFolder, fileFullName);
							filePatch.createNewFile();
							// Append mode, so a same-named file, such as two loggers with one base
							// name started in the same second, is added to rather than
							// overwritten.
							fosPatch = new FileOutputStream(filePatch, true);
							oswPatch = new OutputStreamWriter(fosPatch);
						}
				} catch (Exception e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				
				
	}
	
	public void release(){
		sqs.clear();
		try {
				if(oswPatch!=null){
					oswPatch.flush();
					oswPatch.close();					
				}
				if(fosPatch!=null){
					fosPatch.flush();
					fosPatch.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}	
		}
	
	
	public void write(String data){
		try {
			checkStreams();
		try {
			// With addTime each entry starts on a new line with a millisecond timestamp and ": ";
			// without it the data is written exactly as given, with no separator.
			String timeStamp = "\r\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date(System.currentTimeMillis())) + ": ";
			oswPatch.append((this.addTime == true ? timeStamp + data : data));
			oswPatch.flush();
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	/**
	 * Each call builds its own logger, so every dump goes to a new file unless one with the same
	 * name and second already exists.
	 */
	public static void dumpToFile(Context context, String filename, String data, boolean addTime) {
			DataLogger d = new DataLogger(context, filename, addTime);
			d.write(data);
			d.release();
	}



}
