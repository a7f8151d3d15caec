/*
 * Plain JUnit checks of the comparators that SortOptions exposes as fields, each built from a path
 * or mode string. With "file" they order real paths on disk. With an archive path such as
 * /sdcard/x.ZIP they order entry names, where a trailing slash marks a folder. The time and size
 * comparators over an archive are checked for two things: they leave no open file descriptor on
 * it, counted through /proc/self/fd, and they keep folders grouped when the archive cannot be
 * read.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SortOptionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reduces full paths to names so the expected orders stay short.
     */
    private List<String> names(List<String> paths) {
        List<String> names = new ArrayList<String>();
        for (String p : paths) {
            names.add(new File(p).getName());
        }
        return names;
    }

    @Test
    public void folderFirstPutsFoldersBeforeFilesAndIgnoresCase() throws Exception {
        // Created in mixed order and case, so the result depends on the comparator, not on the
        // unspecified listFiles order.
        tmp.newFile("b.txt");
        tmp.newFolder("Zeta");
        tmp.newFile("A.txt");
        tmp.newFolder("alpha");
        List<String> paths = new ArrayList<String>();
        for (File f : tmp.getRoot().listFiles()) {
            paths.add(f.getPath());
        }
        SortOptions sort = new SortOptions("file");
        Collections.sort(paths, sort.Sort_By_Name_Ascending_Folder_First);
        // "alpha" before "Zeta" shows case is ignored. String.compareTo would put "Zeta" first,
        // since upper-case letters sort before lower-case ones.
        assertEquals(Arrays.asList("alpha", "Zeta", "A.txt", "b.txt"), names(paths));
        Collections.sort(paths, sort.Sort_By_Name_Ascending_Folder_Second);
        // Folder_Second moves folders after files but keeps names ascending within each group.
        assertEquals(Arrays.asList("A.txt", "b.txt", "alpha", "Zeta"), names(paths));
    }

    @Test
    public void zipModeSortsEntryNamesWithDirectoriesByTrailingSlash() {
        // Entry names without a leading slash; "dir/" counts as a folder only by its trailing
        // slash.
        List<String> entries = new ArrayList<String>(Arrays.asList("b.txt", "dir/", "a.txt"));
        Collections.sort(entries, new SortOptions("/sdcard/x.ZIP").Sort_By_Name_Ascending_Folder_First);
        assertEquals(Arrays.asList("dir/", "a.txt", "b.txt"), entries);
    }

    private static List<Comparator<String>> byTimeAndSize(SortOptions sort) {
        // The order matters: even indexes are Folder_First and odd ones Folder_Second, which the
        // unreadable-archive test relies on.
        return Arrays.asList(sort.Sort_By_ByLastModified_Ascending_Folder_First, sort.Sort_By_ByLastModified_Ascending_Folder_Second,
                sort.Sort_By_ByLastModified_Descending_Folder_First, sort.Sort_By_ByLastModified_Descending_Folder_Second,
                sort.Sort_By_Size_Ascending_Folder_First, sort.Sort_By_Size_Ascending_Folder_Second,
                sort.Sort_By_Size_Descending_Folder_First, sort.Sort_By_Size_Descending_Folder_Second);
    }

    /**
     * Counts this process's descriptors that point at the file; /proc/self/fd exists only on
     * Linux.
     */
    private static int openHandles(File file) throws IOException {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Canonical paths resolve each descriptor link to its target so it can be compared
            // with the file.
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) count++;
        }
        return count;
    }

    @Test
    public void zipTimeAndSizeSortsLeaveNoArchiveOpen() throws Exception {
        File zip = tmp.newFile("a.zip");
        // Two entries of 100 bytes and 1 byte, so the size comparators see different sizes.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("big.txt"));
        out.write(new byte[100]);
        out.putNextEntry(new ZipEntry("small.txt"));
        out.write(1);
        out.close();
        for (Comparator<String> byTimeOrSize : byTimeAndSize(new SortOptions(zip.getPath()))) {
            List<String> entries = new ArrayList<String>(Arrays.asList("/big.txt", "/small.txt"));
            Collections.sort(entries, byTimeOrSize);
            // Checked after every comparator, so any open handle is tied to the comparator just
            // used.
            assertEquals(0, openHandles(zip));
        }
    }

    @Test
    public void zipTimeAndSizeSortsOfAnUnreadableArchiveKeepFoldersInPlace() {
        // gone.zip is never created, so each comparator must cope with an archive it cannot open.
        List<Comparator<String>> sorts = byTimeAndSize(new SortOptions(new File(tmp.getRoot(), "gone.zip").getPath()));
        for (int i = 0; i < sorts.size(); i++) {
            List<String> entries = new ArrayList<String>(Arrays.asList("b.txt", "dir/", "a.txt"));
            Collections.sort(entries, sorts.get(i));
            // even indexes put folders first, odd ones last
            assertEquals(i % 2 == 0 ? 0 : 2, entries.indexOf("dir/"));
        }
    }
}
