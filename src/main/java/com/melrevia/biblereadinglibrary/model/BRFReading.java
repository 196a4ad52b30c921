/*
 * Holds one reading row from a database cursor and turns it into HTML for display. The constructor
 * reads the cursor's current row in one of two column layouts, chosen by the mode flags on the
 * BibleReadingCommon singleton. In the daily prayer, Sunday worship and Time to Pray modes it
 * hands the row to DailyPrayerData; otherwise it loads the reading columns itself.
 * getFormattedText checks the same singleton flags again and builds the page from theData, a
 * bundled asset or the DailyPrayerData HTML, then normalises the markup. The date helpers and
 * getBook read the fields the constructor filled.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class BRFReading {
    /**
     * Reads the row the cursor is already positioned on. With an empty cursor no field is set, so
     * ints stay 0 and strings stay null. The branch taken must match the flags getFormattedText
     * tests later, because the prayer branch leaves theData, ref and otherDateInfo null.
     */
    public BRFReading(Cursor c)
    {
        if(BibleReadingCommon.getInstance().IsDailyPrayer() ||
                BibleReadingCommon.getInstance().IsSundayWorship() || BibleReadingCommon.getInstance().IsTimeToPray()) {
            // DailyPrayerData is created even for an empty cursor, where it fills its HTML fields
            // with a no-data message, so getFormattedText always has a dailyPrayerData to read in
            // these modes.
            dailyPrayerData = new DailyPrayerData(c);

            if (c.getCount() > 0) {
                pk = c.getInt(0);
                ent = c.getInt(1);
                opt = c.getInt(2);
                // In this layout timestamp and id come from DailyPrayerData's own columns, and
                // that timestamp is already converted to milliseconds.
                timestamp = dailyPrayerData.timestamp;
                id = dailyPrayerData.setID;
            }
        }
        else
        {
            Log.d("LENT", "BRFReading(Cursor c): " + c.getColumnCount());
            if (c.getCount() > 0) {
                pk = c.getInt(0);
                ent = c.getInt(1);
                opt = c.getInt(2);

                id = c.getInt(3);
                duration = c.getInt(4);

                // Column 5 is multiplied by 1000 and shifted by a fixed millisecond offset to give
                // Java epoch milliseconds; for example a stored 10 becomes 10000 + 978307200000 =
                // 978307210000.
                long tempTimestamp = c.getLong(5);
                tempTimestamp *= 1000;
                tempTimestamp += 978307200000L;
                timestamp = tempTimestamp;

                cssFamily = c.getString(6);
                contributor = c.getString(7);
                otherDateInfo = c.getString(8);
                ref = c.getString(9);
                String tempTheData = c.getString(10);
                //remove char code 8233 together with the character before it
                if(tempTheData.indexOf(8233) == -1)
                {
                    theData = tempTheData;
                }
                else {
                    // Each pass deletes the first code-8233 character and the one just before it,
                    // then searches again, so several occurrences are removed one at a time; e.g.
                    // "ab" + char 8233 + "c" becomes "ac".
                    int pos = tempTheData.indexOf(8233);
                    while (pos >= 0) {
                        tempTheData = tempTheData.substring(0, pos - 1) + tempTheData.substring(pos + 1);
                        pos = tempTheData.indexOf(8233);
                    }
                    theData = tempTheData;
                }

                title = c.getString(11);
            }
        }
    }

    /**
     * Formats timestamp in the default-locale medium date style; DateFormat.format takes the long
     * as a Number of epoch milliseconds.
     */
    public String getFormattedDate()
    {
        DateFormat dateFormatter = DateFormat.getDateInstance();
        return dateFormatter.format(timestamp);
    }

    /**
     * The pattern gives the full weekday name, the unpadded day, the full month name and a
     * four-digit year, in the default locale and time zone.
     */
    public String getAudioFileFormattedDate()
    {
        String DATE_FORMAT_NOW = "EEEE d MMMM yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);

        return sdf.format(timestamp);
    }

    /**
     * Four-digit year of timestamp in the default time zone.
     */
    public String getYear()
    {
        String DATE_FORMAT_NOW = "yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);

        return sdf.format(timestamp);
    }

    /**
     * Full month name of timestamp in the default locale.
     */
    public String getMonth()
    {
        String DATE_FORMAT_NOW = "MMMM";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);

        return sdf.format(timestamp);
    }

    /**
     * Case-sensitive prefix test; otherDateInfo is only set by the reading-layout branch of the
     * constructor.
     */
    public boolean isWayIn()
    {
        return otherDateInfo.startsWith("Way in");
    }

    /**
     * True when otherDateInfo marks a series or the body opens with a heading1 div; the SU EWG and
     * guidelines branches use it to leave out their Introduction button.
     */
    public boolean isSeries()
    {
        return otherDateInfo.startsWith("Series-") || theData.startsWith("<div class=\"heading1\">");
    }

    /**
     * Picks one content branch by testing, in order, psalms, the three prayer modes,
     * morningPrayer, then the SU, guidelines and reflection flags, so an earlier flag wins when
     * several are set. Every branch's result then goes through the same wrapping and clean-up at
     * the end. peroidDP selects 1 morning, 2 evening or 3 night; any other value leaves the prayer
     * HTML empty.
     */
    public String getFormattedText(boolean morningPrayer, Context context, int peroidDP, boolean contemporaryDP, boolean darkMode)
    {

        String html = "";

        boolean reflection = BibleReadingCommon.getInstance().IsReflections();
        boolean lentReflection = BibleReadingCommon.getInstance().IsLentReflections();
        boolean adventReflection = BibleReadingCommon.getInstance().IsAdventReflections();
        boolean dayByDay = BibleReadingCommon.getInstance().IsDayByDay();
        boolean guidelines = BibleReadingCommon.getInstance().IsGuidelines();
        boolean newDayLight = BibleReadingCommon.getInstance().IsNewDaylight();
        boolean suDailyBread = BibleReadingCommon.getInstance().IsSUDailyBread();
        boolean suEWG = BibleReadingCommon.getInstance().IsSUEWG();
        boolean dailyPrayerV = BibleReadingCommon.getInstance().IsDailyPrayer();
        boolean sundayWorshipV = BibleReadingCommon.getInstance().IsSundayWorship();
        boolean psalms = BibleReadingCommon.getInstance().IsPsalms();
        boolean timeToPray = BibleReadingCommon.getInstance().IsTimeToPray();

        // Lent and Advent reflections are treated as plain reflections, so they fall into the
        // reflection branch below.
        if(lentReflection)
            reflection = lentReflection;
        else if(adventReflection)
            reflection = adventReflection;

        // Computed up front because the SU branches and the default branch put it in a date line.
        String newDate = getFormattedDate();

        if(psalms)
        {
            html = theData;
            // Injects the stylesheet link before </head>; the dark-mode swap below depends on this
            // exact vlHTML.css name.
            html = html.replace("</head>", "<link rel='stylesheet' type = 'text/css'href='vlHTML.css' /></head>");
            // The asset name is ref with %20 decoded and " vv" removed; for example "Psalm%2023
            // vv" becomes "Psalm 23", which opens "VL HTML/Psalm 23.html".
            String psalmRef = ref.replace("%20", " ");
            psalmRef = psalmRef.replace(" vv", "");

            if(darkMode)
            {
                html = html.replace("vlHTML.css", "vlHTMLNIGHT.css");
            }


            StringBuilder buf=new StringBuilder();
            InputStream psalmStream= null;
            try {
                psalmStream = context.getAssets().open("VL HTML/" + psalmRef + ".html");
                BufferedReader in=
                        new BufferedReader(new InputStreamReader(psalmStream));
                String str;

                // readLine drops line terminators, so the lines are joined with nothing between
                // them.
                while ((str=in.readLine()) != null) {
                    buf.append(str);
                }

                in.close();
            }
            catch (IOException e) {
            }

            // If the asset cannot be read, the IOException is swallowed and buf stays empty, so an
            // empty psalmHTML div is still appended.
            String psalmHTML = buf.toString();

            html = html + "<div class='psalmHTML'>" + psalmHTML + "</div>";

        }
        else if(dailyPrayerV || sundayWorshipV || timeToPray) {
            if(contemporaryDP)
            {
                if(peroidDP == 1)
                    html = dailyPrayerData.morningContemporaryHtml;
                if(peroidDP == 2)
                    html = dailyPrayerData.eveningContemporaryHtml;
                if(peroidDP == 3)
                    html = dailyPrayerData.nightContemporaryHtml;
            }
            else
            {
                if(peroidDP == 1)
                    html = dailyPrayerData.morningTraditionalHtml;
                if(peroidDP == 2)
                    html = dailyPrayerData.eveningTraditionalHtml;
                if(peroidDP == 3)
                    html = dailyPrayerData.nightTraditionalHtml;
            }

            // These replacements turn remote base and anchor URLs into in-page anchors or bare
            // file names, so the links resolve against local content.
            html = html.replace("<base href=\"http://daily.commonworship.com/bcp/index.html\">", "");
            html = html.replace("http://cwdp.oremus.org/daily.cgi#intro", "#intro");
            html = html.replace("http://cwdp.oremus.org/daily.cgi#responses", "#responses");
            html = html.replace("file:///canticles/", "file://");
            html = html.replace("file:///prayers/", "file://");
            html = html.replace("../prayers/", "");

            if(html.contains("morneve"))
            {
                html = html.replace("morneve/", "");
                Log.d("DAILYPRAYER", "morneve");
            }

            if(timeToPray) {
                // Only Time to Pray adds the viewport meta, the pdtd.css link and a 9px body font
                // after the common stylesheet link. The HTML must contain that exact link tag for
                // the match to happen.
                html = html.replace("<link href=\"cofeCommon.css\" rel=\"stylesheet\" type=\"text/css\" />",
                        "<link href=\"cofeCommon.css\" rel=\"stylesheet\" type=\"text/css\" />\n" +
                                "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" />\n" +
                                "<link href=\"pdtd.css\" type=\"text/css\" rel=\"stylesheet\" media=\"screen\" /> <style> body { font-size:9px; }</style>");
            }

            html = html.replace("../canticles/", "");
            // The shared prayers page is pointed at the variant that matches the chosen
            // traditional or contemporary form.
            if(!contemporaryDP) {
                html = html.replace("prayers.html", "prayers_bcp.html");
            }
            else {
                html = html.replace("prayers.html", "prayers_cwdp.html");
            }

            html = html.replace("bcp-desc", " ");




            // Scans each anchor. Canticle links lose every ".html" and are redirected to an anchor
            // in a local canticle page; e.g. href="/canticles/ntcanticles/magnificat.html" becomes
            // href="ntcanticles.html#magnificat". The edits go into html while the matcher keeps
            // scanning the string it was created on.
            Pattern p = Pattern.compile("<a href=(\"[^\"]*\")[^<]*</a>");
            Matcher m = p.matcher(html);
            while (m.find())
            {
                String res=m.group();
                Log.d("DAILYPRAYER", res);
                if(res.indexOf("href=\"/canticles/ntcanticles/") != -1)
                {
                    String newLink = "" + res;
                    newLink = newLink.replace(".html", "");
                    newLink = newLink.replace("href=\"/canticles/ntcanticles/", "href=\"ntcanticles.html#");
                    html = html.replace(res, newLink);
                }

                if(res.indexOf("href=\"/canticles/otcanticles/") != -1)
                {
                    String newLink = "" + res;
                    newLink = newLink.replace(".html", "");
                    newLink = newLink.replace("href=\"/canticles/otcanticles/", "href=\"otcanticles.html#");
                    html = html.replace(res, newLink);
                }

                if(res.indexOf("href=\"/canticles/othercanticles/") != -1)
                {
                    String newLink = "" + res;
                    newLink = newLink.replace(".html", "");
                    newLink = newLink.replace("href=\"/canticles/othercanticles/", "href=\"othercanticles.html#");
                    html = html.replace(res, newLink);
                }
            }

            // Dark mode runs after the Time to Pray injection, so the added pdtd.css link is
            // swapped as well.
            if(darkMode)
            {
                html = html.replace("CW2style.css", "CW2styleNIGHT.css");
                html = html.replace("vlHTML.css", "vlHTMLNIGHT.css");
                html = html.replace("pdtd.css", "pdtdNight.css");
            }

            // Offline rules apply only when there is no connection. Sunday worship under subType 1
            // or 2 is then treated as unsubscribed, and the page is cut short when neither the
            // subscription nor the hymns subscription is valid.
            boolean connected = BibleReadingCommon.getInstance().isConnected();
            int subType = SecureDatabase.getInstance().getSubType();
            SubscriptionHandling subsHandling = new SubscriptionHandling();
            subsHandling.setContext(context);
            boolean subscriptionIsValid = subsHandling.subscriptionValid();
            boolean hymnsSubscriptionIsValid = subsHandling.hymnsSubscriptionValid();

            if(!connected)
            {
                if(sundayWorshipV && (subType == 1 || subType == 2))
                {
                    subscriptionIsValid = false;
                }

                if (!subscriptionIsValid && !hymnsSubscriptionIsValid) {
                    if (dailyPrayerV) {
                        // Cuts at the first of three markers found, tried in order. pos must be
                        // above 0, so a missing marker, or one at the very start, leaves the page
                        // whole. Closing table and body tags follow the notice.
                        int pos = html.indexOf("<!-- begin inclusion of introductory material -->");

                        if (pos == -1)
                            pos = html.indexOf("Preparation");

                        if (pos == -1)
                            pos = html.indexOf("<!-- end inclusion of date and title -->");

                        if (pos > 0) {
                            Log.d("DAILYPRAYER", "formatted.indexOf(<!-- begin inclusion of introductory material -->"
                                    + pos);

                            html = html.substring(0, pos);
                            html = html + "</table><h2>Could not download readings: upgrade to full subscription for offline access</h2></body>";
                        }
                    }
                    else if (sundayWorshipV || timeToPray)
                    {
                        // Sunday worship and Time to Pray keep only what comes before <body>, then
                        // add the notice and a closing body tag.
                        int pos = html.indexOf("<body>");

                        if (pos > 0) {
                            html = html.substring(0, pos);
                            html = html + "<h2>Could not download readings: upgrade to full subscription for offline access</h2></body>";
                        }
                    }
                }
            }

        }
        else if(morningPrayer)
        {
            // Rebuilds the reading in morning prayer order. Pieces of theData are cut out by
            // marker and interleaved with fixed sections that BRFMorningPrayer returns by literal
            // key.
            BRFMorningPrayer mps = new BRFMorningPrayer(context);
            StringBuilder newHTML = new StringBuilder();


            String prep = mps.getElement("Preperations");
            String tempData = theData;

            //get title
            String title = tempData.substring(0, tempData.indexOf("\n")+1);
            // Each header line keeps its trailing newline, so replace removes the whole line. If
            // no newline is left, indexOf gives -1 and the line taken is empty.
            tempData = tempData.replace(title, "");

            //get date
            String date = tempData.substring(0, tempData.indexOf("\n")+1);
            tempData = tempData.replace(date, "");

            //only get next line if it is date2line
            String date2 = tempData.substring(0, tempData.indexOf("\n")+1);

            // A third line is removed only when it carries class='date2'; otherwise date2 is
            // emptied so nothing is appended for it.
            if(date2.indexOf("class='date2'") >=0)
                tempData = tempData.replace(date2, "");
            else
                date2 = "";

            //get Psalm and References
            int refStart = tempData.indexOf(""+
                    "<div class=\"psalm-ref\">");

            ArrayList<String> psalmLines = new ArrayList<>();
            ArrayList<String> refs = new ArrayList<>();

            // Each psalm-ref div is taken up to its closing tag, since indexOf "</div" plus 6
            // spans "</div>". It goes into psalmLines when it mentions Psalm and into refs
            // otherwise, and is deleted so the next search finds the following one. replace
            // deletes every identical copy, so a duplicate div is kept once.
            while(refStart>=0) {
                String ref = tempData.substring(refStart, tempData.indexOf("</div", refStart) + 6);

                if(ref.indexOf("Psalm")>=0)
                {
                    psalmLines.add(ref);
                }
                else
                    refs.add(ref);

                tempData = tempData.replace(ref, "");

                refStart = tempData.indexOf(""+
                        "<div class=\"psalm-ref\">");
            }

            //get reflection text (might not exist)
            int refText = tempData.indexOf(""+
                    "<div class='ReflectionText'>");

            if(refText == -1)
                refText = tempData.indexOf("<p class=\"quote\">");

            // neither exists: there is no reference heading to take
            if(refText == -1)
                refText = 0;



            // Everything before the reflection text or quote is taken as the reference heading. It
            // is shown later inside the contributor line with the refMPF class.
            String reflectionRef = tempData.substring(0, refText);
            tempData = tempData.replace(reflectionRef, "");
            reflectionRef = reflectionRef.replace("<div class=\"ref\">", "<div class=\"refMPF\">");

            // The title line, stripped of its heading div and newline, is the key for the season
            // prayer; e.g. "<div class='heading'>Lent</div>\n" gives "Lent".
            String seasonTitle = title.replace("<div class='heading'>", "");
            seasonTitle = seasonTitle.replace(" </div>\n", "");
            seasonTitle = seasonTitle.replace("</div>\n", "");

            //get contributor (might not exist)
            String contri = "";
            int contriPosStart = tempData.indexOf("<div class=\"ContributorLink\">");

            if(contriPosStart >= 0)
            {
                // The contributor div is moved out of the body and prefixed with "Reflection on"
                // plus the reference heading.
                contri = tempData.substring(contriPosStart, tempData.indexOf("</div>", contriPosStart)+6);
                tempData = tempData.replace(contri, "");
                contri = contri.replace("<div class=\"ContributorLink\">", "<div class=\"ContributorLink\">Reflection on " + reflectionRef + "</br>");
                contri = contri.replace("Reflection by", "by");
            }

            // Sections are appended in service order: header lines, Preparation, season prayer,
            // and Word of God with psalms first, then the other references. The contributor, the
            // remaining body, Benedictus, Prayers, collect, Lord's Prayer and Conclusion follow.
            String seasonPrayer = mps.getElement(seasonTitle);
            newHTML.append(title);
            newHTML.append(date);
            newHTML.append(date2);
            newHTML.append("<p class='red right'>Preparation</p>");
            newHTML.append(prep);
            newHTML.append(seasonPrayer);
            newHTML.append("<p class='red right'>Word of God</p>");

            //insert Psalm/reference
            for(String psalm: psalmLines)
            {
                newHTML.append(psalm);
            }

            newHTML.append(mps.getElement("Word of God"));


            for(String ref: refs)
            {
                newHTML.append(ref);
            }

            //insert contributor
            newHTML.append(contri);

            // change text reflection to italic text reflection if it exists
            int reflectionTextPos = tempData.indexOf(""+
                    "<div class='ReflectionText'>");

            if(reflectionTextPos >= 0)
            {
                // replaceFirst takes a regex; this pattern has no special characters, so only the
                // first ReflectionText div is renamed.
                tempData = tempData.replaceFirst(
                        "<div class='ReflectionText'>",
                        "<div class='ReflectionTextItalic'>");
            }

            //move Collect to under everything (might not exist!!)
            int collectStart = tempData.indexOf("<div class='Collect");
            String collect = "";

            if (collectStart >= 0)
            {
                // The collect runs from its div to the end of the remaining text, so anything
                // after it also moves to follow the intercessions.
                collect = tempData.substring(collectStart);
                tempData = tempData.replace(collect, "");
                collect = collect.replace("class='CollectTitle'", "class='blackbold right'");
                collect = collect.replace("<div class='CollectText'>", "<div class='CollectTextMP'>");
            }

            //get remaining data
            newHTML.append(tempData);

            //insert Benedictus
            newHTML.append("<p class='red right'>Benedictus (The Song of Zechariah)</p>");
            String benedictus = mps.getElement("The Benedictus");
            newHTML.append(benedictus);

            //insert intercessions
            newHTML.append("<p class='red right'>Prayers</p>");
            String intercessions = mps.getElement("Intercessions");
            newHTML.append(intercessions);

            //insert collect
            newHTML.append(collect);

            //insert the Lords prayer
            String theLords = mps.getElement("The Lords Prayer");
            newHTML.append(theLords);

            newHTML.append("<p class='red right'>Conclusion</p>");
            String conclusion = mps.getElement("Grace");
            newHTML.append(conclusion);

            html = newHTML.toString();

        }
        else if (suDailyBread)
        {
            // Days marked Way in get only the dated logo line; other days also get a WayIn link
            // image floated right.
            if(isWayIn())
                html = "<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>"
                        + newDate +
                        "</div>" + theData;
            else
                html = "<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>"
                        + newDate +
                        "<a href='WayIn'><img src='wayin.png' width='76' height='26' align='right'></a></div>" + theData;
        }
        else if (suEWG)
        {
            // Non-series days get an Introduction button naming ref; e.g. ref "Mark" yields
            // "Introduction to Mark".
            if(isSeries())
                html = "<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>"
                        + newDate +
                        "</div>" + theData;
            else
                html = "<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>"
                       + newDate +
                       "<div class='SeriesDiv'><a class='SeriesButton' href='Series'>Introduction to " + ref + "</a></div>" + theData;
        }
        else if (guidelines)
        {
            // html is still empty here, so the button, when added, comes first, before theData.
            if(!isSeries())
                html = "<div class='SeriesDiv'><a class='SeriesButton' href='Series'>Introduction</a></div>" + html;

            html = html + theData;
        }
        else if (reflection || dayByDay || guidelines || newDayLight)
        {
            // These modes show theData unchanged, with no date line.
            html = theData;
        }
        else
            html = "<div class=dateLine>" + newDate + "</div>" + theData;

        if(dayByDay)
            html = html.replace("</h1>", "</a></h1>");

        //wrap everything in the general class div tag
        html = "<div class=general>" + html + "</div>";

        html = html.replace("\n", "");
        html = html.replace("\r", "");
        html = html.replace("\"", "'");
        html = html.replace("='http://", "='web:");

        // Any page viewport scale of 0.7 is raised to 1.0.
        html = html.replace("initial-scale=0.7", "initial-scale=1.0");

        return html;
    }

    /**
     * Returns the book name from ref. Psalm and Song of Songs are found by containment. Otherwise
     * it takes the first word, or the first two words when the first is 1 to 4; e.g. "1
     * Corinthians 13:4" gives "1 Corinthians" and "John 3:16" gives "John". A null ref gives an
     * empty string.
     */
    public String getBook()
    {
        String book = "";

        if(ref == null || ref == "")
            return book;
        else if(ref.contains("Psalm"))
            book = "Psalm";
        else if(ref.contains("Song of Songs"))
            book = "Song of Songs";
        else {
            String[] items = ref.split("\\s+");
            if (items.length == 0)
                return ref;
            else if (items[0].compareTo("1") == 0 || items[0].compareTo("2") == 0 || items[0].compareTo("3") == 0 || items[0].compareTo("4") == 0)
                book = items[0] + " " + items[1];
            else
                book = items[0];
        }

        return book;
    }

    /**
     * pk, ent and opt come from cursor columns 0 to 2 in both layouts. id and timestamp are also
     * set in both. duration through title are set only in the reading layout and stay 0 or null in
     * prayer modes.
     */
    public int pk;
    public int ent;
    public int opt;
    public int id;
    public int duration;
    /**
     * Milliseconds since the Java epoch after the constructor's conversion; every date helper
     * formats this value.
     */
    public long timestamp;
    public String cssFamily;
    public String contributor;
    public String otherDateInfo;
    public String ref;
    public String theData;
    public String title;
    /**
     * Created only in the prayer-mode branch of the constructor and null otherwise.
     */
    public DailyPrayerData dailyPrayerData;
}
