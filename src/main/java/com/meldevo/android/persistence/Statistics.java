/*
 * Plain data holder for one poll's statistics, with nested groups for the posting user, the yes
 * and no respondents, the answer counts and the filter applied. It has no methods, and every field
 * is public and filled from outside.
 */
package com.meldevo.android.persistence;

import java.util.Date;

public class Statistics {

    /**
     * Starts at -1 rather than the 0 that the other int fields get, so an unassigned id is
     * distinct from a real one.
     */
    public int poll_id = -1;
    public Date created_at;
    public PostingUser posting_user;
    public NoUsers no_users;
    public YesUsers yes_users;
    public Result result;
    public Filter filter;
    public String duration;

    public static class Result {

        public int num_of_one;
        public int num_of_zero;
        public int num_of_passed;
        public int sample_size;
    }

    public static class Filter {

        public String state;
        public String city;
        public String country;
        public String sex;
        public int age_min;
        public int age_max;
    }

    public static class PostingUser {

        public String country;
        public boolean sex;
        public int age;
    }

    public static class NoUsers {

        public int men_n_count;
        public int women_n_count;
        public int average_n_age;
        public int percent_men;
        public int percent_women;
    }

    public static class YesUsers {

        public int men_y_count;
        public int women_y_count;
        public int average_y_age;
        public int percent_men;
        public int percent_women;
    }
}
