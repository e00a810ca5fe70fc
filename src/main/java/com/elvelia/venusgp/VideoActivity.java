/*
 * Plays the video at the starting intent's data URI in a full-screen VideoView; when playback
 * completes, it finishes with RESULT_OK, so the activity that started it for a result learns that
 * the video ended.
 */
package com.elvelia.venusgp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setResult(RESULT_OK);
                finish();
            }
        });
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
    }
}
