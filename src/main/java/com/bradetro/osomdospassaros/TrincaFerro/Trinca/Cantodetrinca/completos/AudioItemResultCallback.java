/*
 * Bridges Dialogs.showTrackDialog to Audio154707 for one AudioItem. On each click onError runs
 * first and may store the text in lastComment, then onResult passes the button on.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Passes a dialog's result and typed input back to the owner for one item.
 */
final class AudioItemResultCallback implements Dialogs.ResultCallback {

    final Audio154707 owner;
    final AudioItem item;

    AudioItemResultCallback(Audio154707 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // The item goes along so that the owner knows which track the result belongs to.
        owner.onTrackResult(item, trackResult);
    }

    @Override
    public final void onError(String comment, int which) {
        // Only the neutral and positive buttons store the comment. Others drop the input.
        if (which != DialogInterface.BUTTON_NEUTRAL && which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        // From Dialogs the text is the item's title, so a positive click stores the title; that
        // dialog has no neutral button.
        owner.lastComment = comment;
    }
}
