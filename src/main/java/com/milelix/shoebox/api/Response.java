/*
 * Holds a status code and the raw body bytes of a reply.
 */
package com.milelix.shoebox.api;

public final class Response {
   public int    statusCode;
   public byte[] body;

   public Response (int status, byte[] data) {
      this.statusCode = status;
      this.body = data;
   }
}
