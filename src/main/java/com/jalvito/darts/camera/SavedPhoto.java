/*
 * Keeps an index of saved photos as a JSON file, Image/content.txt in the app's internal files
 * folder, that maps each image name to an object holding its stored path under "KEY PATH".
 * ListAllPhoto reads the index and first creates it as "{}" if it is absent. AddRecord and
 * DeletePhoto each read the whole index, change one entry and write it all back through
 * SaveJsonStringToFile. EditPhotoWithName looks up a path in the index and redraws that image in
 * place. PATH_HOME is shared, but it is reset from the given activity on each path through these
 * methods, so no call order is needed.
 */
package com.jalvito.darts.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedPhoto
{	
	private static final String KEY_PATH = "KEY PATH";
	private static String PATH_HOME = "";
	private static String PATH_CONTENT = "content.txt";
	
	/**
	 * Returns true once the index holds jsonString; a failed write leaves the old index whole.
	 */
	private static boolean SaveJsonStringToFile(String jsonString, Activity currentActivity)
	{
		boolean result = false;
		
		PATH_HOME = currentActivity.getFilesDir().getAbsolutePath() + "/Image/";			
			
		// Create folder
		new File(PATH_HOME).mkdirs();
		
		// Content: {"imageName" : {"KEY PATH" : path}, ...}
		File destFile = new File(PATH_HOME, PATH_CONTENT);		
		// Written here first, and put in the index's place only once complete
		File tempFile = new File(PATH_HOME, PATH_CONTENT + ".tmp");
		
		FileOutputStream fos = null;
		Writer out = null;
		try 
		{
			fos = new FileOutputStream(tempFile);
			out = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			out.write(jsonString);
			// Closed before the rename so all buffered text reaches the temporary file; a write
			// error throws here and skips the rename.
			out.close();
			
			// Delete file
			if (destFile.exists())
			{
				destFile.delete();
			}
			// True only when the rename succeeds; any exception above leaves result false.
			result = tempFile.renameTo(destFile);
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
				if (out != null)
					out.close();
				if (fos != null)
					fos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	protected static boolean AddRecord(String name, String path, Activity currentActivity)
	{
		boolean result = false;
		
		// Trim surrounding whitespace from name
		name = name.trim();		
		
		// Check name and path		
		if (path == null || path.isEmpty() || name == null || name.isEmpty())
		{
			// An empty or missing name or path is rejected before the index is read or changed.
			return result;
		}		
		
		try
		{
			// Use JSON to recreate content
			JSONObject json = new JSONObject(ListAllPhoto(currentActivity));
			
			// Create sub object contain key and value
			JSONObject child = new JSONObject();
			child.put(KEY_PATH, path);
			
			// Add to key and value
			json.put(name, child);
			
			// Because put above replaces an existing key, adding a duplicate name keeps only its
			// latest path.
			result = SaveJsonStringToFile(json.toString(), currentActivity);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}		
		
		return result;
	}
	
	public static String ListAllPhoto(Activity currentActivity)
	{
		// Stays empty if reading fails. Callers then pass "" to JSONObject, which throws
		// JSONException, so they change nothing.
		String result = "";
		
		PATH_HOME = currentActivity.getFilesDir().getAbsolutePath() + "/Image/";			
		
		// Create folder
		new File(PATH_HOME).mkdirs();
		
		// Content: {"imageName" : {"KEY PATH" : path}, ...}
		File destFile = new File(PATH_HOME, PATH_CONTENT);
		
		// Check if file isn't exists
		if (!destFile.exists())
		{
			// Seeds a missing index so that a first call parses {} rather than failing.
			SaveJsonStringToFile("{}", currentActivity);
		}
		
		// If file exists, read its content
		if (destFile.exists())
		{
			FileInputStream fin = null;
			try
			{
				fin = new FileInputStream(destFile);
				
				FileChannel fc = fin.getChannel();
				// Maps the whole file read-only and decodes it as UTF-8, the same encoding the
				// writer uses.
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				result = Charset.forName("UTF-8").decode(bb).toString();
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
					if (fin != null)
						fin.close();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	public static void EditPhotoWithName(String objectName, String name, float x, float y, float scale, float rotation, Activity currentActivity)
	{
		try
		{
			JSONObject json = new JSONObject(ListAllPhoto(currentActivity));
			// An unknown name makes get throw JSONException, which is caught below, so nothing is
			// drawn or written.
			JSONObject child = (JSONObject)json.get(name);
			String path = child.getString(KEY_PATH);			
			
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			// The canvas is square and sized by the source height. For example, a 1024x768 image
			// gives a 768x768 canvas, so with no transform its rightmost 256 columns fall outside
			// it.
			Bitmap scaledBitmap = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.RGB_565);
			Canvas sticker = new Canvas(scaledBitmap);
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// The rotation about the origin applies first, then the scale; the draw offset x,y
			// passes through both.
			matrix.postScale(scale, scale);
			sticker.setMatrix(matrix);
			Paint paint = new Paint(Paint.DITHER_FLAG);
			sticker.drawBitmap(bitmap, x, y, paint);
						
			OutputStream fOut = null;
			try
			{
				fOut = new FileOutputStream(new File(path));
				// Whatever the source size, the result is written as a 512x512 PNG over the same
				// path, keeping the file's name.
				scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, 512, 512, true);
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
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
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void DeletePhoto(String name, Activity currentActivity)
	{
		String jsonstring = ListAllPhoto(currentActivity);
		
		JSONObject json;
		try
		{
			json = new JSONObject(jsonstring);
			
			// Removing a name that is not in the index changes nothing, but the index is still
			// rewritten.
			json.remove(name);
			
			SaveJsonStringToFile(json.toString(), currentActivity);
		} 
		catch (JSONException e)
		{			
			e.printStackTrace();
		}		
	}
}
