/*
 * Runs file operations and remounts on one path as root by writing shell command text to an "su"
 * process. Each operation builds one or two commands with the path single-quoted by shellQuote,
 * passes them to runCommand, and turns the shell's exit status into a boolean; on an exception it
 * prints the stack trace and reports false. copyTo and delete choose a plain or recursive command
 * from java.io.File checks made with the app's own permissions. checkRORW stores the matched mount
 * line in the mount field, which remount and the two mount helpers read, so remount depends on
 * checkRORW having run first.
 */
package pl.ixtetra.kormateusz;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class RootFile {

	/**
	 * The code reads field 0 of this space-separated text as the device, 1 as the mount point, 2
	 * as the filesystem type and 3 as the first mount option, "ro" or "rw"; checkRORW sets it from
	 * a mount line cut at its first comma.
	 */
	private String mount = "ro";
	/**
	 * Set once by a constructor and never changed; every command acts on this path.
	 */
	private String filePath = null;
	
	/**
	 * Keeps only the File's path string, as getPath gives it, with no normalizing.
	 */
	public RootFile(File file) {
		this.filePath = file.getPath();
	}
	
	public RootFile(String filePath) {
		this.filePath = filePath;
	}
	

	/**
	 * Makes the shell read value as one literal word: each embedded quote becomes '\'' (close
	 * quote, escaped quote, reopen). Example: a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Commands are written back to back with no separator, so every command except the last must
	 * end in "\n". Closing stdin gives the shell EOF, so it runs the last line and exits. The
	 * process is returned without waiting, so a caller reads its output before waitFor, whose
	 * exit status is that of the last command. Error output is discarded, so it cannot fill its
	 * pipe.
	 */
	public Process runCommand(String strCommand[]) throws Exception {
	    // su is started with no arguments, so its shell takes the commands written below from
	    // stdin.
	    Process process = Runtime.getRuntime().exec("su");
	    OutputStream stdin = process.getOutputStream();
	    BufferedOutputStream os = new BufferedOutputStream(stdin);
	    
	    os.write("exec 2>/dev/null\n".getBytes());
	    int commands;
        for (commands = 0; commands < strCommand.length; commands++) {
        	os.write(strCommand[commands].getBytes());
        }
	    os.flush();
	    os.close();
        
	    return process;
	}
	
	/**
	 * mkdir has no -p, so an existing path or a missing parent fails, and the result is then
	 * false.
	 */
	public boolean mkdir() {
	  	boolean isMkDir = true;
	  	try {
			// chmod runs only when mkdir succeeded, so a failed mkdir fails the whole command.
			String st="mkdir " + shellQuote(this.filePath)+" &&\n";
			String st2="chmod 771 " + shellQuote(this.filePath);
			String[] com = {st, st2};
			
			// waitFor blocks until su exits; an interrupt lands in the catch and gives false.
			isMkDir = runCommand(com).waitFor() == 0;
			
		}catch (Exception e) {
			e.printStackTrace();
			isMkDir = false;
		}
		return isMkDir;
	}

	/**
	 * Returns false when the path already exists or su cannot be started.
	 */
	public boolean createNewFile() {
	    boolean isCreateNewFile = true;
	    
	    try {
	        // set -C makes the redirection fail on an existing file instead of truncating it. cat
	        // reads the rest of su's stdin, which is empty and then closed, so the file is left empty.
	        String st="set -C; cat > " + shellQuote(this.filePath)+"\n";
	        String[] com = {st};
            isCreateNewFile = runCommand(com).waitFor() == 0;
	    }catch (Exception e) {	            
	        e.printStackTrace();
	        isCreateNewFile = false;
        }

	    return isCreateNewFile;
    }
	
    /**
     * mv is given the target as is; when the target is an existing directory, mv places the source
     * inside it instead of renaming.
     */
    public boolean renameTo(String pathNameFileRename) {
        boolean isRename = true;
        
        try {
            String st="mv " + shellQuote(this.filePath)+ " " + shellQuote(pathNameFileRename);	            	            
            String[] com = {st};
            isRename = runCommand(com).waitFor() == 0;
        } catch (Exception e) {	            
            e.printStackTrace();
            isRename = false;
        }

        return isRename;
    }
    
    /**
     * Same as the String overload, applied to the File's path.
     */
    public boolean renameTo(File fileRename) {
        
	    return this.renameTo(fileRename.getPath());
	    
	}
    
    
    /**
     * isDirectory runs as the app, not as root, so a path the app cannot see takes the recursive
     * branch, which copies a file as well.
     */
    public boolean copyTo(String copyFilePath) {
        File file = new File(this.filePath);
        return (file.isDirectory() || !file.exists()) ? this.copyDirectoryTo(copyFilePath): this.copyFileTo(copyFilePath);
    }
	
    /**
     * Makes the same choice as the String overload, using copyFile's path as the target.
     */
    public boolean copyTo(File copyFile) {
        File file = new File(this.filePath);
        return (file.isDirectory() || !file.exists()) ? this.copyDirectoryTo(copyFile.getPath()): this.copyFileTo(copyFile.getPath());
    }
    
    /**
     * cp -p asks cp to keep the source's mode, ownership and timestamps on the copy.
     */
    private boolean copyFileTo(String copyFilePath) {
	    boolean isCopyTo = true;
        
        try {
            String st="cp -p " + shellQuote(this.filePath)+ " " + shellQuote(copyFilePath);                        
            String[] com = {st};
            isCopyTo = runCommand(com).waitFor() == 0;
        }catch (Exception e) {                  
            e.printStackTrace();
            isCopyTo = false;
        }

        return isCopyTo;
	}
    
    /**
     * Unlike copyFileTo this passes no -p, only -r.
     */
    private boolean copyDirectoryTo(String copyFilePath) {
        boolean isCopyTo = true;
        
        try {
            String st="cp -r " + shellQuote(this.filePath)+ " " + shellQuote(copyFilePath);                        
            String[] com = {st};
            isCopyTo = runCommand(com).waitFor() == 0;
        }catch (Exception e) {                  
            e.printStackTrace();
            isCopyTo = false;
        }
        
        return isCopyTo;
    }
    

    /**
     * Returns true when the chosen rm exits with status 0.
     */
    public boolean delete() {
        File file = new File(this.filePath);
        // A path the app cannot see takes rm -r, which removes a file as well.
        return (file.isDirectory() || !file.exists()) ? this.deleteDirectory() : this.deleteFile();
    }
    
    /**
     * Plain rm fails on a directory, so this gives false for one.
     */
    private boolean deleteFile() {
	    boolean isDelete = true;
	    
	    try {
            String st="rm " + shellQuote(this.filePath);                        
            String[] com = {st};
            isDelete = runCommand(com).waitFor() == 0;
        }catch (Exception e) {                  
            e.printStackTrace();
            isDelete = false;
        }
	    return isDelete;
	}
    
    private boolean deleteDirectory() {
        boolean isDeleteAll = true;
        
        try {
            String st="rm -r " + shellQuote(this.filePath);         
            String[] com = {st};
            isDeleteAll = runCommand(com).waitFor() == 0;
        }catch (Exception e) {                  
            e.printStackTrace();
            isDeleteAll = false;
        }
        
        return isDeleteAll;        
    }
    
    
    /**
     * Unlike copyTo and delete, only isDirectory is checked, so a path the app cannot see goes to
     * moveFileTo; both helpers run the same mv, so the branch does not change the command.
     */
    public boolean moveTo(String moveFilePath) {
        File file = new File(this.filePath);
        return (file.isDirectory()) ? this.moveDirectoryTo(moveFilePath) : this.moveFileTo(moveFilePath);
    }
    
    public boolean moveTo(File moveFile) {
        File file = new File(this.filePath);
        return (file.isDirectory()) ? this.moveDirectoryTo(moveFile.getPath()): this.moveFileTo(moveFile.getPath());
    }
    
    private boolean moveFileTo(String moveFilePath) {
	    boolean isMove = true;
        
        try {
            String st="mv " + shellQuote(this.filePath)+" " + shellQuote(moveFilePath);	            	            
            String[] com = {st};
            isMove = runCommand(com).waitFor() == 0;
        } catch (Exception e) {	            
            e.printStackTrace();
            isMove = false;
        }

        return isMove;
	}
    
    
    private boolean moveDirectoryTo(String moveFilePath) {
	    boolean isMoveFolder = true;
        
        try {
            String st="mv " + shellQuote(this.filePath)+" " + shellQuote(moveFilePath);	            	            
            String[] com = {st};
            isMoveFolder = runCommand(com).waitFor() == 0;
        } catch (Exception e) {	            
            e.printStackTrace();
            isMoveFolder = false;
        }

        return isMoveFolder;
	}

    /**
     * Each stdout line of ls -a becomes one entry, including "." and ".."; since errors are
     * discarded and the process is not waited for, a missing path or failure yields an empty list.
     */
    public ArrayList<String> getFileList() {
        
        ArrayList<String> fileList = new ArrayList<String>();
        
        try {
            String st="ls -a " + shellQuote(this.filePath);                        
            String[] com = {st};
            Process sh = runCommand(com);
            
            BufferedReader in = new BufferedReader(new InputStreamReader(sh.getInputStream()));
            String line = null;
            while((line = in.readLine()) != null) {
                fileList.add(line);                  
            }

            in.close();
        }catch (Exception e) {                  
            e.printStackTrace();
        }
        
        return fileList;
    }
    
    /**
     * Finds the mount line covering the path and returns its fourth field. With no match,
     * mountInfo keeps "xx xx xx xx" and the result is "xx".
     */
    public String checkRORW() {
        String mountInfo = "xx xx xx xx";
        String targetPath = null;
        
        try{  
            // Resolve a symlink target, if any, before matching mount points
            String st2="ls -ld " + shellQuote(this.filePath);                        
            String[] com2 = {st2};
            Process sh2 = runCommand(com2);            
            BufferedReader in2 = new BufferedReader(new InputStreamReader(sh2.getInputStream()));
            String line2 = null;
            while((line2 = in2.readLine()) != null) {
                // For a symlink, the text after "> " is the target. The last output line decides
                // targetPath.
                if(line2.contains("->")){
                    // Example: "... /vendor -> /system/vendor" gives targetPath "/system/vendor".
                    targetPath = line2.split("> ")[1];
                }else{
                    targetPath = this.filePath;                            
                }                          
            }
            
            String st3="mount";                        
            String[] com3 = {st3};
            Process sh = runCommand(com3);             
            BufferedReader in = new BufferedReader(new InputStreamReader(sh.getInputStream()));
        
                        
            // The "xx" padding makes split("/") always reach index 3. Example: targetPath
            // "/system/app" gives "/system/app/xx/xx", so the candidates below are
            // "/system/app/xx", "/system/app" and "/system"; for "/" the padding gives
            // "/xx/xx/xx".
            String temppath = (this.filePath.equals("/")) ? (targetPath + "xx/xx/xx") :  (targetPath + "/xx/xx");
                         
            String line = null;
            while((line = in.readLine()) != null) {                    
                // Field 1 of each line is compared with the three-, two- and one-component
                // prefixes, then "/". Every matching line overwrites mountInfo, so the last
                // matching line in the output wins, not the longest prefix.
                if(line.split(",")[0].split(" ")[1].equals(("/"+temppath.split("/")[1] + "/" + temppath.split("/")[2] + "/" + temppath.split("/")[3]))) {     
                    mountInfo = line.split(",")[0];                    
                } else if(line.split(",")[0].split(" ")[1].equals(("/"+temppath.split("/")[1] + "/" + temppath.split("/")[2] ))) {
                    mountInfo = line.split(",")[0];                    
                } else if(line.split(",")[0].split(" ")[1].equals(("/"+temppath.split("/")[1]))) {
                    mountInfo = line.split(",")[0];                                  
                } else if(line.split(",")[0].split(" ")[1].equals("/")) {
                    mountInfo = line.split(",")[0];                                      
                } 
            }           
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Saved for remount, mountRW and mountRO to split later.
        mount = mountInfo;        
        // Example: "/dev/block/x /system ext4 ro,seclabel" is cut to "/dev/block/x /system ext4
        // ro", and index 3 gives "ro".
        return mountInfo.split(" ")[3];
    }
    
    /**
     * Toggles the state found by checkRORW: "ro" leads to mountRW, "rw" to mountRO, and any other
     * value, such as the "xx" placeholder, gives false.
     */
    public boolean remount() {
        return (mount.split(" ")[3].equals("ro")) ? mountRW() : (mount.split(" ")[3].equals("rw")) ? mountRO() : false; 
    }
    
    private boolean mountRW() {

        boolean isRWsystemPartition = true;
        try {

            // Example: mount "/dev/block/x /system ext4 ro" builds mount -o remount,rw -t 'ext4'
            // '/dev/block/x' '/system'. The mount field is not updated afterwards, so calling
            // remount again repeats the same direction unless checkRORW runs in between.
            String st="mount -o remount,rw -t " + shellQuote(mount.split(" ")[2]) + " " + shellQuote(mount.split(" ")[0]) + " " + shellQuote(mount.split(" ")[1]);                        
            String[] com = {st};
            isRWsystemPartition = runCommand(com).waitFor() == 0;
        }catch (Exception e) {                  
            e.printStackTrace();
            isRWsystemPartition = false;
        }
        
        return isRWsystemPartition;
    }

    /**
     * Builds the same command as mountRW with remount,ro, and likewise leaves the mount field
     * unchanged.
     */
    private boolean mountRO() {

        boolean isROsystemPartition = true;
        try {
            String st="mount -o remount,ro -t " + shellQuote(mount.split(" ")[2]) + " " + shellQuote(mount.split(" ")[0]) + " " + shellQuote(mount.split(" ")[1]);                         
            String[] com = {st};
            isROsystemPartition = runCommand(com).waitFor() == 0;
        }catch (Exception e) {                  
            e.printStackTrace();
            isROsystemPartition = false;
        }
        
        return isROsystemPartition;
    }

	/**
	 * Returns the nine rwx characters from ls -ld, or "---------" when no line is read.
	 */
	public String getPermissions() {
        String permissions = "---------";
        File file = new File(this.filePath );
        File parent = null;
        
        if(!file.getPath().equals("/")){            
            parent = new File(file.getParent());
        }else{
            if(file.getPath().equals("/")) {
                parent = new File("/");
            }            
        }
            
        if(!file.getPath().equals("/")){            
            // When the app can read the parent, ls runs without root through an argument array, so
            // no shell quoting is needed; otherwise the command goes through su.
            if (parent.canRead()) {
                try{                
                    String[] cmds = {"ls", "-ld",file.getPath()}; 
                    Process sh = Runtime.getRuntime().exec(cmds);           
                    BufferedReader in = new BufferedReader(new InputStreamReader(sh.getInputStream())); 
                    String line = null;
                
                    while((line = in.readLine()) != null) {
                        // Drops the type character. Example: "drwxr-xr-x" becomes "rwxr-xr-x";
                        // with several output lines, the last one decides.
                        permissions = line.split(" ")[0].substring(1, 10); 
                    }                      
                } catch (IOException e) {
                    e.printStackTrace();
                };
            }else if(!parent.canRead()) {            
                try{                
                    String st="ls -ld " + shellQuote(file.getPath());                        
                    String[] com = {st};
                    Process sh = runCommand(com);
                
                    BufferedReader in = new BufferedReader(new InputStreamReader(sh.getInputStream())); 
                    String line = null;
                
                    while((line = in.readLine()) != null) {
                        permissions = line.split(" ")[0].substring(1, 10);  
                    }
                                
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
					e.printStackTrace();
				}            
            }
        }else {
            // For the root path the result is the fixed "dr-", which differs in length and form
            // from the nine-character results.
            permissions = "dr-";    
        }
        
        return permissions;
    }
    
    /**
     * The quoted value reaches chmod as one argument; true only when chmod exits with status 0.
     */
    public boolean changeChmod(String itemChmodValue) {
        boolean isChmod = true;
        
        try {
            String st="chmod " + shellQuote(itemChmodValue) + " " + shellQuote(this.filePath);                        
            String[] com = {st};
            isChmod = runCommand(com).waitFor() == 0;                   
        }catch (Exception e) {                  
            e.printStackTrace();
            isChmod = false;
        }
        
        return isChmod;
    }

}
