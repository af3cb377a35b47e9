/*
 * Draws a song's tab rows onto the pages of a platform PdfDocument and saves the result to
 * external storage. export drives the flow: drawPdf starts pages one at a time and has
 * drawSongToPdfPage fill each one, moving the shared _scrollY window down the song until no takts
 * remain. The document is then written to a stream from getStreamForSave, under a name built by
 * getSongPdfFileName.
 */
package com.velmevel.guitartabs.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import com.velmevel.guitartabs.TabsView;
import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.tabs.Takt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings({"ConstantConditions"})
public class PdfTabsView extends TabsView implements PdfFactory.PdfExporter
{
	private Rect _bounds = new Rect();
	protected int _pageMarginX = 24;
	protected int _pageMarginY = 20;
	protected int _pageMarginLeft = 15;

	public PdfTabsView(Context context)
	{
		super(context);
		_backColor = Color.WHITE;
		_btnTitle.setFillColor(_backColor);
		_btnArtist.setFillColor(_backColor);
		_btnTabAuthor.setFillColor(_backColor);
		_btnTempo.setFillColor(_backColor);
		initPage();
	}


	private void initPage()
	{
		// Fixes the page size that startPage uses, then recomputes widths before scrolling is
		// reset.
		_bounds.set(0, 0, 595, 842);
		resetWidths();
		initScroll();
	}



	public void getDrawingRect(Rect rect)
	{
		if (rect == null)
			return;
		// With the default margins this gives left 39, top 0, right 571 and bottom 822, a drawing
		// area 532 wide and 822 high.
		int px = _pageMarginX;
		rect.set(px + _pageMarginLeft, 0, 595 - px, 842 - _pageMarginY);
	}



	public void initColors()
	{
		_backColor = 0xffdddfde;
		_playSelectionColor = 0xff9babbf;
		_textColor = 0xff210900;
		_taktIndexColor = 0xff7e9aac;
		_tunningTextColor = 0xff3b3b43;
		_lineColor = 0xff5e5e5e;
		_valuesColor = 0xff210900;
		_timeColor = 0xff3b3b43;
		_emptyTimeColor = 0xff949086;
		_metricColor = 0xff949086;
		_metricSelectColor = 0xff9babbf;
		_btn_textColor = 0xff210900;
	}




	protected void resetWidths()
	{
        getDrawingRect(_drawRect);
        int drawWidth = _drawRect.width();
        _taktWidth = drawWidth - _marginX*2;
		// Start and end offsets come from the full row width, before it is halved for the two
		// takts that share each row.
		_taktStart = _taktWidth/15;
		_taktEnd = _taktWidth/35;
		_twoTaktsPerRow = true;

		if (_twoTaktsPerRow)
			_taktWidth = _taktWidth/2;

		setHeaderButtonsBounds();

	}

	private PdfDocument.Page startPage(PdfDocument document, int pageNumber)
	{
		PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(_bounds.width(), _bounds.height(), pageNumber).create();
		return document.startPage(info);
	}

	private void drawPdf(PdfDocument document)
	{
		// Every export starts from the top of the song, and the header is drawn on the first page
		// only.
		_scrollY = 0;
		int pageNumber = 0;
		getDrawingRect(_drawRect);
		PdfDocument.Page page = startPage(document, 0);
		Canvas pageCanvas = page.getCanvas();
		drawHeader(pageCanvas);

		while (true) {
			{
				boolean isTherePageBreak = this.drawSongToPdfPage(pageCanvas);
				drawPageBottomLogo(pageCanvas);
				// Each page is finished before the next one is started, with page numbers 0, 1, 2
				// and so on.
				document.finishPage(page);
				if (isTherePageBreak) {
					page = startPage(document, ++pageNumber);
					pageCanvas = page.getCanvas();
					continue;
				}
				break;
			}
		}
	}


	private void drawPageBottomLogo(Canvas canvas)
	{
		// The size and colour of the shared _tpaint are saved and restored so that later drawing
		// keeps its own font.
		float s = _tpaint.getTextSize();
		int color = _tpaint.getColor();

		_tpaint.setTextSize(10);
		_tpaint.setColor(0xff949086);
		canvas.drawText("Created with GuitarTabsX.com", _pageMarginX + _pageMarginLeft, 842 - 8, _tpaint);

		_tpaint.setTextSize(s);
		_tpaint.setColor(color);
	}





	protected boolean drawSongToPdfPage(Canvas canvas)
	{
		if (_song == null)
			return false;
		_pmTextH = -1;
		_pmTextW = -1;

		_mustDrawTaktMetric = true;

		// prepare fonts...
		_tpaint.setTextSize(_textSize);
		_tpaint.setColor(0xff210900);
		_taktPaint.setTextSize(_textSize*0.75f);
		_taktPaint.setColor(0xff7e9aac);

		_tpaint.getTextBounds("0", 0, 1, _textRect);
		_textHeight = _textRect.height();

		// Row positions are measured from the top of the whole song on every page; _scrollY is the
		// song offset at the top of the current page.
		int y = _marginY + _songHeaderY;

		int tcount = _song.getTaktsCount();

		int h = _drawRect.height();

		int i = 0;
		for (; i < tcount; i++) {
			int tempy = y + _taktHeight + _space;

			// A row is drawn only if it starts below _scrollY and ends, spacing included, within
			// the page height. Rows on earlier pages are skipped.
			if (y > _scrollY && tempy <= _scrollY + h) {
				drawRow(canvas, y - _scrollY, i);
			}
			else {
				// Skipped rows still update _mustDrawTaktMetric and _lastDrawnMetric, which tracks
				// the metric of the takts that come before the first drawn row.
				Takt takt = _song.getTakt(i);
				int metricNumber = takt.getMetric();
				if (_mustDrawTaktMetric == false) {
					if (metricNumber != _lastDrawnMetric)
						_mustDrawTaktMetric = true;
				}
				if (_mustDrawTaktMetric) {
					_mustDrawTaktMetric = false;
					_lastDrawnMetric = metricNumber;
				}

				if (_twoTaktsPerRow) {
					takt = _song.getTakt(i + 1);
					if (takt != null) {
						metricNumber = takt.getMetric();
						if (metricNumber != _lastDrawnMetric)
							_mustDrawTaktMetric = true;
						if (_mustDrawTaktMetric) {
							_mustDrawTaktMetric = false;
							_lastDrawnMetric = metricNumber;
						}
					}
				}

			}

			if (tempy > _scrollY + h) {
				// The next page's window begins just above the row that did not fit, so that row
				// is drawn first, at offset _taktHeight - 1.
				_scrollY = y - (_taktHeight - 1) ;
				break;
			}

			// With two takts per row the index moves by two. For 5 takts, i takes the values 0, 2
			// and 4 and ends at 6, so the method returns false.
			if (_twoTaktsPerRow)
				i++;
			y += _taktHeight + _space;
		}

		// true when takts remain for the next page
		return (i < tcount);
}





	public boolean export(PdfManager manager)
	{
		if (manager == null)
			return false;
		try {
			PdfDocument document = new PdfDocument();
			drawPdf(document);
			String fn = getSongPdfFileName(_song);
			Context context = this.getContext();
			if (context == null) {
				document.close();
				return false;
			}
			OutputStream os = getStreamForSave(context, fn, manager);
			if (os == null) {
				document.close();
				return false;
			}
			// A failed write is swallowed and reported as false; the document and the stream are
			// closed in both cases.
			boolean written = false;
			try {
				document.writeTo(os);
				written = true;
			} catch (Throwable ignored) {
			}
			document.close();
			os.close();
			return written;
		}
		catch (Throwable ignored){
			ignored.printStackTrace();
			return false;
		}
	}
	private String getSongPdfFileName(Song song)
	{
		try {
			String artist = song.getArtist();
			String title = song.getTitle();
			if (artist == null)
				artist = "";
			if (title == null)
				title = "";
			if (title.length() <= 0)
				title = "Unknown";
			// Artist characters go through isCharValidFileName, which accepts spaces. Title
			// characters keep only letters and digits, and whitespace becomes '_'. For example,
			// artist "Guns N' Roses" with title "Don't Cry" gives "Guns N Roses_Dont_Cry.pdf".
			StringBuilder sb = new StringBuilder();
			int lm = artist.length();
			for (int i = 0; i < lm; i++) {
				char ch = artist.charAt(i);
				if (isCharValidFileName(ch))
					sb.append(ch);
				else if (Character.isWhitespace(ch))
					sb.append("_");
			}
			sb.append("_");
			lm = title.length();
			for (int i = 0; i < lm; i++) {
				char ch = title.charAt(i);
				if (Character.isLetterOrDigit(ch))
					sb.append(ch);
				else if (Character.isWhitespace(ch))
					sb.append("_");
			}
			sb.append(".pdf");
			return sb.toString();
		}
		catch (Throwable ignored) {
			// Reached when song is null, because the first call on it throws.
			return "unknown.pdf";
		}
	}




	private OutputStream getStreamForSave(Context context, String fn, PdfManager manager) throws IOException
	{
		String s = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(s)) {
			// Directories are made one level at a time, GuitarTabsX and then exported_pdf, because
			// mkdir creates only the last path element.
			String path = context.getExternalFilesDir(null).getAbsolutePath() + "/GuitarTabsX";
			File dir = new File(path);
			if (!dir.exists())
				dir.mkdir();
			path += "/exported_pdf";
			dir = new File(path);
			if (!dir.exists())
				dir.mkdir();
			path += "/" + fn;
			File file = new File(path);
			// The path is recorded before the file is opened, so it is set even if opening fails
			// later.
			if (manager != null)
				manager._lastPdfFile = path;
			if (file.exists())
				file.delete();
			file.createNewFile();
			return new FileOutputStream(file);
		}
		// Without mounted external storage no stream is returned, and export then reports false.
		return null;
	}



	// non-valid file name chars: / \ . & < > : ; ' " ! * { } ? ( ) \n
	private boolean isCharValidFileName(char chr)
	{
		// Only the artist part of the file name is filtered through this check.
		if (chr == '/')
			return false;
		if( chr == '\\')
			return false;
		if (chr == '.')
			return false;
		if (chr == '&')
			return false;
		if (chr == '<')
			return false;
		if (chr == '>')
			return false;
		if (chr == ':')
			return false;
		if (chr == ';')
			return false;
		if (chr == '\'')
			return false;
		if (chr == '"')
			return false;
		if (chr == '!')
			return false;
		if (chr == '*')
			return false;
		if (chr == '{')
			return false;
		if (chr == '}')
			return false;
		if (chr == '?')
			return false;
		if (chr == '\n')
			return false;
		if (chr == '(')
			return false;
		if (chr == ')')
			return false;
		return true;
	}



	protected float pointToPx(float p)
	{
		// Returns its argument unchanged, so values passed through it stay in PDF canvas units.
		return p;
	}
}
