/*
 * Helpers for image Uris. They read orientation, display name and size from MediaStore through the
 * content resolver, and file-scheme Uris take name and size straight from the path. A changed
 * BitmapImage is written as a quality-100 JPEG under the external storage Pictures folder. File
 * names are split into base name and extension.
 */
package com.lantania.resizemypic.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.lantania.resizemypic.image.BitmapImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils
{
	private static final String TAG = Utils.class.getName();

	public static float getOrientation(Context ctx, Uri uri)
	{
		String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
		Cursor cursor = ctx.getContentResolver().query(uri, projection,
				null, null, null);
		float result = 0;

		// A value is read only when exactly one row comes back. Otherwise the method logs and
		// returns 0.
		if (cursor.getCount() == 1)
		{
			cursor.moveToFirst();
			result = cursor.getFloat(0);
		} 
		else
		{
			Log.w(TAG, "Orientation not defined");
		}
		cursor.close();
		return result;
	}

	public static String getNameFromUri(Context context, Uri uri)
	{
		String result = "";
		// File-scheme Uris skip the resolver query and use the last path segment as the name.
		if (uri.getScheme().equals("file"))
		{
			result = uri.getLastPathSegment();
		} 
		else
		{
			String[] projection = { MediaStore.Images.ImageColumns.DISPLAY_NAME };
			Cursor cursor = context.getContentResolver().query(uri, projection,
					null, null, null);

			if (cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				result = cursor.getString(0);
			} 
			else
			{
				Log.w(TAG, "BitmapImage name not found");
				result = "";
			}
			cursor.close();
		}

		return result;
	}

	public static float getSizeFromUri(Context context, Uri uri)
	{
		float result = 0;
		// For file Uris the size is the file length in bytes, taken from the path.
		if (uri.getScheme().equals("file"))
		{
			File file = new File(uri.getPath());
			result = file.length();
		} 
		else
		{
			String[] projection = { MediaStore.Images.ImageColumns.SIZE };
			Cursor cursor = context.getContentResolver().query(uri, projection,
					null, null, null);

			if (cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				result = cursor.getFloat(0);
			} 
			else
			{
				Log.w(TAG, "BitmapImage res not found");
				result = 0;
			}
			cursor.close();
		}

		return result;
	}

	public static String saveBitmap(BitmapImage image, String baseName)
	{
		String path = "";
		// Only images flagged as changed are encoded and written.
		if (image.isChanged())
		{
			Bitmap final_bitmap = image.getBitmap();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole JPEG is buffered in memory before any file is opened.
			final_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

			String[] file_name = { Environment.getExternalStorageDirectory()
					.toString(), "Pictures", baseName };
			// Joins the parts into a path of the form external-dir/Pictures/baseName.
			path = TextUtils.join(File.separator,	file_name);
			File f = new File(path);

			try
			{
				// If the file already exists, this does nothing and the stream below overwrites
				// it.
				f.createNewFile();
				FileOutputStream fo = new FileOutputStream(f);
				try
				{
					fo.write(bytes.toByteArray());
				}
				finally
				{
					// The stream is closed even when the write throws.
					fo.close();
				}
			} 
			catch (IOException e)
			{
				// I/O failures are rethrown unchecked, with the path in the message.
				throw new RuntimeException("Could not save " + path, e);
			}
			// Returns a file URI string, or "" when the image is unchanged. A failed save throws.
			path = "file:///" + path;
		}
		return path;
	}

	public static String getName(String name)
	{
		// Strips only the last extension: "photo.v1.jpg" becomes "photo.v1", and names without a
		// dot are unchanged.
		return name.replaceFirst("[.][^.]+$", "");
	}

	public static String getExtenstion(String name)
	{
		String ext = "";
		int i = name.lastIndexOf('.');

		// Requiring i > 0 makes names with no dot, or only a leading dot such as ".nomedia",
		// return "". "a.b.jpg" gives "jpg".
		if (i > 0)
			ext = name.substring(i + 1);
		return ext;
	}
}
