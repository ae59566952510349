package com.d.after_sales.tools.helper;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {

    /**
     * 获取des加密后的数据
     */
    public static String getRequestParameterString(Object oldData){
        String oldDataString = oldData.toString();
        String desEncryString = desEncrypt(oldDataString);
        return changeSpecialCharacters(desEncryString);
    }

    /**
     * 对DES加密后的字符进行转义
     */
    public static String changeSpecialCharacters(String resultParaString){
        String mString = resultParaString.replace("+", "[ADD]");
        return mString;
    }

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
            byte[]bt = desEncrypt(data.getBytes("UTF-8"), DEFAULT_DES_IV, DEFAULT_DES_KEY);
            result = Base64.encodeToString(bt, Base64.DEFAULT);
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
        byte[] encryData= cipher.doFinal(data);
        return encryData;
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
        IvParameterSpec iv1 = new IvParameterSpec(iv.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv1);
        byte[] encryData= cipher.doFinal(data);
        return encryData;
    }
}
