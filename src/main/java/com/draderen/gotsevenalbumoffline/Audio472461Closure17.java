package com.draderen.gotsevenalbumoffline;

final class Audio472461Closure17 implements TrackInfoCallback {
	final Audio472461 owner;
	final AudioItem item;

	Audio472461Closure17(Audio472461 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		Audio472461.removeTrackInfoDialog(owner);
		owner.infoTitle = item.title;
		if (ti != null) {
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoGenre = ti.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audio472461.buildTrackInfoText(owner);
		owner.showingTrackInfo = true;
		Audio472461.clearTrackInfoRequest(owner);
		owner.showDialog(2);
	}
}
