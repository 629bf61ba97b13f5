/*
 * Sends JSON requests to a bound plugin service over Messenger IPC and blocks the calling worker
 * thread until the reply arrives. call binds lazily on the main looper, and concurrent callers
 * share one CountDownLatch that onServiceConnected releases. Each request gets a sequence id and a
 * future in pending, which the main-thread receiver completes by matching the id in the reply. A
 * disconnect fails every waiting future; close unbinds and drops the messenger.
 */
package com.drabetec.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class PluginClient implements AutoCloseable {
  private final AtomicInteger sequence = new AtomicInteger();
  /**
   * Entries are removed either by the receiver or by call's finally block, so timed-out requests
   * do not stay in the map.
   */
  private final ConcurrentHashMap<Integer, CompletableFuture<Bundle>> pending = new ConcurrentHashMap<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile Messenger remote;
  private volatile boolean bound;
  private volatile CountDownLatch connected;
  private final Messenger receiver = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override public void handleMessage(Message message) {
      Bundle result = message.getData();
      // A reply whose id is no longer pending, for example after a timeout, is ignored.
      CompletableFuture<Bundle> waiting = pending.remove(result.getInt("id"));
      if (waiting != null) waiting.complete(result);
    }
  });
  private final ServiceConnection connection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      remote = new Messenger(service);
      // The latch is read once into a local, because call may replace the field at any time.
      CountDownLatch gate = connected;
      if (gate != null) gate.countDown();
    }
    @Override public void onBindingDied(ComponentName name) { onServiceDisconnected(name); }
    @Override public void onServiceDisconnected(ComponentName name) {
      remote = null;
      // Waiting calls fail at once instead of waiting out their 25 s timeout.
      for (CompletableFuture<Bundle> waiting : pending.values())
        waiting.completeExceptionally(new IllegalStateException("插件服务已断开"));
      pending.clear();
    }
  };
  private final Context context;

  PluginClient(Context context) {
    this.context = context;
  }

  JSONObject call(JSONObject request) throws Exception {
    // Binding is posted to the main looper and then awaited, so blocking the main thread here
    // would stall that bind until the wait timed out.
    if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("IPC cannot block UI");
    Messenger messenger = remote;
    if (messenger == null) {
      CountDownLatch waiting = new CountDownLatch(1);
      CountDownLatch gate;
      // A call that finds a connection under way waits for it instead of binding again.
      synchronized (this) {
        // An unreleased latch is reused; otherwise this caller's latch is installed, and gate ==
        // waiting marks this caller as the one that binds.
        gate = connected != null && connected.getCount() > 0 ? connected : (connected = waiting);
      }
      if (gate == waiting) main.post(() -> {
        try {
          // A binding without a live messenger is stale; drop it and bind again
          if (bound && remote == null) {
            context.unbindService(connection);
            bound = false;
          }
          if (!bound) {
            bound = context.bindService(new Intent().setComponent(new ComponentName(
                "com.drabetec.pluginhost", "com.drabetec.pluginhost.PluginService")), connection, Context.BIND_AUTO_CREATE);
            // After a successful bind, the latch is left for onServiceConnected to release.
            if (bound) return;
          } else if (remote == null) {
            return;
          }
          // Reached when the bind fails or a connection already exists, so waiters are released
          // without the full 8 s wait.
          waiting.countDown();
        } catch (Exception ignored) {
          waiting.countDown();
        }
      });
      // A timeout or failed bind is reported as the plugin service APK being absent. Releasing the
      // latch lets the next call bind again.
      if (!gate.await(8, TimeUnit.SECONDS) || (messenger = remote) == null) {
        // Releasing the latch lets other waiters continue; they also find remote null and fail.
        gate.countDown();
        throw new IllegalStateException("请先安装同版本憨豆插件服务APK");
      }
    }
    int id = sequence.incrementAndGet();
    CompletableFuture<Bundle> response = new CompletableFuture<>();
    pending.put(id, response);
    try {
      Bundle envelope = new Bundle();
      envelope.putInt("id", id);
      envelope.putString("request", request.toString());
      Message message = Message.obtain(null, 1);
      // The service sends its reply to receiver, which matches it to this request by id.
      message.replyTo = receiver;
      message.setData(envelope);
      messenger.send(message);
      Bundle result = response.get(25, TimeUnit.SECONDS);
      // A reply with an error key becomes an exception carrying that message; a reply with no
      // result parses as an empty object.
      if (result.containsKey("error")) throw new IllegalStateException(result.getString("error"));
      return new JSONObject(result.getString("result", "{}"));
    } catch (TimeoutException error) {
      throw new IllegalStateException("插件请求超时，请换源或稍后重试");
    } finally {
      pending.remove(id);
    }
  }

  @Override public void close() {
    if (bound) {
      context.unbindService(connection);
      bound = false;
    }
    remote = null;
  }
}
