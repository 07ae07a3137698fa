package com.jalnerex.alpha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchInstallsBothExamplesAndKeepsOneTheUserChanged() throws Exception {
        PlasmaActivity activity = Host.launch().get();
        String[] samples = activity.getAssets().list("samples");
        assertEquals(2, samples.length);
        for (String name : samples)
            assertArrayEquals(activity.getAssets().open("samples/" + name).readAllBytes(), Files.readAllBytes(new File(Host.projects(activity), name).toPath()));
        File changed = new File(Host.projects(activity), samples[0]);
        Files.write(changed.toPath(), "changed".getBytes());
        Host.launch();
        assertEquals("changed", new String(Files.readAllBytes(changed.toPath())));
    }
}
