package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154699ResultCallback implements Dialogs.ResultCallback {

	final AudioItem val$item;
	final Audio154699 this$0;

	Audio154699ResultCallback(final Audio154699 Audio154699_xis, final AudioItem audioitem) {
		this.this$0 = Audio154699_xis;
		val$item = audioitem;
	}

	@Override
	public final void onResult(final TrackResult trackresult) {
		this$0.onTrackResult(val$item, trackresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in trackInfoError. Other codes are ignored.
		switch (i) {
			case -3:
			case -1:
				this$0.trackInfoError = s;
				break;
		}
	}
}
