/*
 * Gson model for one candidate move, holding its notations, average rating and the counts of white
 * wins, black wins and draws.
 */
package com.galdazo.openingmanager.lichess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Move {

    @Expose
    @SerializedName("averageRating")
    private Integer averageRating;
    @Expose
    @SerializedName("black")
    private Integer black;
    @Expose
    @SerializedName("draws")
    private Integer draws;
    @Expose
    @SerializedName("san")
    private String san;
    @Expose
    @SerializedName("uci")
    private String uci;
    @Expose
    @SerializedName("white")
    private Integer white;

    /**
     * Boxed Integer types let an absent JSON key stay null rather than zero.
     */
    public Integer getAverageRating() {
        return averageRating;
    }

    public Integer getBlack() {
        return black;
    }

    public Integer getDraws() {
        return draws;
    }

    public String getSan() {
        return san;
    }

    /**
     * Adds the three result counts, treating any null count as 0. For example, white 10, black
     * null and draws 3 give 13. The sum is a plain int, so it could wrap past Integer.MAX_VALUE.
     */
    public int getTotalGames() {
        return (white == null ? 0 : white) + (black == null ? 0 : black) + (draws == null ? 0 : draws);
    }

    public String getUci() {
        return uci;
    }

    public Integer getWhite() {
        return white;
    }

    public void setAverageRating(Integer averageRating) {
        this.averageRating = averageRating;
    }

    public void setBlack(Integer black) {
        this.black = black;
    }

    public void setDraws(Integer draws) {
        this.draws = draws;
    }

    public void setSan(String san) {
        this.san = san;
    }

    public void setUci(String uci) {
        this.uci = uci;
    }

    public void setWhite(Integer white) {
        this.white = white;
    }

}
