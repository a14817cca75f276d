package com.selvedex.tubeplayer.player;

/**
 * Holds the id string of a video or a playlist.
 */
public class YouTubeId {

   protected String mId;

   public YouTubeId(String pId) {
      mId = pId;
   }

}
