/*
 * Holds a vehicle's capacity figures as strings and moves them through an Android Bundle under
 * short keys, and validate checks only the passenger count. fromBundle builds a fresh object, then
 * readBundle overwrites the four string fields, so the "1" defaults last only until a bundle is
 * read. imageFile is not carried in the bundle.
 */
package com.ixrevik.etraf.billing;

import android.os.Bundle;

import java.io.File;
import java.util.regex.Pattern;

public class CapacityInfo {
    public String passengerCount;

    public String totalMass = "1";

    public String curbMass = "1";

    public String ratedLoadMass = "1";

    public File imageFile;

    /**
     * Matches a whole run of digits with no leading zero, so "12" passes while "0", "012", "" and
     * "-3" fail.
     */
    static Pattern positiveIntPattern = Pattern.compile("^[1-9][0-9]*$");

    private static boolean isPositiveInteger(String str)
    {
        if (str == null)
            return false;
        return positiveIntPattern.matcher(str).find();
    }

    public static CapacityInfo fromBundle(Bundle bundle)
    {
        CapacityInfo info = new CapacityInfo();
        info.readBundle(bundle);
        return info;
    }

    /**
     * The keys must match those written by toBundle, and any missing key becomes null here,
     * replacing the "1" default.
     */
    private void readBundle(Bundle bundle)
    {
        this.passengerCount = bundle.getString("pl");
        this.totalMass = bundle.getString("mt");
        this.curbMass = bundle.getString("mf");
        this.ratedLoadMass = bundle.getString("ml");
    }

    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putString("pl", passengerCount);
        bundle.putString("mt", totalMass);
        bundle.putString("mf", curbMass);
        bundle.putString("ml", ratedLoadMass);
        return bundle;
    }

    /**
     * Returns null when the passenger count is a positive integer and otherwise a message for the
     * user; the three mass fields are not checked.
     */
    public String validate()
    {
        if (!isPositiveInteger(passengerCount))
        {
            return "核载人数 应该填写一个数字";
        }

        return null;
    }
}
