/*
 * Builds the index page of an HTML export as one string: a stylesheet, a fixed header with a back
 * link, a sidebar list with one entry per song, an iframe that shows the chosen song page, and a
 * small script. Each list entry's id is the name HTMLSaver.makeName gives that song. The script
 * loads ./tabs/<id>.html into the iframe, so entries match pages saved under the same names in the
 * tabs folder next to this page.
 */
package com.velmevel.guitartabs.html;

import android.text.TextUtils;

import com.velmevel.guitartabs.SongsList;

import java.util.ArrayList;

public class HtmlIndex
{
	/**
	 * items must not be null. An empty list yields an empty sidebar and an iframe whose src is
	 * just "./tabs/".
	 */
	static String makeExportIndexHTML(ArrayList<SongsList.SongItem> items)
	{
		String html = "";
		html += "\n";
		html += "<!DOCTYPE html>";
		html += "\n";
		html += "<html>";
		html += "\n";
		html += "<head>";
		html += "\n";
		html += "<meta charset=\"UTF-8\">";
		html += "\n";
		html += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";
		html += "\n";
		html += "<style>";
		html += "\n";
		html += "* {";
		html += "\n";
		html += "  box-sizing: border-box;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		html += "body {";
		html += "\n";
		html += "  overflow-y: hidden;";
		html += "\n";
		html += "  overflow-x: hidden;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		html += "#myUL {";
		html += "\n";
		html += "  list-style-type: none;";
		html += "\n";
		html += "  background-color: #3b3b43;";
		html += "\n";
		html += "  padding: 0;";
		html += "\n";
		html += "  margin: 0;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		html += "#myUL li a {";
		html += "\n";
		html += "  border: 1px solid #5e5e5e;";
		html += "\n";
		html += "  margin-top: -1px; ";
		html += "\n";
		html += "  background-color: #5e5e5e;";
		html += "\n";
		html += "  padding: 4pt;";
		html += "\n";
		html += "  text-decoration: none;";
		html += "\n";
		html += "  font-size: 10pt;";
		html += "\n";
		html += "  height: 25pt;";
		html += "\n";
		html += "  color: white;";
		html += "\n";
		html += "  display: block;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		// Hover highlighting skips any link that carries the header class.
		html += "#myUL li a:hover:not(.header) {";
		html += "\n";
		html += "  background-color: #b3172a;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "\n";
		html += "";
		html += "\n";
		// Odd rows repeat the same sizing as the rule above and only swap the grey background and
		// border for the darker list colour, which gives striped rows.
		html += "#myUL li:nth-child(odd) a {";
		html += "\n";
		html += "  border: 1px solid #3b3b43;";
		html += "\n";
		html += "  margin-top: -1px;";
		html += "\n";
		html += "  background-color: #3b3b43;";
		html += "\n";
		html += "  padding: 4pt;";
		html += "\n";
		html += "  text-decoration: none;";
		html += "\n";
		html += "  font-size: 10pt;";
		html += "\n";
		html += "  height: 25pt;";
		html += "\n";
		html += "  color: white;";
		html += "\n";
		html += "  display: block;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		html += "";
		html += "\n";
		html += ".btn {";
		html += "\n";
		html += "  width: 18%;";
		html += "\n";
		html += "  border: 1px solid grey;";
		html += "\n";
		html += "  background: #f0f0f0;";
		html += "\n";
		html += "  padding: 9pt 2pt;";
		html += "\n";
		html += "  font-size: 9pt;";
		html += "\n";
		html += "  cursor: pointer;";
		html += "\n";
		html += "  display: inline-block;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		html += "iframe:focus {";
		html += "\n";
		html += "  outline: none;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		html += "iframe[seamless] {";
		html += "\n";
		html += "  display: block;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		html += ".code {font-family: monospace;}";
		html += "\n";
		html += "";
		html += "\n";
		// The header and the sidebar both take 12% of the width, matching the 12% left margin of
		// .main. The back header sits above the list, and the song frame fills the remaining 88%.
		html += ".sidheader {";
		html += "\n";
		html += "  height: 30pt;";
		html += "\n";
		html += "  width: 12%;";
		html += "\n";
		html += "  position: fixed;";
		html += "\n";
		html += "  z-index: 2;";
		html += "\n";
		html += "  top: 0;";
		html += "\n";
		html += "  left: 0;";
		html += "\n";
		html += "  border: 1px solid #eaeaea;";
		html += "\n";
		html += "  background-color: #ffffff;";
		html += "\n";
		html += "  overflow-x: hidden;";
		html += "\n";
		html += "  overflow-y: hidden;";
		html += "\n";
		html += "  padding-top: 0px;";
		html += "\n";
		html += "  border: none;";
		html += "\n";
		html += "  margin-bottom: 0px;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		// The plain 100% comes first as a fallback; browsers that understand one of the calc forms
		// use that later declaration, which leaves 30pt for the header.
		html += ".sidenav {";
		html += "\n";
		html += "  height: 100%;";
		html += "\n";
		html += "  height: -webkit-calc(100% - 30pt);";
		html += "\n";
		html += "  height: -moz-calc(100% - 30pt);";
		html += "\n";
		html += "  height: calc(100% - 30pt);";
		html += "\n";
		html += "  width: 12%;";
		html += "\n";
		html += "  position: fixed;";
		html += "\n";
		html += "  z-index: 1;";
		html += "\n";
		html += "  margin-top: 32pt;";
		html += "\n";
		html += "  left: 0;";
		html += "\n";
		html += "  background-color: #3b3b43;";
		html += "\n";
		html += "  overflow-x: hidden;";
		html += "\n";
		html += "  padding-top: 0px;";
		html += "\n";
		html += "  border: 1px solid #eaeaea;";
		html += "\n";
		html += "  overflow-y: scroll;";
		html += "\n";
		html += "  overflow-x: scroll;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		// The list's scrollbar is hidden here for WebKit and by the next rule for other engines,
		// while overflow-y: scroll keeps the list scrollable.
		html += ".sidenav::-webkit-scrollbar {";
		html += "\n";
		html += "    display: none;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		html += ".sidenav {";
		html += "\n";
		html += "  -ms-overflow-style: none;";
		html += "\n";
		html += "  scrollbar-width: none;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "";
		html += "\n";
		html += ".main {";
		html += "\n";
		html += "    height: 100%;";
		html += "\n";
		html += "    width: 88%;";
		html += "\n";
		html += "  margin-left: 12%;";
		html += "\n";
		html += "  padding: 0px 0px;";
		html += "\n";
		html += "  background-color: #f0f0f0;";
		html += "\n";
		html += "}";
		html += "\n";
		html += "</style>";
		html += "\n";
		html += "</head>";
		html += "\n";
		html += "<body>";
		html += "\n";
		html += "";
		html += "\n";
		html += "<div class=\"sidheader\">";
		html += "\n";
		html += "        <center>";
		html += "\n";
		// The back link points at index.html in the folder above this page.
		html += "        <h3><a href=\"../index.html\" style=\"text-decoration: none; color: #000000;\"><code><- BACK</code></a></h3>";
		html += "\n";
		html += "        </center>";
		html += "\n";
		html += "</div>";
		html += "\n";
		html += "";
		html += "\n";
		html += "<div class=\"sidenav\">";
		html += "\n";
		html += "    <ul id=\"myUL\">";
		html += "\n";
		
		int i;
		int len = items.size();

		String name;
		String li;
		String title;
		SongsList.SongItem si;
		// firstTabHref stays empty unless there is at least one item; it sets the iframe's first
		// page.
		String firstTabHref = "";
		
		if (len > 0)
		{
			for (i = 0; i < len; i++)
			{
				si = items.get(i);
				title = si._title;
				// Only the visible text is HTML-encoded, and a null title shows as a space. The
				// name is built from the raw title, so a null title gives "Unknown" in the id.
				if (title == null) title = " ";
				title = TextUtils.htmlEncode(title);
				
				// Two songs with the same artist, title and instrument get the same name, so both
				// entries load the same page.
				name = HTMLSaver.makeName(si._title, si._artist, si._instrument); 
				
				if (i == 0) 
					firstTabHref = name + ".html";
				
				// The li id, the data-keywords value and the page file name are all the same
				// makeName result.
				li = "<li id=\"" + name + "\" onclick=\"onlistClick(this)\" data-keywords=\"";
				li += name;
				li += "\"><a href=\"#\">";
				li += title;
				li += "</a>";
				li += "</li>" + "\n";
				html += li;
			}
		}

		html += "";
		html += "\n";
		html += "    </ul>";
		html += "\n";
		html += "    </div>";
		html += "\n";
		html += "    <div class=\"main\">";
		html += "\n";
		html += "";
		// The relative ./tabs/ path only resolves when this page sits next to the tabs folder,
		// which is how prepareExportFolder lays out ExportedSongs.
		html += "<iframe id=\"vframe\" name=\"mainframe\" src=\"./tabs/";
		html += firstTabHref;
		html += "\" style=\"position: absolute; height: 100%; width: 88%; border: none\"></iframe>";
		html += "\n";
		html += "    </div>";
		html += "\n";
		html += "    <script>";
		html += "\n";
		html += "    function onlistClick(elm)";
		html += "\n";
		html += "    {";
		html += "\n";
		// The clicked li passes itself, so its id picks the page; navigation comes from this
		// handler, not from the anchor's href.
		html += "      var id = elm.getAttribute('id');";
		html += "\n";
		html += "      var src = \"./tabs/\" + id + \".html\"";
		html += "\n";
		html += "      document.getElementById(\"vframe\").src = src;";
		html += "\n";
		html += "    }";
		html += "\n";
		html += "    </script>";
		html += "\n";
		html += "";
		html += "\n";
		html += "    </body>";
		html += "\n";
		html += "    </html>";
		html += "\n";
		
		return html;
	}
}
