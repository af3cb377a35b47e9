/*
 * Creates a PDF exporter and runs one export of a song. createExporter returns a PdfTabsView only
 * when the PdfManager reports that the platform PDF classes are present. export gives the exporter
 * the song, writes the file and reports whether it succeeded, returning false for any missing
 * argument or thrown error.
 */
package com.velmevel.guitartabs.pdf;

import android.content.Context;

import com.velmevel.guitartabs.tabs.Song;

@SuppressWarnings({"ConstantConditions"})
public class PdfFactory
{
	public interface PdfExporter
	{
		void setSong(Song song);
		boolean export(PdfManager manager);
	}


	public static PdfExporter createExporter(Context context, PdfManager manager)
	{
		if (context == null)
			return null;
		if (manager == null)
			return null;
		PdfExporter exporter = null;
		try {
			// Checked before construction because PdfTabsView is built on the platform PdfDocument
			// class that the manager probes for.
			if (!manager.canExportToPdf())
				return null;
			exporter = new PdfTabsView(context);
		}
		catch (Throwable ignored) {
			exporter = null;
		}
		return exporter;
	}


	public static boolean export(Context context, PdfManager manager, Song song)
	{
		if (song == null)
			return false;
		if (context == null)
			return false;
		if (manager == null)
			return false;
		try {
			PdfExporter exporter = createExporter(context, manager);
			if (exporter == null)
				return false;
			exporter.setSong(song);
			boolean success = exporter.export(manager);
			System.gc();
			return success;
		}
		catch (Throwable ignored) {
			System.gc();
			return false;
		}
	}


}
