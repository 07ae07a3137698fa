/*
 * Checks that a launch copies each of the two sample assets into Projects byte for byte, and that
 * a later launch leaves a copy the user changed as it is.
 */
package com.jalnerex.alpha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LaunchTest extends Host {
    @Test public void launchInstallsBothExamplesAndKeepsOneTheUserChanged() throws Exception {
        String[] samples = activity.getAssets().list("samples");
        assertEquals(2, samples.length);
        for (String name : samples)
            assertArrayEquals(activity.getAssets().open("samples/" + name).readAllBytes(), Files.readAllBytes(new File(projects, name).toPath()));
        File changed = new File(projects, samples[0]);
        Files.write(changed.toPath(), "changed".getBytes());
        // A second launch over the same files directory.
        start();
        assertEquals("changed", Files.readString(changed.toPath()));
    }
}
