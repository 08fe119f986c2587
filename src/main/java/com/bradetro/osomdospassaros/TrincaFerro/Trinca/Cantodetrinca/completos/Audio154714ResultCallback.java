/*
 * Forwards lookup results to the owning activity and conditionally stores error messages in
 * lastError.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Binds a download callback to one activity and one item, so results reach the item that asked for
 * them.
 */
final class Audio154714ResultCallback implements Dialogs.ResultCallback
{
  final Audio154714 owner;
  final AudioItem audioItem;

  Audio154714ResultCallback(Audio154714 activity, AudioItem item)
  {
    owner = activity;
    audioItem = item;
  }

  @Override
  public final void onResult(TrackResult info)
  {
           owner.onTrackResult(audioItem, info);
        }

  /**
   * The negated conjunction below equals code being BUTTON_NEUTRAL or BUTTON_POSITIVE. For
   * example, with BUTTON_NEGATIVE both inner tests are true, so the outer negation skips the
   * write.
   */
  @Override
  public final void onError(String message, int code)
  {
      /* only the neutral and positive buttons keep the message */
      if (! ((code != DialogInterface.BUTTON_NEUTRAL) && (code != DialogInterface.BUTTON_POSITIVE) ))
{
  // Replaces any earlier message.
  owner.lastError = message;
}
               return;}

}
