package stubble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.altbeacon.beacon.BeaconManager;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the user's BLE key module (the Bluetooth LE key box in the car) under Robolectric's
 * Bluetooth shadows. It advertises its name and address to the phone's LE scan, offers GATT service
 * ffe0 with the data characteristic ffe1 (write + notify) and answers every frame the app writes:
 * 20-byte frames FF mode cmd [AES-128/ECB(seq + 15 bytes)] sum, mode 11 under the factory mask key,
 * 12 under the session key, 00 plain. It checks the sum and the password hash (0x33), makes a random
 * session key, echoes the sequence number, keeps lock/engine/trunk/door state, registers, pairings and
 * name, and reports the state in 0x69 status frames; a wrong password gets the refusal frame FF 01*19.
 * As the receiver of the connectionless key it decodes the phone's advertisement (company 0x0688).
 */
public class KeyModule {
  public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
  public static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
  static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public final String mac;
  public String name;
  private final byte[] mask;
  private byte[] secret;
  private byte[] session;
  public String firmware = "NT-1.0.7";

  // vehicle state
  public boolean locked = true, engine, trunk;
  public int doors, finds, volt = 124, fuel = 58, stopDelay;
  public long mileage = 12345;
  public final Map<String, String> registers = new TreeMap<>();
  public final Map<Integer, String> pairings = new TreeMap<>();
  /** Phone ids whose advertisements the module obeys. */
  public final Set<String> phones = new HashSet<>();
  /** Frames taken, as "cmd:body hex", in order; bad frames as "bad:frame". */
  public final List<String> log = Collections.synchronizedList(new ArrayList<>());
  /** When set, the module takes frames but answers none. */
  public volatile boolean silent;
  /** Out of range the module neither connects nor is heard. */
  public volatile boolean inRange = true;
  public int rssi = -55;
  /** Connections the phone has opened to the module. */
  public volatile int links;

  /** The phone's Bluetooth stack: GATT callbacks come in order on a thread of their own, as from the binder. */
  private final ExecutorService stack = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "gatt-binder");
    t.setDaemon(true);
    return t;
  });
  private final StringBuilder in = new StringBuilder();
  private final Map<Integer, String> pieces = new TreeMap<>();
  private final SecureRandom random = new SecureRandom();
  private BluetoothAdapter adapter;
  private BluetoothGatt gatt;
  private BluetoothGattCallback app;
  private int lastCounter = -1;
  private int statusSeq;

  /** A module with its advertised name, address, 16-byte factory mask key (hex) and password. */
  public KeyModule(String name, String mac, String maskHex, String password) {
    this.name = name;
    this.mac = mac;
    this.mask = hex(maskHex);
    this.secret = hash(password);
  }

  /** The 14-byte password hash the module keeps: "000000" is its factory value, ASCII zeros. */
  public static byte[] hash(String password) {
    if (password.equals("000000")) return "00000000000000".getBytes(StandardCharsets.US_ASCII);
    try {
      return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)), 14);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public synchronized boolean hasSession() {
    return session != null;
  }

  /** Powers up near the phone: Bluetooth on, the device known by address, connections answered here. */
  public KeyModule install(Context ctx) {
    adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice dev = device();
    shadowOf(dev).setName(name);
    shadowOf(dev).setGattConnectionInterceptor(this::onConnect);
    return this;
  }

  public BluetoothDevice device() {
    return adapter.getRemoteDevice(mac);
  }

  /** The advertisement: flags, complete name, 16-bit service ffe0. */
  public byte[] scanRecord() {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] n = name.getBytes(StandardCharsets.UTF_8);
    o.write(2); o.write(0x01); o.write(0x06);
    o.write(n.length + 1); o.write(0x09); o.write(n, 0, n.length);
    o.write(3); o.write(0x03); o.write(0xE0); o.write(0xFF);
    return o.toByteArray();
  }

  /**
   * A short burst of advertising (two events, as a scan reports a module advertising every ~100 ms)
   * heard by the phone's LE scan: stored with the LE scanner and delivered to the scan callback the
   * app registered with its beacon scanning library (whose scan service does not run under Robolectric).
   */
  public void advertise(Context ctx) {
    if (!inRange) return;
    shadowOf(device()).setName(name);
    ScanResult r = new ScanResult(device(), ScanRecord.parseFromBytes(scanRecord()), rssi, System.nanoTime());
    if (adapter.getBluetoothLeScanner() != null) shadowOf(adapter.getBluetoothLeScanner()).addScanResult(r);
    for (int i = 0; i < 2; i++)
      BeaconManager.getInstanceForApplication(ctx).getNonBeaconLeScanCallback().onNonBeaconLeScan(device(), rssi, scanRecord());
  }

  private void onConnect(BluetoothGatt g) {
    ShadowBluetoothGatt sg = shadowOf(g);
    BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(DATA,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
    s.addCharacteristic(ch);
    sg.addDiscoverableService(s);
    sg.allowCharacteristicNotification(ch);
    sg.setRssi(rssi);
    synchronized (this) {
      links++;
      gatt = g;
      app = sg.getGattCallback();
      session = null;
      in.setLength(0);
    }
    sg.setGattCallback(new Tap(app));
    if (inRange) stack.execute(() -> sg.notifyConnection(mac));
  }

  /** Goes out of range: the link drops and new connections wait. */
  public void dropLink() {
    inRange = false;
    BluetoothGatt g = gatt;
    if (g != null) stack.execute(() -> shadowOf(g).notifyDisconnection(mac));
  }

  public void setRssi(int v) {
    rssi = v;
    if (gatt != null) shadowOf(gatt).setRssi(v);
  }

  /** Link-side callbacks arrive later on the stack's thread; the written frames are taken here. */
  private class Tap extends BluetoothGattCallback {
    final BluetoothGattCallback to;

    Tap(BluetoothGattCallback to) {
      this.to = to;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
      if (state == BluetoothProfile.STATE_DISCONNECTED) {
        synchronized (KeyModule.this) {
          if (gatt == g) { gatt = null; session = null; }
        }
      }
      // a link change takes the stack some connection intervals
      stack.execute(() -> {
        sleep(50);
        to.onConnectionStateChange(g, status, state);
      });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      stack.execute(() -> to.onServicesDiscovered(g, status));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int v, int status) {
      stack.execute(() -> to.onReadRemoteRssi(g, v, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      stack.execute(() -> to.onDescriptorWrite(g, d, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      received(c.getValue());
      to.onCharacteristicWrite(g, c, status);
    }
  }

  synchronized void received(byte[] v) {
    in.append(hex(v));
    while (in.length() >= 4) {
      if (!in.substring(0, 2).equals("FF")) { in.delete(0, 2); continue; }
      if (in.length() < 40) return;
      String f = in.substring(0, 40);
      in.delete(0, 40);
      frame(hex(f));
    }
  }

  private void frame(byte[] f) {
    int mode = f[1] & 0xFF, cmd = f[2] & 0xFF;
    byte[] p = Arrays.copyOfRange(f, 3, 19);
    if (mode == 0x11) p = aes(mask, p, false);
    else if (mode == 0x12) p = session == null ? null : aes(session, p, false);
    else if (mode != 0) p = null;
    int sum = 0xFF + mode + cmd;
    if (p != null) for (byte b : p) sum += b & 0xFF;
    if (p == null || (sum & 0xFF) != (f[19] & 0xFF)) {
      log.add("bad:" + hex(f));
      return;
    }
    int seq = p[0] & 0xFF;
    byte[] b = Arrays.copyOfRange(p, 1, 16);
    log.add(String.format("%02X:%s", cmd, hex(b)));
    if (silent) return;
    switch (cmd) {
      case 0x33: auth(seq, b); break;
      case 0x12: control(b); reply(cmd, seq, b); status(); break;
      case 0x39: pke(b); reply(cmd, seq, b); status(); break;
      case 0x30: secret = Arrays.copyOfRange(b, 1, 15); reply(cmd, seq, new byte[] {b[0]}); break;
      case 0x37: rename(b); reply(cmd, seq, new byte[] {1}); break;
      case 0x38: reply(cmd, seq, pairing(b)); break;
      case 0xE0: passThrough(seq, b); break;
      default: break;
    }
  }

  private void auth(int seq, byte[] b) {
    boolean ok;
    byte[] given = Arrays.copyOfRange(b, 1, 15);
    if (b[0] == 1) ok = Arrays.equals(given, secret);
    else if (b[0] == 2) ok = Arrays.equals(given, Arrays.copyOf(mask, 14));
    else ok = b[0] == 3 && Arrays.equals(Arrays.copyOf(given, 7), Arrays.copyOf(secret, 7));
    if (!ok) {
      session = null;
      byte[] no = new byte[20];
      Arrays.fill(no, (byte) 1);
      no[0] = (byte) 0xFF;
      notify(no);
      return;
    }
    byte[] k = new byte[16];
    random.nextBytes(k);
    k[0] = (byte) seq;
    if (k[1] == 1) k[1] = 0;
    notify(build(0x11, 0x33, k, mask));
    session = k;
    status();
  }

  /** B0: unlock/start/trunk open group, B1: lock/stop/trunk close group, B2: find and stop flags, B3: stop delay of a start. */
  private void control(byte[] b) {
    switch (b[0]) {
      case 1: case 4: case 5: locked = false; break;
      case 2: case 3: case 7: engine = true; stopDelay = b[3] & 0xFF; break;
      case 8: trunk = true; break;
      default: break;
    }
    switch (b[1]) {
      case 1: case 4: case 5: case 7: locked = true; break;
      case 2: engine = false; locked = false; break;
      case 3: engine = false; break;
      case 8: trunk = false; break;
      default: break;
    }
    if ((b[2] & 0x01) != 0) finds++;
    if ((b[2] & 0x20) != 0) { engine = false; locked = true; }
    if ((b[2] & 0x40) != 0) { engine = false; finds++; }
  }

  /** Walk-away lock / approach unlock: BT1 marks them 0A/0B in B5, BT3 like 0x12 (01 in B1 locks, in B0 unlocks). */
  private void pke(byte[] b) {
    if (b[5] == 0x0A || (b[5] == 0 && b[1] == 1)) locked = true;
    else if (b[5] == 0x0B || b[0] == 1) locked = false;
  }

  private void rename(byte[] b) {
    int n = 1;
    while (n < b.length && b[n] != 0) n++;
    name = new String(b, 1, n - 1, StandardCharsets.US_ASCII);
    if (adapter != null) shadowOf(device()).setName(name);
  }

  /** 01 idx name pw: add, 02 idx: delete, 03: query (count and indexes), 04 pwhash: clear all if it matches. */
  private byte[] pairing(byte[] b) {
    int op = b[0];
    if (op == 1) pairings.put(b[1] & 0xFF, new String(b, 2, 3, StandardCharsets.US_ASCII));
    else if (op == 2) pairings.remove(b[1] & 0xFF);
    else if (op == 4) {
      String sent = hex(b).substring(4, 18), own = hex(secret).substring(0, 14);
      if (!sent.equals(own)) return new byte[] {4, 1};
      pairings.clear();
    }
    byte[] r = new byte[2 + pairings.size()];
    r[0] = (byte) op;
    r[1] = (byte) pairings.size();
    int i = 2;
    for (int k : pairings.keySet()) r[i++] = (byte) k;
    return r;
  }

  /** Pieces "total idx len data" joined to "EF len op ...": 57 write register, 52 read, 3F firmware. */
  private void passThrough(int seq, byte[] b) {
    int total = b[0] & 0xFF, idx = b[1] & 0xFF, len = b[2] & 0xFF;
    pieces.put(idx, hex(Arrays.copyOfRange(b, 3, 3 + Math.min(len, 12))));
    if (pieces.size() < total) return;
    StringBuilder all = new StringBuilder();
    for (String s : pieces.values()) all.append(s);
    pieces.clear();
    byte[] req = hex(all.toString());
    if ((req[0] & 0xFF) != 0xEF) return;
    int op = req[2] & 0xFF;
    String ans;
    if (op == 0x57) {
      String addr = hex(Arrays.copyOfRange(req, 3, 5));
      registers.put(addr, hex(Arrays.copyOfRange(req, 5, req.length)));
      ans = "57" + addr + registers.get(addr);
    } else if (op == 0x52) {
      String addr = hex(Arrays.copyOfRange(req, 3, 5));
      String v = registers.get(addr);
      ans = "52" + addr + (v == null ? "00000000000000000000000000000000" : v);
    } else if (op == 0x3F) {
      ans = "76" + hex(firmware.getBytes(StandardCharsets.US_ASCII));
    } else return;
    String out = String.format("EF%02X", ans.length() / 2) + ans;
    int n = (out.length() + 23) / 24;
    for (int i = 0; i < n; i++) {
      String part = out.substring(i * 24, Math.min(out.length(), i * 24 + 24));
      byte[] body = hex(String.format("%02X%02X%02X", n, i + 1, part.length() / 2) + part);
      notify(build(0, 0xE0, plain(seq, body), null));
    }
  }

  private void reply(int cmd, int seq, byte[] body) {
    notify(build(0x12, cmd, plain(seq, body), session));
  }

  /** Pushes a 0x69 status frame: M1 doors/trunk, M3 acc/eng/lock, M6 volt, M8 fuel, M9..12 mileage. */
  public synchronized void status() {
    if (session == null || silent) return;
    byte[] m = new byte[15];
    m[0] = 0x02;
    m[1] = (byte) (doors | (trunk ? 0x10 : 0));
    m[3] = (byte) ((engine ? 0x18 : 0) | (locked ? 0x20 : 0));
    m[6] = (byte) volt;
    m[8] = (byte) fuel;
    for (int i = 0; i < 4; i++) m[9 + i] = (byte) (mileage >> (24 - 8 * i));
    statusSeq = (statusSeq + 1) & 0xFF;
    notify(build(0x12, 0x69, plain(statusSeq, m), session));
  }

  private static byte[] plain(int seq, byte[] body) {
    byte[] p = new byte[16];
    p[0] = (byte) seq;
    System.arraycopy(body, 0, p, 1, Math.min(15, body.length));
    return p;
  }

  private static byte[] build(int mode, int cmd, byte[] p, byte[] key) {
    byte[] f = new byte[20];
    f[0] = (byte) 0xFF;
    f[1] = (byte) mode;
    f[2] = (byte) cmd;
    int sum = 0xFF + mode + cmd;
    for (byte b : p) sum += b & 0xFF;
    System.arraycopy(key == null ? p : aes(key, p, true), 0, f, 3, 16);
    f[19] = (byte) sum;
    return f;
  }

  /** Sends a notification on the data characteristic (a fresh object, as each one the stack hands over). */
  private void notify(byte[] frame) {
    BluetoothGatt g = gatt;
    BluetoothGattCallback to = app;
    if (g == null || to == null) return;
    stack.execute(() -> {
      BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
      c.setValue(frame);
      to.onCharacteristicChanged(g, c);
    });
  }

  /**
   * As the connectionless key's receiver: reads what the phone advertises now (through the adapter
   * of the given phone context) and obeys a new press of a paired phone.
   */
  public synchronized boolean hear(Context phone) {
    BluetoothAdapter a = ((BluetoothManager) phone.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    AdvertiseData d = shadowOf(a.getBluetoothLeAdvertiser()).getLastAdvertisingData();
    byte[] m = d == null ? null : d.getManufacturerSpecificData().get(0x0688);
    if (m == null || m.length < 9 || m[0] != 0x4E || m[1] != 0x54) return false;
    int counter = m[2] & 0xFF, flag = m[7] & 0xFF, on = m[8] & 0xFF;
    String id = hex(Arrays.copyOfRange(m, 3, 7));
    if (phones.stream().noneMatch(id::equalsIgnoreCase) || on != 1 || counter == lastCounter) return false;
    lastCounter = counter;
    if (flag == 0x01) locked = true;
    else if (flag == 0x02) locked = false;
    else if (flag == 0x04) finds++;
    else if (flag == 0x08) trunk = true;
    else if (flag == 0x0C) engine = true;
    return true;
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  static byte[] aes(byte[] key, byte[] data, boolean enc) {
    try {
      Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
      c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
      return c.doFinal(data);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02X", x));
    return s.toString();
  }

  public static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
