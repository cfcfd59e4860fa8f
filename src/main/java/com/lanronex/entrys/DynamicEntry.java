/*
 * Wraps a list of Diary objects kept in the field named Teacher.
 */
package com.lanronex.entrys;

import java.util.ArrayList;

public class DynamicEntry {
	private ArrayList<Diary> Teacher;

	public ArrayList<Diary> getTeacher() {
		return Teacher;
	}

	public void setTeacher(ArrayList<Diary> teacher) {
		Teacher = teacher;
	}
}
