/*
 * Keeps an in-memory list of named beat loops, sorted by name ignoring case and backed by one text
 * file per beat. When external storage is mounted, the files live in a SoundGenerator folder under
 * the app's external files directory; otherwise they are in internal app storage. reload clears
 * the list, adds preloaded beats, then parses every file in the folder with BeatReader and merges
 * each result through addBeat. saveBeat and removeBeat change a file and then call reload, so the
 * list is rebuilt from storage after each change. Failures are caught inside, so callers get
 * false, -1, empty strings or null instead of exceptions.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.os.Environment;

import com.velmevel.guitartabs.Player.EditLoop;
import com.velmevel.guitartabs.Player.EditTakt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public class DataManager
{
  /**
   * Appended to the lower-cased, underscore-joined beat name to form the file name.
   */
  public  static final String FILE_EXT = ".snd.txt";
  private static final String FOLDER = "SoundGenerator";

  /**
   * Line prefixes of the beat text format. Each drum prefix is padded to eight characters.
   */
  protected static final String CMD_BAR    = "Bar:";
  protected static final String CMD_NAME   = "Name:";
  protected static final String CMD_HIHAT  = "HI-HAT: ";
  protected static final String CMD_CRASH  = "CRASH : ";
  protected static final String CMD_RIDE   = "RIDE  : ";
  protected static final String CMD_SNARE  = "SNARE : ";
  protected static final String CMD_KICK   = "KICK  : ";
  
  
  /**
   * Ordered by BeatData.compare, with one entry per name ignoring case. getBeat and getBeatName
   * index into this order.
   */
  private ArrayList<BeatData> _data = new ArrayList<DataManager.BeatData>();
  
  public void reload(Context context)
  {
    _data.clear();
    addPreloadedBeats();
    loadBeats(context);
  }
      
  public void loadBeats(Context context)
  {
    try 
    {
      String ff = getFilesFolder(context);
      
      File f = null;
      
      // When external storage is not mounted, the folder is the internal files directory.
      if (ff != null) f = new File(ff);
      else f = context.getFilesDir();
      
      if (f == null) return;
      // A folder that does not exist yet means there are no saved beats, so the list holds only
      // preloaded entries.
      if (!f.exists()) return;
      
      String[] files = f.list();
      if (files == null) return;
    
      for(String file : files)
      {
    	// Each file is loaded on its own. A file that fails to read or parse is skipped by
    	// loadBeat's catch.
    	loadBeat(context, file);
      }  
    } 
    catch(Throwable t) {}
  }
  
  public void loadBeat(Context context, String file)
  {
    if (file == null) return;
      
    try 
    {
   	  // getStreamForLoad reads the external file if it exists, otherwise the internal file of the
   	  // same name.
   	  InputStream is = getStreamForLoad(context, file);
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader reader = new BufferedReader(isr);
      
      try
      {
        String line = reader.readLine();
     
        BeatReader beatReader = new BeatReader();
        
        while (line != null)
        {              
          beatReader.handleLine(line);
          line = reader.readLine(); 
        }
        
        // The last bar has no following Bar: line to close it, so finalizeBar commits it after the
        // loop.
        beatReader.finalizeBar();
        // A file with no Bar: line yields no beat and is not added.
        if (beatReader._beat != null)
        {
          // The file name found on disk is kept, not one generated from the beat name.
          addBeat(beatReader._beat, file);
        }          
      }
      finally
      {
        reader.close();
        isr.close();
      }

    }
    catch(Throwable t) {}	  
  }
  
  public boolean saveBeat(Context context, EditLoop beat)
  {
    if (beat == null) return false;
    
    try 
    {
 	  // Entries match by name ignoring case, so saving a loop with an existing name writes to that
 	  // entry rather than adding a new one.
 	  int idx = findBeatIndex(beat); 
      
	  BeatData bd;
      
      if (idx < 0)
      {
        bd = new BeatData(beat);
      }
      else
      {
        bd = _data.get(idx);
        bd._beat = beat;
        bd.generateFileName();
      }
      
      OutputStream os = getStreamForSave(context, bd.getFileName());
      if (os == null) return false;
      
      OutputStreamWriter writer = null;
      
      try
      {
        writer = new OutputStreamWriter(os);
        
        writer.write("\n");
        writeBeatData(writer,  beat); 
      }
      finally
      {
        // The inner finally closes os even if flushing or closing the writer throws.
        try { writer.flush(); writer.close(); } finally { os.close(); }
      }
      
      // Reloading re-reads every file, so the list picks up the saved beat from storage.
      reload(context);
      return true;
	}
	catch(Throwable t) {}  
    
    return false;
  }

  private void writeBeatData(OutputStreamWriter writer, EditLoop beat) throws IOException
  {
    writer.write(CMD_NAME + beat.getName() + "\n");
    
    writer.write("\n");
  }
  
  private void writeTakt(OutputStreamWriter writer, EditTakt takt, String name) throws IOException
  {
	if (takt == null) return;
	 
	if (name == null) name = ""; 
	writer.write(CMD_BAR + name + "\n");
	
	writer.write("\n");
  }
  
  public int findBeatIndex(EditLoop beat)
  {
    if (beat == null) return -1;
      
    try 
    {
      // A temporary BeatData is built only to reuse its name comparison. The first match ignoring
      // case is returned.
      BeatData bd = new BeatData(beat);
    
      int cnt = _data.size();
      
      for(int i=0; i<cnt; i++)
      {
    	BeatData b = _data.get(i);
    	if (b == null) continue;
    	int cmp = b.compare(bd);
    	if (cmp == 0) return i;
      }
    } 
	catch(Throwable t) {}  
    
    return -1;
  }
  
  public void addBeat(EditLoop beat, String file)
  {
    if (beat == null) return;
    
    try 
    {
      BeatData bd = new BeatData(beat);
      if (file != null) bd._fileName = file;
    
      // keep the list sorted by name
      int pos = -1;
      int cnt = _data.size();
      
      for(int i=0; i<cnt; i++)
      {
    	BeatData b = _data.get(i);
    	if (b == null) continue;
    	int cmp = b.compare(bd);
    	// A name equal ignoring case replaces the stored loop in place. The old file name is kept
    	// unless a new one is given.
    	if (cmp == 0)
        {
    	  b._beat = bd._beat;
    	  if (file != null) b._fileName = file;
    	  return; 
    	} 
        else if (cmp > 0)
        {
          // The first entry that sorts after the new name becomes the insertion point. For
          // example, with Alpha and Delta stored, Charlie gets pos 1.
          pos = i;
          break;
        }
      }
      
      // When no entry sorts after the new name, the beat goes at the end.
      if (pos < 0)
      {
        _data.add(bd);
        return;
      }
      else
      {
        _data.add(pos, bd);
        return;  
      }
	} catch(Throwable t) {}  
  }
  
  public EditLoop getBeat(int index)
  {
    // An index out of range returns null instead of throwing.
    if (index < 0) return null;
  
    if (_data == null) return null;
      
    if (index >= _data.size()) return null;
    
    BeatData bd = _data.get(index);
    if (bd == null) return null;
    
    return bd._beat;
  }
  
  public int getBeatsCount()
  {
    if (_data == null) return 0;
    return _data.size();	  
  }
  
  public String getBeatName(int index)
  {
    if (index < 0) return "";
    
    if (_data == null) return "";
      
    if (index >= _data.size()) return "";
    
    BeatData bd = _data.get(index);
    if (bd == null) return "";
    
    return bd.getName();	  
  }

  public void removeBeat(Context context, String beat)
  {
    if (beat == null) return;
    
    try 
    {
      String fname = null;   
      
      int cnt = _data.size();
      
      for(int i=0; i<cnt; i++)
      {
    	BeatData b = _data.get(i);
    	if (b == null) continue; 
    	// This name match is case-sensitive, unlike compare, and the first match wins.
    	if (beat.compareTo(b.getName())==0)
        {
    	  fname = b.getFileName();   
    	  break;
    	}
      }  
      
      if (fname == null) return;
      
      String f = getFilePath(context, fname);
      
      // With no external path, the file is in internal storage and is deleted through the context.
      if (f == null) context.deleteFile(fname);
      else
      {
        File ff = new File(f);
        if (ff.exists()) ff.delete();
      }
    
      reload(context);
    }
    catch(Throwable t) {}  
  }
  
  /**
   * Returns the full external path for a file name, or null when external storage is not mounted.
   * For example, beat.snd.txt maps to the external files directory plus
   * /SoundGenerator/beat.snd.txt.
   */
  private String getFilePath(Context context, String fileName)
  {
	String sg = null;
	  
	String state = Environment.getExternalStorageState();

	if (Environment.MEDIA_MOUNTED.equals(state)) 
	{
      File path = context.getExternalFilesDir(null);                
	  sg = path.getAbsolutePath() + "/" + FOLDER + "/";
	  return sg + fileName;
    }
	  
    return null;	
  }
  
  private String getFilesFolder(Context context)
  {
	try 
	{
      String state = Environment.getExternalStorageState();

	  if (Environment.MEDIA_MOUNTED.equals(state)) 
	  {
  	
        File path = context.getExternalFilesDir(null);
        return path.getAbsolutePath() + "/" + FOLDER + "/";
	  }
	}
	catch(Throwable t) 
	{
	}
	  
	return null;	
  }
  
  private InputStream getStreamForLoad(Context context, String fileName) throws IOException
  {
    String f = getFilePath(context, fileName);
  	
    if (f != null)
    {
      File file = new File(f);
      // An existing external file is read; otherwise loading falls back to internal storage under
      // the same name.
      if (file.exists())
      {
        file.createNewFile();
        return new FileInputStream(file);
      }
      else
      {
        return context.openFileInput(fileName);
      }
    }
    else
    { 
      return context.openFileInput(fileName);
    }
  }
  
  /**
   * Both branches start from an empty file. An existing external file is deleted and recreated;
   * otherwise the internal file is deleted before it is opened with MODE_PRIVATE.
   */
  private OutputStream getStreamForSave(Context context, String fileName) throws IOException
  {
	String state = Environment.getExternalStorageState();

	if (Environment.MEDIA_MOUNTED.equals(state)) 
	{
      File path = context.getExternalFilesDir(null);
      String sg = path.getAbsolutePath() + "/" + FOLDER;
       
      
      File d = new File(sg);
      // mkdir creates only the SoundGenerator level. Its parent comes from getExternalFilesDir.
      if (!d.exists()) d.mkdir();
      
      sg = sg + "/" + fileName;

      File file = new File(sg);
      if (file.exists()) 
      {
        file.delete();
      }

      
      file.createNewFile();
      return new FileOutputStream(file);
	} 
      
    try 
    {   
      context.deleteFile(fileName);
    }
    catch(Throwable t) {}
      
    return context.openFileOutput(fileName, Context.MODE_PRIVATE);
  }

  
  /**
   * Hook for built-in beats, which reload adds before reading files. Here it adds nothing.
   */
  public void addPreloadedBeats()
  {

  }
  
  /**
   * Pairs a loop with its file name and a name captured when the entry is built.
   */
  public static class BeatData
  {
    protected String _fileName = null;  
    protected EditLoop _beat;
    protected String _name = null;
     
    public BeatData(EditLoop beat)
    {
      _beat = beat;
      // The name is copied once, so replacing _beat later does not change the name used for
      // sorting.
      _name = beat.getName(); 
      _fileName = generateFileName();
    }
      
    public void setFileName(String fileName)
    {
      _fileName = fileName;
    }
    
    public String getFileName()
    {
      return _fileName;
    }
    
    public String getName()
    {
      return _name;
    }

    /**
     * Lower-cases the name with US rules and turns spaces, newlines and tabs into underscores. For
     * example, Rock Beat 1 gives rock_beat_1.snd.txt; a null name gives null.
     */
    public String generateFileName()
    {
      final String bd = getName();
      if (bd == null) return null;
    
      String b = bd.toLowerCase(Locale.US);
 
      b = b.replace(' ', '_');
      b = b.replace('\n', '_');
      b = b.replace('\t', '_');
    
      b += FILE_EXT;
    
      return b;
    }  
    
    public int compare(BeatData bd)
    {
      String b = getName();
      String ob = bd.getName();
    
      // A null name sorts after any named entry.
      if (b == null) return 1;
      if (ob == null) return -1;
    
      return b.compareToIgnoreCase(ob); 
    }
    
  }
  
  /**
   * Line-by-line parser with two states. BASE reads the Name: line until the first Bar: line
   * switches to BAR; in BAR, each Bar: line closes the previous bar and starts a new one.
   */
  protected static class BeatReader
  {
    protected static final int BASE = 0;
    protected static final int BAR = 1;
    
    
    protected int _taktLen = 16;
    protected boolean _taktLenSet = false;
    
    protected EditLoop _beat = null;
    protected int[] _values = new int[16];
    protected EditTakt _takt = null;

    protected String _name = null;
    protected String _barName = null;
    
    protected int _state = BASE;
    
    public BeatReader()
    {
      
    }
    
    public void handleLine(String line)
    {
      if (line == null) return;
      
      if (_state == BASE)
      {
        handleBaseLine(line);
      }
      else if (_state == BAR)
      {
        handleBarLine(line);
      }
    }
    
    protected void handleBaseLine(String line)
    {
      if (line.startsWith(CMD_NAME))
      {
        // The text after Name:, trimmed, becomes the beat name. For example, "Name:  Funk " gives
        // Funk.
        line = line.substring(CMD_NAME.length(), line.length());
        line = line.trim();
        _name = line;
        return;  
      }
      else if (line.startsWith(CMD_BAR))
      {
        _state = BAR;
        // The same Bar: line is passed to the bar handler, so it becomes the first bar header.
        handleBarLine(line);
        return;  
      }
    }
    
    protected void finalizeBar()
    {
      if (_takt != null)
      {
        // The first finished bar creates the loop, sized by that bar's step count and named from
        // the Name: line read so far.
        if (_beat == null) 
        {
          _beat = new EditLoop(_takt.getStepsCount());
          _beat.setName(_name);
        }
        
        // bars whose name starts with "i" belong to the intro
        if (_barName.startsWith("i"))
        {
          _beat.addIntro(_takt);  
        }
        else 
        {  
          _beat.addTakt(_takt);
        }
      }
      
      // Clearing _takt turns a second finalizeBar call into a no-op until a new bar is built.
      _takt = null;
    }
    
    protected void handleBarLine(String line)
    {
      if (line.startsWith(CMD_BAR))
      {
    	// The previous bar is closed before the new name is stored, so each bar is filed under its
    	// own name. The name is the raw text after Bar:, not trimmed.
    	finalizeBar();
        line = line.substring(CMD_BAR.length(), line.length());
        _barName = line;
    	return;  
      }
    }
    
    /**
     * Maps digits 1 to 4 to their own values, and '-' or any other character to 0.
     */
    private int getValueByChar(char c)
    {
      if (c == '-') return 0;
      if (c == '1') return 1;
      if (c == '2') return 2;
      if (c == '3') return 3;
      if (c == '4') return 4;
      
      return 0;
    } 
  }
  
  
}
