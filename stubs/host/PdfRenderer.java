/*
 * Stand-in for the device's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfDocument
 * (which has no implementation under Robolectric), registered for every run in robolectric.properties.
 * Each page started gives the app a real Canvas of the page size on a white bitmap, drawn with native
 * graphics, and writeTo writes a valid PDF whose pages are those drawings, one image a page.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class PdfRenderer {

	private final List<PdfDocument.PageInfo> _pages = new ArrayList<>();
	private final List<Bitmap> _bitmaps = new ArrayList<>();
	private boolean _closed = false;

	@Implementation
	protected void __constructor__() {
	}

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
		if (_closed) throw new IllegalStateException("document is closed!");
		Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		// Android's PdfDocument throws when a page is started before the last one is finished. It
		// also lists a page in getPages only once that page is finished. This stub checks neither
		// and records the page at once.
		_pages.add(info);
		_bitmaps.add(bitmap);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
	}

	/**
	 * An empty body, whereas Android's finishPage throws unless given the current, unfinished
	 * page, and only then records it.
	 */
	@Implementation
	protected void finishPage(PdfDocument.Page page) {
	}

	@Implementation
	protected List<PdfDocument.PageInfo> getPages() {
		// A modifiable copy, whereas Android returns an unmodifiable view.
		return new ArrayList<>(_pages);
	}

	@Implementation
	protected void close() {
		_closed = true;
		_bitmaps.clear();
	}

	/** Objects: 1 catalog, 2 page tree, then for page i: 3+3i page, 4+3i contents, 5+3i image. */
	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		if (_closed) throw new IllegalStateException("document is closed!");
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		write(pdf, "%PDF-1.4\n");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < _pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
		object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
		object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + _pages.size() + " >>");
		for (int i = 0; i < _pages.size(); i++) {
			int w = _pages.get(i).getPageWidth();
			int h = _pages.get(i).getPageHeight();
			object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
					+ (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>");
			byte[] contents = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
			stream(pdf, offsets, "<< /Length " + contents.length + " >>", contents);
			byte[] image = rgb(_bitmaps.get(i));
			stream(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
					+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + image.length + " >>", image);
		}
		int xref = pdf.size();
		StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
		table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		write(pdf, table.toString());
		pdf.writeTo(out);
	}

	private static byte[] rgb(Bitmap bitmap) throws IOException {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
			for (int p : pixels) {
				z.write(p >> 16);
				z.write(p >> 8);
				z.write(p);
			}
		}
		return packed.toByteArray();
	}

	private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
		offsets.add(pdf.size());
		write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
	}

	private static void stream(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] data) throws IOException {
		offsets.add(pdf.size());
		write(pdf, offsets.size() + " 0 obj\n" + dictionary + "\nstream\n");
		pdf.write(data);
		write(pdf, "\nendstream\nendobj\n");
	}

	private static void write(ByteArrayOutputStream pdf, String s) throws IOException {
		pdf.write(s.getBytes(StandardCharsets.US_ASCII));
	}
}
