/*
 * Keeps one shared, lazily created list of Surah objects; every getInstance caller reads and
 * appends to that same list.
 */
package com.dalneren.juzamma.miscellaneous.datatypes;

import java.util.ArrayList;

public class SingletonSurahList {
    private static SingletonSurahList mInstance = null;
    private ArrayList<Surah> list = null;
    private SingletonSurahList() {
        list = new ArrayList<Surah>();
    }

    public static SingletonSurahList getInstance() {
        if(mInstance == null) {
            mInstance = new SingletonSurahList();
        }
        return mInstance;
    }

    /**
     * Returns the held list itself, not a copy, so caller edits change the shared list.
     */
    public ArrayList<Surah> getArray() {
        return list;
    }

    public void addToArray(Surah s) {
        list.add(s);
    }


    /**
     * The parameter shadows the field, so this.list names the target.
     */
    public void appendAll(ArrayList<Surah> list) {
        this.list.addAll(list);
    }
}
