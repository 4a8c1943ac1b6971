/*
 * Plays, full screen with media controls, the video whose database id arrives as the id_video
 * extra, looking it up among the pages held by the application.
 */
package com.maven.mavenflip;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Video;

public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        // A missing extra gives 0. When no video matches, the view is left empty and nothing
        // plays.
        int idVideo = getIntent().getIntExtra("id_video", 0);
        MavenFlipApp app = (MavenFlipApp) getApplication();
        for (Page page : app.pages) {
            for (Video video : page.getVideos()) {
                if (video.getDbId() == idVideo) {
                    videoView.setMediaController(new MediaController(this));
                    videoView.setVideoURI(Uri.parse(video.getHref()));
                    videoView.start();
                }
            }
        }
    }
}
