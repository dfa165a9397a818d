/*
 * Single-method callback receiving a word, its Chinese text and an integer type.
 */
package com.norririo.efs.wordsend4android;

public interface ActionSelectListener {
    void onClick(String strWord, String strChinese, int nType) ;
}
