/*
 * Holds the fixed text of a standalone HTML page that shows a guitar tab as a header block
 * followed by a canvas drawing. The header carries the title, artist, tab author, tempo and
 * instrument. An inline script defines timing codes and the Timing, Value, Bar and Song classes,
 * then builds one Song from the string count, tempo, six tuning labels and the canvas bounds.
 * Inside initialize() it fills that Song with bars, resizes the canvas to fit, and finally calls
 * draw(). Constants with a suffix such as _TITLE or _T1 are the variable slots; the rest are
 * structural and must keep their sequence, since several open a tag, string literal or function
 * that a later one closes.
 */
package com.velmevel.guitartabs.html;

// Fragments of the exported HTML tab page; the song data is inserted between them in order.
public class HtmlParts
{
    /**
     * Document head and the start of the body. The base element makes links open in the parent
     * browsing context, and UTF-8 is declared. The body is centred at 1071px wide, matching the
     * canvas width attribute in PART14. Table cells get 20px padding and no visible border. It
     * ends inside an open h2 element inside a center element, so the text that follows up to PART3
     * becomes the page heading.
     */
    public static final String PART1="\n" +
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
            "    table, th, td {border: 0px solid black;border-collapse: collapse;" +
            "font-family:\"Ariel\", Ariel; font-size:100%;font-weight: normal;}" +
            "th, td, tc {padding: 20px;}\n" +
            "\n" +
            "</style>\n" +
            "</head>\n" +
            "<body>\n" +
            "\n" +
            "<center>\n" +
            "<h2>\n";
    /**
     * Song title slot, the text inside the h2 that PART1 opens and PART3 closes. As body text it
     * is parsed as HTML, so characters such as < or & in a title need escaping to show literally.
     */
    public static final String PART2_TITLE="Song";
    /**
     * Closes the heading. Since h2 is a block element, the artist line that follows starts on a
     * new line without a br.
     */
    public static final String PART3="</h2>";
    /**
     * Start of the artist line, still inside the center element opened in PART1. The trailing
     * space keeps the artist name from touching the word.
     */
    public static final String PART4="by ";
    /**
     * Artist slot, placed right after PART4. It is body text as well, so the same escaping need as
     * the title applies.
     */
    public static final String PART5_ARTIST="unknown artist";
    /**
     * Line break between the artist line and the tab-author line that PART7 begins.
     */
    public static final String PART6="<br/>";

    /**
     * Start of the tab-author line, with a trailing space before the name. PART9 follows the name
     * with another break and then closes the centred block.
     */
    public static final String PART7="tab by ";
    /**
     * Author slot shown after PART7. It is the last centred line above the tempo table.
     */
    public static final String PART8_AUTHOR="unknown author";
    /**
     * Ends the centred credits block and opens a full-width white table. Its first header cell is
     * left-aligned and bottom-aligned. The tempo and instrument lines from PART10 to
     * PART13_INSTRUMENT land in that cell, and PART14 closes it. Because the cell is a th, it
     * picks up the rule from PART1: normal weight, 100% size and 20px padding.
     */
    public static final String PART9="\n" +
            "<br/>\n" +
            "</center>\n" +
            "<table style=\"width:100%;background:#FFFFFF;\">\n" +
            "    <tr>\n" +
            "      <th  align=\"left\" style=\"vertical-align:bottom;\">\n";
    /**
     * Prefix of the tempo line in the header cell. The tempo slot PART11_BPM follows directly,
     * then PART12 adds the unit and a line break.
     */
    public static final String PART10="tempo = ";
    /**
     * Tempo shown only in the header, as plain HTML text. It is a separate slot from PART18_BPM,
     * which is the tempo argument handed to the script's Song. Nothing in this class ties the two
     * together, so both need the same value for the page to agree with itself.
     */
    public static final String PART11_BPM="120";
    /**
     * Unit and line break after the tempo. The br pushes the instrument name onto the next line of
     * the same cell.
     */
    public static final String PART12=" bpm<br/>";
    /**
     * Instrument name shown under the tempo. PART14 begins with another br and then closes the
     * header cell, so this name is the last line of that cell.
     */
    public static final String PART13_INSTRUMENT="Guitar";
    /**
     * Finishes the header table with a second cell holding a small grey link, then declares the
     * xtabCanvas canvas and opens the script. The script defines numeric timing codes, which the
     * switches in da and se turn into note widths. It also defines the Timing, Value, Bar and Song
     * classes and Song's drawing methods. It ends by looking up the canvas and measuring its
     * bounding box; this works only because the script sits after the canvas in the page.
     * Consecutive TIME_5 entries also get a 5 under the staff from ba, centred on the run.
     */
    public static final String PART14="\n" +
            "<br/>\n" +
            "      </th>\n" +
            "      <th align=\"center\" style=\"vertical-align:top; width:120px\">\n" +
            "        <right>\n" +
            "            <a href=\"https://songsheet.example/\"><p><font color=\"#707070\" size=2>songsheet.example</font></p></a></right>\n" +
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
            "            ctx.fillStyle=\"#45A9E7\";" +
            ";\n" +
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
            "            ctx.fillStyle=\"#101010\";" +
            ";\n" +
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
            "          if (jccs < 0)\n" +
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
            "    }\n" +
            "var canvasX = document.getElementById(\"xtabCanvas\");\n" +
            "var bounds = canvasX.getBoundingClientRect();\n";

    /**
     * Starts the statement that builds the global song object that initialize() and draw() use.
     * The arguments, in order, are the string count, the tempo, six tuning labels, and the canvas
     * width and height. The constructor stores them as _s, _yy, _gg[0..5], width and height, and
     * starts the empty bar list _fa that addBar appends to. Bars are laid out two per staff row,
     * so the bar at index k sits on row floor(k/2): in the left half for even k and the right half
     * for odd k.
     */
    public static final String PART15="var song = new Song(";
    /**
     * String count, written unquoted so it arrives as a number. It sets how many staff lines dd
     * draws, 16px apart, how many entries of each Value's _s array sz reads, and how many tuning
     * labels dyy prints. It also sets the row height: barH is 16 times the count, so 6 gives 96,
     * and a row is 96 + 28.8 + 40 = 164.8px. Value._s and _gg each hold six entries.
     */
    public static final String PART16_STRINGS="6";
    /**
     * Separator between the first two constructor arguments. PART16 and PART18 sit on either side
     * with no quoting, so both must be JavaScript number literals.
     */
    public static final String PART17=",";
    /**
     * Tempo as the second Song argument, which the constructor keeps in _yy. It is filled
     * independently of the header tempo in PART11_BPM.
     */
    public static final String PART18_BPM="120";
    /**
     * A comma, then an opening double quote, so the first tuning label becomes a JavaScript string
     * literal. The text put in PART20 must not contain an unescaped double quote, backslash or
     * line break; otherwise the script fails to parse and nothing is drawn.
     */
    public static final String PART19=",\"";
    /**
     * Label of string index 0, the top staff line. dyy prints _gg[i] at x = 0 in 12px type,
     * starting at baseline 28.8 + 16 - 6 = 38.8 and moving down 16px per string, so six labels sit
     * at 38.8, 54.8 and so on down to 118.8. dyy runs once after all rows, with io as its y, so
     * the labels appear only beside the first row.
     */
    public static final String PART20_T1="E";
    /**
     * Closes the previous label's string literal and opens the next one. The quoting rule from
     * PART19 applies to every label slot.
     */
    public static final String PART21="\",\"";
    /**
     * Label of string index 1. In sz, the fret value for string i is drawn with its baseline at y
     * + 28.8 + 16(i + 1) minus half the glyph's ascent. It sits on a white box one font height
     * tall, so it blanks out the staff line at y + 28.8 + 8 + 16i behind the number.
     */
    public static final String PART22_T2="B";
    /**
     * Same close-and-open quote separator, between the labels for string indexes 1 and 2.
     */
    public static final String PART23="\",\"";
    /**
     * Label of string index 2. For each string, sz draws only entries of zero or more, plus -100,
     * which it prints as x; any other negative leaves that string blank. The font is 14px when the
     * note width fgh is above 20. Otherwise it is 14px for values below 10 and 11px for two-digit
     * values, so narrow notes still fit their numbers.
     */
    public static final String PART24_T3="G";
    /**
     * Separator between the labels for string indexes 2 and 3.
     */
    public static final String PART25="\",\"";
    /**
     * Label of string index 3. sz returns the baseline of the last string it printed plus 4; it
     * returns -1 when the Value is null or no string was printed. vio starts the note stem at that
     * y, or at wq (the staff bottom) when it is negative, and runs it down to wq + 20. At that
     * point it draws flags 5px apart: one for TIME_8, TIME_3 and TIME_8P; two for TIME_16, TIME_6,
     * TIME_5 and TIME_16P; three for TIME_32. The P codes also get a dot. A flag reaches the next
     * note when that note has the same code and this note ends in the group it started in.
     */
    public static final String PART26_T4="D";
    /**
     * Separator between the labels for string indexes 3 and 4.
     */
    public static final String PART27="\",\"";
    /**
     * Label of string index 4. When a Value has a nonzero _o, the first string with a value of
     * zero or more anchors the slide line drawn by the method named fgh. The line runs from the
     * note's left edge, 21px above or below depending on the sign of _o, to the number. For _o
     * between -2 and 2, it also prints the fret value minus _o; for example, 7 with _o = 2 prints
     * 5 below the line. A nonzero _a is used only when _o is zero.
     */
    public static final String PART28_T5="A";
    /**
     * Separator between the labels for string indexes 4 and 5.
     */
    public static final String PART29="\",\"";
    /**
     * Label of string index 5, the bottom line when six strings are drawn; PART31 supplies its
     * closing quote. For _a, ddea draws a curve left of the number for negative values, two curves
     * for values above 100, and a curve rising right with an arrowhead otherwise. The label reads
     * 1/2 for -1, 1 or 101, and full for any other value.
     */
    public static final String PART30_T6="E";
    /**
     * Closes the last label and passes the canvas bounding box measured at the end of PART14 as
     * the Song width and height. With a width of 1071, dd draws staff lines from x = 18 to 1061
     * with a divider at 539.5. da then gives each half (1061 - 18) / 2 = 521.5px, of which 476.5px
     * is left for notes after 30px on the left and 15px on the right. The height is the one
     * measured before initialize() resizes the canvas, and Song.draw first paints a white
     * rectangle of this width and height.
     */
    public static final String PART31="\",bounds.width,bounds.height);";
    /**
     * Opens initialize() and declares bar, which the statements in PART33_INIT assign and pass to
     * song.addBar; PART34 closes the body. Notes are added with bar.addTime(new Timing(time,
     * value, tied)). A null value draws only a grey stem; otherwise value is a Value(six string
     * entries, b, s2, v, p) stored as _s, _a, _o, _c and _d. In da, tied makes ttr arc to the
     * middle of the next note, and v true adds oop's wavy line. A run of p-true entries gets pm at
     * the first stem from uiii and, for two or more entries, a dashed line from kkjk.
     */
    public static final String PART32="\n" +
            "function initialize()\n" +
            "{\n" +
            "    var bar = null;\n";
    /**
     * One Bar, stored as _lii = 4, _li = 4, _drawtiming = true, _ew = false, _em = false; each
     * statement here runs inside initialize(). In da, when _li is 8 the 476.5px half is split into
     * _lii slots; otherwise it is split into 2 * _lii. Here popo = 476.5 / 8 = 59.56, so TIME_4
     * gets 119.13, TIME_8 59.56, TIME_16 29.78, TIME_32 14.89, TIME_3 39.71, TIME_6 19.85, TIME_5
     * 23.83, TIME_8P 89.34 and TIME_16P 44.67. Four TIME_4 entries fill the half exactly. Because
     * _drawtiming is true, dyb writes 4 over 4 in grey. This bar has no Timing entries, so da
     * draws no notes.
     */
    public static final String PART33_INIT="\n" +
            "    bar = new Bar(4,4,true,false,false);\n" +
            "    song.addBar(bar);\n";

    /**
     * Closes initialize(). getSongHeight returns ((bars + 1) / 2) × row height + 50 using plain
     * division, so with six strings 1 bar gives 214.8, 3 bars give 379.6 and 4 bars give 462. The
     * canvas height is set to that value and the difference is added to document.body.height.
     * draw() must run after initialize(), because setting a canvas height clears it. Song.draw
     * then walks the rows two bars at a time. For each row, dd draws the staff, blue bar numbers,
     * time signatures and the _ew/_em edge markers (thick line, thin line, two dots), then da
     * draws each bar's notes. The tuning labels come last.
     */
    public static final String PART34="\n" +
            "    var height = song.getSongHeight();\n" +
            "    var oldHeight = document.body.height;\n" +
            "    var change = height - canvasX.height;\n" +
            "    canvasX.height = height;\n" +
            "    document.body.height += change;\n" +
            "}\n" +
            "function draw()\n" +
            "{\n" +
            "    var c = document.getElementById(\"xtabCanvas\");\n" +
            "    var ctx = c.getContext(\"2d\");\n" +
            "    ctx.fillStyle = \"#FFFFFF\";\n" +
            "    var rect = c.getBoundingClientRect();\n" +
            "    ctx.fillRect(0, 0, rect.width, rect.height);\n" +
            "    song.draw(ctx);\n" +
            "}\n" +
            "initialize();\n" +
            "draw();\n" +
            "" +
            "\n</script>\n" +
            "</body>\n" +
            "</html>\n";
}
