/*
 * Classifies one UCI output line by its first space-separated token. Unknown tokens, including an
 * empty line, map to DONT_CARE.
 */
package com.galdazo.openingmanager.engine;

public class UciParser {
    public enum MessageType {
        UCIOK, READYOK, INFO, BEST_MOVE, DONT_CARE
    }

    public static MessageType parseType(String line) {
        String[] tokens = line.split(" ");

        // Matching is exact and case-sensitive. The reader has no case for UCIOK.
        switch(tokens[0]){
            case "uciok":
                return MessageType.UCIOK;
            case "readyok":
                return MessageType.READYOK;
            case "info":
                return MessageType.INFO;
            case "bestmove":
                return MessageType.BEST_MOVE;
            default:
                return MessageType.DONT_CARE;
        }
    }
}
