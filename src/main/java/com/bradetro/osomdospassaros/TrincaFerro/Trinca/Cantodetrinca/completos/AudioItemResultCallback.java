package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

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
        owner.addComment(item, trackResult);
    }

    @Override
    public final void onError(String comment, int which) {
        // Only which values -3 and -1 store the comment. Any other value drops the input.
        if (which != -3 && which != -1) {
            return;
        }
        owner.lastComment = comment;
    }
}
