package com.alrelix.log;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 앱 저장소의 파일 다루기: 저장 루트, 암호화된 ".p" 캐시 파일 읽고 쓰기, 폴더 지우기, assets 글 읽기, 기기 정보.
 */
public class FileStore {

    private static final String CACHE_EXT = ".p";

    // 앱 저장소 루트: 외부 앱 전용 폴더, 없으면 내부 files 폴더
    public static String getRootPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    // 경로나 URI 의 마지막 이름만, 파일 이름에 쓸 수 없는 글자는 '_' 로
    public static String getFileName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.replaceAll("[\\\\:*?\"<>|]", "_");
    }

    // dir/name.p 에 data 를 쓴다 (폴더가 없으면 만든다)
    public static void writeFile(String dir, String name, String data) throws IOException {
        File folder = new File(dir);
        folder.mkdirs();
        OutputStream out = new FileOutputStream(new File(folder, name + CACHE_EXT));
        try {
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // 파일 내용, 없거나 못 읽으면 ""
    public static String readFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return "";
        }
        try {
            return readAll(new FileInputStream(path));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 앱에 들어 있는 기본 파일(assets), 못 읽으면 ""
    public static String readTextFile(Context context, String assetName) {
        try {
            return readAll(context.getAssets().open(assetName));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 스트림을 끝까지 UTF-8 글자로 읽고 닫는다
    public static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // 파일 또는 폴더를 안의 것까지 지운다. 지워져 없으면 true
    public static boolean deleteDirectory(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        file.delete();
        return !file.exists();
    }

    // 압축을 푼 zip 등 다 쓴 파일 지우기
    public static void cleanUp(String path) {
        deleteDirectory(new File(path));
    }

    // 저장소의 남은 용량 (bytes)
    public static long getAvailableSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    // 와이파이 MAC 주소, 알 수 없으면 "" (Android 6 이상은 고정값 02:00:00:00:00:00 만 준다)
    public static String readMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            if (mac == null || mac.equals("02:00:00:00:00:00")) {
                return "";
            }
            return mac;
        } catch (Exception e) {
            return "";
        }
    }

    // IMEI, 없으면 "". 권한이 없으면 SecurityException
    public static String readImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        return imei == null ? "" : imei;
    }
}
