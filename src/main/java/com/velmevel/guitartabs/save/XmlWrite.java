/*
 * Streams XML to an OutputStream one fragment at a time: each call builds text in _stringBuilder,
 * and writeBuilder sends it as UTF-8 bytes at once. Open element names sit on the _tags stack,
 * with _tag holding the innermost, and endTag or closeAndEndTag pops it and restores the parent.
 * Callers must follow startTag with addAttribute calls, then either closeTag followed by children
 * and endTag, or closeAndEndTag for an empty element. Write errors are printed and recorded in
 * _failed rather than thrown.
 */
package com.velmevel.guitartabs.save;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class XmlWrite {
    private StringBuilder _stringBuilder=new StringBuilder();
    /**
     * Reused by each escapeString call; the String it returns is built by toString, so later
     * clearing does not alter it.
     */
    private StringBuilder _escape=new StringBuilder();
    private OutputStream _outputStream = null;
    private String _tag=null;
    /**
     * True between startTag and closeTag, and attributes are accepted only while it is set.
     */
    private boolean _insideTag=false;
    private boolean _failed=false;
    private ArrayList<String> _tags = new ArrayList<String>();
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
    public XmlWrite(OutputStream out) {
        _outputStream = out;
    }
    /** True once a write to the stream has failed. */
    public boolean isFailed(){
        return _failed;
    }
    private void addTag(String tag){
        _tags.add(tag);
    }
    /**
     * Pops the innermost name and makes the new top the current tag, or null once the stack is
     * empty; for example, stack [song, takt] becomes [song] with _tag song.
     */
    private void removeTag(){
        _tag = null;
        int count = _tags.size();
        if(count>0){
            _tags.remove(count-1);
            count = _tags.size();
            if(count>0) _tag = _tags.get(count-1);
        }
    }
    public void writeHeader() {
        byte[] bb=null;
        try{
            bb = XML_HEADER.getBytes("UTF-8");
        } catch (Throwable f){      }
        if(bb!=null){
            try{
                _outputStream.write(bb);
            } catch(IOException ee){
                ee.printStackTrace();
                _failed = true;
            }
        }
    }
    /**
     * Any unwritten fragment is discarded before starting, and a null tag leaves the stack and
     * current tag unchanged.
     */
    public void startTag(String tag){
        clearBuilder();
        if(tag==null) return;
        _tag = tag;
        _stringBuilder.append("<");
        _stringBuilder.append(_tag);
        _insideTag=true;
        addTag(tag);
    }
    public void closeAndEndTag(){
        if(_tag==null) return;
        _stringBuilder.append("/>");
        removeTag();
        _insideTag=false;
        writeBuilder();
    }
    public void putTag(String tag){
        startTag(tag);
        closeAndEndTag();
    }
    /**
     * Writes the '>' of the start tag but keeps the tag on the stack, so children nest inside it
     * until endTag.
     */
    public void closeTag(){
        if(_tag==null) return;
        _stringBuilder.append(">");
        _insideTag=false;
        writeBuilder();
    }
    /**
     * Ends and pops the innermost element; with an empty stack it writes nothing.
     */
    public void endTag(){
        clearBuilder();
        if(_tag==null) return;
        clearBuilder();
        _stringBuilder.append("</");
        _stringBuilder.append(_tag);
        _stringBuilder.append(">");
        removeTag();
        _insideTag=false;
        writeBuilder();
    }
    /**
     * Values are escaped, and a value that is empty after escaping is skipped, so empty strings
     * never produce an attribute.
     */
    public void addAttribute(String att, String value){
        if(!_insideTag) return;
        if(att==null || value==null) return;
        String s = escapeString(value);
        if(s.length()<=0) return;
        _stringBuilder.append(" ");
        _stringBuilder.append(att);
        _stringBuilder.append("=\"");
        _stringBuilder.append(s);
        _stringBuilder.append("\"");
    }
    public void addAttribute(String att, int currency){
        if(!_insideTag) return;
        if(att==null) return;
        _stringBuilder.append(" ");
        _stringBuilder.append(att);
        _stringBuilder.append("=\"");
        _stringBuilder.append(currency);
        _stringBuilder.append("\"");
    }
    /**
     * Text content is accepted only after the start tag is closed and while an element is still
     * open.
     */
    public void value(String vale){
        if(_insideTag) return;
        if(_tag==null || vale==null) return;
        String ss = escapeString(vale);
        if(ss.length()<=0) return;
        clearBuilder();
        _stringBuilder.append(ss);
        writeBuilder();
    }
    /**
     * An empty builder writes nothing, and after writing the builder is cleared even if the write
     * failed.
     */
    private void writeBuilder(){
        if(_stringBuilder.length()<=0) return;
        String st = _stringBuilder.toString();
        byte[] bb=null;
        try{
            bb = st.getBytes("UTF-8");
        } catch(Throwable f){       }
        if(bb!=null){
            try{
                _outputStream.write(bb);
            } catch(IOException ee){
                ee.printStackTrace();
                _failed = true;
            }
        }
        clearBuilder();
    }
    private void clearBuilder(){
        int count = _stringBuilder.length();
        if(count<=0) return;
        _stringBuilder.delete(0,count);
    }
    private void clearEscapeBuilder(){
        int count = _escape.length();
        if(count<=0) return;
        _escape.delete(0,count);
    }
    /**
     * Replaces the five XML special characters with entities; for example, Rock & "Roll" becomes
     * Rock &amp; &quot;Roll&quot;. Strings without them are returned as they are, without building
     * a copy.
     */
    private String escapeString(String ss){
        if(ss==null)  return ss;
        boolean in = needEscape(ss);
        if(!in) return(ss);
        clearEscapeBuilder();
        int count=ss.length();
        char cur;
        for(int qq=0;qq<count;++qq){
            cur = ss.charAt(qq);
            switch(cur){
                case '"':
                    _escape.append("&quot;"); break;
                case '<':
                    _escape.append("&lt;"); break;
                case '>':
                    _escape.append("&gt;"); break;
                case '&':
                    _escape.append("&amp;"); break;
                case '\'':
                    _escape.append("&apos;"); break;
                default:
                    _escape.append(cur); break;
            }
        }
        return(_escape.toString());
    }
    private boolean needEscape(String ss){
        int count = ss.length();
        char cur;
        for(int qq=0; qq<count; ++qq){
            cur = ss.charAt(qq);
            if(cur=='"' || cur=='<' || cur=='>' || cur=='&' || cur=='\'') return(true);
        }
        return(false);
    }
}
