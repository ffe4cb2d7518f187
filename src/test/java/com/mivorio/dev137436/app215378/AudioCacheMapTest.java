/*
 * Exercises AudioCacheMap on its own, without the service, under Robolectric: how two maps merge,
 * how the size bound evicts entries and deletes their files, how file names are derived from URIs
 * and kept unique, and how load and save react to missing, malformed or cancelled input. Each test
 * builds fresh maps, the first constructor argument being the entry bound and the second a
 * listener for deleted files, or null. Saved maps go to the app's private files, as
 * getFileStreamPath shows.
 */
package com.mivorio.dev137436.app215378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The cache map's rules: merge, bound, file names, and its file's error paths. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        NetworkChecker.context = context; // as AudioCacheService sets it when it starts
    }

    @Test
    public void mergeTakesTheOtherEntryUnlessOnlyThisOneIsDownloaded() {
        // A bound of 10 is well above the three keys used, so no entry is evicted during the
        // merge.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setKeep("kept", true);
        map.setFileName("kept", "kept.mp3");
        map.setStatus("plain", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("kept", CacheItem.Status.ERROR);
        other.setStatus("plain", CacheItem.Status.CANCELLED);
        other.setKeep("new", true);
        // kept is stored only in this map, so its own entry and file name win over other's ERROR;
        // plain is stored in neither, so other's CANCELLED replaces QUEUED; new exists only in
        // other and is added.
        map.mergeFrom(other);
        assertTrue(map.isStored("kept"));
        assertEquals("kept.mp3", map.getName("kept"));
        assertEquals(CacheItem.Status.CANCELLED, map.getStatus("plain"));
        assertTrue(map.isStored("new"));
    }

    @Test
    public void boundDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Bound 2. The listener records each eviction that deletes a file, as "uri success".
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> deleted.add(fromUri + " " + success));
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        map.setFileName("a", "a.mp3");
        map.setKeep("a", true);
        map.setStatus("b", CacheItem.Status.READY);
        map.getItem("a"); // a is now the more recently used
        // Three entries exceed the bound of 2, and b was used least recently, so b goes; it has no
        // file, so the listener hears nothing.
        map.setStatus("c", CacheItem.Status.READY);
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("a") && map.hasItem("c"));
        // Now a is the least recently used, since c came after it, so it is evicted even though
        // its keep flag is set; its file is deleted and the listener gets "a true".
        map.setStatus("d", CacheItem.Status.READY);
        assertFalse(map.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a true"), deleted);
    }

    @Test
    public void fileNamesComeFromTheUriAndStayUnique() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Each escaped character in the last path segment becomes one underscore, and the query is
        // dropped.
        assertEquals("a_b_.mp3", map.createFileName("http://h/x/a%20b%3F.mp3?q=1"));
        // A URI with no last path segment falls back to "download".
        assertEquals("download", map.createFileName("http://h/"));
        map.setFileName("http://h/one/song.mp3", "song.mp3");
        assertEquals("song.mp3", map.createFileName("http://h/one/song.mp3"));
        // Another URI with the same last segment gets a counter before the extension; once
        // song_1.mp3 is taken the next gets song_2.mp3.
        assertEquals("song_1.mp3", map.createFileName("http://h/two/song.mp3"));
        map.setFileName("http://h/two/song.mp3", "song_1.mp3");
        assertEquals("song_2.mp3", map.createFileName("http://h/three/song.mp3"));
    }

    @Test
    public void loadOfAMissingOrMalformedFileThrows() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try {
            map.load(context, "none.dat", new DownloadCancelToken());
            // A file that doesn't exist is reported as FileNotFoundException.
            fail();
        } catch (FileNotFoundException expected) {
        }
        Files.write(context.getFileStreamPath("bad.dat").toPath(), "{\"items\":[{}]}".getBytes(StandardCharsets.UTF_8));
        try {
            map.load(context, "bad.dat", new DownloadCancelToken());
            fail();
        } catch (FileNotFoundException unexpected) {
            // FileNotFoundException is an IOException, so it is caught first: a file that exists
            // but holds an item with no fields must fail some other way.
            fail();
        } catch (IOException expected) {
        }
        // Neither failed load adds an entry.
        assertFalse(map.hasItem("anything"));
    }

    @Test
    public void cancelledSaveKeepsTheOldFileAndCancelledLoadChangesNothing() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setKeep("old", true);
        map.save(context, "c.dat", new DownloadCancelToken());
        map.setKeep("new", true);
        DownloadCancelToken cancelled = new DownloadCancelToken();
        cancelled.cancel();
        // A save cancelled before it starts leaves the file as the first save wrote it.
        map.save(context, "c.dat", cancelled);
        AudioCacheMap read = new AudioCacheMap(10, null);
        // A cancelled load adds nothing, not even the entry that is in the file.
        read.load(context, "c.dat", cancelled);
        assertFalse(read.hasItem("old"));
        read.load(context, "c.dat", new DownloadCancelToken());
        assertTrue(read.isStored("old"));
        assertFalse(read.hasItem("new"));
    }
}
