package com.ad.hardpromo;

import android.app.Activity;

import rx.subjects.PublishSubject;

/**
 * An Activity that emits its lifecycle callbacks and the back button as Observables. Back only
 * emits: the subclass decides when to finish.
 */
public class RxActivity extends Activity {

    protected final PublishSubject<Void> onPaused = PublishSubject.create();
    protected final PublishSubject<Void> onResumed = PublishSubject.create();
    protected final PublishSubject<Void> onDestroyed = PublishSubject.create();
    protected final PublishSubject<Void> onBack = PublishSubject.create();

    @Override
    protected void onPause() {
        super.onPause();
        onPaused.onNext(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumed.onNext(null);
    }

    @Override
    protected void onDestroy() {
        onDestroyed.onNext(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        onBack.onNext(null);
    }
}
