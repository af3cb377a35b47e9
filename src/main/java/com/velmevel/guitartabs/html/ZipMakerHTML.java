/*
 * Packs an exported HTML folder into one zip at GuitarTabsX/exported_zip/songsAsWebPage.zip in the
 * app's external files folder, then asks the media scanner to index it. A static helper also
 * removes earlier export output. archive makes a fresh instance and calls zip, which opens the
 * stream (startZip), walks the folder recursively (addFolderToZIP, compress, writeStream) and
 * closes it (closeZip). The open stream, the zip's path and a 2048-byte copy buffer belong to the
 * instance, so one instance serves one archive at a time.
 */
package com.velmevel.guitartabs.html;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipMakerHTML
{
	static final int BUF_SIZE = 2048;
	
	ZipOutputStream _zipStream = null;
	String _filePath = null;
	byte[] _buffer = new byte[BUF_SIZE];

	/**
	 * Returns the zip's full path, or null if zip reported failure or anything threw.
	 */
	public static String archive(Context context, String dirPath)
	{
		try
		{
			ZipMakerHTML maker = new ZipMakerHTML();
			boolean zipOK= maker.zip(context, dirPath);
			if (zipOK) 
				return maker._filePath;
		}
		catch (Throwable e){}
		return null;
	}
	
	/**
	 * The zip is closed before the media scan so the scanned file is complete. Returns false for a
	 * null path, a zip that cannot be opened, written or closed, a missing or empty folder, or any
	 * Throwable.
	 */
	public boolean zip(Context context, String dirPath)
	{
		if (dirPath == null) return false;
		boolean ok = false;
		
		try
		{
			File folderToZip = new File(dirPath);
			if (!startZip(context)) return false;
			ok = addFolderToZIP(folderToZip, "");
			if (!closeZip()) ok = false;
			if (ok)
				notifyMTP(_filePath, context);
		}
		catch (Throwable e) {ok = false;}
		return ok;
	}

	
	/**
	 * Entry names are relative: parentOfRoot plus the file name, with each sub folder adding
	 * "name/". Example: root/tabs/song.html becomes entry "tabs/song.html". Returns false for a
	 * missing, unlistable or empty root, or a file that could not be added. Results from sub
	 * folders are not checked.
	 */
	private boolean addFolderToZIP(File root, String parentOfRoot) throws IOException
	{
		if (root == null) return false;
		if (!root.exists()) return false;
		if (!root.isDirectory()) return false;
		String[] list = root.list();
		if (list == null) return false;
		int len = list.length;
		if (len <= 0) return false;
		String path = root.getPath() + "/";
		String cur, item;
		File f;
		int i;
		for (i = 0; i < len; i++)
		{
			cur = list[i];
			if (cur == null) continue;
			item = path + cur;
			f = new File(item);
			if (f.exists())
			{
				if (f.isDirectory())
					addFolderToZIP(f, parentOfRoot + cur + "/");
				else if (!compress(item, parentOfRoot))
					return false;
			}
		}
		return true;
	}

	/**
	 * Uses deflate at level 5; _filePath is recorded while the file stream is opened. Returns
	 * false when storage is not mounted or opening fails.
	 */
	private boolean startZip(Context context)
	{
		try
		{
			FileOutputStream fstr = getFileStreamForSave(context);
			if (fstr == null) return false;

			BufferedOutputStream bfstr = new BufferedOutputStream(fstr);
			_zipStream = new ZipOutputStream(bfstr);
			_zipStream.setMethod(ZipOutputStream.DEFLATED);
			_zipStream.setLevel(5);
			return true;
		}
		catch (Throwable e)
		{
			closeZip();
		}
		return false;
	}

	/**
	 * finish writes the zip's closing directory before the stream closes. Nulling the field makes
	 * a repeated call a no-op, and with no stream open the method returns true.
	 */
	private boolean closeZip()
	{
		try
		{
			if (_zipStream != null)
			{
				_zipStream.finish();
				_zipStream.close();
				_zipStream = null;
			}
			return true;
		}
		catch (Throwable e) {}
		return false;
	}

	/**
	 * Any earlier zip at the fixed path is deleted and recreated, so each run overwrites the last
	 * one.
	 */
	private FileOutputStream getFileStreamForSave(Context context) throws IOException
	{
		String savState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(savState)) return null;
		 
		String path = context.getExternalFilesDir(null).getAbsolutePath() + "/GuitarTabsX";
		File filed = new File(path);
		if (!filed.exists())
			filed.mkdir();
		path = path + "/";
		path = path + "exported_zip";
		filed = new File(path);
		if (!filed.exists())
			filed.mkdir();

		path = path + "/";
		path = path + "songsAsWebPage.zip";
		
		File file = new File(path);
		_filePath = path;
		
		if (file.exists())
			file.delete();
		
		file.createNewFile();
		return new FileOutputStream(file);
	}
	
	
	/**
	 * Removes the ExportedSongs tree under exported_html and tries to delete exported_zip with a
	 * single File.delete. It does nothing when storage is not mounted or GuitarTabsX is missing,
	 * and it ignores any Throwable.
	 */
	public static void clearHTMLExportFilesAndFolder(Context context) 
	{
		try
		{
			String savState = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(savState)) return;
	 
			File filed;
			
			String path = context.getExternalFilesDir(null).getAbsolutePath() + "/GuitarTabsX";
			filed = new File(path);
			if (!filed.exists()) 
				return;

			String pathZip = path + "/exported_zip";
			
			filed = new File(pathZip);
			if (filed.exists())
			{
				filed = new File(pathZip);
				if (filed.exists())
					filed.delete();
			}
			
			
			String pathHtml = path + "/exported_html";
			
			filed = new File(pathHtml);
			if (filed.exists())
			{
				String pathExSites = pathHtml + "/ExportedSongs";
				filed = new File(pathExSites);
				if (filed.exists())
				{
					deleteFolder(filed);
				}
			}
		}
		catch (Throwable e) {}
	}

	
	private boolean createZIPfolder(String name) 
	{
		if (_zipStream == null) return false;
		try
		{
			ZipEntry folder = new ZipEntry(name);
			_zipStream.putNextEntry(folder);
			_zipStream.closeEntry();
			_zipStream.flush();
			return true;
		}
		catch (Throwable e) {return false;}
	}

	/**
	 * The entry name is folderName plus the file's own name, or just the name at the root. The
	 * input is closed in finally even when copying fails, and any Throwable, including one from
	 * closeEntry, gives false.
	 */
	private boolean compress(String addFileName, String folderName) throws IOException
	{
		if (_zipStream == null) return false;
		try
		{
			FileInputStream fstr = null;
			BufferedInputStream bfstr = null;
			File file = new File(addFileName);
			fstr = new FileInputStream(file);
			bfstr = new BufferedInputStream(fstr);
			String fileSubName = file.getName();
			if (folderName == null) folderName = "";
			if ((folderName.length() > 0)) 
			{
				fileSubName = folderName + file.getName();
			}
			try
			{
				ZipEntry entry = new ZipEntry(fileSubName);
				_zipStream.putNextEntry(entry);
				writeStream(bfstr);
			}
			finally
			{
				bfstr.close();
			}
			_zipStream.closeEntry();
			return true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies until read returns -1; all copies share _buffer, so calls on one instance must not
	 * overlap.
	 */
	private void writeStream(BufferedInputStream bfstr) throws IOException 
	{
		int count;

		while ((count = bfstr.read(_buffer, 0, BUF_SIZE)) >= 0) 
		{
			_zipStream.write(_buffer, 0, count);
		}
		_zipStream.flush();
	}

	/**
	 * Children are deleted before the folder itself, because File.delete removes a directory only
	 * once it is empty. A path that is not a directory, or whose listing fails, is deleted
	 * directly.
	 */
	private static void deleteFolder(File root)
	{
		if (root == null) return;
		if (!root.isDirectory())
		{
			root.delete();
			return;
		}
		String[] list = root.list();
		if (list == null) 
		{
			root.delete();
			return;
		}
		
		
		int len = list.length;
		String path = root.getPath() + "/";
		File f;
		String cur, item;
		int i;
		for (i = 0; i < len; i++)
		{
			cur = list[i];
			if (cur == null) continue;
			item = path + cur;
			f = new File(item);
			if (f.exists())
			{
				if (f.isDirectory())
					deleteFolder(f);
				else
					f.delete();
			}
		}
		root.delete();
	}
	
	private String getFileFolder(Context context)
	{
		try
		{
			String savState = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(savState)) return null;
	 
			String path = context.getExternalFilesDir(null).getAbsolutePath() + "/GuitarTabsX";
			path = path + "/exported_html";
			path = path + "/ExportedSongs";
			return path;
		}
		catch (Throwable e) {}
		return null;
	}
	
	
	/**
	 * Passes the single path to MediaScannerConnection.scanFile with no MIME type or callback, so
	 * the call returns without waiting for the scan.
	 */
	private void notifyMTP(String fullpath, Context context)
	{
		if (fullpath == null) return;
		try
		{
			String[] paths = new String[1];
			paths[0] = fullpath;
			MediaScannerConnection.scanFile(context, paths, null, null);
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
}
