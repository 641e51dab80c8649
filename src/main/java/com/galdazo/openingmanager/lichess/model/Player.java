package com.galdazo.openingmanager.lichess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a game's player. rating may be null when absent from the JSON.
 */
public class Player {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("rating")
    private Integer rating;

}
