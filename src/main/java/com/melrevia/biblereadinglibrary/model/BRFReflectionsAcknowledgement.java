/*
 * Loads a key-to-text lookup table once, in the constructor, from the
 * ReflectionsAdditionalMaterial.csv asset, and answers lookups through getElement. The first CSV
 * line is skipped, and each later row maps its second field to its third.
 */
package com.melrevia.biblereadinglibrary.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import au.com.bytecode.opencsv.CSVReader;

public class BRFReflectionsAcknowledgement {
    public BRFReflectionsAcknowledgement(Context context){
        mContext = context;

        try {
            Reader reader = new InputStreamReader(mContext.getAssets().open("ReflectionsAdditionalMaterial.csv"));

            // Comma separator and double-quote quoting; the trailing 1 skips one header line.
            CSVReader csvReader = new CSVReader(reader, ',', '"', 1);

            String [] nextLine;
            while ((nextLine = csvReader.readNext()) != null) {
                // A later row with the same key overwrites the earlier one.
                mResults.put(nextLine[1], nextLine[2]);
            }

            csvReader.close();
        } catch (IOException e) {
            // A read failure is only printed. Rows read before it stay in the map, and lookups for
            // the rest return an empty string.
            e.printStackTrace();
        }
    }

    /**
     * Unknown keys give an empty string, not null.
     */
    public String getElement(String item)
    {
        String result = "";
        if(mResults.containsKey(item)) {
            result = mResults.get(item);
        }

        return result;
    }

    private Context mContext;
    private HashMap<String, String> mResults  = new HashMap<>();
}
