/*
 * Gson model for one game record, whose fields are filled from the JSON keys named in
 * SerializedName. The players are nested Player objects, and the winner, speed and year are
 * nullable, so a key missing from the JSON leaves its getter returning null.
 */
package com.galdazo.openingmanager.lichess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Plain holder with one getter and setter per field and no checks, so any value, null included,
 * can be stored.
 */
public class Game {

    @Expose
    @SerializedName("black")
    private Player black;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("speed")
    private String speed;
    @Expose
    @SerializedName("white")
    private Player white;
    @Expose
    @SerializedName("winner")
    private String winner;
    @Expose
    @SerializedName("year")
    private Integer year;

    public Player getBlack() {
        return black;
    }

    public String getId() {
        return id;
    }

    public String getSpeed() {
        return speed;
    }

    public Player getWhite() {
        return white;
    }

    public String getWinner() {
        return winner;
    }

    public Integer getYear() {
        return year;
    }

    public void setBlack(Player black) {
        this.black = black;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setWhite(Player white) {
        this.white = white;
    }

    public void setWinner(String winner) {
        this.winner = winner;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

}
