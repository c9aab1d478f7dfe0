/*
 * Robolectric tests for PlayerActivity that drive it through shadows rather than real media.
 * Before each test the metadata-retriever shadow is given each clip's size and a duration of 3000
 * ms, keyed by the android.resource URI that Rx.MediaPlayer.rawUri builds. start() builds and
 * resumes a new activity and drains the main looper. prepare() hands a prepared, started shadow
 * MediaPlayer to the video's prepared listener. Because the promo is chosen at random, the helpers
 * read back which clip is playing and derive the expected orientation and market URL from it.
 */
package com.ad.hardpromo;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private VideoView video;

    /**
     * Plays the decoder's part: the blue clip is 320x180, the orange one 180x320, both 3000 ms.
     */
    @Before
    public void describeClips() {
        // Blue is wide and orange is tall, so the tests expect landscape for blue and portrait for
        // orange while the clip plays.
        addClip("promo_blue", "320", "180");
        addClip("promo_orange", "180", "320");
    }

    private static void addClip(String name, String width, String height) {
        // The DataSource must equal the one the activity's retriever builds from the context and
        // URI, or no metadata is found.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), rawUri(name));
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "3000");
    }

    private static android.net.Uri rawUri(String name) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "raw", RuntimeEnvironment.getApplication().getPackageName());
        // The package in this URI is fixed, so it must equal the application's package name for
        // these keys to match the URI that rawUri produces.
        return android.net.Uri.parse("android.resource://com.dorlalin.BritishAccentLearn/" + id);
    }

    private void start() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.get();
        video = activity.findViewById(R.id.video_view);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean playsBlue() {
        // Any URI other than blue's counts as orange.
        return shadowOf(video).getVideoURIString().equals(rawUri("promo_blue").toString());
    }

    private HardPromo.Promo playedPromo() {
        // Indexes 0 and 1 follow the order of HardPromo.promos.
        return HardPromo.promos.get(playsBlue() ? 0 : 1);
    }

    private MediaPlayer prepare() throws IOException {
        // The player shadow needs media info for a data source before prepare(): 3000 ms of
        // duration and 0 ms of preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("clip");
        player.prepare();
        player.start();
        // The video view shadow never prepares by itself, so the test calls the listener that the
        // activity installed.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        idle();
        return player;
    }

    private String counter() {
        return ((TextView) activity.findViewById(R.id.video_downcounter)).getText().toString();
    }

    private void assertOpenedMarketAndFinished() {
        // getNextStartedActivity returns the intent the activity started, or null if none.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(playedPromo().market_url, intent.getData().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playsPromoInItsOrientationWithCountdown() throws IOException {
        start();

        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(playsBlue() ? SCREEN_ORIENTATION_SENSOR_LANDSCAPE : SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                activity.getRequestedOrientation());
        // 3000 ms shows as 3 before playback begins.
        assertEquals("3", counter());

        prepare();
        // Advancing the looper clock by 300 ms is expected to drop the counter from 3 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("2", counter());
    }

    @Test
    public void soundButtonMutesAndUnmutes() throws IOException {
        start();
        MediaPlayer player = prepare();
        ImageButton sound = activity.findViewById(R.id.sound_button);
        // Playback starts at full volume.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

        // The first click sets the volume to 0 and shows the mute icon; the second restores it to
        // 1 and shows the unmute icon.
        sound.performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(R.drawable.mute_button, shadowOf(sound.getDrawable()).getCreatedFromResId());

        sound.performClick();
        assertEquals(1f, shadowOf(player).getRightVolume(), 0f);
        assertEquals(R.drawable.unmute_button, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void crossCloses() {
        start();
        activity.findViewById(R.id.close_cross_image).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchOnVideoOrClickOnInterstitialOpensMarket() {
        start();
        // ACTION_DOWN at (10, 10) is the one action that viewTouchAsObservable emits on.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertOpenedMarketAndFinished();

        // A fresh activity is needed because the first one is already finishing.
        start();
        activity.findViewById(R.id.imageView).performClick();
        assertOpenedMarketAndFinished();
    }

    @Test
    public void completionShowsInterstitialAndOnlyThenBackFinishes() throws IOException {
        start();
        MediaPlayer player = prepare();
        // Back only emits in RxActivity, so while the clip plays the activity is expected to
        // ignore it.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());

        shadowOf(video).getOnCompletionListener().onCompletion(player);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.interstitial).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        // Each clip's interstitial has the other orientation.
        assertEquals(playsBlue() ? SCREEN_ORIENTATION_SENSOR_PORTRAIT : SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                activity.getRequestedOrientation());

        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeKeepThePosition() {
        start();
        // The clip is seeked to 1200 ms before pausing, so the position the activity saves on
        // pause can be checked.
        video.seekTo(1200);

        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        // Seeking to 0 while paused shows that resume restores the saved position rather than
        // keeping the view's current one.
        video.seekTo(0);

        controller.resume();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(1200, video.getCurrentPosition());
        // 3000 ms minus the 1200 ms played leaves 1800 ms, shown as 1, so the counter shows whole
        // seconds left, rounded down.
        assertEquals("1", counter());
    }

    @Test
    public void finishesWhenVideoFailsOrPromoCannotLoad() {
        start();
        // A playback error is expected to finish the activity.
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(activity.isFinishing());

        // Clearing the metadata means the next activity cannot read the clip's size, and it is
        // expected to finish during start.
        ShadowMediaMetadataRetriever.reset();
        start();
        assertTrue(activity.isFinishing());
    }
}
