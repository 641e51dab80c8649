/*
 * Shows the moves an opening explorer response lists for a position as RecyclerView rows, each
 * with its SAN, total game count and a bar split into white wins, draws and black wins. setMoves
 * takes the move list from a PositionQueryResponse and redraws every row. Binding reads that list
 * by position, and tapping a row hands the matching Move to an optional listener.
 */
package com.galdazo.openingmanager.CreateOpening;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.lichess.model.Move;
import com.galdazo.openingmanager.lichess.response.PositionQueryResponse;

import java.util.ArrayList;
import java.util.List;

public class PositionMovesAdapter extends RecyclerView.Adapter<PositionMovesAdapter.MoveViewHolder> {

	/**
	 * Replaced as a whole by setMoves; it starts empty, so no rows show before the first response.
	 */
	private List<Move> moves = new ArrayList<>();
	/**
	 * May be null, as the editing screen passes, in which case row taps do nothing.
	 */
	private OnMoveClickListener moveClickListener;

	public interface OnMoveClickListener {
		void onMoveClicked(Move move);
	}

	public PositionMovesAdapter(OnMoveClickListener moveClickListener) {
		this.moveClickListener = moveClickListener;
	}

	@Override
	public MoveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		View moveView = inflater.inflate(R.layout.opening_book_item, parent, false);
		return new MoveViewHolder(moveView);
	}

	class MoveViewHolder extends RecyclerView.ViewHolder {

		TextView moveText;
		TextView gameCountText;
		View whiteWinView;
		View drawView;
		View blackWinView;

		public MoveViewHolder(View itemView) {
			super(itemView);
			moveText = itemView.findViewById(R.id.move);
			gameCountText = itemView.findViewById(R.id.gameCount);
			whiteWinView = itemView.findViewById(R.id.whiteWinView);
			drawView = itemView.findViewById(R.id.drawView);
			blackWinView = itemView.findViewById(R.id.blackWinView);

			itemView.setOnClickListener((v) -> {
				if (moveClickListener != null) {
					moveClickListener.onMoveClicked(moves.get(getAdapterPosition()));
				}
			});
		}
	}


	@Override
	public int getItemCount() {
		return moves.size();
	}

	@Override
	public void onBindViewHolder(MoveViewHolder holder, int position) {

		try {
			Move move = moves.get(position);

			holder.moveText.setText(move.getSan());
			// Total games for the move, e.g. 10 white wins, 5 black wins and 5 draws give 20.
			int allGames = move.getBlack() + move.getWhite() + move.getDraws();
			holder.gameCountText.setText(String.valueOf(allGames));

			//set the length of the views according to the percentile that the game result has
			LinearLayout.LayoutParams whiteWin_params = (LinearLayout.LayoutParams) holder.whiteWinView.getLayoutParams();
			// Raw counts serve as layout weights, so the three bars share space in proportion:
			// 10/5/5 gives white half, draws and black a quarter each.
			whiteWin_params.weight = move.getWhite();
			holder.whiteWinView.setLayoutParams(whiteWin_params);

			LinearLayout.LayoutParams blackWin_params = (LinearLayout.LayoutParams) holder.blackWinView.getLayoutParams();
			blackWin_params.weight = move.getBlack();
			holder.blackWinView.setLayoutParams(blackWin_params);

			LinearLayout.LayoutParams draw_params = (LinearLayout.LayoutParams) holder.drawView.getLayoutParams();
			draw_params.weight = move.getDraws();
			holder.drawView.setLayoutParams(draw_params);
		}catch (NullPointerException e){
		}
	}

	public void setMoves(PositionQueryResponse response) {
		// A response without moves keeps the previous list, but all rows are still redrawn.
		if(response.getMoves() != null) {
			moves = response.getMoves();
		}
		notifyDataSetChanged();
	}
}
