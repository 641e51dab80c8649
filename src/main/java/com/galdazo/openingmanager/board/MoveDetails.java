/*
 * Holds what one move did on the board: its from and to squares, the captured piece, the
 * promotion, the en passant square and the castling rights.
 */
package com.galdazo.openingmanager.board;

public class MoveDetails {
	
	private ChessCoordinate from, to;
	private char capturedPiece, promotion;
	private boolean[] castlingRights;
	private ChessCoordinate epSquare;
	
	public MoveDetails(ChessCoordinate from, ChessCoordinate to, char capturedPiece, char promotion, ChessCoordinate epSquare, boolean[] castlingRights) {
		this.from = from;
		this.to = to;
		this.capturedPiece = capturedPiece;
		this.promotion = promotion;
		this.epSquare = epSquare;
		
		// The rights are copied into a new array of four, so later changes to the caller's array
		// do not reach this record. A longer input throws from arraycopy, a shorter one leaves the
		// rest false, and getCastlingRights hands out this internal array.
		this.castlingRights = new boolean[4];
		System.arraycopy(castlingRights, 0, this.castlingRights, 0, castlingRights.length);
	}

	public boolean[] getCastlingRights() {
		return castlingRights;
	}
	public char getCapturedPiece() {
		return capturedPiece;
	}
	public ChessCoordinate getEnPassantSquare() {
		return epSquare;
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

}
