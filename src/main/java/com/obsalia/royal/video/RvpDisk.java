/*
 * Keeps the cache's files on disk. Each entry name maps to a directory under the root, downloads
 * are staged in a temp directory and committed by rename, and a removal renames a directory into a
 * trash directory that one background thread empties. A per-name generation counter, guarded by
 * the instance lock together with moves and removals, decides whether a finished download may
 * still land. The constructor discards the previous run's staging and trash contents and queues
 * their deletion ahead of any later removal.
 */
package com.obsalia.royal.video;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Filesystem primitives for the video cache. A catalog entry's bytes live under one directory, named after it. Deletion is
 * a rename into a trash directory followed by recursive removal on a background thread.
 */
final class RvpDisk {

    private static final String TEMP_DIR = ".tmp";
    private static final String TRASH_DIR = ".trash";

    final File root;
    // Per-name counter bumped whenever the name's files are discarded. A download commits only if its generation still matches, so a file of an earlier incarnation cannot be moved into the directory afterwards.
    private final Map<String, Integer> generations = new HashMap<>();

    private final File temp;
    private final File trash;
    /**
     * This is a single thread, so queued deletions run one at a time in submission order, with the
     * constructor's cleanup first.
     */
    private final ExecutorService deleter =
      Executors.newSingleThreadExecutor(RvpThreads.named("RoyalVideoDisk"));

    RvpDisk(File root) {
        this.root = root;
        temp = new File(root, TEMP_DIR);
        trash = new File(root, TRASH_DIR);
        root.mkdirs();
        // Partial files from an earlier run are renamed away before the staging directory is
        // recreated, so none of them can be committed now; their deletion is deferred so that
        // construction does not wait on it.
        File oldTemp = moveToTrash(temp, "tmp");
        temp.mkdirs();
        trash.mkdirs();
        deleter.execute(new Runnable() { @Override public void run() {
            if (oldTemp != null) deleteRecursively(oldTemp);
            File[] leftovers = trash.listFiles();
            if (leftovers != null) for (File leftover : leftovers) deleteRecursively(leftover);
        }});
    }

    static void deleteRecursively(File file) {
        // Children go first because a directory deletes only once it is empty; for a plain or
        // missing file listFiles is null, so only the final delete runs, and its failure is
        // ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /** The file a request path names under {@code file}, or null when the path cannot name one. */
    static File fileFor(File file, String path) {
        // Rejects absolute paths, backslashes and any empty, dot or dot-dot segment, so the result
        // stays under file: "seg/a.ts" resolves, while "a//b" and "x/../y" give null.
        if (path == null || path.isEmpty() || path.startsWith("/") || path.contains("\\")) return null;
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return null;
        }
        return new File(file, path);
    }

    /**
     * Moves {@code from} to {@code to}, reporting whether it landed. The generation check runs under the same lock a removal takes, so once a removal accepts, no later move of the discarded incarnation can commit; a losing mover deletes its own file instead of leaving it behind in a directory the executor may already be sweeping.
     * The move falls back to a rename after deleting a stale target, so the lock is held across more than one filesystem call.
     */
    private synchronized boolean move(File from, String name, int generation, File to) {
        if (generation(name) != generation) {
            from.delete();
            return false;
        }
        File parent = to.getParentFile();
        if (parent != null) parent.mkdirs();
        if (from.renameTo(to)) return true;
        to.delete();
        if (from.renameTo(to)) return true;
        Log.w("RoyalVideo", "Cache: could not move " + from + " to " + to);
        from.delete();
        return false;
    }

    /** Moves {@code file} into the trash directory under a unique name, or deletes it where the move is impossible. */
    private File moveToTrash(File file, String name) {
        if (!file.exists()) return null;
        trash.mkdirs();
        // The nanosecond suffix keeps repeated removals of one name from colliding in the trash;
        // when the rename fails the files are deleted on the caller's thread, and null tells the
        // caller there is nothing left to queue.
        File target = new File(trash, name + "-" + System.nanoTime());
        if (file.renameTo(target)) return target;
        deleteRecursively(file);
        return null;
    }

    /** Bytes {@code file} occupies, counting every file under it. */
    static long sizeOf(File file) {
        // A missing path is neither a file nor listable, so it counts as 0.
        if (file.isFile()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) size += sizeOf(child);
        }
        return size;
    }

    boolean commit(File from, String name, int generation, File to) throws IOException {
        // Append mode leaves the staged bytes intact, and the sync pushes them to storage before
        // the rename exposes them under the final name; after a failed flush the staged file is
        // dropped and the flush's error is thrown on.
        try (FileOutputStream out = new FileOutputStream(from, true)) {
            out.getFD().sync();
        } catch (IOException ex) {
            Log.w("RoyalVideo", "Cache: could not flush " + from + ": " + ex);
            from.delete();
            throw ex;
        }
        return move(from, name, generation, to);
    }

    File directoryFor(String name) { return new File(root, name); }

    synchronized int generation(String name) {
        Integer generation = generations.get(name);
        // A name never removed reads 0, and each removal adds 1.
        return generation != null ? generation : 0;
    }

    /** A fresh file in the staging directory, where an interrupted attempt cannot be mistaken for a finished download elsewhere. */
    File newTempFile() throws IOException {
        temp.mkdirs();
        return File.createTempFile("rvp", ".part", temp);
    }

    /** Removes {@code name}'s files, synchronously in renaming them away and in the background in deleting them. */
    synchronized void removeDirectory(final String name) {
        // The bump and the rename happen under one lock hold, so no commit can slip between them;
        // a commit still carrying the old generation then deletes its file instead of landing.
        generations.put(name, generation(name) + 1);
        final File moved = moveToTrash(directoryFor(name), name);
        if (moved != null) {
            deleter.execute(new Runnable() { @Override public void run() { deleteRecursively(moved); }});
        }
    }

    /** Removes every entry directory that is not in {@code keep}. */
    synchronized void sweep(Set<String> keep) {
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            // The staging and trash directories are never swept; any other child, file or
            // directory, that is missing from keep is removed and its generation bumped, so keep
            // {a} with children a, b and .tmp removes only b.
            if (name.equals(TEMP_DIR) || name.equals(TRASH_DIR)) continue;
            if (keep.contains(name)) continue;
            removeDirectory(name);
        }
    }
}
