/*
 * Static helpers that split separator-delimited strings and draw bitmaps into rectangles. One
 * drawing helper copies the bitmap unscaled, the other scales it to fit and may then request
 * garbage collection when memory runs low.
 */
package com.zenlalio.android.coolpadime.keyime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.zenlalio.android.coolpadime.common.CoolpadIMELog;

public class KeyIMEUtils {
	/**
	 * Shared by every drawMatrixImage call and reset each time, so scales from earlier calls do
	 * not build up.
	 */
	private static Matrix mMatrix = new Matrix();

	public static void getSubStringEx(String strBuffer,
			String[] strArry, int strArrySize, int splitChar) {   
		
		if (strBuffer == null || strBuffer.length() == 0 || strArry == null)
			return;
		int nStartIndex = 0;

		int nEndIndex = 0;
		String subString = null;

		// Fills at most min(strArraySize, string length) slots.
		int nLength  = strArrySize>strBuffer.length()?strBuffer.length():strArrySize;
		
		for (int i = 0; i < nLength; i++)
		{
			nEndIndex = strBuffer.indexOf(splitChar, nStartIndex);
			if (nEndIndex != -1)
			{
				subString = strBuffer.substring(nStartIndex, nEndIndex);
				strArry[i] = subString;

				// An empty piece, as between two adjacent separators, is stored and then stops the
				// split.
				if (subString.length() <= 0)
					break;

				nStartIndex = nEndIndex + 1;

			} else
			{
				// Once no separator remains, every later slot up to the limit gets the same tail.
				// For example, "a,b" split on ',' with size 4 fills "a", "b", "b".
				strArry[i] = strBuffer.substring(nStartIndex, strBuffer
						.length());
			}
		}

	}

	/**
	 * Returns the zero-based nSubIndex-th piece: "ab,cd,ef" with index 1 gives "cd", and with
	 * index 2 gives "ef". An index past the last piece returns the last piece found, an empty
	 * piece returns "", and a null or empty string returns null.
	 */
	public static String getSubString(String strBuffer,
			int splitChar,int  nSubIndex) {

		if (strBuffer == null || strBuffer.length() == 0)
			return null;

		int nStringIndex = 0;
		int nIndexStart = 0;
		int nIndexEnd = 0;

		String subString = null;

		for (int i = 0; i < strBuffer.length(); i++) {
			nIndexEnd = strBuffer.indexOf(splitChar, nIndexStart);
			if (nIndexEnd == -1) {
				if (nIndexStart < strBuffer.length()) {
					subString = strBuffer.substring(nIndexStart, strBuffer
							.length());
					if (nStringIndex == nSubIndex)
					    break;
					
					nStringIndex++;
				}
				break;
			}
						
			subString = strBuffer.substring(nIndexStart, nIndexEnd);
			if(subString.length() <= 0)
				break;
			
			nIndexStart = nIndexEnd + 1;
			if (nStringIndex == nSubIndex)
				break;
			
			nStringIndex++;
		}

		return subString;
	}
	
	public static void drawImageRect(Canvas canvas ,Bitmap blt, Rect rect){
		int x = rect.left;
		int y = rect.top;
		// Copies the top-left w×h area of the bitmap without scaling. For example, rect
		// (10,20,60,50) takes source (0,0,50,30) into a same-size target at (10,20).
		int w = rect.right - rect.left;
		int h = rect.bottom- rect.top;
		int bx = 0;
		int by = 0;
		
		Rect src = new Rect();// 图像需要显示的上左下右
		Rect dst = new Rect();// 图像需要画到屏幕的位置
		
		src.left = bx;
		src.top = by;
		src.right = bx + w;
		src.bottom = by + h;
	
		dst.left = x;
		dst.top = y;
		dst.right = x + w;
		dst.bottom = y + h;		
		
		canvas.drawBitmap(blt, src, dst, null);		
	}

	       
    public static void drawMatrixImage(Canvas canvas,Bitmap bitImage,Rect rect) {
    	   // Zero-sized bitmaps are skipped, since no scaled copy can be made of them.
    	   if(bitImage.getWidth()==0||bitImage.getHeight()==0)
    		   return;
		   // The scales stretch the whole bitmap to fill the rect; for example, a 100×50 bitmap
		   // drawn into a 200×100 rect uses 2.0 on both axes.
		   float xScale = (float) (rect.right - rect.left)
				/ bitImage.getWidth();
		   float yScale = (float) (rect.bottom - rect.top) 
				/ bitImage.getHeight();
		  
		   mMatrix.reset();	
		   mMatrix.postScale(xScale, yScale);		 
		   Bitmap mBitMatrix = Bitmap
				.createBitmap(bitImage, 0, 0, bitImage.getWidth(),
						bitImage.getHeight(), mMatrix, true);
		   canvas.drawBitmap(mBitMatrix, rect.left,rect.top, null);	 
		   gcLowMem();		 
    }
    
	private static void gcLowMem() {
		// Requests collection only when more than 4 MiB of heap is allocated and less than 750 KiB
		// of it is free.
		if (Runtime.getRuntime().totalMemory() > 4 * 1024 * 1024
				&& Runtime.getRuntime().freeMemory() < 750 * 1024) {
			CoolpadIMELog.i("@@@ freeMEM = " + Runtime.getRuntime().freeMemory());
			Runtime.getRuntime().gc();
			CoolpadIMELog.i("@@@  gc freeMEM = "
					+ Runtime.getRuntime().freeMemory());
		}
	}

}
