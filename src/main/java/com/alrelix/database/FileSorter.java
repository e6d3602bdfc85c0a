package com.alrelix.database;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileSorter {
    public static void sortByName( File[] list){
        Arrays.sort( list, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                File f1 = (File) o1;
                File f2 = (File) o2;

                return f1.getName().compareToIgnoreCase( f2.getName() );
            }
        });
    }
}
