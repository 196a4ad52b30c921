/*
 * Loads seasonal prayer texts from a CSV asset into a map when constructed, and returns one as an
 * HTML fragment by key. getElement wraps the text in a div whose class comes from the key, unwraps
 * two special keys, then turns carriage returns into line breaks and swaps a red-underscore marker
 * for a diamond.
 */
package com.melrevia.biblereadinglibrary.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import au.com.bytecode.opencsv.CSVReader;

public class BRFMorningPrayer {
    private Context mContext;
    private HashMap<String, String> mResults = new HashMap<String, String>();

    /**
     * The CSV is read only once, here; an IOException is printed and leaves the map empty or
     * partly filled, so getElement then returns an empty result for the missing keys.
     */
    public BRFMorningPrayer(Context context) {
        mContext = context;

        // Load prayers data from CSV
        try {
            Reader csv = new InputStreamReader(mContext.getAssets().open("SeasonalPrayers.csv"));

            // Skips the first line as a header; column 0 becomes the key and column 1 the text,
            // and a later duplicate key overwrites an earlier one.
            CSVReader reader = new CSVReader(csv, ',', '"', 1);
            String record[] = reader.readNext();
            while (record != null) {
               // Each row must have at least two columns.
               mResults.put(record[0], record[1]);
                record = reader.readNext();
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getElement(String theSeason) {
        String result = "";
        // A key in this set uses its own name as the CSS class; every other key uses
        // "SeasonalPrayer".
        HashSet<String> nonStandards = new HashSet<String>();
        nonStandards.add("Preperations");
        nonStandards.add("The Benedictus");
        nonStandards.add("Intercessions");
        nonStandards.add("The Lords Prayer");
        nonStandards.add("Grace");
        nonStandards.add("Word of God");

        if (mResults.containsKey(theSeason)) {
            String data = mResults.get(theSeason);
            String classname = "SeasonalPrayer";

            if (nonStandards.contains(theSeason)) {
                classname = theSeason;
            }

            // Spaces are stripped from the class name, so "Word of God" gives class 'WordofGod'.
            result = "<div class='" + classname.replace(" ","") + "'>" + data + "</div>";

            // These two keys are returned without the div, but they still get the replacements
            // below.
            if ("The Lords Prayer".equals(classname) || "Intercessions".equals(classname)) {
                result = data;
            }

            // Each carriage return becomes a br tag followed by a newline, so a "\r\n" pair gives
            // "<br />\n\n".
            result = result.replace("\r", "<br />\n");
            // A red span holding an underscore becomes a red span holding the diamond character
            // U+2666.
            result = result.replace("<span class='red'>_</span>","<span class='red'>\u2666</span>");
        }

        return result;
    }

}
