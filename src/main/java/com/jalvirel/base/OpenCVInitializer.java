/*
 * Loads the OpenCV native libraries and logs completion. When android.app.Activity resolves, it
 * loads the nonfree and opencv_java pair; otherwise it loads the desktop library named by
 * Core.NATIVE_LIBRARY_NAME.
 */
package com.jalvirel.base;

import com.cappuccino.log.Log;

import org.opencv.core.Core;

public class OpenCVInitializer implements IDemoInitializer {
	public OpenCVInitializer() {
	}
	
	@Override
	public void initialize(IInterface iface) {
		try {
			// Only resolvable on Android; elsewhere the desktop library is loaded instead.
			Class.forName("android.app.Activity");
			
			System.loadLibrary("nonfree");
			System.loadLibrary("opencv_java");
		} catch(ClassNotFoundException ignore) {
			System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		}
		Log.i("OpenCV 초기화 완료");
	}
}
