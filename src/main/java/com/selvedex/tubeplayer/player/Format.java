/*
 * Wraps an integer format id; the string constructor keeps the text before the first "/", so
 * "22/1280x720" gives 22. Equality compares only the id.
 */
package com.selvedex.tubeplayer.player;

public class Format {

   protected int mId;

   public Format(String pSiteFormatString) {
      mId = Integer.parseInt(pSiteFormatString.split("/")[0]);
   }

   public Format(int pId) {
      mId = pId;
   }

   public int getId() {
      return mId;
   }

   @Override
   public boolean equals(Object pObject) {
      return pObject instanceof Format
            && ((Format) pObject).mId == mId;
   }

}
