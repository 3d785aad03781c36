package com.teldedor.lagust12;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity outer;
    final AudioItem audioItem;
    AudioplayerActivity$17(AudioplayerActivity outer,AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before filling the fields that dialog 2 shows.
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.trackTitle = audioItem.title;
        // If track info is available
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackDetails = trackInfo.details;
        } else {
            // Fields are set to empty strings rather than null when no track info arrives.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackDetails = "";
        }
        outer.trackComment = "";
        outer.trackDescription = audioItem.description;

        outer.updateTrackInfo();

        // Ask UI to resume onResume() in order to update properly
        outer.onResumeUpdateNecessary = true;
        // The view is reset after the fields are updated, so the reset uses the new values.
        outer.resetTrackInfoView();

        // Display track info dialog
        outer.showDialog(2);
    }
}
