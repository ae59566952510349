/*
 * Checks CipherHelper. A request parameter must be the DES text with every "+" written as "[ADD]",
 * and decrypting the restored text must give the input back. Empty text and null both yield null.
 */
package com.d.after_sales.tools.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherHelperTest {

    @Test
    public void requestParameterIsDesEncryptedWithPlusEscaped() {
        // find a text whose cipher text holds a '+', so that the escaping is exercised
        String text = null;
        String parameter = null;
        // Tries "serialNo=980", "serialNo=981" and so on until a cipher text contains "+", so that
        // the escape is actually exercised.
        for (int i = 0; parameter == null || !parameter.contains("[ADD]"); i++) {
            text = "serialNo=98" + i;
            parameter = CipherHelper.getRequestParameterString(text);
        }
        assertFalse(parameter.contains("+"));
        assertEquals(CipherHelper.desEncrypt(text), parameter.replace("[ADD]", "+"));
        assertEquals(text, CipherHelper.desDecrypt(parameter.replace("[ADD]", "+")));
    }

    @Test
    public void emptyTextIsNotEncrypted() {
        assertNull(CipherHelper.desEncrypt(""));
        assertNull(CipherHelper.desDecrypt(null));
    }
}
