package com.ralmezo.platform.esp32s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.d.after_sales.tools.stub.Esp32S3Chip;
import com.d.after_sales.tools.stub.Stand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Esp32S3ChipCmdTest {

    @After
    public void tearDown() {
        Esp32S3Chip.attached = null;
    }

    @Test
    public void chipAnswersWithABadXorOrHeaderAreRefused() throws Exception {
        Esp32S3Chip chip = new Esp32S3Chip("WIFI-980001", "secret");
        Stand.wifiChip(chip);
        Esp32S3Controller controller = new Esp32S3Controller(RuntimeEnvironment.getApplication());
        assertTrue(controller.openEsp32S3UsbDevice(false));
        Esp32S3ChipCmd cmd = controller.getEsp32S3ChipCmd();
        assertTrue(cmd.isConnected());
        assertEquals("secret", cmd.getEsp32S3ChipWiFiInfo().password);
        // a reply of more than 127 bytes (its low length byte is 0x80 or above) is read too
        String longPassword = new String(new char[120]).replace('\0', 'p');
        chip.wifiPassword = longPassword;
        assertEquals(longPassword, cmd.getEsp32S3ChipWiFiInfo().password);

        chip.badXor = true;
        assertNull(cmd.getEsp32S3ChipWiFiInfo());
        assertFalse(cmd.openEsp32S3ChipWiFi());

        chip.badXor = false;
        chip.badHeader = true;
        assertFalse(cmd.rebootEsp32S3Chip());
        assertEquals(6, chip.commands.size());
    }
}
