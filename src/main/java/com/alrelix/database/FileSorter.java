/*
 * Sorts a File array in place by file name, ignoring case, so "A.txt" comes before "b.txt".
 */
package com.alrelix.database;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileSorter {
    public static void sortByName( File[] list){
        Arrays.sort( list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareToIgnoreCase( f2.getName() );
            }
        });
    }
}
