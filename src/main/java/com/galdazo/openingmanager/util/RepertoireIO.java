package com.galdazo.openingmanager.util;

import android.net.Uri;
import android.util.Pair;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.client.model.Repertoire;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.pgn.PgnImporter;
import com.galdazo.openingmanager.pgn.PgnWriter;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

/**
 * Reads and writes repertoire files: JSON is a client.model.Repertoire through Gson, PGN goes
 * through PgnImporter and PgnWriter.
 */
public class RepertoireIO {

    public enum RepertoireFormat {
        JSON, PGN
    }

    private RepertoireIO() {
    }

    /**
     * Tries JSON first and PGN second. Returns null when the file can't be read or holds neither a
     * JSON repertoire nor any PGN game.
     */
    public static Pair<RepertoireFormat, Repertoire> readRepertoire(Uri uri) {
        byte[] content;
        try (InputStream input = App.appContext.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            content = buffer.toByteArray();
        } catch (IOException e) {
            return null;
        }

        try {
            Repertoire repertoire = new Gson().fromJson(new String(content, StandardCharsets.UTF_8), Repertoire.class);
            if (repertoire != null && repertoire.openings != null) {
                return new Pair<>(RepertoireFormat.JSON, repertoire);
            }
        } catch (JsonParseException e) {
            // Not JSON, so it is read as PGN below.
        }

        Repertoire repertoire = new PgnImporter(new ByteArrayInputStream(content), uri.getLastPathSegment())
                .readRepertoire();
        if (repertoire.openings.isEmpty()) {
            return null;
        }
        return new Pair<>(RepertoireFormat.PGN, repertoire);
    }

    /**
     * Each opening as OpeningDao.loadOpening gives it without server stamps, so ids are local row
     * ids and OpeningDao.importRepertoire can relink moves between the exported openings.
     */
    private static Repertoire buildRepertoire(Set<OpeningRecord> openings) {
        Repertoire repertoire = new Repertoire();
        repertoire.openings = new ArrayList<>();
        for (OpeningRecord record : openings) {
            repertoire.openings.add(OpeningDao.loadOpening(record.id, false).second);
        }
        return repertoire;
    }

    /**
     * Closes the stream when done.
     */
    public static void writeJsonToStream(OutputStream stream, Set<OpeningRecord> openings) throws IOException {
        try (Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
            new Gson().toJson(buildRepertoire(openings), writer);
        }
    }

    /**
     * Closes the stream when done.
     */
    public static void writePgnToStream(OutputStream stream, Set<OpeningRecord> openings) throws IOException {
        new PgnWriter(openings, stream).write();
    }

    /**
     * Writes cache/exports/repertoire.json or .pgn, the folder the FileProvider shares. Returns null
     * when the file can't be written.
     */
    public static File exportRepertoire(Set<OpeningRecord> openings, RepertoireFormat format) {
        File folder = new File(App.appContext.getCacheDir(), "exports");
        folder.mkdirs();
        File file = new File(folder, format == RepertoireFormat.JSON ? "repertoire.json" : "repertoire.pgn");
        try (OutputStream stream = new FileOutputStream(file)) {
            if (format == RepertoireFormat.JSON) {
                writeJsonToStream(stream, openings);
            } else {
                writePgnToStream(stream, openings);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
