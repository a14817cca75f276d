/*
 * Passes the given id string unchanged to the YouTubeId constructor.
 */
package com.selvedex.tubeplayer.player;

public class VideoId extends YouTubeId {

   public VideoId(String pId) {
      super(pId);
   }

}
