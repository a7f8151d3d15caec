/*
 * Provides sixteen comparators that order path strings, either as paths on disk or as entry names
 * inside a ZIP archive. Every comparator reads the shared mode field on each call. The exact value
 * "file" makes it build java.io.File objects and query the file system. A value ending in ".zip",
 * in any case, makes it treat both strings as entry names of that archive, and any other value
 * yields 1. Directories are grouped before or after files, then a key orders items within each
 * group: lower-cased name, modification time, length or extension.
 */
package pl.ixtetra.kormateusz;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SortOptions {

	/**
	 * Read on every comparison, so changing it between sorts switches the source. A null value
	 * makes each compare call throw NullPointerException at the first mode check.
	 */
	String mode;

	/**
	 * Stores mode without validating it. The "file" test is case-sensitive while the ".zip" test
	 * lower-cases first, so "FILE" falls through to the constant 1, while "Data.ZIP" selects
	 * archive mode.
	 */
	public SortOptions(String mode) {
		this.mode = mode;

	}

	// Nazwa rosn¹co katalogi najpierw
	public Comparator<String> Sort_By_Name_Ascending_Folder_First = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// The -1 default carries a case: when path1 is a directory and path2 is not, no branch
			// overwrites it, so the directory sorts first. Two directories or two files compare by
			// lower-cased last name component, e.g. "Beta" vs "alpha" gives
			// "beta".compareTo("alpha"), which is positive.
			int result = -1;
			// isDirectory() is false for a path that does not exist, so a missing path is grouped
			// with the files.
			if (mode.equals("file")) {
				File file1 = new File(path1);
				File file2 = new File(path2);
				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						// A file against a directory returns 1, the mirror of the untouched -1 for
						// the reverse pair, so cross-group pairs always agree in sign.
						result = 1;
					} else {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {
				
				// No archive is opened for name sorting: a new ZipEntry carries only the string,
				// and isDirectory() is true exactly when that string ends with "/", so "docs/" is
				// a directory and "docs" is a file.
				ZipEntry file1 = new ZipEntry(path1);
				ZipEntry file2 = new ZipEntry(path2);
			
				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						// getName() on an entry is the whole path given, not its last component,
						// so archive items sort by full lower-cased path, e.g. "a/z.txt" before
						// "b/a.txt".
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				}
			} else {
				// A mode that is neither "file" nor a ".zip" name answers 1 for every pair, equal
				// paths included.
				result = 1;
			}

			return result;
		}
	};

	// Nazwa rosn¹co katalogi na koncu
	public Comparator<String> Sort_By_Name_Ascending_Folder_Second = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Grouping is tested from path2 here: if path2 is a directory and path1 is not, -1
			// stays and the file goes first. In the mirror case 1 is set, so directories end up
			// after files.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				}

			} else if (mode.toLowerCase().endsWith(".zip")) {

				ZipEntry file1 = new ZipEntry(path1);
				ZipEntry file2 = new ZipEntry(path2);

				// Same trailing-slash rule as the disk branch's isDirectory: an entry name ending
				// in "/" is placed in the trailing directory group.
				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				}

			} else {
				result = 1;
			}

			return result;
		}
	};

	// Nazwa malejaco katalogi najpierw
	public Comparator<String> Sort_By_Name_Descending_Folder_First = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Descending order comes from swapping the operands, file2's name against file1's,
			// while grouping is unchanged. Directories still lead, and each group runs from z to
			// a.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file2.getName().toLowerCase()
								.compareTo(file1.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						result = file2.getName().toLowerCase()
								.compareTo(file1.getName().toLowerCase());
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {
		
				ZipEntry file1 = new ZipEntry(path1);
				ZipEntry file2 = new ZipEntry(path2);
		

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file2.getName().toLowerCase()
								.compareTo(file1.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						result = file2.getName().toLowerCase()
								.compareTo(file1.getName().toLowerCase());
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Nazwa malejaco katalogi na koncu
	public Comparator<String> Sort_By_Name_Descending_Folder_Second = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Directories go last and each group is reversed, e.g. "a.txt" vs "b.txt" yields
			// "b.txt".compareTo("a.txt") > 0, so b.txt precedes a.txt.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file2.getName().toLowerCase()
								.compareTo(file1.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = file2.getName().toLowerCase()
								.compareTo(file1.getName().toLowerCase());
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {

				ZipEntry file1 = new ZipEntry(path1);
				ZipEntry file2 = new ZipEntry(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file2.getName().toLowerCase()
								.compareTo(file1.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = file2.getName().toLowerCase()
								.compareTo(file1.getName().toLowerCase());
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Znacznik czasu modyfikacji rosn¹co katalogi najpierw
	public Comparator<String> Sort_By_ByLastModified_Ascending_Folder_First = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Times are boxed to Long and compared, which returns only the sign of the difference.
			// On disk, lastModified() is 0 for a missing path, so such a path sorts as the oldest
			// item of its group.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = Long.valueOf(file1.lastModified()).compareTo(
								Long.valueOf(file2.lastModified()));
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file1.lastModified()).compareTo(
								Long.valueOf(file2.lastModified()));
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {
				
				// The archive named by mode is opened anew on every comparison, because the time
				// comes from the stored entry and not from the bare name. It is closed once both
				// lookups are done.
				ZipFile zip = null;
				try {
					zip = new ZipFile(mode);
				} catch (IOException e) {e.printStackTrace();}
				
				// Leading slashes are removed so the first lookup tries the plain form, e.g.
				// "/docs/a.txt" becomes "docs/a.txt". Archives that store names with the slash are
				// matched by the retry below.
				if(path1.startsWith("/"))
					path1=path1.substring(1, path1.length());
				if(path2.startsWith("/"))
					path2=path2.substring(1, path2.length());
				
				ZipEntry file1 = zip==null ? null : zip.getEntry(path1);
				ZipEntry file2 = zip==null ? null : zip.getEntry(path2);
				
				// Second lookup with the slash restored; it is skipped when the archive failed to
				// open, which leaves both entries null.
				if(file1==null && zip!=null)
					file1 = zip.getEntry("/"+path1);
				if(file2==null && zip!=null)
					file2 = zip.getEntry("/"+path2);
				// Closing before the comparison works because the entry objects already hold their
				// name, time and size.
				try {
					if(zip!=null)
						zip.close();
				} catch (IOException e) {e.printStackTrace();}

				// When neither lookup finds the entry, or the archive cannot be opened, a bare
				// entry is used. Its getTime() is -1, so it sorts before every recorded timestamp
				// in ascending order.
				if(file1==null)
					file1 = new ZipEntry(path1);
				if(file2==null)
					file2 = new ZipEntry(path2);
				
				
				// Directory status of a found entry still comes from its stored name ending in
				// "/". A fallback entry built from the stripped path keeps any trailing slash, so
				// "dir/" still counts as a directory.
				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = Long.valueOf(file1.getTime()).compareTo(
								Long.valueOf(file2.getTime()));
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file1.getTime()).compareTo(
								Long.valueOf(file2.getTime()));
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Znacznik czasu modyfikacji rosn¹co katalogi na koncu
	public Comparator<String> Sort_By_ByLastModified_Ascending_Folder_Second = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Directories follow files, and within each group the older timestamp leads, e.g.
			// path1 at 1000 and path2 at 2000 give -1.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = Long.valueOf(file1.lastModified()).compareTo(
								Long.valueOf(file2.lastModified()));
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file1.lastModified()).compareTo(
								Long.valueOf(file2.lastModified()));
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {

				ZipFile zip = null;
				try {
					// If opening throws, the stack trace is printed and zip stays null. Both
					// lookups are then skipped and both paths fall back to bare entries with equal
					// time -1, so file pairs compare as 0.
					zip = new ZipFile(mode);
				} catch (IOException e) {e.printStackTrace();}
				
				if(path1.startsWith("/"))
					path1=path1.substring(1, path1.length());
				if(path2.startsWith("/"))
					path2=path2.substring(1, path2.length());
				
				ZipEntry file1 = zip==null ? null : zip.getEntry(path1);
				ZipEntry file2 = zip==null ? null : zip.getEntry(path2);
				
				if(file1==null && zip!=null)
					file1 = zip.getEntry("/"+path1);
				if(file2==null && zip!=null)
					file2 = zip.getEntry("/"+path2);
				try {
					if(zip!=null)
						zip.close();
				} catch (IOException e) {e.printStackTrace();}

				if(file1==null)
					file1 = new ZipEntry(path1);
				if(file2==null)
					file2 = new ZipEntry(path2);
				
				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = Long.valueOf(file1.getTime()).compareTo(
								Long.valueOf(file2.getTime()));
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file1.getTime()).compareTo(
								Long.valueOf(file2.getTime()));
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Znacznik czasu modyfikacji malejaco katalogi najpierw
	public Comparator<String> Sort_By_ByLastModified_Descending_Folder_First = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Newest first: file2's time is compared with file1's, so path1 at 2000 and path2 at
			// 1000 give Long(1000).compareTo(2000) = -1, and path1 precedes.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = Long.valueOf(file2.lastModified()).compareTo(
								Long.valueOf(file1.lastModified()));
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file2.lastModified()).compareTo(
								Long.valueOf(file1.lastModified()));
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {

				ZipFile zip = null;
				try {
					zip = new ZipFile(mode);
				} catch (IOException e) {e.printStackTrace();}
				
				if(path1.startsWith("/"))
					path1=path1.substring(1, path1.length());
				if(path2.startsWith("/"))
					path2=path2.substring(1, path2.length());
				
				ZipEntry file1 = zip==null ? null : zip.getEntry(path1);
				ZipEntry file2 = zip==null ? null : zip.getEntry(path2);
				
				if(file1==null && zip!=null)
					file1 = zip.getEntry("/"+path1);
				if(file2==null && zip!=null)
					file2 = zip.getEntry("/"+path2);
				try {
					if(zip!=null)
						zip.close();
				} catch (IOException e) {e.printStackTrace();}

				// In this descending order the fallback time of -1 places entries that were not
				// found after every entry with a recorded time.
				if(file1==null)
					file1 = new ZipEntry(path1);
				if(file2==null)
					file2 = new ZipEntry(path2);
				
				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = Long.valueOf(file2.getTime()).compareTo(
								Long.valueOf(file1.getTime()));
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file2.getTime()).compareTo(
								Long.valueOf(file1.getTime()));
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Znacznik czasu modyfikacji malejaco katalogi na koncu
	public Comparator<String> Sort_By_ByLastModified_Descending_Folder_Second = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Directories are moved to the end, and both groups run newest first through the
			// swapped operands.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = Long.valueOf(file2.lastModified()).compareTo(
								Long.valueOf(file1.lastModified()));
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file2.lastModified()).compareTo(
								Long.valueOf(file1.lastModified()));
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {
				
				ZipFile zip = null;
				try {
					zip = new ZipFile(mode);
				} catch (IOException e) {e.printStackTrace();}
				
				if(path1.startsWith("/"))
					path1=path1.substring(1, path1.length());
				if(path2.startsWith("/"))
					path2=path2.substring(1, path2.length());
				
				ZipEntry file1 = zip==null ? null : zip.getEntry(path1);
				ZipEntry file2 = zip==null ? null : zip.getEntry(path2);
				
				if(file1==null && zip!=null)
					file1 = zip.getEntry("/"+path1);
				if(file2==null && zip!=null)
					file2 = zip.getEntry("/"+path2);
				try {
					if(zip!=null)
						zip.close();
				} catch (IOException e) {e.printStackTrace();}

				if(file1==null)
					file1 = new ZipEntry(path1);
				if(file2==null)
					file2 = new ZipEntry(path2);
				
				// Grouping is decided from file2 first, the same pattern as the other folder-last
				// comparators.
				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = Long.valueOf(file2.getTime()).compareTo(
								Long.valueOf(file1.getTime()));
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file2.getTime()).compareTo(
								Long.valueOf(file1.getTime()));
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Rozmiar rosn¹co katalogi najpierw
	public Comparator<String> Sort_By_Size_Ascending_Folder_First = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Only files are ordered by size. Two directories fall back to lower-cased name order,
			// because a directory is never compared by length here.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						// length() counts bytes and is 0 for a missing path, e.g. 10 and 2048 give
						// -1, so the 10-byte file comes first.
						result = Long.valueOf(file1.length()).compareTo(
								Long.valueOf(file2.length()));
					}
				}

			} else if (mode.toLowerCase().endsWith(".zip")) {
				
				ZipFile zip = null;
				try {
					zip = new ZipFile(mode);
				} catch (IOException e) {e.printStackTrace();}
				
				if(path1.startsWith("/"))
					path1=path1.substring(1, path1.length());
				if(path2.startsWith("/"))
					path2=path2.substring(1, path2.length());
				
				ZipEntry file1 = zip==null ? null : zip.getEntry(path1);
				ZipEntry file2 = zip==null ? null : zip.getEntry(path2);
				
				if(file1==null && zip!=null)
					file1 = zip.getEntry("/"+path1);
				if(file2==null && zip!=null)
					file2 = zip.getEntry("/"+path2);
				try {
					if(zip!=null)
						zip.close();
				} catch (IOException e) {e.printStackTrace();}

				// A bare fallback entry reports size -1, so in ascending order entries that were
				// not found precede every file of known size, even empty ones at 0.
				if(file1==null)
					file1 = new ZipEntry(path1);
				if(file2==null)
					file2 = new ZipEntry(path2);
				
				
				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						// getSize() is the uncompressed size stored for the entry.
						result = Long.valueOf(file1.getSize()).compareTo(
								Long.valueOf(file2.getSize()));
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Rozmiar rosn¹co katalogi na koncu
	public Comparator<String> Sort_By_Size_Ascending_Folder_Second = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Directories trail the files and are still ordered by name; files run smallest first.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file1.length()).compareTo(
								Long.valueOf(file2.length()));
					}
				}

			} else if (mode.toLowerCase().endsWith(".zip")) {
				
				ZipFile zip = null;
				try {
					zip = new ZipFile(mode);
				} catch (IOException e) {e.printStackTrace();}
				
				if(path1.startsWith("/"))
					path1=path1.substring(1, path1.length());
				if(path2.startsWith("/"))
					path2=path2.substring(1, path2.length());
				
				ZipEntry file1 = zip==null ? null : zip.getEntry(path1);
				ZipEntry file2 = zip==null ? null : zip.getEntry(path2);
				
				if(file1==null && zip!=null)
					file1 = zip.getEntry("/"+path1);
				if(file2==null && zip!=null)
					file2 = zip.getEntry("/"+path2);
				try {
					if(zip!=null)
						zip.close();
				} catch (IOException e) {e.printStackTrace();}

				if(file1==null)
					file1 = new ZipEntry(path1);
				if(file2==null)
					file2 = new ZipEntry(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file1.getSize()).compareTo(
								Long.valueOf(file2.getSize()));
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Rozmiar malejaco katalogi najpierw
	public Comparator<String> Sort_By_Size_Descending_Folder_First = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Only the size key is reversed by swapping operands. Directories in the leading group
			// stay in ascending name order, while files run largest first.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file2.length()).compareTo(
								Long.valueOf(file1.length()));
					}
				}

			} else if (mode.toLowerCase().endsWith(".zip")) {
				
				ZipFile zip = null;
				try {
					zip = new ZipFile(mode);
				} catch (IOException e) {e.printStackTrace();}
				
				if(path1.startsWith("/"))
					path1=path1.substring(1, path1.length());
				if(path2.startsWith("/"))
					path2=path2.substring(1, path2.length());
				
				ZipEntry file1 = zip==null ? null : zip.getEntry(path1);
				ZipEntry file2 = zip==null ? null : zip.getEntry(path2);
				
				if(file1==null && zip!=null)
					file1 = zip.getEntry("/"+path1);
				if(file2==null && zip!=null)
					file2 = zip.getEntry("/"+path2);
				try {
					if(zip!=null)
						zip.close();
				} catch (IOException e) {e.printStackTrace();}

				if(file1==null)
					file1 = new ZipEntry(path1);
				if(file2==null)
					file2 = new ZipEntry(path2);

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						// e.g. sizes 500 for path1 and 70 for path2 give Long(70).compareTo(500) =
						// -1, so the larger entry leads. Fallback entries at -1 land last.
						result = Long.valueOf(file2.getSize()).compareTo(
								Long.valueOf(file1.getSize()));
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Rozmiar malejaco katalogi na koncu
	public Comparator<String> Sort_By_Size_Descending_Folder_Second = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Files come first, largest to smallest, then directories in ascending name order.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file2.length()).compareTo(
								Long.valueOf(file1.length()));
					}
				}

			} else if (mode.toLowerCase().endsWith(".zip")) {
				
				ZipFile zip = null;
				try {
					zip = new ZipFile(mode);
				} catch (IOException e) {e.printStackTrace();}
				
				if(path1.startsWith("/"))
					path1=path1.substring(1, path1.length());
				if(path2.startsWith("/"))
					path2=path2.substring(1, path2.length());
				
				ZipEntry file1 = zip==null ? null : zip.getEntry(path1);
				ZipEntry file2 = zip==null ? null : zip.getEntry(path2);
				
				if(file1==null && zip!=null)
					file1 = zip.getEntry("/"+path1);
				if(file2==null && zip!=null)
					file2 = zip.getEntry("/"+path2);
				try {
					if(zip!=null)
						zip.close();
				} catch (IOException e) {e.printStackTrace();}

				if(file1==null)
					file1 = new ZipEntry(path1);
				if(file2==null)
					file2 = new ZipEntry(path2);
				

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						result = Long.valueOf(file2.getSize()).compareTo(
								Long.valueOf(file1.getSize()));
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Rozszerzenie rosn¹co katalogi najpierw
	public Comparator<String> Sort_By_Extension_Ascending_Folder_First = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Two directories are ordered by name; two files are ordered by the lower-cased text
			// after their last dot.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						// lastIndexOf returns -1 when there is no dot, so substring(0) uses the
						// whole name as the key: "Makefile" compares as "makefile", and "a.tar.gz"
						// as "gz". Files sharing an extension compare as 0 whatever their base
						// names.
						int dot1 = file1.getName().lastIndexOf('.');
						int dot2 = file2.getName().lastIndexOf('.');

						result = file1.getName().substring(dot1 + 1).toLowerCase()
								.compareTo(file2.getName().substring(dot2 + 1)
										.toLowerCase());
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {

				ZipEntry file1 = new ZipEntry(path1);
				ZipEntry file2 = new ZipEntry(path2);

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						// getName() is the full entry path here, so the last dot may fall in a
						// folder name: "docs.v2/readme" yields "v2/readme" as its key.
						int dot1 = file1.getName().lastIndexOf('.');
						int dot2 = file2.getName().lastIndexOf('.');

						result = file1.getName().substring(dot1 + 1).toLowerCase()
								.compareTo(file2.getName().substring(dot2 + 1)
										.toLowerCase());
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Rozszerzenie rosn¹co katalogi na koncu
	public Comparator<String> Sort_By_Extension_Ascending_Folder_Second = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Files come first by ascending extension, then directories by ascending name.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						int dot1 = file1.getName().lastIndexOf('.');
						int dot2 = file2.getName().lastIndexOf('.');

						result = file1.getName().substring(dot1 + 1).toLowerCase()
								.compareTo(file2.getName().substring(dot2 + 1)
										.toLowerCase());
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {

				ZipEntry file1 = new ZipEntry(path1);
				ZipEntry file2 = new ZipEntry(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						int dot1 = file1.getName().lastIndexOf('.');
						int dot2 = file2.getName().lastIndexOf('.');

						result = file1.getName().substring(dot1 + 1).toLowerCase()
								.compareTo(file2.getName().substring(dot2 + 1)
										.toLowerCase());
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Rozszerzenie malejaco katalogi najpierw
	public Comparator<String> Sort_By_Extension_Descending_Folder_First = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Only the extension key is reversed; the directory group that leads is still in
			// ascending name order.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						int dot1 = file1.getName().lastIndexOf('.');
						int dot2 = file2.getName().lastIndexOf('.');

						// The operands are swapped but each dot index still belongs to its own
						// name, e.g. "x.zip" vs "y.txt" gives "txt".compareTo("zip") < 0, so x.zip
						// leads.
						result = file2.getName().substring(dot2 + 1).toLowerCase()
								.compareTo(file1.getName().substring(dot1 + 1)
										.toLowerCase());
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {

				ZipEntry file1 = new ZipEntry(path1);
				ZipEntry file2 = new ZipEntry(path2);

				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file2.isDirectory()) {
						result = 1;
					} else {
						int dot1 = file1.getName().lastIndexOf('.');
						int dot2 = file2.getName().lastIndexOf('.');

						result = file2.getName().substring(dot2 + 1).toLowerCase()
								.compareTo(file1.getName().substring(dot1 + 1)
										.toLowerCase());
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

	// Rozszerzenie malejaco katalogi na koncu
	public Comparator<String> Sort_By_Extension_Descending_Folder_Second = new Comparator<String>() {
		@Override
		public int compare(String path1, String path2) {
			// Files run by descending extension, followed by directories in ascending name order.
			int result = -1;
			if (mode.equals("file")) {

				File file1 = new File(path1);
				File file2 = new File(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						int dot1 = file1.getName().lastIndexOf('.');
						int dot2 = file2.getName().lastIndexOf('.');

						result = file2.getName().substring(dot2 + 1).toLowerCase()
								.compareTo(file1.getName().substring(dot1 + 1)
										.toLowerCase());
					}
				}
			} else if (mode.toLowerCase().endsWith(".zip")) {

				// As in the other extension comparators, the archive is not opened. Grouping
				// relies only on a trailing "/" in the given names.
				ZipEntry file1 = new ZipEntry(path1);
				ZipEntry file2 = new ZipEntry(path2);

				if (file2.isDirectory()) {
					if (file1.isDirectory()) {
						result = file1.getName().toLowerCase()
								.compareTo(file2.getName().toLowerCase());
					}
				} else {
					if (file1.isDirectory()) {
						result = 1;
					} else {
						int dot1 = file1.getName().lastIndexOf('.');
						int dot2 = file2.getName().lastIndexOf('.');

						result = file2.getName().substring(dot2 + 1).toLowerCase()
								.compareTo(file1.getName().substring(dot1 + 1)
										.toLowerCase());
					}
				}
			} else {
				result = 1;
			}

			return result;
		}
	};

}
