/*
 * Mutable holder, filled through setters, for one process's name, pid, uid, package and whitelist
 * flag.
 */
package com.pelravik.androidmaster.systemoptimization.model;

/**
 * One running process as seen by RunTaskManager.
 */
public class BasicProgramUtil {
	private String processName;
	private int pid;
	private int uid;
	private String programPackageName;
	/**
	 * This flag starts false and stays so until a caller marks the process as whitelisted.
	 */
	private boolean addWhite = false;

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getProgramPackageName() {
		return programPackageName;
	}

	public void setProgramPackageName(String programPackageName) {
		this.programPackageName = programPackageName;
	}

	public boolean isAddWhite() {
		return addWhite;
	}

	public void setAddWhite(boolean addWhite) {
		this.addWhite = addWhite;
	}
}
