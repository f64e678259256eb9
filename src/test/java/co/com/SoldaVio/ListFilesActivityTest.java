/*
 * Exercises the file list end to end. Files are written into a temporary folder that the shadow
 * environment reports as external storage, and MainActivity's control panel starts the list for
 * result. The chosen or cancelled result is then handed back to MainActivity by hand through
 * receiveResult.
 */
package co.com.SoldaVio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ListFilesActivityTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    void write(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(storage.getRoot(), name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void listsTxtFilesAndReturnsChosenTextToMainActivity() throws Exception {
        write("blink.txt", "LED ON\nLED OFF");
        write("servo.txt", "S90");
        write("notes.md", "not listed");
        // This must come before the list activity is built, because its onCreate scans the folder
        // only once.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 3 of the control panel starts the file list for result, and its intent is reused
        // for both list activities below.
        shadowOf(MainActivityTest.controlPanel(main)).clickOnItem(3);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;

        ListFilesActivity files = Robolectric.buildActivity(ListFilesActivity.class, request).setup().get();
        ListAdapter adapter = files.getListView().getAdapter();
        // Names are compared as a set and blink.txt is looked up by name, since listFiles gives no
        // fixed order; notes.md must be absent.
        Set<Object> names = new HashSet<Object>();
        int blink = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i));
            if ("blink.txt".equals(adapter.getItem(i))) {
                blink = i;
            }
        }
        assertEquals(Set.of("blink.txt", "servo.txt"), names);

        // A null view is enough here: the click still reaches onListItemClick with the position,
        // which reads blink.txt.
        files.getListView().performItemClick(null, blink, blink);
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        assertEquals("LED ON\nLED OFF", ((TextView) main.findViewById(R.id.textout)).getText().toString());

        // A second list left with Back never sets a result, so it reports RESULT_CANCELED and
        // MainActivity keeps the text it had.
        ListFilesActivity left = Robolectric.buildActivity(ListFilesActivity.class, request).setup().get();
        left.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(left).getResultIntent());
        assertEquals("LED ON\nLED OFF", ((TextView) main.findViewById(R.id.textout)).getText().toString());
    }

    @Test
    public void missingFolderGivesEmptyList() {
        // The folder does not exist, so listFiles gives null and the adapter has no items.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage.getRoot(), "absent").toPath());
        ListFilesActivity files = Robolectric.buildActivity(ListFilesActivity.class).setup().get();
        assertEquals(0, files.getListView().getAdapter().getCount());
    }
}
