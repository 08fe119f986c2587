package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154701ResultCallback implements Dialogs.ResultCallback {
	final Audio154701 audio;
	final AudioItem item;
	
	Audio154701ResultCallback(Audio154701 ctx, AudioItem item) {
		audio = ctx;
		this.item = item;
	}
	
	
	@Override
	public final void onResult(TrackResult result) {
		audio.onTrackResult(item, result);
	}
	
	
	/**
	 * Only codes -3 and -1 store the message on the activity. Every other error code is ignored.
	 */
	@Override
	public final void onError(String message, int code) {
		switch(code) {
			case -3:
			case -1:
				audio.errorMessage = message;
				break;
		}
	}
	
}
