/*
 * Tests ContainerStore round trips. Containers saved under a device name read back for that name
 * only, and exported JSON imports back under the same device.
 */
package tordator.poc_lokly_appli_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ContainerStoreTest {

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void savedContainersReadBackForTheirDevice() {
        byte[] key = new byte[32];
        // A key filled with fives, so the byte comparison after reading back checks real content.
        Arrays.fill(key, (byte) 5);
        new ContainerStore().saveContainers("LOKLY-1", new ArrayList<>(Arrays.asList(
                new KeyContainer(1, "EXTERNAL USB", false, 0, 0, new byte[32], "LOKLY-1"),
                new KeyContainer(2, "Docs", true, 100, 500, key, "LOKLY-1"))));

        List<KeyContainer> read = new ContainerStore().readSavedContainers("LOKLY-1");
        assertEquals(2, read.size());
        assertEquals("Docs", read.get(1).name);
        // Order, index and key survive the round trip; read.get(1) is the second saved container.
        assertEquals(500, read.get(1).index);
        assertArrayEquals(key, read.get(1).key);
        // A device name with nothing saved yields an empty list.
        assertEquals(0, new ContainerStore().readSavedContainers("LOKLY-2").size());
    }

    @Test
    public void exportedContainersImportUnderTheirDevice() throws Exception {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 0x5A);
        new ContainerStore().saveContainers("LOKLY-1", new ArrayList<>(Arrays.asList(
                new KeyContainer(2, "Docs", false, 100, 500, key, "LOKLY-1"))));
        String json = new ContainerStore().exportContainers("LOKLY-1");
        // The exported aesKey is upper-case hex, so the bytes 0x5A 0x5A start it with 5A5A.
        assertEquals("5A5A", new JSONObject(json).getJSONArray("Containers").getJSONObject(0).getString("aesKey").substring(0, 4));

        AndroidKeyStoreProvider.install();
        assertTrue(new ContainerStore().importContainers(json.getBytes()));
        List<KeyContainer> imported = new ContainerStore().readSavedContainers("LOKLY-1");
        // The import yields the container with id 1 first and the exported Docs second, with its
        // type 100 and its key intact.
        assertEquals(1, imported.get(0).id);
        assertEquals("Docs", imported.get(1).name);
        assertEquals(100, imported.get(1).type);
        assertArrayEquals(key, imported.get(1).key);
        // JSON without a Containers array is rejected.
        assertFalse(new ContainerStore().importContainers("{\"Lokly\":\"LOKLY-1\"}".getBytes()));
    }
}
