/*
 * Handles the outcome of fetching one clicked item's metadata, showing it on success and recording
 * the page on certain errors.
 */
package com.obvavik.sayyedmetwali;

/**
 * Shows an item's Shoutcast metadata in the owner's dialog. On error, it only records the failing
 * page.
 */
final class Audio605680_MetadataLoadCallback implements MetadataFetchTask.PlaylistLoadCallback {
		final Audio605680 owner;
		final AudioItem item;
		
		Audio605680_MetadataLoadCallback(Audio605680 audio605680, AudioItem item) {
			owner = audio605680;
			this.item = item;
		}

		@Override
		public final void onResult(PlaylistItemResult metadata) {
			// The item and metadata are forwarded unchanged to the owner.
			owner.showTrackInfo(item, metadata);
		}

		@Override
		public final void onError(String streamUrl, int errorCode) {
			// the page is only kept for the error codes -3 and -1
			switch (errorCode) {
			case MetadataFetchTask.ERROR_BAD_PAGE:
			case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
				// Any other error code leaves lastBadStreamUrl as it was, and nothing is shown to
				// the user.
				owner.lastBadStreamUrl = streamUrl;
			}
		}
	}
