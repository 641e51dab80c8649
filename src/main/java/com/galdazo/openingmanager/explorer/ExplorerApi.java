package com.galdazo.openingmanager.explorer;

import com.galdazo.openingmanager.lichess.response.PositionQueryResponse;

import i.p.e_2;
import i.p.q;

/**
 * Looks up one position, given as FEN, under the /master path.
 */
public interface ExplorerApi {
    @e_2("/master")
    i.b_2<PositionQueryResponse> queryPosition(@q("fen") String fen);
}
