/*
 * Encrypts and decrypts strings with a javax.crypto Cipher pair built from a given key and
 * transformation, turning UTF-8 text into Base64 ciphertext and back. The static helpers each
 * build a one-off instance with AES/ECB/PKCS7Padding. They are keyed either by a caller-supplied
 * string or by a package key derived from the app's Context and kept in a static field. Failures
 * are printed and come back as an empty string for rejected input or null when a caught cipher
 * step fails.
 */
package com.alrelix.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class FileCodec {
    Cipher encryptCipher;
    Cipher decryptCipher;
    /**
     * Shared by every call; rewritten by derivePackageKey before each decryptWithPackageKey.
     */
    private static String packageKey         = "";
    private static String emptyValue         = "";
    //패키지 키 초기화
    public static void derivePackageKey(Context con) {
        if (con == null) return;
        String text = "";
        try {
            PackageInfo packageInfo = con.getPackageManager().getPackageInfo(con.getPackageName(),0);
            if( packageInfo != null ) text = "com.example.placeholder";
        } catch (PackageManager.NameNotFoundException e1) {
            System.out.println( "error" );
        }

        // Keeps the first 16 characters of the reversed text, which for ASCII text gives 16 UTF-8
        // bytes, an AES-128 key; a reversed text shorter than 16 characters makes substring throw
        // StringIndexOutOfBoundsException.
        packageKey  = reverse2( text ).substring(0,16);
    }
    public FileCodec(SecretKey unwappedKey, String type)
    {
        // When the key is null or type is empty, both ciphers stay null.
        if(unwappedKey == null || type.equals("") || type == null) return ;

        try {
            encryptCipher = Cipher.getInstance(type);
            decryptCipher = Cipher.getInstance(type);
            // Two ciphers keep encryption and decryption in their own modes, and doFinal resets
            // each to its initialized state, so an instance can be reused; an AES key whose bytes
            // are not 16, 24 or 32 long makes init throw InvalidKeyException, which is caught
            // below.
            encryptCipher.init(Cipher.ENCRYPT_MODE, unwappedKey);
            decryptCipher.init(Cipher.DECRYPT_MODE, unwappedKey);
        }
        catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e)
        {
            System.out.println( "error" );
        }
    }

    public static String reverse2( String s ) {
        if( s == null ) return emptyValue;
        // Example: reverse2("abc") returns "cba"; null gives emptyValue.
        return ( ( new StringBuffer( s ) ).reverse() ).toString();
    }

    public String encrypt(String str) {
        if(str == null) return emptyValue;

        byte[] utf8;
        String base64 = null;
        try
        {
            utf8 = str.getBytes("UTF8");
            byte[] utf8Encrypt = encryptCipher.doFinal(utf8);
            // NO_WRAP keeps the Base64 on one line and matches the flag decrypt uses.
            base64 = Base64.encodeToString(utf8Encrypt, Base64.NO_WRAP);
        }
        catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e)
        {
            System.out.println( "error" );
        }
        // Stays null if the cipher step threw one of the caught exceptions.
        return base64;
    }

    public String decrypt(String base64)
    {
        if(base64 == null) return emptyValue;

        byte[] utf8Decrypt;
        String decrypt = null;
        try
        {
            byte[] utf8 = Base64.decode(base64,Base64.NO_WRAP);
            utf8Decrypt = decryptCipher.doFinal(utf8);
            decrypt = new String(utf8Decrypt, "UTF8");
        }
        catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e)
        {
            System.out.println( "error" );
        }
        // Stays null if the cipher step threw one of the caught exceptions.
        return decrypt;
    }

    // 입력된 키를 기반으로 암호화
    public static String encryptWithKey( String key, String value ){
        if (key == null || value == null ) return emptyValue;

        FileCodec codec ;
        try {
            // A key of 16 ASCII characters gives 16 bytes and thus AES-128; the result reads back
            // with decryptWithKey and the same key.
            codec = new FileCodec(new SecretKeySpec(key.getBytes("utf-8"), "AES"), "AES/ECB/PKCS7Padding");
        } catch (UnsupportedEncodingException e) {
            System.out.println( "error" );
            return emptyValue;
        }

        return codec.encrypt( value );
    }

    // 패키지 키를 기반으로 복호화
    public static String decryptWithPackageKey( Context context, String key ){
        // The key argument holds the Base64 ciphertext; the cipher key comes from packageKey.
        if (key == null || context == null ) return emptyValue;

        FileCodec codec ;
        // Derived on every call so packageKey reflects this context before it is used.
        derivePackageKey(context);

        try {
            codec = new FileCodec(new SecretKeySpec(packageKey.getBytes("utf-8"), "AES"), "AES/ECB/PKCS7Padding");
        } catch (UnsupportedEncodingException e) {
            System.out.println( "error" );
            return emptyValue;
        }

        return codec.decrypt( key );
    }

    // 입력된 키를 기반으로 복호화
    public static String decryptWithKey( String key, String value ){
        // Unlike encryptWithKey, empty strings are rejected here too.
        if (key == null || key.equals("") || value == null || value.equals("") ) return emptyValue;

        FileCodec codec ;
        try {
            codec = new FileCodec(new SecretKeySpec(key.getBytes("utf-8"), "AES"), "AES/ECB/PKCS7Padding");
        } catch (UnsupportedEncodingException e) {
            System.out.println( "error" );
            return emptyValue;
        }
        return codec.decrypt( value );
    }
}
