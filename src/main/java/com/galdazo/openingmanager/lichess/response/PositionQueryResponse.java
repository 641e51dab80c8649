package com.galdazo.openingmanager.lichess.response;

import com.galdazo.openingmanager.lichess.model.Game;
import com.galdazo.openingmanager.lichess.model.Move;
import com.galdazo.openingmanager.lichess.model.Opening;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the explorer's answer for one position: the result totals, the moves played there,
 * the top games and the opening. Fields stay null when a key is missing from the JSON.
 */
public class PositionQueryResponse {

    @Expose
    @SerializedName("white")
    private Integer white;
    @Expose
    @SerializedName("draws")
    private Integer draws;
    @Expose
    @SerializedName("black")
    private Integer black;
    @Expose
    @SerializedName("moves")
    private List<Move> moves;
    @Expose
    @SerializedName("topGames")
    private List<Game> topGames;
    @Expose
    @SerializedName("opening")
    private Opening opening;

    public List<Move> getMoves() {
        return moves;
    }

    public Opening getOpening() {
        return opening;
    }

}
