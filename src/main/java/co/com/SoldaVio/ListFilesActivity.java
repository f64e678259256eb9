/*
 * Scans the external storage root once in onCreate and keeps the matching files and the names
 * shown in the same order, so a clicked list position indexes straight into archivos. The click
 * handler reads that whole file, sets the result on success and finishes in every case.
 */
package co.com.SoldaVio;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the .txt files of the external storage directory. The chosen file's text goes back to
 * MainActivity under "texto".
 */
public class ListFilesActivity extends ListActivity {

    /**
     * Runs parallel to the adapter's names: entry i is the file shown at list position i.
     */
    List<File> archivos = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> nombres = new ArrayList<String>();
        // listFiles gives null when the folder can't be read, and then the list stays empty.
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files directly in that folder count, and the lowercase check also
                // takes names such as NOTES.TXT.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".txt")) {
                    archivos.add(file);
                    nombres.add(file.getName());
                }
            }
        }

        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nombres));
    }

    /**
     * onListItemClick
     * Read the chosen file and return its text
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = archivos.get(position);
        // The buffer is sized from the file's length at click time; if the file has shrunk since,
        // readFully reaches the end early and throws, which lands in the catch.
        byte[] bytes = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            Intent data = new Intent();
            data.putExtra("texto", new String(bytes, "UTF-8"));
            setResult(RESULT_OK, data);
        } catch (IOException e) {
            // An unreadable file gives no text: the result stays RESULT_CANCELED.
        }
        finish();
    }
}
