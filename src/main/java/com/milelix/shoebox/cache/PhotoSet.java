/*
 * Keeps one photo set's ordered list of photo keys and fans out cache events to the set's own
 * listeners. Three tables stay in step: keysByPosition maps positions to keys, indexByKey maps
 * keys back to positions, and knownKeys filters events for photos this set holds. putPhoto adds to
 * all three, and removePhoto removes from all three and closes the gap. A PhotoCache attached
 * through setSource delivers events, and most of them are dropped unless their set key or photo
 * key belongs here.
 */
package com.milelix.shoebox.cache;

import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

public class PhotoSet
  implements PhotoCache.PhotoCacheListener
{
  /**
   * Order in which pickRandomPhoto looks for a candidate the source already holds, largest size
   * first.
   */
  private final PhotoSize[] preferredSizes = { PhotoSize.FULLSCREEN, PhotoSize.LARGE, PhotoSize.MEDIUM };
  public String basePath;
  public String cachedPhotoKey;
  public String dateFormatPattern;
  /**
   * Expected number of photos; -1 means unknown, and then removal and cover picking fall back to
   * the loaded positions.
   */
  public int total;
  public boolean visible;
  public ReasonPick source;
  public List<NameValuePair> queryParams;
  public SimpleDateFormat dateFormat;
  public String key;
  public HashSet<String> knownKeys;
  private String title;
  private String subtitle;
  private HashMap<String, Integer> indexByKey;
  boolean reversed;
  private PhotoCache photoSource;
  /**
   * Maps position to photo key; positions can be sparse, and writes lock this array rather than
   * the set.
   */
  private final SparseArray<String> keysByPosition = new SparseArray(200);
  private ArrayList<PhotoSetListener> listeners = new ArrayList();
  /**
   * Reused by every formatDate call; it is created only when a date format exists.
   */
  private Date scratchDate;
  private MediaItem defaultPhoto;
  
  PhotoSet() {}
  
  final void initialize(String key, String title, String basePath, String subtitle, String dateFormat, List<NameValuePair> queryParams, ReasonPick source, int total)
  {
    this.key = key;
    this.title = title;
    this.basePath = basePath;
    this.subtitle = subtitle;
    this.queryParams = queryParams;
    this.total = total;
    defaultPhoto = null;
    this.source = source;
    try
    {
      // For example, "%B %Y" becomes "MMMM yyyy", which is then shortened to "MMM yyyy", while "%e
      // %B" becomes "dd MMMM" and is kept.
      dateFormatPattern = normalizeDateFormat(dateFormat);
      if ("MMMM yyyy".equals(dateFormatPattern)) {
        dateFormatPattern = "MMM yyyy";
      }
      SimpleDateFormat tmpTernaryOp = null;
      if (dateFormatPattern != null) {
        tmpTernaryOp = new SimpleDateFormat(dateFormatPattern, Locale.getDefault());
      }
      this.dateFormat = tmpTernaryOp;
    }
    catch (Exception ex)
    {
      // A pattern that SimpleDateFormat rejects falls back to "MMM yyyy".
      if (dateFormat != null) {
        this.dateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
      }
    }
    if (this.dateFormat != null) {
      scratchDate = new Date();
    }
    int initialSize = 200;
    // Caps the initial capacity of both lookup tables at 200 and uses 200 when total is unknown;
    // for example, total 40 gives 40.
    if (total >= 0) {
      initialSize = Math.min(200, total);
    }
    knownKeys = new HashSet(initialSize);
    indexByKey = new HashMap(initialSize);
    if (defaultPhoto != null) {
      knownKeys.add(defaultPhoto.key);
    }
  }
  
  public final String getKey()
  {
    return key;
  }
  
  public final String getTitle()
  {
    // Without a title, total 42 gives "42 Photos".
    return title != null ? title : total + " Photos";
  }
  
  public final String formatDate(long timestamp)
  {
    if (dateFormat != null)
    {
      scratchDate.setTime(timestamp);
      return dateFormat.format(scratchDate);
    }
    return null;
  }
  
  public final boolean isDateOrder()
  {
    if (queryParams == null) {
      return false;
    }
    // True only for exactly two parameters, each named month_day or order; the values of the
    // parameters are not checked.
    if (queryParams.size() != 2) {
      return false;
    }
    for (NameValuePair param : queryParams)
    {
      String name = param.getName();
      if ((!name.equals("month_day")) && (!name.equals("order"))) {
        return false;
      }
    }
    return true;
  }
  
  public final boolean isRandomOrder()
  {
    if (queryParams == null) {
      return false;
    }
    for (NameValuePair param : queryParams) {
      // The first order parameter decides, and later ones are never reached.
      if (param.getName().equals("order")) {
        return param.getValue().equals("random");
      }
    }
    return false;
  }
  
  public final boolean isDuplicate()
  {
    if (queryParams == null) {
      return false;
    }
    for (NameValuePair param : queryParams) {
      if (param.getName().equals("dupe_of_key")) {
        return true;
      }
    }
    return false;
  }
  
  public final boolean contains(String key)
  {
    // Both tables must hold the key, so indexOf returns -1 for a key that is in only one of them.
    return (knownKeys.contains(key)) && (indexByKey.containsKey(key));
  }
  
  public final int indexOf(String key)
  {
    if (!contains(key)) {
      return -1;
    }
    Integer index = (Integer)indexByKey.get(key);
    return index != null ? index.intValue() : -1;
  }
  
  public final boolean isFull()
  {
    // With total -1 this is never true.
    return (hasPhotos()) && (total == keysByPosition.size());
  }
  
  public final boolean hasPhotos()
  {
    return keysByPosition.size() > 0;
  }
  
  public final String getPhotoKey(int index)
  {
    return (String)keysByPosition.get(index);
  }
  
  public final String[] getPhotoKeys()
  {
    // Looks up positions 0 to size-1 by number, so loaded positions 0, 1 and 5 yield the keys at 0
    // and 1 and null at 2.
    int from = 0;int to = keysByPosition.size() - 1;
    int numItems = to - from + 1;
    if (numItems <= 0) {
      return new String[0];
    }
    String[] res = new String[numItems];
    for (int i = 0; i < numItems; i++) {
      res[i] = ((String)keysByPosition.get(from + i));
    }
    return res;
  }
  
  public final void setSource(PhotoCache source)
  {
    // Moves this set's listener registration from the old source to the new one; passing the same
    // source again does nothing, and null detaches.
    if (photoSource == source) {
      return;
    }
    if (photoSource != null) {
      photoSource.removeListener(this);
    }
    photoSource = source;
    if (photoSource != null) {
      photoSource.addListener(this);
    }
  }
  
  public final void shrinkTo(int desiredSize)
  {
    shrinkTotal(desiredSize, true);
  }
  
  public final void growTo(int desiredSize)
  {
    growTotal(desiredSize, true);
  }
  
  /**
   * Only lowers total, just as growTotal only raises it; shrinkTo and growTo always notify, while
   * these two let the caller skip onTotalChanged.
   */
  public final void shrinkTotal(int desiredSize, boolean notifyListeners)
  {
    if (desiredSize < total)
    {
      total = desiredSize;
      if (notifyListeners) {
        notifyTotalChanged();
      }
    }
  }
  
  public final void growTotal(int desiredSize, boolean notifyListeners)
  {
    if (desiredSize > total)
    {
      total = desiredSize;
      if (notifyListeners) {
        notifyTotalChanged();
      }
    }
  }
  
  /**
   * Detaches from the source so no more cache events arrive, then drops all set listeners; the
   * photo tables are left as they are.
   */
  public final void clear()
  {
    setSource(null);
    synchronized (this)
    {
      listeners.clear();
    }
  }
  
  public final void addListener(PhotoSetListener listener)
  {
    synchronized (this)
    {
      if (listeners.contains(listener)) {
        return;
      }
      listeners.add(listener);
    }
  }
  
  public final void removeListener(PhotoSetListener listener)
  {
    synchronized (this)
    {
      if (listeners.contains(listener)) {
        listeners.remove(listener);
      }
    }
  }
  
  public boolean isSmart()
  {
    return false;
  }
  
  public boolean isAlbum()
  {
    return false;
  }
  
  @Override
  public void onStartTransaction(String setKey)
  {
    // initialize must have run with a non-null key before any event arrives, because key.equals is
    // called on it.
    if (!key.equals(setKey)) {
      return;
    }
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onTransactionStarted(key);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  @Override
  public void onEndTransaction(String setKey)
  {
    if (!key.equals(setKey)) {
      return;
    }
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onTransactionEnded(key);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  @Override
  public void onPhotoMetadata(String setKey, int position, String photoKey)
  {
    if (!key.equals(setKey)) {
      return;
    }
    // Stores the key only when this position does not already hold it, but listeners hear about
    // the metadata either way.
    String curKey = (String)keysByPosition.get(position);
    if ((!knownKeys.contains(photoKey)) || (curKey == null) || (!curKey.equals(photoKey))) {
      putPhoto(setKey, position, photoKey);
    }
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onPhotoMetadataChanged(key, position, photoKey);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  @Override
  public void onPhotoAvailable(String photoKey, PhotoSize photoSize)
  {
    // Filtered by photo key instead of set key, because availability events name only the photo.
    if (!knownKeys.contains(photoKey)) {
      return;
    }
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onPhotoReady(key, photoKey, photoSize);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  public final void putPhoto(String setKey, int position, String photoKey)
  {
    if (!key.equals(setKey)) {
      return;
    }
    String curKey = (String)keysByPosition.get(position);
    if ((knownKeys.contains(photoKey)) && (curKey != null) && (curKey.equals(photoKey))) {
      return;
    }
    synchronized (keysByPosition)
    {
      // SparseArray.append falls back to an ordinary put when the position is not past the largest
      // one, so out-of-order positions still land correctly; notifyChanged then also takes the
      // set's monitor inside this lock.
      keysByPosition.append(position, photoKey);
      knownKeys.add(photoKey);
      indexByKey.put(photoKey, Integer.valueOf(position));
      notifyChanged();
    }
  }
  
  @Override
  public void onPhotoDelete(String photoKey, boolean allPhotosWithKey)
  {
    if (!knownKeys.contains(photoKey)) {
      return;
    }
    if (allPhotosWithKey)
    {
      // removePhoto searches by value, so the loop keeps removing until no position holds the key,
      // and each returned index is then reported through notifyPhotoAdded; for example, a key at
      // positions 1 and 3 yields 1, then 2, because the first removal shifts the second copy down.
      List<Integer> affectedIndexes = new LinkedList();
      int i;
      while ((i = removePhoto(photoKey)) != -1) {
        affectedIndexes.add(Integer.valueOf(i));
      }
      for (Integer index : affectedIndexes) {
        notifyPhotoAdded(index.intValue(), photoKey);
      }
    }
    else
    {
      // Without allPhotosWithKey nothing is removed, and listeners only get status 0.
      notifyStatusChanged(0);
    }
  }
  
  @Override
  public void onPhotoRemove(String photoKey, boolean add)
  {
    // isAlbum is false in this class, so only an overriding subclass that is also the set
    // ShoeboxData.getNextSet returns gets past this check.
    if ((!isAlbum()) || (this != ShoeboxData.getNextSet())) {
      return;
    }
    if (!knownKeys.contains(photoKey)) {
      return;
    }
    int i;
    if (add) {
      // With add true, the key's lowest position is removed and its old index reported; with add
      // false, nothing is removed and status 2 is sent.
      if ((i = removePhoto(photoKey)) != -1) {
        synchronized (this)
        {
          for (PhotoSetListener listener : listeners) {
            try
            {
              listener.onPhotoRemoved(key, i, photoKey);
            }
            catch (Exception ignored) {}
          }
        }
      }
    } else {
      notifyStatusChanged(2);
    }
  }
  
  @Override
  public void onMultiDelete(String[] photoKeys, boolean update)
  {
    if (!update) {
      return;
    }
    // Only keys that were known and actually removed are reported, in one call; for example,
    // ["a","b","c"] with only a and c held reports ["a","c"], and nothing is sent if none match.
    List<String> affectedKeys = new LinkedList();
    for (String key : photoKeys) {
      if ((knownKeys.contains(key)) && (removePhoto(key) != -1)) {
        affectedKeys.add(key);
      }
    }
    if (affectedKeys.size() > 0)
    {
      photoKeys = (String[])affectedKeys.toArray(new String[affectedKeys.size()]);
      notifyMultiDeleted(photoKeys);
    }
  }
  
  @Override
  public void onPrefetchDone(String setKey)
  {
    if (!key.equals(setKey)) {
      return;
    }
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onPrefetchFinished(setKey);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Every notifier has this shape: listeners are walked under the set's monitor, which addListener
   * and removeListener also take, and an exception from one listener is swallowed so the rest
   * still run.
   */
  private void notifyChanged()
  {
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onChanged(key);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  private void notifyPhotoAdded(int position, String photoKey)
  {
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onPhotoAdded(key, position, photoKey);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  private void notifyStatusChanged(int status)
  {
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onStatusChanged(key, status);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  private void notifyMultiDeleted(String[] keys)
  {
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onPhotosRemoved(key, keys);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  private void notifyTotalChanged()
  {
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onTotalChanged(key);
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  // Turns strftime-style placeholders into SimpleDateFormat patterns
  private static String normalizeDateFormat(String dateFormat)
  {
    return dateFormat != null ? dateFormat.replace("%B", "MMMM").replace("%e", "dd").replace("%Y", "yyyy") : null;
  }
  
  public final boolean hasCover()
  {
    return cachedPhotoKey != null;
  }
  
  public final String pickRandomPhoto()
  {
    // A chosen cover is kept in cachedPhotoKey and returned on every later call until removePhoto
    // clears it.
    if (hasCover()) {
      return cachedPhotoKey;
    }
    if (defaultPhoto != null)
    {
      cachedPhotoKey = defaultPhoto.key;
      return cachedPhotoKey;
    }
    // With total unknown, the cover is simply the photo at position 0, or null.
    if (total == -1) {
      return (String)keysByPosition.get(0, null);
    }
    // Takes the first min(total, 6) positions, and unloaded ones stay null; for example, total 4
    // gives 4 picks and total 50 gives 6.
    int numPicks = Math.max(0, Math.min(total, 6));
    String[] picks = new String[numPicks];
    for (int i = 0; i < numPicks; i++) {
      picks[i] = getPhotoKey(i);
    }
    // Shuffles by swapping each slot, from the last down, with a random earlier slot, since
    // Math.random()*i is always below i.
    for (int i = numPicks - 1; i > 0; i--)
    {
      int otherIdx = (int)(Math.random() * i);
      String t = picks[i];
      picks[i] = picks[otherIdx];
      picks[otherIdx] = t;
    }
    // Prefer a photo that is already cached in a large size
    for (PhotoSize photoSize : preferredSizes)
    {
      // Tries FULLSCREEN across all picks before LARGE and then MEDIUM; if no pick is held in any
      // of them, the first non-null pick is used.
      String key = findPhotoForSize(picks, photoSize);
      if (key != null)
      {
        cachedPhotoKey = key;
        return cachedPhotoKey;
      }
    }
    String[] candidates;
    int i = (candidates = picks).length;
    for (int j = 0; j < i; j++)
    {
      String key = candidates[j];
      if (key != null)
      {
        cachedPhotoKey = key;
        return cachedPhotoKey;
      }
    }
    return null;
  }
  
  /**
   * Needs photoSource set through setSource whenever a pick is non-null, because each key is
   * checked with hasPhoto.
   */
  private String findPhotoForSize(String[] photoKeys, PhotoSize photoSize)
  {
    String[] candidates;
    int i = (candidates = photoKeys).length;
    for (int j = 0; j < i; j++)
    {
      String key = candidates[j];
      if ((key != null) && (photoSource.hasPhoto(key, photoSize))) {
        return key;
      }
    }
    return null;
  }
  
  private int removePhoto(String key)
  {
    synchronized (keysByPosition)
    {
      // The position key of the matching entry is used as the index.
      int index = -1;
      int i = 0;
      int len = keysByPosition.size();
      for (; i < len; i++) {
        // Scans in ascending position order, so the lowest position holding the key is the one
        // removed.
        if (key.equals(keysByPosition.valueAt(i)))
        {
          index = keysByPosition.keyAt(i);
          break;
        }
      }
      if (index == -1) {
        return -1;
      }
      // The shift runs up to total when total is known, otherwise to one past the last loaded
      // position; for example, positions 0 to 4 with total -1 give end 5.
      int end = total >= 0 ? total : keysByPosition.keyAt(keysByPosition.size() - 1) + 1;
      keysByPosition.remove(index);
      knownKeys.remove(key);
      indexByKey.remove(key);
      
      // Shift the following photos down by one position
      for (i = index + 1; i < end; i++)
      {
        // Example: with 0:a 1:b 2:c and total 3, removing b moves c to 1, removes position 2 and
        // lowers total to 2.
        String curKey = (String)keysByPosition.get(i);
        keysByPosition.put(i - 1, curKey);
        indexByKey.put(curKey, Integer.valueOf(i - 1));
      }
      // Removes the last slot, whose key the shift has already copied one position down.
      keysByPosition.remove(end - 1);
      if (total >= 0) {
        total -= 1;
      }
      if ((defaultPhoto != null) && (key.equals(defaultPhoto.key))) {
        defaultPhoto = null;
      }
      // Losing the cover triggers a fresh pick among the remaining photos.
      if (key.equals(cachedPhotoKey))
      {
        cachedPhotoKey = null;
        pickRandomPhoto();
      }
      // Returns the position the key held before the shift.
      return index;
    }
  }
  
  @Override
  public void onApiError(int error)
  {
    synchronized (this)
    {
      for (PhotoSetListener listener : listeners) {}
    }
  }
  
  @Override
  public void onApiCacheReady()
  {
    synchronized (this)
    {
      // Forwarded to every listener without any check on set or photo key.
      for (PhotoSetListener listener : listeners) {
        try
        {
          listener.onApiCacheLoaded();
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Gives empty implementations of every PhotoSetListener callback, so a subclass overrides only
   * the ones it needs.
   */
  public static class PhotoSetListenerAdapter
    implements PhotoSet.PhotoSetListener
  {
    @Override
    public void onTotalChanged(String setKey) {}
    
    @Override
    public void onStatusChanged(String setKey, int status) {}
    
    @Override
    public void onPrefetchFinished(String setKey) {}
    
    @Override
    public void onPhotoRemoved(String setKey, int position, String key) {}
    
    @Override
    public void onPhotoMetadataChanged(String setKey, int position, String key) {}
    
    @Override
    public void onPhotoReady(String setKey, String key, PhotoSize photoSize) {}
    
    @Override
    public void onPhotoAdded(String setKey, int position, String key) {}
    
    @Override
    public void onPhotosRemoved(String setKey, String[] keys) {}
    
    @Override
    public void onTransactionEnded(String setKey) {}
    
    @Override
    public void onTransactionStarted(String setKey) {}
    
    @Override
    public void onChanged(String setKey) {}
    
    @Override
    public void onApiCacheLoaded() {}
  }
  
  /**
   * Each callback except onApiCacheLoaded receives the set's key.
   */
  public static abstract interface PhotoSetListener
  {
    public abstract void onChanged(String setKey);
    
    public abstract void onStatusChanged(String setKey, int status);
    
    public abstract void onPhotoAdded(String setKey, int position, String key);
    
    public abstract void onPhotoMetadataChanged(String setKey, int position, String key);
    
    public abstract void onPhotoReady(String setKey, String key, PhotoSize photoSize);
    
    public abstract void onPhotoRemoved(String setKey, int position, String key);
    
    public abstract void onPhotosRemoved(String setKey, String[] keys);
    
    public abstract void onTotalChanged(String setKey);
    
    public abstract void onTransactionStarted(String setKey);
    
    public abstract void onTransactionEnded(String setKey);
    
    public abstract void onPrefetchFinished(String setKey);
    
    public abstract void onApiCacheLoaded();
  }
}
