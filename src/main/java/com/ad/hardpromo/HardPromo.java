package com.ad.hardpromo;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import rx.Observable;

/**
 * The promos that the app bundles: each a clip in res/raw and an interstitial in assets.
 */
public class HardPromo {

    public static class Promo {
        /** Name of the clip in res/raw. */
        public final String video;
        /** Name of the image in assets. */
        public final String interstitial;
        public final String market_url;

        Promo(String video, String interstitial, String market_url) {
            this.video = video;
            this.interstitial = interstitial;
            this.market_url = market_url;
        }
    }

    public static final List<Promo> promos = Arrays.asList(
            new Promo("promo_blue", "promo_blue.png", "market://details?id=com.example.promo.blue"),
            new Promo("promo_orange", "promo_orange.png", "market://details?id=com.example.promo.orange"));

    private static final Random random = new Random();

    /**
     * Emits one promo picked at random each time it is subscribed to.
     */
    public static final Observable<Promo> randomPromoObservable =
            Observable.defer(() -> Observable.just(promos.get(random.nextInt(promos.size()))));
}
