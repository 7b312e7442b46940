/*
 * Plays a video bundled in the app's raw resources full screen, with no title bar or action bar
 * and a media controller anchored to the view, and closes itself when playback ends. onCreate
 * wires up the view and listeners, then passes the launching intent to playFromIntent, and
 * onNewIntent passes any later intent to the same method. An intent without a "url" string extra
 * closes the screen without playing anything.
 */
package es.norrevia.hotelvip;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import es.norrevia.senatorbanus.R;

public class FullScreenVideoActivity extends AppCompatActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        OnTouchListener {

    private VideoView videoView;
    private boolean started = false;

    /**
     * Relies on videoView having been found in onCreate. When a later intent arrives, it sets the
     * same resource URI again and restarts playback.
     */
    public void playFromIntent(Intent intent) {
        String url = null;

        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            url = extras.getString("url");
        }

        if (url == null) {
            finish();
            return;
        }

        // The url extra is only required to be present; the bundled video is played
        Uri video = Uri.parse("android.resource://"
                + this.getPackageName() + "/" + R.raw.intro);
        videoView.setVideoURI(video);
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.hide();

        setContentView(R.layout.full_screen_video);

        videoView = (VideoView) findViewById(R.id.myvideoview);
        // The listeners are attached before playFromIntent starts playback, so onPrepared and
        // onCompletion are not missed.
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        playFromIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        playFromIntent(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // With looping off, reaching the end fires onCompletion, which closes the screen.
        player.setLooping(false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
