/*
 * Provides two separate encryption paths. Request parameters are DES/CBC encrypted with a fixed
 * key and IV, Base64-encoded with newlines stripped, and then have each '+' replaced by "[ADD]";
 * desDecrypt takes plain Base64 and does no such replacement. Locally stored strings instead use
 * AES/GCM with a key kept in the Android keystore, created on first use, stored as Base64 IV, a
 * colon and Base64 ciphertext. The String-level methods catch every exception and return null, so
 * null means either empty input or failure.
 */
package com.d.after_sales.tools.helper;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {

    /**
     * 获取des加密后的数据
     */
    public static String getRequestParameterString(Object oldData){
        // A null oldData throws NullPointerException; an object whose toString() is "" yields null
        // from desEncrypt and so null here.
        String oldDataString = oldData.toString();
        String desEncryString = desEncrypt(oldDataString);
        return changeSpecialCharacters(desEncryString);
    }

    /**
     * 对DES加密后的字符进行转义
     */
    public static String changeSpecialCharacters(String resultParaString){
        if (resultParaString == null) {
            return null;
        }
        // Only '+' is replaced, e.g. "ab+c/d==" becomes "ab[ADD]c/d=="; '/' and '=' stay as they
        // are.
        return resultParaString.replace("+", "[ADD]");
    }

    /**
     * Both constants are 8 ASCII characters, giving the 8 bytes DES/CBC needs for key and IV.
     */
    private static final String DEFAULT_DES_KEY = "YOUR_KEY";
    private static final String DEFAULT_DES_IV = "YOUR_IV_";

    /**
     * DES加密，失败返回null
     */
    public static String desEncrypt(String data){
        if (TextUtils.isEmpty(data)){
            return null;
        }
        String result = null;
        try {
            // Any failure leaves result null, because both catch blocks only print.
            byte[]bt = desEncrypt(data.getBytes("UTF-8"), DEFAULT_DES_IV, DEFAULT_DES_KEY);
            result = Base64.encodeToString(bt, Base64.DEFAULT);
            // Base64.DEFAULT breaks lines every 76 output characters and ends with a newline;
            // removing "\n" gives a single-line string.
            result = result.replace("\n","");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * DES加密
     */
    public static byte[] desEncrypt(byte[] data, String iv, String key) throws Exception  {
        // CBC(Cipher Block Chaining)加密块链
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // 构建DES加密key
        Key secretKey  = new SecretKeySpec(key.getBytes("utf-8"), "DES");
        // IV:Initialization Vector 初始化向量
        IvParameterSpec iv1 = new IvParameterSpec(iv.getBytes("UTF-8"));
        // 用密钥加密
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv1);
        // PKCS5 padding adds 1 to 8 bytes, so 5 input bytes give 8 output bytes and 8 give 16.
        return cipher.doFinal(data);
    }

    /**
     * DES解密，失败返回null
     */
    public static String desDecrypt(String respData){
        if (TextUtils.isEmpty(respData)){
            return null;
        }
        // 解密
        String desResponseStr = null;
        try {
            // Bad Base64 or wrong padding throws inside this call; the generic catch turns either
            // into null.
            byte[] bt1 = desDecrypt(Base64.decode(respData, Base64.DEFAULT), DEFAULT_DES_IV, DEFAULT_DES_KEY);
            desResponseStr = new String(bt1, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return desResponseStr;
    }


    /**
     * DES解密
     */
    public static byte[] desDecrypt(byte[] data, String iv, String key) throws Exception
    {
        // CBC(Cipher Block Chaining)加密块链
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // 构建DES加密key
        Key secretKey  = new SecretKeySpec(key.getBytes("utf-8"), "DES");
        // Key and IV must match those given to desEncrypt for the text to round-trip.
        IvParameterSpec iv1 = new IvParameterSpec(iv.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv1);
        return cipher.doFinal(data);
    }

    /**
     * LOCAL_KEY_ALIAS names the one AES key that keystoreEncrypt and keystoreDecrypt share.
     */
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String LOCAL_KEY_ALIAS = "after_sales_local";

    /**
     * 用设备密钥库中的AES密钥加密本地保存的数据，失败返回null
     */
    public static String keystoreEncrypt(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            // Init without an IV lets the provider pick a fresh random one each call, read back
            // with getIV(), so the same text encrypts differently each time.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getLocalKey());
            byte[] encryData = cipher.doFinal(data.getBytes("UTF-8"));
            // NO_WRAP keeps both parts free of newlines, and ':' never occurs in Base64, so the
            // single colon separates IV from ciphertext unambiguously.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                    Base64.encodeToString(encryData, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 用设备密钥库中的AES密钥解密本地保存的数据，失败返回null
     */
    public static String keystoreDecrypt(String data) {
        if (TextUtils.isEmpty(data) || !data.contains(":")) {
            return null;
        }
        try {
            // "abc:" splits into one element, so parts[1] throws ArrayIndexOutOfBoundsException,
            // caught as null.
            String[] parts = data.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the keystore GCM default used when encrypting; a
            // changed IV, ciphertext or key makes doFinal throw, which returns null.
            cipher.init(Cipher.DECRYPT_MODE, getLocalKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 设备密钥库中的本地数据密钥，没有则生成（Android 6.0起）
     */
    private static Key getLocalKey() throws Exception {
        // Keystore AES keys and KeyGenParameterSpec need API 23, so both keystore methods return
        // null on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new KeyStoreException("No keystore key before Android 6.0");
        }
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // AndroidKeyStore must be loaded before lookup, and it takes no password stream.
        keyStore.load(null);
        // Reusing the stored key keeps data from earlier runs decryptable; a new key is made only
        // when the alias is absent.
        if (keyStore.containsAlias(LOCAL_KEY_ALIAS)) {
            return keyStore.getKey(LOCAL_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // Allowed block mode and padding must match the "AES/GCM/NoPadding" transformation used by
        // both methods.
        generator.init(new KeyGenParameterSpec.Builder(LOCAL_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
