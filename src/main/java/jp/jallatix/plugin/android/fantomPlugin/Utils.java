package jp.jallatix.plugin.android.fantomPlugin;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

final class Utils{
    static final String join(String separator, List<String> list)
    {
        // Each element is turned into text; an empty list gives "".
        return TextUtils.join(separator, list);
    }

    static final boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /**
     * A missing key, a null value and an empty string all count as empty.
     */
    static final boolean isNullOrEmpty(JSONObject json, String key)
    {
        // optString turns a non-string value into its text, so 0 or false do not count as empty.
        return json.isNull(key) || json.optString(key).isEmpty();
    }

    /**
     * A missing key, a null value and a value that is not a number all read as 0.
     */
    static final boolean isNullOrZeroOrNegative(JSONObject json, String key)
    {
        return json.optInt(key) <= 0;
    }

    static final boolean isNullOrZeroOrNegativeLong(JSONObject json, String key)
    {
        // The same rule as for ints, read as a long.
        return json.optLong(key) <= 0;
    }

    static final int[] toIntArray(List<Integer> list)
    {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            // A null element throws NullPointerException when unboxed.
            array[i] = list.get(i);
        }
        return array;
    }
}
