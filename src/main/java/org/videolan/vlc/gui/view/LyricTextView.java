/*
 * Shows LRC-style lyrics as one block of text and colours the lines around a chosen entry.
 * setContent decodes HTML entities in the raw text and splits it at each '['. It reads time tags
 * as millisecond times and picks up a few meta tags, then writes blank padding, the meta lines,
 * the non-empty timed lines in time order and more padding into mLrcContent. mTimeStamps,
 * mIndexMap and mLineNoList are rebuilt together on each call, giving every entry a time, a
 * character range and a first wrapped line. setParentScrollView must be called before setContent
 * first runs, including the run from onSizeChanged. setHighlightAtIndex then moves a five-step
 * colour gradient over those ranges.
 */
package org.videolan.vlc.gui.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.widget.ScrollView;
import android.widget.TextView;

import fm.whistle.remote.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricTextView extends TextView {
    /**
     * Matches a tag of letters, a colon and a value, as in [ar:Name]; group 1 is the key and group
     * 2 runs up to the last ']'.
     */
    private final Pattern mMetaPattern;
    /**
     * Matches a time tag and its text: group 1 always counts as minutes, group 3 as seconds, group
     * 5 as hundredths and group 6 is the lyric text, so [12] alone means 12 minutes.
     */
    private final Pattern mLinePattern;
    /**
     * Spannable form of mLrcContent that setHighlightAtIndex edits in place and hands back to
     * setText.
     */
    private SpannableString mLrcSpannableContent;
    /**
     * Entry times in display order; positions in this list are the indices setHighlightAtIndex
     * takes.
     */
    private ArrayList<Integer> mTimeStamps;
    // <timestamp, <start,length>>
    private Map<Integer, Pair<Integer, Integer>> mIndexMap;
    /**
     * Parallel to mTimeStamps: the wrapped line on which each entry starts, counted from the first
     * entry so the top padding is not included. For entries that wrap to 1, 3 and 2 lines it holds
     * 0, 1 and 4.
     */
    private ArrayList<Integer> mLineNoList;

    /**
     * Five span objects reused for the entries from two after to two before the current one;
     * indices 0 and 4 share one colour, 1 and 3 another, and 2 is the centre.
     */
    private ForegroundColorSpan[] colorSpans;
    private RelativeSizeSpan mHighLightSizeSpan;
    private ForegroundColorSpan mBaseSpan;
    private Context mContext;
    private ScrollView mParentScrollView;
    private String mOrigionContent = "";
    /**
     * Raw text as passed in, kept so onSizeChanged can rebuild from it; mOrigionContent ends up
     * holding the decoded text.
     */
    private String mCopyContent = "";
    /**
     * The full displayed text, padding included, rebuilt from empty on every setContent.
     */
    private String mLrcContent = "";

    /**
     * All three constructors set up the same state; initSpan reads resources through mContext, so
     * it runs after mContext is assigned.
     */
    public LyricTextView(Context context) {
        super(context);
        mLrcSpannableContent = null;
        mTimeStamps = new ArrayList<Integer>();
        mIndexMap = new TreeMap<Integer, Pair<Integer, Integer>>();
        mLineNoList = new ArrayList<Integer>();
        mMetaPattern = Pattern.compile("^\\[([a-zA-Z]+):(.*)\\].*$");
        mLinePattern = Pattern.compile("^\\[(\\d+)(:(\\d+))?(\\.(\\d+))?\\](.*)$");

        mContext = context;
        initSpan();
    }

    public LyricTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLrcSpannableContent = null;
        mTimeStamps = new ArrayList<Integer>();
        mIndexMap = new TreeMap<Integer, Pair<Integer, Integer>>();
        mLineNoList = new ArrayList<Integer>();
        mMetaPattern = Pattern.compile("^\\[([a-zA-Z]+):(.*)\\].*$");
        mLinePattern = Pattern.compile("^\\[(\\d+)(:(\\d+))?(\\.(\\d+))?\\](.*)$");

        mContext = context;
        initSpan();
    }

    public LyricTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLrcSpannableContent = null;
        mTimeStamps = new ArrayList<Integer>();
        mIndexMap = new TreeMap<Integer, Pair<Integer, Integer>>();
        mLineNoList = new ArrayList<Integer>();
        mMetaPattern = Pattern.compile("^\\[([a-zA-Z]+):(.*)\\].*$");
        mLinePattern = Pattern.compile("^\\[(\\d+)(:(\\d+))?(\\.(\\d+))?\\](.*)$");

        mContext = context;
        initSpan();
    }

    /**
     * setContent reads this view's height for both padding loops, so this has to be set before the
     * first setContent, including the call from onSizeChanged.
     */
    public final void setParentScrollView(ScrollView parentScrollView) {
        mParentScrollView = parentScrollView;
    }

    /**
     * The middle entry gets lyric_highlight, its neighbours lyric_highlight_2 and the outer pair
     * lyric_highlight_3.
     */
    private void initSpan() {
        int[] colors = new int[5];
        colors[0] = mContext.getResources().getColor(R.color.lyric_highlight_3);
        colors[1] = mContext.getResources().getColor(R.color.lyric_highlight_2);
        colors[2] = mContext.getResources().getColor(R.color.lyric_highlight);
        colors[3] = mContext.getResources().getColor(R.color.lyric_highlight_2);
        colors[4] = mContext.getResources().getColor(R.color.lyric_highlight_3);

        ForegroundColorSpan span0 = new ForegroundColorSpan(colors[0]);
        ForegroundColorSpan span1 = new ForegroundColorSpan(colors[1]);
        ForegroundColorSpan span2 = new ForegroundColorSpan(colors[2]);
        ForegroundColorSpan span3 = new ForegroundColorSpan(colors[3]);
        ForegroundColorSpan span4 = new ForegroundColorSpan(colors[4]);

        colorSpans = new ForegroundColorSpan[5];
        colorSpans[0] = span0;
        colorSpans[1] = span1;
        colorSpans[2] = span2;
        colorSpans[3] = span3;
        colorSpans[4] = span4;

        mHighLightSizeSpan = new RelativeSizeSpan(1.0f);
        mBaseSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.lyric_base));
    }

    /**
     * Clears all per-entry state first, so a second call replaces the entries instead of adding to
     * them.
     */
    public final void setContent(final String lrcContent) {
        // 初始化全局参数
        mOrigionContent = lrcContent;
        mCopyContent = lrcContent;
        mLrcContent = "";
        mTimeStamps.clear();
        mIndexMap.clear();
        mLineNoList.clear();
        int i;

        // 转化代码
        String htmlString = mOrigionContent;
        // Entity names map to single characters and are replaced across the whole text before any
        // tag is parsed, so tag values are read already decoded.
        Map<String, Character> symbols = new HashMap<String, Character>();
        symbols.put("&quot;", '"');
        symbols.put("&amp;", '&');
        symbols.put("&apos;", '\'');
        symbols.put("&lt;", '<');
        symbols.put("&gt;", '>');
        symbols.put("&nbsp;", (char) 160);
        symbols.put("&iexcl;", (char) 161);
        symbols.put("&cent;", (char) 162);
        symbols.put("&pound;", (char) 163);
        symbols.put("&curren;", (char) 164);
        symbols.put("&yen;", (char) 165);
        symbols.put("&brvbar;", (char) 166);
        symbols.put("&sect;", (char) 167);
        symbols.put("&uml;", (char) 168);
        symbols.put("&copy;", (char) 169);
        symbols.put("&ordf;", (char) 170);
        symbols.put("&laquo;", (char) 171);
        symbols.put("&not;", (char) 172);
        symbols.put("&shy;", (char) 173);
        symbols.put("&reg;", (char) 174);
        symbols.put("&macr;", (char) 175);
        symbols.put("&deg;", (char) 176);
        symbols.put("&plusmn;", (char) 177);
        symbols.put("&sup2;", (char) 178);
        symbols.put("&sup3;", (char) 179);
        symbols.put("&acute;", (char) 180);
        symbols.put("&micro;", (char) 181);
        symbols.put("&para;", (char) 182);
        symbols.put("&middot;", (char) 183);
        symbols.put("&cedil;", (char) 184);
        symbols.put("&sup1;", (char) 185);
        symbols.put("&ordm;", (char) 186);
        symbols.put("&raquo;", (char) 187);
        symbols.put("&frac14;", (char) 188);
        symbols.put("&frac12;", (char) 189);
        symbols.put("&frac34;", (char) 190);
        symbols.put("&iquest;", (char) 191);
        symbols.put("&Agrave;", (char) 192);
        symbols.put("&Aacute;", (char) 193);
        symbols.put("&Acirc;", (char) 194);
        symbols.put("&Atilde;", (char) 195);
        symbols.put("&Auml;", (char) 196);
        symbols.put("&Aring;", (char) 197);
        symbols.put("&AElig;", (char) 198);
        symbols.put("&Ccedil;", (char) 199);
        symbols.put("&Egrave;", (char) 200);
        symbols.put("&Eacute;", (char) 201);
        symbols.put("&Ecirc;", (char) 202);
        symbols.put("&Euml;", (char) 203);
        symbols.put("&Igrave;", (char) 204);
        symbols.put("&Iacute;", (char) 205);
        symbols.put("&Icirc;", (char) 206);
        symbols.put("&Iuml;", (char) 207);
        symbols.put("&ETH;", (char) 208);
        symbols.put("&Ntilde;", (char) 209);
        symbols.put("&Ograve;", (char) 210);
        symbols.put("&Oacute;", (char) 211);
        symbols.put("&Ocirc;", (char) 212);
        symbols.put("&Otilde;", (char) 213);
        symbols.put("&Ouml;", (char) 214);
        symbols.put("&times;", (char) 215);
        symbols.put("&Oslash;", (char) 216);
        symbols.put("&Ugrave;", (char) 217);
        symbols.put("&Uacute;", (char) 218);
        symbols.put("&Ucirc;", (char) 219);
        symbols.put("&Uuml;", (char) 220);
        symbols.put("&Yacute;", (char) 221);
        symbols.put("&THORN;", (char) 222);
        symbols.put("&szlig;", (char) 223);
        symbols.put("&agrave;", (char) 224);
        symbols.put("&aacute;", (char) 225);
        symbols.put("&acirc;", (char) 226);
        symbols.put("&atilde;", (char) 227);
        symbols.put("&auml;", (char) 228);
        symbols.put("&aring;", (char) 229);
        symbols.put("&aelig;", (char) 230);
        symbols.put("&ccedil;", (char) 231);
        symbols.put("&egrave;", (char) 232);
        symbols.put("&eacute;", (char) 233);
        symbols.put("&ecirc;", (char) 234);
        symbols.put("&euml;", (char) 235);
        symbols.put("&igrave;", (char) 236);
        symbols.put("&iacute;", (char) 237);
        symbols.put("&icirc;", (char) 238);
        symbols.put("&iuml;", (char) 239);
        symbols.put("&eth;", (char) 240);
        symbols.put("&ntilde;", (char) 241);
        symbols.put("&ograve;", (char) 242);
        symbols.put("&oacute;", (char) 243);
        symbols.put("&ocirc;", (char) 244);
        symbols.put("&otilde;", (char) 245);
        symbols.put("&ouml;", (char) 246);
        symbols.put("&divide;", (char) 247);
        symbols.put("&oslash;", (char) 248);
        symbols.put("&ugrave;", (char) 249);
        symbols.put("&uacute;", (char) 250);
        symbols.put("&ucirc;", (char) 251);
        symbols.put("&uuml;", (char) 252);
        symbols.put("&yacute;", (char) 253);
        symbols.put("&thorn;", (char) 254);
        symbols.put("&yuml;", (char) 255);

        symbols.put("&OElig;", (char) 338);
        symbols.put("&oelig;", (char) 339);
        symbols.put("&Scaron;", (char) 352);
        symbols.put("&scaron;", (char) 353);
        symbols.put("&fnof;", (char) 402);
        symbols.put("&circ;", (char) 710);
        symbols.put("&tilde;", (char) 732);
        symbols.put("&Alpha;", (char) 913);
        symbols.put("&Beta;", (char) 914);
        symbols.put("&Gamma;", (char) 915);
        symbols.put("&Delta;", (char) 916);
        symbols.put("&Epsilon;", (char) 917);
        symbols.put("&Zeta;", (char) 918);
        symbols.put("&Eta;", (char) 919);
        symbols.put("&Theta;", (char) 920);
        symbols.put("&Iota;", (char) 921);
        symbols.put("&Kappa;", (char) 922);
        symbols.put("&Lambda;", (char) 923);
        symbols.put("&Mu;", (char) 924);
        symbols.put("&Nu;", (char) 925);
        symbols.put("&Xi;", (char) 926);
        symbols.put("&Omicron;", (char) 927);
        symbols.put("&Pi;", (char) 928);
        symbols.put("&Rho;", (char) 929);
        symbols.put("&Sigma;", (char) 931);
        symbols.put("&Tau;", (char) 932);
        symbols.put("&Upsilon;", (char) 933);
        symbols.put("&Phi;", (char) 934);
        symbols.put("&Chi;", (char) 935);
        symbols.put("&Psi;", (char) 936);
        symbols.put("&Omega;", (char) 937);
        symbols.put("&alpha;", (char) 945);
        symbols.put("&beta;", (char) 946);
        symbols.put("&gamma;", (char) 947);
        symbols.put("&delta;", (char) 948);
        symbols.put("&epsilon;", (char) 949);
        symbols.put("&zeta;", (char) 950);
        symbols.put("&eta;", (char) 951);
        symbols.put("&theta;", (char) 952);
        symbols.put("&iota;", (char) 953);
        symbols.put("&kappa;", (char) 954);
        symbols.put("&lambda;", (char) 955);
        symbols.put("&mu;", (char) 956);
        symbols.put("&nu;", (char) 957);
        symbols.put("&xi;", (char) 958);
        symbols.put("&omicron;", (char) 959);
        symbols.put("&pi;", (char) 960);
        symbols.put("&rho;", (char) 961);
        symbols.put("&sigmaf;", (char) 962);
        symbols.put("&sigma;", (char) 963);
        symbols.put("&tau;", (char) 964);
        symbols.put("&upsilon;", (char) 965);
        symbols.put("&phi;", (char) 966);
        symbols.put("&chi;", (char) 967);
        symbols.put("&psi;", (char) 968);
        symbols.put("&omega;", (char) 969);
        symbols.put("&thetasym;", (char) 977);
        symbols.put("&upsih;", (char) 978);
        symbols.put("&piv;", (char) 982);
        symbols.put("&ensp;", (char) 8194);
        symbols.put("&emsp;", (char) 8195);
        symbols.put("&thinsp;", (char) 8201);
        symbols.put("&zwnj;", (char) 8204);
        symbols.put("&zwj;", (char) 8205);
        symbols.put("&lrm;", (char) 8206);
        symbols.put("&rlm;", (char) 8207);
        symbols.put("&ndash;", (char) 8211);
        symbols.put("&mdash;", (char) 8212);
        symbols.put("&lsquo;", (char) 8216);
        symbols.put("&rsquo;", (char) 8217);
        symbols.put("&sbquo;", (char) 8218);
        symbols.put("&ldquo;", (char) 8220);
        symbols.put("&rdquo;", (char) 8221);
        symbols.put("&bdquo;", (char) 8222);
        symbols.put("&dagger;", (char) 8224);
        symbols.put("&Dagger;", (char) 8225);
        symbols.put("&bull;", (char) 8226);
        symbols.put("&hellip;", (char) 8230);
        symbols.put("&permil;", (char) 8240);
        symbols.put("&prime;", (char) 8242);
        symbols.put("&Prime;", (char) 8243);
        symbols.put("&lsaquo;", (char) 8249);
        symbols.put("&rsaquo;", (char) 8250);
        symbols.put("&oline;", (char) 8254);
        symbols.put("&frasl;", (char) 8260);
        symbols.put("&euro;", (char) 8364);
        symbols.put("&image;", (char) 8465);
        symbols.put("&weierp;", (char) 8472);
        symbols.put("&real;", (char) 8476);
        symbols.put("&trade;", (char) 8482);
        symbols.put("&alefsym;", (char) 8501);
        symbols.put("&larr;", (char) 8592);
        symbols.put("&uarr;", (char) 8593);
        symbols.put("&rarr;", (char) 8594);
        symbols.put("&darr;", (char) 8595);
        symbols.put("&harr;", (char) 8596);
        symbols.put("&crarr;", (char) 8629);
        symbols.put("&lArr;", (char) 8656);
        symbols.put("&uArr;", (char) 8657);
        symbols.put("&rArr;", (char) 8658);
        symbols.put("&dArr;", (char) 8659);
        symbols.put("&hArr;", (char) 8660);
        symbols.put("&forall;", (char) 8704);
        symbols.put("&part;", (char) 8706);
        symbols.put("&exist;", (char) 8707);
        symbols.put("&empty;", (char) 8709);
        symbols.put("&nabla;", (char) 8711);
        symbols.put("&isin;", (char) 8712);
        symbols.put("&notin;", (char) 8713);
        symbols.put("&ni;", (char) 8715);
        symbols.put("&prod;", (char) 8719);
        symbols.put("&sum;", (char) 8721);
        symbols.put("&minus;", (char) 8722);
        symbols.put("&lowast;", (char) 8727);
        symbols.put("&radic;", (char) 8730);
        symbols.put("&prop;", (char) 8733);
        symbols.put("&infin;", (char) 8734);
        symbols.put("&ang;", (char) 8736);
        symbols.put("&and;", (char) 8743);
        symbols.put("&or;", (char) 8744);
        symbols.put("&cap;", (char) 8745);
        symbols.put("&cup;", (char) 8746);
        symbols.put("&int;", (char) 8747);
        symbols.put("&there4;", (char) 8756);
        symbols.put("&sim;", (char) 8764);
        symbols.put("&cong;", (char) 8773);
        symbols.put("&asymp;", (char) 8776);
        symbols.put("&ne;", (char) 8800);
        symbols.put("&equiv;", (char) 8801);
        symbols.put("&le;", (char) 8804);
        symbols.put("&ge;", (char) 8805);
        symbols.put("&sub;", (char) 8834);
        symbols.put("&sup;", (char) 8835);
        symbols.put("&nsub;", (char) 8836);
        symbols.put("&sube;", (char) 8838);
        symbols.put("&supe;", (char) 8839);
        symbols.put("&oplus;", (char) 8853);
        symbols.put("&otimes;", (char) 8855);
        symbols.put("&perp;", (char) 8869);
        symbols.put("&sdot;", (char) 8901);
        symbols.put("&lceil;", (char) 8968);
        symbols.put("&rceil;", (char) 8969);
        symbols.put("&lfloor;", (char) 8970);
        symbols.put("&rfloor;", (char) 8971);
        symbols.put("&lang;", (char) 9001);
        symbols.put("&rang;", (char) 9002);
        symbols.put("&loz;", (char) 9674);
        symbols.put("&spades;", (char) 9824);
        symbols.put("&clubs;", (char) 9827);
        symbols.put("&hearts;", (char) 9829);
        symbols.put("&diams;", (char) 9830);
        // Each key is replaced everywhere in the text in turn; an entity name not in the map stays
        // as written.
        for (String key : symbols.keySet()) {
            htmlString = htmlString.replace(key, symbols.get(key).toString());
        }
        mOrigionContent = htmlString;
        // 转化代码结束

        // 初始化样式
        mBaseSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.lyric_base));

        String metaTagTitle = "";
        String metaTagArtist = "";
        String metaTagAlbum = "";
        String metaTagBY = "";
        String metaTagComposer = "";
        String metaTagLyricist = "";
        // Holds the last offset tag read so far; it is added only to time tags that come after it
        // in the text.
        int previousI = 0;
        int globalOffset = 0;
        // Keyed by time, so lines come out sorted however the file orders them, and a later line
        // with the same time replaces an earlier one.
        TreeMap<Integer, String> timeLineMap = new TreeMap<Integer, String>();
        // Splits the text at every '[', so each segment runs from one '[' up to the next, the last
        // one up to the end. Starting at 1 keeps the first segment from being empty.
        for (i = 1; i <= mOrigionContent.length(); ++i) {
            if (i == mOrigionContent.length() || mOrigionContent.charAt(i) == '[') {
                String lineContent = mOrigionContent.substring(previousI, i).trim();
                Matcher line_matcher = mLinePattern.matcher(lineContent);
                Matcher meta_matcher = mMetaPattern.matcher(lineContent);
                if (line_matcher.matches()) {
                    // For [01:23.45] this gives 60000 + 23000 + 45 * 10 = 83450 ms.
                    int timeEntry = Integer.parseInt(line_matcher.group(1)) * 60 * 1000;
                    if (line_matcher.group(3) != null) {
                        timeEntry += Integer.parseInt(line_matcher.group(3)) * 1000;
                    }
                    if (line_matcher.group(5) != null) {
                        timeEntry += Integer.parseInt(line_matcher.group(5)) * 10;
                    }
                    int timeStamp = timeEntry + globalOffset;
                    // A tag that lands on exactly 0 after the offset is dropped along with its
                    // text.
                    if (timeStamp != 0) {
                        // A tag followed straight by another, as in [00:12.00][00:15.00]Text, gets
                        // an empty string here; the output loop leaves empty lines out, so the
                        // text shows only at the later time.
                        String contentEntry = line_matcher.group(6);
                        if (contentEntry != null) {
                            timeLineMap.put(timeStamp, contentEntry.trim());
                        } else {
                            timeLineMap.put(timeStamp, "");
                        }
                    }
                } else if (meta_matcher.matches()) {
                    // Only the six listed keys and offset are used; any other letter tag is
                    // matched and ignored.
                    String key = meta_matcher.group(1);
                    String value = meta_matcher.group(2);
                    if (key.equals("ti"))
                        metaTagTitle = value;
                    else if (key.equals("ar"))
                        metaTagArtist = value;
                    else if (key.equals("al"))
                        metaTagAlbum = value;
                    else if (key.equals("by"))
                        metaTagBY = value;
                    else if (key.equals("composer"))
                        metaTagComposer = value;
                    else if (key.equals("lyricist"))
                        metaTagLyricist = value;
                    else if (key.equals("offset")) {
                        // an offset that is not a number is left out
                        try {
                            // A positive offset makes the following times later, a negative one
                            // earlier.
                            globalOffset = Integer.parseInt(value.trim());
                        } catch (NumberFormatException e) {
                            Log.w("LrcTextView", "offset not a number: " + value);
                        }
                    }
                }
                // The next segment starts at this '['.
                previousI = i;
            }
        }

        // Writes height / lineHeight / 2 + 1 newlines ahead of the first entry, for example 7 for
        // a 600 px parent and 50 px lines; every stored start offset lies after this padding.
        for (i = mParentScrollView.getHeight() / this.getLineHeight() / 2; i >= 0; --i) {
            mLrcContent += "\n";
        }

        // Meta lines come in a fixed order, title through lyricist, ahead of all timed lines, each
        // prefixed by its string-resource label.
        ArrayList<String> metaTagLines = new ArrayList<String>();
        if (!metaTagTitle.isEmpty()) {
            metaTagLines.add(mContext.getString(R.string.lyric_title) + metaTagTitle);
        }
        if (!metaTagArtist.isEmpty()) {
            metaTagLines.add(mContext.getString(R.string.lyric_artist) + metaTagArtist);
        }
        if (!metaTagAlbum.isEmpty()) {
            metaTagLines.add(mContext.getString(R.string.lyric_album) + metaTagAlbum);
        }
        if (!metaTagBY.isEmpty()) {
            metaTagLines.add(mContext.getString(R.string.lyric_writer) + metaTagBY);
        }
        if (!metaTagComposer.isEmpty()) {
            metaTagLines.add(mContext.getString(R.string.lyric_composer) + metaTagComposer);
        }
        if (!metaTagLyricist.isEmpty()) {
            metaTagLines.add(mContext.getString(R.string.lyric_lyricist) + metaTagLyricist);
        }

        for (i = 0; i < metaTagLines.size(); i++) {
            int start = mLrcContent.length();
            mLrcContent += metaTagLines.get(i) + "\n";
            // Meta lines get made-up times spread evenly before the first timed line. For example,
            // a first lyric at 12000 ms with 3 tags gives 0, 4000 and 8000. Without a timed line
            // they are 1 ms apart: 0, 1 and 2.
            Integer intime = timeLineMap.isEmpty() ? i : timeLineMap.firstKey() / metaTagLines.size() * i;
            mTimeStamps.add(intime);
            // When the first time divided by the tag count rounds to 0, all meta lines share time
            // 0, so mTimeStamps holds repeats that all point at the last meta line's range.
            mIndexMap.put(intime, new Pair<Integer, Integer>(start, mLrcContent.length() - start));
        }

        for (Integer time : timeLineMap.keySet()) {
            // Times with empty text stay out of the display and of mTimeStamps, though the
            // smallest of them can still set the first key used for meta times.
            if (!timeLineMap.get(time).equals("")) {
                int start = mLrcContent.length();
                mLrcContent += timeLineMap.get(time) + "\n";
                mTimeStamps.add(time);
                mIndexMap.put(time, new Pair<Integer, Integer>(start, mLrcContent.length() - start));
            }
        }

        // Trailing padding is a full parent height in lines plus one, for example 13 newlines for
        // 600 px and 50 px lines.
        for (i = mParentScrollView.getHeight() / this.getLineHeight(); i >= 0; --i) {
            mLrcContent += "\n";
        }

        mLrcSpannableContent = new SpannableString(mLrcContent);
        // The base colour covers the whole text; the highlight spans added later cover parts of
        // it.
        mLrcSpannableContent.setSpan(mBaseSpan, 0, mLrcContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        setText(mLrcSpannableContent);
        // Needs mTimeStamps and mIndexMap complete, since it walks both to count wrapped lines.
        calcLineNoList();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new width changes how entries wrap and a new height changes the padding, so everything
        // is rebuilt from mCopyContent and the highlight goes back to the first entry.
        super.onSizeChanged(w, h, oldw, oldh);
        // recalc LineNoList
        setContent(mCopyContent);
        setHighlightAtIndex(0);
        // The new text's measure request made inside this layout pass is dropped when it ends, so
        // the view is measured again afterwards.
        post(this::requestLayout);
    }

    /**
     * Returns the live list, which setContent clears and refills, so a held reference sees each
     * rebuild.
     */
    public final ArrayList<Integer> getTimeStamps() {
        return mTimeStamps;
    }

    public final ArrayList<Integer> getLineNoList() {
        return mLineNoList;
    }

    /**
     * Counts wrapped lines with this view's paint and current width; while the width is 0 every
     * entry counts as one line.
     */
    private void calcLineNoList() {
        mLineNoList.clear();
        int line_no = 0;
        for (int i = 0; i < mTimeStamps.size(); ++i) {
            mLineNoList.add(line_no);
            int time_stamp = mTimeStamps.get(i);
            // The entry's text including its trailing newline.
            String line = mLrcContent.substring(mIndexMap.get(time_stamp).first, mIndexMap.get(time_stamp).first + mIndexMap.get(time_stamp).second);
            Paint textPaint = this.getPaint();
            int width = this.getWidth();
            int line_count = 0;
            while (!line.isEmpty() && width > 0) {
                int chars_count = textPaint.breakText(line, true, width, null);
                // The length - 1 leaves the trailing newline out. For "abcdefghij\n" with 4
                // characters fitting, it cuts to "efghij\n", then "ij\n", then 4 is not below 2,
                // so the entry counts 3 lines. When at most one character fits it counts one line
                // and stops, so the loop cannot spin.
                if (chars_count < line.length() - 1 && chars_count > 1) {
                    line = line.substring(chars_count);
                    line_count++;

                } else {
                    line_count++;
                    break;
                }
            }
            // With zero width the loop never runs, and the entry still takes one line.
            if (line_count == 0)
                line_count = 1;
            line_no += line_count;
        }
    }

    /**
     * timeIndex is an index into mTimeStamps, not a time. The spans of positions outside the list
     * are taken off, so entries near either end get only part of the gradient. Nothing happens
     * when there are no entries.
     */
    public final void setHighlightAtIndex(int timeIndex) {
        Log.i("LrcTextView", "setHighlightAtIndex: " + timeIndex);
        if (mIndexMap.size() <= 0) {
            return;
        }
        for (int j = 0; j <= 4; ++j) {
            // j = 0 lands two entries after timeIndex and j = 4 two before; for timeIndex 0,
            // positions 2, 1 and 0 get spans 0 to 2, and spans 3 and 4 are taken off.
            int index = timeIndex + 2 - j;
            if (index < mIndexMap.size() && index >= 0) {
                int timeStamp = mTimeStamps.get(index);
                // Setting a span object that is already attached moves it, so each of the five
                // spans marks one entry at a time and the earlier highlight goes away without a
                // separate clear.
                mLrcSpannableContent.setSpan(colorSpans[j], mIndexMap.get(timeStamp).first,
                        mIndexMap.get(timeStamp).first + mIndexMap.get(timeStamp).second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // no entry there: the span leaves the line it lit before
                mLrcSpannableContent.removeSpan(colorSpans[j]);
            }
            // The text is handed back to the view after each of the five span changes.
            setText(mLrcSpannableContent);
        }
    }
}
