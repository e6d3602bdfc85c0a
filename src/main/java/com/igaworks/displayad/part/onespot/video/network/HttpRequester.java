/*
 * Runs network requests and local app-install checks on background threads and hands each result,
 * as an ApiResponse, to a callback on the main thread. request() first records the caller's
 * callback under the request type, then starts a worker chosen by that type: a GET, a POST, an
 * install check for a package name passed in, or an install check for a fixed package. Every
 * worker ends by calling dispatchResult, which posts to the main looper and looks the callback up
 * by type. A callback that is found is called once and then removed, so each request needs its own
 * registration.
 */
package com.igaworks.displayad.part.onespot.video.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpRequester {
   /**
    * Bound to the main looper, so every callback runs on the UI thread whichever worker thread
    * produced the result.
    */
   private static Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Keyed by request type in insertion order, with one callback per type. If two requests of one
    * type overlap, the second callback replaces the first. The first reply then goes to the second
    * callback and removes it, and the second reply finds no entry and is broadcast to every
    * callback still registered.
    */
   private LinkedHashMap<Integer, ResponseCallback> callbacks;
   private Context context;

   public HttpRequester(Context context) {
      this.context = context;
   }

   // Follows up to 5 http/https redirects by hand; returns null for a redirect that can't be followed.
   // A timeout is passed on, so the request reports it as failed.
   private InputStream openWithRedirects(URLConnection connection) throws SocketTimeoutException {
      InputStream stream = null;
      int redirectCount = 0;
      try {
         boolean redirected;
         do {
            // Automatic redirects are turned off so that 3xx responses reach the code below and
            // count against the hop limit.
            if (connection instanceof HttpURLConnection) {
               ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
            }

            // Any other exception ends the loop and returns the last stream obtained, which is
            // null if the first connection already failed.
            stream = connection.getInputStream();
            redirected = false;
            if (connection instanceof HttpURLConnection) {
               HttpURLConnection httpConnection = (HttpURLConnection) connection;
               int responseCode = httpConnection.getResponseCode();
               // Codes 300 to 307 count as redirects except 304 and 306, whose stream is returned
               // as it is.
               if (responseCode >= 300 && responseCode <= 307 && responseCode != 306 && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                  URL baseUrl = httpConnection.getURL();
                  String location = httpConnection.getHeaderField("Location");
                  URL target = null;
                  if (location != null) {
                     target = new URL(baseUrl, location);
                  }

                  httpConnection.disconnect();
                  // redirectCount goes from 0 to 4 before each hop, so at most 5 redirects are
                  // followed and a sixth returns null.
                  if (target != null && (target.getProtocol().equals("http") || target.getProtocol().equals("https"))
                        && redirectCount < 5) {
                     // The new connection uses URLConnection defaults, so it is fetched with GET
                     // and a POST body is not sent again.
                     connection = target.openConnection();
                     // Copies the caller's timeouts (3000 ms in both workers) so that every hop
                     // keeps the same limits.
                     connection.setConnectTimeout(httpConnection.getConnectTimeout());
                     connection.setReadTimeout(httpConnection.getReadTimeout());
                     ++redirectCount;
                     redirected = true;
                     // In a do-while, continue jumps to the condition, which is true here, so the
                     // loop opens the new connection.
                     continue;
                  }

                  // Reached for a redirect with no Location, a target that is not http or https,
                  // or the hop limit.
                  return null;
               }
            }
         } while (redirected);
      } catch (SocketTimeoutException e) {
         throw e;
      } catch (Exception e) {
         // the stream obtained so far is returned
      }

      return stream;
   }

   private void applyKeepAliveWorkaround() {
      // Build.VERSION.SDK is the API level as a string. Below Froyo (API 8) it turns off
      // keep-alive connection reuse for the whole process. It runs in the finally block of every
      // GET and POST.
      if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
         System.setProperty("http.keepAlive", "false");
      }
   }

   private void registerCallback(int requestType, ResponseCallback callback) {
      if (this.callbacks == null) {
         this.callbacks = new LinkedHashMap<>();
      }

      // drop the oldest entry once the map grows too large
      if (this.callbacks.size() > 15) {
         int oldestKey = this.callbacks.keySet().iterator().next();
         this.callbacks.remove(Integer.valueOf(oldestKey));
      }

      // Stores the callback unless that exact instance is already held for the type. A null
      // callback is stored as null, so the later lookup finds nothing and the result is broadcast.
      if (this.callbacks.get(requestType) == null || this.callbacks.get(requestType) != callback) {
         this.callbacks.put(requestType, callback);
      }
   }

   private void dispatchResult(final int requestType, final ApiResponse response) {
      try {
         // Recreated if it is ever null, so posting does not fail.
         if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
         }

         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               // If nothing was ever registered, the result is dropped.
               if (HttpRequester.this.callbacks != null) {
                  ResponseCallback callback = HttpRequester.this.callbacks.get(requestType);
                  if (callback == null) {
                     // no callback registered for this type: notify every registered one (a copy, as a
                     // callback may send a new request)
                     Iterator<ResponseCallback> iterator = new ArrayList<>(HttpRequester.this.callbacks.values()).iterator();
                     while (iterator.hasNext()) {
                        iterator.next().onResponse(requestType, response);
                     }
                  } else {
                     callback.onResponse(requestType, response);
                     // One-shot: after this call the type has no callback until the next request
                     // registers one.
                     HttpRequester.this.callbacks.remove(Integer.valueOf(requestType));
                  }
               }
            }
         });
      } catch (Exception e) {
      }
   }

   public void request(int requestType, String url, String param, ResponseCallback callback) {
      // Registers before any worker starts, so a fast result cannot arrive before its callback is
      // stored.
      this.registerCallback(requestType, callback);
      switch (requestType) {
         case 0:
         case 1:
         case 3:
         case 4:
         case 5:
         case 6:
         case 8:
         case 9:
         case 10:
         case 11:
         case 13:
         case 14:
         case 15:
         case 16:
         case 20:
         case 21:
         case 23:
         case 28:
            (new HttpRequester.GetRequestThread(requestType, url + param)).start();
            break;
         case 24:
            (new HttpRequester.GetRequestThread(23, url + param)).start();
            break;
         case 2:
         case 22:
            (new HttpRequester.SchemaCheckThread(this.context, requestType, url, param)).start();
            break;
         case 7:
            (new HttpRequester.PackageCheckThread(this.context, 7)).start();
            break;
         case 12:
         case 18:
         case 19:
         case 29:
            (new HttpRequester.PostRequestThread(requestType, url, param)).start();
            break;
         // Unlisted types still leave a registered callback, which is only dropped when eviction
         // reaches it.
         default:
            break;
      }
   }

   public class PackageCheckThread extends Thread {
      private String packageName = "com.skt.skaf.A000Z00040";
      private Context context;
      private int callbackId;
      private boolean installed;

      public PackageCheckThread(Context context, int callbackId) {
         this.context = context;
         this.callbackId = callbackId;
         this.installed = false;
      }

      @Override
      public void run() {
         super.run();

         try {
            // getApplicationInfo throws when the package is absent, and the catch turns that into
            // false.
            this.context.getPackageManager().getApplicationInfo(this.packageName, 0);
            this.installed = true;
         } catch (Exception e) {
            this.installed = false;
         }

         ApiResponse response = new ApiResponse();
         response.setInstalled(this.installed);
         HttpRequester.this.dispatchResult(this.callbackId, response);
      }
   }

   public class SchemaCheckThread extends Thread {
      private String schema = "";
      private Context context;
      private int callbackId;
      private boolean installed;
      private boolean preMode;

      public SchemaCheckThread(Context context, int callbackId, String schema, String mode) {
         this.context = context;
         this.callbackId = callbackId;
         this.schema = schema;
         this.installed = false;
         // preMode is true only for the exact string "PRE" and is passed through to the response
         // unchanged.
         this.preMode = mode.equals("PRE");
      }

      @Override
      public void run() {
         super.run();
         // Reduces to: the name is non-null and not "default_schema". Otherwise installed stays
         // false and no lookup is made.
         if (this.schema != null && (this.schema == null || !this.schema.equals("default_schema"))) {
            try {
               this.context.getPackageManager().getApplicationInfo(this.schema, 0);
               this.installed = true;
            } catch (Exception e) {
               this.installed = false;
            }
         }

         ApiResponse response = new ApiResponse();
         response.setInstalled(this.installed);
         response.setPreMode(this.preMode);
         HttpRequester.this.dispatchResult(this.callbackId, response);
      }
   }

   private class GetRequestThread extends Thread {
      private final String tag;
      private String responseBody;
      private String url;
      private String query;
      private int requestType;
      /**
       * Set only for timeouts. Any other error leaves failed false with an empty body, so callers
       * cannot tell it apart from an empty response.
       */
      private boolean failed;

      private GetRequestThread(int requestType, String url) {
         this.tag = "GetHttpRequestThread";
         this.responseBody = "";
         this.url = "";
         this.query = "";
         this.requestType = requestType;
         this.url = url;
         this.query = "";
         this.failed = false;
      }

      @Override
      public void run() {
         super.run();
         InputStream stream = null;
         HttpURLConnection connection = null;
         try {
            AdLogger.log(HttpRequester.this.context, "GetHttpRequestThread", "requestType = " + this.requestType, Log.DEBUG);
            AdLogger.log(HttpRequester.this.context, "GetHttpRequestThread", "url = " + this.url, Log.DEBUG);
            // A malformed URL throws here and lands in the generic catch, so the response has
            // failed false and an empty body.
            connection = (HttpURLConnection) (new URL(this.url)).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setReadTimeout(3000);
            connection.setConnectTimeout(3000);
            // A SocketTimeoutException from the redirect helper is rethrown there and caught
            // below, which sets failed.
            stream = HttpRequester.this.openWithRedirects(connection);
            if (stream != null) {
               StringBuilder builder = new StringBuilder();
               BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
               // readLine drops line terminators, so a multi-line body is joined with no newlines
               // between lines.
               while (true) {
                  String line = reader.readLine();
                  if (line == null) {
                     break;
                  }
                  builder.append(line);
               }

               this.responseBody = builder.toString();
               AdLogger.log(HttpRequester.this.context, "IGAW_QA", "httpResponseString: " + this.responseBody, Log.DEBUG);
            }
         } catch (SocketTimeoutException e) {
            this.failed = true;
         } catch (ConnectTimeoutException e) {
            this.failed = true;
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }

            // Runs after the stream is closed and before disconnect, on success and on error
            // alike.
            HttpRequester.this.applyKeepAliveWorkaround();
            if (connection != null) {
               connection.disconnect();
            }
         }

         // Built after the finally block, so a response is dispatched even when the request threw.
         ApiResponse response = new ApiResponse();
         response.setFailed(this.failed);
         response.setResponseData(this.responseBody);
         if (this.query != null && this.query.length() > 0) {
            response.setQuery(this.query);
         }

         HttpRequester.this.dispatchResult(this.requestType, response);
      }
   }

   public class PostRequestThread extends Thread {
      private final String tag;
      private String responseBody;
      private String url;
      private int requestType;
      private boolean failed;
      private String q;

      public PostRequestThread(int requestType, String url, String q) {
         this.tag = "PostHttpRequestThread";
         this.responseBody = "";
         this.url = "";
         this.requestType = requestType;
         this.url = url;
         this.failed = false;
         this.q = q;
      }

      @Override
      public void run() {
         super.run();
         InputStream stream = null;
         HttpURLConnection connection = null;
         try {
            AdLogger.log(HttpRequester.this.context, "PostHttpRequestThread", "url = " + this.url, Log.DEBUG);
            AdLogger.log(HttpRequester.this.context, "PostHttpRequestThread", "q = " + this.q, Log.DEBUG);
            connection = (HttpURLConnection) (new URL(this.url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setReadTimeout(3000);
            connection.setConnectTimeout(3000);
            // q is written as it is, with no URL encoding here, so the caller must pass an already
            // encoded value.
            String body = "q=" + this.q;
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(body);
            writer.flush();
            // The body must be fully written and closed before the response stream is requested,
            // or the request is not complete.
            writer.close();
            outputStream.close();
            // Getting the input stream sends the request and reads the status, and any redirect is
            // then fetched as GET.
            stream = HttpRequester.this.openWithRedirects(connection);
            if (stream != null) {
               StringBuilder builder = new StringBuilder();
               BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
               while (true) {
                  String line = reader.readLine();
                  if (line == null) {
                     break;
                  }
                  builder.append(line);
               }

               this.responseBody = builder.toString();
               AdLogger.log(HttpRequester.this.context, "IGAW_QA", "httpResponseString: " + this.responseBody, Log.DEBUG);
            }
         } catch (SocketTimeoutException e) {
            this.failed = true;
            e.printStackTrace();
         } catch (ConnectTimeoutException e) {
            this.failed = true;
            e.printStackTrace();
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }

            HttpRequester.this.applyKeepAliveWorkaround();
            if (connection != null) {
               connection.disconnect();
            }
         }

         ApiResponse response = new ApiResponse();
         response.setFailed(this.failed);
         response.setResponseData(this.responseBody);
         // Unlike the GET worker, this response never carries a query.
         HttpRequester.this.dispatchResult(this.requestType, response);
      }
   }
}
