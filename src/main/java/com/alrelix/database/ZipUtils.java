/*
 * Extracts a zip archive into a directory entry by entry, creating folders as needed, optionally
 * lowercasing entry names, and rejecting any entry whose resolved path lies outside the target.
 * unzip reads entries with ZipInputStream, checks each path with checkPathTraversal and copies
 * file data with writeStream. On success or failure the source archive is then passed to
 * FileStore.cleanUp, and the boolean result reports whether every entry was extracted.
 */
package com.alrelix.database;

import com.alrelix.log.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Copies the current entry's bytes in 2048-byte chunks until read returns -1 at the end of
     * that entry, not of the archive, then closes only the output file so unzip can move on to the
     * next entry.
     */
    protected static File writeStream(ZipInputStream zipInputStream, File file) throws IOException
    {
        FileOutputStream fileOutputStream = null;

        try
        {
            fileOutputStream = new FileOutputStream(file);

            byte[] buffer = new byte[2048];
            int size;

            while ((size = zipInputStream.read(buffer)) != -1)
            {
                fileOutputStream.write(buffer, 0, size);
            }
        }
        finally
        {
            if (fileOutputStream != null)
            {
                fileOutputStream.close();
            }
        }

        return file;
    }

    /*
     * 압축 항목의 실제 경로가 대상 디렉터리 밖이면 예외를 던짐 (Path Traversal 방지)
    */
    private static void checkPathTraversal(File file, String destDir) throws Exception {

        String dest     = new File(destDir).getCanonicalPath();
        String canonicalFileName = file.getCanonicalPath();

        // Example: with dest /data/out, /data/out/a.txt passes, /data/outside/a.txt fails because
        // a separator must follow dest, and an entry named ../x resolves to /data/x and fails.
        if( !canonicalFileName.equals(dest) && !canonicalFileName.startsWith(dest + File.separator) )
        {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalFileName));
        }
    }

    /* Zip 파일 푸는 메서드 */
    public static boolean unzip(String path,  String destDir, boolean enableLowerCase) {
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        ZipEntry zipEntry;
        File file;

        try {
            fileInputStream = new FileInputStream(path);
            zipInputStream = new ZipInputStream(fileInputStream);

            while ((zipEntry = zipInputStream.getNextEntry()) != null)
            {
                String zname = zipEntry.getName();
                if(enableLowerCase)
                    zname = zname.toLowerCase();

                // Lowercasing happens before the path check, so the checked path is the one that
                // is written.
                file = new File(destDir, zname);
                checkPathTraversal(file, destDir);

                if (zipEntry.isDirectory())
                {
                    new File(file.getAbsolutePath()).mkdirs();
                }
                else
                {
                    // Parent folders are made first, since a file entry may come before, or
                    // without, its directory entry.
                    new File(file.getParent()).mkdirs();
                    writeStream(zipInputStream, file);
                }
            }

            zipInputStream.close();
            fileInputStream.close();

            //android file보안 취약으로 인하여 추가
            FileStore.cleanUp(path);
        }
        catch(Exception je) {
            // Closing the ZipInputStream also closes the file stream under it, so the else branch
            // covers only a failure before the zip stream existed.
            try {
                if (zipInputStream != null) zipInputStream.close();
                else if (fileInputStream != null) fileInputStream.close();
            } catch (IOException e) {
            }
            //android file보안 취약으로 인하여 추가
            FileStore.cleanUp( path );
            // Any failure, including a rejected path, stops extraction; entries already written
            // stay on disk.
            return false;
        }

        return true;
    }
}
