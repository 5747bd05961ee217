/*
 * Static app-wide state held in public fields: the last display mode (default VRcardboard), a map
 * from download ID to ModelDownload, and two bitmap caches, keyed by image URL and by int.
 */
package de.norrenor.cardboard.utils;

import android.graphics.Bitmap;
import android.util.SparseArray;

import de.norrenor.cardboard.data.ModelDownload;

import java.util.HashMap;

public class ActionSafe
{
	public enum DisplayMode
	{
		VRnormal,
		VRcardboard
	}
	
	public static DisplayMode lastDisplayMode=DisplayMode.VRcardboard;
	public static HashMap<Long,ModelDownload> mapDownloadID2Model = new HashMap<Long,ModelDownload>();
	public static HashMap<String,Bitmap> mapImgUrl2Bitmap = new HashMap<String,Bitmap>();
	
	public static SparseArray<Bitmap> bitmapCache= new SparseArray<Bitmap>();	
	public static int SAVE_GL_ERROR=0;
}
