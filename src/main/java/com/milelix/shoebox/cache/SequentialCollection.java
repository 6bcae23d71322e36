/*
 * Five independent exclusion flags, fixed at construction. The package-private constructor means
 * only classes in the cache package create these sets, and isSmart always answers true for them.
 */
package com.milelix.shoebox.cache;

/**
 * A set of the device's own videos. Its list is not queried from the server: the photo cache
 * builds it through VideoUtils.getFilteredVideos, which leaves out the categories flagged here.
 */
public final class SequentialCollection extends PhotoSet
{
  public final boolean skipUploaded;
  public final boolean skipPending;
  public final boolean skipBlacklisted;
  public final boolean skipFailed;
  public final boolean skipTooLong;

  SequentialCollection(boolean skipUploaded, boolean skipPending, boolean skipBlacklisted, boolean skipFailed, boolean skipTooLong)
  {
    this.skipUploaded = skipUploaded;
    this.skipPending = skipPending;
    this.skipBlacklisted = skipBlacklisted;
    this.skipFailed = skipFailed;
    this.skipTooLong = skipTooLong;
  }

  @Override
  public final boolean isSmart()
  {
    return true;
  }
}
