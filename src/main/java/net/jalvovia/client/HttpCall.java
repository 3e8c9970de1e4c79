/*
 * Declares the operations on one HTTP exchange: sending the request and writing its body, building
 * the response and reading its body, finishing or cancelling, and reaching the connection handle.
 */
package net.jalvovia.client;

import http.Request;
import http.Response;

import app.buffer.ResponseBody;
import app.buffer.BodySink;

import connection.ConnectionHandle;

public interface HttpCall {
   void prepare();

   void send(Request request);

   void finish();

   void cancel();

   long contentLength(Response response);

   BodySink openSink(Request request, long contentLength);

   ResponseBody openBody(Response response);

   Response.Builder openResponseBuilder(boolean expectContinue);

   ConnectionHandle connectionHandle();
}
