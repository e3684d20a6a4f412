package com.jalvito.darts.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Tools
{
	public static class Size
	{
		public int width;
		public int height;
		
		public static Size SizeMake(int width, int height)
		{			
			Size size = new Size();
			size.width = width;
			size.height = height;			
			return size;
		}
	}
	
	/**
	 * Target box for saved images. ImageExpectedSize fits the longer side to 1024.
	 */
	private static final Size expectedSize = Size.SizeMake(1024, 1024);
	
	/**
	 * Keeps the aspect ratio and divides both sides by the larger ratio. For example, 3000x2000
	 * gives ratios 2.93 and 1.95, so the result is 1024x683. Smaller images are enlarged: 512x256
	 * gives 1024x512.
	 */
	public static Size ImageExpectedSize(Bitmap bitmap)
	{
		Size scaledSize = Size.SizeMake(0, 0);
		
		// Calculate ratio
		float widthRatio = (float)bitmap.getWidth() / expectedSize.width;
		float heightRatio = (float)bitmap.getHeight() / expectedSize.height;
		
		// For any bitmap with positive sides both ratios are above zero, so only the final branch
		// runs.
		if (widthRatio <= 0 && heightRatio <= 0)
		{
			// Keep original size
			scaledSize.width = bitmap.getWidth();
			scaledSize.height = bitmap.getHeight();
		}
		else if (widthRatio > 0 && heightRatio <= 0)
		{
			// Scale by width ratio
			scaledSize.width = Math.round(bitmap.getWidth() / widthRatio);
			scaledSize.height = Math.round(bitmap.getHeight() / widthRatio);
		}
		else if (widthRatio <= 0 && heightRatio > 0)
		{
			// Scale by height ratio
			scaledSize.width = Math.round(bitmap.getWidth() / heightRatio);
			scaledSize.height = Math.round(bitmap.getHeight() / heightRatio);
		}
		else
		{
            if (widthRatio > heightRatio)
            {
    			// Scale by the larger (width) ratio
    			scaledSize.width = Math.round(bitmap.getWidth() / widthRatio);
    			scaledSize.height = Math.round(bitmap.getHeight() / widthRatio);    			
            }
            else
            {
    			// Scale by the larger (height) ratio
    			scaledSize.width = Math.round(bitmap.getWidth() / heightRatio);
    			scaledSize.height = Math.round(bitmap.getHeight() / heightRatio);            
            }
		}
		
		return scaledSize;
	}
	
	/**
	 * Returns the absolute path of the saved PNG, or "" if decoding or writing failed. The file
	 * keeps the given name even though it is PNG data.
	 */
	public static String SaveFileToApp(File sourceFile, String fileName, Activity currentActivity, boolean delete)
	{
		String result = "";
		
  		// Copy data from location to application storage
  		Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());		
  		
  		if (bitmap != null)
  		{
  			// Application image folder
  			String PATH_HOME = currentActivity.getFilesDir().getAbsolutePath() + "/Image/";			
  			
  			// Create folder
  			new File(PATH_HOME).mkdirs();

  			File destFile = new File(PATH_HOME, fileName);
  			
  			OutputStream fOut = null;
  			try
  			{
  				fOut = new FileOutputStream(destFile);  				
  				// The output stream is opened before scaling, so a scaling error can leave an
  				// empty destination file.
  				Size expectedSize = Tools.ImageExpectedSize(bitmap);
  				bitmap = Bitmap.createScaledBitmap(bitmap, expectedSize.width, expectedSize.height, true);
  				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
  				fOut.flush();
  				result = destFile.getAbsolutePath();
  			}
  			catch (FileNotFoundException e)
  			{
  				e.printStackTrace();
  			}
  			catch (IOException e)
  			{
  				e.printStackTrace();
  			}
  			finally
  			{
  				try
  				{
  					if (fOut != null)
  						fOut.close();
  				}
  				catch (IOException e)
  				{
  					e.printStackTrace();
  				}
  			}
  		}
  		
  		// Runs only when the copy was saved, so a failed copy keeps the source. The parent folder
  		// is removed only if it is empty, as File.delete does not remove non-empty directories.
  		if (delete && result.length() > 0)
  		{
  			// Delete old file
  			sourceFile.delete();
  			sourceFile.getParentFile().delete();	
  		}
  		
  		return result;
	}
}
