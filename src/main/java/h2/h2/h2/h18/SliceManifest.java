/*
 * Parses a download manifest into contiguous byte ranges, keeps per-slice progress flags, retry
 * counts and futures shared between threads, and writes the ranges back as JSON. Only segmentTo
 * and checksum are stored per slice; start, length and name are recomputed on load, so a save then
 * reload yields the same ranges.
 */
package h2.h2.h2.h18;

import com.transsion.http2.util.FileUtils;

import h2.h2.h2.ResponseFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 分片清单 .checksum.json
 * {"name","checksum","checksumAlgo","origin","shards":[{"segmentTo","checksum"}]}
 */
public class SliceManifest {
  public String name;
  public String md5;
  public String algo;
  public String key;
  public long totalSize;
  // 下载线程遍历时, 响应线程可能追加分片
  public final List<Slice> slices = new CopyOnWriteArrayList<>();
  public long downloaded;
  public boolean sizeReported;

  public SliceManifest(String json) throws JSONException {
    JSONObject object = new JSONObject(json);
    name = object.optString("name");
    md5 = object.optString("checksum");
    // Missing text fields become empty strings; only the algorithm defaults to MD5.
    algo = object.optString("checksumAlgo", "MD5");
    key = object.optString("origin");
    // Unlike the other keys, a missing shards array or segmentTo throws JSONException.
    JSONArray shards = object.getJSONArray("shards");
    long start = 0L;
    for (int i = 0; i < shards.length(); i++) {
      JSONObject shard = shards.getJSONObject(i);
      Slice slice = new Slice();
      // Locale.ENGLISH keeps ASCII digits, giving .tmp000, .tmp001 and so on.
      slice.name = String.format(Locale.ENGLISH, ".tmp%03d", i);
      // Each slice starts where the previous ended, e.g. segmentTo 100 then 250 gives 0–100 and
      // 100–250, lengths 100 and 150, total 250.
      slice.start = start;
      slice.end = shard.getLong("segmentTo");
      slice.length = slice.end - start;
      slice.md5 = shard.optString("checksum");
      slices.add(slice);
      start = slice.end;
    }
    // No shards gives totalSize 0.
    totalSize = start;
  }

  public int retryCount() {
    int count = 0;
    for (Slice slice : slices) {
      count += slice.retries.get();
    }
    return count;
  }

  public void save(String path) throws JSONException, IOException {
    JSONArray shards = new JSONArray();
    for (Slice slice : slices) {
      shards.put(new JSONObject().put("segmentTo", slice.end).put("checksum", slice.md5));
    }
    JSONObject object = new JSONObject().put("name", name).put("checksum", md5)
        .put("checksumAlgo", algo).put("origin", key).put("shards", shards);
    // Overwrites any existing file at path.
    FileUtils.write(path, object.toString().getBytes(Charset.forName("UTF-8")));
  }

  public static class Slice {
    public String name;
    public long start;
    public long end;
    public long length;
    public long offset;
    public String md5;
    public String path;
    public final AtomicBoolean done = new AtomicBoolean(false);
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicInteger retries = new AtomicInteger(0);
    /**
     * Volatile so another thread sees a newly set future.
     */
    public volatile ResponseFuture future;
  }
}
