/*
 * Supplies PhotosActivity with the pictures of one gallery, as file URIs read from app storage.
 */
package com.maven.mavenflip;

import android.net.Uri;

import com.maven.mavenflip.util.PhotosActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryActivity extends PhotosActivity {

    // the downloader saves each gallery's pictures as files/<cd>/<ed>/gallery/<id_gallery>/<n>
    @Override
    protected List<String> getPics() {
        File dir = new File(getFilesDir(), getIntent().getStringExtra("cd") + "/" + getIntent().getStringExtra("ed")
                + "/gallery/" + getIntent().getIntExtra("id_gallery", 0));
        // list() gives null for a missing folder, which leaves the list empty. Names are sorted as
        // text, so files 1, 2 and 10 come out as 1, 10, 2.
        String[] names = dir.list();
        List<String> pics = new ArrayList<>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                pics.add(Uri.fromFile(new File(dir, name)).toString());
            }
        }
        return pics;
    }
}
