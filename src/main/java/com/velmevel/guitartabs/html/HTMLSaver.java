/*
 * Writes an HTML export into the app's external files folder under GuitarTabsX/exported_html.
 * prepareExportFolder first clears any earlier export, then points _homeDir at an ExportedSongs
 * folder and _tabsDir at its tabs subfolder. save then puts each song page into _tabsDir, and
 * saveIndex puts index.html into _homeDir. If save runs without that preparation, getPathForSave
 * falls back to selectHomeDir, where both fields name exported_html itself. makeName builds the
 * song name that HtmlIndex uses in its ./tabs/<name>.html links.
 */
package com.velmevel.guitartabs.html;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HTMLSaver
{
	StringBuilder _html = null;
	
	public HTMLSaver()
	{
		clear();
	}

	void clear()
	{
		_html = null;
	}
	
	/**
	 * Writes txt as UTF-8 bytes. Null or empty text, a null stream or a failed encoding write
	 * nothing. Write errors are printed and thrown on.
	 */
	private void writeText(OutputStream stream, String txt) throws IOException
	{
		if (txt == null) return;
		if (stream == null) return;
		if (txt.length() <= 0) return;
		byte[] bytes = null;
		try
		{
			bytes = txt.getBytes("UTF-8");
		}
		catch (Throwable e){}
		if (bytes == null) return;
		try
		{
			stream.write(bytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
	}


	static final String HTML_FOLDER = "exported_html";
	
	/**
	 * _homeDir is the folder for index.html and _tabsDir the folder for song pages; both stay null
	 * until a folder on mounted storage is chosen.
	 */
	String _homeDir = null;
	String _tabsDir = null;

	/**
	 * Resets both folders first. Only when external storage is mounted does it create GuitarTabsX
	 * and its exported_html child, one level at a time, and use that folder for both fields.
	 * Otherwise both stay null, which getPathForSave and prepareExportFolder report as failure.
	 */
	private void selectHomeDir(Context context)
	{
		_homeDir = null;
		_tabsDir = null;
		String savState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(savState))
		{
			String path = context.getExternalFilesDir(null).getAbsolutePath() + "/GuitarTabsX";
			File filed = new File(path);
			if (!filed.exists())
				filed.mkdir();
			path = path + "/";
			path = path + HTML_FOLDER;
			filed = new File(path);
			if (!filed.exists())
				filed.mkdir();
			_homeDir = path;
			_tabsDir = _homeDir;
			return;
		}
	}
	
	public boolean prepareExportFolder(Context context)
	{
		// Clearing runs before the folders are chosen, so pages from an earlier export are gone
		// before new ones are written.
		ZipMakerHTML.clearHTMLExportFilesAndFolder(context);
		selectHomeDir(context);
		if (_homeDir == null) return false;

		// rename _homeDir for exported files
		
		String exportedFiles = _homeDir + "/ExportedSongs";
		File dir = new File(exportedFiles);
		// A plain file that already holds the folder name is deleted and replaced by a directory,
		// so later writes into it can land.
		if (!dir.exists()) 
			dir.mkdir();
		else if (!dir.isDirectory())
		{
			dir.delete();
			dir.mkdir();
		}
		_homeDir = exportedFiles;

		// prepare tabs folder

		String path = _homeDir + "/tabs";
		File filed = new File(path);
		if (!filed.exists())
			filed.mkdir();
		else if (!filed.isDirectory())
		{
			filed.delete();
			filed.mkdir();
		}
		_tabsDir = path;
		return true;
	}

	/**
	 * Returns _tabsDir plus fileName and deletes any file already at that path; for example
	 * "a.html" after prepareExportFolder gives .../exported_html/ExportedSongs/tabs/a.html.
	 */
	protected String getPathForSave(Context context, String fileName)
	{
		if (fileName == null) return null;
		if (_tabsDir == null)
		{
			selectHomeDir(context);
			if (_tabsDir == null)
				return null;
		}
		String path = _tabsDir + "/" + fileName;
		File file = new File(path);
		if (file.exists())
			file.delete();
		return path;
	}
	
	/**
	 * Unlike getPathForSave, this does not choose a folder itself; with _homeDir unset it returns
	 * null.
	 */
	protected String getPathForSaveIndex()
	{
		if (_homeDir == null) return null;
		String path = _homeDir + "/index.html";
		File file = new File(path);
		if (file.exists())
			file.delete();
		return path;
	}
	
	/**
	 * Any existing file is deleted and recreated, so each save replaces the old contents rather
	 * than appending to them.
	 */
	private OutputStream getStreamForSave(Context context, String fullPath) throws IOException
	{
		File file = new File(fullPath);
		if (file.exists())
			file.delete();
		OutputStream outputStream;
		file.createNewFile();
		outputStream = new FileOutputStream(file);
		return outputStream;
	}
	
	/**
	 * Returns the written path, or null on null input, no folder or a failed open or write.
	 */
	protected String save(Context context, String htmlData, String fileName)
	{
		if (fileName == null) return null; 
		if (htmlData == null) return null;
		String fullPath = getPathForSave(context, fileName);
		if (fullPath == null) return null;
		OutputStream stream = null;
		try
		{
			stream = getStreamForSave(context, fullPath);
			if (stream == null) return null;
			writeText(stream, htmlData);
		}
		catch (Throwable e)
		{
			fullPath = null;
		}
		try
		{
			stream.flush();
			stream.close();
		}
		catch (Throwable e){}
		return fullPath;
	}
	
	/**
	 * Same flow as save, but into _homeDir. Null htmlData still leaves an empty index.html,
	 * because the file is created before writeText returns without writing.
	 */
	protected String saveIndex(Context context, String htmlData)
	{
		String fullPath = getPathForSaveIndex();
		if (fullPath == null) return null;
		OutputStream stream = null;
		try
		{
			stream = getStreamForSave(context, fullPath);
			if (stream == null) return null;
			writeText(stream, htmlData);
		}
		catch (Throwable e)
		{
			fullPath = null;
		}
		try
		{
			stream.flush();
			stream.close();
		}
		catch (Throwable e){}
		return fullPath;
	}
	
	public void saveToPath(Context context, String htmlData, String path)
	{
		if (path == null) return;
		OutputStream stream = null;
		try
		{
			stream = getStreamForSave(context, path);
			if (stream == null) return;
			writeText(stream, htmlData);
		}
		catch (Throwable e){}
		try
		{
			stream.flush();
			stream.close();
		}
		catch (Throwable e){}
	}
	
	/**
	 * Builds a name from the artist, an underscore, the title and an instrument suffix. The title
	 * is cut to 22 characters and becomes "Unknown" if null or empty; an artist longer than 20
	 * characters is cut to its first 18. Skip characters become underscores in both parts, while
	 * brackets and braces are dropped from the title only. Example: artist "The Band", title
	 * "Hello World (Live)", instrument 1 gives "The_Band_Hello_World_Live_bass".
	 */
	static String makeName(String title, String artist, int instrumentId)
	{
		final int MAX_ARTIST_LEN  = 20;
		
		if (title != null) 
		{ 
			if (title.length() > 22)
				title = title.substring(0, 22);
		}
		else
			title = "";

		if (artist != null)
		{
			if (artist.length() > MAX_ARTIST_LEN)
				artist = artist.substring(0, MAX_ARTIST_LEN - 2);
		}
		else
			artist = "";
		
		if (title.length() <= 0) 
			title = "Unknown";
		
		StringBuilder nameBuilder = new StringBuilder();

		int i;
		int len;
		
		// Artist
		
		len = artist.length();
		if (len > 0)
		{
			for (i = 0; i < len; i++)
			{
				char ch = artist.charAt(i);
				if (isSkipChar(ch)) 
					nameBuilder.append("_");
				else
					nameBuilder.append(ch);
			}
		}
		
		// The separator is added even for an empty artist, so a null artist gives a name starting
		// with "_".
		nameBuilder.append("_");

		// Song
		
		len = title.length();
		if (len > 0)
		{
			for (i = 0; i < len; i++)
			{
				char ch = title.charAt(i);
				if (isSkipChar(ch)) 
					nameBuilder.append("_");
				else if (!isDeleteChar(ch))
					nameBuilder.append(ch);
			}
		}
		
		// instrument
		
		if (instrumentId == 1)
			nameBuilder.append("_bass");
		else if (instrumentId == 2)
			nameBuilder.append("_uke");
		else if (instrumentId == 3)
			nameBuilder.append("_banjo");
		else if (instrumentId == 4)
			nameBuilder.append("_cigar");
		
		// Ids outside 1 to 4, such as 0, leave the name without an instrument suffix.
		return nameBuilder.toString();
	}
	
	static private boolean isDeleteChar(char ch)
	{
		if (ch == '(') return true;
		if (ch == ')') return true;
		if (ch == '{') return true;
		if (ch == '}') return true;
		return false;
	}
	
	/**
	 * Whitespace, several punctuation marks, both quote kinds and the slash map to underscores;
	 * mapping the slash keeps the name to one path segment.
	 */
	static private boolean isSkipChar(char ch)
	{
		if (ch == ' ') return true;
		if (ch == '\n') return true;
		if (ch == '\t') return true;
		if (ch == '.') return true;
		if (ch == ':') return true;
		if (ch == '\'') return true;
		if (ch == '"') return true;
		if (ch == '?') return true;
		if (ch == '!') return true;
		if (ch == ',') return true;
		if (ch == '/') return true;
		return false;		
	}
	
}
