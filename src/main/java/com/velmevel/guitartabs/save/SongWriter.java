/*
 * Serializes a Song into an XML tab file and opens the output stream for it. writeSong derives a
 * file name from artist, title and instrument. It opens a stream on external app storage when that
 * is mounted, or on private internal storage otherwise. It then walks song, takts, notes, cvants
 * and strings, emitting nested elements through the one XmlWrite held in _xml. Each level opens
 * its element, adds attributes, closes the start tag, writes its children and ends the element, so
 * the writer's tag stack mirrors this walk. Numeric codes from the model are mapped to text values
 * from XmlTags, with a fixed fallback when a code is not matched.
 */
package com.velmevel.guitartabs.save;

import android.content.Context;
import android.os.Environment;

import com.velmevel.guitartabs.tabs.BaseNote;
import com.velmevel.guitartabs.tabs.Cvant;
import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.tabs.Takt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SongWriter {
    /**
     * Rebuilt by each writeSong call and shared by every private write method below, which must
     * only run while writeSong's stream is open.
     */
    private XmlWrite _xml=null;
    public static final String FOLDER="GuitarTabsX";
    public static final String FILE_EXT=".xtab";
    /**
     * Full path of the last file opened on external storage; it stays null after an
     * internal-storage save or when the song or stream was null.
     */
    private String _songPath=null;
    public SongWriter() {}

    public boolean writeSong(Context context, Song song) throws IOException{
        // Resetting both fields first keeps a path or writer from an earlier call from showing up
        // in this call's result.
        _xml=null;
        _songPath = null;
        if(song==null) return(false);
        String name = getSongFileName(song);
        OutputStream os = getStreamForSave(context, name);
        if(os==null) return(false);
        BufferedOutputStream bos = new BufferedOutputStream(os);
        // If writing throws, the finally block still flushes and closes the streams before the
        // exception reaches the caller.
        try{
            _xml= new XmlWrite(bos);
            _xml.writeHeader();
            writeSongTab(song);

        } finally {
            // Flushing pushes the buffered XML out before close; closing the BufferedOutputStream
            // also closes the stream it wraps.
            bos.flush();
            bos.close();
            os.close();
        }
        // True means the stream was opened, written and closed. Stream write errors are printed
        // inside XmlWrite and turn this to false.
        return(!_xml.isFailed());
    }

    /**
     * Only meaningful after writeSong; it returns null when the song went to internal storage,
     * since only the external branch records a path.
     */
    public String getSongPath(){
        return(_songPath);
    }

    /**
     * Produces the root element, e.g. <song instrument="guitar" title="Untitled Song" bpm="120">,
     * then every takt, then </song>. Attributes must be added before closeTag, because XmlWrite
     * ignores them once the start tag is closed.
     */
    private void writeSongTab(Song song){
        _xml.startTag(XmlTags.SONG);
        String title = song.getTitle();
        if(title==null || title.length()<=0) title="Untitled Song";
        int instrument = song.getInstrument();
        int ins = instrument;
        String ss = getInstrumentString(ins);
        _xml.addAttribute(XmlTags.INSTRUMENT, ss);
        // A null or empty title becomes "Untitled Song".
        _xml.addAttribute(XmlTags.TITLE, title);
        title = song.getArtist();
        // Artist and tab author are added only when non-null, and XmlWrite also drops them when
        // they are empty.
        if(title!=null) _xml.addAttribute(XmlTags.ARTIST,title);
        title = song.getTabAuthor();
        if(title!=null) _xml.addAttribute(XmlTags.AUTHOR,title);
        // If getBPM returns a fractional tempo, the cast truncates it; for example, 120.7 is
        // written as 120.
        int bpm = (int)(song.getBPM());
        _xml.addAttribute(XmlTags.BPM,bpm);
        int tunning = song.getTunning();
        // A tunning code of 0 writes no tunning attribute at all, and any other code that
        // getTunningText does not match is written as "standard".
        if(tunning!=0){
            String tu = getTunningText(tunning);
            if(tu!=null) _xml.addAttribute(XmlTags.TUNNING, tu);
        }
        // Written as distortion="1" only when the flag is set.
        if(song._dist)
            _xml.addAttribute(XmlTags.DIST,1);
        _xml.closeTag();

        writeTakts(song);

        _xml.endTag();
    }

    /**
     * Codes 1 to 4 map to bass, ukulele, banjo and cigar, and any other value, including 0 or
     * negatives, becomes guitar. The same codes drive the file-name suffix in getSongFileName.
     */
    private String getInstrumentString(int ee){
        if(ee==1) return XmlTags.I_BASS;
        else if(ee==2) return XmlTags.I_UKE;
        else if(ee==3) return XmlTags.I_BANJO;
        else if(ee==4) return XmlTags.I_CIGAR;
        return(XmlTags.I_GUITAR);
    }

    private void writeTakts(Song song){
        // Takts are written in index order 0 to count-1, and writeTakt skips null takts.
        int count = song.getTaktsCount();
        for(int qq=0; qq<count;++qq){
            Takt takt = song.getTakt(qq);
            writeTakt(takt);
        }
    }

    /**
     * Writes <takt metrics="3_4" srpt="1"> with its notes nested inside; the repeat markers appear
     * only when set.
     */
    private void writeTakt(Takt takt){
        if(takt==null) return;
        _xml.startTag(XmlTags.TAKT);
        String mets = getTaktMetricsValue(takt);
        _xml.addAttribute(XmlTags.METRICS, mets);
        if(takt.isStartRepeat()) _xml.addAttribute(XmlTags.START_REPEAT,1);
        if(takt.isEndRepeat()) _xml.addAttribute(XmlTags.END_REPEAT,1);
        _xml.closeTag();

        int count = takt.getBaseNotesCount();
        for(int qq=0;qq<count;++qq){
            writeNote(takt.getBaseNote(qq));
        }
        _xml.endTag();
    }

    /**
     * A note element carries its own cvanttime and wraps its cvants. A null note produces nothing,
     * so no stray end tag is emitted.
     */
    private void writeNote(BaseNote note){
        if(note==null) return;
        _xml.startTag(XmlTags.NOTE);
        int time = note.getCvantTime();
        String tim = getCvantTime(time);
        _xml.addAttribute(XmlTags.CVANT_TIME,tim);
        _xml.closeTag();
        int count = note.getCvantsCount();
        for(int qq=0; qq<count;++qq){
            Cvant cvant = note.getCvant(qq);
            writeCvant(cvant);
        }
        _xml.endTag();
    }

    /**
     * Bend and slide amounts are written only when the flag is set and the amount is positive; for
     * example, isBendUp true with getBendUp 0 writes no bendup attribute.
     */
    private void writeCvant(Cvant cvant){
        if(cvant==null) return;
        _xml.startTag(XmlTags.CVANT);
        int cvantTime = cvant.getTime();
        String ct = getCvantTime(cvantTime);
        _xml.addAttribute(XmlTags.CVANT_TIME,ct);
        if(cvant.isConnected()) _xml.addAttribute(XmlTags.CONNECTED, 1);
        if(cvant.isTie()) _xml.addAttribute(XmlTags.TIE, 1);
        if(cvant.isBendUp()) {
            int qq = cvant.getBendUp();
            if(qq>0) _xml.addAttribute(XmlTags.BEND_UP,qq);
        }
        if(cvant.isBendDown()) {
            int qq = cvant.getBendDown();
            if(qq>0) _xml.addAttribute(XmlTags.BEND_DOWN,qq);
        }
        if(cvant.isVibrato()) _xml.addAttribute(XmlTags.VIBRATO,1);
        if(cvant.isPM()) _xml.addAttribute(XmlTags.PM,1);
        if(cvant.isSlideUp()){
            int qq = cvant.getSlideUp();
            if(qq>0) _xml.addAttribute(XmlTags.SLIDE_UP,qq);
        }
        if(cvant.isSlideDown()){
            int qq = cvant.getSlideDown();
            if(qq>0) _xml.addAttribute(XmlTags.SLIDE_DOWN,qq);
        }
        _xml.closeTag();

        // String indexes 1 to 6 are tried, and a negative position writes nothing for that string.
        // For example, a cvant with positions only on strings 2 and 5 yields two self-closing
        // children.
        if(cvant.hasNote()){
            for(int qq=1;qq<=6;++qq){
                int y = cvant.getStringPragche(qq);
                if(y>=0)
                    writeString(qq,y);
            }
        }
        _xml.endTag();
    }

    /**
     * Emits a self-closing element such as <string3 pos="5"/>. Any index outside 1 to 6 returns
     * before anything is written, leaving the writer's tag stack untouched.
     */
    private void writeString(int qq, int pos){
        String tag = null;
        switch(qq){
            case 1:
                tag=XmlTags.STRING1; break;
            case 2:
                tag=XmlTags.STRING2; break;
            case 3:
                tag=XmlTags.STRING3; break;
            case 4:
                tag=XmlTags.STRING4; break;
            case 5:
                tag=XmlTags.STRING5; break;
            case 6:
                tag=XmlTags.STRING6; break;
            default: return;
        }
        _xml.startTag(tag);
        _xml.addAttribute(XmlTags.PRAGCHE,pos);
        _xml.closeAndEndTag();
    }

    // Builds "artist_title[_instrument].xtab", keeping only letters and digits and turning whitespace into '_'
    private String getSongFileName(Song song){
        // Example: artist "AC/DC", title "Back in Black" and instrument 1 give
        // "ACDC_Back_in_Black_bass.xtab"; the slash is dropped and each space becomes '_'. A null
        // artist still leaves the separator, so title "Title" alone gives "_Title.xtab".
        try{
            String artist = song.getArtist();
            if(artist==null) artist="";
            String title = song.getTitle();
            if(title==null) title="";
            if(title.length()<=0) title="Unknown";
            StringBuilder sb = new StringBuilder();
            int count = artist.length();
            char c;
            for(int qq=0; qq<count; ++qq){
                c = artist.charAt(qq);
                if(Character.isLetterOrDigit(c))
                    sb.append(c);
                else if(Character.isWhitespace(c))
                    sb.append("_");
            }
            sb.append("_");
            count = title.length();
            for(int qq=0; qq<count; ++qq){
                c = title.charAt(qq);
                if(Character.isLetterOrDigit(c))
                    sb.append(c);
                else if(Character.isWhitespace(c))
                    sb.append("_");
            }

            int instrument = song.getInstrument();
            if(instrument == 1) sb.append("_bass");
            else if(instrument == 2) sb.append("_uke");
            else if(instrument == 3) sb.append("_banjo");
            else if(instrument == 4) sb.append("_cigar");

            sb.append(FILE_EXT);
            return(sb.toString());
        } catch(Throwable dd){
        }
        // Reached only when building the name threw; every such failure shares this one name.
        return("unknown" + FILE_EXT);
    }

    /**
     * Opens the target stream and replaces any existing file of the same name. With mounted
     * external storage, the file goes in a GuitarTabsX subfolder of the app's external files
     * directory and its path is kept in _songPath. Otherwise it is created in private internal
     * storage and no path is recorded.
     */
    private OutputStream getStreamForSave(Context context, String name) throws IOException{
        String storageState = Environment.getExternalStorageState();
        boolean external = Environment.MEDIA_MOUNTED.equals(storageState);
        if(external){
            File dir = context.getExternalFilesDir(null);
            String spath = dir.getAbsolutePath();
            spath = spath + "/" + FOLDER;
            dir = new File(spath);
            // If the folder cannot be created, createNewFile throws an IOException that propagates
            // out of writeSong.
            if(!dir.exists()) dir.mkdir();
            spath = spath + "/" + name;
            File file = new File(spath);
            _songPath = spath;
            if(file.exists()) file.delete();
            file.createNewFile();
            return new FileOutputStream(file);
        } else {
            // Internal branch: any existing file is removed first, errors from the delete are
            // ignored, and MODE_PRIVATE limits the file to this app.
            try{
                context.deleteFile(name);
            } catch(Throwable dd){      }
            return context.openFileOutput(name, Context.MODE_PRIVATE);
        }
    }

    /**
     * Same storage choice and folder as getStreamForSave, but static so it can be used without a
     * SongWriter, and it records no path; the caller owns and must close the returned stream.
     */
    public static OutputStream getSaveStreamDemoSong(Context context, String name) throws IOException{
        String storageState = Environment.getExternalStorageState();
        boolean external = Environment.MEDIA_MOUNTED.equals(storageState);
        if(external){
            File dir = context.getExternalFilesDir(null);
            String spath = dir.getAbsolutePath();
            spath = spath + "/" + FOLDER;
            dir = new File(spath);
            if(!dir.exists()) dir.mkdir();
            spath = spath + "/" + name;
            File file = new File(spath);
            if(file.exists()) file.delete();
            file.createNewFile();
            return new FileOutputStream(file);
        } else {
            try{
                context.deleteFile(name);
            } catch(Throwable dd){      }
            return context.openFileOutput(name, Context.MODE_PRIVATE);
        }
    }

    /**
     * Maps the takt's metric code to its text, and any code not listed yields "4_4".
     */
    private String getTaktMetricsValue(Takt takt){
        String msr = XmlTags.M4_4;
        switch(takt.getMetric()){
            case Takt.METRIC_24: msr = XmlTags.M2_4; break;
            case Takt.METRIC_34: msr = XmlTags.M3_4; break;
            case Takt.METRIC_64: msr = XmlTags.M6_4; break;
            case Takt.METRIC_54: msr = XmlTags.M5_4; break;
            case Takt.METRIC_58: msr = XmlTags.M5_8; break;
            case Takt.METRIC_78: msr = XmlTags.M7_8; break;
            case Takt.METRIC_98: msr = XmlTags.M9_8; break;
            case Takt.METRIC_128: msr = XmlTags.M12_8; break;
        }
        return(msr);
    }

    /**
     * Maps a duration code to its text value and is used for both note and cvant elements; codes
     * not listed are written as "8".
     */
    private String getCvantTime(int time){
        String str;
        switch(time){
            case Cvant.TIME_32:
                str = XmlTags.CT32;
                break;
            case Cvant.TIME_t16:
                str = XmlTags.CTt16;
                break;
            case Cvant.TIME_16_TOCHKA:
                str = XmlTags.CT16_TOCHKA;
                break;
            case Cvant.TIME_16:
                str = XmlTags.CT16;
                break;
            case Cvant.TIME_t8:
                str = XmlTags.CTt8;
                break;
            case Cvant.TIME_8_TUPLET_5:
                str = XmlTags.CT8_TUPLET_5;
                break;
            case Cvant.TIME_8_TOCHKA:
                str = XmlTags.CT8_TOCHKA;
                break;
            case Cvant.TIME_4:
                str = XmlTags.CT4;
                break;
            default:
                str = XmlTags.CT8;
                break;

        }
        return(str);
    }

    /**
     * Returns the tunning text for a Song tunning code; unmatched codes yield "standard", so the
     * result is never null.
     */
    public String getTunningText(int tun){
        String ss = XmlTags.TUNNING_STANDARD;
        switch(tun){
            case Song.TUNNING_DROPPED_D:
                ss = XmlTags.TUNNING_DROPPED_D;
                break;
            case Song.TUNNING_BARITONE:
                ss = XmlTags.TUNNING_BARITONE;
                break;
            case Song.TUNNING_DOWN_HALF:
                ss = XmlTags.TUNNING_DROPPED_HALF;
                break;
            case Song.TUNNING_OPEN_G:
                ss = XmlTags.TUNNING_OPEN_G;
                break;
            case Song.TUNNING_OPEN_D:
                ss = XmlTags.TUNNING_OPEN_D;
                break;
            case Song.TUNNING_OPEN_A:
                ss = XmlTags.TUNNING_OPEN_A;
                break;
            case Song.TUNNING_DROPPED_B:
                ss = XmlTags.TUNNING_DROPPED_B;
                break;
            case Song.TUNNING_DROPPED_A:
                ss = XmlTags.TUNNING_DROPPED_A;
                break;
            case Song.TUNNING_STANDARD_BASS:
                ss = XmlTags.TUNNING_STANDARD_BASS;
                break;
            case Song.TUNNING_DROPPED_D_BASS:
                ss = XmlTags.TUNNING_DROPPED_D_BASS;
                break;
            case Song.TUNNING_DOWN_HALF_BASS:
                ss = XmlTags.TUNNING_DROPPED_HALF_BASS;
                break;
            case Song.TUNNING_DROPPED_A_DIEZ:
                ss = XmlTags.TUNNING_DROPPED_A_DIEZ;
                break;
            case Song.TUNNING_DROPPED_DG:
                ss = XmlTags.TUNNING_DROPPED_DG;
                break;
            case Song.TUNNING_DROPPED_C:
                ss = XmlTags.TUNNING_DROPPED_C;
                break;
            case Song.TUNNING_STANDARD_UKE:
                ss = XmlTags.TUNNING_STANDARD_UKE;
                break;
            case Song.TUNNING_BARITONE_UKE:
                ss = XmlTags.TUNNING_BARITONE_UKE;
                break;
            case Song.TUNNING_D_UKE:
                ss = XmlTags.TUNNING_D_UKE;
                break;
            case Song.TUNNING_DROPPED_C_DIEZ:
                ss = XmlTags.TUNNING_DROPPED_C_DIEZ;
                break;
            case Song.TUNNING_OPEN_E:
                ss = XmlTags.TUNNING_OPEN_E;
                break;
            case Song.TUNNING_DOWN_ONE:
                ss = XmlTags.TUNNING_DROPPED_ONE;
                break;
            case Song.TUNNING_OPEN_G_BANJO:
                ss = XmlTags.TUNNING_OPEN_G_BANJO;
                break;
            case Song.TUNNING_DOUBLE_C_BANJO:
                ss = XmlTags.TUNNING_DOUBLE_C_BANJO;
                break;
            case Song.TUNNING_OPEN_C:
                ss = XmlTags.TUNNING_OPEN_C;
                break;
            case Song.TUNNING_LOWG_UKE:
                ss = XmlTags.TUNNING_LOWG_UKE;
                break;
            case Song.TUNNING_PORTO:
                ss = XmlTags.TUNNING_PORTO;
                break;
            case Song.TUNNING_DADGAD:
                ss = XmlTags.TUNNING_DADGAD;
                break;
            case Song.TUNNING_DAD_CIGAR:
                ss = XmlTags.TUNNING_DAD_CIGAR;
                break;
            case Song.TUNNING_OPEN_Gm:
                ss = XmlTags.TUNNING_OPEN_Gm;
                break;
            case Song.TUNNING_STANDARD_C:
                ss = XmlTags.TUNNING_STANDARD_C;
                break;
            case Song.TUNNING_STANDARD_C_DIEZ:
                ss = XmlTags.TUNNING_STANDARD_C_DIEZ;
                break;
        }
        return(ss);
    }
}
