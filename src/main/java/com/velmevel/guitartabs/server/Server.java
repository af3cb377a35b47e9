/*
 * Uploads a stored tab file with its title, artist and a checksum as one multipart/form-data POST
 * on a background thread. send checks and cleans its arguments into instance fields and starts
 * SendThread, whose run calls sendPrv. sendPrv reads the file once through makeCRC, picks a
 * time-based boundary, opens the connection and has writeStreamToConnection emit the parts in a
 * fixed order through the shared StringBuilder. The worker reads those fields when it runs, not
 * when send is called. Errors are caught and printed or dropped, so nothing is reported back to
 * the caller.
 */
package com.velmevel.guitartabs.server;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Server {

    /**
     * Scratch text for one multipart piece at a time: every writer clears it first, and
     * writeBuilder empties it after sending.
     */
    private StringBuilder _stringBuilder = new StringBuilder();
    private static final String LINE_FEED = "\r\n";
    /**
     * When nonzero, addParameter writes an extra CRLF before its boundary; send resets it to 0.
     */
    private int   _paramIndex  = 0;

    private int    _crc        = 0;
    private String _song       = null;
    private String _artist     = null;
    private String _path       = null;
    /**
     * Replaced by the current time in milliseconds before each request, so the Content-Type header
     * and every delimiter line use the same value.
     */
    private String _boundary   = "12";

    /**
     * Read once at class load from the system property server.upload.url, with a fixed default
     * when the property is unset.
     */
    private static final String ADDRESS  = System.getProperty("server.upload.url", "http://upload.example/app/receive.php");

    private static final String IAM      = "iam";

    private static final String IAM_V    = "887";

    private static final String CRC      = "CRC";               //checksum

    private static final String SONG     = "Song";              //title

    private static final String ARTIST   = "Artist";            //artist

    private static final String XTAB     = "XTAB";              //XTAB file

    /**
     * Runs sendPrv off the caller's thread and discards any Throwable it throws.
     */
    protected class SendThread extends Thread{

	protected Context _context;
	public SendThread(Context context){
	    _context = context;
	}

	public void run(){
	    try {
		sendPrv(_context);
	    } catch (Throwable e) {

	    }
	}
    }

    public Server() {

    }

    protected void sendPrv(Context context){
	HttpURLConnection httpConn = null;
	try {
	    // Song and artist are joined with no separator, e.g. song "Intro" and artist "Band" give
	    // "IntroBand.xtab".
	    String fileName = _song + _artist + ".xtab";
	    // The body is streamed and the CRC part comes before the file part, so the checksum must
	    // be known before anything is written.
	    makeCRC(context);
	    // Set before the Content-Type header below, which carries the same boundary.
	    _boundary =  "" + System.currentTimeMillis(); 
	    URL url = new URL(ADDRESS);
	    httpConn = (HttpURLConnection) url.openConnection();
	    httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
	    httpConn.setUseCaches(false); 
	    httpConn.setConnectTimeout(12000);
	    httpConn.setRequestMethod("POST");
	    httpConn.setDoInput(true);
	    httpConn.setDoOutput(true);
	    httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + _boundary);	   
	    OutputStream out = new BufferedOutputStream(httpConn.getOutputStream());

	    // The body is flushed and closed even if writing fails, and before getResponseCode, which
	    // waits for the server's reply.
	    try {
		writeStreamToConnection(context, out, fileName);	
	    }finally{
		out.flush();
		out.close();
	    }	


	    int responseCode = httpConn.getResponseCode(); 
	    // Only a 200 reply is read; its lines are joined without separators and printed.
	    if (responseCode == HttpURLConnection.HTTP_OK) {
		BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
		String line = "";
		StringBuilder stringBuilder = new StringBuilder();

		while ((line = responseStreamReader.readLine()) != null) {
		    stringBuilder.append(line);
		    
		}
		responseStreamReader.close();

		String response = stringBuilder.toString();
		System.out.println(response);

	    } else {
		System.out.println("Error");
	    }

	} catch (Throwable e) {
	    e.printStackTrace();
	}finally{
	    if (httpConn != null){
		httpConn.disconnect();
	    }
	}

    }


    /**
     * Returns silently on a null context, file name or song; a null artist becomes "OtherSongs".
     * Quote characters become underscores because the values end up inside a quoted filename
     * header, e.g. "Don't" becomes "Don_t".
     */
    public void send(Context context, String xTabFileName, String artist, String songName){
	if (context == null) return;
	if ((xTabFileName == null) || (songName == null)) return;
	if(artist == null) artist = "OtherSongs";
	_path = xTabFileName;
	_paramIndex = 0;
	_song = songName.replace('\'', '_');
	_song = _song.replace('"', '_');
	_artist = artist.replace('\'', '_');
	_artist = _artist.replace('"', '_');

	try {
	    SendThread thread = new SendThread(context);
	    thread.start();
	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }

    /**
     * Part order: the fixed iam field, CRC as a decimal string, Song, Artist, the file contents,
     * then the closing delimiter.
     */
    private void writeStreamToConnection(Context context, OutputStream out, String fileName)throws IOException{	
	addParameter(out, IAM, IAM_V);
	addParameter(out, CRC, "" + _crc);
	addParameter(out, SONG, _song);	
	addParameter(out, ARTIST, _artist);
	addXTAB(context, out, fileName);
	addEnd(out);
    }

    /**
     * Writes a part header named "upload" with type application/xtab, copies the raw file bytes in
     * 8000-byte chunks, then a CRLF so the next delimiter starts on its own line.
     */
    private void addXTAB(Context context, OutputStream out, String fileName) throws IOException{	

	clearBuilder();
	_stringBuilder.append("--" + _boundary);
	_stringBuilder.append(LINE_FEED);       
	_stringBuilder.append("Content-Disposition: form-data; name=\"upload\"; filename=\""+ fileName + "\"");
	_stringBuilder.append(LINE_FEED);       
	_stringBuilder.append("Content-Type: application/xtab");
	_stringBuilder.append(LINE_FEED);
	_stringBuilder.append(LINE_FEED);
	writeBuilder(out);
	out.flush();

	// The file is opened again here, separately from the read in makeCRC.
	FileInputStream xtabIN = getSongStreamForRead(context, _path);
	int bufferSize = 8000;
	byte[] buffer = new byte[bufferSize];
	int rd = 0;
	try {
	    while (true){
		rd  = xtabIN.read(buffer);
		if (rd <= 0) {
		    break;
		}
		out.write(buffer, 0, rd);
		if (rd < 0) break;
	    }
	} finally {
	    xtabIN.close();
	}

	clearBuilder();
	_stringBuilder.append(LINE_FEED);
	writeBuilder(out);
	out.flush();
    }

    /**
     * Reads the file in 8000-byte chunks into a fresh CRCMaker and stores its final sum in _crc
     * for the CRC part.
     */
    private void makeCRC(Context context) throws IOException{
	_crc = 7;
	FileInputStream xtabIN = getSongStreamForRead(context, _path);
	int bufferSize = 8000;
	byte[] buffer = new byte[bufferSize];
	int rd = 0;
	CRCMaker crcMaker = new CRCMaker();
	try {
	    while (true){
		rd  = xtabIN.read(buffer);
		if (rd <= 0) break;
		crcMaker.addToCRC(buffer, rd);
		if (rd < 0) break;
	    }
	} finally {
	    xtabIN.close();
	}
	_crc = crcMaker.getCRC();
    }

    /**
     * Writes a single "name: value" line ending in CRLF, with no boundary.
     */
    private void addHeaderField(OutputStream out, String name, String value) throws IOException{
	
	clearBuilder();
	_stringBuilder.append(name + ": " + value);
	_stringBuilder.append(LINE_FEED);
	writeBuilder(out);
	out.flush();
    }

    
    
    /**
     * Writes only a delimiter line, with no part headers.
     */
    private void addSimpleStart(OutputStream out) throws IOException{

	clearBuilder();   
	_stringBuilder.append("--" + _boundary);
	_stringBuilder.append(LINE_FEED);
	writeBuilder(out);
	out.flush();
    }

    /**
     * With boundary B, name CRC and value 1234 this writes "--B", CRLF, the Content-Disposition
     * line, CRLF, an empty line, then 1234 and CRLF.
     */
    private void addParameter(OutputStream out, String name, String value) throws IOException{
	
	clearBuilder(); 
	if (_paramIndex != 0) _stringBuilder.append(LINE_FEED);
	_stringBuilder.append("--" + _boundary);
	_stringBuilder.append(LINE_FEED);       
	_stringBuilder.append("Content-Disposition: form-data; name=\"" + name + "\"");
	_stringBuilder.append(LINE_FEED);
	_stringBuilder.append(LINE_FEED);
	_stringBuilder.append(value);
	_stringBuilder.append(LINE_FEED); 
	writeBuilder(out);
	out.flush();
    }

    /**
     * The closing delimiter is the boundary followed by "--".
     */
    private void addEnd(OutputStream out) throws IOException{
	clearBuilder();        
	_stringBuilder.append("--" + _boundary + "--");
	_stringBuilder.append(LINE_FEED);
	writeBuilder(out);
	out.flush();
    }

    /**
     * Encodes the text as UTF-8 and writes it; encoding and write errors are caught and printed so
     * the caller goes on to the next part, and the builder is cleared either way.
     */
    private void writeBuilder(OutputStream out){

	if (_stringBuilder.length()<= 0) return;

	byte[] buffer = null;
	try {
	    String s = _stringBuilder.toString();
	    buffer = s.getBytes("UTF-8");
	} catch (Throwable e) {
	    buffer = null;
	}

	if(buffer != null){
	    try {
	    out.write(buffer);
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

	clearBuilder();

    }

    private void clearBuilder(){
	int length = _stringBuilder.length();
	if (length <= 0) return;    	
	_stringBuilder.delete(0, length);
    }

    /**
     * Treats path as a file-system path when that file exists, otherwise as a name in the app's
     * private files via Context.openFileInput; any failure gives null.
     */
    private FileInputStream getSongStreamForRead(Context context, String path)throws IOException{
	FileInputStream res = null;
	try {
	    File  f = new File(path);
	    if (!f.exists())
		res = context.openFileInput(path);
	    else
		res = new FileInputStream(f);
	} catch (Throwable e) {
	    res = null;
	}
	return res;
    }
}
