package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154699ResultCallback implements Dialogs.ResultCallback {

	final AudioItem item;
	final Audio154699 owner;

	Audio154699ResultCallback(final Audio154699 owner, final AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void onResult(final TrackResult trackresult) {
		owner.onTrackResult(item, trackresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in trackInfoError. Other codes are ignored.
		switch (i) {
			case -3:
			case -1:
				owner.trackInfoError = s;
				break;
		}
	}
}
