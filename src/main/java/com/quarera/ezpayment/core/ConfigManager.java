/*
 * Loads and holds payment configuration read from encrypted JSON files: one main config plus a
 * directory of per-user "cfg" files, each user paired with a "<name>.key" file holding a public
 * key and its version. Every file is read as one string, decrypted by PayloadCipher with a key
 * string that KeyStash builds from parts during loading, URL-decoded and parsed. The main-config
 * part is added in loadMainConfig and another part on the first successful file read, so calling
 * loadMainConfig before loadDirectory fixes the order of those parts in the key. Users are
 * addressed by list index, key sets are cached by user name and written back encrypted when a bank
 * key arrives, and the file and state methods synchronize on the instance.
 */
package com.quarera.ezpayment.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ConfigManager extends CoreUtils {
    private EZPayment payment;

    protected final EZPayment getPayment() { return this.payment; }

    protected final void setPayment(EZPayment paymentIn) {
        this.payment = paymentIn;
    }

    // Builds the config cipher key from parts; each stage bit is appended at most once.
    final class KeyStash {
        /**
         * Key string passed to PayloadCipher; parts are concatenated in the order their stages are
         * first called, so a different call order yields a different key.
         */
        private String accumulated;
        /**
         * Bit mask of stages already appended: 1, 2, 4 and 8 for stages one to four.
         */
        private int stageFlags;

        private KeyStash() {
            this.accumulated = "";
            this.stageFlags = 0;
        }

        /**
         * Returns true when the bit is already set, so the caller skips; otherwise sets it and
         * returns false, which makes each append run once per KeyStash instance.
         */
        private synchronized boolean claimStage(int bit) {
            if ((this.stageFlags & bit) > 0) return true;
            this.stageFlags |= bit;
            return false;
        }

        private synchronized void appendStage1() {
            if (claimStage(1)) return;
            // bytesToString XORs each byte with its index shifted left by three before building
            // the String, and the result is appended as one key part.
            this.accumulated += bytesToString(new byte[]{117,101,90,74,101,124,67,106,10,0,98,46,86,7,50,25});
        }

        private synchronized void appendStage2() {
            if (claimStage(2)) return;
            this.accumulated += bytesToString(new byte[]{});
        }

        private synchronized void appendStage3() {
            if (claimStage(4)) return;
            this.accumulated += bytesToString(new byte[]{});
        }

        private synchronized void appendStage4() {
            if (claimStage(8)) return;
            // Called from readFile after each successful read, but it adds its part only on the
            // first call.
            this.accumulated += bytesToString(new byte[]{97,103,127,45,89,108,89,108,13,16,35,51,89,48,50,74});
        }
    }

    /**
     * The one KeyStash whose accumulated string encrypts and decrypts every file of this manager.
     */
    private KeyStash keyStash = new KeyStash();
    /**
     * Set by loadDirectory and used by ServiceKeySet to build "<configDir>/<name>.key" paths.
     */
    private String configDir;
    /**
     * Stays null until loadMainConfig succeeds; getTimeout and getTerminalId catch the resulting
     * exceptions and fall back.
     */
    private com.quarera.ezpcc.JsonObject mainConfig;
    /**
     * Values set at run time that are never written to disk; getTerminalId reads them before the
     * main config.
     */
    private com.quarera.ezpcc.JsonObject extras = new com.quarera.ezpcc.JsonObject();
    /**
     * One parsed JSON object per loaded user file; the list index is the id every getter takes.
     */
    private ArrayList<com.quarera.ezpcc.JsonObject> users = new ArrayList<com.quarera.ezpcc.JsonObject>();
    /**
     * Key sets cached by the user's "name" field, filled by getKeySet and loadBankKey.
     */
    private HashMap<String, ServiceKeySet> keySets = new HashMap<String, ServiceKeySet>();

    /**
     * Public key text and version for one user, plus static helpers for key generation, endpoint
     * URLs, hashing and user lookup.
     */
    final class ServiceKeySet {
        protected String publicKey;
        protected String version;

        ServiceKeySet() {
            this.publicKey = null;
            this.version = "";
        }

        /**
         * Reads "<name>.key" through loadConfigJson; any exception, including a null object from a
         * missing or undecryptable file, makes it return false.
         */
        protected final boolean loadKey(String serviceName) {
            try {
                String keyFilePath = configDir + "/" + serviceName + ".key";
                com.quarera.ezpcc.JsonObject cfgKeyJson = ConfigManager.this.loadConfigJson(keyFilePath);
                this.publicKey = cfgKeyJson.getString("publicKey");
                this.publicKey = this.publicKey.replace("", "");
                // Restores the spaces in the PEM end marker when the stored key has them removed.
                this.publicKey = this.publicKey.replace(
                        "-----ENDPUBLICKEY-----","-----END PUBLIC KEY-----");
                this.version = cfgKeyJson.getString("version");

                if (this.publicKey == null || this.version == null) return false;
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /**
         * Writes {"publicKey","version"} as JSON, encrypted with the current key string, over
         * "<name>.key"; returns false when there is no public key or on any exception.
         */
        public final boolean saveKey(String serviceName) {
            try {
                if (this.publicKey == null) return false;

                String keyFilePath = configDir + "/" + serviceName + ".key";
                com.quarera.ezpcc.JsonObject cfgKeyJson = new com.quarera.ezpcc.JsonObject();
                cfgKeyJson.put("publicKey", this.publicKey);
                cfgKeyJson.put("version", this.version);
                String keyJson = cfgKeyJson.toString();
                String encryptedKeyContents = ConfigManager.this.encryptString(keyJson);
                BufferedWriter writer = new BufferedWriter(new FileWriter(keyFilePath));
                writer.write(encryptedKeyContents);
                writer.close();
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        /**
         * Generates a 2048-bit pair with RsaKeyCipher.keyAlgorithm and returns both keys under
         * "RSAPublicKey" and "RSAPrivateKey" for the encode helpers below.
         */
        public static Map<String, Object> generateKeyPair() throws Exception {
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(RsaKeyCipher.keyAlgorithm);
            keyPairGen.initialize(2048);
            KeyPair keyPair = keyPairGen.generateKeyPair();
            RSAPublicKey publicKey = (RSAPublicKey)keyPair.getPublic();
            RSAPrivateKey privateKey = (RSAPrivateKey)keyPair.getPrivate();
            Map<String, Object> keyMap = new HashMap<String, Object>(2);
            keyMap.put("RSAPublicKey", publicKey);
            keyMap.put("RSAPrivateKey", privateKey);
            return keyMap;
        }

        /**
         * Encodes the private key's getEncoded bytes, which for an RSA key from the standard
         * provider are PKCS#8, with RsaKeyCipher.encodeBytes.
         */
        public static String encodePrivateKey(Map<String, Object> keyMap) throws Exception {
            Key key = (Key)keyMap.get("RSAPrivateKey");
            return RsaKeyCipher.encodeBytes(key.getEncoded());
        }

        public static String encodePublicKeyPem(Map<String, Object> keyMap) throws Exception {
            Key key = (Key)keyMap.get("RSAPublicKey");
            String END_PUB_KEY = "-----END PUBLIC KEY-----";
            String pem = "-----BEGIN PUBLIC KEY-----\n";
            String s = RsaKeyCipher.encodeBytes(key.getEncoded());
            // Cuts the encoded text into lines of at most 64 characters: a 392-character string
            // runs 392/64+1 = 7 times, giving six full lines and one of 8; at 384 characters the
            // seventh pass gets len 0 and breaks.
            for (int i = 0, indx=0; i < s.length()/64+1; i++) {
                int len=64;
                if(s.length()-indx>64)
                    len=64;
                else
                    len=s.length()-indx;
                if(len<=0)
                    break;
                String line=s.substring(indx, indx+len);
                indx+=len;
                pem+=line+"\n";
            }
            pem+=END_PUB_KEY+"\n";
            return pem;
        }

        /**
         * Records error code 965001 only when no code is set yet, then throws a fresh config error
         * with an empty message.
         */
        private static String getBaseUrl(ConfigManager configManager,int id) throws EZPaymentExceptions.EZPExceptionConfigError {
            try {
                return configManager.getServer(id);
            } catch (EZPaymentExceptions.EZPExceptionConfigError e) {
                configManager.getPayment().setErrorCodeIfUnset(965001);
                throw new EZPaymentExceptions.EZPExceptionConfigError("");
            }
        }

        /**
         * Each URL helper appends a fixed API path to the user's "server" field, so a user without
         * one fails through getBaseUrl.
         */
        static String getLoginUrl(ConfigManager configManager,int id) throws EZPaymentExceptions.EZPExceptionConfigError {
            return getBaseUrl(configManager,id) + "/API/V1/Login.ashx";
        }

        static String getPaymentUrl(ConfigManager configManager,int id) throws EZPaymentExceptions.EZPExceptionConfigError {
            return getBaseUrl(configManager,id) + "/API/V1/Payment.ashx";
        }

        static String getBankKeyUrl(ConfigManager configManager,int id) throws EZPaymentExceptions.EZPExceptionConfigError {
            return getBaseUrl(configManager,id) + "/API/V1/GetBankPKey.ashx";
        }

        static String getQueryUrl(ConfigManager configManager,int id) throws EZPaymentExceptions.EZPExceptionConfigError {
            return getBaseUrl(configManager,id) + "/API/V1/Query.ashx";
        }

        static String getQueryOrdersUrl(ConfigManager configManager,int id) throws EZPaymentExceptions.EZPExceptionConfigError {
            return getBaseUrl(configManager,id) + "/API/V1/QueryOrders.ashx";
        }

        static String getQueryForexUrl(ConfigManager configManager,int id) throws EZPaymentExceptions.EZPExceptionConfigError {
            return getBaseUrl(configManager,id) + "/API/V1/QueryForex.ashx";
        }

        static String getQueryRefundableUrl(ConfigManager configManager,int id) throws EZPaymentExceptions.EZPExceptionConfigError {
            return getBaseUrl(configManager,id) + "/API/V1/QueryRefundableActions.ashx";
        }

        static String getRefundUrl(ConfigManager configManager,int id) throws EZPaymentExceptions.EZPExceptionConfigError {
            return getBaseUrl(configManager,id) + "/API/V1/Refund.ashx";
        }

        static String getCancelUrl(ConfigManager configManager,int id) throws EZPaymentExceptions.EZPExceptionConfigError {
            return getBaseUrl(configManager,id) + "/API/V1/Cancel.ashx";
        }

        /**
         * Hashes the platform-default-charset bytes of the message, treating null as an empty
         * string, and returns lowercase hex with two digits per byte, or null if SHA-256 is
         * unavailable.
         */
        public static String getSHA256String(String message) {
            try {
                if (message == null) message = "";
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.reset();
                sha256.update(message.getBytes());

                StringBuffer hex = new StringBuffer();
                for (byte b : sha256.digest()) {
                    // Adds 128 back for negative bytes to get the unsigned value: -1 gives 127 +
                    // 128 = 255, written "ff"; 10 gives "0a" through the zero pad.
                    int unsignedVal = (b & 0x7F) + (b < 0 ? 128 : 0);
                    hex.append(unsignedVal < 16 ? "0" : "");
                    hex.append(Integer.toHexString(unsignedVal));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * An exact wallet match against user names wins first; otherwise each user's rules are
         * tried in order as regexes on buyerId and the first user with a match is returned; if
         * nothing matches, or buyerId is null, index 0 is returned.
         */
        public static int findUserIndex(ConfigManager configManager, String buyerWallet, String buyerId) throws EZPaymentExceptions.EZPExceptionConfigError {
            if (buyerWallet != null && !"".equals(buyerWallet)) {
                int userCount = configManager.getUserCount();

                for (int i = 0; i < userCount; ++i) {
                    String uname = configManager.getUserName(i);
                    if (uname.equals(buyerWallet)) {
                        return i;
                    }
                }
            }

            if (buyerId != null) {
                int userCount = configManager.getUserCount();

                for (int i = 0; i < userCount; ++i) {
                    com.quarera.ezpcc.JsonArray rules = configManager.getRules(i);

                    for (int j = 0; j < rules.length(); ++j) {
                        Object r = rules.get(j);
                        // A non-string rule stops the search with a JsonException instead of being
                        // skipped.
                        if (!(r instanceof String))
                            throw new com.quarera.ezpcc.JsonException("" + j + "] not a string.");
                        String ruleStr = (String)r;
                        Pattern p = Pattern.compile(ruleStr);
                        Matcher m = p.matcher(buyerId);
                        // find allows a partial match, so a rule "^A" matches buyer id "A123".
                        if (m.find())
                            return i;
                    }
                }

                return 0;
            } else {
                return 0;
            }
        }
    }

    protected final int getUserCount() {
        return this.users.size();
    }

    /**
     * Joins lines with no separator, so line breaks in the file are dropped; returns null when the
     * file is missing or unreadable.
     */
    private synchronized String readFile(String filePath) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            StringBuilder sb = new StringBuilder();

            for(String line=reader.readLine(); line!=null; line=reader.readLine()) {
                sb.append(line);
            }

            reader.close();
            this.keyStash.appendStage4();
            return sb.toString();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Builds a key set from the server fields "BankPKeyVersion" and "BankPKey", caches it under
     * the user's name and saves it to disk.
     */
    final synchronized void loadBankKey(int id, com.quarera.ezpcc.JsonObject bankKeyJson) throws EZPaymentExceptions.EZPExceptionConfigError {
        ServiceKeySet sks = new ServiceKeySet();
        sks.version = bankKeyJson.getString("BankPKeyVersion");
        sks.publicKey = bankKeyJson.getString("BankPKey");
        com.quarera.ezpcc.JsonObject user = this.users.get(id);
        if (user == null) throw new EZPaymentExceptions.EZPExceptionConfigError("");
        if (sks.version != null && sks.publicKey != null) {
            String name = user.getString("name");
            // The cache is updated before saving, so a failed save throws while the new key stays
            // in memory.
            this.keySets.put(name, sks);
            if (!sks.saveKey(name)) throw new EZPaymentExceptions.EZPExceptionConfigError("");
        } else {
            throw new EZPaymentExceptions.EZPExceptionConfigError("");
        }
    }

    /**
     * Returns the cached set when it has a public key, otherwise loads it from disk and caches it;
     * returns null when the key file cannot be loaded.
     */
    final synchronized ServiceKeySet getKeySet(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
        com.quarera.ezpcc.JsonObject user = this.users.get(id);
        if (user == null) throw new EZPaymentExceptions.EZPExceptionConfigError("");
        String name = user.getString("name");
        if (name == null) throw new EZPaymentExceptions.EZPExceptionConfigError("");

        ServiceKeySet ks = this.keySets.get(name);
        if (ks != null && ks.publicKey != null) {
            return ks;
        } else {
            ks = new ServiceKeySet();
            if (!ks.loadKey(name)) return null;
            else{
                this.keySets.put(name, ks);
                return ks;
            }
        }
    }

    /**
     * The IV is derived from the same key string, and the decrypted text is URL-decoded to undo
     * encryptString's urlEncode.
     */
    private synchronized String decryptString(String encryptedString) {
        String key = this.keyStash.accumulated;
        byte[] ivBytes = PayloadCipher.deriveIv(key);
        String s = PayloadCipher.decryptMessage(encryptedString, key.getBytes(), ivBytes);
        if (s == null) return null;
        else{
            try {
                s = URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            (new KeyStash()).appendStage3();
            return s;
        }
    }

    /**
     * URL-encodes (spaces become %20) and pads with NUL characters to a multiple of 16 bytes: 20
     * bytes get 12, and 32 bytes get a full block of 16.
     */
    private synchronized String encryptString(String message) {
        String key = this.keyStash.accumulated;
        byte[] ivBytes = PayloadCipher.deriveIv(key);
        message = urlEncode(message);
        message = padToBlock(message);
        String s = PayloadCipher.encryptMessage(message, key.getBytes(), ivBytes);
        if (s == null) return null;
        else{
            (new KeyStash()).appendStage3();
            return s;
        }
    }

    /**
     * Read, decrypt and parse in turn; a failure at any step returns null rather than throwing.
     */
    private synchronized com.quarera.ezpcc.JsonObject loadConfigJson(String configFilePath) {
        try {
            String cfg = this.readFile(configFilePath);
            if (cfg == null) return null;
            else{
                cfg = this.decryptString(cfg);
                if (cfg == null) return null;
                else{
                    try {
                        return new com.quarera.ezpcc.JsonObject(cfg);
                    } catch (Exception e) {
                        // Second attempt after removing newline characters that the decrypted text
                        // may contain.
                        cfg = cfg.replace("\n", "");

                        try {
                            return new com.quarera.ezpcc.JsonObject(cfg);
                        } catch (Exception e2) {
                            return null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clears the user list but not the key-set cache, then loads every file whose name ends in
     * "cfg"; returns true when at least one loaded user has a key set.
     */
    final synchronized boolean loadDirectory(String configDirParam) throws EZPaymentExceptions.EZPExceptionConfigError {
        this.users.clear();
        this.configDir = configDirParam;
        (new KeyStash()).appendStage2();
        boolean hasValidFile = false;
        File dir = new File(configDirParam);
        // A path that is not a directory returns false after users have already been cleared and
        // configDir replaced.
        if (!dir.isDirectory()) return false;
        else{
            File[] files = dir.listFiles();
            int fileCount = files.length;

            for(int i = 0; i < fileCount; ++i) {
                File file = files[i];
                if (file.getName().endsWith("cfg")) {
                    com.quarera.ezpcc.JsonObject cfgJson = this.loadConfigJson(file.getAbsolutePath());
                    // Size plus one must stay under 32, so at most 31 users are kept and further
                    // files are ignored.
                    if (cfgJson != null && this.users.size() + 1 < 32) {
                        this.users.add(cfgJson);
                        // Index of the user just added, so its key file is loaded and cached at
                        // once.
                        ServiceKeySet ks = this.getKeySet(this.users.size() - 1);
                        if (ks != null) hasValidFile = true;
                    }
                }
            }

            return hasValidFile;
        }
    }

    /**
     * Adds its key part before reading, so the main config must load before any other file for
     * both parts to be in the expected order.
     */
    final synchronized boolean loadMainConfig(String cfgFilePath) {
        this.keyStash.appendStage1();

        try {
            this.mainConfig = this.loadConfigJson(cfgFilePath);
            if (this.mainConfig == null) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any failure, whether an out-of-range id, a missing key or a null value, becomes a config
     * error; a bad id gives "user not found" because the list exception is swallowed.
     */
    private String getUserField(int id, String key) throws EZPaymentExceptions.EZPExceptionConfigError {
        com.quarera.ezpcc.JsonObject user = null;

        try {
            user = this.users.get(id);
        } catch (Exception e) {
        }

        if (user == null) throw new EZPaymentExceptions.EZPExceptionConfigError("user not found");
        else{
            try {
                String value = user.getString(key);
                if (value == null) throw new EZPaymentExceptions.EZPExceptionConfigError("config error");
                else return value;
            } catch (Exception e) {
                throw new EZPaymentExceptions.EZPExceptionConfigError("config error");
            }
        }
    }

    protected final String getServer(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
        return this.getUserField(id, "server");
    }

    protected final String getUserName(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
        return this.getUserField(id, "name");
    }

    protected final String getAccount(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
        return this.getUserField(id, "account");
    }

    protected final String getPassword(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
        try {
            return this.getUserField(id, "password");
        } catch (Exception e) {
            throw new EZPaymentExceptions.EZPExceptionConfigError("user data empty");
        }
    }

    protected final String getStoreId(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
        return this.getUserField(id, "store_id");
    }

    /**
     * Looks for an array under "rule", then under "jrule"; if neither exists or the user is null,
     * getFallbackRules wraps a single string into a one-element array.
     */
    protected final com.quarera.ezpcc.JsonArray getRules(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
        com.quarera.ezpcc.JsonObject user = null;

        try {
            user = this.users.get(id);
            if (user == null) throw new EZPaymentExceptions.EZPExceptionConfigError("user not found");

            try {
                return user.getJsonArray("rule");
            } catch (Exception e) {
                try {
                    return user.getJsonArray("jrule");
                } catch (Exception e2) {
                    throw new EZPaymentExceptions.EZPExceptionConfigError("config error");
                }
            }
        } catch (EZPaymentExceptions.EZPExceptionConfigError e) {
            String jrules = this.getFallbackRules(id);
            com.quarera.ezpcc.JsonArray rules = new com.quarera.ezpcc.JsonArray();
            rules.put(jrules);
            return rules;
        }
    }

    /**
     * Prefers a string "jrule" over "rule", the reverse of the array lookup in getRules; throws a
     * config error when neither is a string.
     */
    private String getFallbackRules(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
        String jrules = null;

        try {
            jrules = this.getUserField(id, "jrule");
            if (jrules != null) {
                return jrules;
            }
        } catch (EZPaymentExceptions.EZPExceptionConfigError e) {
        }

        jrules = this.getUserField(id, "rule");
        return jrules;
    }

    protected final int getTimeout() {
        // Default used when the main config is missing or has no integer "timeout".
        int tm = 30;

        try {
            tm = this.mainConfig.getInt("timeout");
        } catch (Exception e) {
        }

        return tm;
    }

    /**
     * Null or empty input is ignored, so a stored terminal id cannot be cleared this way.
     */
    protected final void setTerminalId(String terminalId) {
        if (terminalId != null && !terminalId.equals("")) {
            this.extras.put("code_terminal_id", terminalId);
        }
    }

    /**
     * The run-time value overrides the main config's "terminal_id"; when neither exists a config
     * error is thrown.
     */
    protected final String getTerminalId() throws EZPaymentExceptions.EZPExceptionConfigError {
        String tmId = null;

        try {
            return this.extras.getString("code_terminal_id");
        } catch (Exception e) {
            try {
                tmId = this.mainConfig.getString("terminal_id");
            } catch (Exception e2) {
            }

            if (tmId == null) throw new EZPaymentExceptions.EZPExceptionConfigError("");
            else return tmId;
        }
    }

    /**
     * Writes the same account and password into every loaded user in memory; nothing is saved to
     * disk.
     */
    protected final void setCredentials(String account, String password) throws EZPaymentExceptions.EZPExceptionConfigError {
        for(int i = 0; i < this.users.size(); ++i) {
            com.quarera.ezpcc.JsonObject user = null;

            try {
                user = this.users.get(i);
            } catch (Exception e) {
            }

            if (user == null) throw new EZPaymentExceptions.EZPExceptionConfigError("user not found");

            user.put("account", account);
            user.put("password", password);
            this.users.set(i, user);
        }
    }
}
