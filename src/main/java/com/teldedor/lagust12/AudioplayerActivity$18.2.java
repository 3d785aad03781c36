package com.teldedor.lagust12;

/**
 * Fallback for when no track info can be fetched. It shows dialog 2 with only the item's own title
 * and description.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem audioItem;
    AudioplayerActivity$18(AudioplayerActivity outer,AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        // The view is reset before the fields change, unlike in the track info listener.
        outer.resetTrackInfoView();

        outer.trackTitle = audioItem.title;
        // No track info is available
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackDetails = "";
        outer.trackComment = "";
        outer.trackDescription = audioItem.description;

        outer.updateTrackInfo();

        // Ask UI to resume onResume() in order to update properly
        outer.onResumeUpdateNecessary = true;

        // Display track info dialog
        outer.showDialog(2);
    }
}
