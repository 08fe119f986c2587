package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class TrackItemCallback implements Dialogs.ResultCallback {
	final AudioItem item;

    TrackItemCallback(Audio154719 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio154719 audio;

	@Override
	public final void onResult(TrackResult trackInfo) {
		audio.onTrackResult(item, trackInfo);
	}

	@Override
	public final void onError(String retryMessage, int retryCount) {
		// Only retry counts -3 and -1 store the message in trackInfoError; any other count is
		// ignored.
		switch (retryCount) {
			case -3:
			case -1:
				audio.trackInfoError = retryMessage;
				break;
			default:
				break;
		}
	}
}
