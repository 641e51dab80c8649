/*
 * Drives drag and swipe on the candidate rows, allowing vertical drags and right swipes only. Each
 * drag step goes to MoveListener.onSwap, a swipe goes to onRemove, and a drag reports a single
 * onMove from its first position to its last once clearView runs. fromPosition and toPosition hold
 * one gesture and are reset to -1 after it. The text of a dragged row turns the accent colour and
 * goes back to gray when it is released.
 */
package com.galdazo.openingmanager.CreateOpening;

import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;

public class MoveTouchCallback extends ItemTouchHelper.Callback {
    /**
     * Resolved once when the class is loaded, so App.appContext must already hold its value by then.
     */
    private static final int grayColor = App.appContext.getResources().getColor(R.color.light_gray);
    private static final int accentColor = App.appContext.getResources().getColor(R.color.colorAccent);

    private MoveListener listener;
    /**
     * -1 means no drag has started yet. onMove sets these values and clearView resets them.
     */
    private int fromPosition = -1;
    private int toPosition = -1;

    public MoveTouchCallback(MoveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Remember where the drag started; the final move is reported in clearView
        if (fromPosition == -1) fromPosition = viewHolder.getAdapterPosition();
        toPosition = target.getAdapterPosition();
        listener.onSwap(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking the
        // dragged row.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only a right swipe can reach this, as getMovementFlags allows no other direction.
        listener.onRemove(viewHolder.getAdapterPosition());
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.RIGHT;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * Only the drag state gets the accent colour; idle and swipe states leave the text as it is.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Highlight the row while it is being dragged
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            ((TextView)viewHolder.itemView.findViewById(R.id.move_notation)).setTextColor(accentColor);
            ((TextView)viewHolder.itemView.findViewById(R.id.move_priority)).setTextColor(accentColor);

        }
    }

    public void notifyMove(int from, int to) {
        listener.onMove(from, to);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ((TextView)viewHolder.itemView.findViewById(R.id.move_notation)).setTextColor(grayColor);
        ((TextView)viewHolder.itemView.findViewById(R.id.move_priority)).setTextColor(grayColor);
        // Dragging a row from 3 through 2 to 1 keeps fromPosition 3 and ends with toPosition 1, so
        // onMove(3,1) is reported once. A drag that ends where it started reports nothing.
        if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) notifyMove(fromPosition, toPosition);
        // Cleared here so the next drag records its own starting position.
        fromPosition = -1; toPosition = -1;
    }

    public interface MoveListener {
        void onRemove(int position);
        void onMove(int from, int to);
        void onSwap(int from, int to);
    }
}
