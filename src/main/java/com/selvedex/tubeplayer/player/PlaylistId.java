/*
 * Passes the given id string unchanged to the YouTubeId constructor.
 */
package com.selvedex.tubeplayer.player;

public class PlaylistId extends YouTubeId {

   public PlaylistId(String pId) {
      super(pId);
   }

}
