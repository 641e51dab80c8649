/*
 * Shows candidate move strings as rows, each labelled with its 1-based rank, and hands clicks,
 * swipe removals and finished drags to CandidateListener by position. While a drag is in progress,
 * onSwap reorders the adapter's own list step by step so the rows follow the finger. Dragging from
 * the handle works only once setTouchHelper has been given an ItemTouchHelper.
 */
package com.galdazo.openingmanager.CreateOpening;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MotionEventCompat;

import com.galdazo.openingmanager.R;

import java.util.ArrayList;
import java.util.Collections;

public class CandidateAdapter extends RecyclerView.Adapter<CandidateAdapter.CandidateViewHolder> implements MoveTouchCallback.MoveListener {
    private ItemTouchHelper touchHelper = null;
    /**
     * Starts empty, so getItemCount is 0 until setMoves is called.
     */
    private ArrayList<String> moves = new ArrayList<>();
    private CandidateListener listener;

    class CandidateViewHolder extends RecyclerView.ViewHolder {
        TextView notationView;
        TextView priorityView;
        ImageView handleView;
        public CandidateViewHolder(View view) {
            super(view);
            notationView = view.findViewById(R.id.move_notation);
            priorityView = view.findViewById(R.id.move_priority);
            handleView = view.findViewById(R.id.handleView);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(CandidateViewHolder.this.getAdapterPosition());
                }
            });

            // Dragging starts as soon as the handle is touched
            handleView.setOnTouchListener((view1, motionEvent) -> {
                // Returning false leaves the touch to other handlers. With no helper set, touching
                // the handle does nothing.
                if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN && touchHelper != null) {
                    touchHelper.startDrag(this);
                }
                return false;
            });
        }
    }

    @Override
    public int getItemCount() {
        return moves.size();
    }

    @Override
    public void onBindViewHolder(CandidateViewHolder candidateViewHolder, int i) {
        candidateViewHolder.notationView.setText(moves.get(i));
        // The rank is the index plus one, so index 0 shows "1:".
        candidateViewHolder.priorityView.setText(String.valueOf(i + 1) + ":");
    }

    public CandidateAdapter(CandidateListener listener) {
        this.listener = listener;
    }

    public void setMoves(ArrayList<String> moves) {
        // Keeps the caller's list object itself, so swaps made during a drag also change that
        // list.
        this.moves = moves;
        notifyDataSetChanged();
    }

    @Override
    public CandidateViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.candidate_move_list_item, viewGroup, false);
        return new CandidateViewHolder(view);
    }

    @Override
    public void onRemove(int position) {
        // Only the position is passed on; this adapter's list is not changed here.
        listener.onRemove(position);
    }

    @Override
    public void onSwap(int from, int to) {
        // Moves the element at from to position to by adjacent swaps, shifting the rows between
        // them. For example, from 0 to 2 on [a,b,c] gives [b,a,c] and then [b,c,a], which matches
        // the single notifyItemMoved call.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(moves, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(moves, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }

    @Override
    public void onMove(int from, int to) {
        // Called once per finished drag with its overall start and end, while onSwap runs on every
        // step of the drag.
        listener.onMove(from, to);
    }

    public void setTouchHelper(ItemTouchHelper helper) {
        this.touchHelper = helper;
    }

    public interface CandidateListener {
        void onItemClick(int position);
        void onRemove(int position);
        void onMove(int from, int to);
    }
}
