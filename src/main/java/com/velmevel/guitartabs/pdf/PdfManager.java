/*
 * Checks once, at construction, whether the platform PdfDocument class can be loaded. It also
 * holds the path of the last PDF file, which PdfTabsView sets before writing.
 */
package com.velmevel.guitartabs.pdf;

public class PdfManager
{
	private boolean _isInited = false;
	private boolean _hasPdfClasses = false;
	public String _lastPdfFile = "";

	public PdfManager()
	{
		init();
	}


	private void init()
	{
		_isInited = true;
		_hasPdfClasses = false;
		try {
			Class pdfdcls = Class.forName("android.graphics.pdf.PdfDocument");
			if (pdfdcls != null)
				_hasPdfClasses = true;
		}
		catch (Throwable ignored) {
			_hasPdfClasses = false;
		}
	}


	public boolean canExportToPdf()
	{
		if (_hasPdfClasses)
			return true;
		return false;
	}

}
