/*
 * Reacts to a DownloadHelper finishing preparation of a stream by choosing which tracks to cache
 * and then queuing a download of them. Fields set at construction carry the enclosing player, the
 * stream Uri, the bitrate and resolution limits, and the track selector parameters. On success,
 * each period's selections are cleared and rebuilt renderer by renderer. Video tracks are filtered
 * against the limits, while every track of the other renderers is kept. The resulting request,
 * keyed by the Uri path, goes to the player's static download manager, and the helper is released
 * on both the success and the error path.
 */
package com.zalsatec.AVPro.Video;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplr2avp.Format;
import com.google.android.exoplr2avp.offline.DownloadHelper;
import com.google.android.exoplr2avp.offline.DownloadRequest;
import com.google.android.exoplr2avp.source.TrackGroup;
import com.google.android.exoplr2avp.source.TrackGroupArray;
import com.google.android.exoplr2avp.trackselection.DefaultTrackSelector;
import com.google.android.exoplr2avp.trackselection.MappingTrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import z4.f_2;

public final class Player_ExoPlayer$1 implements DownloadHelper.Callback {
    public final Player_ExoPlayer this$0;
    public final Uri val$uri;
    public final double val$minimumRequiredBitRate;
    public final int val$minimumRequiredResolutionHeight;
    public final int val$minimumRequiredResolutionWidth;
    public final double val$maximumRequiredBitRate;
    public final int val$maximumRequiredResolutionWidth;
    public final int val$maximumRequiredResolutionHeight;
    public final DefaultTrackSelector.Parameters val$trackSelectorParameters;

    /**
     * The minimum limits take height before width, while the maximum limits take width before
     * height, so callers must pass arguments in exactly this order.
     */
    public Player_ExoPlayer$1(Player_ExoPlayer player, Uri uri, double minimumRequiredBitRate, int minimumRequiredResolutionHeight, int minimumRequiredResolutionWidth, double maximumRequiredBitRate, int maximumRequiredResolutionWidth, int maximumRequiredResolutionHeight, DefaultTrackSelector.Parameters parameters) {
        this.this$0 = player;
        this.val$uri = uri;
        this.val$minimumRequiredBitRate = minimumRequiredBitRate;
        this.val$minimumRequiredResolutionHeight = minimumRequiredResolutionHeight;
        this.val$minimumRequiredResolutionWidth = minimumRequiredResolutionWidth;
        this.val$maximumRequiredBitRate = maximumRequiredBitRate;
        this.val$maximumRequiredResolutionWidth = maximumRequiredResolutionWidth;
        this.val$maximumRequiredResolutionHeight = maximumRequiredResolutionHeight;
        this.val$trackSelectorParameters = parameters;
    }

    @Override
    public final void onPrepareError(DownloadHelper downloadHelper, IOException iOException) {
        Log.e("AVProVideo", "Error whilst preparing to cache video : " + iOException.getMessage());
        // Releasing here too means a failed preparation still frees the helper, and no download is
        // queued.
        downloadHelper.release();
    }

    @Override
    public final void onPrepared(DownloadHelper downloadHelper) {
        this.this$0.LogDownloadHelper(downloadHelper, this.val$uri.getPath());
        for (int periodIndex = 0; periodIndex < downloadHelper.getPeriodCount(); periodIndex++) {
            // Clearing first means only the overrides built below apply to this period.
            downloadHelper.clearTrackSelections(periodIndex);
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = downloadHelper.getMappedTrackInfo(periodIndex);
            int rendererIndex = 0;
            while (rendererIndex < mappedTrackInfo.getRendererCount()) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                boolean isVideoRenderer = mappedTrackInfo.getRendererType(rendererIndex) == 2;
                // Holds at most one override per track group for the current renderer; a group
                // that yields no indices adds nothing.
                ArrayList<DefaultTrackSelector.SelectionOverride> overrides = new ArrayList<>();
                if (isVideoRenderer) {
                    int groupIndex = 0;
                    while (groupIndex < trackGroups.length) {
                        ArrayList<Integer> trackIndices = new ArrayList<>();
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        int lastTrackIndex = -1;
                        // lastTrackIndex always equals the index just checked, so the loop steps
                        // by one. It ends holding the group's final index, or -1 when the group is
                        // empty.
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex = lastTrackIndex + 1) {
                            mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex);
                            Format format = trackGroup.getFormat(trackIndex);
                            // Each minimum is inclusive: with a minimum bitrate of 1,000,000, a
                            // track at 1,000,000 passes but one at 999,999 fails.
                            boolean meetsMinimum = format.bitrate >= this.val$minimumRequiredBitRate && format.height >= this.val$minimumRequiredResolutionHeight && format.width >= this.val$minimumRequiredResolutionWidth;
                            // A maximum of zero or less means no upper limit
                            boolean exceedsMaximum = (this.val$maximumRequiredBitRate > 0.0d && format.bitrate > this.val$maximumRequiredBitRate) || (this.val$maximumRequiredResolutionWidth > 0 && format.width > this.val$maximumRequiredResolutionWidth) || (this.val$maximumRequiredResolutionHeight > 0 && format.height > this.val$maximumRequiredResolutionHeight);
                            // A track whose width and height are both negative is kept whatever
                            // its bitrate. For example, with a minimum of 0x720 and every maximum
                            // at 0, tracks at 1280x720 and 1920x1080 are kept and one at 854x480
                            // is dropped.
                            if ((meetsMinimum && !exceedsMaximum) || (format.width < 0 && format.height < 0)) {
                                trackIndices.add(Integer.valueOf(trackIndex));
                            }
                            lastTrackIndex = trackIndex;
                        }
                        // Fall back to the last track when none matched the requirements
                        if (trackIndices.size() == 0 && lastTrackIndex > -1) {
                            // For example, if a group holds 480p then 720p and the minimum height
                            // is 1080, only index 1 is chosen. This is the last index in the
                            // group, not necessarily the best track.
                            trackIndices.add(Integer.valueOf(lastTrackIndex));
                        }
                        if (trackIndices.size() > 0) {
                            // groupIndex ties the override to this group, and the collected
                            // indices are passed through f_2.l.
                            overrides.add(new DefaultTrackSelector.SelectionOverride(groupIndex, f_2.l(trackIndices)));
                        }
                        groupIndex++;
                    }
                    if (overrides.size() > 0) {
                        downloadHelper.addTrackSelectionForSingleRenderer(periodIndex, rendererIndex, this.val$trackSelectorParameters, overrides);
                    }
                } else {
                    // Non-video renderers keep every track of every non-empty group.
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        ArrayList<Integer> trackIndices = new ArrayList<>();
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                            trackGroup.getFormat(trackIndex).toString();
                            trackIndices.add(Integer.valueOf(trackIndex));
                        }
                        if (trackIndices.size() > 0) {
                            overrides.add(new DefaultTrackSelector.SelectionOverride(groupIndex, f_2.l(trackIndices)));
                        }
                    }
                }
                // Runs for any renderer that produced overrides.
                if (overrides.size() > 0) {
                    downloadHelper.addTrackSelectionForSingleRenderer(periodIndex, rendererIndex, this.val$trackSelectorParameters, overrides);
                }
                rendererIndex++;
            }
        }
        // The Uri path serves as the request id, and no custom data is attached.
        DownloadRequest downloadRequest = downloadHelper.getDownloadRequest(this.val$uri.getPath(), null);
        Objects.toString(downloadRequest.streamKeys);
        // s_DownloadManager is a static field of Player_ExoPlayer, so every player instance queues
        // downloads on the same manager.
        Player_ExoPlayer.s_DownloadManager.addDownload(downloadRequest);
        // This comes after getDownloadRequest because the request is built from the helper's
        // selections.
        downloadHelper.release();
    }
}
