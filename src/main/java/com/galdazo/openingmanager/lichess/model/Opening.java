/*
 * Gson model pairing an opening's ECO code with its name; either stays null when its JSON key is
 * absent.
 */
package com.galdazo.openingmanager.lichess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Opening {

    @Expose
    @SerializedName("eco")
    private String eco;
    @Expose
    @SerializedName("name")
    private String name;

    public String getEco() {
        return eco;
    }

    public String getName() {
        return name;
    }

    public void setEco(String eco) {
        this.eco = eco;
    }

    public void setName(String name) {
        this.name = name;
    }

}
