/*
 * Generates, validates and writes chess moves in algebraic notation over a mutable ChessBoard,
 * with files and ranks indexed 0 to 7 and rank 0 holding White's home rank. Per-piece generators
 * produce candidate squares, and the isXMove checks test each piece's pattern and the squares it
 * passes. isLegalMove or isLegalTarget then play the move with applyMove, test whether the mover's
 * king is attacked, and take it back with takeBackMove. The same play-and-undo cycle drives check,
 * mate and stalemate detection. encodeMove uses it to find the check suffix before formatMove
 * writes the move from the position before it.
 */
package com.galdazo.openingmanager.board;

import java.util.ArrayList;

public class SanWriter {

  /**
   * Case-insensitive, so both colours share one letter. The knight is stored as 'h' but written as
   * N, and pawns get no letter, so a pawn move starts with its square or its file.
   */
  private static String pieceSymbol(char piece) {
    switch (Character.toLowerCase(piece)) {
      case 'k':
        return "K";
      case 'q':
        return "Q";
      case 'r':
        return "R";
      case 'b':
        return "B";
      case 'h':
        return "N";
      case 'p':
        return "";
      default:
        throw new IllegalArgumentException("Not a piece: " + piece);
    }
  }

  /**
   * The move is played first so the mate and check tests see the resulting position. The king
   * looked up belongs to the side now to move, mate takes priority over plain check, and the
   * attack is counted from the other side. A knight going from g1 to f3 and giving check yields
   * "Nf3+".
   */
  public static String encodeMove(
      ChessBoard board, ChessCoordinate from, ChessCoordinate to, char promotion, MoveType type) {
    MoveDetails details = board.applyMove(from, to, promotion);
    ChessCoordinate king = board.findKing(board.isWhiteToMove());
    String checkSuffix = "";
    if (SanWriter.isCheckmate(board, king, board.isWhiteToMove())) {
      checkSuffix = "#";
    } else if (SanWriter.isAttacked(board, king, !board.isWhiteToMove())) {
      checkSuffix = "+";
    }

    // The move must be undone before formatting, because formatMove reads the piece on from and
    // whether to is occupied, and the applied move changes both.
    board.takeBackMove(details, type);

    return formatMove(board, from, to, promotion, type) + checkSuffix;
  }

  private static String squareName(ChessCoordinate coord) {

    if (coord.isOffBoard()) {
      throw new IllegalArgumentException("ChessCoordinate is out of bounds");
    }

    // The file index picks a letter and the rank is shown one-based, so (4, 3) becomes "e4".
    return "abcdefgh".charAt(coord.file) + String.valueOf(coord.rank + 1);
  }

  /**
   * Keeps the candidates that pass the full isLegalMove check. A piece of the side not to move
   * therefore ends with an empty list, since isEnemyPiece rejects it before any target is tried.
   */
  private static ArrayList<ChessCoordinate> filterLegalTargets(
      ChessBoard board, ChessCoordinate from, ArrayList<ChessCoordinate> targets) {
    ArrayList<ChessCoordinate> result = new ArrayList<>();
    for (ChessCoordinate coord : targets) {
      if (isLegalMove(board, from, coord)) {
        result.add(coord);
      }
    }
    return result;
  }

  /**
   * isWhite is the mover's colour and only decides which occupied squares count as captures; empty
   * on-board squares are always kept.
   */
  private static ArrayList<ChessCoordinate> knightMoves(
      ChessBoard board, ChessCoordinate from, boolean isWhite) {
    ArrayList<ChessCoordinate> rawMoves = new ArrayList<>();
    // all possible knight moves for one starting point
    rawMoves.add(new ChessCoordinate(from.file + 1, from.rank + 2));
    rawMoves.add(new ChessCoordinate(from.file - 1, from.rank + 2));
    rawMoves.add(new ChessCoordinate(from.file + 1, from.rank - 2));
    rawMoves.add(new ChessCoordinate(from.file - 1, from.rank - 2));
    rawMoves.add(new ChessCoordinate(from.file + 2, from.rank + 1));
    rawMoves.add(new ChessCoordinate(from.file + 2, from.rank - 1));
    rawMoves.add(new ChessCoordinate(from.file - 2, from.rank + 1));
    rawMoves.add(new ChessCoordinate(from.file - 2, from.rank - 1));
    // filter out those on which only allied pieces are or they are off the board
    ArrayList<ChessCoordinate> validMoves = new ArrayList<>();
    if (isWhite) {
      for (ChessCoordinate move : rawMoves) {
        if (move.isOffBoard()) continue;
        if (board.isEmpty(move) || board.isBlackPiece(move)) validMoves.add(move);
      }
    } else
      for (ChessCoordinate move : rawMoves) {
        if (move.isOffBoard()) continue;
        if (board.isEmpty(move) || board.isWhitePiece(move)) validMoves.add(move);
      }
    return validMoves;
  }

  /**
   * Only the side to move is tested. It returns false at once when that side's king is attacked;
   * otherwise it returns true when no piece of that side has a legal move, stopping at the first
   * piece that has one.
   */
  public static boolean isStalemate(ChessBoard board) {
    ChessCoordinate king = board.findKing(board.isWhiteToMove());
    if (isKingInCheck(board, king, board.isWhiteToMove())) {
      return false;
    }
    ArrayList<ChessCoordinate> pieces = board.getPieceSquares(board.isWhiteToMove());

    for (ChessCoordinate coord : pieces) {
      if (hasLegalMoves(board, coord)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Also true for an empty square, so "nothing of the side to move here" counts as not movable.
   * hasLegalMoves relies on this to return before its switch would throw on an empty square.
   */
  private static boolean isEnemyPiece(ChessBoard board, ChessCoordinate from) {
    return board.isEmpty(from)
        || board.isWhiteToMove() && !board.isWhitePiece(from)
        || !board.isWhiteToMove() && board.isWhitePiece(from);
  }

  // just checks if passed color can move diagonally from one point to the other
  private static boolean isBishopMove(
      ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    // Tests only geometry and blocking, not turn or check. A target holding a piece of the same
    // colour as from is refused, the move must be diagonal, and every square strictly between must
    // be empty. from and to must differ, since equal squares give zero deltas and the direction
    // division below would throw; bishopMoves and isPieceMovePattern never pass equal squares.
    if (!board.isEmpty(to)
        && (board.isWhitePiece(from) && board.isWhitePiece(to)
            || !board.isWhitePiece(from) && !board.isWhitePiece(to))) return false;

    int deltaX = to.file - from.file;
    int deltaY = to.rank - from.rank;
    if (Math.abs(deltaX) != Math.abs(deltaY)) {
      return false;
    }

    // Dividing each delta by its size gives a step of -1 or 1. From (2,0) to (5,3) the step is
    // (1,1), and the loop checks (3,1) and (4,2).
    int dirX = deltaX / Math.abs(deltaX);
    int dirY = deltaY / Math.abs(deltaY);

    // Check for blocking pieces
    for (int i = 1; i < Math.abs(deltaX); i++) {
      if (!board.isEmpty(from.file + i * dirX, from.rank + i * dirY)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Only the rights, check and attack rules are tested here. The empty squares between king and
   * rook are checked by isKingMove.
   */
  private static boolean canCastle(ChessBoard board, boolean isKingside, boolean isWhite) {
    // The rights array is read as 0 White kingside, 1 White queenside, 2 Black kingside and 3
    // Black queenside. Each case fails if the right is gone, if the king's e-file home square is
    // attacked, or if the square the king crosses or the one it lands on is attacked. On the
    // queenside the b-file square only has to be empty, which isKingMove checks; it need not be
    // safe.
    boolean[] castlingRights = board.getCastlingRights();

    if (isWhite) {
      if (isKingside) {
        if (!castlingRights[0]
            || isKingInCheck(board, new ChessCoordinate(4, 0), isWhite)
            || isAttacked(board, new ChessCoordinate(5, 0), false)
            || isAttacked(board, new ChessCoordinate(6, 0), false)) {
          return false;
        } else return true;
      } else {
        if (!castlingRights[1]
            || isKingInCheck(board, new ChessCoordinate(4, 0), isWhite)
            || isAttacked(board, new ChessCoordinate(3, 0), false)
            || isAttacked(board, new ChessCoordinate(2, 0), false)) {
          return false;
        } else return true;
      }
    } else {
      if (isKingside) {
        if (!castlingRights[2]
            || isKingInCheck(board, new ChessCoordinate(4, 7), isWhite)
            || isAttacked(board, new ChessCoordinate(5, 7), true)
            || isAttacked(board, new ChessCoordinate(6, 7), true)) {
          return false;
        } else return true;
      } else {
        if (!castlingRights[3]
            || isKingInCheck(board, new ChessCoordinate(4, 7), isWhite)
            || isAttacked(board, new ChessCoordinate(3, 7), true)
            || isAttacked(board, new ChessCoordinate(2, 7), true)) {
          return false;
        } else return true;
      }
    }
  }

  /**
   * Writes the move without its check suffix, from the position before the move. The special move
   * types reuse the REGULAR branch for the square part and add their own text.
   */
  private static String formatMove(
      ChessBoard board, ChessCoordinate from, ChessCoordinate to, char promotion, MoveType type) {
    switch (type) {
      case EN_PASSENT:
        {
          // The en passant target square is empty, so the REGULAR branch adds neither a capture
          // mark nor a file. A pawn on e5 taking on d6 becomes "exd6 e.p.".
          return squareName(from).charAt(0) + "x" + formatMove(board, from, to, promotion, MoveType.REGULAR) + " e.p.";
        }
      case CASTLE:
        {
          // The king's direction picks the side: e1 to g1 is "O-O", and e1 to c1 is "O-O-O".
          if (from.file < to.file) return "O-O";
          else return "O-O-O";
        }
      case PROMOTION:
        {
          // A pawn from e7 to e8 promoting to 'q' becomes "e8=Q", or "exd8=Q" when it captures on
          // d8.
          return formatMove(board, from, to, promotion, MoveType.REGULAR)
              + "="
              + pieceSymbol(promotion);
        }
      case REGULAR:
        {
          String result = pieceSymbol(board.pieceAt(from));
          // Other pieces of the same kind and colour that could also reach to. The list is empty
          // for pawns and kings.
          ArrayList<ChessCoordinate> ambiguous = findAmbiguousPieces(board, from, to);

          if (!ambiguous.isEmpty()) {
            // A file letter is added when any rival stands on another file, and a rank digit is
            // added for a rival on the same file. Rooks on a1 and h1 going to d1 give "Rad1";
            // rooks on a1 and a5 going to a3 give "R1a3".
            boolean needFile = false;
            for (ChessCoordinate coord : ambiguous) {
              if (coord.file != from.file) {
                needFile = true;
                break;
              }
            }
            if (needFile) {
              result += squareName(from).charAt(0);
            }

            for (ChessCoordinate coord : ambiguous) {
              if (coord.file == from.file) {
                result += squareName(from).charAt(1);
              }
            }
          }

          // Only an occupied target counts as a capture here, which is why the en passant branch
          // adds its own "x". A capturing pawn is named by its file, as in "exd5".
          if (!board.isEmpty(to)) {
            if (board.isPawn(from.file, from.rank)) result += squareName(from).charAt(0);
            result += "x";
          }
          result += squareName(to);
          return result;
        }
      default:
        // The four MoveType values are all handled above, so this branch is reached only if the
        // enum gains a value without a case here.
        return "";
    }
  }

  /**
   * Walks the four diagonals outward one square at a time. Each square is passed to isBishopMove,
   * so the colour test compares against the piece on from.
   */
  private static ArrayList<ChessCoordinate> bishopMoves(ChessBoard board, ChessCoordinate from) {
    ArrayList<ChessCoordinate> result = new ArrayList<>();

    // Four diagonal directions: NE, NW, SE, SW
    for (int dx = -1; dx <= 1; dx += 2) {
      for (int dy = -1; dy <= 1; dy += 2) { // dy takes: -1, 1
        ChessCoordinate current = new ChessCoordinate(from.file + dx, from.rank + dy);

        // Each ray ends after an enemy piece, because the square beyond it is blocked. It ends
        // before an own piece, which isBishopMove rejects.
        while (!current.isOffBoard() && isBishopMove(board, from, current)) {
          result.add(current);
          current = new ChessCoordinate(current.file + dx, current.rank + dy);
        }
      }
    }
    return result;
  }

  /**
   * The candidates are one square ahead, the two forward diagonals and two squares ahead, all in
   * the colour's direction. Off-board squares are dropped before the colour's pawn check decides
   * the rest.
   */
  private static ArrayList<ChessCoordinate> pawnMoves(
      ChessBoard board, ChessCoordinate from, boolean isWhite) {
    ArrayList<ChessCoordinate> rawMoves = new ArrayList<>();
    ArrayList<ChessCoordinate> validMoves = new ArrayList<>();
    if (isWhite) {
      rawMoves.add(new ChessCoordinate(from.file, from.rank + 1));
      rawMoves.add(new ChessCoordinate(from.file + 1, from.rank + 1));
      rawMoves.add(new ChessCoordinate(from.file - 1, from.rank + 1));
      rawMoves.add(new ChessCoordinate(from.file, from.rank + 2));
      for (ChessCoordinate coord : rawMoves) {
        if (coord.isOffBoard()) continue;
        if (isWhitePawnMove(board, from, coord)) {
          validMoves.add(coord);
        }
      }
    } else {
      rawMoves.add(new ChessCoordinate(from.file, from.rank - 1));
      rawMoves.add(new ChessCoordinate(from.file + 1, from.rank - 1));
      rawMoves.add(new ChessCoordinate(from.file - 1, from.rank - 1));
      rawMoves.add(new ChessCoordinate(from.file, from.rank - 2));
      for (ChessCoordinate coord : rawMoves) {
        if (coord.isOffBoard()) continue;
        if (isBlackPawnMove(board, from, coord)) {
          validMoves.add(coord);
        }
      }
    }
    return validMoves;
  }

  /**
   * Black pawns move toward rank 0. A double step is allowed only from rank 6 with both the passed
   * square and the target empty. A one-rank diagonal step is allowed onto a white piece, or onto
   * the en passant square whatever that square holds.
   */
  private static boolean isBlackPawnMove(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {

    // Normal move
    if (from.file == to.file) {

      if (from.rank - 1 == to.rank) return board.isEmpty(to);

      if (from.rank - 2 == to.rank) {
        // The passed square lies one rank above the target, so from (3,6) to (3,4) it is (3,5).
        ChessCoordinate middle = new ChessCoordinate(to.file, to.rank + 1);
        return from.rank == 6 && board.isEmpty(to) && board.isEmpty(middle);
      }

      return false;
    }

    // Diagonal capture
    if (Math.abs(from.file - to.file) == 1) {

      // En passant
      if (board.isEnPassantSquare(to.file, to.rank)) return from.rank - 1 == to.rank;

      return from.rank - 1 == to.rank && !board.isEmpty(to) && board.isWhitePiece(to);
    }

    return false;
  }

  /**
   * Stops at the first target that passes isLegalTarget, so trial moves are played only until one
   * legal move is found.
   */
  private static boolean anyLegalMoveTo(
      ChessBoard board, ChessCoordinate from, ArrayList<ChessCoordinate> to) {
    for (ChessCoordinate coord : to) {
      if (isLegalTarget(board, from, coord)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The two-file steps are castling candidates. isKingMove keeps them only from the home square
   * with an empty path, and the legality filter later applies canCastle.
   */
  private static ArrayList<ChessCoordinate> kingMoves(ChessBoard board, ChessCoordinate from) {
    ArrayList<ChessCoordinate> validMoves = new ArrayList<>();
    ArrayList<ChessCoordinate> rawMoves = new ArrayList<>();

    rawMoves.add(new ChessCoordinate(from.file - 1, from.rank - 1));
    rawMoves.add(new ChessCoordinate(from.file - 1, from.rank));
    rawMoves.add(new ChessCoordinate(from.file - 1, from.rank + 1));
    rawMoves.add(new ChessCoordinate(from.file, from.rank - 1));
    rawMoves.add(new ChessCoordinate(from.file, from.rank + 1));
    rawMoves.add(new ChessCoordinate(from.file + 1, from.rank - 1));
    rawMoves.add(new ChessCoordinate(from.file + 1, from.rank));
    rawMoves.add(new ChessCoordinate(from.file + 1, from.rank + 1));
    // possible castles
    rawMoves.add(new ChessCoordinate(from.file + 2, from.rank));
    rawMoves.add(new ChessCoordinate(from.file - 2, from.rank));

    for (ChessCoordinate move : rawMoves) {
      if (move.isOffBoard()) continue; // Skip invalid coords
      if (isKingMove(board, from, move)) validMoves.add(move);
    }
    return validMoves;
  }

  /**
   * isWhite must match the side to move, because hasLegalMoves treats pieces of the other side as
   * having no moves. The king must be in check first; the method then returns false as soon as any
   * piece has a legal move.
   */
  public static boolean isCheckmate(ChessBoard board, ChessCoordinate king, boolean isWhite) {
    if (!isKingInCheck(board, king, isWhite)) {
      return false;
    }

    ArrayList<ChessCoordinate> pieces = board.getPieceSquares(isWhite);

    for (ChessCoordinate coord : pieces) {
      if (hasLegalMoves(board, coord)) {
        return false;
      }
    }
    return true;
  }

  // places a piece of the opposite color on the target square so that moves from there
  // can "capture" the pieces of the same kind as the moving one
  private static ArrayList<ChessCoordinate> findAmbiguousPieces(
      ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    // With a piece of the opposite colour on to, the mover's own pieces become capturable.
    // Generating the moving piece's pattern from to therefore reaches every square from which a
    // piece of the same kind could move there. Squares holding exactly the same character as from,
    // other than from itself, are rivals. The original content of to is put back on both return
    // paths.
    ArrayList<ChessCoordinate> ambiguousPieces = new ArrayList<>();
    char originallyOnTarget = board.pieceAt(to);
    board.setPiece(
        to,
        Character.isUpperCase(board.pieceAt(from))
            ? Character.toLowerCase(board.pieceAt(from))
            : Character.toUpperCase(board.pieceAt(from)));

    ArrayList<ChessCoordinate> possibleMoves;

    switch (Character.toLowerCase(board.pieceAt(from))) {
      case 'b':
        possibleMoves = bishopMoves(board, to);
        break;
      case 'r':
        possibleMoves = rookMoves(board, to);
        break;
      case 'q':
        possibleMoves = queenMoves(board, to);
        break;
      case 'h':
        // The colour passed is that of the swapped-in piece, so the mover's own pieces count as
        // enemies and are included.
        possibleMoves = knightMoves(board, to, board.isWhitePiece(to));
        break;
      default:
        // Pawns and kings are never disambiguated here, and to is restored before the early
        // return.
        board.setPiece(to, originallyOnTarget);
        return ambiguousPieces;
    }

    for (ChessCoordinate piece : possibleMoves) {
      if (!piece.equals(from) && board.pieceAt(piece) == board.pieceAt(from)) {
        ambiguousPieces.add(piece);
      }
    }
    board.setPiece(to, originallyOnTarget);
    return ambiguousPieces;
  }

  // can only be called with valid moves, the move itself is not validated
  public static MoveType moveType(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    // promotion:  pawn reaches the last rank
    if (isPromotion(board, from, to)) return MoveType.PROMOTION;

    // castling: king moves 2 steps horizontally
    else if (isCastleMove(board, from, to)) return MoveType.CASTLE;

    // en passent: a pawn moves onto the en passant square
    else if (board.isEnPassantSquare(to.file, to.rank) && board.isPawn(from.file, from.rank))
      return MoveType.EN_PASSENT;

    else return MoveType.REGULAR;
  }

  /**
   * Generates the pattern moves for the piece on from and keeps those that isLegalMove accepts. An
   * empty square or an unknown character gives an empty list.
   */
  public static ArrayList<ChessCoordinate> legalMoves(ChessBoard board, ChessCoordinate from) {
    String piece = String.valueOf(board.pieceAt(from)).toLowerCase();

    ArrayList<ChessCoordinate> rawMoves = new ArrayList<>();
    switch (piece) {
      case "p":
        rawMoves = pawnMoves(board, from, board.isWhitePiece(from));
        break;
      case "b":
        rawMoves = bishopMoves(board, from);
        break;
      case "r":
        rawMoves = rookMoves(board, from);
        break;
      case "h":
        rawMoves = knightMoves(board, from, board.isWhitePiece(from));
        break;
      case "q":
        rawMoves = queenMoves(board, from);
        break;
      case "k":
        rawMoves = kingMoves(board, from);
        break;
      default:
        return rawMoves;
    }
    return filterLegalTargets(board, from, rawMoves);
  }

  /**
   * The king is in check when the opposite colour attacks its square.
   */
  private static boolean isKingInCheck(ChessBoard board, ChessCoordinate king, boolean isWhite) {
    return isAttacked(board, king, !isWhite);
  }

  /**
   * The rook rays are appended to the bishop list. No square appears twice, because diagonal and
   * straight rays from one square never share a square.
   */
  private static ArrayList<ChessCoordinate> queenMoves(ChessBoard board, ChessCoordinate from) {
    ArrayList<ChessCoordinate> result;

    result = bishopMoves(board, from);
    result.addAll(rookMoves(board, from));

    return result;
  }

  public static boolean isCastleMove(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    // Any king move of two files counts, with no check of rank or rights; those tests belong to
    // isKingMove and canCastle.
    return board.isKing(from.file, from.rank) && Math.abs(from.file - to.file) == 2;
  }

  /**
   * Works for any square, not only a king's; canCastle uses it for the squares the king crosses.
   * It tests diagonal lines (bishop, queen, pawn, adjacent king), knight jumps, and straight lines
   * (rook, queen, adjacent king).
   */
  private static boolean isAttacked(ChessBoard board, ChessCoordinate king, boolean whiteAttacking) {
    return isAttackedDiagonally(board, king, whiteAttacking)
        || isAttackedByKnight(board, king, whiteAttacking)
        || isAttackedStraight(board, king, whiteAttacking);
  }

  // all squares a rook can reach from the given square
  private static ArrayList<ChessCoordinate> rookMoves(ChessBoard board, ChessCoordinate from) {
    // dx and dy of 0 and 1 map to directions -1 and +1. Each ray stops at the first square that
    // isRookMove refuses.
    ArrayList<ChessCoordinate> result = new ArrayList<>();

    // Check horizontal moves
    for (int dx = 0; dx < 2; dx++) {
      int horizontalDirection = dx * 2 - 1;
      ChessCoordinate current =
          new ChessCoordinate(from.file + horizontalDirection, from.rank); // start next to rook

      while (!current.isOffBoard() && isRookMove(board, from, current)) {
        result.add(current);
        current = new ChessCoordinate(current.file + horizontalDirection, current.rank);
      }
    }

    // Check vertical moves
    for (int dy = 0; dy < 2; dy++) {
      int verticalDirection = dy * 2 - 1; // 1 or -1
      ChessCoordinate current =
          new ChessCoordinate(from.file, from.rank + verticalDirection); // start next to rook

      while (!current.isOffBoard() && isRookMove(board, from, current)) {
        result.add(current);
        current = new ChessCoordinate(current.file, current.rank + verticalDirection);
      }
    }

    return result;
  }

  /**
   * Checks in order that the piece belongs to the side to move, that its pattern and path fit,
   * then castling rights and attacked squares for a castle, and otherwise that the move leaves the
   * mover's king unattacked. A castle returns before the trial move because canCastle already
   * tests the king's squares.
   */
  public static boolean isLegalMove(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {

    // enemy piece cannot move
    if (isEnemyPiece(board, from)) {
      return false;
    }

    // pattern of moving the piece
    if (!isPieceMovePattern(board, from, to)) {
      return false;
    }

    // special cases: castles
    if (isCastleMove(board, from, to)) {
      int kingsNewFile = to.file;
      boolean isWhite = board.isWhitePiece(from);

      // Target file 2 is the queenside castle; any other two-file king move is taken as kingside.
      if (kingsNewFile == 2) return canCastle(board, false, isWhite);
      else return canCastle(board, true, isWhite);
    }

    // king cannot be or be moved into check
    MoveType moveType = moveType(board, from, to);
    // The move type is taken before applying, since moveType reads the piece on from. The piece on
    // from is passed as the promotion piece. After applying, the king looked up belongs to the
    // side not to move, the attack comes from the side to move, and the move is taken back before
    // the result is returned.
    MoveDetails details = board.applyMove(from, to, board.pieceAt(from));
    boolean isAttacked =
        isAttacked(board, board.findKing(!board.isWhiteToMove()), board.isWhiteToMove());
    board.takeBackMove(details, moveType);

    return !isAttacked;
  }

  /**
   * Looks at the eight knight jumps around the square for a knight of the attacking colour.
   */
  private static boolean isAttackedByKnight(
      ChessBoard board, ChessCoordinate king, boolean whiteAttacking) {
    ArrayList<ChessCoordinate> rawMoves = new ArrayList<>();

    rawMoves.add(new ChessCoordinate(king.file + 1, king.rank + 2));
    rawMoves.add(new ChessCoordinate(king.file - 1, king.rank + 2));
    rawMoves.add(new ChessCoordinate(king.file + 1, king.rank - 2));
    rawMoves.add(new ChessCoordinate(king.file - 1, king.rank - 2));
    rawMoves.add(new ChessCoordinate(king.file + 2, king.rank + 1));
    rawMoves.add(new ChessCoordinate(king.file + 2, king.rank - 1));
    rawMoves.add(new ChessCoordinate(king.file - 2, king.rank + 1));
    rawMoves.add(new ChessCoordinate(king.file - 2, king.rank - 1));

    for (ChessCoordinate coord : rawMoves) {
      if (coord.isOffBoard()) continue;
      if (board.isKnight(coord.file, coord.rank)) {
        if (whiteAttacking && board.isWhitePiece(coord)
            || !whiteAttacking && board.isBlackPiece(coord)) return true;
      }
    }

    return false;
  }

  /**
   * Walks each diagonal to its first occupied square, because only that piece can attack along the
   * line.
   */
  private static boolean isAttackedDiagonally(
      ChessBoard board, ChessCoordinate king, boolean whiteAttacking) {
    // all combinations of -1 and 1:
    for (int rowOffset = -1; rowOffset <= 1; rowOffset += 2) { // -1, 1
      for (int fileOffset = -1; fileOffset <= 1; fileOffset += 2) { // -1, 1
        ChessCoordinate current = new ChessCoordinate(king.file + fileOffset, king.rank + rowOffset);

        while (!current.isOffBoard()) {
          if (board.isEmpty(current))
            current = new ChessCoordinate(current.file + fileOffset, current.rank + rowOffset);
          else {
            // A king or pawn attacks only from one step away: a white pawn from one rank below the
            // square, a black pawn from one rank above. For a king on e4, a white pawn on d3
            // attacks it and one on d5 does not.
            if (board.hasPieceOfColor(current, whiteAttacking)
                && (board.isBishop(current.file, current.rank)
                    || board.isQueen(current.file, current.rank)
                    || Math.abs(current.file - king.file) == 1 && board.isKing(current.file, current.rank)
                    || board.isPawn(current.file, current.rank)
                        && (whiteAttacking && king.rank - current.rank == 1
                            || !whiteAttacking && king.rank - current.rank == -1))) return true;
            break;
          }
        }
      }
    }
    return false;
  }

  /**
   * Counts an occupied target, or any pawn step onto another file. The second case covers en
   * passant, where the target is empty.
   */
  public static boolean isCapture(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    return !board.isEmpty(to.file, to.rank)
        || (board.isPawn(from.file, from.rank) && from.file != to.file);
  }

  /**
   * Uses the same first-piece walk as the diagonal test, along the rank and the file, where rooks,
   * queens and an adjacent king attack.
   */
  private static boolean isAttackedStraight(
      ChessBoard board, ChessCoordinate king, boolean whiteAttacking) {
    // Check horizontal moves
    for (int dx = -1; dx <= 1; dx += 2) { // -1, 1
      ChessCoordinate current = new ChessCoordinate(king.file + dx, king.rank); // start next to king

      while (!current.isOffBoard()) {
        if (board.isEmpty(current)) current = new ChessCoordinate(current.file + dx, current.rank);
        else {
          if (board.hasPieceOfColor(current, whiteAttacking)
              && (board.isQueen(current.file, current.rank)
                  || board.isRook(current.file, current.rank)
                  || Math.abs(king.file - current.file) == 1
                      && board.isKing(current.file, current.rank))) return true;
          break;
        }
      }
    }

    // Check vertical moves
    for (int dy = -1; dy <= 1; dy += 2) {
      ChessCoordinate current = new ChessCoordinate(king.file, king.rank + dy); // start next to king

      while (!current.isOffBoard()) {
        if (board.isEmpty(current)) current = new ChessCoordinate(current.file, current.rank + dy);
        else {
          if (board.hasPieceOfColor(current, whiteAttacking)
              && (board.isQueen(current.file, current.rank)
                  || board.isRook(current.file, current.rank)
                  || Math.abs(king.rank - current.rank) == 1
                      && board.isKing(current.file, current.rank))) return true;
          break;
        }
      }
    }

    return false;
  }

  public static boolean isPromotion(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    // A pawn reaching rank 7 if white, or rank 0 if black.
    return board.isPawn(from.file, from.rank)
        && (board.isWhitePiece(from) && to.rank == 7 || board.isBlackPiece(from) && to.rank == 0);
  }

  /**
   * A castle path on the kingside needs files 5 and 6 empty; on the queenside it needs files 3, 2
   * and 1 empty. This is rank 0 for White and rank 7 for Black. Whether those squares are attacked
   * is left to canCastle.
   */
  private static boolean isKingMove(
      ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    // one step in any direction onto an empty or enemy square
    if (Math.abs(from.file - to.file) < 2 && Math.abs(from.rank - to.rank) < 2) {
      // A one-step target fails only when it holds a piece of the mover's colour.
      return board.isEmpty(to)
          || board.isWhitePiece(from) && !board.isWhitePiece(to)
          || !board.isWhitePiece(from) && board.isWhitePiece(to);
    }

    // otherwise only a castle: same rank and two files away
    if (from.rank != to.rank || Math.abs(from.file - to.file) != 2) {
      return false;
    }

    // castling: all squares along the castle path are empty (including chosen square!)
    if (board.isWhitePiece(from)) {
      // must be on e1 to castle
      if (from.rank != 0 || from.file != 4) return false;

      // either king side castle
      if (to.file > from.file) return !(!board.isEmpty(5, 0) || !board.isEmpty(6, 0));

      // or queen side castle
      else return !(!board.isEmpty(3, 0) || !board.isEmpty(2, 0) || !board.isEmpty(1, 0));
    } else {
      // must be on e8 to castle
      if (from.rank != 7 || from.file != 4) return false;

      // either king side castle
      if (to.file > from.file) return !(!board.isEmpty(5, 7) || !board.isEmpty(6, 7));

      // or queen side castle
      else return !(!board.isEmpty(3, 7) || !board.isEmpty(2, 7) || !board.isEmpty(1, 7));
    }
  }

  /**
   * After the own-piece check, a two-file step needs a one-rank step, and otherwise a two-rank
   * step needs a one-file step. So (1,0) to (2,2) passes and (1,0) to (3,2) fails.
   */
  private static boolean isKnightMove(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    if (!board.isEmpty(to)
        && (board.isWhitePiece(from) && board.isWhitePiece(to)
            || !board.isWhitePiece(from) && !board.isWhitePiece(to))) return false;

    if (Math.abs(from.file - to.file) == 2) return Math.abs(from.rank - to.rank) == 1;
    else return Math.abs(from.rank - to.rank) == 2 && Math.abs(from.file - to.file) == 1;
  }

  private static boolean isPawnMove(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    // the pawn's color decides its direction
    if (board.isWhitePiece(from)) return isWhitePawnMove(board, from, to);
    else return isBlackPawnMove(board, from, to);
  }

  /**
   * Returns false for an empty square or a piece of the side not to move before the switch. Its
   * exception is therefore reached only by a character the switch does not list.
   */
  private static boolean hasLegalMoves(ChessBoard board, ChessCoordinate from) {
    char piece = Character.toLowerCase(board.pieceAt(from));

    if (isEnemyPiece(board, from)) {
      return false;
    }

    ArrayList<ChessCoordinate> currentMoves;
    switch (piece) {
      case 'p':
        currentMoves = pawnMoves(board, from, board.isWhitePiece(from));
        break;
      case 'b':
        currentMoves = bishopMoves(board, from);
        break;
      case 'r':
        currentMoves = rookMoves(board, from);
        break;
      case 'h':
        currentMoves = knightMoves(board, from, board.isWhitePiece(from));
        break;
      case 'q':
        currentMoves = queenMoves(board, from);
        break;
      case 'k':
        currentMoves = kingMoves(board, from);
        break;
      default:
        throw new IllegalArgumentException("Illegal piece type.");
    }
    return anyLegalMoveTo(board, from, currentMoves);
  }

  /**
   * Same as isLegalMove but without the ownership and pattern checks, for targets that already
   * came from a move generator.
   */
  private static boolean isLegalTarget(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {

    // special cases: castles
    if (isCastleMove(board, from, to)) {
      int kingsNewFile = to.file;
      boolean isWhite = board.isWhitePiece(from);

      if (kingsNewFile == 2) return canCastle(board, false, isWhite);
      else return canCastle(board, true, isWhite);
    }

    // king cannot be or be moved into check
    MoveType moveType = moveType(board, from, to);
    MoveDetails details = board.applyMove(from, to, board.pieceAt(from));
    boolean isAttacked =
        isAttacked(board, board.findKing(!board.isWhiteToMove()), board.isWhiteToMove());
    board.takeBackMove(details, moveType);

    return !isAttacked;
  }

  /**
   * Dispatches on the piece letter: 'x' on from gives false, and any unlisted letter throws, as do
   * off-board squares. Equal squares are refused before dispatch, which keeps the direction
   * divisions in the bishop and rook tests away from zero.
   */
  private static boolean isPieceMovePattern(
      ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    char pieceOnFrom; // the piece on the starting square

    if (from.isOffBoard() || to.isOffBoard())
      throw new IllegalArgumentException("ChessCoordinate passed is out of bounds");

    if (from.equals(to)) return false;

    pieceOnFrom = board.pieceAt(from);

    // any valid move
    switch (Character.toLowerCase(pieceOnFrom)) {
      case 'k':
        return isKingMove(board, from, to);
      case 'q':
        return isQueenMove(board, from, to);
      case 'r':
        return isRookMove(board, from, to);
      case 'b':
        return isBishopMove(board, from, to);
      case 'h':
        return isKnightMove(board, from, to);
      case 'p':
        return isPawnMove(board, from, to);
      case 'x':
        return false;
    }

    throw new IllegalArgumentException("Illegal character at this coordinate!");
  }

  private static boolean isQueenMove(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    // A queen move is valid when either the diagonal or the straight test accepts it, each with
    // its own blocking check.
    return isBishopMove(board, from, to) || isRookMove(board, from, to);
  }

  // just checks if passed color can move straight from one point to the other
  private static boolean isRookMove(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {
    // Requires from != to. The direction is the sign of the one changing coordinate, and the
    // squares strictly between must be empty, so (0,0) to (0,4) checks ranks 1 to 3.
    if (!board.isEmpty(to)
        && (board.isWhitePiece(from) && board.isWhitePiece(to)
            || !board.isWhitePiece(from) && !board.isWhitePiece(to))) return false;

    if (from.file != to.file && from.rank != to.rank) {
      return false;
    }

    if (from.file == to.file) {
      int dir = (to.rank - from.rank) / Math.abs(to.rank - from.rank);

      // Check for blocking pieces
      for (int i = 1; i < Math.abs(to.rank - from.rank); i++) {
        if (!board.isEmpty(from.file, from.rank + i * dir)) {
          return false;
        }
      }
    } else {
      int dir = (to.file - from.file) / Math.abs(to.file - from.file);

      // Check for blocking pieces
      for (int i = 1; i < Math.abs(to.file - from.file); i++) {
        if (!board.isEmpty(from.file + i * dir, from.rank)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * White pawns move toward rank 7, with a double step only from rank 1 when the passed square and
   * the target are empty. A diagonal step onto the en passant square is accepted whatever it
   * holds; otherwise the target must be occupied and not white.
   */
  private static boolean isWhitePawnMove(ChessBoard board, ChessCoordinate from, ChessCoordinate to) {

    // Normal move
    if (from.file == to.file) {

      if (from.rank + 1 == to.rank) return board.isEmpty(to);

      if (from.rank + 2 == to.rank) {
        ChessCoordinate middle = new ChessCoordinate(to.file, to.rank - 1);
        return from.rank == 1 && board.isEmpty(to) && board.isEmpty(middle);
      }

      return false;
    }

    // Diagonal capture
    if (Math.abs(from.file - to.file) == 1) {

      // En passant
      if (board.isEnPassantSquare(to.file, to.rank)) return from.rank + 1 == to.rank;

      return from.rank + 1 == to.rank && !board.isEmpty(to) && !board.isWhitePiece(to);
    }

    return false;
  }

  /**
   * Chooses the formatMove branch and is passed to takeBackMove together with the move details.
   */
  public enum MoveType {
    REGULAR,
    EN_PASSENT,
    CASTLE,
    PROMOTION,
  }
}
