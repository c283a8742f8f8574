/*
 * Keeps the user's account fields and persists them in the private "UserData" shared preferences,
 * reached through the context held by GlobalData. save rewrites the whole store from the fields,
 * and load reads each field back with a default for a missing key.
 */
package com.meldevo.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldevo.android.app.GlobalData;

public class UserData {

    public String email;
    public int credits = -1;
    public String country;
    public int on_line_id;
    public int popup_counter = 0;
    public int active_group = 1;

    /**
     * After load, email is null and credits and on_line_id are -1 exactly when their keys are
     * absent, so a store never saved reads as empty.
     */
    public boolean isEmpty() {
        return this.email == null
        		|| this.credits == -1
        		|| this.on_line_id == -1;
    }

    public void save() {

        SharedPreferences prefs = GlobalData.getInstance().getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Clearing first drops any key not written below, so after commit the store holds exactly
        // these six keys; commit writes synchronously.
        editor.clear();
        editor.putString("email", email);
        editor.putInt("credits", credits);
        editor.putString("country", country);
        editor.putInt("on_line_id", on_line_id);
        // The field is stored under "share_popup_counter", and load must read the same key.
        editor.putInt("share_popup_counter", popup_counter);
        editor.putInt("active_group", active_group);
        editor.commit();
    }

    public void load() {

        SharedPreferences prefs = GlobalData.getInstance().getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        email = prefs.getString("email", null);
        credits = prefs.getInt("credits", -1);
        country = prefs.getString("country", null);
        on_line_id = prefs.getInt("on_line_id", -1);
        popup_counter = prefs.getInt("share_popup_counter", 0);
        // A missing key gives 0 here, while a new instance starts with 1.
        active_group = prefs.getInt("active_group", 0);
    }
}
