package net.almevan.frp.engine;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings of the process, kept in a properties file so that they outlive it. The file's path is
 * the system property frp.globals, frp.properties in the working directory by default.
 */
public class FRPGlobals {
    private static final String CONF_AUTO_START = "conf.autostart";

    private static FRPGlobals instance;

    private final String path = System.getProperty("frp.globals", "frp.properties");

    private final Properties props = new Properties();

    private FRPGlobals() {
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException ex) {
            // No file means no value.
        }
    }

    public static synchronized FRPGlobals getInstance() {
        if (instance == null)
            instance = new FRPGlobals();
        return instance;
    }

    /**
     * The console's auto-start setting, or null when none was saved.
     */
    public synchronized String getConfAutoStart() {
        return props.getProperty(CONF_AUTO_START);
    }

    public synchronized void setConfAutoStart(String value) {
        props.setProperty(CONF_AUTO_START, value);
        try (OutputStream out = new FileOutputStream(path)) {
            props.store(out, "FRP settings");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
