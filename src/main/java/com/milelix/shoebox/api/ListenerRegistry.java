/*
 * Keeps one shared list of Listener objects and hands each batch of media updates to every
 * registered listener in the order they were added. Every method locks the same list, so another
 * thread's add or remove waits until a notification loop ends.
 */
package com.milelix.shoebox.api;

import com.milelix.shoebox.cache.MediaItem;

import java.util.LinkedList;
import java.util.List;

final class ListenerRegistry {
   private static final List<Listener> listeners = new LinkedList<Listener>();

   public static void addListener (Listener listener) {
      synchronized (listeners) {
         listeners.add(listener);
      }
   }

   public static void removeListener (Listener listener) {
      synchronized (listeners) {
         listeners.remove(listener);
      }
   }

   public static void notifyListeners (List<MediaItem>itemUpdates) {
      synchronized (listeners) {
         for (Listener listener : listeners) {
            listener.onMediaUpdate(itemUpdates);
         }
      }
   }
}
