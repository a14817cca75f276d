package com.selvedex.tubeplayer.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the stream URL of a video from the service's video info.
 */
public class YouTubeUtility {

   private static final String VIDEO_INFO_URL = "http://www.youtube.com/get_video_info?video_id=";

   /**
    * Formats from best to worst; a fallback takes the first offered format after the asked one.
    */
   private static final List<Format> QUALITY_ORDER = Arrays.asList(new Format(37), new Format(22),
         new Format(18), new Format(36), new Format(17));

   /**
    * Returns the stream URL of the asked format, or with pFallback of the best offered format
    * below it; null when none is offered or the video info reports a failure.
    */
   public static String calculateYouTubeUrl(String pYouTubeFmtQuality, boolean pFallback,
         String pYouTubeVideoId) throws IOException {
      Map<String, String> lInfo = parseForm(download(VIDEO_INFO_URL
            + URLEncoder.encode(pYouTubeVideoId, "UTF-8")));
      if (!"ok".equals(lInfo.get("status")) || lInfo.get("fmt_list") == null
            || lInfo.get("url_encoded_fmt_stream_map") == null) {
         return null;
      }
      List<Format> lFormats = new ArrayList<Format>();
      for (String lFormat : lInfo.get("fmt_list").split(",")) {
         lFormats.add(new Format(lFormat));
      }
      Map<Integer, String> lUrls = new HashMap<Integer, String>();
      for (String lEntry : lInfo.get("url_encoded_fmt_stream_map").split(",")) {
         Map<String, String> lStream = parseForm(lEntry);
         if (lStream.get("itag") != null && lStream.get("url") != null) {
            lUrls.put(Integer.parseInt(lStream.get("itag")), lStream.get("url"));
         }
      }

      Format lWanted = new Format(Integer.parseInt(pYouTubeFmtQuality));
      if (lFormats.contains(lWanted)) {
         return lUrls.get(lWanted.getId());
      }
      if (pFallback) {
         int lStart = QUALITY_ORDER.indexOf(lWanted);
         for (int i = lStart + 1; lStart >= 0 && i < QUALITY_ORDER.size(); i++) {
            if (lFormats.contains(QUALITY_ORDER.get(i))) {
               return lUrls.get(QUALITY_ORDER.get(i).getId());
            }
         }
      }
      return null;
   }

   private static String download(String pUrl) throws IOException {
      HttpURLConnection lConnection = (HttpURLConnection) new URL(pUrl).openConnection();
      try {
         InputStream lInput = lConnection.getInputStream();
         ByteArrayOutputStream lOutput = new ByteArrayOutputStream();
         byte[] lBuffer = new byte[4096];
         int lCount;
         while ((lCount = lInput.read(lBuffer)) != -1) {
            lOutput.write(lBuffer, 0, lCount);
         }
         return lOutput.toString("UTF-8");
      } finally {
         lConnection.disconnect();
      }
   }

   /**
    * Splits a form-encoded string such as "a=1&b=x%2Cy" into its decoded fields.
    */
   private static Map<String, String> parseForm(String pForm) throws UnsupportedEncodingException {
      Map<String, String> lFields = new HashMap<String, String>();
      for (String lPair : pForm.split("&")) {
         int lEquals = lPair.indexOf('=');
         if (lEquals > 0) {
            lFields.put(URLDecoder.decode(lPair.substring(0, lEquals), "UTF-8"),
                  URLDecoder.decode(lPair.substring(lEquals + 1), "UTF-8"));
         }
      }
      return lFields;
   }
}
