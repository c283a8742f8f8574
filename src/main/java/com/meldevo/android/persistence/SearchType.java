/*
 * Packs the three poll search categories into one int as single-bit flags (1, 2, 4). Each category
 * also carries a name string for JSON. getTypes(SearchType...) ORs categories into a mask, while
 * is and getTypes(int) test bits of a mask, and getSearchType maps a PollListDataType onto a
 * category.
 */
package com.meldevo.android.persistence;

import java.util.ArrayList;

public enum SearchType {
    
    /**
     * Values must stay distinct powers of two, because every mask test here ANDs with a single
     * value, and overlapping bits would match more than one category.
     */
    POLLS_I_POSTED(1, "posted"), 
    POLLS_I_ANSWERED(2, "answered"), 
    COMMUNITY_POLLS(4, "community_polls");

    public int value;
    public String jsonName;

    SearchType(int value, String jsonName) {
        this.value = value;
        this.jsonName = jsonName;
    }

    /**
     * Checks the one bit of type; for a mask of 5 (1|4) this gives true for POLLS_I_POSTED and
     * COMMUNITY_POLLS and false for POLLS_I_ANSWERED.
     */
    public static boolean is(int which_polls, SearchType type) {

        boolean result;

        switch (type) {

            case POLLS_I_POSTED:
                result = (POLLS_I_POSTED.value & which_polls) > 0;
                break;

            case POLLS_I_ANSWERED:
                result = (POLLS_I_ANSWERED.value & which_polls) > 0;
                break;

            case COMMUNITY_POLLS:
                result = (COMMUNITY_POLLS.value & which_polls) > 0;
                break;

            default:
                result = false;
        }

        return result;
    }

    /**
     * With no arguments the result is 0, and a repeated type changes nothing because OR is
     * idempotent.
     */
    public static int getTypes(SearchType... dataTypes) {

        int res = 0;

        for (SearchType type : dataTypes) {
            res |= type.value;
        }

        return res;
    }

    /**
     * With the three constants this is 1|2|4 = 7.
     */
    public static int getAllTypes() {
        return getTypes(values());
    }

    /**
     * Any data type other than the two "I" cases falls through to COMMUNITY_POLLS, while a null
     * dataType throws NullPointerException at the switch.
     */
    public static SearchType getSearchType(PollListDataType dataType) {

        SearchType type;

        switch (dataType) {

            case POLLS_I_POSTED:
                type = POLLS_I_POSTED;
                break;

            case POLLS_I_ANSWERED:
                type = POLLS_I_ANSWERED;
                break;

            default:
                type = COMMUNITY_POLLS;
        }

        return type;
    }

    /**
     * Output order is posted, community, answered rather than bit order, and bits other than 1, 2
     * and 4 are ignored; a mask of 6 yields [COMMUNITY_POLLS, POLLS_I_ANSWERED].
     */
    public static ArrayList<SearchType> getTypes(int which_polls) {

        ArrayList<SearchType> res = new ArrayList<SearchType>(5);

        if ((POLLS_I_POSTED.value & which_polls) > 0) {
            res.add(POLLS_I_POSTED);
        }

        if ((COMMUNITY_POLLS.value & which_polls) > 0) {
            res.add(COMMUNITY_POLLS);
        }

        if ((POLLS_I_ANSWERED.value & which_polls) > 0) {
            res.add(POLLS_I_ANSWERED);
        }

        return res;
    }
}
