/*
 * A move held as from and to squares plus a promotion character. The algebraic parser uses 'x' to
 * mean no promotion. It is built from MoveDetails, from four- or five-character algebraic text or
 * from square keys, and written back as algebraic text. It crosses Android components as a
 * Parcelable of five ints. Equality covers both squares and the promotion, which lets MoveNode use
 * moves as map keys.
 */
package com.galdazo.openingmanager.editor;

import android.os.Parcel;

import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.board.MoveDetails;

public class ChessMove implements android.os.Parcelable {
	private ChessCoordinate from, to;
    private char promotion;

    public static final ChessMove fromMoveDetails(MoveDetails details) {
    	return new ChessMove(details.getFrom(), details.getTo(), details.getPromotion());
    }

    /**
     * The text needs at least four characters, file then rank for each square; a fifth character
     * is the promotion.
     */
    public static final ChessMove fromAlgebraic(String move) {
        ChessCoordinate from = ChessCoordinate.fromFileRank(move.charAt(0), move.charAt(1));
        ChessCoordinate to = ChessCoordinate.fromFileRank(move.charAt(2), move.charAt(3));
        char promotion;
        if (move.length() > 4) {
            promotion = move.charAt(4);
            // knight promotions are stored as 'h' / 'H'
            if (promotion == 'n') {
                promotion = 'h';
            } else if (promotion == 'N') {
                promotion = 'H';
            }
            // A promotion onto rank index 7 is upper-cased; on any other rank the letter keeps the
            // case given in the text.
            if (to.rank == 7) {
                promotion = Character.toUpperCase(promotion);
            }
        }else{
            // 'x' marks a move without promotion
            promotion = 'x';
        }
        return new ChessMove(from, to, promotion);
    }

    /**
     * Only the first character of promotion is used, so an empty string throws.
     */
    public static final ChessMove fromSquares(String fromKey, String toKey, String promotion) {
        ChessCoordinate from = ChessCoordinate.fromKey(fromKey);
        ChessCoordinate to = ChessCoordinate.fromKey(toKey);
        return new ChessMove(from, to, promotion.charAt(0));
    }

    /**
     * Reads the values in the order writeToParcel writes them: from file, from rank, to file, to
     * rank, promotion.
     */
    public ChessMove(Parcel in) {
    	from = new ChessCoordinate(in.readInt(), in.readInt());
    	to = new ChessCoordinate(in.readInt(), in.readInt());
    	promotion = (char) in.readInt();
    }

    public ChessMove(ChessCoordinate from, ChessCoordinate to, char promo) {
        // Off-board squares throw IllegalArgumentException.
        if (from.isOffBoard() || to.isOffBoard()) throw new IllegalArgumentException("Received an out of bounds ChessCoordinate");
        this.from = from;
        this.to = to;
        promotion = promo;
    }
    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChessMove)) return false;
        ChessMove m = (ChessMove) other;
        return (m.from.equals(from) && m.to.equals(to) && m.promotion == promotion);
    }

    @Override
    public int hashCode() {
        // Reads only fields that equals also compares, so equal moves always get the same hash.
        return from.file + from.rank * 10 + to.file * 100 + to.file * 1000;
    }
	
	public ChessCoordinate getFrom() {
		return from;
	}
	public char getPromotion() {
		return promotion;
	}
	public ChessCoordinate getTo() {
		return to;
	}

    public String toAlgebraic() {
        // 'x' is dropped, and the promotion letter is written as UCI reads it: lower case, 'n' for
        // the knight ('h' / 'H'); fromAlgebraic reads it back.
        return from.toNotation() + to.toNotation() + (promotion == 'x'?"":Character.toLowerCase(promotion == 'h' || promotion == 'H' ? 'n' : promotion));
    }

	@Override
	public int describeContents() {
		return 0;
	}


	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(from.file);
        dest.writeInt(from.rank);
        dest.writeInt(to.file);
        dest.writeInt(to.rank);
        // The promotion char is widened to int here and cast back to char when read.
        dest.writeInt(promotion);
	}
	
	/**
	 * Android uses this to rebuild moves and move arrays from a Parcel.
	 */
	public static final Creator CREATOR = new Creator() {
		
		@Override
		public ChessMove[] newArray(int size) {
			return new ChessMove[size];
		}
		
		@Override
		public ChessMove createFromParcel(Parcel source) {
			return new ChessMove(source);
		}
	};
}
