/*
 * Builds a translucent control strip in code and drives a MediaPlayerControl through it. The play
 * button toggles start and pause, dragging the seek bar seeks, and the zoom button calls
 * openMediaViewer. Progress is pulled by a self-reposting runnable that onMediaStarted restarts;
 * it stops itself once playback stops and is removed on detach. setMediaPlayer must run before any
 * button is pressed or onMediaStarted is called, because every handler dereferences player.
 */
package media;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A bar of video controls laid over the bottom of its anchor: play/pause, a seek bar and a
 * fullscreen button that hands the video to the player's media viewer.
 */
public class ProfileController extends FrameLayout {

    /**
     * Of this contract, only start, pause, getDuration, getCurrentPosition, seekTo, isPlaying and
     * openMediaViewer are called here.
     */
    public interface MediaPlayerControl {
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        boolean isFullscreen();
        void openMediaViewer();
        boolean isAudioOnly();
    }

    /**
     * Null until setMediaPlayer is called.
     */
    private MediaPlayerControl player;
    private final ImageButton playButton;
    private final SeekBar seekBar;

    // Follows the playback position twice a second while the video plays.
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            // The max is refreshed on every tick, so a duration that becomes known later still
            // scales the bar; max and progress share the player's units.
            seekBar.setMax(player.getDuration());
            seekBar.setProgress(player.getCurrentPosition());
            if (player.isPlaying()) {
                postDelayed(this, 500);
            } else {
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
        }
    };

    public ProfileController(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Black at half alpha in ARGB, so the video shows through the strip.
        bar.setBackgroundColor(0x80000000);

        playButton = new ImageButton(context);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing play only calls start; the pause icon and the progress loop appear when
                // onMediaStarted is called.
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    player.start();
                }
            }
        });

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek; setProgress from updateProgress also fires this
                // listener, with fromUser false, and would otherwise seek back to the position
                // just read.
                if (fromUser)
                    player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        ImageButton fullscreenButton = new ImageButton(context);
        fullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.openMediaViewer();
            }
        });

        bar.addView(playButton);
        // Zero width with weight 1 lets the seek bar fill all space between the two buttons.
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(fullscreenButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    // Adds the controls to the bottom of the anchor (the parent of the video surface).
    public void setAnchorView(ViewGroup anchor) {
        // The gravity is a FrameLayout parameter, so it places the strip at the bottom only when
        // the anchor is a FrameLayout or subclass.
        anchor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    public void onMediaStarted() {
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        // Removing first keeps a single loop when onMediaStarted is called repeatedly; otherwise
        // each call would add another twice-a-second update.
        removeCallbacks(updateProgress);
        post(updateProgress);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending update so the loop ends when the view leaves the window.
        removeCallbacks(updateProgress);
        super.onDetachedFromWindow();
    }
}
