/*
 * Holds one chapter's number, its verse count and its name; the constructor sets all three and the
 * getters only read them back.
 */
package com.dalneren.juzamma.miscellaneous.datatypes;

public class Surah {
    private int chapterNumber;
    private int verseCount;
    private String surahName;

    public Surah(int chapterNumber, int verseCount, String surahName) {
        this.chapterNumber = chapterNumber;
        this.verseCount = verseCount;
        this.surahName = surahName;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public int getVerseCount() {
        return verseCount;
    }

    public String getSurahName() {
        return surahName;
    }
}
