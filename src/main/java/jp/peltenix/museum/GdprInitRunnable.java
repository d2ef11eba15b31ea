package jp.peltenix.museum;

/**
 * Runs initGDPR on whatever thread posts it.
 */
class GdprInitRunnable implements Runnable{
    final AdsActivity activity;
    GdprInitRunnable(AdsActivity _activity) {
        activity = _activity;
    }
    @Override
    public void run(){
        // Calls initGDPR, which asks for the consent status and hands it to ConsentInfoListener.
        activity.initGDPR();
    }
}
