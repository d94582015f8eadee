/*
 * Runs file operations with root rights by starting su and writing shell commands to its input,
 * one su process per operation. RootCommand is the shared runner: copy, move, delete,
 * createDirOrFile and remount build double-quoted commands through escapeForShell and pass them to
 * it, while list runs its own su session to read output. When a command fails on a read-only
 * filesystem, RootCommand looks up the mount point through getMountList and remount and reruns the
 * command. The root status and the mount table are cached in static fields after the first query.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.util.Log;

import com.pelravik.androidmaster.utils.TextUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinuxCommon {

	private static Runtime shell;
    private static boolean isRoot;
    /**
     * Set after the first su probe, so isRoot starts su at most once per process and afterwards
     * returns the cached isRoot value.
     */
    private static boolean isExcuteRoot = false;
    private static Map<String, String> mountMap;
    /**
     * Mount option names indexed by remount's type argument: 0 for read-only, 1 for read-write.
     */
    private static String[] ro_rw = new String[] {"ro", "rw"};
    /**
     * Treats root as granted when su has nothing buffered on its error stream right after
     * starting; any exception counts as no root. ready() only reports data already available, so
     * the probe does not wait for su to answer.
     */
    public static boolean isRoot() {

    	if(!isExcuteRoot) {//当前未尝试过root命令
    		try {

    			Process p = getShell().exec("su");
    			BufferedReader errReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));

    			if(errReader.ready()) {
    				isRoot = false;
    			} else {
    				isRoot = true;
    				p.destroy();
    			}

    		} catch (Exception e) {
    			isRoot = false;
    		} 

    		isExcuteRoot = true;
    		return isRoot;
    	} else {

    		return isRoot;
    	}
    	
    	
    }

    public static String[] list(String pathname) throws IOException {

    	return list(pathname, 0);
    }

    /**
     * numOfRepeat counts runs: the first call makes it 1, and a nonzero exit retries only while it
     * is below 3, so ls runs at most three times and the third result is returned whatever its
     * exit code. Returns null if reading or waiting throws.
     */
    private static String[] list(String pathname, int numOfRepeat) throws IOException {

    	++numOfRepeat;

    	BufferedReader reader = null;
    	BufferedReader errReader = null;

    	Process p = getShell().exec("su");//切换到root帐号

    	DataOutputStream dops = new DataOutputStream(p.getOutputStream());  
    	// exit makes su end once ls finishes, so waitFor below can return.
    	String cmd = new String("ls -a \"" + escapeForShell(pathname) + "/\"\nexit\n");  
    	dops.write(cmd.getBytes());
    	dops.flush();
    	dops.close();

    	try {
    		// The listing is read before waiting: a long one would fill the pipe, and the shell
    		// would never exit
    		reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    		String sr;
    		List<String> list = new ArrayList<String>();

    		while ((sr = reader.readLine()) != null) {

    			list.add(sr);

    		}

    		int ret = p.waitFor();

    		errReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));

    		// The first stderr line is logged together with the exit code; the loop below logs the
    		// remaining lines.
    		Log.d("test", "Error(code = " + ret + "): " + errReader.readLine());

    		String sr1;
    		while ((sr1 = errReader.readLine()) != null) {  

    			Log.d("*** DEBUG ***", "ROOT BACK" + sr1);
    		}

    		if (ret != 0 && numOfRepeat < 3) { //有异常则递归调用其自身，最多三次

    			return list(pathname, numOfRepeat);
    		} else {

    			return list.toArray(new String[list.size()]);
    		}

    	} catch (Exception e) {
    		e.printStackTrace();   

    	} finally {

    		if(errReader != null) errReader.close();
    		if(reader != null) reader.close();

    		p.destroy();
    	}
    	return null;
    }

    /**
     * Runs ls without su and returns characters 1 to 9 of the first output line, the permission
     * letters after the type letter: "drwxr-xr-x ..." yields "rwxr-xr-x". Directories get -d so
     * their own entry is listed rather than their contents. Returns null when ls prints nothing.
     */
    public static String getPermission(String pathname) throws IOException {

    	Process p;
    	File file = new File(pathname);

    	if(file.isFile()) {
    		String[] cmd = new String[] {"ls", "-l", pathname};
    		p = getShell().exec(cmd);
    	} else {
    		String[] cmd = new String[] {"ls", "-d", "-l", pathname};	
    		p = getShell().exec(cmd);
    	}

    	BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

    	String sr = reader.readLine();

    	if(sr != null) {

    		return sr.substring(1, 10);

    	} else {

    		return null;
    	}
    }

    /**
     * busybox cp -f overwrites, -p keeps mode and times, -r handles directories. With isCut the
     * source is deleted only after the copy succeeds, and the return value reflects the copy
     * alone.
     */
    public static boolean copy(String srcPathname, String destPathname, boolean isCut) throws IOException {

    	String cmd = "busybox cp -fp -r \"" + escapeForShell(srcPathname) + "\" \"" + escapeForShell(destPathname) + "\"";

    	Log.i("test","common="+cmd);

    	if (RootCommand(cmd)) {
    		if(isCut) delete(srcPathname);
    		return true;
    	} else {
    		return false;
    	}

    }


    /**
     * Tries mv first; if it fails for any reason, falls back to a copy followed by deleting the
     * source.
     */
    public static boolean move(String srcPathname, String destPathname) throws IOException {
    	String cmd = "mv \"" + escapeForShell(srcPathname) + "\" \"" + escapeForShell(destPathname) + "\"";
    	if(!RootCommand(cmd)) {

    		return copy(srcPathname, destPathname, true);
    	} else {
    		return true;
    	}
    }

    public static boolean delete(String pathname) {
    	String cmd = "rm -r \"" + escapeForShell(pathname) + "\"";
    	return RootCommand(cmd);
    }

    /**
     * type 0 creates an empty file with busybox touch and type 1 a directory with mkdir; any other
     * type leaves cmd empty and returns false without running anything.
     */
    public static boolean createDirOrFile(String pathname, int type) {
    	String cmd = "";
    	switch (type) {
			case 0:

				cmd = "busybox touch \"" + escapeForShell(pathname) + "\"";
				break;

			case 1:

				cmd = "mkdir  \"" + escapeForShell(pathname) + "\"";
				break;
    	} 

    	if(TextUtil.isEmpty(cmd)) return false;
    	return RootCommand(cmd);
    }

    public static boolean RootCommand(String cmd) {
    	return RootCommand(cmd, 0);
    }
    
    /**
     * Writes the command and exit to a fresh su, waits for it, then inspects stderr. A nonzero
     * exit whose error text contains "Read-only" remounts the mount point holding the path named
     * in that text and reruns the command. The counter is 1 on the first call, so remounts are
     * attempted on runs 1 to 3 and a fourth failing run returns false.
     */
    private static boolean RootCommand(String cmd, int numOfRepeat) {

    	++numOfRepeat;
        Process process = null;
        DataOutputStream os = null;
        
    	try {
    		 process = getShell().exec("su");
             os = new DataOutputStream(process.getOutputStream());
             os.write(cmd.getBytes());
             os.write("\nexit\n".getBytes());
             os.flush();

             int result = process.waitFor();

             BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

             Log.d("test", "Error(code = " + result + "): " + errReader.readLine());

             String sr, err = "";
             while ((sr = errReader.readLine()) != null) {  

                 Log.d("*** DEBUG ***", "ROOT BACK" + sr);
                 err += sr;
             }

             if (result != 0) {

            	if(numOfRepeat > 3) return false;
         		
         		if(err.contains("Read-only")) {
					
					String pathname = LinuxCommon.getReadOnlyPath(err);
					
					if(pathname != null){
						
						if(LinuxCommon.remount(pathname, 1)) {
							
							// Passes the incremented counter so the retry limit holds across the
							// recursion.
							return LinuxCommon.RootCommand(cmd, numOfRepeat);
						}
					}
				}

                 return false;
             } else {

                 BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 String line;

                 while ((line = reader.readLine()) != null) {  

                     Log.d("*** DEBUG ***", "ROOT BACK" + line);              
                 }

                 Log.d("*** DEBUG ***", "Root SUC ");

                 return true;
             }
    		
    	} catch (Exception e) {
    		Log.d("*** DEBUG ***", "ROOT REE" + e.getMessage());
    		
	       return false;

    	} finally {
    		try {
	            if (os != null) {
	                os.close();
	            }
	            process.destroy();
	        } catch (Exception e) {
	        }
    	}

    	
    }


    /**
     * Returns false at once for an empty path or a type outside ro_rw. Otherwise finds the mount
     * point holding pathname: if pathname is not itself a key in the mount table, it is replaced
     * by DirTreeHelper.getPreviousDir of itself until a key matches or it equals "/". The remount
     * then goes through RootCommand.
     */
    public static boolean remount(String pathname, int type) throws IOException {
   
    	if(TextUtil.isEmpty(pathname) || type >= ro_rw.length) return false;
    	
    	Map<String, String> mountMap = getMountList();
		
    	String target = mountMap.get(pathname);//先检测当前目录如果是挂载点则直接查询
		
		 
		 while (!pathname.equals("/") && target == null) {
		 	
		 	
		 	try {
		 		pathname = DirTreeHelper.getPreviousDir(pathname);
		 		target = getMountList().get(pathname);
				
			} catch (IOException e) {

				e.printStackTrace();
			}
		 }
		 
		 if(target != null) {
		 	
		 	// pathname here is the mount point found above, not the path the caller passed.
		 	String cmd = "mount -o remount " + ro_rw[1] + " " + pathname;
			 	
			  return RootCommand(cmd);
		  } else {
		  	
		  	return false;
		  }
    	
    }
    
    /**
     * Runs mount once and caches a map from mount point to device. On each line the first token is
     * the device and the first later token starting with "/" is the mount point, so
     * "/dev/block/sda1 /system ext4 ro" maps "/system" to "/dev/block/sda1". The map is built only
     * while mountMap is null, so mounts made afterwards are not seen.
     */
    public static Map<String, String> getMountList() throws IOException {
    	
	    	if(mountMap == null) {
	    		
	    		mountMap = new HashMap<String, String>();
	    		
	    		Process p = getShell().exec("mount");
	    		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));  
	    		
	    		String content;
	    		
	    		while((content = br.readLine()) != null) {
	    			
	    			String[] lines = content.split(" +");	    			
	    			int len = lines.length;
	    			
	    			for(int i = 1; i < len; i++) {
	    				if(lines[i].startsWith("/")) {
	    					
	    					String key = lines[i];
	    					String value = lines[0];
	    					
	    					//如果系统中挂载了同一文件夹两次以上，则取最后挂载的设备类型
		    				mountMap.put(key, value);
	    					
	    					break;
	    				}
	    			}
	    			
	    			
	    		}
	    	}
    	
    	return mountMap;
    }
    
    /**
     * Takes the first space-separated token of the error text that contains '/', cuts it at its
     * first '/', and returns DirTreeHelper.getPreviousDir of the result; returns null when no
     * token contains a slash.
     */
    private static String getReadOnlyPath(String err) {
    	
    	String[] lines = err.split(" +");
    	for(String sr : lines) {
			
			if(sr.contains("/")) {
				
				String pathname = sr.substring(sr.indexOf('/'));
				pathname = DirTreeHelper.getPreviousDir(pathname);
				
				return pathname;
			}
		}

    	return null;
    }

    // Escapes the characters the shell still interprets inside double quotes
    private static String escapeForShell(String pathname) {
    	// A null path is returned unchanged.
    	if(pathname == null) return null;
    	// Backslashes are escaped first so the backslashes added for ", $ and ` are not doubled
    	// again; for example a"b becomes a\"b.
    	return pathname.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    /**
     * Lazily caches the process Runtime, from which every command in this class is started.
     */
    public static Runtime getShell() {
		
		if(shell == null) {
			shell = Runtime.getRuntime();
		}
		
		return shell; 
	}
}
