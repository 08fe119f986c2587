package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class TrackItemCallback implements Dialogs.ResultCallback {
	final AudioItem item;

    TrackItemCallback(Audio154719 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio154719 audio;

	@Override
	public final void onResult(TrackResult result) {
		audio.onTrackResult(item, result);
	}

	@Override
	public final void onError(String message, int which) {
		// Only the neutral and positive buttons store the message in trackInfoError; any other
		// button is ignored.
		switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
				audio.trackInfoError = message;
				break;
			default:
				break;
		}
	}
}
