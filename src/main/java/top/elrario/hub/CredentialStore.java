/*
 * Keeps two independent stores in private SharedPreferences: a salted SHA-256 digest of the PIN
 * under "pin", and per-tool credentials under "credentials", keyed by tool key. Each credential is
 * a JSON object with fields u, p and n, encrypted with an AES-256 GCM key that key() looks up in
 * AndroidKeyStore or creates on first use. save passes the JSON through encrypt before writing,
 * and get reverses it through decrypt; failures on either path come back as false or null rather
 * than as exceptions.
 */
package top.elrario.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * 凭据存储：PIN 以 SHA-256+salt 摘要保存，用户名/密码经 Android Keystore(AES-GCM) 加密后落盘。
 * 密钥保存在 Keystore 中，不可导出。
 */
public class CredentialStore {

    private static final String KEY_ALIAS = "wzz_hub_cred_key";
    private static final String PREFS_PIN = "pin";
    private static final String PREFS_CRED = "credentials";
    private static final String KEY_SALT = "salt";
    private static final String KEY_HASH = "hash";
    /**
     * Must match the IV length the cipher produces in encrypt, because decrypt splits the stored
     * bytes at this offset.
     */
    private static final int GCM_IV_LEN = 12;
    private static final int GCM_TAG_BITS = 128;

    public static class Cred {
        public String user, pass, note;
    }

    private final Context ctx;

    public CredentialStore(Context ctx) {
        // Holding the application context lets the store outlive the activity that created it.
        this.ctx = ctx.getApplicationContext();
    }

    /** 是否已设置 PIN。 */
    public boolean hasPin() {
        // Checks only the hash entry; setPin always writes salt and hash together.
        return pinPrefs().contains(KEY_HASH);
    }

    /** 设置/重置 PIN：以本地随机盐 + SHA-256 存摘要，明文 PIN 不落盘。 */
    public void setPin(String pin) {
        // A fresh 16-byte salt per call, so resetting the PIN also changes the salt; Base64 stores
        // it as 24 characters and the 32-byte digest as 44.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] h = pinHash(salt, pin);
        pinPrefs().edit()
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_HASH, Base64.encodeToString(h, Base64.NO_WRAP))
                .apply();
    }

    public boolean checkPin(String pin) {
        try {
            byte[] salt = Base64.decode(pinPrefs().getString(KEY_SALT, ""), Base64.NO_WRAP);
            String stored = pinPrefs().getString(KEY_HASH, "");
            byte[] h = pinHash(salt, pin);
            // With no PIN set, both defaults decode to empty arrays, and a 32-byte digest never
            // equals an empty array, so the check fails; isEqual does not stop at the first
            // differing byte.
            return MessageDigest.isEqual(Base64.decode(stored, Base64.NO_WRAP), h);
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] pinHash(byte[] salt, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            // The digest is SHA-256 over the salt bytes followed by the UTF-8 bytes of the PIN.
            return md.digest(pin.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // SHA-256 is required on every Java platform, so this branch is not expected in
            // practice.
            throw new RuntimeException(e);
        }
    }

    private SharedPreferences pinPrefs() {
        return ctx.getSharedPreferences(PREFS_PIN, Context.MODE_PRIVATE);
    }

    public boolean has(String toolKey) {
        return credPrefs().contains(toolKey);
    }

    /** 读取某工具的凭据；无或无法解密则返回 null。 */
    public Cred get(String toolKey) {
        String b64 = credPrefs().getString(toolKey, null);
        if (b64 == null) return null;
        String json = decrypt(b64);
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            Cred c = new Cred();
            // Missing fields become empty strings, so an entry lacking a field still loads.
            c.user = o.optString("u", "");
            c.pass = o.optString("p", "");
            c.note = o.optString("n", "");
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    /** 保存某工具的凭据（加密落盘），失败时返回 false。 */
    public boolean save(String toolKey, String user, String pass, String note) {
        try {
            JSONObject o = new JSONObject();
            o.put("u", user != null ? user : "");
            o.put("p", pass != null ? pass : "");
            o.put("n", note != null ? note : "");
            String enc = encrypt(o.toString());
            // When encryption fails, the previous entry is left untouched and false is returned.
            if (enc == null) return false;
            credPrefs().edit().putString(toolKey, enc).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public void remove(String toolKey) {
        // Deletes only this tool's ciphertext; the Keystore key stays in use for the others.
        credPrefs().edit().remove(toolKey).apply();
    }

    private SharedPreferences credPrefs() {
        return ctx.getSharedPreferences(PREFS_CRED, Context.MODE_PRIVATE);
    }

    // ---- Keystore AES-GCM ----

    private SecretKey key() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Keystore keys take no password, hence the null; reusing an existing key keeps older
            // entries decryptable.
            SecretKey k = (SecretKey) ks.getKey(KEY_ALIAS, null);
            if (k != null) return k;
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Generated once under KEY_ALIAS and limited to GCM without padding, matching the
            // transformation used in encrypt and decrypt.
            kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return kg.generateKey();
        } catch (Exception e) {
            return null;
        }
    }

    /** 输出为 Base64(IV || 密文+tag)。 */
    private String encrypt(String plain) {
        try {
            SecretKey k = key();
            if (k == null) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore picks a fresh random one on every call; getIV reads
            // it back so it can be stored.
            c.init(Cipher.ENCRYPT_MODE, k);
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is IV followed by ciphertext with the 16-byte tag at its end; 30 bytes of
            // JSON give 12+30+16 = 58 bytes, or 80 Base64 characters.
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private String decrypt(String b64) {
        try {
            SecretKey k = key();
            if (k == null) return null;
            byte[] data = Base64.decode(b64, Base64.NO_WRAP);
            byte[] iv = new byte[GCM_IV_LEN];
            // Input shorter than 12 bytes makes this length negative; the resulting exception is
            // caught and null returned.
            byte[] ct = new byte[data.length - GCM_IV_LEN];
            System.arraycopy(data, 0, iv, 0, GCM_IV_LEN);
            System.arraycopy(data, GCM_IV_LEN, ct, 0, ct.length);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(GCM_TAG_BITS, iv));
            // doFinal checks the tag first, so altered data or a different key yields an exception
            // and null, not wrong plaintext.
            return new String(c.doFinal(ct), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
