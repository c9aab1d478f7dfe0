/*
 * Plays a randomly picked promo video full screen, then swaps to an interstitial image whose tap
 * opens the promo's market link. onCreate wires everything as Rx streams. The promo stream loads
 * the video's ratio, URI, interstitial bitmap and duration in parallel. Subjects fed by the
 * VideoView's prepared, completion and error listeners drive the countdown, the switch to the
 * interstitial, and finishing. Mute state is held in a BehaviorSubject and applied to the
 * MediaPlayer only once the prepared event has stored it. onPaused, onResumed, onBack and
 * onDestroyed come from the RxActivity base class.
 */
package com.ad.hardpromo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ssd.utils.Logger;

import rx.Observable;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static rx.android.schedulers.AndroidSchedulers.mainThread;

public class PlayerActivity extends RxActivity {

    private final static String TAG = "SSDLOG-PlayerActivity";

    private VideoView videoView;
    private MediaPlayer mediaPlayer;
    private Bitmap interstitialBitmap;
    private TextView videoCounter;

    /**
     * seekPosition is captured on pause and duration comes from the promo stream; resumeVideo uses
     * both to restore position and counter text.
     */
    private int seekPosition, duration;

    // * Mute state

    private BehaviorSubject<Boolean> mute = BehaviorSubject.create(false);

    // * Video events

    private AsyncSubject<MediaPlayer> onVideoPlayed = AsyncSubject.create();
    /**
     * An AsyncSubject emits its last value only once onCompleted is called, and replays it to late
     * subscribers, so completion is observed exactly once.
     */
    private AsyncSubject<MediaPlayer> onVideoCompleted = AsyncSubject.create();
    /**
     * A PublishSubject only delivers events raised after a subscriber attaches; prepared events
     * fired before the countdown chain subscribes are lost.
     */
    private PublishSubject<MediaPlayer> onVideoPrepared = PublishSubject.create();
    private AsyncSubject<MediaPlayer> onVideoError = AsyncSubject.create();

    @Override @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        videoView = findViewById(R.id.video_view);
        videoCounter = findViewById(R.id.video_downcounter);

        // * Finish on click cross

        Rx.viewClickAsObservable(this, R.id.close_cross_image)
                .takeUntil(onDestroyed)
                .subscribe(this::onCloseClick);

        // * On sound click -> invert mute state

        Rx.viewClickAsObservable(this, R.id.sound_button)
                .takeUntil(onDestroyed)
                .subscribe(this::toggleMute);

        // isPlayerReady drops mute changes until a MediaPlayer is stored. refreshMute re-emits the
        // current value after prepare so the saved state is applied then. With the initial false,
        // that means full volume and the unmute icon.
        mute.filter(this::isPlayerReady)
                .filter(isMuted -> !isMuted)
                .subscribe(this::setUnmuted);

        mute.filter(this::isPlayerReady)
                .filter(isMuted -> isMuted)
                .subscribe(this::setMuted);

        // * Get random promo

        HardPromo.randomPromoObservable.take(1)
                .concatMap(this::createPromoObservable)
                .subscribe(
                        PlayerActivity::ignore,
                        e -> logAndFinish(e));

        // * Pause and resume video view

        onPaused.takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(this::pauseVideo);

        // The first resume event is skipped, so only resumes that follow a pause seek back. Both
        // pause and resume handling stop once the video has played or failed.
        onResumed.skip(1).takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(this::resumeVideo);

        // * Release resources

        onDestroyed.subscribe(this::releaseResources);

        // * Setup video events

        videoView.setOnCompletionListener(this::onVideoCompletion);
        // The listener methods only forward MediaPlayer callbacks into the subjects; all reactions
        // live in the chains below.
        videoView.setOnPreparedListener(this::handlePrepared);
        videoView.setOnErrorListener(this::handleVideoError);

        // On completion, onVideoPlayed is emitted and completed, which ends pause/resume handling.
        // Orientation is then chosen from the interstitial bitmap's ratio before the interstitial
        // is shown.
        onVideoCompleted
                .takeUntil(onDestroyed)
                .doOnNext(this::notifyPlayed)
                .doOnNext(this::completePlayed)
                .concatMap(this::bitmapRatio)
                .map(PlayerActivity::orientationCode)
                .observeOn(mainThread())
                .doOnNext(this::setRequestedOrientation)
                .subscribe(this::showInterstitial);

        // * Count down remaining video time

        onVideoPrepared
                .takeUntil(onDestroyed)
                .doOnNext(this::setMediaPlayer)
                .doOnNext(this::refreshMute)
                .concatMap(this::countdown)
                .observeOn(mainThread())
                .doOnError(PlayerActivity::logError)
                .subscribe(this::showCounter, this::finishOnError);

        // * Finish on error

        onVideoError
                .takeUntil(onDestroyed)
                .doOnNext(PlayerActivity::warnDestroyed)
                .subscribe(this::finishAfterVideo);

        // * Finish if back button clicked (video completed)

        onBack.skipUntil(onVideoCompleted)
                .takeUntil(onDestroyed)
                .observeOn(mainThread())
                .subscribe(this::finishAfterBack);
    }

    // !!! CLICK CLOSE
    void onCloseClick(Void vd) {
        finish();
    }

    // !!! CLICK SOUND BUTTON
    void toggleMute(Void vd) {
        // getValue is never null here because the subject starts with false.
        mute.onNext(!mute.getValue());
    }

    // !!! PLAYER READY
    Boolean isPlayerReady(Boolean isMuted) {
        return mediaPlayer != null;
    }

    // !!! JUST UNMUTED
    void setUnmuted(Boolean vd) {
        mediaPlayer.setVolume(1f, 1f);
        ((ImageButton)(findViewById(R.id.sound_button))).setImageResource(R.drawable.unmute_button);
    }

    // !!! JUST MUTED
    void setMuted(Boolean vd) {
        mediaPlayer.setVolume(0f, 0f);
        ((ImageButton)(findViewById(R.id.sound_button))).setImageResource(R.drawable.mute_button);
    }

    // !!! GET PROMO
    Observable<Object> createPromoObservable(HardPromo.Promo promo) {
        // The three branches run concurrently and each maps its items to null, so the subscriber
        // only cares about errors. An error in any branch ends the whole merge through
        // logAndFinish. The interstitial and market-link branches are nested under the URI branch,
        // so link watching starts as soon as the URI is emitted, not after playback.
        return Observable.merge(

                // !!! VIDEO LAYOUT ORIENTATION
                Rx.MediaPlayer.getRatio(PlayerActivity.this, promo.video)

                        .doOnNext(PlayerActivity::logRatio)
                        .map(PlayerActivity::pickOrientation)
                        .observeOn(mainThread())
                        .doOnNext(this::setRequestedOrientation)
                        .map(PlayerActivity::nullOf),

                // !!! VIDEO VIEW URI
                Rx.MediaPlayer.getRawURI(PlayerActivity.this, promo.video)
                        .observeOn(mainThread())
                        .doOnNext(this::setVideoUri)
                        .doOnNext(PlayerActivity::logUriThread)
                        .map(this::currentVideoView)
                        .doOnNext(VideoView::start)
                        .doOnNext(view -> logPlay(promo, view))
                        .map(PlayerActivity::nullOf)
                        .mergeWith(

                                // !!! INTERSTITIAL
                                Rx.Assets.getBitmap(this, promo.interstitial)

                                        .doOnNext(this::setInterstitial)
                                        .map(PlayerActivity::nullOf)
                                        .mergeWith(
                                                // !!! WATCH TOUCHES AND CLICKS

                                                Observable.just(promo.market_url)
                                                        .map(Uri::parse)
                                                        .doOnNext(this::watchTouchOrClick)
                                                        .map(PlayerActivity::nullOf)
                                        )
                        ),


                // !!! VIDEO DURATION
                Rx.MediaPlayer.getDuration(PlayerActivity.this, promo.video)
                        .observeOn(mainThread())
                        .doOnNext(this::setDuration)
                        .doOnNext(this::showCountdown)
                        .doOnNext(PlayerActivity::logDuration)
                        .map(PlayerActivity::nullOfDuration)

        );
    }

    static void logRatio(Float ratio) {
        Logger.v(TAG, "Ratio: " + ratio);
    }

    /**
     * A strict comparison: a ratio of 1.78 picks landscape, while 1.0 or less picks portrait.
     */
    static Integer pickOrientation(Float ratio) {
        return ratio > 1
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * These nullOf overloads erase each branch's item type to Object so the branches can be merged
     * into one stream.
     */
    static Object nullOf(Integer orientation) {
        return null;
    }

    void setVideoUri(Uri video) {
        videoView.setVideoURI(video);
    }

    static void logUriThread(Uri video) {
        Rx.Debug.logThread();
    }

    VideoView currentVideoView(Uri video) {
        return videoView;
    }

    static void logPlay(HardPromo.Promo promo, VideoView videoView) {
        Logger.i(TAG, "Play: " + promo.video);
    }

    static Object nullOf(VideoView video) {
        return null;
    }

    void setInterstitial(Bitmap bitmap) {
        interstitialBitmap = bitmap;
    }

    static Object nullOf(Bitmap bitmap) {
        return null;
    }

    // !!! WATCH TOUCHES AND CLICKS
    void watchTouchOrClick(Uri market_url) {
        // take(1) means only the first touch on the video view or click on the interstitial image
        // opens the market link. After that the activity finishes. The takeUntil only bounds the
        // touch stream, since it is applied before the merge.
        Rx.viewTouchAsObservable(PlayerActivity.this, R.id.video_view)
                .takeUntil(onDestroyed)
                .mergeWith(Rx.viewClickAsObservable(PlayerActivity.this, R.id.imageView))
                .take(1)
                .map(trigger -> viewIntent(market_url, trigger))
                .doOnNext(this::startActivity)
                .subscribe(this::finishWithIntent);
    }

    /**
     * The trigger value is ignored; it only marks that a touch or click happened.
     */
    static Intent viewIntent(Uri market_url, Void trigger) {
        return new Intent(Intent.ACTION_VIEW, market_url);
    }

    void finishWithIntent(Intent intent) {
        finish();
    }

    static Object nullOf(Uri market_url) {
        return null;
    }

    void setDuration(Integer duration) {
        this.duration = duration;
    }

    // !!! VIDEO DURATION
    void showCountdown(Integer duration) {
        // toSeconds truncates, so a duration of 15999 ms shows "15".
        videoCounter.setText(Long.toString(MILLISECONDS.toSeconds(duration)));
    }

    static void logDuration(Integer duration) {
        Logger.i(TAG, "Duration: " + duration);
    }

    static Object nullOfDuration(Integer duration) {
        return null;
    }

    static void ignore(Object nothing) {}

    void logAndFinish(Throwable e) {
        Logger.e(TAG, e);
        finish();
    }

    void pauseVideo(Void vd) {
        videoView.pause();
        // The position is read after pausing so it matches where playback stopped.
        seekPosition = videoView.getCurrentPosition();
    }

    void resumeVideo(Void vd) {
        // For example, with duration 30000 and seekPosition 12500, this shows 17500 ms as "17".
        // The countdown does not restart here because it ended on the pause.
        videoCounter.setText(Long.toString(MILLISECONDS.toSeconds(duration - seekPosition)));
        videoView.seekTo(seekPosition);
        videoView.start();
    }

    void releaseResources(Void vd) {
        // Completing the subjects ends chains that are not bounded by onDestroyed, such as the two
        // mute subscriptions.
        videoView = null;
        mute.onCompleted();
        onVideoPlayed.onCompleted();
        onVideoPrepared.onCompleted();
        onVideoCompleted.onCompleted();
        onVideoError.onCompleted();
    }

    void onVideoCompletion(MediaPlayer mp) {
        // onCompleted is required because the AsyncSubject would otherwise never emit this value.
        onVideoCompleted.onNext(mp);
        onVideoCompleted.onCompleted();
    }

    void handlePrepared(MediaPlayer mp) {
        onVideoPrepared.onNext(mp);
    }

    boolean handleVideoError(MediaPlayer mp, int what, int extra) {
        Logger.e(TAG, "MediaPlayer onError what: " + what + ", extra: " + extra);
        onVideoError.onNext(mp);
        onVideoError.onCompleted();
        // Returning true reports the error as handled, so MediaPlayer does not go on to call the
        // completion listener, which would show the interstitial.
        return true;
    }

    void notifyPlayed(MediaPlayer mediaPlayer) {
        onVideoPlayed.onNext(mediaPlayer);
    }

    /**
     * Completing onVideoPlayed releases the takeUntil guards on the pause and resume chains.
     */
    void completePlayed(MediaPlayer mediaPlayer) {
        onVideoPlayed.onCompleted();
    }

    Observable<Float> bitmapRatio(MediaPlayer mp) {
        // This reads the bitmap stored earlier by the promo stream's interstitial branch.
        return Rx.Bitmap.getRatio(interstitialBitmap);
    }

    /**
     * Applies the same strict greater-than-1 rule as pickOrientation, here to the interstitial
     * bitmap.
     */
    static Integer orientationCode(Float ratio) {
        return ratio > 1
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    void showInterstitial(Integer code) {
        ((ImageView)findViewById(R.id.imageView)).setImageBitmap(interstitialBitmap);
        // The interstitial container is shown and the video view hidden; the orientation code
        // argument is not used here.
        findViewById(R.id.interstitial).setVisibility(View.VISIBLE);
        findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
    }

    void setMediaPlayer(MediaPlayer mp) {
        mediaPlayer = mp;
    }

    void refreshMute(MediaPlayer mp) {
        // Re-emitting the unchanged value lets the mute filters pass now that mediaPlayer is set.
        mute.onNext(mute.getValue());
    }

    Observable<Integer> countdown(MediaPlayer mp) {
        // Ticks every 250 ms on the main thread. It stops at completion, or at the first pause
        // after this prepare, because takeUntil(onPaused) ends it.
        return Observable.interval(250L, MILLISECONDS, mainThread())
                .takeUntil(onVideoCompleted)
                .map(passed -> remaining(mp, passed))
                .takeUntil(onPaused);
    }

    static Integer remaining(MediaPlayer mp, Long passed) {
        // The tick count is ignored; remaining time is recomputed from the player each tick, e.g.
        // 30000 - 12000 = 18000 ms.
        return mp.getDuration() - mp.getCurrentPosition();
    }

    static void logError(Throwable e) {
        Logger.e(TAG, e);
    }

    void showCounter(Integer remaining) {
        videoCounter.setText(Long.toString(MILLISECONDS.toSeconds(remaining)));
    }

    void finishOnError(Throwable e) {
        finish();
    }

    static void warnDestroyed(MediaPlayer mp) {
        Logger.w(TAG, "MediaPlayer error. Activity destroyed");
    }

    void finishAfterVideo(MediaPlayer mp) {
        finish();
    }

    /**
     * Reached only after completion, because the back stream is gated by
     * skipUntil(onVideoCompleted).
     */
    void finishAfterBack(Void _backPressed) {
        finish();
    }

}
