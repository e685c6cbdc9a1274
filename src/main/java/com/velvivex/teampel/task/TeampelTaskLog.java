/*
 * Carries one entry of a task's change log: who made it, its stamp, a comment and a diff value,
 * plus a pair of old and new values for each task attribute such as name, percent, executer, start
 * and end time, description, priority, attendees, milestone, workload, reminders, reference bytes
 * and dependency text. The single constructor fills every field in one call; afterwards each field
 * can be read or replaced through its own getter and setter. The class does no checking or
 * conversion of its own beyond widening, so values are exactly what the constructor or setters
 * received.
 */
package com.velvivex.teampel.task;

public class TeampelTaskLog
{
	/**
	 * Both reminder-by-mail accessor pairs sit before the field declarations but follow the same
	 * plain get/set pattern as the rest.
	 */
	public int getNewReminderByMail() {
		return newReminderByMail;
	}
	public void setNewReminderByMail(int newReminderByMail) {
		this.newReminderByMail = newReminderByMail;
	}
	public int getOldReminderByMail() {
		return oldReminderByMail;
	}
	public void setOldReminderByMail(int oldReminderByMail) {
		this.oldReminderByMail = oldReminderByMail;
	}
	/**
	 * Entry-level data: log id, creating user, stamp, comment and the diff value are held as
	 * given, with no unit or range enforced here.
	 */
	private int logID;
	private int creator;
	private long stamp;
	private String comment;
	private int diff;

	/**
	 * Values before the change; each has a matching field in the new-value block below with the
	 * same type.
	 */
	private String oldname;
	private int oldPercent;
	private int oldExecuter;
	private long oldStartTime;
	private long oldEndTime;

	private String oldDesc;
	private int oldPrio;
	private String oldAttendees;
	private int oldMileStone;
	private int oldWorkLoad;
	private int oldReminder;
	private int oldReminderEx;
	/**
	 * Holds the caller's array itself, not a copy, so later writes into that array are visible
	 * through getOldRefStr.
	 */
	private byte[] oldRefStr;
	private String oldDepStr;
	private int oldReminderByMail;
	
	/**
	 * Values after the change, in the same order and with the same types as the old-value block.
	 */
	private String newname;
	private int newPercent;
	private int newExecuter;
	private long newStartTime;
	private long newEndTime;

	private String newDesc;
	private int newPrio;
	private String newAttendees;
	private int newMileStone;
	private int newWorkLoad;
	private int newReminder;
	private int newReminderEx;
	private byte[] newRefStr;
	private String newDepStr;
	private int newReminderByMail;
	
	/**
	 * Returns the stored array reference; a caller that writes into it changes this log entry.
	 */
	public byte[] getOldRefStr() {
		return oldRefStr;
	}
	public void setOldRefStr(byte[] oldRefStr) {
		this.oldRefStr = oldRefStr;
	}
	public byte[] getNewRefStr() {
		return newRefStr;
	}
	public void setNewRefStr(byte[] newRefStr) {
		this.newRefStr = newRefStr;
	}
	/**
	 * diff is stored and returned unchanged; this class gives it no meaning of its own.
	 */
	public int getDiff() {
		return diff;
	}
	public void setDiff(int diff) {
		this.diff = diff;
	}
	public int getLogID() {
		return logID;
	}
	public void setLogID(int logID) {
		this.logID = logID;
	}
	public int getCreator() {
		return creator;
	}
	public void setCreator(int creator) {
		this.creator = creator;
	}
	public long getStamp() {
		return stamp;
	}
	public void setStamp(long stamp) {
		this.stamp = stamp;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * The name accessors are getOldName but setOldname, with a lower-case n in the setter; the
	 * new-name pair follows the same pattern.
	 */
	public String getOldName() {
		return oldname;
	}
	public void setOldname(String oldname) {
		this.oldname = oldname;
	}
	public int getOldPercent() {
		return oldPercent;
	}
	public void setOldPercent(int oldPercent) {
		this.oldPercent = oldPercent;
	}
	public int getOldExecuter() {
		return oldExecuter;
	}
	public void setOldExecuter(int oldExecuter) {
		this.oldExecuter = oldExecuter;
	}
	public long getOldStartTime() {
		return oldStartTime;
	}
	/**
	 * Takes an int and widens it into the long field, while the constructor accepts a full long;
	 * the same holds for the other three start and end time setters.
	 */
	public void setOldStartTime(int oldStartTime) {
		this.oldStartTime = oldStartTime;
	}
	public long getOldEndTime() {
		return oldEndTime;
	}
	public void setOldEndTime(int oldEndTime) {
		this.oldEndTime = oldEndTime;
	}
	public String getNewName() {
		return newname;
	}
	public void setNewname(String newname) {
		this.newname = newname;
	}
	public int getNewPercent() {
		return newPercent;
	}
	public void setNewPercent(int newPercent) {
		this.newPercent = newPercent;
	}
	public int getNewExecuter() {
		return newExecuter;
	}
	public void setNewExecuter(int newExecuter) {
		this.newExecuter = newExecuter;
	}
	public long getNewStartTime() {
		return newStartTime;
	}
	public void setNewStartTime(int newStartTime) {
		this.newStartTime = newStartTime;
	}
	public long getNewEndTime() {
		return newEndTime;
	}
	public void setNewEndTime(int newEndTime) {
		this.newEndTime = newEndTime;
	}
	public String getOldDesc() {
		return oldDesc;
	}
	public void setOldDesc(String oldDesc) {
		this.oldDesc = oldDesc;
	}
	public int getOldPrio() {
		return oldPrio;
	}
	public void setOldPrio(int oldPrio) {
		this.oldPrio = oldPrio;
	}
	public String getOldAttendees() {
		return oldAttendees;
	}
	public void setOldAttendees(String oldAttendees) {
		this.oldAttendees = oldAttendees;
	}
	public int getOldMileStone() {
		return oldMileStone;
	}
	public void setOldMileStone(int oldMileStone) {
		this.oldMileStone = oldMileStone;
	}
	public int getOldWorkLoad() {
		return oldWorkLoad;
	}
	public void setOldWorkLoad(int oldWorkLoad) {
		this.oldWorkLoad = oldWorkLoad;
	}
	public int getOldReminder() {
		return oldReminder;
	}
	public void setOldReminder(int oldReminder) {
		this.oldReminder = oldReminder;
	}
	public int getOldReminderEx() {
		return oldReminderEx;
	}
	public void setOldReminderEx(int oldReminderEx) {
		this.oldReminderEx = oldReminderEx;
	}
	public String getNewDesc() {
		return newDesc;
	}
	public void setNewDesc(String newDesc) {
		this.newDesc = newDesc;
	}
	public int getNewPrio() {
		return newPrio;
	}
	public void setNewPrio(int newPrio) {
		this.newPrio = newPrio;
	}
	public String getNewAttendees() {
		return newAttendees;
	}
	public void setNewAttendees(String newAttendees) {
		this.newAttendees = newAttendees;
	}
	public int getNewMileStone() {
		return newMileStone;
	}
	public void setNewMileStone(int newMileStone) {
		this.newMileStone = newMileStone;
	}
	public int getNewWorkLoad() {
		return newWorkLoad;
	}
	public void setNewWorkLoad(int newWorkLoad) {
		this.newWorkLoad = newWorkLoad;
	}
	public int getNewReminder() {
		return newReminder;
	}
	public void setNewReminder(int newReminder) {
		this.newReminder = newReminder;
	}
	public int getNewReminderEx() {
		return newReminderEx;
	}
	public void setNewReminderEx(int newReminderEx) {
		this.newReminderEx = newReminderEx;
	}
	public String getOldDepStr() {
		return oldDepStr;
	}
	public void setOldDepStr(String oldDepStr) {
		this.oldDepStr = oldDepStr;
	}
	public String getNewDepStr() {
		return newDepStr;
	}
	public void setNewDepStr(String newDepStr) {
		this.newDepStr = newDepStr;
	}
	/**
	 * Arguments follow the field order except that the two reference arrays, the two dependency
	 * strings and the two reminder-by-mail values come last, old before new; since many neighbours
	 * share a type, swapping two of them still compiles.
	 */
	public TeampelTaskLog(int logID, int creator, long stamp, String comment,
			int diff, String oldname, int oldPercent, int oldExecuter,
			long oldStartTime, long oldEndTime, String oldDesc, int oldPrio,
			String oldAttendees, int oldMileStone, int oldWorkLoad,
			int oldReminder, int oldReminderEx, String newname,
			int newPercent, int newExecuter, long newStartTime, long newEndTime,
			String newDesc, int newPrio, String newAttendees,
			int newMileStone, int newWorkLoad, int newReminder,
			int newReminderEx, byte[] oldRefStr, byte[] newRefStr, String oldDepStr,
			String newDepStr, int oldReminderByMail, int newReminderByMail) {

		// Every argument is assigned as given, including null strings and arrays.
		this.logID = logID;
		this.creator = creator;
		this.stamp = stamp;
		this.comment = comment;
		this.diff = diff;

		this.oldname = oldname;
		this.oldPercent = oldPercent;
		this.oldExecuter = oldExecuter;
		this.oldStartTime = oldStartTime;
		this.oldEndTime = oldEndTime;

		this.oldDesc = oldDesc;
		this.oldPrio = oldPrio;
		this.oldAttendees = oldAttendees;
		this.oldMileStone = oldMileStone;
		this.oldWorkLoad = oldWorkLoad;
		this.oldReminder = oldReminder;
		this.oldReminderEx = oldReminderEx;
		// The byte arrays are kept by reference here, as with the setters.
		this.oldRefStr = oldRefStr;
		this.oldDepStr = oldDepStr;
		this.oldReminderByMail = oldReminderByMail;
		
		
		this.newname = newname;
		this.newPercent = newPercent;
		this.newExecuter = newExecuter;
		this.newStartTime = newStartTime;
		this.newEndTime = newEndTime;

		this.newDesc = newDesc;
		this.newPrio = newPrio;
		this.newAttendees = newAttendees;
		this.newMileStone = newMileStone;
		this.newWorkLoad = newWorkLoad;
		this.newReminder = newReminder;
		this.newReminderEx = newReminderEx;
		this.newRefStr = newRefStr;
		this.newDepStr = newDepStr;
		this.newReminderByMail = newReminderByMail;
	}

}
