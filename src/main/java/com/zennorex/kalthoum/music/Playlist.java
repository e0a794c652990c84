/*
 * Holds a playlist header with its tracks, plus two helpers that produce one: PlaylistFile reads
 * and writes it in a fixed binary order, and PlaylistExpander builds tracks from arrays. Both
 * helpers keep a volatile state that another thread may set to CANCELLED, checked between tracks.
 * Both move from PENDING through RUNNING to DONE only when nothing changed the state in between.
 * With the no-argument constructor private, outside code gets a playlist only through these
 * helpers or by copying a PlaylistFile.
 */
package com.zennorex.kalthoum.music;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist header (id, name, the folder its files are fetched from, tag, key, extra) and its
 * tracks. A header gets its tracks from a PlaylistExpander; PlaylistFile saves and loads it.
 */
public class Playlist {

    /**
     * Immutable once built; copied playlists share the same Track objects.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String folder;
    public String tag;
    public String key;
    public String extra;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * A file that was never loaded gives null header fields and no tracks.
     */
    public Playlist(PlaylistFile file, Context context) {
        copy(file.playlist, this);
    }

    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.name = from.name;
        to.folder = from.folder;
        to.tag = from.tag;
        to.key = from.key;
        to.extra = from.extra;
        // addAll copies references into this list, so the two playlists share Track objects but
        // not the list.
        to.tracks.addAll(from.tracks);
    }

    /**
     * Reads and writes a playlist in the app's private file: the save time, the header and the
     * tracks, as DataOutputStream values. PlaylistManager sets state to CANCELLED from another
     * thread; the load stops at the next track.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {PENDING, RUNNING, CANCELLED, FAILED, DONE}

        /**
         * Volatile so a CANCELLED written by another thread is seen inside the load loop.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        public long timestamp;
        private final Playlist playlist;

        public PlaylistFile() {
            playlist = new Playlist();
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Only PENDING moves to RUNNING, so a cancelled or failed file keeps its state.
         */
        private void begin() {
            if (state == PlaylistFileState.PENDING) {
                state = PlaylistFileState.RUNNING;
            }
        }

        /**
         * Only RUNNING becomes DONE, so a cancel during the work survives as CANCELLED.
         */
        private void end() {
            if (state == PlaylistFileState.RUNNING) {
                state = PlaylistFileState.DONE;
            }
        }

        public void load(Context context, String filename) throws IOException {
            begin();
            // A file cancelled before loading returns without opening anything.
            if (isCancelled()) {
                return;
            }
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                // Fields are read in exactly the order save writes them: the timestamp, six header
                // strings, the track count, then four strings per track.
                timestamp = in.readLong();
                playlist.id = in.readUTF();
                playlist.name = in.readUTF();
                playlist.folder = in.readUTF();
                playlist.tag = in.readUTF();
                playlist.key = in.readUTF();
                playlist.extra = in.readUTF();
                // A cancel between tracks stops the loop here, keeps the tracks read so far and
                // throws nothing.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // Any read error, including the EOFException from a truncated file, marks the file
                // FAILED and is rethrown.
                state = PlaylistFileState.FAILED;
                throw e;
            }
            end();
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                for (String value : new String[]{playlist.id, playlist.name, playlist.folder, playlist.tag,
                        playlist.key, playlist.extra}) {
                    // Null header fields are written as "", so load returns them as empty strings,
                    // never null.
                    out.writeUTF(value != null ? value : "");
                }
                // The count comes before the tracks so load knows how many groups of four to read.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            end();
        }
    }

    /**
     * Gives a playlist header its tracks from parallel arrays: file, title, description and track
     * type. A missing title, description or type is "". cancel() may come from another thread;
     * build then stops at the next track.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {PENDING, RUNNING, CANCELLED, DONE}

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String folder;
        public String tag;
        public String key;
        public String extra;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private static String at(String[] values, int index) {
            // A missing or short array gives "": three files with two names make the third title
            // empty.
            return (values != null && index < values.length) ? values[index] : "";
        }

        public PlaylistExpander build(String[] files, String[] names, String[] descriptions, String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // The files array sets the track count, and a cancel stops the loop before the next
            // track. Calling build again appends to the same list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], at(names, i), at(descriptions, i), at(trackTypes, i)));
            }
            // A cancel during the loop leaves the state CANCELLED rather than DONE.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist create() {
            // The result gets its own list of track references, so a later build changes the
            // expander's list but not this playlist.
            Playlist result = new Playlist();
            copy(playlist, result);
            // The expander's folder, tag, key and extra replace the copied values, so fields set
            // after construction take effect; any left unset stay null.
            result.folder = folder;
            result.tag = tag;
            result.key = key;
            result.extra = extra;
            return result;
        }
    }
}
