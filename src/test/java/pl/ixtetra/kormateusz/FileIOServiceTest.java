/*
 * Runs each file operation of FileIOService end to end on real files. A job is an intent naming
 * the operation, with its sources in "copiedfile" and its target in "adr". Results come back as
 * list extras on the "done" broadcast. start() registers the receiver and calls onStartCommand
 * directly, and awaitDone() turns the main looper until "done" arrives; the two are split so that
 * STOP can be sent in between. RAR input is built byte by byte by rar() and block(), and
 * openDescriptors() checks that a job left a file closed.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts FileIOService as the activity does, on files in a temporary folder, and reads the files
 * and the "done" broadcast on pl.ixtetra.kormateusz.ALL. Root access stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class FileIOServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The last "done" broadcast, copied. It is null until one arrives and is reset by each start.
     */
    private Intent done;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other messages on the same action are ignored; only the final one ends a wait.
            if ("done".equals(intent.getStringExtra("message"))) {
                done = new Intent(intent);
            }
        }
    };

    private Intent job(String operation) {
        // Each call builds a new intent, so extras added for one job never reach another.
        return new Intent(RuntimeEnvironment.getApplication(), FileIOService.class)
                .putExtra("fileoperation", operation).putExtra("rootaccess", false);
    }

    private static ArrayList<String> paths(File... files) {
        ArrayList<String> list = new ArrayList<String>();
        for (File file : files) {
            list.add(file.getPath());
        }
        return list;
    }

    private void start(Intent intent) {
        done = null;
        // The service checks free space at the destination; Robolectric's StatFs knows none.
        ShadowStatFs.registerStats(tmp.getRoot(), 100000, 100000, 100000);
        // Registered before the service starts, so an early "done" is not missed. awaitDone
        // unregisters it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(receiver, new IntentFilter("pl.ixtetra.kormateusz.ALL"));
        // Started without the controller's idling, so no stage ends before the test goes on.
        Robolectric.buildService(FileIOService.class, intent).create().get().onStartCommand(intent, 0, 1);
    }

    /** Idles the main looper, where the tasks' stages meet, until "done" comes. */
    private Intent awaitDone() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before the assertion below fails with no
        // done broadcast.
        for (int i = 0; i < 1000 && done == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Unregistered before the check, so a timed-out wait does not leave the receiver behind
        // for a second run in the same test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        assertNotNull("no done broadcast", done);
        return done;
    }

    /**
     * For jobs that need nothing sent to the service while they run.
     */
    private Intent run(Intent intent) throws InterruptedException {
        start(intent);
        return awaitDone();
    }

    /**
     * Creates missing parent folders, so nested paths such as src/d/b.txt need no separate mkdirs.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Arguments come in pairs of entry name and text. The archive is always named in.zip, and
     * TemporaryFolder.newFile throws for a name that exists, so one test can build only one.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File file = tmp.newFile("in.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return file;
    }

    /**
     * A file whose name is taken gets " (1)" before its extension, and a folder is copied with its
     * contents. message2 lists the new top-level paths in source order, and the source is left as
     * it was.
     */
    @Test
    public void copyIntoFolderGivesTakenNameANumber() throws Exception {
        File a = write(new File(tmp.getRoot(), "src/a.txt"), "new");
        File dir = new File(tmp.getRoot(), "src/d");
        write(new File(dir, "b.txt"), "b");
        File dest = tmp.newFolder("dest");
        write(new File(dest, "a.txt"), "old");

        Intent result = run(job("COPY").putExtra("adr", dest.getPath()).putExtra("copiedfile", paths(a, dir)));

        assertEquals("old", read(new File(dest, "a.txt")));
        assertEquals("new", read(new File(dest, "a (1).txt")));
        assertEquals("b", read(new File(dest, "d/b.txt")));
        assertEquals(paths(new File(dest, "a (1).txt"), new File(dest, "d")), result.getStringArrayListExtra("message2"));
        assertEquals("new", read(a));
    }

    @Test
    public void copyZipCopiesTheEntriesUnderTheSelectedFolder() throws Exception {
        File archive = zip("dir/x.txt", "x", "dir/sub/y.txt", "y", "top.txt", "t");
        File dest = tmp.newFolder("dest");

        // "/dir/" names a folder inside the archive with a leading slash. Only entries under it
        // are copied, keeping their dir/ prefix, so top.txt is skipped.
        run(job("COPY_ZIP").putExtra("file_archive", archive.getPath()).putExtra("adr", dest.getPath())
                .putExtra("copiedfile", new ArrayList<String>(Arrays.asList("/dir/"))));

        assertEquals("x", read(new File(dest, "dir/x.txt")));
        assertEquals("y", read(new File(dest, "dir/sub/y.txt")));
        assertFalse(new File(dest, "top.txt").exists());
    }

    /**
     * Moving onto a taken name numbers it as a copy would, and message3 lists the sources that
     * were removed.
     */
    @Test
    public void moveWritesTheFileAndRemovesTheSource() throws Exception {
        File m = write(new File(tmp.getRoot(), "src/m.txt"), "m");
        File n = write(new File(tmp.getRoot(), "src/n.txt"), "n");
        File dest = tmp.newFolder("dest");
        write(new File(dest, "n.txt"), "old");

        Intent result = run(job("MOVE").putExtra("adr", dest.getPath()).putExtra("copiedfile", paths(m, n)));

        assertEquals("m", read(new File(dest, "m.txt")));
        assertEquals("n", read(new File(dest, "n (1).txt")));
        assertEquals("old", read(new File(dest, "n.txt")));
        assertFalse(m.exists());
        assertFalse(n.exists());
        assertEquals(paths(m, n), result.getStringArrayListExtra("message3"));
    }

    @Test
    public void deleteRemovesAFileAndAFolderTree() throws Exception {
        File f = write(new File(tmp.getRoot(), "f.txt"), "f");
        File tree = new File(tmp.getRoot(), "tree");
        write(new File(tree, "a/b.txt"), "b");
        write(new File(tree, "c.txt"), "c");

        Intent result = run(job("DELETE").putExtra("copiedfile", paths(f, tree)));

        assertFalse(f.exists());
        assertFalse(tree.exists());
        // containsAll, since the order of message3 is not checked.
        assertTrue(result.getStringArrayListExtra("message3").containsAll(paths(f, tree)));
    }

    @Test
    public void compressNamesEntriesRelativeToPath() throws Exception {
        File base = tmp.newFolder("base");
        File a = write(new File(base, "a.txt"), "a");
        File sub = new File(base, "sub");
        write(new File(sub, "b.txt"), "b");
        File out = new File(tmp.getRoot(), "out.zip");

        // The "path" extra is the base that entry names are made relative to, giving a.txt and
        // sub/b.txt rather than full paths.
        run(job("COMPRESS_ZIP").putExtra("adr", out.getPath()).putExtra("copiedfile", paths(a, sub))
                .putExtra("path", base.getPath()));

        ZipFile zip = new ZipFile(out);
        assertEquals(new HashSet<String>(Arrays.asList("a.txt", "sub/b.txt")),
                new HashSet<String>(Collections.list(zip.entries()).stream().map(ZipEntry::getName)
                        .collect(java.util.stream.Collectors.toList())));
        zip.close();
    }

    @Test
    public void extractZipIntoANewFolder() throws Exception {
        File archive = zip("x/one.txt", "1", "two.txt", "2");
        File out = new File(tmp.getRoot(), "in");

        // adr does not exist yet; it is created and reported alone in message2.
        Intent result = run(job("EXTRACT_ZIP").putExtra("file_archive", archive.getPath()).putExtra("adr", out.getPath()));

        assertEquals("1", read(new File(out, "x/one.txt")));
        assertEquals("2", read(new File(out, "two.txt")));
        assertEquals(paths(out), result.getStringArrayListExtra("message2"));
    }

    @Test
    public void extractZipBesideATakenFolderWithADotInItsName() throws Exception {
        File archive = zip("x/one.txt", "1");
        File out = tmp.newFolder("in.v2");

        // The folder in.v2 already exists, so the number goes after the whole name, giving in.v2
        // (1), and not before .v2 as it would before a file's extension.
        run(job("EXTRACT_ZIP").putExtra("file_archive", archive.getPath()).putExtra("adr", out.getPath()));

        assertEquals("1", read(new File(tmp.getRoot(), "in.v2 (1)/x/one.txt")));
    }

    @Test
    public void extractRarIntoANewFolder() throws Exception {
        File archive = tmp.newFile("in.rar");
        // Names inside the archive use a backslash as separator, and the extracted file must land
        // at dir/b.txt.
        Files.write(archive.toPath(), rar("a.txt", "hello", "dir\\b.txt", "world"));
        File out = new File(tmp.getRoot(), "in");

        run(job("EXTRACT_RAR").putExtra("file_archive", archive.getPath()).putExtra("adr", out.getPath()));

        assertEquals("hello", read(new File(out, "a.txt")));
        assertEquals("world", read(new File(out, "dir/b.txt")));
    }

    @Test
    public void extractRarFoldersThatAlreadyExistAskForNoCardAccess() throws Exception {
        File archive = tmp.newFile("in.rar");
        // The folder dir comes first, then a file and a subfolder inside it. The lollipop extra is
        // read with a default of true, so a missing extra also fails the check.
        Files.write(archive.toPath(), rar("dir", null, "dir\\b.txt", "world", "dir\\sub", null));
        File out = new File(tmp.getRoot(), "in");

        Intent result = run(job("EXTRACT_RAR").putExtra("file_archive", archive.getPath()).putExtra("adr", out.getPath()));

        assertEquals("world", read(new File(out, "dir/b.txt")));
        assertTrue(new File(out, "dir/sub").isDirectory());
        assertFalse(result.getBooleanExtra("lollipop", true));
    }

    @Test
    public void searchFindsNamesIgnoringCaseOrSaysNoResults() throws Exception {
        File one = write(new File(tmp.getRoot(), "Report.TXT"), "");
        File two = write(new File(tmp.getRoot(), "sub/myreport.doc"), "");
        write(new File(tmp.getRoot(), "other.txt"), "");

        // rePort matches Report.TXT and sub/myreport.doc whatever their case, which shows the
        // search goes into subfolders; other.txt does not match. Sets are compared because the
        // order is not fixed.
        Intent found = run(job("SEARCH").putExtra("searchingfile", "rePort").putExtra("adr", tmp.getRoot().getPath()));
        assertEquals(new HashSet<String>(paths(one, two)), new HashSet<String>(found.getStringArrayListExtra("searchpath")));

        Intent none = run(job("SEARCH").putExtra("searchingfile", "zzz").putExtra("adr", tmp.getRoot().getPath()));
        // No match comes back as a one-item list holding the marker NO_RESULTS, not as an empty
        // list.
        assertEquals(Arrays.asList("NO_RESULTS"), none.getStringArrayListExtra("searchpath"));
    }

    @Test
    public void stopEndsARunningCopy() throws Exception {
        // The copy blocks reading the pipe until the test writes into it, so STOP arrives while
        // the first item is being copied.
        File pipe = new File(tmp.newFolder("src"), "pipe");
        // mkfifo must exist on the machine running the tests; a nonzero exit fails here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        File second = write(new File(tmp.getRoot(), "src/second.txt"), "2");
        File dest = tmp.newFolder("dest");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Opening a FIFO for writing blocks until a reader opens it, so this future completes only
        // once the copy has started reading the pipe.
        Future<OutputStream> writer = executor.submit(() -> new FileOutputStream(pipe));

        start(job("COPY").putExtra("adr", dest.getPath()).putExtra("copiedfile", paths(pipe, second)));
        // Turns the main looper while waiting, since the copy's stages meet there.
        for (int i = 0; i < 1000 && !writer.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("pl.ixtetra.kormateusz.INFORM_SERVICE").putExtra("message", "STOP"));
        // Delivers STOP to the service's receiver before the pipe is released.
        shadowOf(Looper.getMainLooper()).idle();
        OutputStream out = writer.get();
        // Writing and closing ends the blocked read, so the copy can see the stop and finish with
        // done.
        out.write("data".getBytes("UTF-8"));
        out.close();
        executor.shutdown();
        awaitDone();

        // second.txt is never created because the job stopped during the first item.
        assertFalse(new File(dest, "second.txt").exists());
    }

    /** A RAR 4.x archive holding the given files stored uncompressed; a null text makes a folder. */
    private static byte[] rar(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        block(out, 0x73, 0, new byte[6]);
        // Each pair adds one file header block followed directly by its stored bytes; a folder has
        // no data.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            byte[] name = namesAndTexts[i].getBytes("US-ASCII");
            boolean dir = namesAndTexts[i + 1] == null;
            byte[] data = dir ? new byte[0] : namesAndTexts[i + 1].getBytes("UTF-8");
            CRC32 crc = new CRC32();
            // The data's CRC32 goes into the header, so changing one data byte makes extracting
            // that entry fail.
            crc.update(data);
            // 25 bytes of fixed fields, 4 + 4 + 1 + 4 + 4 + 1 + 1 + 2 + 4, then the name; for
            // example a.txt gives 30.
            ByteBuffer file = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
            // packed and unpacked size, host MS-DOS, data CRC, DOS time, version 2.0, method
            // "store", name length, attributes, name
            file.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
                    .putInt(0x50210000).put((byte) 20).put((byte) 0x30).putShort((short) name.length)
                    .putInt(dir ? 0x10 : 0x20).put(name);
            // a folder has all three dictionary bits set
            block(out, 0x74, dir ? 0x80e0 : 0x8000, file.array());
            out.write(data);
        }
        block(out, 0x7b, 0x4000, new byte[0]);
        return out.toByteArray();
    }

    /** One block: CRC16 (low half of the CRC32 of the rest), type, flags, size, then the fields. */
    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] fields) throws IOException {
        // 5 bytes for type, flags and size come before the fields. The size written is 7 + fields
        // because the two CRC bytes count too.
        ByteBuffer head = ByteBuffer.allocate(5 + fields.length).order(ByteOrder.LITTLE_ENDIAN);
        head.put((byte) type).putShort((short) flags).putShort((short) (7 + fields.length)).put(fields);
        CRC32 crc = new CRC32();
        // The CRC covers type, flags, size and fields, not the two CRC bytes written ahead of
        // them.
        crc.update(head.array());
        // Low byte first, then the next one: the bottom 16 bits of the CRC32 in little-endian
        // order.
        out.write((int) crc.getValue() & 0xff);
        out.write((int) (crc.getValue() >> 8) & 0xff);
        out.write(head.array());
    }

    /** How many of this process's open descriptors point at the file. */
    private static int openDescriptors(File file) throws IOException {
        int count = 0;
        // Each entry of /proc/self/fd is a link to what that descriptor has open, which ties this
        // check to Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Compared with the canonical path since the links hold resolved paths.
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath())) {
                    count++;
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return count;
    }

    @Test
    public void extractZipKeepsEntriesInsideTheFolderAndClosesTheArchive() throws Exception {
        // The second entry's name climbs out of the target folder. It must be refused, named in
        // noaccess and never written beside the folder.
        File archive = zip("ok.txt", "o", "../evil.txt", "e");
        File out = new File(tmp.getRoot(), "in");

        Intent result = run(job("EXTRACT_ZIP").putExtra("file_archive", archive.getPath()).putExtra("adr", out.getPath()));

        assertEquals("o", read(new File(out, "ok.txt")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertTrue(result.getStringArrayListExtra("noaccess").contains("evil.txt"));
        // Zero descriptors on the archive after done shows the service closed it.
        assertEquals(0, openDescriptors(archive));
    }

    @Test
    public void moveKeepsASourceThatWasNotCopiedWhole() throws Exception {
        // A taken name of 254 characters gets " (1)", which is too long to create; a folder
        // holding a dangling link copies only in part.
        String name = new String(new char[250]).replace('\0', 'n') + ".txt";
        File file = write(new File(tmp.getRoot(), "src/" + name), "data");
        File dir = new File(tmp.getRoot(), "src/d");
        write(new File(dir, "ok.txt"), "ok");
        File link = Files.createSymbolicLink(new File(dir, "gone").toPath(), new File(tmp.getRoot(), "missing").toPath()).toFile();
        File dest = tmp.newFolder("dest");
        write(new File(dest, name), "old");

        run(job("MOVE").putExtra("adr", dest.getPath()).putExtra("copiedfile", paths(file, dir)));

        // The file that could not be written keeps its data at the source.
        assertEquals("data", read(file));
        assertEquals("ok", read(new File(dest, "d/ok.txt")));
        // The link still being in the source folder shows the partly copied folder was not
        // deleted.
        assertTrue(Files.isSymbolicLink(link.toPath()));
    }

    @Test
    public void stopWhileCountingEndsTheJob() throws Exception {
        File a = write(new File(tmp.getRoot(), "src/a.txt"), "a");
        File dest = tmp.newFolder("dest");

        start(job("COPY").putExtra("adr", dest.getPath()).putExtra("copiedfile", paths(a)));
        // The prepare stage ends on the main looper, which has not run yet.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent("pl.ixtetra.kormateusz.INFORM_SERVICE").putExtra("message", "STOP"));
        // With STOP handled before any looper turn, the job still ends with done and copies
        // nothing.
        awaitDone();

        assertFalse(new File(dest, "a.txt").exists());
    }

    @Test
    public void extractRarReportsAnArchiveItCannotOpen() throws Exception {
        // Text that is not an archive and a path that does not exist are both reported in noaccess
        // under the archive's own name.
        File corrupt = write(tmp.newFile("in.rar"), "not a rar");
        Intent result = run(job("EXTRACT_RAR").putExtra("file_archive", corrupt.getPath())
                .putExtra("adr", new File(tmp.getRoot(), "in").getPath()));
        assertEquals(Arrays.asList("in.rar"), result.getStringArrayListExtra("noaccess"));

        result = run(job("EXTRACT_RAR").putExtra("file_archive", new File(tmp.getRoot(), "gone.rar").getPath())
                .putExtra("adr", new File(tmp.getRoot(), "gone").getPath()));
        assertEquals(Arrays.asList("gone.rar"), result.getStringArrayListExtra("noaccess"));
    }

    @Test
    public void extractRarClosesAndReportsEntriesItCannotWrite() throws Exception {
        // A changed byte of data fails the entry's CRC.
        File bad = tmp.newFile("bad.rar");
        byte[] bytes = rar("a.txt", "hello");
        // The last 7 bytes are the end block (2 CRC bytes and 5 header bytes, no fields), so
        // length - 8 is the final byte of hello's data.
        bytes[bytes.length - 8] ^= 1;
        Files.write(bad.toPath(), bytes);
        File out = new File(tmp.getRoot(), "bad");
        Intent result = run(job("EXTRACT_RAR").putExtra("file_archive", bad.getPath()).putExtra("adr", out.getPath()));
        assertEquals(Arrays.asList("a.txt"), result.getStringArrayListExtra("noaccess"));
        // No descriptor left on the partly written output shows it was closed after the failure.
        assertEquals(0, openDescriptors(new File(out, "a.txt")));

        // A file named as the folder before it gets no output stream.
        File same = tmp.newFile("same.rar");
        // Folder d followed by a file also named d: no output stream can be opened over the
        // folder, so the file is listed in noaccess.
        Files.write(same.toPath(), rar("d", null, "d", "x"));
        result = run(job("EXTRACT_RAR").putExtra("file_archive", same.getPath())
                .putExtra("adr", new File(tmp.getRoot(), "same").getPath()));
        assertEquals(Arrays.asList("d"), result.getStringArrayListExtra("noaccess"));
    }
}
