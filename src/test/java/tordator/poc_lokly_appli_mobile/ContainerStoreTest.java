package tordator.poc_lokly_appli_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        Arrays.fill(key, (byte) 5);
        new ContainerStore().saveContainers("LOKLY-1", new ArrayList<>(Arrays.asList(
                new KeyContainer(1, "EXTERNAL USB", false, 0, 0, new byte[32], "LOKLY-1"),
                new KeyContainer(2, "Docs", true, 100, 500, key, "LOKLY-1"))));

        List<KeyContainer> read = new ContainerStore().readSavedContainers("LOKLY-1");
        assertEquals(2, read.size());
        assertEquals("Docs", read.get(1).name);
        assertEquals(500, read.get(1).index);
        assertArrayEquals(key, read.get(1).key);
        assertEquals(0, new ContainerStore().readSavedContainers("LOKLY-2").size());
    }
}
