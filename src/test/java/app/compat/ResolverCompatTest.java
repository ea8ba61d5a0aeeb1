/*
 * Writes a short UTF-8 text into a file in the app's files folder, opens it through
 * ResolverCompat.openFile with the application's content resolver and a file URI, and reads the
 * bytes back to check they arrive unchanged.
 */
package app.compat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResolverCompatTest {

    @Test
    public void openFileReadsTheSourceThroughTheResolver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "save.dat");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("depth 7".getBytes(StandardCharsets.UTF_8));
        }

        ParcelFileDescriptor pfd = ResolverCompat.openFile(context.getContentResolver(), Uri.fromFile(file));

        // AutoCloseInputStream closes the descriptor when the stream closes, so this try block
        // releases both the stream and the descriptor.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
            assertEquals("depth 7", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
