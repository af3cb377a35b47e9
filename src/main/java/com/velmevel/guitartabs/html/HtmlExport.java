/*
 * Builds one standalone HTML page per song that draws its tablature on a canvas, and saves the
 * pages together with copies of the song files. makeHtmlString writes fixed markup and a script
 * that defines the drawing classes. It then appends script calls generated from the song: one Song
 * constructor with string count, tempo and six tuning names, and for each bar a Bar constructor,
 * its addTime calls and an addBar call. exportAll prepares the folder and writes the index, then
 * for each list item copies the song file through exportXtab and copy, and renders the page
 * through exportItem and export. The fields _instrument and _cvantsToSkip are per-instance state
 * that the note-writing methods share while one page is being built.
 */
package com.velmevel.guitartabs.html;

import android.content.Context;
import android.text.TextUtils;

import com.velmevel.guitartabs.SongsList;
import com.velmevel.guitartabs.load.SongLoader;
import com.velmevel.guitartabs.tabs.BaseNote;
import com.velmevel.guitartabs.tabs.Cvant;
import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.tabs.Takt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * export creates a new instance for every song it renders, so the two fields below only hold state
 * while a single page is built and never carry over from one song to the next.
 */
public class HtmlExport 
{
	/**
	 * Instrument code of the song being rendered. makeHtmlString sets it before it emits any
	 * notes, and getPragcheValueString reads it to choose which string index each note's first
	 * value comes from.
	 */
	int _instrument = 0;
	/**
	 * Number of following empty slots that are still covered by the last sounded note. initBars
	 * clears it, and addBaseNote sets, rescales and decrements it. It is not cleared between bars,
	 * so coverage left over at the end of one bar can hide empty slots at the start of the next.
	 */
	int _cvantsToSkip = 0;
	
	/**
	 * Package-private. In this class only the static export method creates instances.
	 */
	HtmlExport()
	{
	}
	
	/**
	 * Returns the label printed under the tempo in the page header. Any code other than the four
	 * listed ones, guitar included, gets "Guitar".
	 */
	private String getInstrument(int instrument)
	{
		switch(instrument)
		{
		case Song.BASS:
			return "Bass";
		case Song.UKULELE:
			return "Ukulele";
		case Song.BANJO:
			return "Banjo";
		case Song.CIGARBOX:
			return "Cigarbox";
		default:
			break;
		}
		
		return "Guitar";
	}
	
	/**
	 * Returns the number of staff lines the script draws. It is written as the first Song
	 * constructor argument, and the script uses it for row height, for the number of tuning names
	 * printed and for the number of fret values read per note. Bass and ukulele give 4, banjo 5,
	 * cigarbox 3 and anything else 6.
	 */
	private String getStrings(int instrument)
	{
	    switch (instrument)
	    {
	    case Song.BASS:
	    case Song.UKULELE:
	      return "4";
	    case Song.BANJO:
	      return "5";
	    case Song.CIGARBOX:
	      return "3";
	    default:
	      break;
	    }
	    return "6";
	}

	/**
	 * Returns six note names joined by the three characters quote, comma, quote. The caller adds
	 * one quote before and one after, so the text becomes six script string literals for the Song
	 * arguments t1 to t6. The default tuning produces E","B","G","D","A","E, which the page shows
	 * as "E","B","G","D","A","E". Six names are always produced, even for instruments with fewer
	 * strings. The script prints only as many of them as getStrings reports.
	 */
	private String getTunningString(int tuning, int instrument)
	{
	    // The instrument decides first, and the guitar tuning table below is only consulted when
	    // the instrument is none of the four special ones. A guitar tuning code passed with a bass
	    // song therefore goes to the bass table, which only knows its own codes.
	    if (Song.BASS == instrument)
	    {
	      return getTunningStringBass(tuning);
	    }
	    if (Song.UKULELE == instrument)
	    {
	      return getTunningStringUke(tuning);
	    }
	    if (Song.BANJO == instrument)
	    {
	      return getTunningStringBanjo(tuning);
	    }
	    if (Song.CIGARBOX == instrument)
	    {
	      return getTunningStringCigar(tuning);
	    }
	    // These start empty, but every branch of the switch, the default included, assigns all
	    // six, so no empty name reaches the page.
	    String t6 = "";
	    String t5 = "";
	    String t4 = "";
	    String t3 = "";
	    String t2 = "";
	    String t1 = "";

	    // t1 is the top line of the tab, t6 the bottom one
	    switch (tuning)
	    {
	      case Song.TUNNING_DROPPED_D:
	        t1 = "E"; t2 = "B"; t3 = "G"; t4 = "D"; t5 = "A"; t6 = "D";
	        break;
	      case Song.TUNNING_BARITONE:
	        t1 = "B"; t2 = "F#"; t3 = "D"; t4 = "A"; t5 = "E"; t6 = "B";
	        break;
	      case Song.TUNNING_DOWN_HALF:
	        t1 = "D#"; t2 = "C"; t3 = "F#"; t4 = "E#"; t5 = "G#"; t6 = "D#";
	        break;
	      case Song.TUNNING_OPEN_G:
	        t1 = "D"; t2 = "B"; t3 = "G"; t4 = "D"; t5 = "G"; t6 = "D";
	        break;
	      case Song.TUNNING_OPEN_D:
	        t1 = "D"; t2 = "A"; t3 = "F#"; t4 = "D"; t5 = "A"; t6 = "D";
	        break;
	      case Song.TUNNING_OPEN_A:
	        t1 = "E"; t2 = "A"; t3 = "E"; t4 = "C#"; t5 = "A"; t6 = "E";
	        break;
	      case Song.TUNNING_DROPPED_B:
	        t1 = "C#"; t2 = "G#"; t3 = "E"; t4 = "B"; t5 = "F#"; t6 = "B";
	        break;
	      case Song.TUNNING_DROPPED_A:
	        t1 = "B"; t2 = "F#"; t3 = "D"; t4 = "A"; t5 = "E"; t6 = "A";
	        break;
	      case Song.TUNNING_DROPPED_A_DIEZ:
	        t1 = "C"; t2 = "G"; t3 = "D#"; t4 = "A#"; t5 = "F"; t6 = "A#";
	        break;
	      case Song.TUNNING_DROPPED_DG:
	        t1 = "E"; t2 = "B"; t3 = "G"; t4 = "D"; t5 = "G"; t6 = "D";
	        break;
	      case Song.TUNNING_DROPPED_C:
	        t1 = "D"; t2 = "A"; t3 = "F"; t4 = "C"; t5 = "G"; t6 = "C";
	        break;
	      case Song.TUNNING_DROPPED_C_DIEZ:
	        t1 = "D#"; t2 = "A#"; t3 = "F#"; t4 = "C#"; t5 = "G#"; t6 = "C#";
	        break;
	      case Song.TUNNING_OPEN_E:
	        t1 = "E"; t2 = "B"; t3 = "G#"; t4 = "E"; t5 = "B"; t6 = "E";
	        break;
	      case Song.TUNNING_DOWN_ONE:
	        t1 = "D"; t2 = "A"; t3 = "F"; t4 = "C"; t5 = "G"; t6 = "D";
	        break;
	      case Song.TUNNING_OPEN_C:
	        t1 = "E"; t2 = "C"; t3 = "G"; t4 = "C"; t5 = "G"; t6 = "C";
	        break;
	      case Song.TUNNING_PORTO:
	        t1 = "B"; t2 = "A"; t3 = "E"; t4 = "B"; t5 = "A"; t6 = "D";
	        break;
	      case Song.TUNNING_DADGAD:
	        t1 = "D"; t2 = "A"; t3 = "G"; t4 = "D"; t5 = "A"; t6 = "D";
	        break;
	      case Song.TUNNING_OPEN_Gm:
	        t1 = "D"; t2 = "Bb"; t3 = "G"; t4 = "D"; t5 = "G"; t6 = "D";
	        break;
	      case Song.TUNNING_STANDARD_C:
	        t1 = "C"; t2 = "G"; t3 = "D#"; t4 = "A#"; t5 = "F"; t6 = "C";
	        break;
	      case Song.TUNNING_STANDARD_C_DIEZ:
	        t1 = "C#"; t2 = "G#"; t3 = "E"; t4 = "B"; t5 = "F#"; t6 = "C#";
	        break;
	      // Any tuning code not listed, including standard tuning, falls back to standard E names.
	      default:
	        t1 = "E"; t2 = "B"; t3 = "G"; t4 = "D"; t5 = "A"; t6 = "E";
	        break;
	    };
	    // t1 goes first, so it becomes the script's first tuning name, which is printed beside the
	    // top staff line.
	    String ret = t1 + "\",\"" + t2+ "\",\"" + t3+ "\",\"" + t4+ "\",\"" + t5+ "\",\"" + t6;
	    return ret;
	}

	/**
	 * Builds the ukulele names in the same quoted-list form. t4 is written first, so it labels the
	 * top staff line. The low-G tuning uses a lowercase g, which is printed exactly as written.
	 */
	private String getTunningStringUke(int tuning)
	{
		String t4 = "";
		String t3 = "";
		String t2 = "";
		String t1 = "";
		switch(tuning)
		{
		case Song.TUNNING_BARITONE_UKE:
			t4 = "E"; t3 = "B"; t2 = "G"; t1 = "D";
			break;
		case Song.TUNNING_D_UKE:
			t4 = "B"; t3 = "F#"; t2 = "D"; t1 = "A";
			break;
		case Song.TUNNING_LOWG_UKE:
			t4 = "A"; t3 = "E"; t2 = "C"; t1 = "g";
			break;
		default:
			t4 = "A"; t3 = "E"; t2 = "C"; t1 = "G";
			break;
		};
		
		// The fixed "A","E" tail pads the list to the six values the Song constructor expects.
		// Only the first four are drawn, because getStrings returns 4 for ukulele.
		return t4 + "\",\"" + t3 + "\",\"" + t2+ "\",\"" + t1+ "\",\"A\",\"E";
	}
	
	/**
	 * The tuning argument is never read. Every tuning produces the same six names, and only the
	 * first three are drawn, since getStrings returns 3 for cigarbox.
	 */
	private String getTunningStringCigar(int tuning)
	{
		String t3 = "D";
		String t2 = "A";
		String t1 = "D";
		String o2 = "D";
		String o1 = "A";
		String g1 = "E";

		return t3 + "\",\"" + t2 + "\",\"" + t1+ "\",\"" + o2+ "\",\"" + o1+ "\",\"" + g1;
	}
	
	/**
	 * Only the double C tuning changes anything here, replacing t3 and t1. Five names are printed.
	 */
	private String getTunningStringBanjo(int tuning)
	{
		String t4 = "D";
		String t3 = "B";
		String t2 = "G";
		String t1 = "D";
		// As the fifth name this one is drawn for banjo, and it is printed in lowercase exactly as
		// written. o1 is only padding.
		String o2 = "g";
		String o1 = "E";
		switch(tuning)
		{
		case Song.TUNNING_DOUBLE_C_BANJO:
			t3 = "C";
			t1 = "C";
			break;
		default:
			break;
		};
		
		return t4 + "\",\"" + t3 + "\",\"" + t2+ "\",\"" + t1+ "\",\"" + o2+ "\",\"" + o1;
	}
	
	/**
	 * Drop D changes only t1, and the half-tone-down tuning replaces all four printed names. The last two names
	 * are padding.
	 */
	private String getTunningStringBass(int tuning)
	{
		String t4 = "G";
		String t3 = "D";
		String t2 = "A";
		String t1 = "E";
		String o2 = "A";
		String o1 = "E";
		switch(tuning)
		{
		case Song.TUNNING_DROPPED_D_BASS:
			t1 = "D";
			break;
		case Song.TUNNING_DOWN_HALF_BASS:
			t4 = "F#";
			t3 = "E#";
			t2 = "G#";
			t1 = "D#";
			break;
		default:
			break;
		};
		
		return t4 + "\",\"" + t3 + "\",\"" + t2+ "\",\"" + t1+ "\",\"" + o2+ "\",\"" + o1;
	}

	/**
	 * Produces the script lines that fill the song with bars. For each non-null takt it writes
	 * "bar = new Bar(count,base,drawSignature,startRepeat,endRepeat);", then the addTime lines
	 * from addvalues, then "song.addBar(bar);". These lines sit inside the initialize function,
	 * which declares the bar variable they use. The script reads the count and base to size the
	 * bar: with base 8 the bar is divided into count eighth units, otherwise into count times two.
	 * A 3/4 bar therefore gets six eighth-unit columns.
	 */
	private String initBars(Song song)
	{
		StringBuilder sb = new StringBuilder();
		// Metric of the previously written bar. It starts at -1, so the first bar draws its
		// signature unless its metric code is -1.
		int lastB = -1;
		int count = song.getTaktsCount();
		// Cleared here so the first bar of the page never inherits coverage from an earlier page
		// built with the same instance.
		_cvantsToSkip = 0;
		for(int i = 0; i < count; i++)
		{
			Takt takt = song.getTakt(i);
			// A null takt is dropped completely. It writes no Bar and does not update lastB, so
			// the next bar's signature is compared with the bar before the gap.
			if(takt == null)
				continue;

			// These become the fourth and fifth Bar arguments. The script draws a start-repeat
			// sign at the bar's left edge and an end-repeat sign at its right edge.
			String hasStart = (takt._startRepeat)?"true":"false";
			String hasEnd = (takt._endRepeat)?"true":"false";
			// Only a base of exactly 8 gives "8". Every other value, including 16, is written as a
			// quarter base.
			String base = (takt._base == 8)?"8":"4";
			// The signature is drawn only when the metric changes, so a run of 4/4 bars shows "4
			// over 4" on the first bar only.
			String drawBase = (takt._metric == lastB)?"false":"true";
			// "4" stays in place for 4/4 in quarters, for 2/4 counted in eighths and for any
			// metric not listed below. Example: METRIC_34 with base 8 sets l to "6" and keeps base
			// "8", so the line written is Bar(6,8,...), which is shown as 6 over 8.
			String l = "4";
			switch(takt._metric)
			{
			case Takt.METRIC_44:
				if(takt._base == 8)
					l = "8";
				break;
			case Takt.METRIC_34:
				if(takt._base != 8)
				    l = "3";
				else
				    l = "6";
				break;
			case Takt.METRIC_24:
				if(takt._base != 8)
					l = "2";
				break;
			case Takt.METRIC_54:
				if(takt._base != 8)
					l = "5";
				else
					l = "10";
				break;
			case Takt.METRIC_64:
				if(takt._base != 8)
					l = "6";
				else
					l = "12";
				break;
			// these metrics always count in eighths
			case Takt.METRIC_58:
				l = "5";
				base = "8";
				break;
			case Takt.METRIC_78:
				l = "7";
				base = "8";
				break;
			case Takt.METRIC_98:
				l = "9";
				base = "8";
				break;
			case Takt.METRIC_128:
				l = "12";
				base = "8";
				break;
			default:
				break;
			};
			// Updated only after drawBase has been computed from the old value, so each bar is
			// compared with its predecessor and not with itself.
			lastB = takt._metric;
			sb.append("bar = new Bar(");
			sb.append(l);
			sb.append(",");
			sb.append(base);
			sb.append(",");
			sb.append(drawBase);
			sb.append(",");
			sb.append(hasStart);
			sb.append(",");
			sb.append(hasEnd);
			sb.append(");");
			sb.append('\n');

			// The addTime lines have to come after the Bar constructor line and before addBar,
			// because they append to the bar object the script has just created.
			sb.append(addvalues(takt));
			sb.append("song.addBar(bar);");
		}
		return sb.toString();
	}
	
	
	/**
	 * Concatenates the addTime lines for every non-null note group of a takt. It hands each group
	 * the grid time of the previous non-null group, so addBaseNote can rescale any leftover
	 * coverage when the grid changes.
	 */
	private String addvalues(Takt takt)
	{
		StringBuilder sb = new StringBuilder();
		int count = takt.getBaseNotesCount();
		// Zero at the start of each bar. When coverage is carried over, the first group of a bar
		// is treated as coming from a quarter grid, because every rescale branch accepts a last
		// time of 4 or less.
		int lastDelitel = 0;
		for(int i = 0; i < count; i++)
		{
			BaseNote base = takt.getBaseNote(i);
			// A null group is skipped without updating lastDelitel, so the next group is compared
			// with the last group that actually exists.
			if(base == null)
				continue;
			sb.append(addBaseNote(base, lastDelitel));
			// Updated even when the group produced no output because it had no slots.
			lastDelitel = base.getCvantTime();
		}
		return sb.toString();
	}
	
	/**
	 * Writes one group. The group's grid time is delitel, and each cvant fills one slot of that
	 * grid. A slot with a note writes a Timing that uses the note's own time. An empty slot writes
	 * a null Timing on the grid time, but only when no earlier note still covers it. Example with
	 * a grid of 16: a quarter note (time 4) in the first slot sets coverage to 4 and then 3, so
	 * the next three empty slots write nothing and the note fills four sixteenth slots.
	 */
	private String addBaseNote(BaseNote base, int lastDelitel)
	{
		StringBuilder sb = new StringBuilder();
		
		int delitel = base.getCvantTime();
		int count = base.getCvantsCount();
		// A group with no slots writes nothing and leaves the carried coverage untouched.
		if(count <= 0)
			return "";
		
		// Coverage is counted in slots of the previous grid, so it has to be converted when the
		// grid changes. Example: 2 slots left on an eighth grid (8) followed by a sixteenth grid
		// (16) become 4 slots.
		if(_cvantsToSkip > 0)
		{
			if(delitel != lastDelitel)
			{
				_cvantsToSkip = getNewCvantsCountForTime(_cvantsToSkip, lastDelitel, delitel);
			}
		}
		for(int i = 0; i < count; i++)
		{
			Cvant cvant = base.getCvant(i);
			// A null slot is skipped without decrementing the coverage, so it does not use up any
			// of the earlier note's length.
			if(cvant == null)
				continue;
			
			if(cvant.hasNote())
			{
				// makeValueString reads the current _instrument through getPragcheValueString, so
				// makeHtmlString must already have set it.
				String value = makeValueString(cvant);

				sb.append(value);
				// A new sounded note cancels whatever coverage the previous note still had.
				_cvantsToSkip = 0;
	    		int cvantsDelitel = cvant.getTime(); 
	    		// Only a note longer than the grid slot, which has a smaller time value, covers
	    		// further slots. A note equal to or shorter than the grid, or a longer pair
	    		// missing from getTimesToSkip's table, ends at 0 and then -1 after the decrement
	    		// below, which means no coverage.
	    		if(cvantsDelitel < delitel)
	    		{
	    			// The count includes the note's own slot. A dotted eighth (9) on a grid of 16
	    			// gives 3, which the decrement below turns into 2 covered empty slots.
	    			_cvantsToSkip = getTimesToSkip(delitel, cvantsDelitel);
	    		}
	    		// Takes off the slot the note itself occupies.
	    		_cvantsToSkip--;    			
			}
			else
			{
				// Zero and negative values both mean the slot is not covered. Only the sign
				// matters here, because the count keeps falling below zero as further empty slots
				// are passed.
				if(_cvantsToSkip <= 0)
				{
				// slots still covered by a previous longer note are skipped
	    			String empty = makeEmptyValue(base.getCvantTime(), cvant.isTie());
	    			// An empty slot uses the group's grid time, not the cvant's own time, and
	    			// keeps its tie flag.
	    			sb.append(empty);
				}
	    		// Decremented whether or not the slot was written, so each covered slot uses up
	    		// exactly one unit of coverage.
	    		_cvantsToSkip--;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Converts a count of remaining slots from the old grid time to the new one by multiplying by
	 * the ratio the table knows. A last time of 4 or less, which includes 0 at the start of a bar,
	 * is treated as a quarter. A move to a coarser grid, or any pair not listed, returns the count
	 * unchanged.
	 */
	private int getNewCvantsCountForTime(int timesToSkip, int lastTime, int newTime)
	{
		int ret = timesToSkip;
		switch (newTime)
		{
	    case 8:
	      // Example: 1 quarter slot becomes 2 eighth slots.
	      if (lastTime <= 4)
	      {
	        ret *= 2;
	      }
	      break;
	    case 12:
	      if (lastTime <= 4)
	      {
	        ret *= 3;
	      }
	      break;
	    // From a quarter, ×4. From an eighth, ×2. From 9, ×3, the same ratio getTimesToSkip uses
	    // for a 9 note on a 16 grid. Example: 2 slots at 8 become 4 at 16.
	    case 16:
	        if (lastTime <= 4) ret *=4;
	      else if(lastTime == 8) ret *= 2;
	      else if(lastTime == 9) ret *= 3;
	      break;
	    case 20:
	        if (lastTime <= 4)
	      {
	        ret *= 5;
	      }
	      break;
	    case 24:
	        if (lastTime <= 4)
	      {
	        ret *= 6;
	      }
	      else if(lastTime == 8)
	      {
	        ret *= 3;
	      }
	      break;
	    // From a quarter ×8, from 8 ×4, from 9 ×6, from 16 ×2 and from 17 ×3. Example: 1 remaining
	    // slot at 16 becomes 2 slots at 32.
	    case 32:
	        if (lastTime <= 4)
	      {
	        ret *= 8;
	      }
	      else if(lastTime == 8)
	      {
	        ret *= 4;
	      }
	      else if(lastTime == 9)
	      {
	        ret *= 6;
	      }
	      else if(lastTime == 16)
	      {
	        ret *= 2;
	      }
	      else if(lastTime == 17)
	      {
	        ret *= 3;
	      }
	      break;
	    default:
	        break;
	    }
	    return ret; 
	}
	
	/**
	 * Returns how many slots of the grid timeOfTakt a note of time timeOfLastCvant spans, counting
	 * its own slot. It returns 0 for any pair not listed, including equal times. Example: a grid
	 * of 24 with an eighth note gives 3, and a grid of 32 with a 17 note gives 3.
	 */
	private int getTimesToSkip(int timeOfTakt, int timeOfLastCvant)
	{
		int ret = 0;
	    switch (timeOfTakt)
	    {
	    case 8:
	        // 4 or less counts as a quarter, so a quarter on a grid of 8 spans 2 slots.
	        if (timeOfLastCvant <= 4)
	      {
	        ret = 2;
	      }
	      break;
	    case 12:
	      if (timeOfLastCvant <= 4)
	      {
	        ret = 3;
	      }
	      break;
	    case 16:
	      if (timeOfLastCvant <= 4)
	      {
	        ret = 4;
	      }
	      else if(timeOfLastCvant == 8)
	      {
	        ret = 2;
	      }
	      else if(timeOfLastCvant == 9)
	      {
	        ret = 3;
	      }
	      break;
	    case 20:
	      if (timeOfLastCvant <= 4)
	      {
	        ret = 5;
	      }
	      break;
	    case 24:
	      if (timeOfLastCvant <= 4)
	      {
	        ret = 6;
	      }
	      else if(timeOfLastCvant == 8)
	      {
	        ret = 3;
	      }
	      break;
	    // On a grid of 32, a quarter spans 8, an eighth 4, a 9 note 6, a sixteenth 2 and a 17 note
	    // 3.
	    case 32:
	      if (timeOfLastCvant <= 4)
	      {
	        ret = 8;
	      }
	      else if(timeOfLastCvant == 8)
	      {
	        ret = 4;
	      }
	      else if(timeOfLastCvant == 9)
	      {
	        ret = 6;
	      }
	      else if(timeOfLastCvant == 16)
	      {
	        ret = 2;
	      }
	      else if(timeOfLastCvant == 17)
	      {
	        ret = 3;
	      }
	      break;
	    }
	    return ret;
	}

	/**
	 * Translates an internal time code into the value the script compares with its TIME_
	 * constants. Most codes pass through unchanged. 9 becomes "80" (TIME_8P) and 17 becomes "160"
	 * (TIME_16P), which the script draws as an eighth plus a sixteenth and a sixteenth plus a
	 * thirty-second in width. Any unlisted code becomes "8", so it is laid out and drawn as an
	 * eighth.
	 */
	private String getTimingString(int time)
	{
		switch(time)
		{
		case 4:
			return "4";
		case 32:
			return "32";
		case 16:
			return "16";
		case 9:
			return "80";
		case 17:
			return "160";
		case 8:
			return "8";
		case 24:
			return "24";
		case 12:
			return "12";
		case 20:
			return "20";
		default:
			return "8";
		}
	}
	
	/**
	 * Writes an entry without a note. The script draws an entry with a null value as a grey stem
	 * and no fret numbers. Example output: bar.addTime(new Timing(16,null, false));
	 */
	private String makeEmptyValue(int delitel, boolean tied)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("bar.addTime(new Timing(");
		sb.append(getTimingString(delitel));
		sb.append(",null");
		sb.append(", ");
		// The tie flag is still passed on an empty entry. The script then draws a tie arc from it
		// towards the next entry.
		sb.append((tied)?"true":"false");
		sb.append("));");
		sb.append('\n');
		return  sb.toString();
	}
	
	/**
	 * Packs a bend into the single number the script reads as the Value's bend field. Up only
	 * gives the up amount. Down only gives the negated amount clamped to the range -2 to 0. Both
	 * together give 100 plus up, capped at 102. Neither gives 0. Example: up 1, down 2 gives 101.
	 * The script labels -1, 1 and 101 as "1/2" and every other value as "full".
	 */
	private String getBendString(int up, int down)
	{
		
		if(up > 0 && down <= 0)
		{
			return "" + up;
		}
		else if(up <= 0 && down > 0)
		{
			// down is positive here, so res is already negative and the upper clamp never changes
			// it. Example: down 3 gives -3, which is clamped to -2.
			int res = -down;
			if(res > 0) res = 0;
			if(res < -2) res = -2;
			return "" + res;
		}
		else if(up > 0 && down > 0)
		{
			// Example: up 5 gives 105, which is capped to 102.
			int res = up + 100;
			if(res > 102) res = 102;
			if(res >= 100) 
				return "" + res;
			return "" + 0;
		}
		return "0";
	}
	
	/**
	 * Packs a slide into one signed number: positive for up and negative for down. When both are
	 * set, the down assignment runs last and wins, so up 2 and down 1 give "-1". The script draws
	 * a line whose direction follows the sign, and prints a target fret only when the value lies
	 * between -2 and 2.
	 */
	private String getSlideString(int up, int down)
	{
		String res = "0";
		if(up > 0)
			res = "" + up;
		if(down > 0)
			res = "" + (-down);
		return res;
	}
	
	private String getPragcheValueString(Cvant cvant)
	{
		StringBuilder sb = new StringBuilder();
		// index of the first string depends on the instrument
		int stringNum = 1;
		// Guitar starts at 1, banjo at 2, bass and ukulele at 3, cigarbox at 4. Together with the
		// limit of 6 below, this decides how many real string values are read: 6, 5, 4 and 3
		// respectively.
		if (Song.BASS == _instrument || Song.UKULELE == _instrument)
		{
			stringNum = 3;
		}
		else if(Song.CIGARBOX == _instrument)
		{
			stringNum = 4;
		}
		else if(Song.BANJO == _instrument)
		{
			stringNum = 2;
		}
		
		// Exactly six values are always written because the script's Value constructor takes six
		// fret parameters. Each value is followed by a comma, and the last of those commas
		// separates the frets from the bend argument that comes next.
		int stringCount = 6;
		for(int i = 0; i < stringCount; i++)
		{
			String value = "-1";
			String valueToAdd = value;
			// Indices past 6 are never read, so the later positions keep "-1". For bass the output
			// is the values of strings 3 to 6 followed by -1,-1. The script draws nothing for
			// negative values other than -100.
			if(stringNum <= 6)
			{
				value = cvant.getStringValueText(stringNum);
			}
			
			// A string with no value is written as -1, which the script leaves blank.
			if(value == null)
			{
				valueToAdd = "-1";
			}
			else if(value == "X" || value == "x")
			{
				valueToAdd = "-100";
			}
			else
			{
				valueToAdd = value;
			}
			
			sb.append(valueToAdd);
			sb.append(",");
			stringNum++;
		}
		
		return sb.toString();
	}
	
	/**
	 * Writes one sounded note. Example for a guitar eighth with fret 3 on the first string and no
	 * effects: bar.addTime(new Timing(8,new Value(3,-1,-1,-1,-1,-1,0,0,false,false), false)); The
	 * script draws only one marker per note: a slide when the slide value is not zero, otherwise a
	 * bend. Either marker is attached to the first string that has a fret of 0 or more.
	 */
	private String makeValueString(Cvant cvant)
	{
		StringBuilder sb = new StringBuilder();
		// Unlike empty slots, a note uses its own time rather than the group's grid time, so a
		// quarter on a sixteenth grid is written as a quarter.
		String delit = getTimingString(cvant.getTime());
		sb.append("bar.addTime(new Timing(");
		sb.append(delit);
		
		String tied = (cvant.isTie())?"true":"false";
		{
			
			int bendUp = cvant.getBendUp();
			int bendDown = cvant.getBendDown();
			String bend = getBendString(bendUp , bendDown);
			
			int slideUp = cvant.getSlideUp();
			int slideDown = cvant.getSlideDown();
			String slide = getSlideString(slideUp , slideDown);
			
			// Written as the ninth Value argument. The script draws a wavy line over the note when
			// it is true.
			String vibrato = (cvant.isVibrato())?"true":"false";
			
			// Written as the tenth Value argument. The script joins consecutive palm-muted notes
			// into one dashed line below the staff.
			String palmMute = (cvant.isPM())?"true":"false";
			
			// Argument order matters: six frets, then bend, slide, vibrato and palm mute, matching
			// the script's Value constructor.
			sb.append(",new Value(");
			sb.append(getPragcheValueString(cvant));
			sb.append(bend);
			sb.append(",");
			sb.append(slide);
			sb.append(",");
			sb.append(vibrato);
			sb.append(",");
			sb.append(palmMute);

			sb.append(")");
		}
		// The tie flag is the Timing's third argument and sits outside the Value.
		sb.append(", ");
		sb.append(tied);
		sb.append("));");
		sb.append('\n');
		return  sb.toString();
	}
	
	/**
	 * Encodes text for the page header. A null field is printed as the word null. Any other text
	 * goes through TextUtils.htmlEncode, so characters such as < and & in a title are shown as
	 * text rather than read as markup.
	 */
	private static String escapeHtml(String text)
	{
		if(text == null)
			return "null";
		return TextUtils.htmlEncode(text);
	}
	
	/**
	 * Assembles the whole page in order: fixed head and styles, the escaped title, artist and tab
	 * author, tempo and instrument, the script class definitions, then the song-specific script
	 * calls and the initialize and draw calls. It sets _instrument before any of the methods that
	 * read it run.
	 */
	private String makeHtmlString(Song song, String xtabHref)
	{
		StringBuilder sb = new StringBuilder(); 
		// The fixed script defines Timing, Value, Bar and Song. Song.draw lays out two bars per
		// row, numbers them and prints the tuning names. getSongHeight gives the canvas height:
		// with 6 strings a row is 16·6 + 28.8 + 40 = 164.8, so 10 bars need (11/2)·164.8 + 50 =
		// 956.4 pixels. Note widths inside a bar come from dividing its free width by the bar's
		// eighth-unit count.
		sb.append(
		"\n" +
		"<!DOCTYPE html>\n" +
		"<html>\n" +
		"<head>\n" +
		"<base target=\"_parent\">\n" +
		"<meta charset=\"UTF-8\">\n" +
		"<style>\n" +
		"    body {\n" +
		"        height: 1000px;\n" +
		"        width: 1071px;\n" +
		"        margin-left: auto;\n" +
		"        margin-right: auto;\n" +
		"        color: #000000;\n" +
		"        background:#FFFFFF;\n" +
		"    }\n" +
		"\n" +
		"    table, th, td {border: 0px solid black;border-collapse: collapse;font-family:\"Ariel\", Ariel; font-size:100%;font-weight: normal;}th, td, tc {padding: 20px;}\n" +
		"\n" +
		"</style>\n" +
		"</head>\n" +
		"<body>\n" +
		"\n" +
		"<center>\n" +
		"<h2>\n");
		
		// Must be set before getInstrument, getStrings and initBars below run, because all of them
		// read this field.
		_instrument = song.getInstrument();
		// Each header field is escaped separately, so a null artist shows the word null without
		// affecting the title or author.
		sb.append(escapeHtml(song.getTitle()));
		sb.append("</h2>by ");
		sb.append(escapeHtml(song.getArtist()));
		sb.append("<br/>tab by ");
		sb.append(escapeHtml(song.getTabAuthor()));
		// When exportXtab could not copy the song file it returns null, and the page is written
		// without a download link.
		if(xtabHref != null)
		{
			sb.append("<br/><a href=\"./");
			sb.append(xtabHref);
			sb.append("\">download .XTAB</a>");
		}
		sb.append(
		"\n<br/>\n" +
		"</center>\n" +
		"<table style=\"width:100%;background:#FFFFFF;\">\n" +
		"    <tr>\n" +
		"      <th  align=\"left\" style=\"vertical-align:bottom;\">\n" +
		"tempo = ");
		// The cast drops any fraction, so a tempo of 120.7 is shown as 120. The same cast is used
		// for the Song constructor below.
		sb.append((int)song.getBPM());
		sb.append(" bpm<br/>");
		// Reads the field just set, not song.getInstrument() directly. Both hold the same value at
		// this point.
		sb.append(getInstrument(_instrument));
		sb.append(
		"\n<br/>\n" +
		"      </th>\n" +
		"      <th align=\"center\" style=\"vertical-align:top; width:120px\">\n" +
		"        <right>\n" +
		"            <a href=\"https://guitartabsx.com/\"><p><font color=\"#707070\" size=2>GuitarTabsX.com</font></p></a></right>\n" +
		"      </th>\n" +
		"    </tr>\n" +
		"</table>\n" +
		"<canvas id=\"xtabCanvas\" width=\"1071px\" height=\"1515px\" style=\"border:0px solid #ffffff;\">\n" +
		"Mobile Browsers may not open this html content from a local file. They will do open it from internet.</canvas>\n" +
		"<script>\n" +
		"    var TIME_4=4;\n" +
		"    var TIME_8=8;\n" +
		"    var TIME_16=16;\n" +
		"    var TIME_32=32;\n" +
		"    var TIME_3=12;\n" +
		"    var TIME_6=24;\n" +
		"    var TIME_5=20;\n" +
		"    var TIME_8P=80;\n" +
		"    var TIME_16P=160;\n" +
		"" +
		"    class Timing\n" +
		"    {\n" +
		"        constructor(time, value, tied)\n" +
		"        {\n" +
		"            this._time=time;\n" +
		"            this._value=value;\n" +
		"            this._l=tied;\n" +
		"        }\n" +
		"    }\n" +
		"    class Value\n" +
		"    {\n" +
		"        constructor(v1, v2, v3, v4, v5, v6, b, s2, v, p)\n" +
		"        {\n" +
		"            this._s=[0, 0, 0, 0, 0, 0];\n" +
		"            this._s[0]=v1;\n" +
		"            this._s[1]=v2;\n" +
		"            this._s[2]=v3;\n" +
		"            this._s[3]=v4;\n" +
		"            this._s[4]=v5;\n" +
		"            this._s[5]=v6;\n" +
		"            this._a=b;\n" +
		"            this._o=s2;\n" +
		"            this._c=v;\n" +
		"            this._d=p;\n" +
		"        }\n" +
		"    }\n" +
		"    class Bar\n" +
		"    {\n" +
		"        constructor(a,b,c,d,e)\n" +
		"        {\n" +
		"            this._lii=a;\n" +
		"            this._te=[];\n" +
		"            this._drawtiming=c;\n" +
		"            this._ew=d;\n" +
		"            this._em=e;\n" +
		"            this._li=b;\n" +
		"        }\n" +
		"        addTime(time)\n" +
		"        {\n" +
		"            if (null == time)\n" +
		"            {\n" +
		"                return;\n" +
		"            }\n" +
		"            this._te.push(time);\n" +
		"        }\n" +
		"    }\n" +
		"    class Song\n" +
		"    {\n" +
		"        constructor(strings,bpm, t1,t2,t3,t4,t5,t6,width,height)\n" +
		"        {\n" +
		"            this._s=strings;\n" +
		"            this._yy=bpm;\n" +
		"            this._gg=[\"E\", \"B\", \"G\", \"D\", \"A\", \"E\"];\n" +
		"            this._gg[0]=t1;\n" +
		"            this._gg[1]=t2;\n" +
		"            this._gg[2]=t3;\n" +
		"            this._gg[3]=t4;\n" +
		"            this._gg[4]=t5;\n" +
		"            this._gg[5]=t6;\n" +
		"            this._fa=[];\n" +
		"            this.width=width;\n" +
		"            this.height=height;\n" +
		"        }\n" +
		"        addBar(bar)\n" +
		"        {\n" +
		"            if (null == bar)\n" +
		"            {\n" +
		"                return;\n" +
		"            }\n" +
		"            this._fa.push(bar);\n" +
		"        }\n" +
		"        getSongHeight()\n" +
		"        {\n" +
		"            var ce=16;\n" +
		"            var se=ce*this._s;\n" +
		"            var io=ce*1.8;\n" +
		"            var oi=ce*2.5;\n" +
		"            var ee=se+io+oi;\n" +
		"            var ii=(((this._fa.length + 1)/2)*ee)+50;\n" +
		"            return ii;\n" +
		"        }\n" +
		"        draw(ctx)\n" +
		"        {\n" +
		"            var ce=16;\n" +
		"            var barH=ce*this._s;\n" +
		"            var io=ce*1.8;\n" +
		"            var oi=ce*2.5;\n" +
		"            var op=18;\n" +
		"            var po=10;\n" +
		"            var lineH=barH+io+oi;\n" +
		"            ctx.fillStyle=\"#FFFFFF\";\n" +
		"            ctx.fillRect(0, 0, this.width, this.height);\n" +
		"            ctx.fillStyle=\"#000000\";\n" +
		"            ctx.strokeStyle=\"#000000\";\n" +
		"            var x=0;\n" +
		"            var y=0;\n" +
		"            var len=this._fa.length;\n" +
		"            var i=0;\n" +
		"            var zzz=1;\n" +
		"            while (i<len)\n" +
		"            {\n" +
		"                this.dys(ctx, y, op, po, io, oi, barH, ce,zzz);\n" +
		"                zzz=zzz+2;\n" +
		"                i=i+2;\n" +
		"                y=y+lineH;\n" +
		"            }\n" +
		"            this.dyy(ctx, io, ce);\n" +
		"        }\n" +
		"        dys(ctx, y, op, po, io, oi, aa, ce, cc)\n" +
		"        {\n" +
		"            this.dd(ctx, y, op, po, io, oi, aa, ce, cc);\n" +
		"            this.da(ctx, y, op, po, io, oi, aa, ce, cc-1);\n" +
		"            this.da(ctx, y, op, po, io, oi, aa, ce, cc);\n" +
		"        }\n" +
		"        dd(ctx, y, op, po, io, oi, barH, ce, zzz)\n" +
		"        {\n" +
		"            ctx.fillStyle=\"#101010\";\n" +
		"            ctx.strokeStyle=\"#101010\";\n" +
		"            var x1=op;\n" +
		"            var x2=this.width-po;\n" +
		"            var x3=x2;\n" +
		"            var huio=ce/2;\n" +
		"            var hui=y+io+huio;\n" +
		"            var huy=hui+(ce*(this._s-1));\n" +
		"            var tyia=hui;\n" +
		"            ctx.lineWidth=0.5;\n" +
		"            ctx.beginPath();\n" +
		"            ctx.moveTo(x1, tyia);\n" +
		"            ctx.lineTo(x2, tyia);\n" +
		"            ctx.stroke();\n" +
		"            var i=1;\n" +
		"            for (i=1;i<this._s;i++)\n" +
		"            {\n" +
		"                tyia=tyia+ce;\n" +
		"                ctx.beginPath();\n" +
		"                ctx.moveTo(x1, tyia);\n" +
		"                ctx.lineTo(x2, tyia);\n" +
		"                ctx.stroke();\n" +
		"            }\n" +
		"            ctx.beginPath();\n" +
		"            ctx.moveTo(x1, hui);\n" +
		"            ctx.lineTo(x1, huy);\n" +
		"            ctx.stroke();\n" +
		"\n" +
		"            ctx.beginPath();\n" +
		"            ctx.moveTo(x2, hui);\n" +
		"            ctx.lineTo(x2, huy);\n" +
		"            ctx.stroke();\n" +
		"            x2=(x2+x1)/2;\n" +
		"            ctx.beginPath();\n" +
		"            ctx.moveTo(x2, hui);\n" +
		"            ctx.lineTo(x2, huy);\n" +
		"            ctx.stroke();\n" +
		"            ctx.lineWidth=1;\n" +
		"            ctx.fillStyle=\"#45A9E7\";;\n" +
		"            ctx.font=\"12px Arial\";\n" +
		"            var num=zzz;\n" +
		"            var zzzY=hui-huio;\n" +
		"            ctx.fillText(num.toString(), x1, zzzY);\n" +
		"            num=zzz+1;\n" +
		"            ctx.fillText(num.toString(), x2, zzzY);\n" +
		"            var bar=this._fa[zzz-1];\n" +
		"            var xex=15;\n" +
		"            if (bar._drawtiming)\n" +
		"            {\n" +
		"                this.dyb(ctx,bar._lii,bar._li,hui,huy,x1+xex);\n" +
		"            }\n" +
		"            if (bar._ew)\n" +
		"            {\n" +
		"                this.dyu(ctx,hui,huy,x1);\n" +
		"            }\n" +
		"            if (bar._em)\n" +
		"            {\n" +
		"                this.dii(ctx,hui,huy,x2);\n" +
		"            }\n" +
		"            if (zzz < this._fa.length)\n" +
		"            {\n" +
		"                bar=this._fa[zzz];\n" +
		"                if (bar._drawtiming)\n" +
		"                {\n" +
		"                    this.dyb(ctx,bar._lii,bar._li,hui,huy,x2+xex);\n" +
		"                }\n" +
		"                    if (bar._ew)\n" +
		"                {\n" +
		"                    this.dyu(ctx,hui,huy,x2);\n" +
		"                }\n" +
		"                    if (bar._em)\n" +
		"                {\n" +
		"                    this.dii(ctx,hui,huy,x3);\n" +
		"                }\n" +
		"            }\n" +
		"        }\n" +
		"\n" +
		"        dyy(ctx, y, ce)\n" +
		"        {\n" +
		"            ctx.fillStyle=\"#101010\";;\n" +
		"            ctx.font=\"12px Arial\";\n" +
		"            var sy=y+ce-6;\n" +
		"            var i=0;\n" +
		"            for (i=0;i<this._s;i++)\n" +
		"            {\n" +
		"                ctx.fillText(this._gg[i], 0, sy);\n" +
		"                sy=sy+ce;\n" +
		"            }\n" +
		"        }\n" +
		"\n" +
		"        dyb(ctx,timing,timeBase,hui,huy,x)\n" +
		"        {\n" +
		"            ctx.fillStyle=\"#A4A4A4\";\n" +
		"            ctx.font=\"20px Arial\";\n" +
		"            var ca=(hui+huy)/2;\n" +
		"            var t1=timing;\n" +
		"            var t2=timeBase;\n" +
		"            ctx.fillText(t1.toString(), x, ca-2);\n" +
		"            ctx.fillText(t2.toString(), x, ca+20);\n" +
		"        }\n" +
		"\n" +
		"        dyu(ctx,hui,huy,x)\n" +
		"        {\n" +
		"            ctx.fillStyle=\"#000000\";\n" +
		"            ctx.strokeStyle=\"#000000\";\n" +
		"            var ca=(hui+huy)/2;\n" +
		"            var aso=6;\n" +
		"            var h=huy-hui;\n" +
		"            var w=3;\n" +
		"            ctx.fillRect(x,hui,w,h);\n" +
		"            var x2=x+w+w;\n" +
		"            ctx.beginPath();\n" +
		"            ctx.moveTo(x2, hui);\n" +
		"            ctx.lineTo(x2, huy);\n" +
		"            ctx.stroke();\n" +
		"            var r=2.5;\n" +
		"            x2=x2+w+2;\n" +
		"            ctx.beginPath();\n" +
		"            ctx.arc(x2, ca-aso-r, r, 0, 2*Math.PI);\n" +
		"            ctx.fill();\n" +
		"            ctx.beginPath();\n" +
		"            ctx.arc(x2, ca+aso+r, r, 0, 2*Math.PI);\n" +
		"            ctx.fill();\n" +
		"        }\n" +
		"\n" +
		"        dii(ctx,hui,huy,x)\n" +
		"        {\n" +
		"            ctx.fillStyle=\"#000000\";\n" +
		"            ctx.strokeStyle=\"#000000\";\n" +
		"            var ca=(hui+huy)/2;\n" +
		"            var aso=6;\n" +
		"            var h=huy-hui;\n" +
		"            var w=3;\n" +
		"            ctx.fillRect(x-w,hui,w,h);\n" +
		"            var x2=x-w-w;\n" +
		"            ctx.beginPath();\n" +
		"            ctx.moveTo(x2, hui);\n" +
		"            ctx.lineTo(x2, huy);\n" +
		"            ctx.stroke();\n" +
		"            var r=2.5;\n" +
		"            x2=x2-w-2;\n" +
		"            ctx.beginPath();\n" +
		"            ctx.arc(x2, ca-aso-r, r, 0, 2*Math.PI);\n" +
		"            ctx.fill();\n" +
		"            ctx.beginPath();\n" +
		"            ctx.arc(x2, ca+aso+r, r, 0, 2*Math.PI);\n" +
		"            ctx.fill();\n" +
		"        }\n" +
		"\n" +
		"\n" +
		"        se(time,klik,popo,popoi,vimo,feru,sexi,moxi)\n" +
		"        {\n" +
		"            var fgh=0;\n" +
		"            switch (time)\n" +
		"            {\n" +
		"                case TIME_4:\n" +
		"                    fgh=klik;\n" +
		"                    break;\n" +
		"                    case TIME_8:\n" +
		"                    fgh=popo;\n" +
		"                    break;\n" +
		"                              case TIME_16:\n" +
		"                    fgh=popoi;\n" +
		"                    break;\n" +
		"                        case TIME_32:\n" +
		"                    fgh=vimo;\n" +
		"                    break;\n" +
		"                        case TIME_3:\n" +
		"                    fgh=feru;\n" +
		"                    break;\n" +
		"                    case TIME_6:\n" +
		"                    fgh=sexi;\n" +
		"                    break;\n" +
		"                        case TIME_5:\n" +
		"                    fgh=moxi;\n" +
		"                    break;\n" +
		"                        case TIME_8P:\n" +
		"                    fgh=popo+popoi;\n" +
		"                    break;\n" +
		"                        case TIME_16P:\n" +
		"                    fgh=popoi+vimo;\n" +
		"                    break;\n" +
		"                    default:\n" +
		"                    fgh=0;\n" +
		"                    break;\n" +
		"            }\n" +
		"            return fgh;\n" +
		"        }\n" +
		"\n" +
		"        da(ctx, y, op, po, io, oi, barH, ce, zzz)\n" +
		"        {\n" +
		"            if (zzz >= this._fa.length)\n" +
		"            {\n" +
		"                return;\n" +
		"            }\n" +
		"            var bar=this._fa[zzz];\n" +
		"            var len=bar._te.length;\n" +
		"            if (len <= 0)\n" +
		"            {\n" +
		"                return;\n" +
		"            }\n" +
		"            var ook=this.width-po-op;\n" +
		"            ook=ook/2;\n" +
		"            var plk=30;\n" +
		"            var plc=15;\n" +
		"            var cxz=ook-plk-plc;\n" +
		"            var hiri=8;\n" +
		"            if (bar._li == 8)\n" +
		"            {\n" +
		"                hiri=bar._lii;\n" +
		"            }\n" +
		"            else\n" +
		"            {\n" +
		"                hiri=bar._lii*2;\n" +
		"            }\n" +
		"            var popo=cxz/hiri;\n" +
		"            var klik=popo*2;\n" +
		"            var popoi=popo/2;\n" +
		"            var vimo=popo/4;\n" +
		"            var feru=klik/3;\n" +
		"            var sexi=feru/2;\n" +
		"            var moxi=klik/5;\n" +
		"            var i=0;\n" +
		"            var time=null;\n" +
		"            var fgh=1;\n" +
		"            var gvc=0;\n" +
		"            var x=op+plk;\n" +
		"            var ys=y+io;\n" +
		"            var wq=ys+(this._s*ce);\n" +
		"            if ((zzz % 2) != 0)\n" +
		"            {\n" +
		"                x=x+ook;\n" +
		"            }\n" +
		"            var jhg=0;\n" +
		"            var ffd=0;\n" +
		"            var ggff=klik;\n" +
		"            if (bar._li == 8)\n" +
		"            {\n" +
		"                ggff=popo;\n" +
		"            }\n" +
		"            var vv=null;\n" +
		"            var xcv=null;\n" +
		"            var yok=null;\n" +
		"            var shir=-1;\n" +
		"            var pm=-1;\n" +
		"            var pmStartX=0;\n" +
		"            var pmEndX=0;\n" +
		"            for (i=0;i<len;i++)\n" +
		"            {\n" +
		"                time=bar._te[i];\n" +
		"                    xcv=null;\n" +
		"                yok=null;\n" +
		"                if ((i+1) < len)\n" +
		"                {\n" +
		"                    yok=bar._te[i+1];\n" +
		"                    xcv=yok._time;\n" +
		"                }\n" +
		"                    if ((time._value != null) && (time._value._d))\n" +
		"                {\n" +
		"                    if (pm > 0)\n" +
		"                    {\n" +
		"                        pm=2;\n" +
		"                        if ((yok == null) || (yok._value == null) ||(!yok._value._d))\n" +
		"                        {\n" +
		"                            pm=3;\n" +
		"                            pmEndX=x+ffd;\n" +
		"                        }\n" +
		"                    }else{\n" +
		"                        pm=1;\n" +
		"                        pmStartX=x+ffd;\n" +
		"                    }\n" +
		"                }else{\n" +
		"                    pm=-1;\n" +
		"                }\n" +
		"                    switch (time._time)\n" +
		"                {\n" +
		"                    case TIME_4:\n" +
		"                        fgh=klik;\n" +
		"                        break;\n" +
		"                                case TIME_8:\n" +
		"                        fgh=popo;\n" +
		"                        break;\n" +
		"                                          case TIME_16:\n" +
		"                        fgh=popoi;\n" +
		"                        break;\n" +
		"                                case TIME_32:\n" +
		"                        fgh=vimo;\n" +
		"                        break;\n" +
		"                                case TIME_3:\n" +
		"                        fgh=feru;\n" +
		"                        break;\n" +
		"                            case TIME_6:\n" +
		"                        fgh=sexi;\n" +
		"                        break;\n" +
		"                                case TIME_5:\n" +
		"                        fgh=moxi;\n" +
		"                        if (shir < 0)\n" +
		"                        {\n" +
		"                            shir=x+ffd;\n" +
		"                        }\n" +
		"                        break;\n" +
		"                                case TIME_8P:\n" +
		"                        fgh=popo+popoi;\n" +
		"                        break;\n" +
		"                                case TIME_16P:\n" +
		"                        fgh=popoi+vimo;\n" +
		"                        break;\n" +
		"                            default:\n" +
		"                        fgh=0;\n" +
		"                        break;\n" +
		"                }\n" +
		"                    jhg=this.sz(ctx,x+ffd,ys,fgh,time,ce);\n" +
		"                var ew=0;\n" +
		"                if (time._l)\n" +
		"                {\n" +
		"                    ew=this.se(xcv,klik,popo,popoi,vimo,feru,sexi,moxi);\n" +
		"                }\n" +
		"                    this.vio(ctx,x+ffd,jhg,fgh,time,wq, ffd, ggff,vv,xcv,pm,ew,ys-4);\n" +
		"                    if ((time._time == TIME_5) && (xcv != TIME_5))\n" +
		"                {\n" +
		"                    this.ba(ctx,((x+ffd+fgh)+shir)/2, wq);\n" +
		"                }\n" +
		"                    if (pm == 1)\n" +
		"                {\n" +
		"                    pmStartX=pmStartX+fgh;\n" +
		"                }\n" +
		"                                         if (pm == 3)\n" +
		"                {\n" +
		"                    pmEndX=pmEndX+fgh;\n" +
		"                    this.kkjk(ctx,pmStartX,pmEndX,wq);\n" +
		"                }\n" +
		"                                         if (time._time != TIME_5)\n" +
		"                {\n" +
		"                    shir=-1;\n" +
		"                }\n" +
		"                                         if ((time._value != null) && (time._value._c == true))\n" +
		"                {\n" +
		"                    var half=fgh/2;\n" +
		"                    this.oop(ctx,x+ffd+half,x+ffd+fgh+5,ys-5);\n" +
		"                }\n" +
		"                    vv=time._time;\n" +
		"                    ffd=ffd+fgh;\n" +
		"                }\n" +
		"                                 }\n" +
		"                                 fgh(ctx,ssrt,dcvb,ce,cj, slide, iord)\n" +
		"        {\n" +
		"            ctx.fillStyle=\"#000000\";\n" +
		"            ctx.strokeStyle=\"#000000\";\n" +
		"            var y=iord;\n" +
		"            if (slide > 0)\n" +
		"            {\n" +
		"                y=iord+ce+5;\n" +
		"            }else{\n" +
		"                y=iord-ce-5;\n" +
		"            }\n" +
		"                    ctx.beginPath();\n" +
		"            ctx.moveTo(dcvb, y);\n" +
		"            ctx.lineTo(ssrt, iord);\n" +
		"            ctx.stroke();\n" +
		"                        if ((slide > 2) || (slide < -2))\n" +
		"            {\n" +
		"                return;\n" +
		"            }\n" +
		"            var v=cj-slide;\n" +
		"            var text=v.toString();\n" +
		"                        ctx.font=\"10px Arial\";\n" +
		"            var ff=ctx.measureText(text);\n" +
		"            if (slide < 0)\n" +
		"            {\n" +
		"                ctx.fillText(text, dcvb-(ff.width/2) , y-2);\n" +
		"            }else{\n" +
		"                ctx.fillText(text, dcvb -(ff.width/2), y+10);\n" +
		"            }\n" +
		"        }\n" +
		"                                           ddea(ctx,fgd,fdg,ce,jccs, dfg)\n" +
		"        {\n" +
		"           ctx.fillStyle=\"#000000\";\n" +
		"           ctx.strokeStyle=\"#000000\";\n" +
		"           var y=dfg-ce-ce-2;\n" +
		"           var bendW=ce+2;\n" +
		"           var textOffset=ce;\n" +
		"           if (jccs < 0)\n" +
		"           {\n" +
		"               ctx.beginPath();\n" +
		"               ctx.moveTo(fgd, dfg);\n" +
		"               ctx.bezierCurveTo(fgd-ce, dfg-5, fgd-ce, dfg-15, fgd-ce, y);\n" +
		"               ctx.stroke();\n" +
		"                  ctx.beginPath();\n" +
		"               ctx.moveTo(fgd, dfg);\n" +
		"               ctx.lineTo(fgd-4, dfg-5);\n" +
		"               ctx.lineTo(fgd-5, dfg+2);\n" +
		"               ctx.lineTo(fgd, dfg);\n" +
		"               ctx.fill();\n" +
		"           }else if (jccs > 100){\n" +
		"               var ewwq=ce/2;\n" +
		"               ctx.beginPath();\n" +
		"               ctx.moveTo(fdg, dfg);\n" +
		"               ctx.bezierCurveTo(fdg, y+5, fdg, y, fdg+ewwq, y);\n" +
		"               ctx.stroke();\n" +
		"                  ctx.beginPath();\n" +
		"               ctx.moveTo(fdg+ce, dfg);\n" +
		"               ctx.bezierCurveTo(fdg+ewwq, dfg-5, fdg+ewwq, dfg-15, fdg +ewwq, y);\n" +
		"               ctx.stroke();\n" +
		"                  ctx.beginPath();\n" +
		"               ctx.moveTo(fdg+ce, dfg);\n" +
		"               ctx.lineTo(fdg+ce-1, dfg-5);\n" +
		"               ctx.lineTo(fdg+ce-5, dfg);\n" +
		"               ctx.lineTo(fdg+ce, dfg);\n" +
		"               ctx.fill();\n" +
		"               textOffset=ewwq;\n" +
		"           }else{\n" +
		"               ctx.beginPath();\n" +
		"               ctx.moveTo(fdg, dfg);\n" +
		"               ctx.bezierCurveTo(fdg+ce, dfg-5, fdg+ce, dfg-15, fdg+ce, y);\n" +
		"               ctx.stroke();\n" +
		"                  ctx.beginPath();\n" +
		"               ctx.moveTo(fdg+ce, y);\n" +
		"               ctx.lineTo(fdg+ce-2, y+4);\n" +
		"               ctx.lineTo(fdg+ce+2, y+4);\n" +
		"               ctx.lineTo(fdg+ce, y);\n" +
		"               ctx.fill();\n" +
		"           }\n" +
		"           var text=\"full\";\n" +
		"           if ((jccs == -1) || (jccs == 1) || (jccs == 101))\n" +
		"           {\n" +
		"               text=\"1/2\"\n" +
		"           }\n" +
		"           ctx.font=\"10px Arial\";\n" +
		"           var ff=ctx.measureText(text);\n" +
		"          if (jccs < -1)\n" +
		"           {\n" +
		"               ctx.fillText(text, fgd-textOffset-(ff.width/2) , y-2);\n" +
		"           }else{\n" +
		"                ctx.fillText(text, fdg+textOffset-(ff.width/2) , y-2);\n" +
		"           }\n" +
		"        }\n" +
		"        sz(ctx,x,y,fgh,time,ce)\n" +
		"        {\n" +
		"            var val=time._value;\n" +
		"            if (val == null)\n" +
		"            {\n" +
		"                return -1;\n" +
		"            }\n" +
		"            var i=0;\n" +
		"            var v=0;\n" +
		"            var top=y+ce;\n" +
		"            var gvc=8;\n" +
		"            var ff=null;\n" +
		"            var text=null;\n" +
		"            var uitr=0;\n" +
		"            var valuebottom=-1;\n" +
		"                        var cj=-1;\n" +
		"            var ssrt=0;\n" +
		"            var dcvb=0;\n" +
		"            var valY=0;\n" +
		"                       var jccs=-1;\n" +
		"            var fgd=0;\n" +
		"            var fdg=0;\n" +
		"            for (i=0;i<this._s;i++)\n" +
		"            {\n" +
		"                v=val._s[i];\n" +
		"                        if ((v >= 0) || (v == -100))\n" +
		"                {\n" +
		"                    if (fgh > 20)\n" +
		"                    {\n" +
		"                        ctx.font=\"14px Arial\";\n" +
		"                        gvc=14;\n" +
		"                    }\n" +
		"                    else\n" +
		"                    {\n" +
		"                        if (v < 10)\n" +
		"                        {\n" +
		"                            ctx.font=\"14px Arial\";\n" +
		"                            gvc=14;\n" +
		"                        }else{\n" +
		"                            ctx.font=\"11px Arial\";\n" +
		"                            gvc=11;\n" +
		"                        }\n" +
		"                                    }\n" +
		"                                            if (v == -100)\n" +
		"                    {\n" +
		"                        text=\"x\";\n" +
		"                                }else{\n" +
		"                        text=v.toString();\n" +
		"                    }\n" +
		"                      ff=ctx.measureText(text);\n" +
		"                    uitr=x+((fgh-ff.width)/2);\n" +
		"                            if ((val._o != 0) && (cj < 0) && (v >= 0))\n" +
		"                    {\n" +
		"                        cj=v;\n" +
		"                        ssrt=uitr;\n" +
		"                        dcvb=x+1;\n" +
		"                        valY=top-gvc/2;\n" +
		"                    }else if ((val._a != 0) && (jccs < 0) && (v >= 0))\n" +
		"                    {\n" +
		"                        jccs=v;\n" +
		"                        fgd=uitr;\n" +
		"                        fdg=uitr+ff.width;\n" +
		"                        valY=top-(gvc/2)-5;\n" +
		"                    }\n" +
		"                                             ctx.fillStyle=\"#FFFFFF\";\n" +
		"                    ctx.fillRect(uitr-1, top-(ff.actualBoundingBoxAscent/2)-gvc, ff.width+2, gvc);\n" +
		"                    ctx.fillStyle=\"#000000\";\n" +
		"                    ctx.fillText(text, uitr, top-(ff.actualBoundingBoxAscent/2) );\n" +
		"                            valuebottom=top-(ff.actualBoundingBoxAscent/2)+4;\n" +
		"                                                             }\n" +
		"                top=top+ce;\n" +
		"            }\n" +
		"                                         if (val._o != 0)\n" +
		"            {\n" +
		"                this.fgh(ctx,ssrt,dcvb,ce,cj, val._o,valY);\n" +
		"            }\n" +
		"            else if (val._a != 0)\n" +
		"            {\n" +
		"                this.ddea(ctx,fgd,fdg,ce, val._a,valY);\n" +
		"            }\n" +
		"                            return valuebottom;\n" +
		"        }\n" +
		"                                     ba(ctx,x,wq)\n" +
		"        {\n" +
		"            var vgid=wq+20;\n" +
		"            var text=\"5\";\n" +
		"            ctx.font=\"12px Arial\";\n" +
		"            var ff=ctx.measureText(text);\n" +
		"            ctx.fillStyle=\"#000000\";\n" +
		"            ctx.fillText(text, x-(ff.width/2), vgid+12 );\n" +
		"        }\n" +
		"                                kkjk(ctx,sx,ex,wq)\n" +
		"        {\n" +
		"            ctx.fillStyle=\"#000000\";\n" +
		"            ctx.strokeStyle=\"#000000\";\n" +
		"            var vgid=wq+32;\n" +
		"            var ewwq=4;\n" +
		"            var x=sx;\n" +
		"            var end=ex;\n" +
		"            var stroke=true;\n" +
		"                while (x < ex)\n" +
		"            {\n" +
		"                if (stroke)\n" +
		"                {\n" +
		"                    end=x+ewwq;\n" +
		"                    if (end > ex)\n" +
		"                    {\n" +
		"                        end=ex;\n" +
		"                    }\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(x, vgid);\n" +
		"                    ctx.lineTo(end, vgid);\n" +
		"                    ctx.stroke();\n" +
		"                    stroke=false;\n" +
		"                }else{\n" +
		"                    stroke=true;\n" +
		"                }\n" +
		"                x=x+ewwq;\n" +
		"            }\n" +
		"                    ctx.beginPath();\n" +
		"            ctx.moveTo(ex, vgid-5);\n" +
		"            ctx.lineTo(ex, vgid+5);\n" +
		"            ctx.stroke();\n" +
		"            }\n" +
		"                                oop(ctx,sx,ex,y)\n" +
		"        {\n" +
		"            ctx.fillStyle=\"#000000\";\n" +
		"            ctx.strokeStyle=\"#000000\";\n" +
		"            var r=2;\n" +
		"            var x=sx+r+r;\n" +
		"            var up=true;\n" +
		"                while (x < ex)\n" +
		"            {\n" +
		"                if (up)\n" +
		"                {\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.arc(x, y, r, Math.PI, 2*Math.PI);\n" +
		"                    ctx.fill();\n" +
		"                            up=false;\n" +
		"                }else{\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.arc(x, y, r, 0, Math.PI);\n" +
		"                    ctx.stroke();\n" +
		"                    up=true;\n" +
		"                }\n" +
		"                    x=x+r+r;\n" +
		"            }\n" +
		"        }\n" +
		"                                uiii(ctx,pm,wq,sx)\n" +
		"        {\n" +
		"            if (pm > 0)\n" +
		"            {\n" +
		"                var pmY=wq+25;\n" +
		"                                if (pm == 1)\n" +
		"                {\n" +
		"                    var text=\"pm\";\n" +
		"                    ctx.font=\"12px Arial\";\n" +
		"                    var ff=ctx.measureText(text);\n" +
		"                    ctx.fillStyle=\"#000000\";\n" +
		"                    ctx.fillText(text, sx-(ff.width/2), pmY+12 );\n" +
		"                }\n" +
		"            }\n" +
		"        }\n" +
		"                                         ttr(ctx,ko,oppi,tieY)\n" +
		"        {\n" +
		"            if (oppi > 0)\n" +
		"            {\n" +
		"                    ctx.beginPath();\n" +
		"                ctx.moveTo(ko, tieY);\n" +
		"                ctx.bezierCurveTo(ko, tieY-15, oppi, tieY-15, oppi, tieY);\n" +
		"                ctx.stroke();\n" +
		"            }\n" +
		"        }\n" +
		"                                     vio(ctx,x,jhg,fgh,time,wq, ffd, ggff, vv,xcv, pm,ew, tieY)\n" +
		"        {\n" +
		"            if (time._value == null)\n" +
		"            {\n" +
		"                ctx.fillStyle=\"#909090\";\n" +
		"                ctx.strokeStyle=\"#909090\";\n" +
		"            }else\n" +
		"            {\n" +
		"                ctx.fillStyle=\"#000000\";\n" +
		"                ctx.strokeStyle=\"#000000\";\n" +
		"            }\n" +
		"                        var nnm=jhg;\n" +
		"            if (nnm < 0)\n" +
		"            {\n" +
		"                nnm=wq;\n" +
		"            }\n" +
		"            var vgid=wq+20;\n" +
		"            var ko=x+(fgh/2);\n" +
		"            ctx.beginPath();\n" +
		"            ctx.moveTo(ko, nnm);\n" +
		"            ctx.lineTo(ko, vgid);\n" +
		"            ctx.stroke();\n" +
		"             var sx=ko;\n" +
		"            var ex=ko+(fgh/2);\n" +
		"            var tailaso=5;\n" +
		"            var ty=0;\n" +
		"            var oppi=0;\n" +
		"                             var n1=ffd/ggff;\n" +
		"            var n1D=n1;\n" +
		"            n1=Math.trunc(n1 + 0.01);\n" +
		"            var n2=(ffd+fgh)/ggff;\n" +
		"            var n2D=n2;\n" +
		"            n2=Math.trunc(n2 + 0.01);\n" +
		"                   if (time._l)\n" +
		"            {\n" +
		"                oppi=ex+(ew/2);\n" +
		"            }\n" +
		"                               if (xcv == time._time)\n" +
		"            {\n" +
		"                if (n2 == n1)\n" +
		"                {\n" +
		"                    ex=ko+fgh;\n" +
		"                }else{\n" +
		"                    if (time._time == TIME_5)\n" +
		"                    {\n" +
		"                        ex=ko+fgh;\n" +
		"                    }\n" +
		"                    else if (((time._time == TIME_3) || (time._time == TIME_6)) && ((n2D - n2) > 0.05)){\n" +
		"                            ex=ko+fgh;\n" +
		"                    }\n" +
		"                    else\n" +
		"                    {\n" +
		"                        if ((n1D-n1) > 0.05)\n" +
		"                        {\n" +
		"                            if (vv == time._time)\n" +
		"                            {\n" +
		"                                if ((TIME_16P != vv) && (TIME_8P != vv))\n" +
		"                                {\n" +
		"                                    this.uiii(ctx,pm,wq,sx);\n" +
		"                                    this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                    return;\n" +
		"                                }\n" +
		"                            }else{\n" +
		"                                if ((vv == TIME_16) && (time._time == TIME_8))\n" +
		"                                {\n" +
		"                                    this.uiii(ctx,pm,wq,sx);\n" +
		"                                    this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                    return;\n" +
		"                                }\n" +
		"                                                    if ((vv == TIME_32) && (time._time == TIME_16))\n" +
		"                                {\n" +
		"                                    this.uiii(ctx,pm,wq,sx);\n" +
		"                                    this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                    return;\n" +
		"                                }\n" +
		"                                                    if ((vv == TIME_6) && (time._time == TIME_3))\n" +
		"                                {\n" +
		"                                    this.uiii(ctx,pm,wq,sx);\n" +
		"                                    this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                    return;\n" +
		"                                }\n" +
		"                            }\n" +
		"                        }\n" +
		"                    }\n" +
		"                }\n" +
		"            }else{\n" +
		"                if (n2 == n1)\n" +
		"                {\n" +
		"                    if ((vv == time._time) && ((n1D-n1) > 0.05))\n" +
		"                    {\n" +
		"                        if ((TIME_16P != vv) && (TIME_8P != vv))\n" +
		"                        {\n" +
		"                            if ((time._time == TIME_16) && (xcv == TIME_8))\n" +
		"                            {\n" +
		"                                ex=ko+((fgh*3)/2);\n" +
		"                                ctx.beginPath();\n" +
		"                                ctx.moveTo(sx, vgid);\n" +
		"                                ctx.lineTo(ex, vgid);\n" +
		"                                ctx.stroke();\n" +
		"                                                                 this.uiii(ctx,pm,wq,sx);\n" +
		"                                this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                return;\n" +
		"                            }\n" +
		"                                            if ((time._time == TIME_32) && (xcv == TIME_16))\n" +
		"                            {\n" +
		"                                ex=ko+((fgh*3)/2);\n" +
		"                                ctx.beginPath();\n" +
		"                                ctx.moveTo(sx, vgid);\n" +
		"                                ctx.lineTo(ex, vgid);\n" +
		"                                ctx.stroke();\n" +
		"                                                    ty=vgid-tailaso;\n" +
		"                                ctx.beginPath();\n" +
		"                                ctx.moveTo(sx, ty);\n" +
		"                                ctx.lineTo(ex, ty);\n" +
		"                                ctx.stroke();\n" +
		"                                this.uiii(ctx,pm,wq,sx);\n" +
		"                                this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                return;\n" +
		"                            }\n" +
		"                             if ((time._time == TIME_6) && (xcv == TIME_3))\n" +
		"                            {\n" +
		"                                ex=ko+((fgh*3)/2);\n" +
		"                                ctx.beginPath();\n" +
		"                                ctx.moveTo(sx, vgid);\n" +
		"                                ctx.lineTo(ex, vgid);\n" +
		"                                ctx.stroke();\n" +
		"                                    this.uiii(ctx,pm,wq,sx);\n" +
		"                                this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                return;\n" +
		"                            }\n" +
		"                        this.uiii(ctx,pm,wq,sx);\n" +
		"                            this.ttr(ctx,ko,oppi,tieY);\n" +
		"                            return;\n" +
		"                        }\n" +
		"                    }\n" +
		"                            if ((time._time == TIME_8) && (xcv == TIME_16))\n" +
		"                    {\n" +
		"                        ex=ko+((fgh*3)/4);\n" +
		"                    }\n" +
		"                    else if ((time._time == TIME_16) && (xcv == TIME_32))\n" +
		"                    {\n" +
		"                        ex=ko+((fgh*3)/4);\n" +
		"                    }\n" +
		"                    else if ((time._time == TIME_3) && (xcv == TIME_6))\n" +
		"                    {\n" +
		"                        ex=ko+((fgh*3)/4);\n" +
		"                    }\n" +
		"                        }else{\n" +
		"                    if ((n1D-n1) > 0.05)\n" +
		"                    {\n" +
		"                        if (vv == time._time)\n" +
		"                        {\n" +
		"                            if ((TIME_16P != vv) && (TIME_8P != vv))\n" +
		"                            {\n" +
		"                                this.uiii(ctx,pm,wq,sx);\n" +
		"                                this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                return;\n" +
		"                            }\n" +
		"                        }else{\n" +
		"                                                if ((vv == TIME_16) && (time._time == TIME_8))\n" +
		"                            {\n" +
		"                                this.uiii(ctx,pm,wq,sx);\n" +
		"                                this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                return;\n" +
		"                            }\n" +
		"                                            if ((vv == TIME_32) && (time._time == TIME_16))\n" +
		"                            {\n" +
		"                                this.uiii(ctx,pm,wq,sx);\n" +
		"                                this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                return;\n" +
		"                            }\n" +
		"                                            if ((vv == TIME_6) && (time._time == TIME_3))\n" +
		"                            {\n" +
		"                                this.uiii(ctx,pm,wq,sx);\n" +
		"                                this.ttr(ctx,ko,oppi,tieY);\n" +
		"                                return;\n" +
		"                            }\n" +
		"                        }\n" +
		"                    }\n" +
		"                }\n" +
		"            }\n" +
		"                             switch(time._time)\n" +
		"            {\n" +
		"                        case TIME_8:\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, vgid);\n" +
		"                    ctx.lineTo(ex, vgid);\n" +
		"                    ctx.stroke();\n" +
		"                    break;\n" +
		"                     case TIME_16:\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, vgid);\n" +
		"                    ctx.lineTo(ex, vgid);\n" +
		"                    ctx.stroke();\n" +
		"                            ty=vgid-tailaso;\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, ty);\n" +
		"                    ctx.lineTo(ex, ty);\n" +
		"                    ctx.stroke();\n" +
		"                    break;\n" +
		"                                case TIME_32:\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, vgid);\n" +
		"                    ctx.lineTo(ex, vgid);\n" +
		"                    ctx.stroke();\n" +
		"                            ty=vgid-tailaso;\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, ty);\n" +
		"                    ctx.lineTo(ex, ty);\n" +
		"                    ctx.stroke();\n" +
		"                            ty=ty-tailaso;\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, ty);\n" +
		"                    ctx.lineTo(ex, ty);\n" +
		"                    ctx.stroke();\n" +
		"                    break;\n" +
		"                        case TIME_3:\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, vgid);\n" +
		"                    ctx.lineTo(ex, vgid);\n" +
		"                    ctx.stroke();\n" +
		"                    break;\n" +
		"                    case TIME_6:\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, vgid);\n" +
		"                    ctx.lineTo(ex, vgid);\n" +
		"                    ctx.stroke();\n" +
		"                            ty=vgid-tailaso;\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, ty);\n" +
		"                    ctx.lineTo(ex, ty);\n" +
		"                    ctx.stroke();\n" +
		"                    break;\n" +
		"                        case TIME_5:\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, vgid);\n" +
		"                    ctx.lineTo(ex, vgid);\n" +
		"                    ctx.stroke();\n" +
		"                            ty=vgid-tailaso;\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, ty);\n" +
		"                    ctx.lineTo(ex, ty);\n" +
		"                    ctx.stroke();\n" +
		"                    break;\n" +
		"                        case TIME_8P:\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, vgid);\n" +
		"                    ctx.lineTo(ex-(fgh/4), vgid);\n" +
		"                    ctx.stroke();\n" +
		"                                        ctx.beginPath();\n" +
		"                    ctx.arc(ex-(fgh/4), vgid-12, 3, 0, 2*Math.PI);\n" +
		"                    ctx.fill();\n" +
		"                    break;\n" +
		"                        case TIME_16P:\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, vgid);\n" +
		"                    ctx.lineTo(ex-(fgh/4), vgid);\n" +
		"                    ctx.stroke();\n" +
		"                            ty=vgid-tailaso;\n" +
		"                    ctx.beginPath();\n" +
		"                    ctx.moveTo(sx, ty);\n" +
		"                    ctx.lineTo(ex-(fgh/4), ty);\n" +
		"                    ctx.stroke();\n" +
		"                                        ctx.beginPath();\n" +
		"                    ctx.arc(ex-(fgh/4), vgid-12, 3, 0, 2*Math.PI);\n" +
		"                    ctx.fill();\n" +
		"                    break;\n" +
		"                    }\n" +
		"                                this.uiii(ctx,pm,wq,sx);\n" +
		"            this.ttr(ctx,ko,oppi,tieY);\n" +
		"        }\n" +
		"\n" +
		"    }\n");
		
		// The Song script object receives the canvas's bounding width and height at load time, and
		// draw fills that area with white before it draws.
		sb.append(
		"var canvasX = document.getElementById(\"xtabCanvas\");\n" +
		"var bounds = canvasX.getBoundingClientRect();\n" +
		"var song = new Song("); 
		
		// The first Song argument is the string count. It is written as a bare number, so the
		// script sees a numeric value.
		sb.append(getStrings(_instrument));
		sb.append(",");
		sb.append((int)song.getBPM());
		sb.append(",");
		// These opening quotes and the closing quotes added after the tuning text turn the joined
		// names into six separate string arguments.
		sb.append("\"");
		sb.append(getTunningString(song.getTunning(), _instrument));
		sb.append("\",bounds.width,bounds.height);\n");
		sb.append("function initialize()\n");
		sb.append("{\n");
		sb.append("    var bar = null;\n");
		// The bar lines go inside initialize so that they run before the canvas is resized and
		// before draw is called.
		sb.append(initBars(song));
		// initialize sets the canvas height from getSongHeight, replacing the 1515 pixels given in
		// the markup, so the whole song fits before draw runs.
		sb.append("\n"+
		"    var height = song.getSongHeight();\n"+
		"    var oldHeight = document.body.height;\n"+
		"    var change = height - canvasX.height;\n"+
		"    canvasX.height = height;\n"+
		"    document.body.height += change;\n"+
		"}\n"+
		"function draw()\n"+
		"{\n"+
		"    var c = document.getElementById(\"xtabCanvas\");\n"+
		"    var ctx = c.getContext(\"2d\");\n"+
		"    ctx.fillStyle = \"#FFFFFF\";\n"+
		"    var rect = c.getBoundingClientRect();\n"+
		"    ctx.fillRect(0, 0, rect.width, rect.height);\n"+
		"    song.draw(ctx);\n"+
		"}\n"+
		"initialize();\n"+
		"draw();\n"+
		"\n"+
		"</script>\n"+
		"</body>\n"+
		"</html>\n");
		
		return sb.toString();
	}
	
	/**
	 * The base name comes from title, artist and instrument through HTMLSaver.makeName, which
	 * exportXtab also uses to name the copied file. The two base names only match when the parsed
	 * song and the list item hold the same values.
	 */
	private String getHtmlFileName(Song song)
	{
		String name = HTMLSaver.makeName(song.getTitle(), song.getArtist(), song.getInstrument());
		return name + ".html";
	}
	
	/**
	 * Renders a single song and writes it through the given saver. It returns whatever saver.save
	 * returns. A new instance is made for every call, so the skip count and instrument of one song
	 * never affect another.
	 */
	public static String export(Context context, Song song, HTMLSaver saver, String xtabFile)
	{
		HtmlExport exported = new HtmlExport();
		
		String htmlData = exported.makeHtmlString(song, xtabFile);
		String htmlName = exported.getHtmlFileName(song);
		if(htmlName == null)
			return null;
		
		String saved = saver.save(context, htmlData, htmlName);
		
		return saved;
	}
	
	/**
	 * Runs the whole export: it prepares the folder, writes the index built from the list, then
	 * for each item copies the song file and renders its page. It returns the saver's home
	 * directory even when some items fail, because the results from exportXtab and exportItem are
	 * not checked. It returns null when folder preparation or index saving fails, or when anything
	 * throws.
	 */
	public static String exportAll(Context context, ArrayList<SongsList.SongItem> exportList)
	{
		try
		{
			HTMLSaver htmlSaver = new HTMLSaver();
			if(!htmlSaver.prepareExportFolder(context))
				return null;
			
			String indexHtml = HtmlIndex.makeExportIndexHTML(exportList);
			String result = htmlSaver.saveIndex(context, indexHtml);
			if(result == null)
				return null;
			
			int count = exportList.size();
			// An empty list still produces an index page and counts as success.
			if(count <= 0)
				return htmlSaver._homeDir;
			
			for(int i = 0; i < count; i++)
			{
				SongsList.SongItem song = exportList.get(i);
				// The copy happens before rendering, so the page's download link names the file
				// name the copy just produced. When the copy fails the name is null and the page
				// has no link.
				String xtabFileName = exportXtab(song, htmlSaver);
				exportItem(context, song, htmlSaver, xtabFileName);
			}
			
			return htmlSaver._homeDir;
		}
		catch (Throwable e)
		{
			return null;
		}
	}
	
	/**
	 * Opens, parses and renders one list item, returning the saved result or null. A failure to
	 * open or parse, or any exception thrown, gives null, which exportAll ignores.
	 */
	private static String exportItem(Context context, SongsList.SongItem songItem, HTMLSaver saver, String xtabName)
	{
		try
		{
			
			String songPath = songItem._path;
			File songFile = new File(songPath);
			// A path that exists as a file is read directly. Any other path is treated as the name
			// of a file in the app's private storage.
			boolean isOnInternalStorage = !songFile.exists();
			
			FileInputStream fis = null;
			try
			{
				// a path that does not exist as a file is opened from the app's private storage
				if(isOnInternalStorage)
					fis = context.openFileInput(songPath);
				else
					fis = new FileInputStream(songFile);
			}
			catch (Throwable e) 
			{
			}
			if(fis == null)
				return null;// the file could not be opened
			
	    	// SongLoader.parse returns null on a parse error, which is checked next.
	    	Song song = SongLoader.parse(fis);
	    	if(song == null)
	    		return null;//parse error;
	    	
	    	return export(context, song, saver, xtabName);
		}
		catch (Throwable e)
		{
			return null;
		}
	}
	
	/**
	 * Copies the item's song file into the saver's tabs folder under makeName plus ".xtab". It
	 * returns only the bare file name, which is what makeHtmlString puts after "./" in the link.
	 * It returns null when the item has no path, the saver has no tabs folder, or the copy fails.
	 * copy requires the source to exist as a file, so items that exportItem reads from private
	 * storage get null here and their pages have no link.
	 */
	private static String exportXtab(SongsList.SongItem song, HTMLSaver saver)
	{
		String originalLocation = song._path;
		if(originalLocation == null)
			return null;
		
		String tabsPath = saver._tabsDir;
		if(tabsPath == null)
			return null;
		
		String fileName = HTMLSaver.makeName(song._title, song._artist, song._instrument);
		
		String fileNameWithExt = fileName + ".xtab";
		// Joined with "/" by plain string concatenation, so tabsPath is expected to have no
		// trailing slash of its own.
		String copyPath = tabsPath + "/";
		copyPath += fileNameWithExt;
		
		boolean isCopied = copy(originalLocation, copyPath);
		if(!isCopied)
			return null;
		return fileNameWithExt;
	}
	
	/**
	 * Copies src to dst byte for byte and returns true only when the whole copy finished without
	 * an exception. A missing source returns false before dst is touched. An existing dst is
	 * deleted and recreated first. Any exception is caught and turned into false.
	 */
	public static boolean copy(String src, String dst)
	{
		try
		{
			File local = new File(src);
			File output = new File(dst);
			
			if(!local.exists())
				return false;
			
			// Deleting first means the new content is not mixed with the tail of a longer older
			// file.
			if(output.exists())
				output.delete();
			
			output.createNewFile();
			
			// Transfer bytes from in to out
			FileInputStream in = new FileInputStream(local);
			try
			{
			    FileOutputStream out = new FileOutputStream(output);

			    // Reads in chunks of up to 1024 bytes. The loop ends when read returns -1 at the
			    // end of the stream, or 0.
			    byte[] buf = new byte[1024];
			    int len;
			    try 
			    {
			        while ((len = in.read(buf)) > 0) 
			        {
			            out.write(buf, 0, len);
			        }
			    } 
			    finally 
			    {
			        // The output stream is closed in its own finally block, so it is closed even
			        // when a read or write throws. The input stream is closed afterwards by the
			        // outer finally block.
			        out.close();
			    }
			}
			finally
			{
			    in.close();
			}
			
			return true;
		}
		catch(Throwable e)
		{
			
		}
		return false;
	}
}
