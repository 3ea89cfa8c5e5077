package com.kc.heartlogic;

import android.content.Context;

import java.util.ArrayList;

public class LibExHandler {

	private static ArrayList<LibExHandlerData> libExHandlerData;
	
	public static synchronized void addExData(String tag, Exception ex, String messageStr){
		if (libExHandlerData == null)
			libExHandlerData = new ArrayList<LibExHandlerData>();
		
		synchronized(libExHandlerData){
			LibExHandlerData exData = new LibExHandlerData(ex, tag + ": " + messageStr);
			libExHandlerData.add(exData);
			
			if (ex != null)
				ex.printStackTrace();
		}
	}
	
	/**
	 * Entries are delivered only when context implements ILibExHandler; otherwise they stay
	 * queued. Draining runs newest first.
	 */
	public static void drainExData(Context context){
		try {
			if (libExHandlerData == null || libExHandlerData.size() <= 0)
				return;

			if (context == null || !(context instanceof ILibExHandler))
				return;


			synchronized (libExHandlerData) {
				for (int i = libExHandlerData.size() - 1; i >= 0; i--) {
					((ILibExHandler) context).manageEx(libExHandlerData.get(i));
					// Removal follows the handoff. If manageEx throws, that entry stays queued and
					// draining stops.
					libExHandlerData.remove(i);
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

}
