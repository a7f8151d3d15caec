package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SortOptionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<String> names(List<String> paths) {
        List<String> names = new ArrayList<String>();
        for (String p : paths) {
            names.add(new File(p).getName());
        }
        return names;
    }

    @Test
    public void folderFirstPutsFoldersBeforeFilesAndIgnoresCase() throws Exception {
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
        assertEquals(Arrays.asList("alpha", "Zeta", "A.txt", "b.txt"), names(paths));
        Collections.sort(paths, sort.Sort_By_Name_Ascending_Folder_Second);
        assertEquals(Arrays.asList("A.txt", "b.txt", "alpha", "Zeta"), names(paths));
    }

    @Test
    public void zipModeSortsEntryNamesWithDirectoriesByTrailingSlash() {
        List<String> entries = new ArrayList<String>(Arrays.asList("b.txt", "dir/", "a.txt"));
        Collections.sort(entries, new SortOptions("/sdcard/x.ZIP").Sort_By_Name_Ascending_Folder_First);
        assertEquals(Arrays.asList("dir/", "a.txt", "b.txt"), entries);
    }
}
