/*
 * Streams the video at the url passed by go into a VideoView and starts playback straight away.
 */
package com.pelsaro.and.vote.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;

/**
 * Plays the video at the "url" extra, with the system playback controls.
 */
public class PlayMp4 extends BaseActivity {

  /**
   * Callers use this so the extra is always stored under the key that onCreate reads.
   */
  public static void go(Activity activity, String url) {
    Intent intent = new Intent(activity, PlayMp4.class);
    intent.putExtra("url", url);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.common_play_mp4);
    setActionBarTitle("教学视频");

    VideoView vv = (VideoView) findViewById(R.id.common_play_mp4_vv);
    MediaController mc = new MediaController(this);
    // Anchoring places the playback controls over the video view.
    mc.setAnchorView(vv);
    vv.setMediaController(mc);
    // A missing extra makes Uri.parse throw, so the screen must be opened with a url.
    vv.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
    vv.start();
  }
}
