/*
 * Wraps Android view callbacks and blocking media and asset reads as RxJava 1 Observables. The
 * click and touch Observables install a listener on subscribe and remove it on unsubscribe,
 * emitting null for each event. The media and asset reads run inside fromCallable, so nothing is
 * read until subscription, and any exception thrown there reaches the subscriber as onError. Raw
 * clips are found by resource name through rawUri, which getRawURI and the metadata reads share,
 * and logThread logs which thread a chain runs on.
 */
package com.ad.hardpromo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.ssd.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

import rx.Observable;
import rx.subscriptions.Subscriptions;

/**
 * Views, media and assets as Observables. A read that fails is an error on the Observable.
 */
public class Rx {

    private final static String TAG = "SSDLOG-Rx";

    /**
     * The view is looked up when the Observable is built, so the layout must already be set. Each
     * subscription replaces the view's single click listener, so only the latest subscriber
     * receives clicks.
     */
    public static Observable<Void> viewClickAsObservable(Activity activity, int id) {
        final View view = activity.findViewById(id);
        return Observable.create(subscriber -> {
            view.setOnClickListener(v -> subscriber.onNext(null));
            // Unsubscribing clears the listener, so the view stops holding the subscriber.
            subscriber.add(Subscriptions.create(() -> view.setOnClickListener(null)));
        });
    }

    /**
     * Works like viewClickAsObservable, except that only ACTION_DOWN emits, giving one emission
     * per touch gesture.
     */
    public static Observable<Void> viewTouchAsObservable(Activity activity, int id) {
        final View view = activity.findViewById(id);
        return Observable.create(subscriber -> {
            view.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    subscriber.onNext(null);
                }
                // Returning true consumes every event of the gesture, including moves and ups, so
                // the view's own touch handling and any click listener on it never see them.
                return true;
            });
            subscriber.add(Subscriptions.create(() -> view.setOnTouchListener(null)));
        });
    }

    public static class MediaPlayer {

        /**
         * Resolution is deferred to subscription, and a missing clip arrives as a
         * Resources.NotFoundException error.
         */
        public static Observable<Uri> getRawURI(Context context, String name) {
            return Observable.fromCallable(() -> rawUri(context, name));
        }

        /**
         * The video's width / height.
         */
        public static Observable<Float> getRatio(Context context, String name) {
            return Observable.fromCallable(() -> {
                int[] size = metadata(context, name,
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Float division: a 320x180 clip gives about 1.78 and a 180x320 clip about 0.56,
                // while a height of 0 gives Infinity rather than an exception.
                return (float) size[0] / size[1];
            });
        }

        /**
         * The video's duration in ms.
         */
        public static Observable<Integer> getDuration(Context context, String name) {
            // The one key yields a one-element array.
            return Observable.fromCallable(
                    () -> metadata(context, name, MediaMetadataRetriever.METADATA_KEY_DURATION)[0]);
        }

        private static Uri rawUri(Context context, String name) {
            // getIdentifier returns 0 when no raw resource has this name.
            int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            if (id == 0) {
                throw new Resources.NotFoundException("raw/" + name);
            }
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id);
        }

        /**
         * Returns the values in the same order as keys. Integer.parseInt throws
         * NumberFormatException when a key has no value, and the callers' fromCallable turns that
         * into onError.
         */
        private static int[] metadata(Context context, String name, int... keys) throws IOException {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, rawUri(context, name));
                int[] values = new int[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    values[i] = Integer.parseInt(retriever.extractMetadata(keys[i]));
                }
                return values;
            } finally {
                // Releasing the retriever in finally frees it even when setDataSource or parsing
                // throws.
                retriever.release();
            }
        }
    }

    public static class Assets {

        public static Observable<android.graphics.Bitmap> getBitmap(Context context, String name) {
            return Observable.fromCallable(() -> {
                // try-with-resources closes the asset stream on both success and failure.
                try (InputStream in = context.getAssets().open(name)) {
                    android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode, and this becomes an
                    // error so subscribers never get a null bitmap.
                    if (bitmap == null) {
                        throw new IOException("Cannot decode asset " + name);
                    }
                    return bitmap;
                }
            });
        }
    }

    public static class Bitmap {

        /**
         * The bitmap's width / height.
         */
        public static Observable<Float> getRatio(android.graphics.Bitmap bitmap) {
            // The ratio is computed at subscription time: for example, 1080x1920 gives 0.5625.
            return Observable.fromCallable(() -> (float) bitmap.getWidth() / bitmap.getHeight());
        }
    }

    public static class Debug {

        public static void logThread() {
            Logger.v(TAG, "Thread: " + Thread.currentThread().getName());
        }
    }
}
